/*
 * Per-frame input handlers for five menu screens, plus the route-cost routine they use to set
 * travel budgets. Every handler reads shared boolean key flags, clears the one-shot flags it acts
 * on, and keeps its selection inside a fixed range. The menu index cycles from 10 to 15 and is
 * committed with the cancel flag: 15 loads the profile resources and switches to screen 6, while
 * 10–14 load that screen's resources, switch to it and free the current screen's resources. In the
 * four shop screens, purchases are paid from budget and, except for fuel itself, must leave enough
 * budget to buy the fuel the next trip still needs. Firing on the main menu builds a start/end
 * path, prices it with computeRouteCost, resets per-run state, moves the camera and switches to
 * screen 7.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable
{
    
    /**
     * Handles the screen whose own menu index is 10: choosing a level, scrolling, starting a run
     * and leaving for another menu screen. When nothing is pressed, the only effect of a call is
     * the held-scroll adjustments.
     */
    private void updateMainMenu()
    {
        // While animating, every input except fire is ignored, and fire only ends the animation;
        // the early return keeps that press from also starting a run in the same frame.
        if (animating)
        {
            if (fireKey || fireAlt)
            {
                clearKeyStates();
                animating = false;
            }
            return;
        }

        // Left and right step attackCount only in mode currentPlayer 0, within 0 to maxStage - 1.
        // These flags are cleared, so one press moves one step. The scroll flags below are never
        // cleared here, so scrolling repeats every frame while they stay set.
        if ((keyLeft || altLeft) && currentPlayer == 0)
        {
            if (attackCount > 0)
            {
                attackCount--;
                initialized = false;
            }
            keyLeft = false;
            altLeft = false;
        }
        if ((downPressed || altRight) && currentPlayer == 0)
        {
            if (attackCount < maxStage - 1)
            {
                attackCount++;
                initialized = false;
            }
            downPressed = false;
            altRight = false;
        }

        // scrollOffset stops where scrollOffset + barStart reaches totalRows; for example, with
        // barStart 5 and totalRows 12 the largest offset is 7.
        if ((downHeld || altDown) && scrollOffset + barStart < totalRows)
        {
            scrollOffset++;
        }

        if ((keyLeft2 || altUp) && scrollOffset > 0)
        {
            scrollOffset--;
        }

        // cursorX = 2 limits computeRouteCost to the single leg from point 0 to point 1.
        if (fireKey || fireAlt)
        {
            setRedrawRequested(true);
            animTimer2 = 5;
            animFrame4 = 0;
            cursorX = 2;

            // Mode 0 takes the first two route points of the selected level. Any other mode takes
            // the checkpoint pair at checkpointIndex and checkpointIndex + 1, so checkpointIndex
            // must stay at most 1 for the three-entry checkpoint arrays.
            if (currentPlayer == 0)
            {
                pathX[0] = levelXs[attackCount][0];
                pathY[0] = levelYs[attackCount][0];
                pathX[1] = levelXs[attackCount][1];
                pathY[1] = levelYs[attackCount][1];
                checkpointIndex = 0;
            } else
            {
                pathX[0] = checkpointX[checkpointIndex];
                pathY[0] = checkpointY[checkpointIndex];
                pathX[1] = checkpointX[checkpointIndex + 1];
                pathY[1] = checkpointY[checkpointIndex + 1];
            }

            // Budget rules: mode 1, or mode 0 with fewer than 3 route points, prices just the
            // first leg. Mode 0 with 3 or more points also adds every later leg into costLimit,
            // and budgetLeft gets the total while budgetStart keeps only the first leg. Any other
            // currentPlayer value leaves both budgets at 0.
            costLimit = 0;
            budgetLeft = 0;
            if ((currentPlayer == 0 && moveTypes[attackCount] < 3) || currentPlayer == 1)
            {
                budgetLeft = budgetStart = computeRouteCost();
            } else
            {
                costLimit = 0;
                if (currentPlayer == 0)
                {
                    budgetLeft = budgetStart = computeRouteCost();
                    // With moveTypes 4, i runs 1 and 2, pricing legs 1→2 and 2→3, so together with
                    // leg 0→1 the whole four-point route is covered. The loop overwrites
                    // pathX/pathY[0..1], which is why they are set again afterwards.
                    for (int i = 1; i < moveTypes[attackCount] - 1; i++)
                    {
                        pathX[0] = levelXs[attackCount][i];
                        pathY[0] = levelYs[attackCount][i];
                        pathX[1] = levelXs[attackCount][i + 1];
                        pathY[1] = levelYs[attackCount][i + 1];
                        costLimit += computeRouteCost();
                    }
                    budgetLeft += costLimit;
                }
            }

            // Restores the first-leg endpoints that the multi-leg pricing loop replaced.
            if (currentPlayer == 0)
            {
                pathX[0] = levelXs[attackCount][0];
                pathY[0] = levelYs[attackCount][0];
                pathX[1] = levelXs[attackCount][1];
                pathY[1] = levelYs[attackCount][1];
                checkpointIndex = 0;
            } else
            {
                pathX[0] = checkpointX[checkpointIndex];
                pathY[0] = checkpointY[checkpointIndex];
                pathX[1] = checkpointX[checkpointIndex + 1];
                pathY[1] = checkpointY[checkpointIndex + 1];
            }

            // Resets per-run counters and flags before the new screen starts, so nothing carries
            // over from a previous run.
            bulletCount = 1;
            ammo2 = 1;
            cursorX = 2;
            ammo = -1;
            blinkOn2 = false;
            ballMoving = false;
            landed = true;
            gameOver3 = false;
            creditsUsed = 0;
            for (int i = 0; i < 3; i++)
            {
                cargoPrices[i] = 0;
                cargoCosts[i] = 0;
                groupAlive[i] = 0;
            }

            // Move the camera so that the start point is in view
            if (pathX[0] > cameraX + 20000)
            {
                // A start point more than 20000 right of the camera is placed 16000 into the view;
                // for example, pathX[0] 30000 with cameraX 0 gives cameraX 14000. cameraX is
                // clamped to 20000 on the right and to 0 on the left, after a 4000 margin when the
                // point lies left of the view.
                cameraX = pathX[0] - 16000;
                if (cameraX > 20000)
                    cameraX = 20000;
            } else if (pathX[0] < cameraX)
            {
                cameraX = pathX[0] - 4000;
                if (cameraX < 0)
                    cameraX = 0;
            }
            if (pathY[0] > cameraY + worldHeight)
            {
                // Vertically the view spans worldHeight; a point below it ends up 80% down the
                // view, and a point above it 20% down. With worldHeight 30000, pathY[0] 40000 and
                // cameraY 0, cameraY becomes 40000 - 24000 = 16000. The result is clamped to
                // 0..worldHeight.
                cameraY = pathY[0] - worldHeight * 8 / 10;
                if (cameraY > worldHeight)
                    cameraY = worldHeight;
            } else if (pathY[0] < cameraY)
            {
                cameraY = pathY[0] - worldHeight * 2 / 10;
                if (cameraY < 0)
                    cameraY = 0;
            }

            // The run's audio uses musicPlayers2 and soundVolumes. The profile screen uses players
            // and volumeControls, and track 0 of musicPlayers is stopped before either starts.
            // soundOn 0 mutes instead of playing.
            initPlanets();
            stopMidi(0, musicPlayers);
            if (soundOn != 0)
            {
                setMute2(false, soundVolumes);
                playMidi(0, 0, musicPlayers2);
            } else
            {
                setMute2(true, soundVolumes);
            }
            System.gc();
            setRedrawRequested(false);
            setScreen(7);
            clearSpaceBarRes();
            clearSpacePortRes();
        }

        // Each clear press advances menuIndex by one and wraps 15 back to 10, so the index only
        // ever cycles 10..15.
        if (clearKeyPressed)
        {
            menuIndex++;
            if (menuIndex > 15)
                menuIndex = 10;
            clearKeyPressed = false;
            anyKeyHeld = false;
        }

        // Cancel is ignored while menuIndex still names this screen (10). The cancel flag is not
        // cleared here.
        if (cancelKey && menuIndex != 10)
        {
            if (menuIndex == 15)
            {
                setRedrawRequested(true);
                loadProfileRes();
                stopMidi(0, musicPlayers);
                if (soundOn != 0)
                {
                    setMute2(false, volumeControls);
                    playMidi(0, 0, players);
                } else
                {
                    setMute2(true, volumeControls);
                }
                System.gc();
                setRedrawRequested(false);
                setScreen(6);
                clearSpaceBarRes();
                clearSpacePortRes();
                return;
            }
            setRedrawRequested(true);
            initialized = false;
            // countdown keeps the committed index; the switch loads resources for the target
            // screen before the screen changes, and this screen's resources are freed afterwards.
            countdown = menuIndex;
            switch (countdown)
            {
                case 10:
                    loadSpaceBarRes();
                    break;
                case 11:
                    loadSpaceRepRes();
                    break;
                case 12:
                    loadSpaceMilRes();
                    break;
                case 13:
                    loadSpaceShipRes();
                    break;
                case 14:
                    loadSpaceInfoRes();
                    break;
                default:
                    break;
            }
            System.gc();
            setRedrawRequested(false);
            // 10 + countdown - 10 equals countdown, so committing menuIndex 12 switches to screen
            // 12.
            setScreen(10 + countdown - 10);
            clearSpaceBarRes();
            return;
        }
    }

    /**
     * Handles the screen with menu index 11. bulletCount2 chooses one of three stocks (coins2,
     * coins, fuel), and boostLevel is the pending amount to buy at bonusTable[bulletCount2] per
     * unit.
     */
    private void updateUpgradeShop()
    {
        int costLimit2;
        if (animating)
        {
            if (fireKey || fireAlt)
            {
                animating = false;
                fireKey = false;
                fireAlt = false;
            }
            return;
        }

        if (keyLeft || altLeft)
        {
            if (bulletCount2 > 0)
            {
                bulletCount2--;
                boostLevel = 0;
            }
            keyLeft = false;
            altLeft = false;
        }
        if (downPressed || altRight)
        {
            if (bulletCount2 < 2)
            {
                bulletCount2++;
                boostLevel = 0;
            }
            downPressed = false;
            altRight = false;
        }

        // Up raises the pending amount by one boostPrices step, capped so the stock does not pass
        // its limit: 200 for coins2, routeTable[0][fuelLevels[0]] for coins, frameDelays[barLevel]
        // for fuel. Example: step 10, coins2 195, boostLevel 0 gives 205 > 200, so boostLevel
        // becomes 5.
        if (keyLeft2 || altUp)
        {
            switch (bulletCount2)
            {
                case 0:
                    if (coins2 + boostPrices[bulletCount2] + boostLevel > 200)
                    {
                        boostLevel = 200 - coins2;
                        break;
                    }
                    boostLevel = boostLevel + boostPrices[bulletCount2];
                    break;
                case 1:
                    if (coins + boostPrices[bulletCount2] + boostLevel > routeTable[0][fuelLevels[0]])
                    {
                        boostLevel = routeTable[0][fuelLevels[0]] - coins;
                        break;
                    }
                    boostLevel = boostLevel + boostPrices[bulletCount2];
                    break;
                case 2:
                    if (fuel + boostPrices[bulletCount2] + boostLevel > frameDelays[barLevel])
                    {
                        boostLevel = frameDelays[barLevel] - fuel;
                        break;
                    }
                    boostLevel = boostLevel + boostPrices[bulletCount2];
                    break;
                default:
                    break;
            }
            // The amount is then cut to what the budget can pay. Continuing the example with
            // bonusTable[0] 3 and budget 12: 5 * 3 = 15 > 12, so boostLevel becomes 12 / 3 = 4. If
            // not even one unit is affordable, it becomes 0.
            if (boostLevel * bonusTable[bulletCount2] > budget)
                if (budget / bonusTable[bulletCount2] > 0)
                {
                    boostLevel = budget / bonusTable[bulletCount2];
                } else
                {
                    boostLevel = 0;
                }
        }

        // Down first removes any remainder, snapping back to a multiple of the step, and otherwise
        // takes a whole step, never going below 0. With step 10, 25 becomes 20, then 10, then 0.
        if (downHeld || altDown)
        {
            int k;
            if (boostLevel % boostPrices[bulletCount2] != 0)
            {
                k = boostLevel % boostPrices[bulletCount2];
            } else
            {
                k = boostPrices[bulletCount2];
            }
            if (boostLevel - k < 0)
            {
                boostLevel = 0;
            } else
            {
                boostLevel -= k;
            }
        }

        if (fireKey || fireAlt)
        {
            if (boostLevel > 0)
            {
                boolean costCheck = false;
                boolean costCheck2 = false;
                // The fuel reserve is tripCost in mode 0 and costLimit otherwise.
                if (currentPlayer == 0)
                    costLimit2 = tripCost;
                else
                    costLimit2 = costLimit;
                // A purchase passes the reserve check if fuel already exceeds the reserve, if the
                // item is fuel itself, or if the budget left afterwards still exceeds the price of
                // the missing fuel. Example: reserve 100, fuel 60, bonusTable[2] 2 needs more than
                // 80 left, so budget 150 and a cost of 60 (90 left) passes.
                if (costLimit2 < fuel)
                    costCheck = true;
                else if (bulletCount2 == 2)
                    costCheck = true;
                else if (budget - boostLevel * bonusTable[bulletCount2] > bonusTable[2] * (costLimit2 - fuel))
                    costCheck = true;

                // A failed reserve check shows messages[1]; passing the reserve but lacking the
                // budget shows messages[2]. A refused amount stays pending.
                if (costCheck && budget >= boostLevel * bonusTable[bulletCount2])
                {
                    budget -= boostLevel * bonusTable[bulletCount2];
                    switch (bulletCount2)
                    {
                        case 0:
                            coins2 = coins2 + boostLevel;
                            break;
                        case 1:
                            coins += boostLevel;
                            break;
                        case 2:
                            fuel += boostLevel;
                            break;
                        default:
                            break;
                    }
                    // The pending amount is cleared only after a successful purchase.
                    boostLevel = 0;

                } else if (!costCheck)
                    showMessage(messages[1]);
                else
                    showMessage(messages[2]);
            }
            fireKey = false;
            fireAlt = false;
        }

        if (clearKeyPressed)
        {
            menuIndex++;
            if (menuIndex > 15)
                menuIndex = 10;
            clearKeyPressed = false;
            anyKeyHeld = false;
        }

        // Same menu commit as the other screens, for menu index 11. Committing index 10 in mode 0
        // also resets the level choice to 0, unlike on the main menu itself.
        if (cancelKey && menuIndex != 11)
        {
            if (menuIndex == 15)
            {
                setRedrawRequested(true);
                loadProfileRes();
                stopMidi(0, musicPlayers);
                if (soundOn != 0)
                {
                    setMute2(false, volumeControls);
                    playMidi(0, 0, players);
                } else
                {
                    setMute2(true, volumeControls);
                }
                System.gc();
                setRedrawRequested(false);
                setScreen(6);
                clearSpaceRepRes();
                clearSpacePortRes();
            } else
            {
                setRedrawRequested(true);
                initialized = false;
                countdown = menuIndex;
                if (menuIndex == 10 && currentPlayer == 0)
                    attackCount = 0;
                switch (countdown)
                {
                    case 10:
                        loadSpaceBarRes();
                        break;
                    case 11:
                        loadSpaceRepRes();
                        break;
                    case 12:
                        loadSpaceMilRes();
                        break;
                    case 13:
                        loadSpaceShipRes();
                        break;
                    case 14:
                        loadSpaceInfoRes();
                        break;
                    default:
                        break;
                }
                System.gc();
                setRedrawRequested(false);
                setScreen(10 + countdown - 10);
                clearSpaceRepRes();
            }
            return;
        }
    }

    /**
     * Handles the screen with menu index 12. armorLevel picks one of five entries (0..4), each
     * upgraded through tiers held in weaponLevels up to 3. The next tier's price is
     * armorPrices[armorLevel][tier + 1].
     */
    private void updateArmorShop()
    {
        int costLimit2;
        if (animating)
        {
            if (fireKey || fireAlt)
            {
                animating = false;
                fireKey = false;
                fireAlt = false;
            }
            return;
        }

        if (keyLeft || altLeft)
        {
            if (armorLevel > 0)
            {
                armorLevel--;
            }
            keyLeft = false;
            altLeft = false;
        }
        if (downPressed || altRight)
        {
            if (armorLevel < 4)
            {
                armorLevel++;
            }
            downPressed = false;
            altRight = false;
        }

        if (fireKey || fireAlt)
        {
            boolean costCheck2 = false;
            boolean costCheck = false;
            if (currentPlayer == 0)
                costLimit2 = tripCost;
            else
                costLimit2 = costLimit;
            // The tier test comes before the price lookup, so armorPrices is never read past index
            // 3. Unlike the stock screen, no item is exempt from the fuel reserve rule.
            if (costLimit2 < fuel)
                costCheck2 = true;
            else if (weaponLevels[armorLevel] < 3
                && budget - armorPrices[armorLevel][weaponLevels[armorLevel] + 1] > bonusTable[2] * (costLimit2 - fuel))
            {
                costCheck2 = true;
            }

            if (costCheck2 && weaponLevels[armorLevel] < 3
                && budget >= armorPrices[armorLevel][weaponLevels[armorLevel] + 1])
            {
                // A negative tier counts as not owned, so the first purchase of that entry
                // increments armorBought.
                if (weaponLevels[armorLevel] < 0)
                    armorBought++;
                // The tier is raised before the price is read, so armorPrices at the new tier is
                // the same tier + 1 price that was checked above.
                weaponLevels[armorLevel]++;
                budget -= armorPrices[armorLevel][weaponLevels[armorLevel]];
                // firstArmorIdx keeps the first entry ever bought and is never overwritten once
                // set.
                if (firstArmorIdx == -1)
                    firstArmorIdx = armorLevel;
            } else if (weaponLevels[armorLevel] >= 3)
                showMessage(messages[3]);
            else if (!costCheck2)
                showMessage(messages[1]);
            else
                showMessage(messages[2]);
            fireKey = false;
            fireAlt = false;
        }

        if (clearKeyPressed)
        {
            menuIndex++;
            if (menuIndex > 15)
                menuIndex = 10;
            clearKeyPressed = false;
            anyKeyHeld = false;
        }

        if (cancelKey && menuIndex != 12)
        {
            if (menuIndex == 15)
            {
                setRedrawRequested(true);
                loadProfileRes();
                stopMidi(0, musicPlayers);
                if (soundOn != 0)
                {
                    setMute2(false, volumeControls);
                    playMidi(0, 0, players);
                } else
                {
                    setMute2(true, volumeControls);
                }
                System.gc();
                setRedrawRequested(false);
                setScreen(6);
                clearSpaceMilRes();
                clearSpacePortRes();
                return;
            }
            setRedrawRequested(true);
            initialized = false;
            countdown = menuIndex;
            if (menuIndex == 10 && currentPlayer == 0)
                attackCount = 0;
            switch (countdown)
            {
                case 10:
                    loadSpaceBarRes();
                    break;
                case 11:
                    loadSpaceRepRes();
                    break;
                case 12:
                    loadSpaceMilRes();
                    break;
                case 13:
                    loadSpaceShipRes();
                    break;
                case 14:
                    loadSpaceInfoRes();
                    break;
                default:
                    break;
            }
            System.gc();
            setRedrawRequested(false);
            setScreen(10 + countdown - 10);
            clearSpaceMilRes();
            return;
        }
    }

    /**
     * Handles the screen with menu index 13. upgradeIndex 0..2 selects bombTier, barLevel or
     * supplyLevel, each a tier from 0 to 3. Tier prices come from bombPrices, barPrices and
     * supplyPrices[0].
     */
    private void updateWeaponShop()
    {
        int costLimit2;
        if (animating)
        {
            if (fireKey || fireAlt)
            {
                animating = false;
                fireKey = false;
                fireAlt = false;
            }
            return;
        }

        if (keyLeft || altLeft)
        {
            if (upgradeIndex > 0)
            {
                upgradeIndex--;
            }
            keyLeft = false;
            altLeft = false;
        }
        if (downPressed || altRight)
        {
            if (upgradeIndex < 2)
            {
                upgradeIndex++;
            }
            downPressed = false;
            altRight = false;
        }

        if (fireKey || fireAlt)
        {
            boolean costCheck = false;
            boolean costCheck2 = false;
            if (currentPlayer == 0)
                costLimit2 = tripCost;
            else
                costLimit2 = costLimit;
            // costCheck2 may already be true because fuel exceeds the reserve; each case may also
            // set it when the budget left after paying still covers the missing fuel.
            if (costLimit2 < fuel)
                costCheck2 = true;
            switch (upgradeIndex)
            {
                case 0:
                    if (bombTier < 3)
                    {
                        // bombTier indexes speedTable and accelTable in computeRouteCost, so
                        // raising it changes every route cost computed later.
                        byte tier = (byte) (bombTier + 1);
                        if (tier < 4 && budget - bombPrices[tier] > bonusTable[2] * (costLimit2 - fuel))
                            costCheck2 = true;
                        if (costCheck2 && budget >= bombPrices[tier])
                        {
                            budget -= bombPrices[tier];
                            bombTier = tier;
                        } else if (!costCheck2)
                            showMessage(messages[1]);
                        else
                            showMessage(messages[2]);
                    } else
                    {
                        showMessage(messages[3]);
                    }
                    break;
                case 1:
                    if (barLevel < 3)
                    {
                        // barLevel indexes frameDelays, the fuel cap used on the stock screen.
                        byte tier = (byte) (barLevel + 1);
                        if (tier < 4 && budget - barPrices[tier] > bonusTable[2] * (costLimit2 - fuel))
                            costCheck2 = true;
                        if (costCheck2 && budget >= barPrices[tier])
                        {
                            budget -= barPrices[tier];
                            barLevel = tier;
                        } else if (!costCheck2)
                            showMessage(messages[1]);
                        else
                            showMessage(messages[2]);
                    } else
                    {
                        showMessage(messages[3]);
                    }
                    break;
                case 2:
                    if (supplyLevel < 3)
                    {
                        byte tier = (byte) (supplyLevel + 1);
                        if (tier <= 3 && budget - supplyPrices[0][tier] > bonusTable[2] * (costLimit2 - fuel))
                            costCheck2 = true;
                        if (costCheck2 && budget >= supplyPrices[0][tier])
                        {
                            budget -= supplyPrices[0][tier];
                            supplyLevel = tier;
                            // supplyLevel is copied into fuelLevels[0], which picks the routeTable
                            // column that caps coins on the stock screen.
                            fuelLevels[0] = supplyLevel;
                        } else if (!costCheck2)
                            showMessage(messages[1]);
                        else
                            showMessage(messages[2]);
                    } else
                    {
                        showMessage(messages[3]);
                    }
                    break;
                default:
                    break;
            }
            fireKey = false;
            fireAlt = false;
        }

        if (clearKeyPressed)
        {
            menuIndex++;
            if (menuIndex > 15)
                menuIndex = 10;
            clearKeyPressed = false;
            anyKeyHeld = false;
        }

        if (cancelKey && menuIndex != 13)
        {
            if (menuIndex == 15)
            {
                setRedrawRequested(true);
                loadProfileRes();
                stopMidi(0, musicPlayers);
                if (soundOn != 0)
                {
                    setMute2(false, volumeControls);
                    playMidi(0, 0, players);
                } else
                {
                    setMute2(true, volumeControls);
                }
                System.gc();
                setRedrawRequested(false);
                setScreen(6);
                clearSpaceShipRes();
                clearSpacePortRes();
                return;
            }
            setRedrawRequested(true);
            initialized = false;
            countdown = menuIndex;
            if (menuIndex == 10 && currentPlayer == 0)
                attackCount = 0;
            switch (countdown)
            {
                case 10:
                    loadSpaceBarRes();
                    break;
                case 11:
                    loadSpaceRepRes();
                    break;
                case 12:
                    loadSpaceMilRes();
                    break;
                case 13:
                    loadSpaceShipRes();
                    break;
                case 14:
                    loadSpaceInfoRes();
                    break;
                default:
                    break;
            }
            System.gc();
            setRedrawRequested(false);
            setScreen(10 + countdown - 10);
            clearSpaceShipRes();
            return;
        }
    }

    /**
     * Handles the screen with menu index 14: scrolling plus the shared menu commit. It has no
     * animation gate, and there is nothing to buy.
     */
    private void updateHelpScreen()
    {
        // Same limit as the main menu: scrollOffset + barStart may not pass totalRows.
        if (downHeld || altDown)
        {
            if (scrollOffset + barStart < totalRows)
            {
                scrollOffset++;
            }
        }
        if ((keyLeft2 || altUp) && scrollOffset > 0)
        {
            scrollOffset--;
        }

        if (clearKeyPressed)
        {
            menuIndex++;
            if (menuIndex > 15)
                menuIndex = 10;
            clearKeyPressed = false;
            anyKeyHeld = false;
        }

        if (cancelKey && menuIndex != 14)
        {
            if (menuIndex == 15)
            {
                setRedrawRequested(true);
                loadProfileRes();
                stopMidi(0, musicPlayers);
                if (soundOn != 0)
                {
                    setMute2(false, volumeControls);
                    playMidi(0, 0, players);
                } else
                {
                    setMute2(true, volumeControls);
                }
                System.gc();
                setRedrawRequested(false);
                setScreen(6);
                clearSpaceInfoRes();
                clearSpacePortRes();
                return;
            }
            setRedrawRequested(true);
            initialized = false;
            countdown = menuIndex;
            if (menuIndex == 10 && currentPlayer == 0)
                attackCount = 0;
            switch (countdown)
            {
                case 10:
                    loadSpaceBarRes();
                    break;
                case 11:
                    loadSpaceRepRes();
                    break;
                case 12:
                    loadSpaceMilRes();
                    break;
                case 13:
                    loadSpaceShipRes();
                    break;
                case 14:
                    loadSpaceInfoRes();
                    break;
                default:
                    break;
            }
            System.gc();
            setRedrawRequested(false);
            setScreen(10 + countdown - 10);
            clearSpaceInfoRes();
        }
    }

    // Cost of travelling along the path points: whole steps of the current
    // tier's length, plus the remaining distance of each segment.
    private int computeRouteCost()
    {
        // Step components are long so that squared distances times the squared speed are
        // multiplied in 64-bit arithmetic.
        long stepX;
        long stepY;
        int curX;
        int curY;
        long dxTotal;
        long dyTotal;
        long dxSq;
        long dySq;
        int segCost;
        int totalCost;
        totalCost = 0;

        curX = pathX[0];
        curY = pathY[0];
        segCost = 0;
        // Segments are taken from consecutive points, from 0 up to cursorX - 1. Each segment is
        // priced separately, and the running position is reset to its endpoint afterwards so
        // rounding does not carry over.
        for (int i = 1; i < cursorX; i++)
        {
            dxTotal = pathX[i] - pathX[i - 1];
            dyTotal = pathY[i] - pathY[i - 1];
            dxSq = dxTotal * dxTotal;
            dySq = dyTotal * dyTotal;
            // The step is split along the segment's direction so its length is about
            // speedTable[bombTier]. Example: dx 300, dy 400, speed 50 gives stepX
            // √(90000·2500/250000) = 30 and stepY 40, a step of length 50.
            stepX = integerSqrt(dxSq * speedTable[bombTier] * speedTable[bombTier] / (dxSq + dySq));
            stepY = integerSqrt(dySq * speedTable[bombTier] * speedTable[bombTier] / (dxSq + dySq));
            int prevX = curX;
            int prevY = curY;
            // Stepping continues until the position passes the endpoint on some moving axis; an
            // axis with zero delta never stops the loop. prevX/prevY keep the last position that
            // had not passed.
            while ((dxTotal <= 0L || curX <= pathX[i]) && (dxTotal >= 0L || curX >= pathX[i])
                    && (dyTotal <= 0L || curY <= pathY[i]) && (dyTotal >= 0L || curY >= pathY[i]))
            {
                prevX = curX;
                prevY = curY;
                curX = (int) (curX + (dxTotal > 0
                        ? stepX
                        : -stepX));
                curY = (int) (curY + (dyTotal > 0
                        ? stepY
                        : -stepY));
                // Each full step costs speed × accel / 100.
                segCost += speedTable[bombTier] * accelTable[bombTier] / 100;
            }
            // The loop always takes one step too many, so one step's cost is removed and the
            // remaining straight distance from the last position is added at accel / 100 per unit.
            // Example: length 520, speed 50, accel 100 takes 11 steps (550), leaves prev at 500,
            // and costs 550 - 50 + 20 = 520.
            segCost = segCost - speedTable[bombTier] * accelTable[bombTier] / 100
                    + (int) integerSqrt(
                            (pathX[i] - prevX) * (pathX[i] - prevX) + (pathY[i] - prevY) * (pathY[i] - prevY))
                            * accelTable[bombTier] / 100;
            totalCost += segCost;
            segCost = 0;
            curX = pathX[i];
            curY = pathY[i];
        }

        return totalCost;
    }

    private Thread gameThread = null;
    private boolean running2 = false;
    private int frameCounter = 0;
    private long startTime2;
    public long startTime = 0;
    private int screenWidth;
    private int screenHeight;
    /**
     * Static vertical view span used both as the camera's offset range and as its clamp.
     */
    private static int worldHeight = 30000;
    private int scaleX;
    private int scaleY;
    private int hitCount;
    private int stage = 1;
    private int menuSelection = 1;
    private int countdown;
    private int menuIndex;
    private int ammo2;
    private int bulletCount;
    private int mapX;
    private int objectY[] = new int[28];
    private int cursorX;
    private int ammo;
    /**
     * Route points; computeRouteCost reads only the first cursorX of the ten.
     */
    private int pathX[] = new int[10];
    private int pathY[] = new int[10];
    private boolean blinkOn2;
    private boolean ballMoving;
    private boolean landed;
    /**
     * budgetStart holds the first leg's cost; budgetLeft holds the cost of the whole route when
     * later legs are added.
     */
    private int budgetStart;
    private int budgetLeft;
    /**
     * Sum of the legs after the first; in modes other than 0 it also serves as the fuel reserve
     * when buying.
     */
    private int costLimit;
    private int bombCount;
    private int creditsUsed;
    private int cargoPrices[] = new int[3];
    private int cargoCosts[] = new int[3];
    private int armorPrices[][];
    private int armyCount = 0;
    private int startCost = 70;
    private int routeTable[][];
    private int supplyPrices[][];
    private int coins;
    private int frameDelays[];
    private int barPrices[];
    private int fuel;
    /**
     * Tier 0..3 bought on the upgrade screen; indexes frameDelays.
     */
    private byte barLevel;
    /**
     * Per-tier speed and cost factor, both indexed by bombTier.
     */
    private int speedTable[];
    private int accelTable[];
    private int bombPrices[];
    private byte bombTier;
    private int upgradeIndex;
    /**
     * Selected stock (0 coins2, 1 coins, 2 fuel) on the stock screen.
     */
    private int bulletCount2;
    private int bonusTable[];
    private int boostPrices[];
    /**
     * Pending purchase amount on the stock screen, in units of the selected stock.
     */
    private int boostLevel;
    private byte armorLevel;
    private boolean initialized;
    /**
     * Scroll position, kept at or below totalRows - barStart by both scrolling screens.
     */
    private int scrollOffset;
    private int animFrame2;
    private int barStart;
    private int totalRows;
    public VolumeControl volumeControls[] = new VolumeControl[trackCount];
    public Player players[] = new Player[trackCount];
    /**
     * Entries 1, 2 and 3 report a broken fuel reserve, a short budget, and an already-maximum
     * tier.
     */
    private String messages[] = new String[7];
    private byte soundOn = 1;
    public Player musicPlayers[] = new Player[1];
    private byte animTimer2;
    private byte animFrame4;
    public VolumeControl soundVolumes[] = new VolumeControl[2];
    public Player musicPlayers2[] = new Player[2];
    private byte maxStage;
    /**
     * Selected level in mode 0, kept within 0..maxStage - 1.
     */
    private int attackCount = 0;
    /**
     * Number of route points of each level; the main menu reads levelXs/levelYs up to index
     * moveTypes - 1.
     */
    private int moveTypes[] = new int[3];
    private int levelXs[][];
    private int levelYs[][];
    private int checkpointIndex;
    /**
     * Checkpoint route used outside mode 0; pairs checkpointIndex and checkpointIndex + 1 form a
     * leg.
     */
    private int checkpointX[] = new int[3];
    private int checkpointY[] = new int[3];
    /**
     * Mode switch: 0 uses level routes and tripCost as the reserve; 1 uses checkpoints and
     * costLimit.
     */
    private int currentPlayer;
    private int tripCost;
    private boolean animating;
    private boolean gameOver3;
    /**
     * Money spent by all three purchase screens; it is only reduced after the affordability checks
     * pass.
     */
    private int budget;
    /**
     * Static camera origin, changed when a run starts so the start point is in view.
     */
    public static int cameraY = 0;
    public static int cameraX = 0;

    /**
     * Input flags read by the handlers. Direction, fire, clear and other one-shot flags are
     * cleared after use; the up/down scroll flags and cancel are not cleared here.
     */
    private boolean keyLeft = false;
    private boolean downPressed = false;
    private boolean keyLeft2 = false;
    private boolean downHeld = false;
    private boolean fireKey = false;
    private boolean clearKeyPressed = false;
    private boolean cancelKey = false;
    private boolean altUp = false;
    private boolean altLeft = false;
    private boolean fireAlt = false;
    private boolean altRight = false;
    private boolean altDown = false;
    private boolean anyKeyHeld = false;

    /**
     * -1 until the first armor purchase, then the index of that entry.
     */
    private byte firstArmorIdx = -1;
    private byte supplyLevel = 0;
    /**
     * Tier per armor entry, at most 3; a negative value counts as not owned.
     */
    private byte weaponLevels[];
    private byte armorBought;
    /**
     * Entry 0 mirrors supplyLevel and selects the coin cap.
     */
    private byte fuelLevels[];
    /**
     * Starts at the 200 cap that the stock screen enforces for it.
     */
    private int coins2 = 200;
    private int groupAlive[] = new int[3];

}

/*
 * Drives enemy fire for a canvas-based game, holds the sprite pools that shots go into, and picks
 * enemy attack kinds at random. The bullets and effects are kept as parallel arrays with a running
 * count, and new entries are always appended at that count. pickAttack returns a kind number in
 * one of three bands (0–1, 2–6, 7–11), depending on the group and on the matching cargoCosts
 * entry. updateEnemy switches on an actor's thrust value over that same range. Each call fires one
 * volley through addEffect and then sets the actor's timer, phase, cooldown, level, stage and
 * counter for the next call. The static random generator is shared by every roll.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{    
    private boolean running2 = false;
    
    private byte[] tempBytes = null;
    
    private long startTime2;
    
    public long startTime = 0L;

    /**
     * Compared against 180 in updateEnemy. Taller screens offset shots by the real effect image
     * heights, while shorter ones use fixed small pixel counts instead.
     */
    private int screenHeight;

    /**
     * Multiplies image widths. For example, a 5-pixel-wide bullet image with scaleX 2 is stored by
     * addSprite as width 10.
     */
    private int scaleX;

    /**
     * Multiplies image heights, and is halved into vertical offsets, so an image of height 8 at
     * scaleY 2 shifts a shot by 8*2/2 = 8.
     */
    private int scaleY;

    private Image[] hudImages = new Image[6];

    /**
     * Read by pickAttack: index 0 for group 1, index 1 for group 2 and index 2 for group 4. Only
     * the specific values tested there widen the random roll.
     */
    private int[] cargoCosts = new int[3];

    private Image[] bulletImages;

    /**
     * Number of slots in use across the bullet arrays. addSprite writes at this index and then
     * increments it, so entries 0..bulletCount-1 are the live ones.
     */
    private int bulletCount = 0;

    /**
     * One of several parallel arrays sized maxBullets; index i in each of them describes the same
     * sprite.
     */
    private int[] bulletX = new int[maxBullets];

    private int[] bulletY = new int[maxBullets];

    private int[] dxs = new int[maxBullets];

    private int[] dys = new int[maxBullets];

    private int[] bulletType = new int[maxBullets];

    private int[] bulletHeights = new int[maxBullets];

    private int[] bulletWidths = new int[maxBullets];

    private int[] bulletFlags = new int[maxBullets];

    private Lander[] actors;

    private Image[] effectImages = new Image[7];

    /**
     * Next free slot in the effect velocity arrays, which are sized bulletCount3 rather than
     * maxBullets.
     */
    private int effectCount = 0;

    private int[] effectVx = new int[bulletCount3];

    private int[] effectVy = new int[bulletCount3];

    private void updateEnemy(int index)
    {
        // Gives the current effect slot a default velocity of 0 across and 1000 down before any
        // shot of this volley is added.
        effectVx[effectCount] = 0;
        effectVy[effectCount] = 1000;
        Lander enemy = actors[index];
        // thrust selects the firing pattern. Values with no case here, such as 5 or 10, add
        // nothing and leave the actor's timers untouched.
        switch(enemy.thrust)
        {
        case 2:
            // Single straight-down shot using image 0, offset by half of fuel below posY. After
            // it, the timer restarts at delay and phase and cooldown are both set to 1.
            addEffect(enemy.posX, enemy.posY + enemy.fuel / 2, 0, 1000,
                    enemy.originY, 0, index);
            enemy.timer = enemy.delay;
            enemy.phase = 1;
            enemy.cooldown = enemy.phase;
            return;
        case 3:
            addEffect(enemy.posX, enemy.posY + enemy.fuel / 2, 0, 1000, enemy.originY, 1, index);
            enemy.timer = enemy.delay;
            enemy.phase = 1;
            enemy.cooldown = enemy.phase;
            return;
        case 4:
            // Two-stage pattern. Stage 0 fires twin shots, and after every third call it switches
            // to stage 1, which fires one three-way spread and then returns to stage 0.
            if (enemy.stage == 0)
            {
                if (screenHeight > 180)
                {
                    // Twin shots sit either side of centre by 4/10 of size; with size 50 they
                    // start at posX-20 and posX+20.
                    addEffect(enemy.posX - enemy.size * 4 / 10, enemy.posY + effectImages[0].getHeight()
                            * scaleY / 2, 0, 1000, enemy.originY, 0, index);
                    addEffect(enemy.posX + enemy.size * 4 / 10, enemy.posY + effectImages[0].getHeight()
                            * scaleY / 2, 0, 1000, enemy.originY, 0, index);
                }
                else
                {
                    addEffect(enemy.posX - enemy.size * 4 / 10, enemy.posY + 6 * scaleY / 2, 0, 1000,
                            enemy.originY, 0, index);
                    addEffect(enemy.posX + enemy.size * 4 / 10, enemy.posY + 6 * scaleY / 2, 0, 1000,
                            enemy.originY, 0, index);
                }
                enemy.timer = enemy.delay;
                enemy.phase = 1;
                enemy.cooldown = enemy.phase;
                enemy.level--;
                // level counts down the twin volleys. When it reaches 0 it is reloaded with 3 and
                // the next call fires the spread, after a longer wait; delay 70 gives 70*8/7 = 80.
                if (enemy.level == 0)
                {
                    enemy.level = 3;
                    enemy.stage = 1;
                    enemy.timer = enemy.delay * 8 / 7;

                    return;
                }
            }
            else
            {
                // Three-way spread at twice originY, with horizontal velocities -200, 0 and 200,
                // all using image 2.
                addEffect(enemy.posX, enemy.posY + enemy.fuel / 2, -200, 1000,
                        enemy.originY * 2, 2, index);
                addEffect(enemy.posX, enemy.posY + enemy.fuel / 2, 0, 1000,
                        enemy.originY * 2, 2, index);
                addEffect(enemy.posX, enemy.posY + enemy.fuel / 2, 200, 1000, enemy.originY * 2, 2,
                        index);
                enemy.stage = 0;
                enemy.timer = enemy.delay;
                return;
            }
            break;
        case 6:
            // Kind 6 fires five quick single shots in stage 0. It then alternates between a
            // three-shot volley (stage 1) and a five-shot fan (stage 2), and counter records which
            // of the two comes next.
            switch (enemy.stage)
            {
            case 0:
                if (screenHeight > 180)
                {
                    addEffect(enemy.posX, enemy.posY + enemy.fuel / 2 - effectImages[0].getHeight()
                            * scaleY / 2, 0, 1000, enemy.originY, 0, index);
                }
                else
                {
                    addEffect(enemy.posX, enemy.posY + enemy.fuel / 2 - 6 * scaleY / 2, 0, 1000,
                            enemy.originY, 0, index);
                }
                // A fixed timer of 10, instead of delay, keeps the stage 0 shots in a rapid burst.
                enemy.timer = 10;
                enemy.phase = 1;
                enemy.cooldown = enemy.phase;
                enemy.level--;
                if (enemy.level == 0)
                {
                    enemy.level = 5;
                    // counter flips on each refill of level. counter 1 leads to stage 2 and resets
                    // to 0; counter 0 leads to stage 1 and becomes 1.
                    if (enemy.counter != 0)
                    {
                        enemy.stage = 2;
                        enemy.timer = enemy.delay * 8 / 7;
                        enemy.counter = 0;

                        return;
                    }

                    enemy.stage = 1;
                    // A slightly longer pause before the three-shot volley; delay 90 gives 90*10/9
                    // = 100.
                    enemy.timer = enemy.delay * 10 / 9;
                    enemy.counter = 1;

                    return;
                }
                break;
            case 1:
                // Three shots using image 1 at 1.5 times originY. The side shots start at posY,
                // and the centre one is raised by half the image height.
                addEffect(enemy.posX - enemy.size * 3 / 10, enemy.posY, 0, 1000, enemy.originY * 3 / 2,
                        1, index);
                addEffect(enemy.posX, enemy.posY + enemy.fuel / 2 - effectImages[1].getHeight()
                        * scaleY / 2, 0, 1000, enemy.originY * 3 / 2, 1, index);
                addEffect(enemy.posX + enemy.size * 3 / 10, enemy.posY, 0, 1000, enemy.originY * 3 / 2,
                        1, index);
                enemy.stage = 0;
                enemy.timer = enemy.delay;
                enemy.phase = 1;
                enemy.cooldown = enemy.phase;
                return;
            case 2:
            {
                // Five-shot fan at twice originY with vertical velocity 1200. The horizontal
                // velocities are -250, -50, 0, 50 and 250, and the centre shot's offset depends on
                // screen height.
                addEffect(enemy.posX - enemy.size * 3 / 10, enemy.posY, -250, 1200,
                        enemy.originY * 2, 2, index);
                addEffect(enemy.posX - enemy.size * 3 / 10, enemy.posY, -50, 1200, enemy.originY * 2,
                        2, index);
                if (screenHeight > 180)
                {
                    addEffect(enemy.posX, enemy.posY + enemy.fuel / 2 - 5 * scaleY / 2, 0, 1200,
                            enemy.originY * 2, 2, index);
                }
                else
                {
                    addEffect(enemy.posX, enemy.posY + enemy.fuel / 2 - 4 * scaleY / 2, 0, 1200,
                            enemy.originY * 2, 2, index);
                }
                addEffect(enemy.posX + enemy.size * 3 / 10, enemy.posY, 50, 1200,
                        enemy.originY * 2, 2, index);
                addEffect(enemy.posX + enemy.size * 3 / 10, enemy.posY, 250, 1200,
                        enemy.originY * 2, 2, index);
                enemy.stage = 0;
                enemy.cooldown = enemy.phase;
                enemy.timer = enemy.delay;
                enemy.phase = 1;
                return;
            }
            }
            break;
        case 7:
            // Single shot using image 3, centred on the actor and raised by half that image's
            // height.
            addEffect(enemy.posX, enemy.posY + enemy.fuel / 2 - effectImages[3].getHeight()
                    * scaleY / 2, 0, 1000, enemy.originY, 3, index);
            enemy.timer = enemy.delay;
            enemy.phase = 1;
            enemy.cooldown = enemy.phase;
            return;
        case 8:
            // Twin shots using image 4, spaced 3/10 of size either side of posX.
            addEffect(enemy.posX - enemy.size * 3 / 10, enemy.posY + enemy.fuel / 2, 0, 1000,
                    enemy.originY, 4, index);
            addEffect(enemy.posX + enemy.size * 3 / 10, enemy.posY + enemy.fuel / 2, 0, 1000,
                    enemy.originY, 4, index);
            enemy.timer = enemy.delay;
            enemy.phase = 1;
            enemy.cooldown = enemy.phase;
            return;
        case 9:
            // Same shape as kind 4, but stage 0 fires one image-4 shot and stage 1 fires a single
            // faster image-5 shot at twice originY, instead of a spread.
            if (enemy.stage == 0)
            {
                addEffect(enemy.posX, enemy.posY + enemy.fuel / 2 - effectImages[4].getHeight()
                        * scaleY / 2, 0, 1000, enemy.originY, 4, index);
                enemy.timer = enemy.delay;
                enemy.phase = 1;
                enemy.cooldown = enemy.phase;
                enemy.level--;
                if (enemy.level == 0)
                {
                    enemy.level = 3;
                    enemy.stage = 1;
                    enemy.timer = enemy.delay * 8 / 7;

                    return;
                }
            }
            else
            {
                addEffect(enemy.posX, enemy.posY + enemy.fuel / 2 - effectImages[5].getHeight()
                        * scaleY / 2, 0, 1200, enemy.originY * 2, 5, index);
                enemy.stage = 0;
                enemy.timer = enemy.delay;
                return;
            }
            break;
        case 11:
            // Combines the other patterns. Stage 0 fires five rapid volleys that alternate with
            // counter between one image-3 shot and twin image-4 shots. Then stage 1 (image 5) or
            // stage 2 (image 6, vertical velocity 1500) fires once and play returns to stage 0.
            switch (enemy.stage)
            {
            case 0:
                if (enemy.counter == 0)
                {
                    addEffect(enemy.posX, enemy.posY + enemy.fuel / 2 - effectImages[3].getHeight()
                            * scaleY / 2, 0, 1000, enemy.originY, 3, index);
                }
                else
                {
                    addEffect(enemy.posX - enemy.size * 3 / 10, enemy.posY + enemy.fuel / 2
                            - effectImages[4].getHeight() * scaleY / 2, 0, 1000, enemy.originY, 4,
                            index);
                    addEffect(enemy.posX + enemy.size * 3 / 10, enemy.posY + enemy.fuel / 2
                            - effectImages[4].getHeight() * scaleY / 2, 0, 1000, enemy.originY, 4,
                            index);
                }
                enemy.timer = 10;
                enemy.phase = 1;
                enemy.cooldown = enemy.phase;
                enemy.level--;
                if (enemy.level == 0)
                {
                    enemy.level = 5;
                    if (enemy.counter != 0)
                    {
                        enemy.stage = 2;
                        enemy.timer = enemy.delay * 8 / 7;
                        enemy.counter = 0;

                        return;
                    }

                    enemy.stage = 1;
                    enemy.timer = enemy.delay * 10 / 9;
                    enemy.counter = 1;

                    return;
                }

                return;
            case 1:
                addEffect(enemy.posX, enemy.posY + enemy.fuel / 2 - effectImages[5].getHeight()
                        * scaleY / 2, 0, 1200, enemy.originY * 3 / 2, 5, index);
                enemy.stage = 0;
                enemy.timer = enemy.delay;
                return;
            case 2:
                addEffect(enemy.posX, enemy.posY + enemy.fuel / 2 - effectImages[6].getHeight()
                        * scaleY / 2, 0, 1500, enemy.originY * 2, 6, index);
                enemy.stage = 0;
                enemy.timer = enemy.delay;
                return;
            }
            break;
        }
    }

    // Copies every field of src into dst.
    private static void copyActor(Lander src, Lander dst)
    {
        // Plain field-by-field assignment, so passing the same actor as src and dst leaves it
        // unchanged.
        dst.originX = src.originX;
        dst.targetX = src.targetX;
        dst.crashed = src.crashed;
        dst.originY = src.originY;
        dst.active = src.active;
        dst.kind = src.kind;
        dst.hitCount = src.hitCount;
        dst.eventIndex = src.eventIndex;
        dst.angularSpeed = src.angularSpeed;
        dst.angle = src.angle;
        dst.landingBonus = src.landingBonus;
        dst.baseX = src.baseX;
        dst.maxSpeed = src.maxSpeed;
        dst.initialY = src.initialY;
        dst.radius = src.radius;
        dst.initialAngle = src.initialAngle;
        dst.groundY = src.groundY;
        dst.mode = src.mode;
        dst.landed = src.landed;
        dst.eventCount = src.eventCount;
        dst.velocityX = src.velocityX;
        dst.velocityY = src.velocityY;
        dst.mass = src.mass;
        dst.health = src.health;
        dst.fuel = src.fuel;
        dst.delay = src.delay;
        dst.phase = src.phase;
        dst.cooldown = src.cooldown;
        dst.timer = src.timer;
        dst.level = src.level;
        dst.stage = src.stage;
        dst.stageCount = src.stageCount;
        dst.maxBonus = src.maxBonus;
        dst.currentBonus = src.currentBonus;
        dst.multiplier = src.multiplier;
        dst.counter = src.counter;
        dst.thrust = src.thrust;
        dst.size = src.size;
        dst.posX = src.posX;
        dst.posY = src.posY;
        dst.damage = src.damage;
        dst.ammo = src.ammo;
        dst.lives = src.lives;
    }

    private void addSprite(int originX, int originY, int dx, int dy, int imageIndex, int flags, int param)
    {
        // param, not imageIndex, is recorded as the sprite's type; the image is read here only to
        // size the collision box.
        bulletType[bulletCount] = param;
        bulletWidths[bulletCount] = bulletImages[imageIndex].getWidth() * scaleX;
        bulletHeights[bulletCount] = bulletImages[imageIndex].getHeight() * scaleY;
        bulletX[bulletCount] = originX;
        bulletY[bulletCount] = originY;
        dxs[bulletCount] = dx;
        dys[bulletCount] = dy;
        bulletFlags[bulletCount] = flags;
        // There is no bound check, so calling this when bulletCount already equals the array
        // length throws ArrayIndexOutOfBoundsException before the count changes.
        bulletCount++;
    }

    // Randomly picks an attack kind, weighted by the current level entry for the given group.
    private int pickAttack(int type)
    {
        // Groups other than 1, 2 and 4 return 0.
        int result = 0;
        switch(type)
        {
        case 1:
            result = 0;
            if(cargoCosts[0] == 1)
            {
                int roll;
                // Math.abs of Integer.MIN_VALUE stays negative, so the remainder can be negative.
                // For group 1 that is never above 100 and yields 0; for groups 2 and 4 it falls
                // into the lowest kind.
                if((roll = Math.abs(random.nextInt()) % 160) > 100)
                {
                    result = 1;
                    break;
                }
                result = 0;
            }
            break;

        case 2:
            // The roll's range sets which kinds can appear: 160 allows only 2 and 3, 240 adds 4
            // and 5, and 260 adds 6. Any other cargoCosts[1] value leaves result at 0, which
            // always maps to kind 2.
            if(cargoCosts[1] == 6)
            {
                result = Math.abs(random.nextInt()) % 260;
            } else if(cargoCosts[1] == 5)
            {
                result = Math.abs(random.nextInt()) % 240;
            } else if(cargoCosts[1] == 3)
            {
                result = Math.abs(random.nextInt()) % 160;
            }
            // With range 240, kind 2 takes 100 values, kind 3 takes 60, kinds 4 and 5 take 40
            // each, and kind 6 cannot occur.
            if(result < 100)
            {
                result = 2;
            } else
            if(result < 160)
            {
                result = 3;
            } else
            if(result < 200)
            {
                result = 4;
            } else
            if(result < 240)
            {
                result = 5;
            } else
            {
                result = 6;
            }
            break;

        case 4:
        {
            int roll = 0;
            // Same banding as group 2, shifted to kinds 7–11 and keyed on cargoCosts[2] values 11,
            // 10 and 8. Any other value leaves roll at 0 and gives kind 7.
            if(cargoCosts[2] == 11)
            {
                roll = Math.abs(random.nextInt()) % 260;
            } else if(cargoCosts[2] == 10)
            {
                roll = Math.abs(random.nextInt()) % 240;
            } else if(cargoCosts[2] == 8)
            {
                roll = Math.abs(random.nextInt()) % 160;
            }
            if(roll < 100)
            {
                result = 7;
            } else
            if(roll < 160)
            {
                result = 8;
            } else
            if(roll < 200)
            {
                result = 9;
            } else
            if(roll < 240)
            {
                result = 10;
            } else
            {
                result = 11;
            }
            break;
        }
        }
        return result;
    }

    /**
     * Seeded from the clock once when the class loads, and shared by every random roll in the
     * class.
     */
    public static Random random = new Random(System.currentTimeMillis());
}

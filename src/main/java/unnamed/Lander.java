/*
 * Holds one game actor's state and moves it one tick at a time. update first runs the cooldown and
 * timer countdowns, then moves the actor by mode: a straight line, a sideways sway while drifting,
 * a fall then a slide, a landing then a patrol, or a descent that stops. readyToFire reads the
 * timer, stage and landing fields to refresh overlayFrame and to decide whether the actor may
 * shoot; landing in mode 6 is what sets canFire here.
 */
package unnamed;

public final class Lander
{
    public int hitPoints;
    public int shotDamage;
    public int collisionDamage;
    public int mode;
    public int baseX;
    public int initialY;
    public int initialAngle;
    public int groundY;
    public int landingBonus;
    public int radius;
    public int maxSpeed;
    public int angularSpeed;
    public int angle;
    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    public int spriteWidth;
    public int spriteHeight;
    public int actorType;
    public int squadSize;
    public int squadInterval;
    public int frameTimer;
    public int frameIndex;
    public int frameDirection;
    public boolean active;
    public int delay;
    public boolean canFire;
    public int timer;
    public int phase;
    public int cooldown;
    public int volleysLeft;
    public int stage;
    public int stageCount;
    public int counter;
    public int overlayFrameCount;
    public int overlayFrame;
    public int overlayFrameTicks;
    public int faction;
    public boolean removeShotsOnDeath;
    public int landState;
    public int hitCount;
    public int shotSlots;
    public int eventCount;

    public Lander()
    {
        faction = 0;
        active = false;
    }

    // Fixed-point approximation of amplitude * sin(angle) using a Taylor series.
    private static int sinScaled(int angle, int amplitude)
    {
        // Angles are degrees, folded into 0..90 by quadrant and converted to radians times 10000
        // (31416 / 180 per degree), then fed to x - x^3/6 + x^5/120 with each product rescaled by
        // 10000. At 90 degrees x is 15708 and the terms are 15708, 6459 and 796, giving 10045, so
        // amplitude 100 returns 100. Negative angles flip the sign.
        int resultSign = 0;

        int scaledAngle;
        if (Math.abs(angle) > 360)
        {
            angle %= 360;
        }

        int absAngle;
        if ((absAngle = Math.abs(angle)) <= 90)
        {
            scaledAngle = absAngle * 31416 / 180;
            resultSign = 1;
        }
        else if (absAngle > 90 && absAngle <= 180)
        {
            scaledAngle = (180 - absAngle) * 31416 / 180;
            resultSign = 1;
        }
        else if (absAngle > 180 && absAngle <= 270)
        {
            scaledAngle = (absAngle - 180) * 31416 / 180;
            resultSign = -1;
        }
        else
        {
            scaledAngle = (360 - absAngle) * 31416 / 180;
            resultSign = -1;
        }

        int sinApprox = scaledAngle
                - scaledAngle * scaledAngle / 10000 * scaledAngle / 10000 / 6
                + scaledAngle * scaledAngle / 10000 * scaledAngle / 10000 * scaledAngle / 10000 * scaledAngle / 10000 / 120;
        int result = resultSign * amplitude * sinApprox / 10000;

        if (angle < 0)
        {
            result = -result;
        }

        return result;
    }

    /**
     * overlayFrame is rewritten on every call, so this is an update as well as a query.
     */
    public final boolean readyToFire()
    {
        // overlayFrame is -1 unless on the last stage with timer within overlayFrameCount *
        // overlayFrameTicks ticks. With overlayFrameCount 5, overlayFrameTicks 10 and timer 20 it
        // is (50 - 20) / 10 = 3. A zero overlayFrameTicks never passes the test, so there is no
        // division by zero.
        if (this.overlayFrameCount <= 0 || this.stage <= 0)
        {
            this.overlayFrame = -1;
        }
        else if (this.timer - 1 < this.overlayFrameCount * this.overlayFrameTicks && this.timer > 0 && this.stage == this.stageCount - 1)
        {
            this.overlayFrame = (this.overlayFrameTicks * this.overlayFrameCount - this.timer) / this.overlayFrameTicks;
        }
        else
        {
            this.overlayFrame = -1;
        }

        // True only when canFire is set, with timer at 0, and either landState is -1 or hitCount is
        // positive.
        if (!this.canFire) return false;

        if (timer == 0)
        {
            if (landState == -1)
            {
                return true;
            }
            else if (hitCount > 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public final void update()
    {
        // The timer runs only once cooldown is spent, and cooldown is checked first, so cooldown 1
        // and timer 3 become 0 and 2 in one call.
        if (this.cooldown > 0)
        {
            --this.cooldown;
        }

        if (this.cooldown == 0 && this.timer > 0)
        {
            --this.timer;
        }

        switch (this.mode)
        {
            // Mode 1 moves in a straight line by the velocity.
            case 1:

                this.posX += this.velocityX;
                this.posY += this.velocityY;
                return;

            // Mode 2 drifts by velocityY while posX sways around baseX by half of radius.
            // velocityX only records the sway direction and stays 0 from 80 to 100 and from 260 to
            // 280 degrees.
            case 2:

                this.posY += this.velocityY;
                this.angle += this.angularSpeed;

                // Keeps angle within 0..360: 365 becomes 5 and -5 becomes 355.
                if (this.angle > 360)
                {
                    this.angle %= 360;
                }
                else if (this.angle < 0)
                {
                    this.angle = 360 + this.angle;
                }

                this.posX = this.baseX + sinScaled(this.angle, this.radius / 2);
                this.velocityX = 0;
                
                if (this.angle > 100 && this.angle < 260)
                {
                    if (this.angularSpeed > 0)
                    {
                        this.velocityX = -1;
                    }
                    else
                    {
                        this.velocityX = 1;
                    }
                }
                else if (this.angle > 280 || this.angle < 80)
                {
                    if (this.angularSpeed > 0)
                    {
                        this.velocityX = 1;
                    }
                    else
                    {
                        this.velocityX = -1;
                    }
                }

                return;

            // Mode 3 falls by velocityY; past groundY the horizontal speed grows by 3 a tick away
            // from zero, with zero counting as leftward, so it goes 0, -3, -6.
            case 3:

                this.posY += this.velocityY;

                if (this.posY > this.groundY)
                {
                    this.velocityX = this.velocityX > 0 ? this.velocityX + 3 : this.velocityX - 3;
                    this.posX += this.velocityX;
                }

                return;

            // Mode 6 may overshoot the ground: 95 plus 10 with ground at 100 gives 105, and the
            // next tick snaps to 100, enables firing and starts the patrol.
            case 6:

                if (this.posY < this.groundY)
                {
                    this.posY += this.velocityY;
                }
                else
                {
                    this.canFire = true;
                    this.posY = this.groundY;
                    this.posX += this.velocityX;

                    if (this.velocityX > 0)
                    {
                        // Bounces within 0..20000, keeping half of spriteWidth inside.
                        if (this.posX + this.spriteWidth / 2 >= 20000)
                        {
                            this.velocityX = -this.velocityX;
                            this.posX = 20000 - this.spriteWidth / 2;
                        }
                    }
                    else if (this.posX - this.spriteWidth / 2 <= 0)
                    {
                        this.velocityX = -this.velocityX;
                        this.posX = this.spriteWidth / 2;
                    }
                }

                return;

            // Mode 7 moves only while the next step stays short of groundY, so it halts before the
            // ground without snapping onto it, then falls through to return.
            case 7:

                if (this.posY + this.velocityY < this.groundY)
                {
                    this.posY += this.velocityY;
                }

            case 4:
            case 5:
            default:

                return;
        }
    }
}

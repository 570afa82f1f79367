final class Actor
{

    int posX;
    int posY;
    int velX;
    int velY;
    int flags;
    int aimIndex;
    int cooldown;
    int speed;
    final byte[] state;
    final short[] stats;
    int heading;
    int stateTimer;
    private int charge;
    private int targetX;
    private int targetY;
    private int waypointX;
    private int waypointY;
    private Actor followTarget;
    static short[][] frameTable;
    static short[][] chaseSpeeds;
    int idleTicks;
    static boolean scripted;
    static boolean scriptPoint;
    static boolean frozen;
    static boolean suspended;
    static byte lastAction = -1;
    private final SpritePlayer animator;
    public static int[] palette;
    public boolean collided = false;
    private static int animTimer = 0;
    public static short[] dirDeltas;
    public static short[] shortBuffer;
    public static boolean quickSwim = false;
    public static final int[] envelopes = new int[3];
    // position before the current movement step
    private static int centerX = 0;
    private static int centerY = 0;
    private static final int[] hitX = new int[4];
    private static Actor leader;
    private static int[] hitY = new int[4];

    final void advanceScript()
    {
        if (state[16] == -1)
            state[16] = 0;
        else
            state[16] += Game.scripts[state[2]][state[16]] + 1;
        // The target is cleared before the end check, so a finished script also leaves targetX and
        // targetY at -1.
        targetX = targetY = -1;
        if (state[16] >= Game.scripts[state[2]].length)
            return;
        byte b = Game.scripts[state[2]][state[16]+2];	// script argument
        switch (Game.scripts[state[2]][state[16]+1])
        {
            case 3:
            case 10:
            {
                byte tmp = Game.scripts[state[2]][state[16]+2+1];
                int ts = Game.opcodes[tmp] & 0x1f;
                targetX = getTileOriginX(ts, b) + (Game.tileCol(tmp) << 8);
                targetY = getTileOriginY(ts, b) + (Game.tileRow(tmp) << 8);
                state[4] = b;
                state[5] = (byte) ts;
                return;
            }
            case 4:
                // For example, an argument of 3 gives 3000.
                animTimer = b * 1000;
                stateTimer = 0;
                setSpeed(0);
                updateSpriteIndex();
                return;
            case 8:
                followTarget = Game.getEntity(2, -1, b);
                if (followTarget == null)
                    followTarget = Game.getEntity(3, -1, b);
                break;
            default:
                break;
        }
    }

    private void tickMovement(boolean log)
    {
        if (speed > 0)
            return;
        if (!log && (flags & 8) == 0)
        {
            flags |= 8;
            updateSpriteIndex();
        }

        // Nothing moves until charge reaches the threshold for state[3], and the charge then
        // restarts from zero.
        if (charge < Game.thresholds[state[3]])
            return;
        charge = 0;
        if (Game.canStep(this))
        {
            int x = posX;
            int y = posY;
            flags |= 0x18;
            if (state[3] == 0)
            {
                byte xt = Game.dirBytes[state[3]];
                int a;
                // step back from the player before turning to face each other
                if (Math.abs(a = Game.player.posX - posX) >> 8 <= 7)
                {
                    if (a > 0)
                        posX -= 1792;
                    else
                        posX += 1792;
                }
                state[1] = (a > 0) ? (byte) 0 : (byte) 8;
                Game.player.state[1] = (a > 0) ? (byte) 8 : (byte) 0;
                // The command number sits in the low byte and xt in the next byte. Masking with
                // 0xFF stops a negative byte from filling the high bits.
                Game.player.processCommand(7 | (xt & 0xFF) << 8, this);
            }
            else
            {
                int tx, ty;
                if (followTarget == null)
                {
                    tx = x - shortBuffer[state[1] << 1] * 88;
                    ty = y - shortBuffer[(state[1] << 1) + 1] * 86;
                }
                else
                {
                    tx = followTarget.getLeftEdge();
                    ty = followTarget.getTopEdge();
                }
                int dx = tx - x;
                int dy = ty - y;
                short speed;
                if (this == Game.player)
                    speed = Game.playerSpeeds[state[3]];
                else
                    speed = Game.enemySpeeds[state[3]];
                int a;
                // Skipping a zero length avoids dividing by zero when the target is the start
                // point. The velocity then has length speed: dx = 300, dy = 400 and speed 10 give
                // 6 and 8.
                if ((a = Game.isqrt(dx * dx + dy * dy)) > 0)
                {
                    int vx = dx * speed / a;
                    int vy = dy * speed / a;
                    Game.moveActor(x, y, vx, vy, this);
                    if (state[3] == 3 || state[3] == 4)
                        Game.moveActor(x, y, vx / 2, vy / 2, this);
                }
            }
        }
        updateSpriteIndex();
        if (log)
            advanceScript();
    }

    private void adjustSpeedToTarget(boolean slow)
    {
        if (slow)
        {
            // brake removes at most 700 per call and accelerate adds at most stats[6], so reaching
            // 1000 or 2050 can take several calls. With slow set, a speed of 2500 drops to 1800
            // first.
            if (speed > 1000)
            {
                brake(speed - 1000);
                return;
            }
            if (speed < 1000)
            {
                accelerate(1000 - speed);
                return;
            }
        }
        else if (speed < 2050)
        {
            accelerate(2050 - speed);
        }
    }

    private void alignVelocity()
    {
        int a;
        // Only the directions 0, 4, 8 and 12 are corrected. Moving along X pulls the Y drift back,
        // and moving along Y pulls the X drift back, with a tolerance of 512.
        if ((state[1] & 3) != 0)
            return;
        if ((state[1] & 4) == 0)
        {
            if (Math.abs(a = targetY - posY) <= 512)
                velY = 0;
            else
                velY = Game.unit * (a >= 0 ? 1 : -1);
        }
        else
        {
            if (Math.abs(a = targetX - posX) <= 512)
                velX = 0;
            else
                velX = Game.unit * (a >= 0 ? 1 : -1);
        }
    }

    public final int getLeftEdge()
    {
        // This returns posX - stats[2] plus half of stats[4], the middle of the span that updateAi
        // reaches by adding stats[4]. It is not the left end.
        return posX - stats[2] + stats[4] / 2;
    }

    public final int getTopEdge()
    {
        return posY - stats[3] + stats[5] / 2;
    }

    public final void setTarget(int x, int y)
    {
        targetX = x;
        targetY = y;
    }

    public final void setFollowTarget(Actor a)
    {
        followTarget = a;
        refreshFollowTarget();
    }

    public final void refreshFollowTarget()
    {
        if (followTarget == null)
            return;
        targetX = followTarget.getLeftEdge();
        targetY = followTarget.getTopEdge();
        if (state[0] == 5 && (followTarget.state[0] == 6 || followTarget.state[0] == 7))
        {
            // heading >> 8 gives back the 256 - direction * 16 angle stored by setDirection. Y is
            // subtracted because direction 4 points toward smaller posY.
            targetX += (followTarget.stats[4]/2 >> 8) * Game.cosOf(followTarget.heading >> 8);
            targetY -= (followTarget.stats[5]/2 >> 8) * Game.sinOf(followTarget.heading >> 8);
        }
    }

    public final void steerTowardTarget(int dt)
    {
        if (followTarget == Game.player && cooldown >= 0 && state[6] == 7)
        {
            targetX = Game.player.posX;
            targetY = Game.player.posY;
        }
        int dx = targetX - posX;
        int dy = targetY - posY;
        if (charge > dt || speed == 0)
        {
            byte dir = state[1];
            // When state[6] is 7, a line with |dy| of 3 or less counts as horizontal, while |dy|
            // from 4 to 24 counts as vertical.
            if (Math.abs(dy) < Math.abs(dx) && (Math.abs(dy) > 24 || state[6] != 7))
                setDirection((dx > 0) ? 0 : 8);
            else if (Math.abs(dy) <= 3 && state[6] == 7)
                setDirection((dx > 0) ? 0 : 8);
            else
                setDirection((dy >= 0) ? 12 : 4);

            if ((state[1] & 4) == 0)
            {
                // After the first choice, a horizontal facing turns vertical once |dy| exceeds two
                // thirds of |dx|, and the reverse also applies. With dx = 90 and dy = 70 the first
                // pick is horizontal, but 210 > 180 turns it vertical.
                if (Math.abs(dy) * 3 > Math.abs(dx) << 1)
                    setDirection((dy >= 0) ? 12 : 4);
            }
            else
            {
                if (Math.abs(dx) * 3 > Math.abs(dy) << 1)
                    setDirection((dx > 0) ? 0 : 8);
            }

            // A change of facing restarts the charge.
            if (dir != state[1])
                charge = 0;
        }
    }

    private void computeFacing()
    {
        int dx = targetX - posX;
        int dy;
        if ((dy = targetY - posY) == 0)
        {
            state[15] = (dx > 0) ? (byte) 0 : (byte) 8;
            return;
        }
        int a;
        byte angle;
        // The ratio |dx| * 256 / |dy| picks one of four steps within a quadrant. For dx = 100 and
        // dy = -300 the ratio is 85, which is below 128, so the facing is 3.
        if ((a = Math.abs((dx << 8) / dy)) < 128)
            angle = 3;
        else if (a < 256)
            angle = 2;
        else if (a < 384)
            angle = 1;
        else
            angle = 0;
        // This folds the quadrant into a 0..15 direction, where 0 is +X and 4 is -Y, as in
        // steerTowardTarget. The result 16 - angle can be 16, which the mask below turns into 0.
        if (dx > 0)
        {
            if (dy > 0)
                angle = (byte) (16 - angle);
        }
        else
        {
            if (dy > 0)
                angle += 8;
            else
                angle = (byte) (8 - angle);
        }
        state[15] = (byte) (angle & 0xF);
        // turn direction towards the target facing: -1, 0 or 1
        state[3] = (byte) ((angle - state[1]) > 0 ? 1 : (angle - state[1]) == 0 ? 0 : -1);
        // If turning across the 16 wrap is shorter, the turn sign is flipped.
        if (Math.abs(angle - state[1]) > Math.abs(angle + 16 - state[1]))
            state[3] = (byte) -state[3];
    }

    public final int distanceSquaredTo(Actor a2)
    {
        // Differences are shifted down by 8 before squaring. A dx of 2560 counts as 10 and adds
        // 100.
        int dx = (a2.posX - posX) >> 8;
        int dy = (a2.posY - posY) >> 8;
        return dx * dx + dy * dy;
    }

    public final int distanceSquaredToPoint(int posX, int posY)
    {
        int dx = (posX - this.posX) >> 8;
        int dy = (posY - this.posY) >> 8;
        return dx * dx + dy * dy;
    }

    /**
     * Sets the current speed of the entity.
     */
    public final void setSpeed(int newSpeed)
    {
        speed = newSpeed;
        idleTicks = 0;
        updateVelocity();
    }

    public final int getSpeed()
    {
        return speed;
    }

    /**
     * Accelerates the entity.
     */
    public final void accelerate(int rate)
    {
        // newSpeed holds the speed before this call. It is compared below so that nothing is
        // refreshed when the speed did not change.
        int newSpeed = speed;
        if (state[0] == 5)
        {
            // When state[0] is 5, speed is held at 1536 when it crosses that value, and it stays
            // there until stateTimer reaches 1200. For example, 1400 plus 300 stops at 1536 and
            // the timer restarts.
            if (speed == 1536 && stateTimer < 1200)
                return;
            speed += rate > stats[6] ? (int) stats[6] : rate;
            if (newSpeed < 1536 && speed >= 1536)
            {
                speed = 1536;
                stateTimer = 0;
            }
            else if (speed > stats[7])
                speed = stats[7];
        }
        else
        {
            speed += rate > stats[6] ? (int) stats[6] : rate;
            if (speed > stats[7])
                speed = stats[7];
        }

        if (speed == newSpeed)
            return;
        // A speed change clears flags 0x18, which tickMovement sets while standing. A start from
        // rest also refreshes the sprite.
        if ((flags & 0x18) != 0)
        {
            flags &= ~0x18;
            updateSpriteIndex();
        }
        else if (newSpeed == 0 && speed > 0)
            updateSpriteIndex();

        updateVelocity();
    }

    private void brake(int rate)
    {
        if (speed <= 0)
            return;
        // At most 700 is removed per call. Reaching zero clamps the speed and refreshes the
        // sprite.
        speed -= (rate > 700 ? 700 : rate);
        if (speed <= 0)
        {
            speed = 0;
            updateSpriteIndex();
        }
        updateVelocity();
    }

    private void updateVelocity()
    {
        // speed / Game.scale is truncated before the multiply, so any part of speed smaller than
        // one Game.scale step adds no velocity.
        velX = dirDeltas[state[1] << 1] * (speed / Game.scale);
        velY = dirDeltas[(state[1] << 1) + 1] * (speed / Game.scale);
    }

    private void moveByVelocity()
    {
        // The * 12 / 12 leaves the value unchanged, so each step is velocity * 100 >> 8. A velX of
        // 512 moves 200, and -3 moves -2 because the shift rounds down.
        posX += ((((velX*100) >> 8)*12) / 12);
        posY += ((((velY*100) >> 8)*12) / 12);
    }

    private void updateAi()
    {
        // These are shared by all actors. The rollbacks below restore them, so they are only
        // meaningful during this call.
        centerX = posX;
        centerY = posY;

        byte dir = state[1];

        // A fully stopped actor with no idle ticks is only pushed out of walls, and only when both
        // low flag bits are set. It skips the motion cases and the posY clamp.
        if (speed == 0 && velX == 0 && velY == 0 && idleTicks == 0)
        {
            if ((flags & 3) == 3)
                slideAlongWalls(true);
            flags &= ~0x40;
            return;
        }

        if ((flags & 0x800) == 0 && aimIndex != -1)
        {
            int a = Game.pathIndex(posX, posY);
            // The upper 16 bits of aimIndex hold the path cell it was chosen in. Leaving that cell
            // drops it unless flag 0x800 is set.
            if (aimIndex >> 16 != a)
                aimIndex = -1;
        }

        movement:
        switch (state[0])
        {
            case 1:
                break;

            case 4:
            case 6:
                moveByVelocity();
                layoutSprites();
                if (state[0] == 4 && Game.isKeyDown(9))
                    break;
                slideAlongWalls(true);
                collideWith(Game.hazards[2], true, true);
                collideWith(Game.hazards[3], true, true);
                break;

            case 5:
                if (!Game.isKeyDown(9))
                {
                    if (!Game.scripted && (flags & 0x400) == 0)
                    {
                        moveByVelocity();
                        layoutSprites();
                        if (!slideAlongWalls(false) && !collideWith(Game.hazards[3], true, true))
                            break;
                        posX = centerX;
                        posY = centerY;
                        velX = 0;
                        velY = 0;
                        break;
                    }

                    moveByVelocity();
                    layoutSprites();
                    boolean hitWall;
                    if (!(hitWall = slideAlongWalls(false)) && !collideWith(Game.hazards[3], true, false)
                        && !collideWith(Game.hazards[2], true, false))
                    {
                        quickSwim = false;
                        flags &= ~0xc0;
                        break;
                    }
                    posX = centerX;
                    posY = centerY;
                    if (hitWall)
                    {
                        speed--;
                        // try sliding to one side of the wall
                        if ((flags & 0x40) == 0 || (flags & 0x80) != 0)
                        {
                            flags &= ~0xc0;
                            int turn;
                            if ((state[1] & 2) == 0)
                                turn = state[1] + 12;
                            else
                                turn = state[1] + 14;
                            int slideDir = turn % 16;
                            // For directions with bit 2 set whose slide direction is horizontal,
                            // only X moves, at the current speed. Every other slide uses a fixed
                            // speed of 512.
                            if ((state[1] & 2) != 0 && (slideDir & 4) == 0)
                            {
                                velX = dirDeltas[slideDir << 1] * (speed / Game.scale);
                                velY = 0;
                            }
                            else
                            {
                                velX = dirDeltas[slideDir << 1] * (512 / Game.scale);
                                velY = dirDeltas[(slideDir << 1) + 1] * (512 / Game.scale);
                            }
                            moveByVelocity();
                            layoutSprites();
                            if (!slideAlongWalls(false) && !collideWith(Game.hazards[3], true, false))
                            {
                                flags |= 0xc0;
                                break;
                            }
                            posX = centerX;
                            posY = centerY;
                        }
                        // then to the other side
                        if ((flags & 0x40) == 0 || (flags & 0x80) == 0)
                        {
                            flags &= ~0xc0;
                            int turn;
                            if ((state[1] & 2) != 0)
                                turn = state[1] + 2;
                            else
                                turn = state[1] + 4;
                            int slideDir = turn % 16;
                            if ((state[1] & 2) != 0 && (slideDir & 4) == 0)
                            {
                                velX = dirDeltas[slideDir << 1] * (speed / Game.scale);
                                velY = 0;
                            }
                            else
                            {
                                velX = dirDeltas[slideDir << 1] * (512 / Game.scale);
                                velY = dirDeltas[(slideDir << 1) + 1] * (512 / Game.scale);
                            }
                            moveByVelocity();
                            layoutSprites();
                            if (!slideAlongWalls(true) && !collideWith(Game.hazards[3], true, true))
                            {
                                flags |= 0x40;
                                break;
                            }
                            posX = centerX;
                            posY = centerY;
                        }
                        speed = 0;
                        velX = 0;
                        velY = 0;
                        break;
                    }

                    Actor other;
                    if ((other = leader) != this)
                    {
                        switch (other.state[0])
                        {
                            case 6:
                            case 7:
                            {
                                int left = other.posX - other.stats[2];
                                int top = other.posY - other.stats[3];
                                byte side = state[1];
                                if ((state[1] & 2) != 0)
                                {
                                    if (state[1] != 2 && state[1] != 14)
                                        side = 8;
                                    else
                                        side = 0;
                                }
                                // place the actor just beside the other one
                                if ((side & 4) == 0)
                                {
                                    targetX = left;
                                    targetY = posY;
                                    if (side == 0)
                                    {
                                        targetX += other.stats[4];
                                        // The probe spot is 1024 + 1793 beyond the other actor's
                                        // far edge, or the same distance before its near edge.
                                        targetX += 1024;
                                        targetX += 1793;
                                    }
                                    else
                                    {
                                        targetX -= 1024;
                                        targetX -= 1793;
                                    }
                                }
                                else
                                {
                                    targetX = posX;
                                    targetY = top;
                                    if (side == 12)
                                    {
                                        targetY += other.stats[5];
                                        targetY += 1281;
                                        targetY += 1024;
                                    }
                                    else
                                    {
                                        targetY -= 1281;
                                        targetY -= 1024;
                                    }
                                }
                                posX = targetX;
                                posY = targetY;
                                layoutSprites();
                                if (!slideAlongWalls(false) && !collideWith(Game.hazards[3], true, false))
                                {
                                    // The first clear probe starts the charge count. Once charge
                                    // passes 200, the push ends and the actor leaves toward that
                                    // side at speed 1792. Until then quickSwim stays set.
                                    if ((flags & 0x40) == 0)
                                    {
                                        charge = 0;
                                        flags |= 0x40;
                                    }
                                    else if (charge > 200)
                                    {
                                        Game.scripted = false;
                                        Game.pushedActor = null;
                                        Game.pushAnchor = null;
                                        state[1] = side;
                                        speed = 1792;
                                        updateVelocity();
                                        quickSwim = false;
                                        flags &= ~0x40;
                                        flags |= 0x100;
                                    }
                                    else
                                        quickSwim = true;
                                }
                                else
                                {
                                    if (collideWith(Game.hazards[3], true, false))
                                        quickSwim = true;
                                    flags &= ~0x100;
                                }
                                // The move to targetX and targetY above is only a probe. The
                                // position is always restored here, so a release after charge
                                // passes 200 acts through the new speed on a later tick.
                                posX = centerX;
                                posY = centerY;
                                updateSpriteIndex();
                                break movement;
                            }
                            case 9:
                            {
                                moveByVelocity();
                                if (other.velX == 0 && other.velY == 0)
                                    break movement;
                                int side;
                                // side is +1 or -1 depending on which side of the other actor this
                                // one is, measured against its own direction. The other actor is
                                // pushed three steps off that direction at speed 512.
                                if (shortBuffer[state[1] << 1] == 0)
                                    side = (posX - other.posX >= 0 ? 1 : -1) * (shortBuffer[(state[1] << 1) + 1] >= 0 ? 1 : -1);
                                else
                                    side = (posY - other.posY >= 0 ? 1 : -1) * -(shortBuffer[state[1] << 1] >= 0 ? 1 : -1);
                                int pushDir;
                                // This wraps the turned direction into 0..15. For example, 1 + (-1
                                // * 3) = -2 becomes 14, and 14 + 3 = 17 becomes 1.
                                if ((pushDir = state[1] + side * 3) < 0)
                                    pushDir += 16;
                                else
                                    pushDir %= 16;
                                other.speed = 0;
                                other.velX = dirDeltas[pushDir << 1] * (512 / Game.scale);
                                other.velY = dirDeltas[(pushDir << 1) + 1] * (512 / Game.scale);
                                other.flags |= 0x40;
                                other.stateTimer = 0;
                                break movement;
                            }
                            default:
                                break;
                        }
                    }
                    velX = 0;
                    velY = 0;
                    speed = 0;
                    break;
                }
                // falls through when key 9 is held
            default:
                moveByVelocity();
                break;

            case 7:
            {
                if (state[6] != 0)
                {
                    moveByVelocity();
                    layoutSprites();
                    slideAlongWalls(true);
                    if (Game.viewCeil)
                        collideWith(Game.player, false, true);
                    collideWith(Game.hazards[2], true, true);
                    collideWith(Game.hazards[3], true, true);
                    break;
                }

                if (state[1] != state[15] && waypointX == -1 && speed >= 800 && speed <= 1000)
                    moveByVelocity();
                else
                {
                    int plusX = stats[8] * velX / (Math.abs(velX) + Math.abs(velY) + 1);
                    int plusY = stats[8] * velY / (Math.abs(velX) + Math.abs(velY) + 1);

                    int dx = (stats[8] * Game.sinOf(256 - (state[1] << 4)) >> 8) / 4;
                    int dy = (stats[8] * Game.cosOf(256 - (state[1] << 4)) >> 8) / 4;

                    // The step is at least a quarter of stats[8] along the facing. The
                    // velocity-based step is used instead when it is longer, and the + 1 above
                    // keeps its divisor nonzero.
                    if (Math.abs(dx) + Math.abs(dy) > Math.abs(plusX) + Math.abs(plusY))
                    {
                        plusX = dx;
                        plusY = dy;
                    }

                    posX += plusX;
                    posY += plusY;
                }

                layoutSprites();
                if (collideWith(Game.player, false, false) || collideWith(Game.hazards[3], true, false)
                    || slideAlongWalls(true))
                {
                    if (leader != null)
                    {
                        // Speed drops by 10% of stats[7] while far from the leader and by 20%
                        // otherwise. For stats[7] = 2000 that is 200 or 400. Below 400 the actor
                        // stops.
                        if (leader.distanceSquaredToPoint(centerX, centerY) > (stats[8] >> 8) * (stats[8] >> 8) * 3 / 2)
                            speed -= stats[7] * 100 / 1000;
                        else
                            speed -= 2 * stats[7] * 100 / 1000;
                    }
                    else
                        speed -= 2 * stats[7] * 100 / 1000;
                    if (speed < 400)
                        speed = 0;
                    updateVelocity();
                    // A blocked turn goes back to the direction held at the start of the call and
                    // returns without the posY clamp.
                    if (state[1] != state[15])
                    {
                        posX = centerX;
                        posY = centerY;
                        state[1] = dir;
                        heading = (256 - (state[1] << 4)) << 8;
                        updateVelocity();
                        updateSpriteIndex();
                        return;
                    }
                }
                // Every path that reaches here undoes the probe move above and repeats the move
                // from the saved position using plain velocity.
                posX = centerX;
                posY = centerY;

                if (speed == 0 && velX == 0 && velY == 0)
                    break;

                moveByVelocity();
                layoutSprites();
                collideWith(Game.player, false, true);
                collideWith(Game.hazards[3], true, true);
                collideWith(Game.hazards[2], true, true);
                break;
            }
            case 9:
                moveByVelocity();
                layoutSprites();
                if (!slideAlongWalls(false) && !collideWith(Game.hazards[3], true, true))
                    break;
                stateTimer = 0;
                charge = 0;
                posX = centerX;
                posY = centerY;
                velX = 0;
                velY = 0;
                speed = 0;
                break;
        }
        // Every case that reaches here keeps posY at or above 6144.
        if (posY < 6144)
            posY = 6144;
    }

    public final boolean isPastTarget()
    {
        // Masking off the low two bits groups the 16 directions into four quarters. Being exactly
        // on the target never counts as past.
        switch (state[1] & ~3)
        {
            case 0:
                if (posX > targetX)
                    return true;
                break;
            case 4:
                if (posY < targetY)
                    return true;
                break;
            case 8:
                if (posX < targetX)
                    return true;
                break;
            case 12:
                if (posY > targetY)
                    return true;
                break;
            default:
                break;
        }
        return false;
    }

    private void applyTurnForce(boolean hard)
    {
        if (!hard && speed == 0)
            return;
        // The turn is 4, 2 or 1 steps toward lower directions, by adding 12, 14 or 15 modulo 16.
        // With hard set, a stopped actor also turns. Direction 3 gives a heading of (256 - 48) <<
        // 8 = 53248.
        switch (flags & 3)
        {
            case 1:
                state[1] += 12;
                break;
            case 2:
                state[1] += 14;
                break;
            case 3:
                state[1] += 15;
                break;
            default:
                break;
        }
        state[1] &= 0xf;
        heading = (256 - (state[1] << 4)) << 8;
        updateVelocity();
        updateSpriteIndex();
    }

    public final void applyTurnSteer(boolean turn)
    {
        // A stopped actor does not turn. Instead, lastAction and the player's state[17] are
        // cleared. Otherwise the steps match applyTurnForce but go toward higher directions.
        if (speed == 0)
        {
            lastAction = -1;
            Game.player.state[17] = 0;
            return;
        }
        switch (flags & 3)
        {
            case 1:
                state[1] += 4;
                break;
            case 2:
                state[1] += 2;
                break;
            case 3:
                state[1] += 1;
                break;
            default:
                break;
        }
        state[1] &= 0xf;
        heading = (256 - (state[1] << 4)) << 8;
        updateVelocity();
        updateSpriteIndex();
    }

    public final void setDirection(int newDir)
    {
        // Setting the same direction refreshes nothing. A stopped actor keeps its current
        // velocity.
        if (state[1] == newDir)
            return;
        state[1] = (byte) newDir;
        heading = (256 - (state[1] << 4)) << 8;
        if (speed > 0)
            updateVelocity();
        updateSpriteIndex();
    }

}

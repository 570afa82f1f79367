/**
 * Per-frame actor logic. state[0] selects the top-level state and state[6] selects a
 * sub-behaviour. stats[0] at or below zero is treated as defeated.
 */
final class Actor {
    int posX;
    int posY;
    int velX;
    int velY;
    int flags;
    int aimIndex;
    int speed;
    /**
     * Byte state slots used here: 0 top state, 1 facing, 2 script or path index (-1 for none), 4
     * and 5 node and shape index, 6 sub-behaviour, 7 state to resume, 11 effect id, 15 desired
     * facing, 16 script offset.
     */
    final byte[] state;
    /**
     * stats[6] is the braking step, stats[7] the cruise speed, and stats[8] >> 8 the arrival
     * radius used in substate 10.
     */
    final short[] stats;
    int heading;
    /**
     * Facing values are 0 (+x), 4 (-y), 8 (-x) and 12 (+y). The quarter-turn index is state[1] /
     * 4, and dirDeltas holds an x,y pair at index facing * 2.
     */
    int stateTimer;
    /**
     * charge counts up like stateTimer but is reset separately. It paces periodic turns and rolls
     * and, in states 6, 7 and 8, measures time since defeat.
     */
    private int charge;
    private int targetX;
    private int targetY;
    /**
     * waypointX and waypointY are reused. They hold a waypoint position, a pause length and its
     * elapsed time, or a counter in state 4, depending on the branch.
     */
    private int waypointX;
    private int waypointY;
    private Actor target;
    static short[][] frameTable;
    static short[][] chaseSpeeds;
    int idleTicks;
    boolean attacking = false;
    static boolean clampSweep;
    static boolean flagB;
    static boolean flagC;
    static byte lastAction = -1;
    private static int sharedTick = 0;
    public boolean active = false;
    private final SpritePlayer animator;
    private boolean dirty;
    public static int[] palette;
    public static byte[] animBytes;
    /**
     * Counts actors whose script has not finished. Reaching 0 ends the level.
     */
    public static int activeCount = 0;
    public boolean collided = false;
    private static int strikeTimer = 0;
    public static short[] dirDeltas;
    public static boolean paused = false;
    public static final int[] lengths = new int[3];
    public static final int[] envelopes = new int[3];
    public static int counter = 0;
    /**
     * destX and destY are static, so the arrival check in state 5 compares against one shared
     * point.
     */
    private static int destX = 0;
    private static int destY = 0;
    private static final int[] hitX = new int[4];
    private static final int[] hitY = new int[4];
    /**
     * leader is static. Any non-null value makes every actor back off four delta steps before
     * turning.
     */
    private static Actor leader;
    private static int[] hitOffsets = new int[4];

    // 每帧更新：推进计时器，并按 state[0] 分派各状态的处理逻辑
    public final void tick() {
        // All timers count 100 per tick, so thresholds below divide by 100 to give ticks.
        stateTimer += 100;
        charge += 100;
        // Only the player also advances the canvas-wide player timer.
        if (this == GameCanvas.player) {
            GameCanvas.playerTimer += 100;
        }
        switch (this.state[0]) {
            case 2:
                // Fires after more than 250 ticks in state 2 with no aim index and flag 0x800
                // clear.
                if ((this.flags & 0x800) == 0 && this.aimIndex == -1 && this.stateTimer > 25000) {
                    GameCanvas.dispatch(0, this);
                    break;
                }
                break;
            case 4:
                if ((this.flags & 0x2000) == 0) {
                    // In state 4, waypointY counts time. Flag 4 is cleared after three ticks, and
                    // setting flag 0x2000 restarts the count.
                    this.waypointY += 100;
                    if (this.waypointY > 200) {
                        this.flags &= -5;
                    }
                } else {
                    this.waypointY = 0;
                    this.flags &= -8193;
                }
                // After three or more hits (state[17] >= 3), flag 4 is cleared at once.
                if (this.state[17] >= 3 && (this.flags & 4) == 4) {
                    this.flags &= -5;
                }
                // 继续执行状态6的逻辑
            case 6:
                updateFrequency();
                if (this.state[11] >= 0) {
                    updateEffect(this.state[11], this);
                }
                // Undoes this tick's charge increment while the player is paused, so the defeat
                // delay below stalls.
                if (GameCanvas.playerPaused) {
                    this.charge -= 100;
                }
                // Defeat is applied only after charge exceeds 500, which is at least six ticks.
                if (this.stats[0] <= 0 && this.charge > 500) {
                    deactivateEffect(this.state[11]);
                    this.state[11] = -1;
                    this.state[13] = -1;
                    processCommand(8, null);
                    // This checks state 4 again after command 8, which may have changed the state.
                    if (this.state[0] == 4) {
                        GameCanvas.pendingFlags |= 2;
                        break;
                    }
                }
                break;
            case 5:
                moveBlock: {
                    if ((this.flags & 512) != 512) {
                        if (!GameCanvas.moveQueued) {
                            if ((this.flags & 256) == 256) {
                                this.moveByVelocity();
                                break moveBlock;
                            }
                            if ((this.flags & 1024) == 1024) {
                                // The value 1 in both velocity components marks a finished
                                // knockback. If either component is exactly 1, the actor skips the
                                // slide and waits for the recovery below instead.
                                if (this.velX != 1 && this.velY != 1) {
                                    // 被击退：按速度移动并逐步减速
                                    this.moveByVelocity();
                                    this.resetPose();
                                    this.setFlashing(true);
                                    this.playEffect(GameCanvas.effectSprites[3], true, true);
                                    int signx = (this.velX >= 0) ? 1 : -1;
                                    int signy = (this.velY >= 0) ? 1 : -1;
                                    int mag = (signx * this.velX + signy * this.velY >> 8) + 1;
                                    // Knockback decay, worked example: velX 2560 and velY 0 give
                                    // mag (10 + 0) + 1 = 11, and 10 * 100 / 11 = 90, so velX drops
                                    // by 28 * 90 = 2520 to 40. The +1 in mag keeps the divisor
                                    // above zero when both components are below 256.
                                    this.velX -= 28 * ((this.velX >> 8) * 100 / mag);
                                    this.velY -= 28 * ((this.velY >> 8) * 100 / mag);
                                    // A subtraction that crosses zero is clamped to 0, so the
                                    // slide never reverses direction.
                                    if (signx * this.velX < 0) {
                                        this.velX = 0;
                                    }
                                    if (signy * this.velY < 0) {
                                        this.velY = 0;
                                    }
                                    // Once both components are below one whole unit (256), the 1/1
                                    // marker is set and stateTimer restarts the recovery wait.
                                    if (Math.abs(this.velX) < 256 && Math.abs(this.velY) < 256) {
                                        this.velX = 1;
                                        this.velY = 1;
                                        this.stateTimer = 0;
                                    }
                                    break moveBlock;
                                }
                                // Recovery needs more than 1000 timer units, which is at least 11
                                // ticks, with no sprite overlapping. It then advances the player's
                                // state[1] by one step and wraps it to 0..15.
                                if (this.stateTimer > 1000 && !this.hitsSprite(true)) {
                                    this.velX = 0;
                                    this.velY = 0;
                                    GameCanvas.player.state[1]++;
                                    GameCanvas.player.state[1] &= 0xF;
                                    this.flags &= -1025;
                                    if (this.stats[0] <= 0) {
                                        this.stats[0] = 0;
                                        processCommand(8, null);
                                    }
                                    GameCanvas.moveQueued = true;
                                    this.updateSpriteIndex();
                                }
                                break moveBlock;
                            }
                            if ((this.flags & 33554432) == 33554432) {
                                // 向点选目标移动，横向取两侧较近的偏移
                                int dx = GameCanvas.pointTarget.posX + 3072 - this.posX;
                                int x2 = GameCanvas.pointTarget.posX - 3072 - this.posX;
                                // Aim at whichever side of the target, 3072 left or right, is
                                // closer.
                                if (Math.abs(dx) >= Math.abs(x2)) {
                                    dx = x2;
                                }
                                int y = GameCanvas.pointTarget.posY - this.posY;
                                this.speed = 1536;
                                // Move along the axis with the larger gap. The step is 1536 * 3 /
                                // 2 = 2304 per tick on that axis.
                                if (Math.abs(dx) > Math.abs(y)) {
                                    this.state[1] = (dx > 0 ? (byte) 0 : 8);
                                    this.velX = (dx > 0 ? 1 : -1) * this.speed * 3 / 2;
                                    this.velY = this.velX * (y / dx);
                                } else {
                                    this.state[1] = (y > 0 ? (byte) 12 : 4);
                                    this.velY = (y > 0 ? 1 : -1) * this.speed * 3 / 2;
                                    this.velX = this.velY * (dx / y);
                                }
                                int tempX = this.posX;
                                int tempY = this.posY;
                                // While a full step still fits, move normally; otherwise snap onto
                                // the target.
                                if (Math.abs(dx) >= Math.abs(this.velX) && Math.abs(y) >= Math.abs(this.velY)) {
                                    this.updateAi();
                                    if (this.velX == 0 && this.velY == 0) {
                                        GameCanvas.moveQueued = true;
                                        GameCanvas.pointTarget = null;
                                        GameCanvas.player.flags &= -33554433;
                                    }
                                } else {
                                    this.posX += dx;
                                    this.posY = GameCanvas.pointTarget.posY;
                                    boolean collision = false;
                                    // The four corners of the actor's box (±1792 in x, 0 and -2560
                                    // in y) are tested. Tile value 3 counts as blocking.
                                    if (GameCanvas.getTile(this.posX - 1792, this.posY - 2560) == 3) {
                                        collision = true;
                                    } else if (GameCanvas.getTile(this.posX - 1792, this.posY) == 3) {
                                        collision = true;
                                    } else if (GameCanvas.getTile(this.posX + 1792, this.posY - 2560) == 3) {
                                        collision = true;
                                    } else if (GameCanvas.getTile(this.posX + 1792, this.posY) == 3) {
                                        collision = true;
                                    }
                                    if (collision) {
                                        // A blocked snap restores the old position and cancels the
                                        // point move.
                                        this.posX = tempX;
                                        this.posY = tempY;
                                        GameCanvas.moveQueued = true;
                                        GameCanvas.pointTarget = null;
                                        GameCanvas.player.flags &= -33554433;
                                        break moveBlock;
                                    }
                                    GameCanvas.player.flags &= -33554433;
                                    this.setSpeed(0);
                                }
                                this.updateSpriteIndex();
                                break moveBlock;
                            }
                            this.refreshFollowTarget();
                            this.steerTowardTarget(1000);
                            if (this.target == null || this.distanceSquaredTo(this.target) <= 25) {
                                this.brake(GameCanvas.attackRange * 3);
                            } else {
                                this.accelerate(GameCanvas.attackRange);
                            }
                        }
                        this.updateAi();
                        // Arriving exactly on the shared destination while still moving ends the
                        // queued move, unless flags 64, 128 or 256 are set.
                        if (this.posX == destX
                                && this.posY == destY
                                && (this.velX != 0 || this.velY != 0)
                                && (this.flags & 448) == 0) {
                            GameCanvas.moveQueued = true;
                            this.target = null;
                            GameCanvas.lockedTarget = null;
                            this.stateTimer = 0;
                            this.flags &= -513;
                        }
                    }
                }
                GameCanvas.lastStats = this.stats[0];
                GameCanvas.targetIndex = GameCanvas.pickTarget();
                // Starts a turn when slot 1 is empty, a target was picked and the player is alive.
                if (GameCanvas.selectedSlots[1] < 0
                        && GameCanvas.targetIndex != -1
                        && GameCanvas.player.stats[0] > 0) {
                    GameCanvas.turnPending = true;
                    GameCanvas.phase = 1;
                    GameCanvas.clearAll();
                    GameCanvas.resetCount = 0;
                    lastAction = -1;
                    GameCanvas.lastKey = 0;
                }
                // The animation frame is taken modulo 35. Only phase 3 or phases 6..29 get past
                // the checks below.
                int phaseIndex = GameCanvas.player.getAnimFrame() % 35;
                if (GameCanvas.frameTimer > 0 && (GameCanvas.frameTimer <= 0 || GameCanvas.queueTop >= 0)
                        || GameCanvas.player.target != null
                                && GameCanvas.isAlly(GameCanvas.player.target)
                                && GameCanvas.player.target.stats[0] > 0
                        || !GameCanvas.player.isAnimating()
                        || phaseIndex != 3 && (phaseIndex < 6 || phaseIndex > 29)
                        || (GameCanvas.player.flags & 8) == 0
                        || GameCanvas.player.state[3] == 5) {
                    break;
                }
                // Phase 3 is stepped past by one frame. Later phases fire command 4 at the main
                // target.
                if (phaseIndex == 3) {
                    GameCanvas.player.setAnimFrame(GameCanvas.player.getAnimFrame() + 1);
                } else {
                    GameCanvas.bonusTimer = -30;
                    GameCanvas.player.processCommand(4, GameCanvas.mainTarget);
                }
                // Clearing flag 8 makes this trigger once per setting of the flag.
                GameCanvas.player.flags &= -9;
                break;
            case 7:
                if (this.stats[0] > 0) {
                    // Sub-behaviours run when state[6] is non-zero and either it is 9 or there is
                    // no script. Otherwise the path-following branch below runs.
                    if (this.state[6] != 0 && (this.state[6] == 9 || this.state[2] < 0)) {
                        if (this.state[6] == 9)
                            updateFrequency();
                        else if (this.speed != 0) {
                            updateAi();
                        }
                        if (this.stateTimer >= 100) {
                            // Chasing anyone other than the player continues during the pause menu
                            // or a cutscene; chasing the player drops to state 0.
                            if (!GameCanvas.pauseMenu && !GameCanvas.cutscene || this.target != GameCanvas.player) {
                                switch (this.state[6]) {
                                    case 10:
                                        if ((this.flags & 2097152) != 0) {
                                            this.brake(256);
                                            this.flags &= -2097153;
                                            break;
                                        }
                                        // Facing is re-evaluated at most about every three ticks,
                                        // when charge exceeds 250.
                                        if (this.charge > 250) {
                                            computeFacing();
                                            if (this.state[15] != this.state[1]) {
                                                if (this.state[3] > 0) {
                                                    applyTurnSteer(false);
                                                } else {
                                                    applyTurnBoost(false);
                                                }
                                                adjustSpeedToTarget(true);
                                            } else {
                                                adjustSpeedToTarget(false);
                                                alignVelocity();
                                            }
                                            this.charge = 0;
                                        }
                                        // Arrival needs the squared distance inside the stats[8]
                                        // radius and a facing with the low two bits clear.
                                        if (distanceSquaredToPoint(this.targetX, this.targetY)
                                                        < (this.stats[8] >> 8) * (this.stats[8] >> 8)
                                                && (this.state[1] & 3) == 0) {
                                            setState((byte) 0, (Actor) null);
                                        }
                                        break;
                                    case 9:
                                        // Waits until both velocity components are within 512
                                        // before switching.
                                        if (Math.abs(this.velX) > 512 || Math.abs(this.velY) > 512) {
                                            break;
                                        }
                                        if (this.state[2] == -1) {
                                            setState((byte) 10, (Actor) null);
                                            break;
                                        }
                                        setState(this.state[7], (Actor) null);
                                        // Resuming state 7 or 4 re-issues command 2 at the target.
                                        if (this.state[7] == 7 || this.state[7] == 4) {
                                            processCommand(2, this.target);
                                        }
                                        break;
                                    case 8:
                                        // The roll happens only on the tick charge first reaches
                                        // 500, and succeeds 5% of the time (randomInt at least
                                        // 95).
                                        if ((this.flags & 2048) == 0
                                                && this.charge >= 500
                                                && this.charge - 100 < 500
                                                && GameCanvas.randomInt(0, 100) >= 95) {
                                            this.speed = 2050;
                                            this.updateVelocity();
                                            this.state[6] = 10;
                                            this.stateTimer = 0;
                                            this.charge = 0;
                                            break;
                                        }
                                        this.brake(this.speed);
                                        break;
                                    case 7:
                                        if (this.target == null) {
                                            this.state[13] = -1;
                                            setState((byte) 0, (Actor) null);
                                            break;
                                        }
                                        // state[13] below zero is raised to 0 when following
                                        // starts.
                                        if (this.state[13] < 0) {
                                            this.state[13] = 0;
                                        }
                                        // The host actor and, when swapping is allowed, targets in
                                        // state 6 are redirected to the player.
                                        if (this.target == GameCanvas.hostActor) {
                                            this.target = GameCanvas.player;
                                        } else if (this.target.state[0] == 6 && GameCanvas.allowSwap) {
                                            this.target = GameCanvas.player;
                                        }
                                        refreshFollowTarget();
                                        computeFacing();
                                        if (this.state[15] == this.state[1]) {
                                            alignVelocity();
                                        } else if (this.charge > 500) {
                                            if (this.state[3] > 0) {
                                                applyTurnSteer(false);
                                            } else {
                                                applyTurnBoost(false);
                                            }
                                            this.charge = 0;
                                        }
                                        // Squared distance 6400 is 80 units. Close in, the actor
                                        // slows to 500 and then issues command 2.
                                        if ((this.target.flags & 3) < 3
                                                && distanceSquaredTo(this.target) < 6400) {
                                            if (this.speed > 500) {
                                                brake(this.speed - 500);
                                            } else {
                                                processCommand(2, null);
                                            }
                                        } else if ((this.flags & 2097152) == 0) {
                                            adjustSpeedToTarget(false);
                                        } else {
                                            accelerate(2050 - this.speed);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                setState((byte) 0, (Actor) null);
                            }
                        }
                    } else {
                        // Actors with flag 32 switch to chasing the player once three or more
                        // allies exist.
                        if (GameCanvas.alliedCount >= 3 && (this.flags & 32) == 32) {
                            setState((byte) 7, GameCanvas.player);
                            break;
                        }
                        // With no desired facing or node, the actor falls back to substate 10.
                        if (this.state[15] == -1 || this.state[4] == -1) {
                            setState((byte) 10, (Actor) null);
                            break;
                        }
                        if (this.speed != 0) {
                            updateAi();
                        }
                        // Path decisions happen every two ticks. In net mode they also happen
                        // whenever the actor is out of range.
                        if (GameCanvas.netMode && isOutOfRange() || this.stateTimer >= 200) {
                            if (GameCanvas.netMode && this.state[2] != -1) {
                                GameCanvas.trackActor(this);
                            }
                            if (isOutOfRange()) {
                                byte dirIndex = this.state[5];
                                if (this.state[2] == -1) {
                                    int action = GameCanvas.actionTable[dirIndex][this.state[4] * 7 + 2];
                                    int idx = 0;
                                    // Row choice: 25% of the time adds 2 and 50% adds 1, giving
                                    // row 0..3.
                                    if (GameCanvas.randomInt(0, 100) < 25) {
                                        idx = 2;
                                    }
                                    if (GameCanvas.randomInt(0, 100) > 50) {
                                        idx++;
                                    }
                                    int k = 0;
                                    int dir;
                                    // Up to four candidate directions are tried. Each is the
                                    // current quarter-turn, state[1] / 4, plus an offset from an
                                    // animBytes row of four. Negative sums get 4 added; others are
                                    // masked into 0..3. actionTable keeps two bits per direction,
                                    // hence bit dir << 1. If no bit matches, the last candidate is
                                    // used anyway.
                                    do {
                                        dir = this.state[1] / 4 + animBytes[(idx << 2) + k++];
                                        if (dir < 0) {
                                            dir += 4;
                                        } else {
                                            dir &= 3;
                                        }
                                    } while ((action & 1 << (dir << 1)) == 0 && k < 4);

                                    // The result packs the tile in the high byte and the node in
                                    // the low byte. A high byte of 0xFF reads back as -1 and means
                                    // no path.
                                    short result = getPathValue(dirIndex, this.state[4], dir);
                                    byte tileY = (byte) (result >>> 8 & 0xFF);
                                    short tileX = (short) (result & 0xFF);
                                    if (tileY != -1) {
                                        this.state[15] = (byte) (dir << 2);
                                        // dir ^ 2 is the opposite quarter-turn (0 and 2, 1 and 3),
                                        // so this records the side the actor enters from.
                                        setTile(tileY, tileX, dir ^ 2);
                                        this.stateTimer = 0;
                                    }
                                } else {
                                    // Walk paths are length-prefixed records. state[16] jumps past
                                    // the current record by adding its first value plus 1, so
                                    // state[16] always points at a length byte. Because state[16]
                                    // is a byte, offsets stay below 128.
                                    if (this.state[16] < GameCanvas.walkPaths[this.state[2]].length) {
                                        this.state[16] =
                                            (byte)
                                                (this.state[16]
                                                        + GameCanvas.walkPaths[this.state[2]][this.state[16]]
                                                        + 1);
                                    }
                                    if (GameCanvas.netMode) {
                                        int idx = 0;
                                        // This search assumes the actor is present in
                                        // GameCanvas.actors; the index is the one used for
                                        // savedSteps.
                                        while (GameCanvas.actors[idx] != this) {
                                            idx++;
                                        }
                                        GameCanvas.savedSteps[idx] = this.state[16];
                                    }
                                    if (this.state[16] >= GameCanvas.walkPaths[this.state[2]].length) {
                                        brake(this.speed);
                                    } else {
                                        short val0 = (short) GameCanvas.walkPaths[this.state[2]][this.state[16] + 1];
                                        byte val1 = (byte) GameCanvas.walkPaths[this.state[2]][this.state[16] + 2];
                                        int dx, dy;
                                        // Non-negative coordinates are path-relative and resolved
                                        // through getPathX/getPathY. Negative ones hold a negated
                                        // pair for pixelX/pixelY.
                                        if (val0 >= 0 && val1 >= 0) {
                                            dx = getPathX(val1, val0) - this.posX;
                                            dy = getPathY(val1, val0) - this.posY;
                                        } else {
                                            dx = GameCanvas.pixelX(-val1, -val0) - this.posX;
                                            dy = GameCanvas.pixelY(-val1, -val0) - this.posY;
                                        }
                                        if (Math.abs(dx) > Math.abs(dy)) {
                                            this.state[15] = (dx > 0 ? (byte) 0 : 8);
                                        } else {
                                            this.state[15] = (dy > 0 ? (byte) 12 : 4);
                                        }
                                        setTile(val1, val0, this.state[15] >> 2 ^ 2);
                                        // A value of 133 becomes 233 after one tick, so the next
                                        // waypoint check comes one tick later instead of two.
                                        this.stateTimer = 133;
                                    }
                                }
                            } else if (this.state[1] == this.state[15]) {
                                // Facing the desired way: speed up to at least 2050, or to
                                // stats[7] for scripted actors in net mode.
                                int minSpeed = 2050;
                                if (GameCanvas.netMode && this.state[2] >= 0) {
                                    minSpeed = this.stats[7];
                                }
                                if (this.speed < minSpeed) {
                                    this.accelerate(minSpeed - this.speed);
                                }
                                alignVelocity();
                                this.stateTimer = 0;
                            } else {
                                // Turning: speed is held between 800 and 1000, or 1000 and 1800 in
                                // net mode. Being too slow jumps straight to the upper bound.
                                int maxSpeed = 1000;
                                int minSpeed = 800;
                                if (GameCanvas.netMode && this.state[2] >= 0) {
                                    maxSpeed = 1800;
                                    minSpeed = 1000;
                                }
                                if (this.speed > maxSpeed) {
                                    brake(this.speed - maxSpeed);
                                } else if (this.speed < minSpeed) {
                                    accelerate(maxSpeed - this.speed);
                                }
                                // waypointX of -1 means turn now. Otherwise the turn waits until
                                // the actor passes the waypoint on its current axis.
                                if (this.waypointX == -1) {
                                    if (this.state[3] > 0) {
                                        applyTurnSteer(false);
                                    } else {
                                        applyTurnBoost(false);
                                    }
                                    // 66 plus two ticks reaches 266, so the next decision still
                                    // waits two ticks.
                                    this.stateTimer = 66;
                                } else {
                                    switch (this.state[1]) {
                                        case 0:
                                            if (this.posX >= this.waypointX) {
                                                this.waypointX = -1;
                                            }
                                            break;
                                        case 4:
                                            if (this.posY <= this.waypointY) {
                                                this.waypointX = -1;
                                            }
                                            break;
                                        case 8:
                                            if (this.posX <= this.waypointX) {
                                                this.waypointX = -1;
                                            }
                                            break;
                                        case 12:
                                            if (this.posY >= this.waypointY) {
                                                this.waypointX = -1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    this.stateTimer = 0;
                                }
                            }
                        }
                    }
                } else {
                    updateFrequency();
                    if (this.charge > 500) {
                        deactivateEffect(this.state[11]);
                        this.state[11] = -1;
                        this.state[13] = -1;
                        processCommand(8, null);
                    }
                }
                if (this.state[11] >= 0) {
                    updateEffect(this.state[11], this);
                }
                break;
            case 9:
                // Flags 8 and 16 last only for a tick in which they are set again.
                this.flags &= -25;
                behavior: {
                    if ((this.flags & 1024) != 0) {
                        // Same knockback slide as state 5, but with a decay factor of 26.
                        if (this.velX != 1 && this.velY != 1) {
                            updateAi();
                            int signx = (this.velX >= 0) ? 1 : -1;
                            int signy = (this.velY >= 0) ? 1 : -1;
                            int mag = (signx * this.velX + signy * this.velY >> 8) + 1;
                            this.velX -= 26 * ((this.velX >> 8) * 100 / mag);
                            this.velY -= 26 * ((this.velY >> 8) * 100 / mag);
                            if (signx * this.velX < 0) {
                                this.velX = 0;
                            }
                            if (signy * this.velY < 0) {
                                this.velY = 0;
                            }
                            if (GameCanvas.showDebug && this.stats[0] <= 0 && mag < 6400) {
                                GameCanvas.drawDebugLine(destX, destY, this.posX, this.posY, 1, 14483456);
                                GameCanvas.drawDebugLine(destX + 768, destY + 1024, this.posX + 1024,
                                        this.posY + 768, 1, 16711680);
                            }
                            if (Math.abs(this.velX) < 256 && Math.abs(this.velY) < 256) {
                                this.velX = 1;
                                this.velY = 1;
                                this.stateTimer = 0;
                            }
                        } else if (this.stateTimer > 1000 && !hitsSprite(true) || this.stats[0] <= 0) {
                            this.flags &= -1025;
                            if (this.stats[0] <= 0) {
                                // Unless frozen, flag-32 actors that may attack come back with 35
                                // in stats[0] and chase the player in state 4.
                                if (!GameCanvas.frozen) {
                                    if ((this.flags & 32) != 0 && !GameCanvas.noAttack) {
                                        this.stats[0] = 35;
                                        setState((byte) 4, GameCanvas.player);
                                    } else {
                                        processCommand(8, null);
                                    }
                                } else {
                                    processCommand(8, null);
                                }
                            }
                            this.updateSpriteIndex();
                        }
                    } else if (this.state[2] >= 0) {
                        if (this.stateTimer < 200) {
                            updateAi();
                        } else {
                            int dist;
                            // The script step runs unless the actor should drop it. In substate 4
                            // that happens when the player is within squared distance 6400 with
                            // distance above 0. In substate 5 it happens for any squared distance
                            // below 10000, including 0. When dropped, the else branch clears
                            // state[2].
                            if (this.state[6] != 4 && this.state[6] != 5
                                    || ((dist = distanceSquaredTo(GameCanvas.player)) <= 0
                                            || this.state[6] != 4 || dist >= 6400)
                                        && (this.state[6] != 5 || dist >= 10000)) {
                                if (this.state[16] >= GameCanvas.scripts[this.state[2]].length) {
                                    // The collided flag makes sure each actor decrements
                                    // activeCount only once, whichever way its script ends.
                                    if (!this.collided) {
                                        this.collided = true;
                                        activeCount--;
                                    }
                                    if (this.state[6] == 0) {
                                        this.state[2] = -1;
                                        setState((byte) 0, (Actor) null);
                                    }
                                } else {
                                    byte opcode = GameCanvas.scripts[this.state[2]][this.state[16] + 1];
                                    byte arg0 = GameCanvas.scripts[this.state[2]][this.state[16] + 2];
                                    switch (opcode) {
                                        case 9:
                                            this.flags &= -1025;
                                            this.stats[0] = 0;
                                            processCommand(8, null);
                                            this.updateSpriteIndex();
                                            break;
                                        case 7:
                                            GameCanvas.dispatch(2, this);
                                            if (!this.collided) {
                                                this.collided = true;
                                                activeCount--;
                                            }
                                            break;
                                        case 6:
                                            // Jump opcode: rewind to the start, then advance arg0
                                            // records.
                                            this.state[16] = 0;
                                            for (int n = 0; n < arg0; n++) {
                                                advanceScript();
                                            }
                                            if (!this.collided) {
                                                this.collided = true;
                                                activeCount--;
                                            }
                                            break;
                                        case 4:
                                            // strikeTimer is static and shared by all actors, and
                                            // each evaluation takes 200 from it. When the wait
                                            // ends, break behavior skips the stateTimer reset, so
                                            // the next step is tried on the following tick.
                                            if ((strikeTimer -= 200) <= 0) {
                                                advanceScript();
                                                break behavior;
                                            }
                                            break;
                                        case 10:
                                        case 3:
                                            // Opcodes 10 and 3 share this body. The opcode is read
                                            // again here so that 10 moves at twice stats[7].
                                            if (GameCanvas.scripts[this.state[2]][this.state[16] + 1] == 10) {
                                                setSpeed(this.stats[7] << 1);
                                            } else {
                                                setSpeed(this.stats[7]);
                                            }
                                            updateAi();
                                            this.updateSpriteIndex();
                                            if (isNearTarget()) {
                                                this.speed = 0;
                                                this.velX = this.velY = 0;
                                                this.updateSpriteIndex();
                                                advanceScript();
                                                break;
                                            }
                                            steerTowardTarget(500);
                                            break;
                                        case 8:
                                            tickMovement(true);
                                            break;
                                        case 2:
                                            setDirection(arg0);
                                            advanceScript();
                                            break;
                                        case 1:
                                            // The third byte of a position record is a map tile
                                            // index. Its fine offsets are shifted by 8 and added
                                            // to the tile origin.
                                            byte tileData = GameCanvas.scripts[this.state[2]][this.state[16] + 2 + 1];
                                            int tileValue = GameCanvas.tileMap[tileData] & 0x1F;
                                            this.posX = getTileOriginX(tileValue, arg0) + (GameCanvas.tileFineX(tileData) << 8);
                                            this.posY = getTileOriginY(tileValue, arg0) + (GameCanvas.tileFineY(tileData) << 8);
                                            setDirection(12);
                                            setSpeed(0);
                                            advanceScript();
                                            break;
                                        case 0:
                                            this.state[12] = arg0;
                                            setTarget(GameCanvas.sprites[2]);
                                            // A state[12] of exactly 1 sets flag 32.
                                            if (this.state[12] >= 1 && this.state[12] < 2) {
                                                this.flags |= 32;
                                            }
                                            advanceScript();
                                            break;
                                    }
                                }
                                // Setting activeCount to -1 lets the level advance only once.
                                // Later decrements never bring it back to 0 from here.
                                if (activeCount == 0) {
                                    activeCount = -1;
                                    GameCanvas.levelDone = true;
                                    GameCanvas.advanceLevel();
                                }
                                this.stateTimer = 0;
                            } else {
                                // Dropping the script index sends the actor to the non-scripted
                                // branches from the next tick.
                                this.state[2] = -1;
                            }
                        }
                    } else if (this.state[6] == 0) {
                        // Wanderers with flag 32 start chasing the player as soon as any ally
                        // exists.
                        if (GameCanvas.alliedCount > 0 && (this.flags & 32) != 0 && !GameCanvas.noAttack) {
                            setState((byte) 7, GameCanvas.player);
                        }
                        updateAi();
                        if (this.stateTimer >= 200) {
                            this.flags &= -65;
                            // Flag 0x200000 asks for a turn. It is cleared after handling so the
                            // turn runs once.
                            if ((this.flags & 2097152) != 0) {
                                if (leader != null) {
                                    this.posX -= Actor.dirDeltas[this.state[1] << 1] << 2;
                                    this.posY -= Actor.dirDeltas[(this.state[1] << 1) + 1] << 2;
                                }
                                applyTurnBoost(true);
                                this.flags &= -2097153;
                                // A start of -200 needs four ticks to reach 200.
                                this.stateTimer = -200;
                                if ((this.flags & 256) == 0) {
                                    // The new waypoint is 24 delta steps ahead (12 << 1), and flag
                                    // 256 marks that it is being followed.
                                    this.waypointX = this.posX + (Actor.dirDeltas[this.state[1] << 1] * 12 << 1);
                                    this.waypointY = this.posY + (Actor.dirDeltas[(this.state[1] << 1) + 1] * 12 << 1);
                                    this.flags |= 256;
                                } else {
                                    byte tile = getTileByte(this.state[5], this.state[4], this.state[1] >> 2);
                                    if (tile == -1) {
                                        this.waypointX = this.posX + (Actor.dirDeltas[this.state[1] << 1] * 12 << 1);
                                        this.waypointY = this.posY + (Actor.dirDeltas[(this.state[1] << 1) + 1] * 12 << 1);
                                    } else {
                                        targetTile(this.state[5], tile);
                                    }
                                }
                            } else if ((this.flags & 256) != 0) {
                                // targetX and targetY are swapped with the waypoint so
                                // isNearTarget can test it, then restored.
                                int tempX = this.targetX;
                                int tempY = this.targetY;
                                this.targetX = this.waypointX;
                                this.targetY = this.waypointY;
                                if (isNearTarget()) {
                                    this.flags &= -257;
                                    this.waypointY = (this.waypointX = -1);
                                }
                                this.targetX = tempX;
                                this.targetY = tempY;
                                this.accelerate(this.stats[7] - this.speed);
                                this.stateTimer = 0;
                            } else {
                                // A positive waypointX is a pause length compared directly against
                                // stateTimer.
                                if (this.waypointX > 0) {
                                    this.brake(this.stats[6]);
                                    if (this.stateTimer < this.waypointX) {
                                        break behavior;
                                    }
                                    this.waypointX = 0;
                                    this.stateTimer = 0;
                                    this.flags &= -513;
                                    this.updateSpriteIndex();
                                }
                                // After more than 200 ticks of charge, a 15% roll starts a pause
                                // of a random multiple of 100.
                                if (this.charge > 20000 && GameCanvas.randomInt(0, 100) < 15) {
                                    this.waypointX = GameCanvas.randomInt(2, 30) * 100;
                                    this.charge = 0;
                                }
                                // The cross-axis drift correction is saved, because accelerate may
                                // clear it and it is restored below.
                                int axisVelX = 0;
                                int axisVelY = 0;
                                // Facings 0 and 8 correct y drift; facings 4 and 12 correct x
                                // drift. Both ignore gaps of 768 or less.
                                if ((this.state[1] & 4) == 0) {
                                    int diff = this.targetY - this.posY;
                                    if (Math.abs(diff) > 768) {
                                        this.velY = GameCanvas.chaseStep * ((diff >= 0) ? 1 : -1) * 12 / 12;
                                        axisVelY = this.velY;
                                    } else {
                                        this.velY = 0;
                                    }
                                } else {
                                    int diff = this.targetX - this.posX;
                                    if (Math.abs(diff) > 768) {
                                        this.velX = GameCanvas.chaseStep * ((diff >= 0) ? 1 : -1) * 12 / 12;
                                        axisVelX = this.velX;
                                    } else {
                                        this.velX = 0;
                                    }
                                }
                                if (isNearTarget()) {
                                    int dirIdx = this.state[5];
                                    // shapeTable rows use 5 entries per node: x, y, and a
                                    // direction bitmask at offset 4 with one bit per direction.
                                    int dirsHere = GameCanvas.shapeTable[dirIdx][this.state[4] * 5 + 4] & 0xFF;
                                    int direction = 0;
                                    // Here 30% of the time adds 2 and 50% adds 1.
                                    if (GameCanvas.randomInt(0, 100) < 30) {
                                        direction = 2;
                                    }
                                    if (GameCanvas.randomInt(0, 100) > 50) {
                                        direction++;
                                    }
                                    int attempts = 0;
                                    int dir;
                                    do {
                                        dir = this.state[1] / 4 + animBytes[(direction << 2) + attempts++];
                                        if (dir < 0) {
                                            dir += 4;
                                        } else {
                                            dir &= 3;
                                        }
                                    } while ((dirsHere & 1 << dir) == 0 && attempts < 4);

                                    byte tileX = getTileByte(dirIdx, this.state[4], dir);
                                    byte tileY = -1;
                                    // The neighbour-tile fallback is used when no node lies in the
                                    // chosen direction, or when all four tries missed.
                                    if (tileX == -1 || attempts == 4) {
                                        // 在相邻格中寻找与前进方向一致、距离最近的路径点
                                        int prevShapeIdx = dirIdx;
                                        byte prevTileBase = this.state[4];
                                        byte prevDir = (byte) (this.state[1] / 4);
                                        int prevShapeX = GameCanvas.shapeTable[prevShapeIdx][prevTileBase * 5];
                                        int prevShapeY = GameCanvas.shapeTable[prevShapeIdx][prevTileBase * 5 + 1];
                                        int currentTile = GameCanvas.tileIndex(this.posX, this.posY);
                                        // Neighbour tile index in heading order 0..3: +1 (right),
                                        // -mapWidth (up), -1 (left), +mapWidth (down).
                                        int nextTile = currentTile + new int[]{1, -GameCanvas.mapWidth, -1, GameCanvas.mapWidth}[prevDir];
                                        // Each axis is reduced to the sign of the heading's delta
                                        // times one tile step. The previous node is moved back by
                                        // that step to put it in the neighbour tile's frame.
                                        int deltaX = (dirDeltas[prevDir << 2 << 1] > 0 ? 1 : ((dirDeltas[prevDir << 2 << 1] == 0 ? 0 : -1))) * GameCanvas.stepX;
                                        int deltaY = (dirDeltas[(prevDir << 2 << 1) + 1] > 0 ? 1 : ((dirDeltas[(prevDir << 2 << 1) + 1] == 0 ? 0 : -1))) * GameCanvas.stepY;
                                        short bestResult = -1;
                                        // Horizontal steps must stay on the same map row so they
                                        // cannot wrap into the next row. Every step must also stay
                                        // inside the map.
                                        if (((prevDir & 1) == 1 || currentTile / GameCanvas.mapWidth == nextTile / GameCanvas.mapWidth)
                                                && nextTile >= 0
                                                && nextTile < GameCanvas.mapSize) {
                                            int hpIdx = GameCanvas.tileMap[nextTile] & 0x1F;
                                            if (GameCanvas.shapeTable[hpIdx] != null) {
                                                int bestIdx = -1;
                                                int minDist = 75;
                                                for (int idx = 0; idx < GameCanvas.shapeTable[hpIdx].length; idx += 5) {
                                                    int dx = GameCanvas.shapeTable[hpIdx][idx] - (prevShapeX - deltaX);
                                                    int dy = GameCanvas.shapeTable[hpIdx][idx + 1] - (prevShapeY - deltaY);
                                                    // Only nodes that lie strictly ahead on both axes of
                                                    // the heading (matching signs) are kept. The nearest
                                                    // by Manhattan distance wins, and it must be under
                                                    // 75.
                                                    if ((dx > 0 ? 1 : ((dx == 0 ? 0 : -1))) == (dirDeltas[prevDir << 2 << 1] > 0 ? 1 : ((dirDeltas[prevDir << 2 << 1] == 0 ? 0 : -1)))
                                                            && (dy > 0 ? 1 : ((dy == 0 ? 0 : -1))) == (dirDeltas[(prevDir << 2 << 1) + 1] > 0 ? 1 : ((dirDeltas[(prevDir << 2 << 1) + 1] == 0 ? 0 : -1)))) {
                                                        int manhattan = Math.abs(dx) + Math.abs(dy);
                                                        if (manhattan < minDist) {
                                                            minDist = manhattan;
                                                            bestIdx = idx;
                                                        }
                                                    }
                                                }
                                                if (bestIdx >= 0) {
                                                    // The packed result is neighbour tile << 8 with the
                                                    // node number (offset / 5) in the low byte, matching
                                                    // the getPathValue layout.
                                                    bestResult = (short) ((nextTile << 8) | (bestIdx / 5 & 0xFF));
                                                }
                                            }
                                        }
                                        short result = bestResult;
                                        // If the fallback search finds nothing but the first
                                        // lookup did, that tile is kept. If neither found one,
                                        // break behavior skips the reset, so the search repeats
                                        // next tick.
                                        if (result != -1) {
                                            tileX = (byte) (result & 0xFF);
                                            tileY = (byte) (result >>> 8 & 0xFF);
                                            dirIdx = GameCanvas.tileMap[tileY] & 0x1F;
                                        } else if (tileX == -1) {
                                            break behavior;
                                        }
                                    }
                                    if (tileY == -1) {
                                        targetTile(dirIdx, tileX);
                                    } else {
                                        this.targetX =
                                            getTileOriginX(dirIdx, tileX)
                                                                + (GameCanvas.tileFineX(tileY) << 8);
                                        this.targetY =
                                                getTileOriginY(dirIdx, tileX)
                                                                + (GameCanvas.tileFineY(tileY) << 8);
                                        this.state[4] = tileX;
                                        this.state[5] = (byte) dirIdx;
                                    }
                                    // When every random direction failed, the actor pauses for a
                                    // random multiple of 500 timer units.
                                    if (attempts == 4 && tileY == -1) {
                                        this.waypointX = GameCanvas.randomInt(1, 30) * 500;
                                        this.stateTimer = 0;
                                    }
                                }
                                this.accelerate(this.stats[7] - this.speed);
                                if (axisVelX != 0 && this.velX == 0) {
                                    this.velX = axisVelX;
                                }
                                if (axisVelY != 0 && this.velY == 0) {
                                    this.velY = axisVelY;
                                }
                                steerTowardTarget(1000);
                                this.stateTimer = 0;
                            }
                        }
                    } else {
                        // Substate 4 needs no target. Otherwise losing the target, or facing the
                        // player during a pause menu or cutscene, drops the actor and retires it.
                        if ((this.target == null && this.state[6] != 4)
                                || (this.target == GameCanvas.player && (GameCanvas.pauseMenu || GameCanvas.cutscene))) {
                            setState((byte) 0, (Actor) null);
                            this.flags &= -8388609;
                            GameCanvas.retire(this);
                        } else {
                            if (this.speed != 0) {
                                updateAi();
                            }
                            if (this.stateTimer < 200) {
                                if ((this.flags & 24) == 24) {
                                    this.flags &= -25;
                                }
                            } else {
                                if (this.target != null) {
                                    if (this.target == GameCanvas.hostActor) {
                                        this.target = GameCanvas.player;
                                    } else if (this.target.state[0] == 6 && GameCanvas.allowSwap) {
                                        this.target = GameCanvas.player;
                                    }
                                    refreshFollowTarget();
                                }
                                // Turn request: pick the perpendicular direction toward the
                                // target, or away from it in substate 4.
                                if ((this.flags & 2097152) != 0) {
                                    if (leader != null) {
                                        this.posX -= Actor.dirDeltas[this.state[1] << 1] << 2;
                                        this.posY -= Actor.dirDeltas[(this.state[1] << 1) + 1] << 2;
                                    }
                                    int xDiff = this.targetX - this.posX;
                                    int yDiff = this.targetY - this.posY;
                                    if (this.state[6] == 4) {
                                        yDiff = -yDiff;
                                        xDiff = -xDiff;
                                    }
                                    if ((this.state[1] & 4) == 0) {
                                        setDirection((yDiff >= 0) ? 12 : 4);
                                    } else {
                                        setDirection((xDiff > 0) ? 0 : 8);
                                    }
                                    this.flags &= -2097153;
                                    if ((this.flags & 256) == 0) {
                                        // The first turn sets a short waypoint six delta steps
                                        // ahead. A later request snaps to the nearest path.
                                        this.waypointX = this.posX + Actor.dirDeltas[this.state[1] << 1] * 6;
                                        this.waypointY = this.posY + Actor.dirDeltas[(this.state[1] << 1) + 1] * 6;
                                        this.flags |= 256;
                                    } else {
                                        snapToNearestPath();
                                    }
                                } else if ((this.flags & 256) != 0) {
                                    int tempX = this.targetX;
                                    int tempY = this.targetY;
                                    this.targetX = this.waypointX;
                                    this.targetY = this.waypointY;
                                    if (isNearTarget()) {
                                        this.flags &= -257;
                                        this.waypointY = (this.waypointX = -1);
                                    }
                                    this.targetX = tempX;
                                    this.targetY = tempY;
                                    if (this.speed != 1280) {
                                        this.speed = 1280;
                                        this.updateVelocity();
                                        this.updateSpriteIndex();
                                    }
                                    this.stateTimer = 0;
                                } else {
                                    // In this branch waypointY collects elapsed time and waypointX
                                    // holds the pause length.
                                    this.waypointY += this.stateTimer;
                                    if (this.waypointX > 0) {
                                        this.brake(this.stats[6]);
                                        if (this.waypointY < this.waypointX) {
                                            break behavior;
                                        }
                                        this.waypointY = (this.waypointX = 0);
                                        this.flags &= -513;
                                        this.updateSpriteIndex();
                                    }
                                    switch (this.state[6]) {
                                        case 7:
                                            // Gives up when the target is down. Flag-32 actors
                                            // also give up with no allies or when attacks are off.
                                            if (this.target.stats[0] <= 0
                                                    || ((this.flags & 32) != 0
                                                            && (GameCanvas.alliedCount == 0
                                                                    || GameCanvas.noAttack))) {
                                                setState((byte) 0, (Actor) null);
                                                break;
                                            }
                                            int targetDist = this.distanceSquaredTo(this.target);
                                            // Squared distance 1600 is 40 units. A target with
                                            // both flag bits 1 and 2 set receives command 11
                                            // unless the player is paused.
                                            if ((this.target.flags & 3) == 3
                                                    && targetDist <= 1600
                                                    && this.target.stats[0] > 0) {
                                                brake(this.stats[6]);
                                                if (!GameCanvas.playerPaused && (this.flags & 32) != 0) {
                                                    this.target.processCommand(11, this);
                                                }
                                                break;
                                            }
                                            steerTowardTarget(500);
                                            // Ranged actors (state[3] non-zero) fire within 60
                                            // units (squared 3600). Actors with state[3] of 0 need
                                            // line of sight to the player and stop still.
                                            if (!GameCanvas.playerPaused
                                                    && (((this.target.flags & 3) < 3
                                                                    || (this.flags & 32) == 0
                                                                    || GameCanvas.alliedCount > 2)
                                                            && targetDist <= 3600
                                                            && this.state[3] != 0
                                                        || this.state[3] == 0
                                                                && GameCanvas.hasLineOfSight(
                                                                        GameCanvas.player, this, 15, 3))) {
                                                if (this.state[3] == 0) {
                                                    this.speed = 0;
                                                }
                                                brake(this.stats[6]);
                                                // stateTimer is not reset here, so flags 8 and 16
                                                // are raised for the first 200 units of each
                                                // spawnIntervals period.
                                                if (this.stateTimer
                                                        % GameCanvas.spawnIntervals[this.state[3]]
                                                        <= 200) {
                                                    this.flags |= 24;
                                                }
                                                this.tickMovement(false);
                                                break;
                                            }
                                            // Within 80 units the actor closes in; farther away it
                                            // cruises at 1280.
                                            if (targetDist <= 6400) {
                                                this.accelerate(GameCanvas.attackRange);
                                                this.stateTimer = 0;
                                                break;
                                            }
                                            if (this.speed != 1280) {
                                                this.speed = 1280;
                                                this.updateVelocity();
                                                this.updateSpriteIndex();
                                            }
                                            this.stateTimer = 0;
                                            break;
                                        case 6:
                                            // Waits for the player's dirty flag, then switches to
                                            // substate 4 or 5 depending on state[3].
                                            if (GameCanvas.player.dirty) {
                                                if (this.state[3] <= 0) {
                                                    setState((byte) 4, this.target);
                                                } else {
                                                    setState((byte) 5, this.target);
                                                }
                                            } else {
                                                steerTowardTarget(1000);
                                                this.updateSpriteIndex();
                                                this.stateTimer = 0;
                                            }
                                            break;
                                        case 5:
                                            if (this.state[3] <= 0) {
                                                setState((byte) 4, this.target);
                                            } else {
                                                steerTowardTarget(1000);
                                                // Holds within 100 units (squared 10000). Beyond
                                                // that, or while the player is paused, it returns to
                                                // state 0 unless flag 2048 is set.
                                                if (GameCanvas.playerPaused
                                                        || distanceSquaredTo(this.target) > 10000) {
                                                    if ((this.flags & 2048) == 0) {
                                                        setState((byte) 0, (Actor) null);
                                                        break;
                                                    }
                                                } else {
                                                    this.tickMovement(false);
                                                }
                                                this.stateTimer = 0;
                                            }
                                            break;
                                        case 4:
                                            // Flees until 200 units (squared 40000) from targetX
                                            // and targetY, then idles at speed 512.
                                            if (distanceSquaredToPoint(this.targetX, this.targetY) > 40000) {
                                                setState((byte) 0, (Actor) null);
                                                this.speed = 512;
                                                this.updateVelocity();
                                                this.updateSpriteIndex();
                                                break;
                                            }
                                            if (this.charge > 1000 || this.speed == 0) {
                                                int dist = this.targetX - this.posX;
                                                int dist2 = this.targetY - this.posY;
                                                byte oldDir = this.state[1];
                                                if (Math.abs(dist) > Math.abs(dist2)) {
                                                    // The chosen facing points away from the target.
                                                    this.setDirection((dist < 0) ? 0 : 8);
                                                } else {
                                                    this.setDirection((dist2 < 0) ? 12 : 4);
                                                }
                                                // charge restarts only on a real change of
                                                // direction, so a new direction is picked every ten
                                                // ticks at most while moving.
                                                if (oldDir != this.state[1]) {
                                                    this.charge = 0;
                                                }
                                            }
                                            if (this.speed != 1280) {
                                                this.speed = 1280;
                                                this.updateVelocity();
                                                this.updateSpriteIndex();
                                            }
                                            this.stateTimer = 0;
                                            break;
                                        case 3:
                                            this.target = GameCanvas.mainTarget;
                                            if (this.target == null) {
                                                setState((byte) 2, GameCanvas.player);
                                            } else {
                                                this.brake(this.stats[6]);
                                                this.steerTowardTarget(1000);
                                                this.tickMovement(false);
                                                this.stateTimer = 0;
                                            }
                                            break;
                                        case 2:
                                            if (GameCanvas.mainTarget != null
                                                    && GameCanvas.player.state[3] != 5) {
                                                setState((byte) 3, GameCanvas.mainTarget);
                                                this.stateTimer = 0;
                                                break;
                                            }
                                            this.target = GameCanvas.player;
                                            this.steerTowardTarget(1000);
                                            int dist3 = this.distanceSquaredTo(this.target);
                                            // A squared distance of exactly 0 counts as far, so
                                            // the actor accelerates rather than brakes.
                                            if (dist3 > 0 && dist3 < 1024) {
                                                if (this.speed >= 0) {
                                                    brake(this.speed);
                                                    this.updateSpriteIndex();
                                                }
                                            } else {
                                                if (this.speed <= 1280) {
                                                    this.accelerate(this.stats[6]);
                                                    this.updateSpriteIndex();
                                                }
                                            }
                                            this.stateTimer = 0;
                                            break;
                                        case 1:
                                            // Rides along with a target in state 7 or 4; otherwise
                                            // it issues command 2 and goes idle.
                                            if (this.target.state[0] == 7 || this.target.state[0] == 4) {
                                                this.posX = this.target.posX;
                                                this.posY = this.target.posY;
                                                this.stateTimer = 0;
                                                break;
                                            }
                                            processCommand(2, null);
                                            setState((byte) 0, (Actor) null);
                                            this.stateTimer = 0;
                                            break;
                                        default:
                                            this.stateTimer = 0;
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Unless frozen or attacks are off, defeated flag-32 actors are revived with 35
                // through command 8.
                if (!GameCanvas.frozen && this.stats[0] <= 0
                        && (this.flags & 32) != 0 && !GameCanvas.noAttack) {
                    this.stats[0] = 35;
                    processCommand(8, null);
                }
                // A flag-32 actor in substate 4 that is not an ally posts event 2 and is
                // dispatched.
                if (!GameCanvas.frozen
                        && (this.flags & 32) != 0
                        && !GameCanvas.noAttack
                        && this.state[6] == 4
                        && !GameCanvas.isAlly(this)) {
                    GameCanvas.postEvent(2, this, 0);
                    GameCanvas.dispatch(0, this);
                }
                break;
            case 10:
                // In state 10, targetX holds the wait length in timer units.
                if (this.stateTimer >= targetX) {
                    GameCanvas.dispatch(0, this);
                }
                break;
            case 8:
                // Removal waits for the last animation frame, or for 20 ticks of charge for
                // non-allies, and never happens while this actor is the locked target.
                if (GameCanvas.lockedTarget != this
                        && (this.animator.isLastFrame() || !GameCanvas.isAlly(this) && this.charge > 2000)) {
                    GameCanvas.markActor(this, 8);
                    GameCanvas.dispatch(3, this);
                }
                break;
            case 11:
                break;
            default:
                break;
        }
    }

}

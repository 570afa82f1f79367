final class Actor {
    int posX;
    int posY;
    int velX;
    int velY;
    /**
     * The low two bits pick the sprite layout. 8 and 16 together mark firing, 512 an active hold,
     * 1024 the down frame, and 0x1000000 a pending hit frame.
     */
    int flags;
    int aimIndex;
    int speed;
    final byte[] state;
    final short[] stats;
    int heading;
    int stateTimer;
    private int targetY;
    private Actor target;
    Actor firstNode;
    Actor next;
    static short[][] chaseSpeeds;
    static int animOffset;
    int idleTicks;
    boolean attacking = false;
    static boolean enabledFlag;
    static boolean clampSweep;
    static byte lastAction = -1;
    /**
     * Shared by every actor. Case 1 keeps the last far distance here.
     */
    private static int tickCount = 0;
    private final SpritePlayer animator;
    private boolean dirty;
    public static int[] palette;
    public static byte[] animBytes;
    public static short[] shortBuffer;
    public static int globalCounter = 0;

    // The low byte of cmd selects the event; the next byte carries its amount.
    private void handleEvent2(int cmd, Actor other) {
        switch (cmd & 0xFF) {
            case 0:
                // -9, -513 and -16777217 used here are ~8, ~512 and ~0x1000000, so each clears one
                // bit.
                this.flags &= -9;
                updateSpriteIndex();
                break;
            case 1:
                int aiRange;
                // A negative squared distance, or one above 5625 (75 squared), ends any hold and
                // clears hold bit 512.
                if ((aiRange = distanceSquaredTo(other)) < 0 || aiRange > 5625) {
                    GameCanvas.holdReleased = true;
                    this.flags &= -513;
                    return;
                }
                GameCanvas.holdReleased = false;
                target = other;
                // Beyond a squared distance of 1600 (40 units), a new distance is only recorded in
                // the shared tickCount, and the hold bit is dropped. The hold goes on only when
                // the same far distance comes back on a later call, or once the other actor is
                // within 40.
                if (aiRange > 1600 && aiRange != tickCount) {
                    this.flags &= -513;
                    tickCount = aiRange;
                    return;
                }
                if (other.speed > 1366) {
                    GameCanvas.holdReleased = true;
                    target = null;
                    GameCanvas.heldActor = null;
                    GameCanvas.holdTimer = 0;
                    this.flags &= -513;
                    this.flags &= -9;
                    updateSpriteIndex();
                    other.state[6] = 10;
                    return;
                }
                // On first contact bit 512 is still clear. The other actor gets command 3, this
                // actor stops, and bit 512 plus a zeroed holdTimer mark the hold as begun. Later
                // calls fall through to the timing checks below.
                if ((this.flags & 512) == 0) {
                    other.processCommand(3, this);
                    if (other.state[0] != 6) {
                        this.flags |= 8;
                    }
                    this.speed = 0;
                    updateVelocity();
                    updateSpriteIndex();
                    this.flags |= 512;
                    GameCanvas.holdTimer = 0;
                    return;
                }
                // An actor in state 7 with flag 32 breaks free once holdTimer passes 375, which
                // resets this actor to flags 2. Otherwise it is taken over at 1500. Any other
                // state is taken over at 750.
                if (other.state[0] == 7) {
                    if ((other.flags & 32) == 32 && GameCanvas.holdTimer > 375) {
                        other.processCommand(2, other);
                        GameCanvas.playSound(10);
                        GameCanvas.holdReleased = true;
                        this.flags = 2;
                        updateSpriteIndex();
                        return;
                    }
                    if (GameCanvas.holdTimer < 1500) {
                        return;
                    }
                    other.processCommand(2, other);
                } else if (GameCanvas.holdTimer < 750) {
                    return;
                }
                // This takeover block matches case 14 except for the code passed to notifyActor,
                // so a change to one belongs in the other.
                if ((other.flags & 1048576) == 0) {
                    GameCanvas.playSound(6);
                }
                other.flags |= 1048576;
                GameCanvas.focusActor = this;
                GameCanvas.dropItem(this.state[10], this.state[9]);
                this.state[9] = 0;
                this.state[10] = -1;
                GameCanvas.playerActor = other;
                GameCanvas.cameraTarget = other;
                other.state[0] = 4;
                // Shift binds looser than minus, so this is (256 - state[1] * 16) << 8. For
                // example, state[1] = 8 gives 128 << 8 = 32768.
                other.heading = 256 - (other.state[1] << 4) << 8;
                other.state[17] = 0;
                other.idleTicks = 0;
                other.aimIndex = -1;
                other.state[6] = 0;
                other.updateSpriteIndex();
                GameCanvas.pendingSwitch = false;
                GameCanvas.holdReleased = true;
                GameCanvas.notifyActor(other, 1);
                animOffset = GameCanvas.spriteTable[0][other.state[14] * 3 + 2] - 158;
                lastAction = -1;
                GameCanvas.redrawFlags |= 4;
                GameCanvas.redrawFlags |= 2;
                GameCanvas.modeTimer = 5;
                break;
            case 4:
                if (other != null && other.isHidden()) {
                    return;
                }
                Actor victim = other;
                Actor shooter = this;
                shooter.target = victim;
                byte b;
                b = shooter.state[3];
                // In state 4, which takeover sets, every shot uses weapon slot 3 whatever state[3]
                // holds.
                if (shooter.state[0] == 4) {
                    b = 3;
                }
                // break fire skips only the shot itself. The weapon switch after this block still
                // runs, so an empty weapon is swapped even when nothing fired.
                fire:
                if (!GameCanvas.reloading && shooter.stateTimer > GameCanvas.fireDelay[b]) {
                    if (shooter.state[3] == 1 || shooter.state[3] == 2 || shooter.state[3] == 4) {
                        GameCanvas.playEffect(10);
                    }
                    int currAmmo = GameCanvas.ammo[b];
                    shooter.stateTimer = 0;
                    if (b == 0) {
                        if (victim != null) {
                            shooter.state[1] = victim.posX - shooter.posX > 0 ? (byte) 0 : (byte) 8;
                        }
                    } else {
                        if (currAmmo <= 0 || --currAmmo < 0) {
                            break fire;
                        }
                        GameCanvas.ammo[b] = currAmmo;
                        GameCanvas.redrawFlags |= 4;
                        // Reloading starts when the low 16 bits reach zero while higher bits are
                        // still set. For example, 0x20001 becomes 0x20000 after this shot.
                        if ((currAmmo & 65535) == 0 && (currAmmo & -65536) != 0) {
                            GameCanvas.reloading = true;
                        }
                    }
                    if ((shooter.flags & 24) != 24) {
                        shooter.flags |= 24;
                        shooter.updateSpriteIndex();
                    }
                    GameCanvas.lastFireTime = GameCanvas.currentTime;
                    GameCanvas.notifyActor(GameCanvas.playerActor, 4);
                    GameCanvas.shotFired = true;
                    if (b != 0 || b == 0 && GameCanvas.isInRange(GameCanvas.playerActor, GameCanvas.aimTarget, 15, 3)) {
                        GameCanvas.playSound(0);
                    }
                    if (victim != null) {
                        int param;
                        param = GameCanvas.weaponDamage[b];
                        if (b == 0) {
                            int shooterTop = (shooter.posY >> 8) - 3;
                            int shooterBottom = (shooter.posY >> 8) + 3;
                            int victimTop = (victim.posY >> 8) - 3;
                            int victimBottom = (victim.posY >> 8) + 3;
                            // Positions carry 8 fraction bits, so >> 8 gives whole units. A melee
                            // hit needs the two bands of ±3 to overlap and a horizontal gap of at
                            // most 15.
                            int inRange = shooterBottom < victimTop ? 0 : (shooterTop > victimBottom ? 0 : (shooter.posX - victim.posX >> 8 >= -15 && shooter.posX - victim.posX >> 8 <= 15 ? 1 : 0));
                            if (b != 0 || inRange != 0) {
                                if (victim.state[0] == 9) {
                                    int delta;
                                    if ((delta = victim.posX - shooter.posX) > 0) {
                                        shooter.state[1] = 0;
                                        victim.state[1] = 8;
                                    } else {
                                        shooter.state[1] = 8;
                                        victim.state[1] = 0;
                                    }
                                    // Damage travels in bits 8-15 of the command, so only its low
                                    // 8 bits arrive.
                                    victim.processCommand((param & 255) << 8 | 7, shooter);
                                    GameCanvas.playEffect(11);
                                }
                            }
                        } else {
                            int distance;
                            int hX = 0;
                            int hY = 0;
                            distance = shooter.distanceSquaredTo(victim);
                            // Weapon 5 never misses. Other weapons may miss only beyond squared
                            // distance 900.
                            if (b != 5 && distance > 900 && GameCanvas.random(0, 100) < GameCanvas.missChance[b]) {
                                if (b > 1) {
                                    GameCanvas.spawnEffect(victim.getLeftEdge() + (GameCanvas.random(-32, 33) << 8), victim.getTopEdge() + (GameCanvas.random(-32, 33) << 8), 0);
                                }
                            } else {
                                int dx;
                                int dy;
                                dx = shooter.posX - victim.posX;
                                dy = shooter.posY - victim.posY;
                                if (victim.state[0] == 9) {
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        hX = -(dx >= 0 ? 1 : -1) << 11;
                                    } else {
                                        hY = -(dx >= 0 ? 1 : -1) << 11;
                                    }
                                    GameCanvas.spawnEffect(victim.getLeftEdge() + hX, victim.getTopEdge() + hY, 1);
                                    // Point-blank shots against state 9 get 15 extra damage.
                                    // weaponDamage[b] + 15 must stay below 256 to survive the &
                                    // 255 below.
                                    if (distance < 900) {
                                        param += 15;
                                    }
                                } else if (victim.state[0] == 7 || victim.state[0] == 6) {
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        hX = -(dx >= 0 ? 1 : -1) << 11;
                                    } else {
                                        hY = -(dx >= 0 ? 1 : -1) << 11;
                                    }
                                    GameCanvas.spawnEffect(victim.getLeftEdge() + hX, victim.getTopEdge() + hY, 0);
                                }
                                // Weapon 5 does harm only through explode. The victim gets no
                                // direct command.
                                if (b == 5) {
                                    GameCanvas.spawnEffect(victim.getLeftEdge(), victim.getTopEdge(), 3);
                                    GameCanvas.explode(victim.posX + (dx >= 0 ? 1 : -1) * (GameCanvas.random(1, 4) * GameCanvas.random(1, 4) << 8), victim.posY + (dy >= 0 ? 1 : -1) * (GameCanvas.random(1, 4) * GameCanvas.random(1, 4) << 8), param, 22500, shooter);
                                    GameCanvas.spawnSprite(GameCanvas.effectSprites[21], 25, 0, victim.posX, victim.posY, 0);
                                } else {
                                    if (b > 1) {
                                        GameCanvas.spawnEffect(victim.getLeftEdge() + (dx >= 0 ? 1 : -1) * (GameCanvas.random(10, 24) << 8), victim.getTopEdge() + (dy >= 0 ? 1 : -1) * (GameCanvas.random(10, 24) << 8), 0);
                                    }
                                    victim.processCommand((param & 255) << 8 | 6, shooter);
                                }
                            }
                        }
                    } else if (b >= 1) {
                        int hitX = -1;
                        int hitY = -1;
                        // With no victim, the shot lands 2560 (10 units) inside the view edge the
                        // shooter faces. That edge is viewX + 45056 for direction 0, viewY for 1,
                        // viewX for 2 and viewY + 44032 for 3.
                        switch (shooter.getDirection()) {
                            case 0:
                                hitX = GameCanvas.viewX + 45056 - 2560;
                                hitY = shooter.posY;
                                break;
                            case 1:
                                hitX = shooter.posX;
                                hitY = GameCanvas.viewY + 2560;
                                break;
                            case 2:
                                hitX = GameCanvas.viewX + 2560;
                                hitY = shooter.posY;
                                break;
                            case 3:
                                hitX = shooter.posX;
                                hitY = GameCanvas.viewY + 44032 - 2560;
                                break;
                        }
                        if (b == 5) {
                            GameCanvas.explode(hitX, hitY, GameCanvas.weaponDamage[5], 22500, shooter);
                            GameCanvas.spawnEffect(hitX, hitY, 3);
                            GameCanvas.spawnSprite(GameCanvas.effectSprites[21], 25, 0, hitX, hitY, 0);
                        } else {
                            GameCanvas.spawnEffect(hitX, hitY, 0);
                        }
                    }
                }
                // Weapon 0 is never switched away. Any other empty weapon steps through the six
                // slots, mod 6, to the next one with ammo.
                if (GameCanvas.ammo[this.state[3]] <= 0 && this.state[3] != 0) {
                    byte startWeapon = this.state[3];
                    do {
                        this.state[3]++;
                        this.state[3] %= 6;
                    } while (GameCanvas.ammo[this.state[3]] <= 0 && this.state[3] != startWeapon);
                    // A full circle without ammo falls back to weapon 0 and shows text 62.
                    if (this.state[3] == startWeapon) {
                        GameCanvas.showMessage(GameCanvas.getText(62), 0, true);
                        this.state[3] = 0;
                        break;
                    } else {
                        if (this.state[3] == 5) {
                            GameCanvas.onSpecialWeapon();
                        }
                        GameCanvas.redrawFlags |= 4;
                        break;
                    }
                }
                break;
            case 6:
                if (GameCanvas.isImmune(1)) {
                    return;
                }
                this.stats[0] -= (cmd >> 8 & 255);
                // A hit landing during an active hold costs 6 more.
                if (!GameCanvas.holdReleased && GameCanvas.heldActor != null) {
                    this.stats[0] -= 6;
                }
                GameCanvas.redrawFlags |= 258;
                if (this.stats[0] <= 0) {
                    this.stats[0] = 0;
                    processCommand(8, other);
                    break;
                }
                break;
            case 7:
                setSpeed(0);
                if (this.stats[0] > 0) {
                    this.stats[0] -= (cmd >> 8 & 255);
                    if (this.stats[0] <= 0) {
                        this.stats[0] = 0;
                        processCommand(8, other);
                        return;
                    }
                    // A hit clears bit 8 and sets 0x1000000. updateSpriteIndex turns that into a
                    // single hit frame and then clears it.
                    if ((this.flags & 0x8) == 0x8) {
                        this.flags &= -9;
                    }
                    this.flags |= 16777216;
                    updateSpriteIndex();
                }
                GameCanvas.redrawFlags |= 258;
                break;
            case 8:
                // The static playerDead makes death run only once until something resets it.
                if (GameCanvas.playerDead) break;
                this.speed = 0;
                // flags = 2 selects sprite layout 2 and clears every other bit.
                this.flags = 2;
                this.stats[0] = 0;
                GameCanvas.bonusCounter = 0;
                updateVelocity();
                updateSpriteIndex();
                if (GameCanvas.effectsEnabled && !GameCanvas.lowDetail) {
                    GameCanvas.spawnSprite(GameCanvas.effectSprites[20], 0, 0, this.posX, this.posY + 2, 0);
                }
                if (other != null) {
                    GameCanvas.focusActor = other;
                }
                GameCanvas.playerDead = true;
                // Death costs 100 points, but the score never drops below zero.
                if (GameCanvas.score >= 100) {
                    GameCanvas.score -= 100;
                } else {
                    GameCanvas.score = 0;
                }
                GameCanvas.inputState = 0;
                GameCanvas.inputHeld = 0;
                GameCanvas.inputRepeat = 0;
                // Death ends the round only when roundState is above 0, whereas case 11 also ends
                // it at 0.
                if (GameCanvas.roundState > 0) {
                    GameCanvas.endRound();
                    return;
                }
                break;
            case 9: {
                GameCanvas.previousArea = GameCanvas.currentArea;
                // The third of the five ints per exit packs the area in bits 0-7, entry x in bits
                // 8-15 and entry y in bits 16-23. For example, 0x030201 gives area 1, x 2, y 3.
                // Each byte cast sign-extends, so values above 127 turn negative.
                GameCanvas.currentArea = (byte) GameCanvas.levelData[GameCanvas.levelIndex][GameCanvas.exitIndex * 5 + 2];
                GameCanvas.entryX = (byte) (GameCanvas.levelData[GameCanvas.levelIndex][GameCanvas.exitIndex * 5 + 2] >> 8);
                GameCanvas.entryY = (byte) (GameCanvas.levelData[GameCanvas.levelIndex][GameCanvas.exitIndex * 5 + 2] >> 16);
                GameCanvas.setGameState(6);
                break;
            }
            case 10:
                if (GameCanvas.isImmune(1)) {
                    return;
                }
                this.stats[0] -= (cmd >>> 8 & 255);
                GameCanvas.redrawFlags |= 2;
                if ((cmd >>> 8 & 255) > 0) {
                    GameCanvas.redrawFlags |= 256;
                }
                if (this.stats[0] <= 0) {
                    this.stats[0] = 0;
                    processCommand(8, null);
                    break;
                }
                break;
            case 11:
                this.speed = 0;
                this.flags = 2;
                this.flags |= 1024;
                updateVelocity();
                updateSpriteIndex();
                GameCanvas.missionOver = true;
                GameCanvas.onMissionEnd();
                for (int i = 0; i < GameCanvas.ammo.length; ++i) {
                    // Only positive ammo is zeroed. Negative counts stay as they are.
                    if (GameCanvas.ammo[i] > 0) {
                        GameCanvas.ammo[i] = 0;
                    }
                }
                GameCanvas.inputState = 0;
                GameCanvas.inputHeld = 0;
                GameCanvas.inputRepeat = 0;
                if (GameCanvas.roundState >= 0) {
                    GameCanvas.endRound();
                    return;
                }
                break;
            case 12:
                aimAt(other, false);
                // The shift binds looser than the division. At 20 frames per second the limit is
                // (1000 / 20) << 8 = 12800.
                if ((this.flags & 1024) == 0 && Math.abs(other.velX) + Math.abs(other.velY) > 1000 / GameCanvas.framesPerSecond << 8) {
                    // 2570 is 0x0A0A, which is event 10 with 10 damage, sent to this actor itself.
                    handleEvent2(2570, other);
                    final int dirX = ((this.posX - other.posX >= 0) ? 1 : (-1)) << 11;
                    final int dirY = (this.posY - other.posY >= 0) ? 1 : (-1);
                    GameCanvas.spawnEffect(this.getLeftEdge() + dirX, this.getTopEdge() + (dirY << 11), 1);
                }
                this.speed = 0;
                // Keeps only bit 256, selects layout 2 and sets 1024, which updateSpriteIndex
                // draws as the down frame.
                this.flags = (2 | (this.flags & 0x100));
                this.flags |= 1024;
                GameCanvas.heldActor = null;
                GameCanvas.aimTarget = null;
                GameCanvas.holdReleased = false;
                updateSpriteIndex();
                return;
            case 14:
                if ((other.flags & 1048576) == 0) {
                    GameCanvas.playSound(6);
                }
                other.flags |= 1048576;
                GameCanvas.focusActor = this;
                GameCanvas.dropItem(this.state[10], this.state[9]);
                this.state[9] = 0;
                this.state[10] = -1;
                GameCanvas.playerActor = other;
                GameCanvas.cameraTarget = other;
                other.state[0] = 4;
                other.heading = 256 - (other.state[1] << 4) << 8;
                other.state[17] = 0;
                other.idleTicks = 0;
                other.aimIndex = -1;
                other.state[6] = 0;
                other.updateSpriteIndex();
                GameCanvas.pendingSwitch = false;
                GameCanvas.holdReleased = true;
                GameCanvas.notifyActor(other, 14);
                animOffset = GameCanvas.spriteTable[0][other.state[14] * 3 + 2] - 158;
                lastAction = -1;
                GameCanvas.redrawFlags |= 4;
                GameCanvas.redrawFlags |= 2;
                GameCanvas.modeTimer = 5;
                break;
        }
    }

    public final int getDirection() {
        // Values with bit 2 set snap sideways: 2 and 14 give 0, the rest give 2. Other values give
        // state[1] / 4, so 8 gives 2.
        if ((this.state[1] & 0x2) != 0x0) {
            return (this.state[1] == 2 || this.state[1] == 14) ? 0 : 2;
        }
        return this.state[1] >> 2;
    }

    public final void updateSpriteIndex() {
        int frame = -1;
        // The low two flag bits choose the sprite layout. 0 is a fixed frame, 1 uses 13 or 5
        // frames per direction, 2 uses 35 per direction, and 3 one frame per state[1].
        switch (this.flags & 0x3) {
            case 0:
                if (this.state[0] == 11) {
                    if (this.state[12] >= 2) {
                        frame = 15;
                        if (this.stats[0] <= 0) {
                            frame += 4;
                        }
                        frame += 244 + (this.state[12] - 2) * 20;
                    } else {
                        frame = 39;
                        if (this.stats[0] <= 0) {
                            frame += 12;
                        }
                        frame += 140 + this.state[12] * 52;
                    }
                } else {
                    frame = this.state[12];
                }
                break;
            case 1: {
                if (this.state[12] < 2) {
                    // Layout 1 with state[12] at 0 or 1 uses 52-frame blocks from 140, 13 per
                    // direction. Offset 11 is the hit frame, 12 the down frame, 1 walking and 2
                    // running at speed 1280 or more. For example, state[12] 1 facing 8 gives 140 +
                    // 52 + 26 = 218, and 219 when walking.
                    frame = (this.state[1] >> 2) * 13;
                    int base = 140 + this.state[12] * 52;
                    // A hit frame still playing is left alone so it is not cut short.
                    if ((this.animator.animIndex - base) % 13 == 11 && !this.animator.isLastFrame()) {
                        frame = this.animator.animIndex;
                        break;
                    }
                    if (this.stats[0] <= 0 || (this.flags & 1024) == 0x400) {
                        frame += 12;
                    } else if (this.speed == 0) {
                        if ((this.flags & 0x1000000) == 0x1000000) {
                            frame += 11;
                            this.flags &= -16777217;
                        } else if ((this.flags & 0x8) == 0x8) {
                            frame = idleFrame();
                        }
                    } else if ((this.flags & 0x1000000) == 0x1000000) {
                        frame += 11;
                        setSpeed(0);
                        this.flags &= -16777217;
                    } else if (this.speed < 1280) {
                        frame++;
                    } else {
                        frame += 2;
                    }
                    frame += 140 + this.state[12] * 52;
                    break;
                }
                // Other state[12] values use 20-frame blocks from 244, 5 per direction, with
                // offset 4 as the down frame.
                frame = (this.state[1] >> 2) * 5;
                if (this.stats[0] <= 0 || (this.flags & 1024) == 0x400) {
                    frame += 4;
                } else if (this.speed > 0) {
                    if (this.speed < 1280) {
                        frame++;
                    } else {
                        frame += 2;
                    }
                }
                frame += 244 + (this.state[12] - 2) * 20;
                break;
            }
            case 2: {
                frame = getDirection() * 35;
                if (this.stats[0] <= 0 || (this.flags & 1024) == 0x400) {
                    frame += 32;
                    break;
                }
                if ((this.flags & 256) == 0x100) {
                    frame += 30;
                    break;
                }
                if (this.speed == 0) {
                    if ((this.flags & 0x8) == 0x8) {
                        frame = attackFrame();
                    }
                    if ((this.flags & 0x1000000) == 0x1000000) {
                        frame += 31;
                        setSpeed(0);
                        this.flags &= -16777217;
                    }
                    break;
                }
                frame += 2;
                break;
            }
            case 3:
                if (this.state[0] == 8) {
                    frame = (this.state[1] >> 1) + 16;
                    break;
                }
                frame = this.state[1] + (this.state[12] << 4);
                break;
        }
        this.animator.setAnimation(frame);
        updateSpritePosition();
    }

    private int chooseFrame(int base, final Actor target, final int axisOffset, final int firstDiagonalOffset, final int secondDiagonalOffset, final int stride, final boolean updateHeading) {
        int frame;
        if (target == null) {
            frame = base + axisOffset;
        } else {
            int roundedDir;
            int snappedStepRow;
            // With a target, the row comes from the direction towards it instead of the base.
            if ((roundedDir = GameCanvas.directionIndex(target.posX - this.posX, target.posY - this.posY)) % 3 == 0) {
                snappedStepRow = axisOffset;
            } else if (roundedDir % 3 == 1) {
                snappedStepRow = firstDiagonalOffset;
            } else {
                snappedStepRow = secondDiagonalOffset;
            }
            frame = snappedStepRow + stride * ((roundedDir + 1) % 12 / 3);
            if (updateHeading) {
                // The row times 4 becomes state[1], so row 2 gives 8. This holds only while every
                // offset is below stride.
                this.state[1] = (byte) (frame / stride << 2);
            }
        }
        return frame;
    }

    private int idleFrame() {
        int base = (this.state[1] >> 2) * 13;
        // Weapon 0 idles at offset 3 without tracking a target. Other weapons turn towards it but
        // leave state[1] as is.
        if (this.state[3] == 0) {
            base += 3;
        } else {
            base = chooseFrame(base, this.target, 5, 9, 7, 13, false);
        }
        if (this.target != null && (this.flags & 0x18) == 0x18) {
            ++base;
        }
        return base;
    }

    private int attackFrame() {
        int frame = getDirection() * 35;
        int rounds = 1;
        // Weapon slots map to steps 0→0, 1→1, 2→2, 3→1, 4→3 and 5→4. Each step above 1 moves two
        // frames further.
        int step = this.state[3];
        if (this.state[3] == 3) {
            step = 1;
        } else if (this.state[3] > 3) {
            --step;
        }
        if (step == 0) {
            frame += 3;
            rounds = 2;
        } else {
            frame = chooseFrame(frame, GameCanvas.aimTarget, 6, 22, 14, 35, true);
            frame += step - 1 << 1;
        }
        for (int i = 1; i <= rounds; ++i) {
            // An unfinished attack frame keeps playing and dirty is set. The index returned is
            // absolute.
            if (this.animator.animIndex == frame + i && !this.animator.isLastFrame()) {
                this.dirty = true;
                return this.animator.animIndex;
            }
        }
        if ((this.flags & 0x18) == 0x18) {
            frame += GameCanvas.random(1, rounds + 1);
        }
        return frame;
    }

    private void updateSpritePosition() {
        this.animator.x = this.posX;
        this.animator.y = this.posY;
        final SpritePlayer sprite = this.animator;
        // Bounds come from the current frame while ticking, else the whole animation, else the
        // single frame. With none set, counters keep their old values.
        if (sprite.frameSet != null) {
            if (sprite.tick >= 0) {
                sprite.frameSet.getAnimFrameBounds(sprite.counters, sprite.animIndex, sprite.frameIndex, sprite.x, sprite.y, 0);
            } else if (sprite.animIndex >= 0) {
                sprite.frameSet.getAnimBounds(sprite.counters, sprite.animIndex, sprite.x, sprite.y, 0);
            } else if (sprite.frameIndex >= 0) {
                sprite.frameSet.getFrameBounds(sprite.counters, sprite.frameIndex, sprite.x, sprite.y, 0);
            }
        }
        // counters are read only after the bounds call, so that call must come first.
        final int[] counters = this.animator.counters;
        // Each value is shifted left 8 and cut to 16 bits by the cast, so large offsets wrap.
        this.stats[2] = (short) (this.posX - counters[0] << 8);
        this.stats[3] = (short) (this.posY - counters[1] << 8);
        this.stats[4] = (short) (counters[2] - counters[0] << 8);
        this.stats[5] = (short) (counters[3] - counters[1] << 8);
    }
}

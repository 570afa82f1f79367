final class Actor {
    int posX;
    int posY;
    int velX;
    int velY;
    int flags;
    int speed;
    final byte[] state;
    final short[] stats;
    int dirAngle;
    int spriteTimer;
    private int botRandom;
    private Actor targetActor;
    Actor next;
    static short[][] frameTable;
    static int animOffset;
    int throwVel;
    static boolean enabledFlag;
    static boolean clampSweep;
    private final SpritePlayer animator;
    private boolean dirty;
    public static int[] sharedInts;
    public static byte[] sharedBytes;
    public static short[] sharedShorts;
    public static boolean sharedFlag = false;
    // Collision boxes swept by this actor, filled in by layoutSprites()
    public static final int[] sweepX = new int[3];
    public static final int[] sweepY = new int[3];
    // Number of valid entries in sweepX/sweepY
    private static int mode = 0;
    private static int halfWidth = 0;
    private static int halfHeight = 0;
    public static int sheetWidth = 0;
    public static int sheetHeight = 0;
    private static int baseAngle = 0;
    private static final int[] otherBoxX = new int[4];
    private static final int[] otherBoxY = new int[4];
    private static Actor lastCollider;
    private static int[] collisionBuffer = new int[4];
    private static int lastX;
    private static int lastY;
    private static int lastDir;
    private static int restoreTimer;
    private static final SpritePlayer[] effects = new SpritePlayer[8];
    private static int activeMask;

    // Computes the sweep boxes used for the collision tests of this actor.
    final void layoutSprites() {
        baseAngle = this.dirAngle;
        halfWidth = halfHeight = this.stats[9] / 2;
        // Clears bits 0x40000 and 0x80000 (mask 0xfff3ffff is ~0x000c0000). slideAlongWalls sets
        // these when it pushes the actor out horizontally or vertically, so each layout starts
        // with both axes unblocked.
        this.flags &= 0xfff3ffff;
        // Both low flag bits set means three boxes along the heading. Box 0 sits on the position,
        // and boxes 1 and 2 sit one span in front and one behind.
        if ((this.flags & 3) == 3) {
            Actor.mode = 3;
            // The span is a third of stats[8], projected on the heading angle 256 - state[1]*16,
            // so each step of state[1] turns the heading by 16 units.
            int spanX = this.stats[8] * GameCanvas.cos((256 - (this.state[1] << 4))) / 3 >> 8;
            int spanY = this.stats[8] * GameCanvas.sin((256 - (this.state[1] << 4))) / 3 >> 8;
            // state is a byte array, and Java's % keeps the sign. A negative state[1] therefore
            // matches no case and leaves the half-sizes unscaled.
            switch (this.state[1] % 8) {
                case 0: {
                    // Divides before multiplying, so the result is truncated to a multiple of 10.
                    // For example, 700 and 705 both become 1000.
                    halfHeight = halfHeight / 7 * 10;
                    break;
                }
                case 1:
                case 7: {
                    spanY = spanY * 65 / 100;
                    halfHeight = halfHeight / 8 * 10;
                    halfWidth = halfWidth / 9 * 10;
                    break;
                }
                case 2:
                case 6: {
                    spanX = spanX * 100 / 100;
                    spanY = spanY * 80 / 100;
                    halfWidth = halfWidth / 7 * 10;
                    break;
                }
                case 3:
                case 5: {
                    spanX = spanX * 90 / 100;
                    spanY = spanY * 70 / 100;
                    halfWidth = halfWidth / 7 * 10;
                    break;
                }
                case 4: {
                    spanY = spanY * 75 / 100;
                    halfWidth = halfWidth / 8 * 10;
                    break;
                }
            }
            Actor.sheetWidth = halfWidth << 1;
            Actor.sheetHeight = halfHeight << 1;
            Actor.sweepX[0] = this.posX - halfWidth;
            Actor.sweepY[0] = this.posY - halfHeight;
            // The sign of state[17] decides whether box 1 lies along +span or -span. A negative
            // state[17] swaps the front and back boxes.
            Actor.sweepX[1] = this.posX + ((this.state[17] >= 0) ? 1 : -1) * spanX - halfWidth;
            Actor.sweepY[1] = this.posY + ((this.state[17] >= 0) ? 1 : -1) * spanY - halfHeight;
            Actor.sweepX[2] = this.posX - ((this.state[17] >= 0) ? 1 : -1) * spanX - halfWidth;
            Actor.sweepY[2] = this.posY - ((this.state[17] >= 0) ? 1 : -1) * spanY - halfHeight;
        } else if (this.state[0] == 5 || this.state[0] == 9) {
            Actor.sheetWidth = 3584;
            Actor.sheetHeight = 2560;
            Actor.mode = 1;
            // The single box is centred horizontally, and its top is 3/4 of the height above posY.
            // With 2560, the box runs from posY-1920 to posY+640.
            Actor.sweepX[0] = this.posX - Actor.sheetWidth / 2;
            Actor.sweepY[0] = this.posY - Actor.sheetHeight * 3 / 4;
        } else {
            // Zero boxes means the collision loops run no iterations, so slideAlongWalls reports
            // no hit.
            Actor.mode = 0;
            halfWidth = (halfHeight = (Actor.sheetHeight = (Actor.sheetWidth = 0)));
        }
    }

    // Tests the sweep boxes against wall tiles and, if asked to, pushes the actor out of them.
    final boolean slideAlongWalls(boolean restitution) {
        int rotationSkew = 0;
        boolean collided = false;
        int clampX = 0;
        int clampY = 0;
        int absClampX = 0;
        int absClampY = 0;
        int box = 0;
        boolean hit;
        search:
        {
            // Boxes are tested in order, and the loop stops after the first box with a hit. `box`
            // keeps that index for the effect spawned below.
            for (; box < Actor.mode; box++) {
                for (int corner = 0; corner < 4; corner++) {
                    Actor.collisionBuffer[corner] = 0;
                }
                int dxSweep = Actor.sweepX[box] - Actor.sweepX[0];
                int dySweep = Actor.sweepY[box] - Actor.sweepY[0];
                for (int corner = 0; corner < 4; corner++) {
                    // corner%2 picks the left or right edge, and corner/2 picks the top or bottom
                    // edge. The right probe is inset by 512, but the bottom probe is not.
                    int probeX = Actor.sweepX[box] + corner % 2 * (Actor.sheetWidth - 512);
                    int probeY = Actor.sweepY[box] + corner / 2 * Actor.sheetHeight;
                    if (GameCanvas.tileAt(probeX, probeY) == 3) {
                        this.flags |= 0x200000;
                        if (!restitution) {
                            lastCollider = null;
                            hit = true;
                            break search;
                        }
                        // 3072 is 12 << 8, one 12-pixel cell. The shift makes the % 12 below
                        // non-negative for coordinates just left of or above zero.
                        if (probeX < 0) {
                            probeX += 3072;
                        }
                        if (probeY < 0) {
                            probeY += 3072;
                        }
                        // This is the distance in pixels to the tile edge on the far side of the
                        // probe. With probeY>>8 = 30 (offset 6), a top corner pushes down by 5 and
                        // a bottom corner pushes up by 7.
                        int pushY = -((probeY >> 8) % 12) + 12 * (1 - corner / 2) - 1;
                        int pushX = -((probeX >> 8) % 12) + 12 * (1 - corner % 2) - 1;
                        // Slots 2/3 hold the Y push for the left and right corners, and slots 0/1
                        // hold the X push for the top and bottom corners. A second hit in the same
                        // slot resets it to 0, so the box is not pushed along an edge where both
                        // corners are buried.
                        if (Actor.collisionBuffer[2 + corner % 2] != 0) {
                            Actor.collisionBuffer[2 + corner % 2] = 0;
                        } else {
                            Actor.collisionBuffer[2 + corner % 2] = pushY;
                        }
                        if (Actor.collisionBuffer[corner / 2] != 0) {
                            Actor.collisionBuffer[corner / 2] = 0;
                        } else {
                            Actor.collisionBuffer[corner / 2] = pushX;
                        }
                        collided = true;
                        // Builds a turning tendency from where the hit box lies relative to box 0.
                        // This is always 0 for box 0, and the sign flips when reversing.
                        int dir = this.speed >= 0 ? 1 : -1;
                        int skew;
                        if (corner / 2 == 0) {
                            skew = rotationSkew + dxSweep * dir / 2;
                        } else {
                            skew = rotationSkew - dxSweep * dir / 2;
                        }
                        if (corner % 2 == 0) {
                            rotationSkew = skew - dySweep * dir / 2;
                        } else {
                            rotationSkew = skew + dySweep * dir / 2;
                        }
                    }
                }
                if (collided) {
                    break;
                }
            }
            if (collided) {
                // Keeps the larger-magnitude candidate per axis; ties take slot 1 (or 3).
                clampX = ((Math.abs(Actor.collisionBuffer[0]) > Math.abs(Actor.collisionBuffer[1])) ? Actor.collisionBuffer[0] : Actor.collisionBuffer[1]);
                clampY = ((Math.abs(Actor.collisionBuffer[2]) > Math.abs(Actor.collisionBuffer[3])) ? Actor.collisionBuffer[2] : Actor.collisionBuffer[3]);
                absClampX = Math.abs(clampX);
                absClampY = Math.abs(clampY);
                if (clampX != 0 || clampY != 0) {
                    if (clampX != 0) {
                        this.flags |= 0x40000;
                    }
                    if (clampY != 0) {
                        this.flags |= 0x80000;
                    }
                    // Resolves along X when the X push is no larger than the Y push, or when there
                    // is no Y push. The other axis is nudged by the same amount, in the sign of
                    // its own candidate.
                    if (clampX != 0 && absClampX <= absClampY || clampY == 0) {
                        // The pushes are in pixels, and positions carry 8 more bits (see probeX >>
                        // 8 above), so they are shifted back up.
                        this.posX += clampX << 8;
                        this.posY += (absClampX << 8) * ((clampY > 0) ? 1 : ((clampY == 0) ? 0 : -1));
                        if (Actor.mode == 3) {
                            // Impact damage scales with speed into the wall. frameTable[0][6] must
                            // be non-zero.
                            this.takeDamage((Math.abs(this.velX) >> 8) * GameCanvas.speedScale * 5 / Actor.frameTable[0][6]);
                        }
                        this.velX = 0;
                    } else {
                        this.posY += clampY << 8;
                        this.posX += (absClampY << 8) * ((clampX > 0) ? 1 : ((clampX == 0) ? 0 : -1));
                        if (Actor.mode == 3) {
                            this.takeDamage((Math.abs(this.velY) >> 8) * GameCanvas.speedScale * 5 / Actor.frameTable[0][6]);
                        }
                        this.velY = 0;
                    }
                }
                // Starts from the angle saved by layoutSprites, so repeated calls do not compound
                // the turn.
                this.dirAngle = baseAngle;
                if (rotationSkew != 0) {
                    // The full speed is applied as a one-time turn. A fifth of it is kept in
                    // throwVel as leftover spin.
                    this.throwVel = this.speed * ((rotationSkew >= 0) ? 1 : -1);
                    this.dirAngle += this.throwVel;
                    this.updateSpriteIndex();
                    this.throwVel /= 5;
                }
                if (Actor.mode == 3) {
                    if (this.speed > Actor.frameTable[Actor.animOffset][2]) {
                        GameCanvas.spawnEffect(Actor.sweepX[box] + Actor.sheetWidth / 2, Actor.sweepY[box] + Actor.sheetHeight / 2, 2);
                    }
                    // Speed becomes the remaining velocity projected on the heading.
                    this.speed = (this.velY * GameCanvas.sin((256 - (this.state[1] << 4))) + this.velX * GameCanvas.cos((256 - (this.state[1] << 4))) >> 8) * GameCanvas.speedScale >> 8;
                }
                if (this.state[0] == 4) {
                    if (this.state[17] > 0) {
                        // Steps state[17] down until its frameTable threshold no longer exceeds
                        // the new speed. A negative value is reset to 0, so state[17] ends at 0 or
                        // above.
                        while (this.state[17] > 0 && Actor.frameTable[Actor.animOffset][this.state[17]] > this.speed) {
                            this.state[17]--;
                        }
                    } else if (this.state[17] < 0) {
                        this.state[17] = 0;
                    }
                    GameCanvas.dirtyFlags |= 2;
                }
                this.flags |= 0x200000;
                lastCollider = null;
                hit = true;
            } else {
                // Clears the hit bit 0x200000 on a free move.
                this.flags &= 0xffdfffff;
                hit = false;
            }
        }
        if (this == GameCanvas.player) {
            if (hit) {
                // >> 1 rounds toward negative infinity, so -3 becomes -2 and a negative velocity
                // never decays past -1.
                this.velX >>= 1;
                this.velY >>= 1;
                this.speed >>= 1;
                // Stuck for too long: jump back to the last free position
                if (Actor.restoreTimer <= 0) {
                    this.posX = Actor.lastX;
                    this.posY = Actor.lastY;
                    this.dirAngle = Actor.lastDir;
                    Actor.restoreTimer = 2;
                }
                --Actor.restoreTimer;
            } else {
                Actor.lastX = this.posX;
                Actor.lastY = this.posY;
                Actor.lastDir = this.dirAngle;
                Actor.restoreTimer = 2;
            }
        }
        return hit;
    }

    // Tests the sweep boxes against another actor (or the list starting at it) and resolves the hit.
    final boolean collideActors(Actor other, boolean walkList, boolean resolve) {
        if (other == null) {
            return false;
        }
        // A three-box actor that is fully at rest, with no spin, pushes nothing.
        if (Actor.mode == 3 && this.speed == 0 && this.velX == 0 && this.velY == 0 && this.throwVel == 0) {
            return false;
        }
        boolean hitVehicle = false;
        // With walkList the loop follows `next` from `other`; otherwise only `other` itself is
        // tested.
        while (other != null) {
            if (other != this && other.state[0] != 11) {
                // Coarse reach test before building boxes, using the larger of stats[8] and the
                // width/height. Two actors with stats[8]=2000 and stats[4]=1500 get reachX 2000.
                int reachX = (Math.max(this.stats[8], this.stats[4]) + Math.max(other.stats[8], other.stats[4])) / 2;
                int reachY = (Math.max(this.stats[8], this.stats[5]) + Math.max(other.stats[8], other.stats[5])) / 2;
                if (Math.abs(this.posX - other.posX) <= reachX && Math.abs(this.posY - other.posY) <= reachY) {
                    int boxCount;
                    int boxHeight;
                    int boxWidth;
                    // Rebuilds the other actor's boxes into otherBoxX/otherBoxY, so this actor's
                    // sweep arrays stay intact. The per-heading factors differ from layoutSprites,
                    // and the sign of state[17] is ignored.
                    if ((other.flags & 3) == 3) {
                        boxCount = 3;
                        short size = other.stats[8];
                        int spanX = size * GameCanvas.cos(256 - (other.state[1] << 4)) / 3 >> 8;
                        int spanY = size * GameCanvas.sin(256 - (other.state[1] << 4)) / 3 >> 8;
                        int otherHalfHeight;
                        int otherHalfWidth = otherHalfHeight = other.stats[9] / 2;
                        int facing;
                        if ((facing = other.state[1] % 8) != 2 && facing != 6) {
                            if (facing != 1 && facing != 7) {
                                if (facing != 3 && facing != 5) {
                                    if (facing == 4) {
                                        spanY = spanY * 60 / 100;
                                        otherHalfWidth = otherHalfHeight / 7 * 10;
                                    } else if (facing == 0) {
                                        otherHalfHeight = otherHalfHeight / 7 * 10;
                                    }
                                } else {
                                    spanX = spanX * 120 / 100;
                                    spanY = spanY * 60 / 100;
                                }
                            } else {
                                spanY = spanY * 60 / 100;
                            }
                        } else {
                            spanX = spanX * 110 / 100;
                            spanY = spanY * 60 / 100;
                        }
                        boxHeight = otherHalfHeight << 1;
                        boxWidth = otherHalfWidth << 1;
                        Actor.otherBoxX[0] = other.posX - otherHalfWidth;
                        Actor.otherBoxY[0] = other.posY - otherHalfHeight;
                        Actor.otherBoxX[1] = other.posX + spanX - otherHalfWidth;
                        Actor.otherBoxY[1] = other.posY + spanY - otherHalfHeight;
                        Actor.otherBoxX[2] = other.posX - spanX - otherHalfWidth;
                        Actor.otherBoxY[2] = other.posY - spanY - otherHalfHeight;
                    } else {
                        // Skips an actor that targets this three-box actor with state[6]==1, and a
                        // state-1 actor without flag 8.
                        if ((this.flags & 3) == 3 && other.state[6] == 1 && other.targetActor == this
                                || other.state[0] == 1 && (other.flags & 8) == 0) {
                            if (walkList) {
                                other = other.next;
                                continue;
                            }
                            other = null;
                            continue;
                        }
                        Actor.otherBoxY[0] = other.posY - other.stats[3];
                        boxHeight = other.stats[5];
                        Actor.otherBoxX[0] = other.posX - other.stats[2];
                        boxWidth = other.stats[4];
                        // States 9, 5 and 1 collide only on a smaller box. With stats[5]=800 and
                        // stats[4]=400, the top moves down 600 (height 200) and the left moves
                        // right 100 (width 200).
                        if (other.state[0] == 9 || other.state[0] == 5 || other.state[0] == 1) {
                            Actor.otherBoxY[0] += other.stats[5] * 3 / 4;
                            boxHeight /= 4;
                            Actor.otherBoxX[0] += other.stats[4] / 4;
                            boxWidth /= 2;
                        }
                        boxCount = 1;
                    }
                    // Both loops count down to 0, so setting box and part to -1 below leaves them
                    // both.
                    for (int box = Actor.mode - 1; box >= 0; box--) {
                        int left = Actor.sweepX[box];
                        int top = Actor.sweepY[box];
                        int right = left + Actor.sheetWidth;
                        int bottom = top + Actor.sheetHeight;
                        for (int part = boxCount - 1; part >= 0; part--) {
                            // Edges are inclusive here, so touching boxes collide, unlike
                            // overlaps(), which uses strict comparisons.
                            if (Actor.otherBoxX[part] <= right && Actor.otherBoxX[part] + boxWidth >= left
                                    && Actor.otherBoxY[part] <= bottom && Actor.otherBoxY[part] + boxHeight >= top) {
                                if (resolve && Actor.mode == 3 && other.state[0] == 7) {
                                    other.handleEvent((byte) 9, this);
                                }
                                lastCollider = other;
                                if (Actor.mode == 3 && other.state[0] != 1) {
                                    hitVehicle = true;
                                }
                                // The else branch handles a state-5 or state-4 actor meeting a
                                // state-2 actor, which may be collected.
                                if (this.state[0] != 5 && this.state[0] != 4 || other.state[0] != 2) {
                                    // A single-box actor touching a three-box one only reports the
                                    // hit, with no physics.
                                    if (Actor.mode == 1 && boxCount == 3) {
                                        this.flags |= 0x200000;
                                        lastCollider = other;
                                        return true;
                                    }
                                    // Without resolve the hit is only reported, except when a
                                    // three-box actor meets a state-1 actor.
                                    if (!resolve && (Actor.mode != 3 || other.state[0] != 1)) {
                                        lastCollider = other;
                                        return true;
                                    }
                                    if (this.speed >= other.speed) {
                                        this.flags |= 0x200000;
                                    } else {
                                        other.flags |= 0x200000;
                                    }
                                    if (boxCount == 3) {
                                        if (this.speed > Actor.frameTable[Actor.animOffset][2] || other.speed > Actor.frameTable[Actor.animOffset][2]) {
                                            GameCanvas.spawnEffect((left + Actor.otherBoxX[part] + boxWidth) / 2, (top + Actor.otherBoxY[part] + boxHeight) / 2, 2);
                                        }
                                        int offsetX = Actor.sweepX[box] - Actor.otherBoxX[0];
                                        int offsetY = Actor.otherBoxY[0] - Actor.sweepY[box];
                                        if ((Actor.otherBoxX[part] - Actor.sweepX[box]) * this.velX < 0) {
                                            offsetX /= 4;
                                        }
                                        if ((Actor.otherBoxY[part] - Actor.sweepY[box]) * this.velY < 0) {
                                            offsetY /= 4;
                                        }
                                        int avgSize = (other.stats[8] + this.stats[8]) / 2;
                                        int momentum;
                                        // speedSum is one more than momentum. Weights are speedSum
                                        // >> 16, so |vx|+|vy| = 131071 gives weight 2.
                                        int speedSum = (momentum = Math.abs(this.velX) + Math.abs(this.velY)) + 1;
                                        if (this.state[0] == 4) {
                                            momentum <<= 1;
                                        }
                                        int spin = (this.velY * offsetX + this.velX * offsetY) / avgSize;
                                        if ((other.flags & 0x40000) == 0 && (this.flags & 0x40000) == 0) {
                                            other.takeDamage(Math.abs((spin - other.throwVel) * 5 / Actor.frameTable[0][6]));
                                            other.throwVel = spin;
                                            if ((other.flags & 4) != 0) {
                                                other.throwVel /= 4;
                                            }
                                        }
                                        int otherSpeedSum = Math.abs(other.velX) + Math.abs(other.velY) + 1;
                                        int myWeight = speedSum >> 8 >> 8;
                                        int otherWeight = otherSpeedSum >> 8 >> 8;
                                        if (this.state[0] == 4) {
                                            myWeight <<= 1;
                                        } else if (other.state[0] == 4) {
                                            otherWeight <<= 1;
                                        }
                                        if ((this.flags & 0x10000) != 0) {
                                            myWeight = (myWeight << 2) / 2;
                                        }
                                        if ((other.flags & 4) != 0) {
                                            // Against an actor with flag 4, this actor's weight
                                            // drops to 0 (then clamped to 1) and the other gains
                                            // 300, so the other barely shares the push.
                                            myWeight /= 1000;
                                            otherWeight += 300;
                                        }
                                        // Both weights are at least 1, so neither share divides by
                                        // zero. One ratio is then at least 1, so otherShare +
                                        // myShare is always at least 100.
                                        if (myWeight == 0) {
                                            myWeight = 1;
                                        }
                                        if (otherWeight == 0) {
                                            otherWeight = 1;
                                        }
                                        // With myWeight 2 and otherWeight 1, otherShare is 50 and
                                        // myShare is 200. The other actor then takes 50/250 of the
                                        // push and this actor 200/250.
                                        int otherShare = otherWeight * 100 / myWeight;
                                        int myShare = myWeight * 100 / otherWeight;
                                        if ((other.flags & 0x40000) == 0 && (this.flags & 0x40000) == 0) {
                                            // Velocity on this axis is blended only when the other
                                            // actor lies ahead along this actor's motion. The
                                            // |spin| part keeps this actor's velocity, and the
                                            // rest is the share-weighted average. Both actors end
                                            // with the same value.
                                            if ((Actor.otherBoxX[0] - Actor.sweepX[0]) * this.velX > 0) {
                                                int blended = (this.velX * Math.abs(spin) + (other.velX * otherShare + this.velX * myShare) / (otherShare + myShare)
                                                        * (momentum + 1 - Math.abs(spin))) / (momentum + 1);
                                                other.velX = blended;
                                                this.velX = blended;
                                            }
                                        } else {
                                            // If either actor was wall-blocked on this axis, both
                                            // stop on it.
                                            this.velX = 0;
                                            other.velX = 0;
                                        }
                                        if ((other.flags & 0x80000) == 0 && (this.flags & 0x80000) == 0) {
                                            if ((Actor.otherBoxY[0] - Actor.sweepY[0]) * this.velY > 0) {
                                                int blended = (this.velY * Math.abs(spin) + (other.velY * otherShare + this.velY * myShare) / (otherShare + myShare)
                                                        * (momentum + 1 - Math.abs(spin))) / (momentum + 1);
                                                other.velY = blended;
                                                this.velY = blended;
                                            }
                                        } else {
                                            this.velY = 0;
                                            other.velY = 0;
                                        }
                                        // Each speed is re-projected on its heading, and three-box
                                        // actors take damage from the change.
                                        int otherOldSpeed = other.speed;
                                        other.speed = (other.velY * GameCanvas.sin(256 - (other.state[1] << 4))
                                                + other.velX * GameCanvas.cos(256 - (other.state[1] << 4)) >> 8 >> 8) * GameCanvas.speedScale;
                                        if ((other.flags & 3) == 3) {
                                            other.takeDamage(Math.abs((other.speed - otherOldSpeed) * 5 / Actor.frameTable[0][6]));
                                        }
                                        int myOldSpeed = this.speed;
                                        this.speed = (this.velY * GameCanvas.sin(256 - (this.state[1] << 4)) + this.velX * GameCanvas.cos(256 - (this.state[1] << 4)) >> 8
                                                >> 8) * GameCanvas.speedScale;
                                        if ((this.flags & 3) == 3) {
                                            this.takeDamage(Math.abs((this.speed - myOldSpeed) * 5 / Actor.frameTable[0][6]));
                                        }
                                        if (this.state[0] == 4) {
                                            // A state-4 actor meeting one with flag 0x20 (not
                                            // state 6) sets crashed and raises event 11, whichever
                                            // side it is on.
                                            if ((other.flags & 0x20) != 0 && other.state[0] != 6) {
                                                GameCanvas.crashed = true;
                                                GameCanvas.triggerEvent(11);
                                            }
                                            if (this.state[17] > 0) {
                                                while (this.state[17] > 0 && Actor.frameTable[Actor.animOffset][this.state[17]] > this.speed) {
                                                    this.state[17]--;
                                                }
                                            } else if (this.state[17] < 0) {
                                                this.state[17] = 0;
                                            }
                                            GameCanvas.dirtyFlags |= 2;
                                        } else if (other.state[0] == 4 && (this.flags & 0x20) != 0 && this.state[0] != 6) {
                                            GameCanvas.crashed = true;
                                            GameCanvas.triggerEvent(11);
                                        }
                                        int pushX;
                                        // Overlap depth on each axis, signed so that the other
                                        // actor moves away. With other left 1000, left 800 and
                                        // right 1800, pushX is 800 to the right.
                                        if (Actor.otherBoxX[part] >= left) {
                                            pushX = -(Actor.otherBoxX[part] - right);
                                        } else {
                                            pushX = -(Actor.otherBoxX[part] + boxWidth - left);
                                        }
                                        int pushY;
                                        if (Actor.otherBoxY[part] >= top) {
                                            pushY = -(Actor.otherBoxY[part] - bottom);
                                        } else {
                                            pushY = -(Actor.otherBoxY[part] + boxHeight - top);
                                        }
                                        // Separate the two actors; one blocked by a wall takes no share of the push
                                        if ((other.flags & 0xc0000) != 0) {
                                            if ((other.flags & 0x40000) != 0) {
                                                this.posX -= pushX;
                                                this.flags |= 0x40000;
                                            }
                                            if ((other.flags & 0x80000) != 0) {
                                                this.posY -= pushY;
                                                this.flags |= 0x80000;
                                            }
                                        } else if ((this.flags & 0xc0000) != 0) {
                                            if ((this.flags & 0x40000) != 0) {
                                                other.posX += pushX;
                                            }
                                            if ((this.flags & 0x80000) != 0) {
                                                other.posY += pushY;
                                            }
                                        } else {
                                            other.posX += pushX * otherShare / (otherShare + myShare);
                                            other.posY += pushY * otherShare / (otherShare + myShare);
                                            this.posX -= pushX * myShare / (otherShare + myShare);
                                            this.posY -= pushY * myShare / (otherShare + myShare);
                                        }
                                        // Without walkList, the first resolved hit ends the call.
                                        if (!walkList) {
                                            return true;
                                        }
                                    } else if (Actor.mode == 3 && (other.state[0] == 9 || other.state[0] == 5)) {
                                        if ((other.flags & 0x400) == 0) {
                                            // Event 12 goes to state 9 always, and to state 5 only
                                            // without flag 0x100. Flag 0x400 suppresses both the
                                            // event and the trigger below.
                                            if ((other.flags & 0x100) == 0 || other.state[0] == 9) {
                                                other.handleEvent(12, this);
                                            }
                                            if (this.state[0] == 4) {
                                                int event = 3;
                                                if ((other.flags & 0x20) != 0) {
                                                    GameCanvas.crashed = true;
                                                    event = 5;
                                                }
                                                GameCanvas.triggerEvent(event);
                                            }
                                        }
                                        if (!walkList) {
                                            return hitVehicle;
                                        }
                                    }
                                    // Leave both loops
                                    box = -1;
                                    part = -1;
                                } else if ((GameCanvas.pickupsEnabled || other.state[12] == 8) && (other.state[12] != 8 || GameCanvas.pickupSlots != 0)
                                        && (other.state[12] != 9 || GameCanvas.healthLevel != 100)) {
                                    GameCanvas.collectItem(other.state[12], other.stats[9]);
                                    GameCanvas.removeActor(0, other);
                                    return true;
                                }
                            }
                        }
                    }
                }
                if (walkList) {
                    other = other.next;
                    continue;
                }
                other = null;
                continue;
            }
            // An actor skipped as self or state 11 ends a single-actor test with false.
            if (!walkList) {
                return false;
            }
            other = other.next;
        }
        return hitVehicle;
    }

    /**
     * Returns true when this actor's position lies strictly inside a box of any actor in list 3.
     * Each layoutSprites call overwrites the shared sweep fields. With `wrap` set, and only for
     * the player unless damageAll is set, stats[0] is lowered by one and kept at 0 or above.
     */
    final boolean hitsSprite(final boolean wrap) {
        for (Actor other = GameCanvas.actorLists[3]; other != null; other = other.next) {
            other.layoutSprites();
            for (int i = 0; i < Actor.sweepX.length; ++i) {
                if (this.posX > Actor.sweepX[i] && this.posX < Actor.sweepX[i] + Actor.sheetWidth && this.posY > Actor.sweepY[i] && this.posY < Actor.sweepY[i] + Actor.sheetHeight) {
                    if ((GameCanvas.damageAll || this == GameCanvas.player) && wrap) {
                        final short[] stats = this.stats;
                        final int n = 0;
                        --stats[n];
                        if (this.stats[0] < 0) {
                            this.stats[0] = 0;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    public final boolean overlaps(final Actor other) {
        // stats[2]/[3] offset the position to the left/top edge, and stats[4]/[5] give the
        // width/height. The comparisons are strict, so touching edges do not overlap.
        final int thisLeft = this.posX - this.stats[2];
        final int thisTop = this.posY - this.stats[3];
        final int thisRight = thisLeft + this.stats[4];
        final int thisBottom = thisTop + this.stats[5];
        final int otherLeft = other.posX - other.stats[2];
        final int otherTop = other.posY - other.stats[3];
        final int otherRight = otherLeft + other.stats[4];
        final int otherBottom = otherTop + other.stats[5];
        return thisLeft < otherRight && thisRight > otherLeft && thisTop < otherBottom && thisBottom > otherTop;
    }
    
    public final boolean overlapsRect(final int left, final int top, final int right, final int bottom) {
        final int thisLeft = this.posX - this.stats[2];
        final int thisTop = this.posY - this.stats[3];
        final int thisRight = thisLeft + this.stats[4];
        final int thisBottom = thisTop + this.stats[5];
        return thisLeft < right && thisRight > left && thisTop < bottom && thisBottom > top;
    }
    
    /**
     * Bit i of activeMask marks effect slot i as in use. All eight slots start inactive.
     */
    static void initEffects() {
        for (int i = 0; i < 8; ++i) {
            Actor.effects[i] = new SpritePlayer();
            Actor.effects[i].setFrameSet(GameCanvas.frameSets[21]);
            Actor.effects[i].setAnimation(24);
        }
        Actor.activeMask = 0;
    }
    
    static void clearEffects() {
        for (int i = 0; i < 8; ++i) {
            Actor.effects[i] = null;
        }
        Actor.activeMask = 0;
        // Dropping the eight players and asking for a collection releases their frame data.
        System.gc();
    }
    
    static void drawEffects() {
        for (int i = 0; i < 8; ++i) {
            // Only slots whose bit is set in activeMask are drawn and advanced.
            if ((Actor.activeMask & 1 << i) != 0x0) {
                final int oldX = Actor.effects[i].x;
                final int oldY = Actor.effects[i].y;
                // Stored positions carry 8 fractional bits. They are turned into screen pixels
                // plus the view offset for painting, then restored so the world position is
                // unchanged.
                Actor.effects[i].x = (oldX >> 8) + GameCanvas.viewOffsetX;
                Actor.effects[i].y = (oldY >> 8) + GameCanvas.viewOffsetY;
                Actor.effects[i].paint(GameCanvas.graphics);
                Actor.effects[i].x = oldX;
                Actor.effects[i].y = oldY;
                Actor.effects[i].advance();
            }
        }
    }
    
    private static void updateEffect(final int effectIndex, final Actor owner) {
        // The effect is moved to the owner's front only when its animation has reached the last
        // frame.
        if (Actor.effects[effectIndex].isLastFrame()) {
            Actor.effects[effectIndex].x = owner.getLeftEdge() + (owner.stats[8] / 3 >> 8) * GameCanvas.cos(owner.dirAngle >> 8);
            Actor.effects[effectIndex].y = owner.getTopEdge() + (owner.stats[8] / 3 >> 8) * GameCanvas.sin(owner.dirAngle >> 8);
        }
    }
    
    private static void deactivateEffect(final int effectIndex) {
        Actor.activeMask &= ~(1 << effectIndex);
    }
    
    public final int getAnimFrame() {
        return this.animator.animIndex;
    }
    
    public final void setAnimFrame(final int index) {
        this.animator.setAnimation(index);
    }
    
    public final boolean isAnimating() {
        return this.animator.isLastFrame();
    }
}

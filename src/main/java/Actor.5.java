import javax.microedition.lcdui.Graphics;

// A unit on the map: attribute arrays, fixed-point position, path targets and
// animation state.
final class Actor {

    // Position in 8.8 fixed point.
    int posX;
    int posY;
    int velX;
    int velY;
    // Status bits.
    int flags;

    // When set, the health bar is drawn.
    boolean attacking = false;

    // Packed shape reference: the low byte selects the shape table, the next byte the entry; -1 for none.
    int aimIndex;
    // The health bar is hidden while this is negative.
    int cooldown;

    // Per-actor attribute bytes.
    final byte[] state;
    // Per-actor 16-bit values: 0 = health, 1 = maximum health, 4 and 5 = extent along x and y.
    final short[] stats;
    int tag;
    static boolean enabledFlag;
    static boolean flagC;
    static byte lastAction = -1;
    public boolean active = false;
    // Movement speed; widens the arrival margin.
    int speed;
    // Position the actor is heading for (8.8 fixed point).
    private int targetX;
    private int targetY;
    // Intermediate corner waypoint.
    private int waypointX, waypointY;
    private Actor target;
    // Reset whenever the behaviour state changes.
    int stateTimer;
    private int charge;
    Actor firstNode;
    Actor next;
    static short[][] frameTable;
    static short[][] chaseSpeeds;
    // Signed step per direction, indexed by state[1].
    public static short[] dirDeltas;

    // Animation player that draws this actor.
    private final SpritePlayer animator;

    // Colours cycled for the ring drawn around type 11 actors.
    public static int palette[];

    public static byte[] animBytes;

    public static short[] shortBuffer;

    public static final int[] envelopes = new int[3];
    public static int counter = 0;

    // Draws the actor with its overlays (ring, health bar, markers) and advances its animation.
    public final void draw() {
        int rx = posX;
        int x = posY;
        Graphics g = GameCanvas.graphics;
        if (!GameCanvas.isVisible(this)) return;
        if (state[0] == 5 && GameCanvas.hideSpirits) return;

        int sx = (rx >> 8) + GameCanvas.cameraX;
        int sy = (x >> 8) + GameCanvas.cameraY;
        // Adding the position makes neighbouring actors bob out of step. The + binds before & 255,
        // so the whole sum wraps. For a sum of 3, gs is 768 and idx is 48.
        final int gs = (int)(GameCanvas.frameCounter + sx - GameCanvas.cameraX + sy - GameCanvas.cameraY & 255) << 8 ;
        final int mask = 255;
        final int idx = (gs / 16) & mask;

        final int st = GameCanvas.sin(idx);
        final int bs = st * 3;
        final int bi = bs >> 8;
        final int sh = bi;

        // Type 11 actors draw a ring around their shape and, where set, a slot icon above it.
        if (state[0] == 11 && (flags & 2048) == 0
                && aimIndex != -1) {
            // Each shape entry is 6 shorts. Entry +4 packs a signed x offset (low byte) and y
            // offset (high byte). Entry +5 packs the width (low byte) and height (high byte).
            short[] s21 = GameCanvas.shapes[(aimIndex & 0xFF)];
            int i38 = (aimIndex >> 8)
                    & 0xFF;
            g.setColor(palette[((int) GameCanvas.frameCounter >> 2) % palette.length]);

            byte type = (byte) s21[(i38 * 6) + 3];
            g.drawArc(sx + (byte) s21[(i38 * 6) + 4],
                    sy + (s21[(i38 * 6) + 4] >> 8),
                    (s21[(i38 * 6) + 5] & 0xFF),
                    (s21[(i38 * 6) + 5] >>> 8), 0, 360);
            // A second arc one pixel larger on every side thickens the ring.
            g.drawArc(sx + (byte) s21[(i38 * 6) + 4] - 1,
                    sy + (s21[(i38 * 6) + 4] >> 8) - 1,
                    (s21[(i38 * 6) + 5] & 0xFF) + 2,
                    (s21[(i38 * 6) + 5] >>> 8) + 2, 0, 360);

            // The low nibble of type selects the icon kind and the high nibble a slot. slotTable
            // holds 10 values per slot.
            if ((type & 15) == 2 && GameCanvas.slotTable[(((type >>> 4) & 15) * 10) + 5] == -1) {
                GameCanvas.sprites[1].drawFrame(g, 5, 0, sx
                                + (byte) s21[(i38 *
                                6) + 4] + (s21[(i38 * 6) + 5] & 255) / 2,
                        (sy + (s21[(i38 * 6) + 4] >> 8)) - sh, 0, 0, 0);
            } else if ((type & 15) != 0) {
                GameCanvas.sprites[1].drawFrame(g, GameCanvas.slotFrames[((type & 15) * 8) + 7], 0, sx + (byte) s21[(i38 * 6) + 4] + (s21[(i38 * 6) + 5] & 255) / 2,
                        (sy + (s21[(i38 * 6) + 4] >> 8)) - sh,
                        0, 0, 0);
            }

            // Only shapes of type 0 go on to draw the actor itself.
            if (type != 0) {
                return;
            }
        }

        if (state[0] != 9 && state[0] != 5 && GameCanvas.showHealth) {
            if (GameCanvas.showLabels && state[0] == 10 ) {
                // Drawn into the shadow buffer with scroll coordinates, not camera coordinates.
                GameCanvas.sprites[20].paintFrame(GameCanvas.shadowGraphics, 0, (posX >> 8) - GameCanvas.scrollX - GameCanvas.scrollOffsetX, ((posY >> 8) - GameCanvas.scrollY - GameCanvas.scrollOffsetY) + 5, 0, 0, 0);
            }
        }
        if (state[0] == 2) sy -=  sh + 4;
        if (state[0] == 5 && GameCanvas.animating) {
            int clip = animator.animIndex;
            // Rounds down to the start of the 35-animation block, e.g. 73 becomes 70.
            animator.setAnimation((clip/ 35) * 35);
        }

        animator.x = sx;
        animator.y = sy;
        animator.paint(GameCanvas.graphics);

        // Health bar above the actor.
        if (cooldown >= 0 && attacking && stats[0] > 0 && !isHidden()) {
            // The fill scales to 29 px: 50 of 100 health gives 14. It sits one pixel inside the 31
            // px outline. stats[1] must be positive.
            int hsx = (29 * stats[0]) / stats[1];
            GameCanvas.graphics.setColor(0xffffff);
            GameCanvas.drawBar(g, sx - 15, sy, 31, 4);
            GameCanvas.graphics.setColor(0xff0000);
            GameCanvas.drawBar(g, sx - 15 + 1, sy + 1, hsx, 2);
        }

        if (isSilenced()) {
            GameCanvas.sprites[3].drawFrame(GameCanvas.graphics, animator
                    .animIndex % 16, 0, sx,
                    sy, 0, 0, 0);
        }

        // Marker at the current frame's anchor point, shown on sync ticks.
        if (state[0] == 4 && ((flags & 24) == 24) &&
                (GameCanvas.syncTick == GameCanvas.frameCounter ||
                        GameCanvas.syncTick == GameCanvas.frameCounter + 1)) {
            // Frame data has 5 source bytes per entry. The pixel entry's bytes 1 and 2 give the
            // anchor offset.
            int mc = animator.frameSet.sourceBytes[animator.frameSet.frameBase[ animator.animIndex ]*5] & 255;
            int x1 = sx + animator.frameSet.pixelBytes[animator.frameSet.frameStarts[mc] * 4 + 1];
            int y1 = sy + animator.frameSet.pixelBytes[animator.frameSet.frameStarts[mc] * 4 + 2];

            GameCanvas.sprites[2].paintFrame(GameCanvas.graphics, 382 + (state[1] / 2), x1,
                   y1, 0, 0, 0);
        }

        if (state[0] == 6 || state[0] == 7 || state[0] == 4) {
            int cs = GameCanvas.frameWords[0][((int) (state[14])) * 3
                    + 2];
            int id = -1;
            if (cs == 158 || cs == 165) {
                id = state[1];
                int time = 0;
                // Behaviour 7 cycles four frames; otherwise a still frame from the set 16 further
                // on.
                if (state[6] == 7) {
                    time = (int) GameCanvas.frameCounter;
                    time %= 4;
                } else {
                    id += 16;
                }
                GameCanvas.sprites[23].drawFrame(GameCanvas.graphics, id,
                        time, sx, sy, 0, 0, 0);
            }

            if (state[13] >= 0) {
                byte idIn = state[1];
                Sprite spr = GameCanvas.sprites[(stats[0] <= 0) ? 21 : 23];

                    if (spr != null) {
                        // Restarts the overlay once it reaches the frame count. Below, it advances
                        // only on odd frame counts, i.e. every other frame. A negative state[13]
                        // disables it.
                        if (state[13] >= spr.getFlag(idIn)) {
                            state[13] = 0;
                        }
                        spr.drawFrame(GameCanvas.graphics, idIn, state[13], sx,
                                sy, 0, 0,
                                0);
                        state[13] += (GameCanvas.frameCounter & 1);
                    }
            }

            // Squad members show their slot number above them.
            if (GameCanvas.squadMode && state[2] >= 0) {
                byte i25 = 0;
                // The actor must be in squad, or the scan runs off the array. Only the first three
                // slots are numbered, from 1.
                while (GameCanvas.squad[i25] != this) {
                    i25++;
                }
                if (i25 < 3) {
                    GameCanvas.sprites[24].paintFrame(g, i25 + 1, sx, sy - 10, 0, 0, 0);
                }
            }
        }
        if (state[0] == 3) {
            // Uses the map position without the camera offset.
            GameCanvas.sprites[17].drawFrameSimple(g, 0, posX >> 8,
                    posY >> 8, flags);
        }

        if (state[0] == 5 || state[0] == 9) {
            if ((flags & 24) != 0)  {
                // Animation to restart once the current one has played through:
                // by direction or heading, or the attack/idle set, offset for type 9.
                int animId = 0;
                if ((flags & 2) == 2) {
                    animId = getDirection() * 35;
                } else  animId = (state[1] >> 2) * 13;
                if ((flags & 8) == 8) {
                    animId = (state[0] == 5 ? attackFrame() : idleFrame());
                }

                // Type 9 uses a later block, e.g. state[12] of 1 adds 192.
                if (state[0] == 9) animId += 140 + 52 * state[12];

                int duration;
                // Stepped by hand so the chosen animation restarts once the last frame has played.
                // A zero duration or a negative frameTick stops it.
                if (animator.frameSet != null && animator.frameTick >= 0
                        && (duration = animator.frameSet.getFrameDuration(animator.animIndex, animator.frame)) != 0) {
                    animator.frameTick++;
                    if (duration <= animator.frameTick) {
                        animator.frameTick = 0;
                        animator.frame++;
                        if (animator.frame >= animator.frameSet.getFlag(animator.animIndex)) {
                            animator.frame = 0;
                            animator.setAnimation(animId);
                        }
                    }
                }

            } else animator.advance();
        } else {
            animator.advance();
        }
    }

    // Draws four arrowheads pointing at the actor. The colour follows health unless
    // one is given; the distance from the centre shrinks as index grows.
    public final void drawSelectionMarker(int color, int unused, int index) {
        int cx = getLeftEdge() >> 8;
        int cy = getTopEdge() >> 8;
        int sx = cx + GameCanvas.cameraX;
        int sy = cy + GameCanvas.cameraY;
        Graphics g = GameCanvas.graphics;
        // A negative colour means health colouring. With maximum 100, 25 health gives (255, 63, 0)
        // and 75 gives (192, 255, 0). Full health stops at (128, 255, 0).
        if (color >= 0) {
            g.setColor(color);
        } else if (stats[0] <= 0) {
            g.setColor(0);
        } else if (stats[0] < stats[1] / 2) {
            g.setColor(255, (stats[0] * 255) / stats[1], 0);
        } else {
            g.setColor(255 - (((stats[0] - (stats[1] / 2)) * 255) / stats[1]), 255, 0);
        }
        // Index 0 gives 150 px, 1 gives 75, 4 gives 30, and anything above 12 gives 12.
        int h = (index > 12) ? 12 : 300 / ((index + 1) << 1);

        // Each arrowhead is four lines of 7, 5, 3 and 1 px, its tip toward the centre.
        GameCanvas.drawLine(g, sx - h, sy - 3, sx - h, sy + 3);
        GameCanvas.drawLine(g, sx - h + 1, sy - 2, sx - h + 1, sy + 2);
        GameCanvas.drawLine(g, sx - h + 2, sy - 1, sx - h + 2, sy + 1);
        GameCanvas.drawLine(g, sx - h + 3, sy, sx - h + 3, sy);

        GameCanvas.drawLine(g, sx + h, sy - 3, sx + h, sy + 3);
        GameCanvas.drawLine(g, sx + h - 1, sy - 2, sx + h - 1, sy + 2);
        GameCanvas.drawLine(g, sx + h - 2, sy - 1, sx + h - 2, sy + 1);
        GameCanvas.drawLine(g, sx + h - 3, sy, sx + h - 3, sy);

        GameCanvas.drawLine(g, sx - 3, sy - h, sx + 3, sy - h);
        GameCanvas.drawLine(g, sx - 2, sy - h + 1, sx + 2, sy - h + 1);
        GameCanvas.drawLine(g, sx - 1, sy - h + 2, sx + 1, sy - h + 2);
        GameCanvas.drawLine(g, sx, sy - h + 3, sx, sy - h + 3);

        GameCanvas.drawLine(g, sx - 3, sy + h, sx + 3, sy + h);
        GameCanvas.drawLine(g, sx - 2, sy + h - 1, sx + 2, sy + h - 1);
        GameCanvas.drawLine(g, sx - 1, sy + h - 2, sx + 1, sy + h - 2);
        GameCanvas.drawLine(g, sx, sy + h - 3, sx, sy + h - 3);
    }

    // Draws corner brackets around the actor, tinted by index.
    public final void drawCornerMarkers(int unused, int index) {
        int cx = getLeftEdge() >> 8;
        int cy = getTopEdge() >> 8;
        int sx = cx + GameCanvas.cameraX;
        int sy = cy + GameCanvas.cameraY;
        Graphics g;
        (g = GameCanvas.graphics).setColor((index * 10) & 0xff, 255, (index * 10) & 0xff);

        // Brackets sit 12 px from the centre with 6 px arms.
        GameCanvas.drawLine(g, sx - 12, sy - 12, sx - 6, sy - 12);
        GameCanvas.drawLine(g, sx - 12, sy - 12, sx - 12, sy - 6);

        GameCanvas.drawLine(g, sx - 12, sy + 12, sx - 6, sy + 12);
        GameCanvas.drawLine(g, sx - 12, sy + 12, sx - 12, sy + 6);

        GameCanvas.drawLine(g, sx + 12, sy - 12, sx + 6, sy - 12);
        GameCanvas.drawLine(g, sx + 12, sy - 12, sx + 12, sy - 6);

        GameCanvas.drawLine(g, sx + 12, sy + 12, sx + 6, sy + 12);
        GameCanvas.drawLine(g, sx + 12, sy + 12, sx + 12, sy + 6);
    }

    // Draws the animated icon at the actor's position; skipped while hidden or when flag bit 0x20000 is set.
    public final void drawStatusIcon() {
        if (isHidden()) {
            return;
        }
        animator.x = posX;
        animator.y = posY;
        int sx = posX >> 8;
        int sy = posY >> 8;
        int ox = sx + GameCanvas.cameraX;
        int oy = sy + GameCanvas.cameraY;
        if ((flags & 0x20000) != 0) {
            return;
        }
        // The frame follows the frame counter, wrapped to animation 0's frame count.
        GameCanvas.sprites[1].drawFrame(GameCanvas.graphics, 0,
                ((int) GameCanvas.frameCounter & 255) % GameCanvas.sprites[1].getFlag(0), ox, oy, 0, 0, 0);
    }

    // True while the animator uses sprite set 15.
    public final boolean isHidden() {
        return animator.frameSet != null && animator.frameSet == GameCanvas.sprites[15];
    }

    /**
     * state[6] holds the behaviour and state[7] the previous one. Target, timer and charge reset
     * only on a real change. The path steps below run on every call.
     */
    public final void setState(byte newState, Actor target) {
        if (state[6] != newState) {
            state[7] = state[6];
            state[6] = newState;
            this.target = target;
            stateTimer = 0;
            charge = 0;
        }
        if (state[6] == 0 && (flags & 3) != 3) {
            snapToNearestPath();
        }
        // Tries the direction-filtered search first, then any direction. If both fail, command 2
        // is issued and the type becomes 6.
        if (state[6] == 10 && !seekNearestPath(true) && !seekNearestPath(false)) {
            processCommand(2, null);
            state[0] = 6;
        }
    }

    private int alignedX() {
        // Rounds the pixel position down to a grid multiple and returns it in 8.8. With gridSize
        // 16, posX 0x2580 (37 px) gives 0x2000.
        return (posX >> 8) / GameCanvas.gridSize * GameCanvas.gridSize << 8;
    }

    private int alignedY() {
        return (posY >> 8) / GameCanvas.gridSize * GameCanvas.gridSize << 8;
    }

    public static int getTileOriginX(int region, int i) {
        return GameCanvas.nodeTable[region][i * 5] << 8;
    }

    public static int getTileOriginY(int region, int i) {
        return GameCanvas.nodeTable[region][i * 5 + 1] << 8;
    }

    // Each node takes 5 shorts: X, Y, then two words holding packed bytes;
    // returns byte byteIndex of those two words.
    private static byte getTileByte(int tileTier, int nodeIndex, int byteIndex) {
        if (byteIndex < 2) {
            // Bytes 0 and 1 come from the third short of the node, bytes 2 and 3 from the fourth,
            // low byte first.
            return (byte) (GameCanvas.nodeTable[tileTier][nodeIndex * 5 + 2] >>> (byteIndex << 3));
        } else {
            return (byte) (GameCanvas.nodeTable[tileTier][nodeIndex * 5 + 3] >>> ((byteIndex - 2) << 3));
        }
    }

    public final void setTile(int region, int i) {
        // Node coordinates are relative to the current grid cell. The index and region are stored
        // as bytes, so values above 127 read back negative.
        targetX = getTileOriginX(region, i) + alignedX();
        targetY = getTileOriginY(region, i) + alignedY();
        state[4] = (byte)i;
        state[5] = (byte)region;
    }

    /**
     * Picks the node with the least Manhattan distance from the actor's offset within its grid
     * cell. A non-null node list needs at least one node.
     */
    private void snapToNearestPath() {
        int tileX = (posX - alignedX()) >> 8;
        int tileY = (posY - alignedY()) >> 8;
        // Checks the cell index before regionAt and the table lookups use it.
        if (GameCanvas.indexAt(posX, posY) < 0 ||
                GameCanvas.indexAt(posX, posY) >= GameCanvas.cellTable.length) {
            return;
        }
        int region = GameCanvas.regionAt(posX, posY);
        int bestIndex = -1;
        int bestDist = 0x0FFFFFFF;
        if (GameCanvas.nodeTable[region] == null) {
            return;
        }
        short[] tile = GameCanvas.nodeTable[region];
        for (int i = 0; i < tile.length / 5; i++) {
            int dx = tile[i * 5] - tileX;
            int dy = tile[i * 5 + 1] - tileY;
            int dist = Math.abs(dx) + Math.abs(dy);
            if (dist < bestDist) {
                bestDist = dist;
                bestIndex = i;
            }
        }
        setTile(region, bestIndex);
    }

    public static int getPathX(int t, int i) {
        return GameCanvas.zoneTable[t][i * 7] << 8;
    }

    public static int getPathY(int t, int i) {
        return GameCanvas.zoneTable[t][i * 7 + 1] << 8;
    }

    public static short getPathValue(int t, int i, int which) {
        int v = 0;
        switch (which) {
            case 0:
                // Each waypoint is 7 ints. Ints 5 and 6 each hold two signed 16-bit values, the
                // high half first.
                v = GameCanvas.zoneTable[t][i * 7 + 5] >> 16;
                break;
            case 1:
                v = (short) GameCanvas.zoneTable[t][i * 7 + 5];
                break;
            case 2:
                v = GameCanvas.zoneTable[t][i * 7 + 6] >> 16;
                break;
            case 3:
                v = (short) GameCanvas.zoneTable[t][i * 7 + 6];
                break;
        }
        return (short) v;
    }

    public static int computePathX(int t, int i, int perpDir, int scaleParam) {
        int px = getPathX(t, i);
        switch (perpDir) {
            case 0:
                // Ints 3 and 4 of a waypoint each pack four bytes biased by 128, in steps of 12
                // pixels. Byte 130 gives +24 px, i.e. 24 << 8. Half the extent is added along the
                // chosen side: side 0 is +x, 2 is -x, 1 is -y, 3 is +y.
                px += ((int) ((GameCanvas.zoneTable[t][i * 7 + 3] >>> 24) - 128)) * 12 << 8;
                px += (scaleParam >> 1) << 8;
                break;
            case 1:
                px += ((int) ((GameCanvas.zoneTable[t][i * 7 + 4] >>> 24) - 128)) * 12 << 8;
                break;
            case 2:
                px += ((int) (((GameCanvas.zoneTable[t][i * 7 + 3] >>> 8) & 0xFF) - 128)) * 12 << 8;
                px -= (scaleParam >> 1) << 8;
                break;
            case 3:
                px += ((int) (((GameCanvas.zoneTable[t][i * 7 + 4] >>> 8) & 0xFF) - 128)) * 12 << 8;
                break;
        }
        return px;
    }

    public static int computePathY(int t, int i, int perpDir, int scaleParam) {
        int py = getPathY(t, i);
        switch (perpDir) {
            case 0:
                py += ((int) (((GameCanvas.zoneTable[t][i * 7 + 3] >>> 16) & 0xFF) - 128)) * 12 << 8;
                break;
            case 1:
                py += ((int) (((GameCanvas.zoneTable[t][i * 7 + 4] >>> 16) & 0xFF) - 128)) * 12 << 8;
                py -= (scaleParam >> 1) << 8;
                break;
            case 2:
                py += ((int) ((GameCanvas.zoneTable[t][i * 7 + 3] & 0xFF) - 128)) * 12 << 8;
                break;
            case 3:
                py += ((int) ((GameCanvas.zoneTable[t][i * 7 + 4] & 0xFF) - 128)) * 12 << 8;
                py += (scaleParam >> 1) << 8;
                break;
        }
        return py;
    }

    public final void setPositionFromTile(int t, int i, int perpDir) {
        // Extents are 8.8, so >> 8 passes whole pixels.
        posX = computePathX(t, i, perpDir, stats[4] >> 8);
        posY = computePathY(t, i, perpDir, stats[5] >> 8);
    }

    public final void setPositionNegated(int tx, int ty) {
        posX = GameCanvas.tileX(-tx, -ty);
        posY = GameCanvas.tileY(-tx, -ty);
    }

    public final void updateWaypoint(int t, int i, int perpDir) {
        if (state[1] == state[15]) {
            waypointX = -1;
            waypointY = -1;
            state[3] = 0;
        } else {
            int ex;
            int ey;
            if (t < 0) {
                ex = GameCanvas.tileX(-t, -i);
                ey = GameCanvas.tileY(-t, -i);
            } else {
                ex = getPathX(t, i);
                ey = getPathY(t, i);
            }
            // Offsets are 90% and 25% of the extent, e.g. stats[4] of 0x1400 (20 px) gives 0x1200
            // (18 px) and 0x500 (5 px). Squad members always use the larger one.
            int largeHalfW = stats[4] * 9 / 10;
            int smallHalfW = stats[4] / 4;
            int largeHalfH = stats[5] * 9 / 10;
            int smallHalfH = stats[5] / 4;
            if (GameCanvas.squadMode && state[2] >= 0) {
                smallHalfW = largeHalfW;
                smallHalfH = largeHalfH;
            }
            // The large offset and state[3] = -1 apply when the heading is one quarter below the
            // facing, mod 16 (facing 0 with heading 12, 4 with 0, and so on). Otherwise state[3]
            // is 1. Any other facing leaves the waypoint unchanged.
            switch (state[1]) {
                case 0:
                    if (state[15] == 12) {
                        waypointX = ex - largeHalfW;
                        state[3] = -1;
                    } else {
                        waypointX = ex - smallHalfW;
                        state[3] = 1;
                    }
                    waypointY = ey;
                    break;
                case 4:
                    waypointX = ex;
                    if (state[15] == 0) {
                        waypointY = ey + largeHalfH;
                        state[3] = -1;
                    } else {
                        waypointY = ey + smallHalfH;
                        state[3] = 1;
                    }
                    break;
                case 8:
                    if (state[15] == 4) {
                        waypointX = ex + largeHalfW;
                        state[3] = -1;
                    } else {
                        waypointX = ex + smallHalfW;
                        state[3] = 1;
                    }
                    waypointY = ey;
                    break;
                case 12:
                    waypointX = ex;
                    if (state[15] == 8) {
                        waypointY = ey - largeHalfH;
                        state[3] = -1;
                    } else {
                        waypointY = ey - smallHalfH;
                        state[3] = 1;
                    }
                    break;
            }
        }
        // A negative t means a tile position given as a negated pair. Only the path case records
        // state[4] and state[5].
        if (t < 0) {
            targetX = GameCanvas.tileX(-t, -i);
            targetY = GameCanvas.tileY(-t, -i);
        } else {
            targetX = computePathX(t, i, perpDir, stats[4] >> 8);
            targetY = computePathY(t, i, perpDir, stats[5] >> 8);
            state[4] = (byte)i;
            state[5] = (byte)t;
        }
    }

    private boolean seekNearestPath(boolean preferForward) {
        int tileX = posX >> 8;
        int tileY = posY >> 8;
        int cur = GameCanvas.indexAt(posX, posY);
        int bestT = -1;
        int bestI = -1;
        int bestDist = 0x0FFFFFFF;
        int neighborT = cur;
        // Offsets to the cell on the right, the row above, the cell on the left and the row below.
        // The loop first scans the current cell itself, then each neighbour, which is set at the
        // end of the previous pass.
        int[] neighborOff = new int[] {1, -GameCanvas.rowStride, -1, GameCanvas.rowStride};
        for (int src = 0; src < 5; src++) {
            // Odd passes are the left and right neighbours, which are only taken on the same row
            // so a cell at a row's edge doesn't wrap into the next row. Even passes rely on the
            // 0..mapSize bounds check below.
            if ((src & 1) == 0 ||
                    cur / GameCanvas.rowStride == neighborT / GameCanvas.rowStride) {
                if (neighborT >= 0 && neighborT < GameCanvas.mapSize && GameCanvas.zoneTable[neighborT] != null) {
                    int[] waypoints = GameCanvas.zoneTable[neighborT];
                    int k = 0;
                    for (int i = 0; i < waypoints.length; i += 7) {
                        int wx = waypoints[i];
                        int wy = waypoints[i + 1];
                        int dx = wx - tileX;
                        int dy = wy - tileY;

                        // When asked to, only take waypoints whose offset signs match
                        // the sign of the current direction's step.
                        if (preferForward) {
                            int xDir = dx >= 0 ? 1 : -1;
                            int axisSign = dirDeltas[state[1]] >= 0 ? 1 : -1;
                            if (xDir != axisSign) { k++; continue; }
                            int yDir = dy >= 0 ? 1 : -1;
                            if (yDir != (dirDeltas[state[1]] >= 0 ? 1 : -1)) { k++; continue; }
                        }
                        int dist = Math.abs(dx) + Math.abs(dy);
                        if (dist < bestDist) {
                            bestDist = dist;
                            bestI = k;
                            bestT = neighborT;
                        }
                        k++;
                    }
                }
            }
            if (src < 4) neighborT = cur + neighborOff[src];
        }
        // Distances are in whole pixels, since tileX, tileY and the waypoint coordinates are not
        // fixed point.
        if (bestDist > 300 || bestI == -1) {
            return false;
        }
        targetX = getPathX(bestT, bestI);
        targetY = getPathY(bestT, bestI);
        state[4] = (byte)bestI;
        state[5] = (byte)bestT;
        int dx = targetX - posX;
        int dy = targetY - posY;
        // The dominant axis picks the heading: 0 for +x, 8 for -x, 12 for +y (dy of 0 counts as
        // +y), 4 for -y.
        if (Math.abs(dx) > Math.abs(dy)) {
            state[15] = (dx > 0) ? (byte)0 : 8;
        } else {
            state[15] = (dy >= 0) ? (byte)12 : 4;
        }
        // state[1] is set to the new heading for the call, so updateWaypoint sees facing equal to
        // heading and sets no corner waypoint. It is restored afterwards.
        byte savedDir = state[1];
        state[1] = state[15];
        if ((state[15] & 3) > 2) {
            // For a heading of 0, 4, 8 or 12 the side index is 3, 2, 1 or 0 in that order.
            updateWaypoint(bestT, bestI, 3 - ((((state[15] + 4) & ~3) >> 2)));
        } else {
            updateWaypoint(bestT, bestI, 3 - (((state[15] & ~3) >> 2)));
        }
        state[1] = savedDir;
        return true;
    }

    private boolean isNearTarget() {
        // Worked example: speed 6 at zoom 2 gives 6, so the margin is 1200 (about 4.7 px in 8.8).
        // The *12/12 leaves the value unchanged. zoom must be nonzero.
        int threshold = Math.max(2, (speed << 1) / GameCanvas.zoom);
        int margin = threshold * 200 * 12 / 12;
        if (state[6] == 2 || state[6] == 3) {
            // Adding 1 and clearing the low two bits rounds the facing to the nearest quarter,
            // e.g. 3 to 4 and 15 to 0. States 2 and 3 arrive once the target is passed along that
            // axis; others need a square around the target.
            switch ((state[1] + 1) & 15 & ~3) {
                case 0:
                    if (posX > targetX - margin) return true;
                    break;
                case 4:
                    if (posY < targetY + margin) return true;
                    break;
                case 8:
                    if (posX < targetX + margin) return true;
                    break;
                case 12:
                    if (posY > targetY - margin) return true;
                    break;
            }
        } else if (posX > targetX - margin && posX < targetX + margin &&
                posY > targetY - margin && posY < targetY + margin) {
            return true;
        }
        return false;
    }

    private boolean isOutOfRange() {
        if (GameCanvas.squadMode) {
            if (state[16] < GameCanvas.pathData[state[2]].length) {
                int t = GameCanvas.pathData[state[2]][state[16] + 1];
                int i = GameCanvas.pathData[state[2]][state[16] + 2];
                // The value at state[16] + 2 is the zone and the one at +1 the waypoint. 8192 is
                // 32 px, so the test box is 64 px square around the waypoint.
                int x1 = getPathX(i, t) - 8192;
                int y1 = getPathY(i, t) - 8192;
                return overlapsRect(x1, y1, x1 + 16384, y1 + 16384);
            }
            return true;
        }

        // At zoom 2 this is 200, under one pixel in 8.8.
        int range = 400 / GameCanvas.zoom * 12 / 12;

        switch ((state[15] + 1) & 0xF & ~0x3) { // &~3 rounds to one of the four directions
            case 0:
                if (posX > targetX - range) return true;
                break;
            case 4:
                if (posY < targetY + range) return true;
                break;
            case 8:
                if (posX < targetX + range) return true;
                break;
            case 12:
                if (posY > targetY - range) return true;
                break;
        }
        return false;
    }


}

/*
 * Handles enemy spawning, target picking and the motion of shots and short effects for a
 * tile-based game drawn on a MIDP canvas. All state is static: actors sit in linked lists whose
 * heads are kept in layers, per-cell tables describe spawn points, and two flat int arrays hold
 * fixed-size slots for shots and effects. updateTimers counts down timers and, when they run out,
 * calls trySpawnPatrol and trySpawnAttacker, which pick a spot near the neighbour cells, take an
 * actor from obtainActor and set it up (patrols through configureUnit). spawnCellObjects rebuilds
 * key, bridge and door actors for a cell, using a marker bit so entries whose actor still lives
 * are skipped. findTarget chooses what a shooter aims at, addMovingUnit and addEffect fill slots,
 * and updateUnits advances and retires them.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Passed to setTimer on every attacker that trySpawnAttacker places.
     */
    static int blastScale;
    private static int[] colorBuffer;
    private static byte[] mapData;
    private static byte[] mapData2;
    private static byte[] tileData;
    private static byte[] mapData3;
    /**
     * Entry 2, times 12, is the largest distance a patrol path node may be from the player or the
     * fixed point and still be used.
     */
    private static int[] maxDistances;
    static byte[] assetBytes;
    static short[] widths;
    static short[] heights;
    private static short[] cellTable;
    private static String label;
    private static int[] valueTable;
    static int mode;
    static boolean soundOn;
    private static Sprite activeSprite;
    private static int screenW;
    private static int screenH;
    static byte[] keyStates;
    private static long elapsedTicks2;
    static int[][] hitboxes;
    private static short[][] exitPoints;
    private static short[][] doorData;
    private static short[][] keyTiles;
    private static short[][] bridgeSlots;
    static short[][] pathData;
    static byte[][] animFrames;
    static Sprite[] sprites;
    static Actor player;
    static Actor bossUnit;
    static int currentLevel;
    /**
     * Read as a percentage: aggression * tileData.length / 100 picks the tileData threshold in
     * configureUnit.
     */
    private static byte aggression;
    static int currentTile;
    private static int[] neighborValues;
    private static int[] neighborIds;
    static boolean hasFixedStart;
    /**
     * Indexed by the low four bits of a bridge entry's cell word; a zero entry keeps that bridge
     * from spawning.
     */
    private static final byte[] collisionMask;
    private static boolean fireHeld;
    /**
     * Heads of singly linked actor lists chained through next; indexes 0 to 3 are walked here,
     * with units on 3 and targets also on 2.
     */
    static final Actor[] layers;
    /**
     * budgets[2] and budgets[3] are subtracted from bandStart and bandEnd to decide whether
     * another patrol or attacker may spawn, and serve as divisors in the boost ratio.
     */
    private static int[] budgets;
    /**
     * counts2[0] and counts2[1] are turned into percentages of budgets[2] and budgets[3] and
     * compared with bandBase to decide boosted spawns.
     */
    private static int[] counts2;
    /**
     * Used as the patrol spawn countdown by updateTimers.
     */
    private static int playerY;
    /**
     * Used as the attacker spawn countdown; it only resets while fireHeld is set.
     */
    private static int playerVx;
    /**
     * Swings from +mapData3[level]*1000 down to the negative of that value and jumps back, so it
     * is positive for the first half of each cycle; boosted spawns need it positive.
     */
    private static int playerVy;
    private static int bandStart;
    private static int bandEnd;
    private static int bandBase;
    private static short[] spawnTable;
    /**
     * Counts configureUnit calls that reach tier selection; from the 20th call on the tier stays
     * 0.
     */
    private static int bulletCount;
    /**
     * Six ints per shot: x, y, vx, vy, the parent's attrs[3] and an age; x of -1 marks a free
     * slot.
     */
    private static final int[] bulletX;
    /**
     * Owner of each shot slot, indexed by slot offset / 6.
     */
    private static final Actor[] entityObjects;
    /**
     * Four ints per effect: x, y, type and age; x of -1 marks a free slot.
     */
    private static final int[] bulletY;
    static int cameraBaseX;
    static int cameraBaseY;
    static int cameraX;
    static int cameraY;

    // Tests on which side of one of sixteen direction lines the target lies, seen from the source.
    private static boolean isInSector(Actor from, Actor to, int row) {
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        // Rows 0, 4, 8 and 12 test the sign of dx or dy, the others compare dy with dx scaled by
        // 2, 1 or one half; for example row 2 from (0,0) to (5,3) gives 3 < 5, so true. A row
        // outside 0 to 15 yields false.
        switch (row) {
            case 0: if (dx > 0) return true; break;
            case 1: if (dy < dx * 2) return true; break;
            case 2: if (dy < dx) return true; break;
            case 3: if ((dy << 1) < dx) return true; break;
            case 4: if(dy < 0) return true;
            case 5: if ((dy << 1) < (-dx)) return true; break;
            case 6: if (dy < (-dx)) return true; break;
            case 7: if (dy < dx * -2) return true; break;
            case 8: if (dx < 0) return true; break;
            case 9: if (dy > dx * 2) return true; break;
            case 10: if (dy > dx) return true; break;
            case 11: if ((dy << 1) > dx) return true; break;
            case 12: if(dy > 0) return true; break;
            case 13: if ((dy << 1) > (-dx)) return true; break;
            case 14: if (dy > (-dx)) return true; break;
            case 15: if (dy > 2 * (-dx)) return true; break;
        }
        return false;
    }

    /**
     * Returns the best live candidate from layer 2, else from layer 3, else possibly bossUnit;
     * maxDist is both the exclusive upper bound and the starting best distance, and distances are
     * measured from each candidate to the player, not to from.
     */
    private static Actor findTarget(Actor from, int layer, int maxDist) {
        Actor best = null;
        int bestDistSq = maxDist;
        int priority = 0;
        int filterRow;
        byte rowIdx = from.attrs[1];
        // Shooters with attrs[0] == 4 use their own attrs[1] mod 15 as the sector row; all others
        // use the player's direction times 4.
        if (from.attrs[0] == 4) {
            // Side effect: while key 6 is pressed, every such call also sets the player's attrs[5]
            // to 6.
            if (keyStates[6] > 0) {
                player.attrs[5] = 6;
            }
            filterRow = rowIdx % 15;
        } else {
            filterRow = player.getDirection() << 2;
        }
        // Layer 3 is only searched when layer 2 gave no candidate, because the loop returns as
        // soon as best is set.
        for (int l = 2; l != 4; ++l) {
            for (Actor slot = layers[l]; slot != null; slot = slot.next) {
                if (slot.stats[0] > 0 && slot.attrs[0] != 11) {
                    int f = slot.flags;
                    // The player never targets actors whose attrs[6] is 2 or 3 or that carry flag
                    // 0x800000.
                    if (from == player && (slot.attrs[6] == 2 || slot.attrs[6] == 3 || (slot.flags & 0x800000) != 0)) continue;
                    // On level 0, candidates with flag 0x20 are ignored once a best without that
                    // flag exists.
                    if (currentLevel == 0 && (f & 0x20) != 0 && best != null && (best.flags & 0x20) == 0) continue;
                    // once a preferred kind of target was chosen, only candidates that may still outrank it count
                    boolean threat;
                    // priority records the kind already chosen: 1 for attrs[6] above 4, 2 for flag
                    // 0x20 outside level 0, 3 for flag 0x800; higher kinds are never replaced by
                    // lower ones.
                    switch (priority) {
                        case 0: threat = true; break;
                        case 1: threat = slot.attrs[6] > 4 || (f & 0x20) != 0 || (f & 0x800) != 0; break;
                        case 2: threat = (f & 0x20) != 0 || (f & 0x800) != 0; break;
                        case 3: threat = (f & 0x800) != 0; break;
                        default: continue;
                    }
                    if (!threat) continue;
                    int distSq;
                    if (!isInSector(from, slot, filterRow)) continue;
                    // A non-positive distance, such as an actor at the player's spot, is skipped.
                    if ((distSq = slot.distanceTo(player)) <= 0 || distSq >= maxDist) continue;
                    // A candidate is taken when it is closer, when the current best is a flagged
                    // level 0 target, or when it has attrs[6] above 4 and no kind is chosen yet; a
                    // closer candidate of a lower kind still loses through the continue checks
                    // below.
                    if (distSq < bestDistSq || (best != null && (best.flags & 0x20) != 0 && currentLevel == 0)
                            || (slot.attrs[6] > 4 && priority < 1)) {
                        if (currentLevel != 0 && ((f & 0x20) != 0)) {
                            if (priority > 2 || distSq > bestDistSq) continue;
                            priority = 2;
                        } else if ((f & 0x800) != 0) {
                            if (priority > 3 || distSq > bestDistSq) continue;
                            priority = 3;
                        } else if (slot.attrs[6] > 4) {
                            if (priority > 1 || distSq > bestDistSq) continue;
                            priority = 1;
                        }
                        bestDistSq = distSq;
                        best = slot;
                    }
                }
            }
            if (best != null) return best;
        }
        // best is always null here, since each layer pass returns once it is set, so the boss is
        // returned whenever it is alive and inside the sector.
        if (bossUnit != null && bossUnit.stats[0] > 0 && isInSector(from, bossUnit, filterRow)
                && (best == null || best.distanceTo(player) > bossUnit.distanceTo(player))) {
            return bossUnit;
        }
        return best;
    }

    /**
     * Each call lowers every countdown by 100, so a reset value of 1000 to 1500 lasts about 10 to
     * 15 calls.
     */
    private static void updateTimers() {
        playerY = playerY - 100;
        if (playerY <= 0) {
            // The loop body runs once; a true result only ends it early.
            for (int i = 0; i < 1; i++) if (trySpawnPatrol()) break;
            playerY = 1000 + randomRange(0, 500);
        }
        playerVx = playerVx - 100;
        // While fire is not held the attacker countdown keeps falling below zero and fires on the
        // first call after fire is held again.
        if (playerVx <= 0 && fireHeld) {
            for (int i = 0; i < 1; i++) if (trySpawnAttacker()) break;
            playerVx = 1000 + randomRange(0, 1000);
        }
        playerVy = playerVy - 100;
        // Example with mapData3[level] = 5: the value goes 5000, 4900, ... down to -5000, then
        // -5100 is below -5000 and it jumps back to 5000.
        if (playerVy < -mapData3[currentLevel] * 1000) {
            playerVy = mapData3[currentLevel] * 1000;
        }
    }

    /**
     * Tests the box px..px2 by py..py2 against each layer 3 actor's box, whose left and top are x
     * - stats[2] and y - stats[3] and whose size is stats[4] by stats[5]; edges touching count as
     * overlap, and passing the same point twice tests a single point.
     */
    private static boolean overlapsUnit(int px, int py, int px2, int py2) {
        for (Actor s = layers[3]; null != s; s = s.next) {
            int left = s.x - s.stats[2], top = s.y - s.stats[3];
            int right = left + s.stats[4], bottom = top + s.stats[5];
            if (px <= right && px2 >= left && py <= bottom && py2 >= top) return true;
        }
        return false;
    }

    /**
     * Tries to place one patrol unit on a path node of a random neighbour cell, falling back to
     * the current cell's path when the neighbour has none.
     */
    private static boolean trySpawnPatrol() {
        // Nothing spawns unless bandStart still exceeds budgets[2].
        int amount2 = bandStart - budgets[2];
        if (amount2 > 0) {
            int loopCount = 0;
            int cellIdx = randomRange(0, 4);
            int code = neighborValues[cellIdx];
            if (pathData[code] == null) {
                code = currentTile;
                if (pathData[code] == null) return false;
            }
            // Cell origin in pixels shifted left by 8 to match the 1/256 units of path and actor
            // positions.
            int cellBaseX = tileToPixelX(neighborIds[cellIdx]) << 8;
            int cellBaseY = tileToPixelY(neighborIds[cellIdx]) << 8;
            // Five path entries per node; an empty path gives no spawn.
            int dataLen = pathData[code].length / 5;
            if (dataLen == 0) return false;
            int idx = randomRange(0, dataLen);
            int candidateX;
            int candidateY;
            int distance;
            // walk the path nodes from a random start until one is free and near enough
            do {
                idx++;
                idx %= dataLen;
                candidateX = Actor.pathX(code, idx) + cellBaseX;
                candidateY = Actor.pathY(code, idx) + cellBaseY;
                // With a fixed start the distance is measured in whole pixels to a point offset
                // from the camera, otherwise to the player.
                if (hasFixedStart) {
                    int dx = (candidateX >> 8) - ((cameraX + 45056) >> 8);
                    int dy = (candidateY >> 8) - ((cameraY + 44032) >> 8);
                    distance = dx * dx + dy * dy;
                } else {
                    distance = player.distanceToPoint(candidateX, candidateY);
                }
            } while (loopCount++ < dataLen && (isBlockedAt(candidateX - 3072, candidateY - 6144)
                    || isBlockedAt(candidateX + 3072, candidateY) || distance < 0
                    || distance > maxDistances[2] * 12));
            if (loopCount >= dataLen) return false;
            int bx = Actor.pathX(code, idx) + cellBaseX;
            int by = Actor.pathY(code, idx) + cellBaseY;
            // Example: counts2[0] = 3 and budgets[2] = 10 give 30, so with bandBase 40 and a
            // positive playerVy the unit is boosted; the budgets check keeps the division from
            // failing on zero.
            boolean diffBase = (playerVy > 0 && budgets[2] != 0 && counts2[0] * 100 / (budgets[2]) <= bandBase);
            // The spawn spot is jittered by randomRange(-768, 1024) on each axis around the node.
            int spawnX = bx + randomRange(-768, 1024);
            int spawnY = by + randomRange(-768, 1024);
            // The unit is created only when the spot is not inside a layer 3 actor and collisionAt
            // does not report 2; this path returns false after spawning and true when the spot is
            // rejected.
            if (!overlapsUnit(spawnX, spawnY, spawnX, spawnY) && collisionAt(spawnX, spawnY) != 2) {
                Actor newUnit = obtainActor(2);
                configureUnit(newUnit, spawnX, spawnY, diffBase, -1);
                newUnit.setPathNode(code, idx);
                newUnit.setDirection(randomRange(0, 4) << 2);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Sub-type 1 means boosted; otherwise a roll above 40 gives 0 and the rest give 2. The
     * sub-type picks the colour from colorBuffer and decides which branch sets attrs[3] (tier) and
     * attrs[8].
     */
    static void configureUnit(Actor unit, int x, int y, boolean boosted, int spriteIdx) {
        int roll = 0;
        int subType;
        if (boosted) {
            subType = 1;
        } else if (randomRange(0, 100) > 40) {
            subType = 0;
        } else {
            subType = 2;
            roll = 1;
        }
        unit.init((byte) 9, x >> 8, y >> 8, sprites[2], subType, (byte) 1, 1, colorBuffer[subType], 85, 35, -1);

        if (boosted) {
            unit.flags |= 0x20;
            // Boosted tier follows the level: below 3 gives 1, level 3 gives 2, higher gives 4,
            // and attrs[8] is one less.
            if (currentLevel < 3) unit.attrs[3] = 1;
            else if (currentLevel == 3) unit.attrs[3] = 2;
            else unit.attrs[3] = 4;
            unit.attrs[8] = (byte) (unit.attrs[3] - 1);
            return;
        }
        if (roll != 0) {
            unit.attrs[3] = 0;
            if (randomRange(0, 100) < 50) {
                unit.attrs[8] = 6;
            }
            return;
        }
        int roll2 = randomRange(0, 100);
        byte animIdx = 0;
        if (++bulletCount < 20) {
            // If the roll is under the aggression-selected threshold, the unit is set to state 7
            // against the player and rerolled between mapData2[0] and 100.
            if (roll2 < tileData[aggression * tileData.length / 100]) {
                unit.setState((byte) 7, player);
                roll2 = randomRange(mapData2[0], 100);
            }
            // pick a tier by subtracting the weights of the tier table
            while (roll2 >= 0) {
                roll2 -= mapData2[animIdx];
                animIdx++;
            }
            if (animIdx > 0) {
                --animIdx;
            }
        }
        unit.attrs[3] = animIdx;
        // Half the units get attrs[8] set: 30% of those with a tier above 0 get tier - 1, the rest
        // get 6.
        if (randomRange(0, 100) < 50) {
            if (randomRange(0, 100) < 30 && animIdx > 0) {
                unit.attrs[8] = (byte) (animIdx - 1);
                return;
            }
            unit.attrs[8] = 6;
        }
    }

    /**
     * Places one attacker at the spawn point of a random neighbour cell nearest the player or
     * fixed point, then slides it off that point along an open side until it overlaps nothing.
     */
    private static boolean trySpawnAttacker() {
        int amount = bandEnd - budgets[3];
        if (amount > 0) {
            int code = neighborIds[randomRange(0, 4)];
            if (hitboxes != null && hitboxes[code] != null) {
                // Seven ints per spawn point; entry 2 holds the open-side bits read below.
                int dataLen = hitboxes[code].length / 7;
                if (dataLen == 0) return false;
                int bestDist2 = 268435455;
                int bestI = -1;
                for (int i = 0; i < dataLen; i++) {
                    int candidateDist2;
                    if (hasFixedStart) {
                        int dx = (Actor.spawnPointX(code, i) >> 8) - ((cameraX + 45056) >> 8);
                        int dy = (Actor.spawnPointY(code, i) >> 8) - ((cameraY + 44032) >> 8);
                        candidateDist2 = dx * dx + dy * dy;
                    } else {
                        candidateDist2 = player.distanceToPoint(Actor.spawnPointX(code, i), Actor.spawnPointY(code, i));
                    }
                    if (candidateDist2 < bestDist2 && candidateDist2 > 0) {
                        bestDist2 = candidateDist2;
                        bestI = i;
                    }
                }
                int i = bestI;
                // No point with a positive distance means no attacker, reported as true.
                if (bestI == -1) {
                    return true;
                }
                int classDiff2;
                // Class 0 (boosted, flag 0x20) needs a positive playerVy and counts2[1] strictly
                // below bandBase percent of budgets[3].
                if (playerVy > 0 && budgets[3] != 0 && counts2[1] * 100 / (budgets[3]) < bandBase) {
                    classDiff2 = 0;
                } else {
                    classDiff2 = 1;
                }
                Actor newAttacker = obtainActor(3);
                newAttacker.attrs[14] = (byte) classDiff2;
                // The actor starts at the player's position and takes its sprite and frame from
                // spawnTable at class * 3 and class * 3 + 1; moveToSpawn then moves it.
                newAttacker.init((byte) 7, player.x >> 8, player.y >> 8, sprites[spawnTable[classDiff2 * 3]], spawnTable[classDiff2 * 3 + 1], (byte) 1, 11 - 8, 3450 - 150, 500, 40, -1);
                if (classDiff2 == 0) {
                    newAttacker.flags |= 0x20;
                    newAttacker.attrs[8] = 1;
                } else if (randomRange(0, 100) < 5) {
                    newAttacker.attrs[8] = 0;
                } else if (randomRange(0, 100) - 5 < 10) {
                    newAttacker.attrs[8] = 6;
                }
                int attempt = 0;
                int curDir = randomRange(0, 4);
                int hazardFlags = hitboxes[code][i * 7 + 2];
                int validPos = 5;
                // try the open sides of the spawn point until the unit can be placed without overlap
                do {
                    curDir = ((curDir + 1) % 4);
                    // Side d is open when bit 2 << (2*d) is set, so side 1 tests 8; the unit faces
                    // the opposite side, (d ^ 2) * 4.
                    if ((hazardFlags & 2 << (curDir << 1)) != 0) {
                        newAttacker.setDirection((curDir ^ 2) << 2);
                        newAttacker.moveToSpawn(code, i, curDir);
                        newAttacker.refresh();
                        short tileInfo = Actor.linkedCell(code, i, curDir);
                        byte tileX = (byte) (tileInfo >>> 8);
                        int tileY;
                        int dx, dy;
                        // When the side links to another cell, dx and dy are the offset to that
                        // link point and validPos starts at 0; otherwise it starts at 5 and the
                        // unit stays put.
                        if ((tileY = tileInfo & 0xff) >= 0 && tileX >= 0) {
                            dx = Actor.linkX(tileX, tileY, curDir, 0) - newAttacker.x;
                            dy = Actor.linkY(tileX, tileY, curDir, 0) - newAttacker.y;
                            validPos = 0;
                        } else {
                            dx = 0;
                            dy = 0;
                            validPos = 5;
                        }
                        boolean overlaps;
                        // Each pass adds validPos/5 of the offset to the current position, so
                        // after passes the total shift is 0, 1/5, 3/5, 6/5, 2 and 3 offsets; the
                        // loop stops at the first pass with no overlap and no block.
                        do {
                            newAttacker.x += (dx * validPos / 5);
                            newAttacker.y += (dy * validPos / 5);
                            overlaps = false;
                            for (Actor other = layers[3]; null != other; other = other.next) {
                                if (other != newAttacker && other.overlaps(newAttacker)) {
                                    overlaps = true;
                                    break;
                                }
                            }
                        } while (++validPos <= 5 && (overlaps || isBlocked(newAttacker)));
                    }
                } while (attempt++ < 4 && validPos >= 5);
                // Reaching four attempts means no side gave a clear spot, so the actor goes back
                // to the pool.
                if (attempt >= 4) {
                    releaseActor(3, newAttacker);
                    return true;
                }
                // Index 15 stores the facing direction chosen above.
                newAttacker.attrs[1 + 2 * 7] = (byte) ((curDir ^ 2) << 2);
                newAttacker.setSpawn(code, i, curDir);
                newAttacker.setTimer(blastScale);
                // One last overlap check against all other layer 3 actors; a hit discards the new
                // attacker.
                for (Actor existing = layers[3]; null != existing; existing = existing.next) {
                    if (existing != newAttacker && existing.overlaps(newAttacker)) {
                        releaseActor(3, newAttacker);
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * prevCell indexes the per-cell tables and cellCode is the cell whose origin places the
     * objects. Each spawned actor gets spawnRef = prevCell | entry << 8 | cellCode << 16; for
     * example prevCell 5, entry 2, cellCode 7 give 0x070205.
     */
    private static void spawnCellObjects(int prevCell, int cellCode) {
        int cellBasePixelX = tileToPixelX(cellCode);
        int cellBasePixelY = tileToPixelY(cellCode);
        int[] tmp = new int[4];
        if (keyTiles != null && keyTiles[prevCell] != null) {
            short[] keyList = keyTiles[prevCell];
            // mark entries whose unit is still alive so they are not spawned twice
            for (Actor unit = layers[3]; unit != null; unit = unit.next) {
                if (unit.attrs[0] == 6 && (unit.flags & 0x800) == 0 && unit.spawnRef != -1
                        && (unit.spawnRef >> 16) == cellCode) {
                    keyList[((unit.spawnRef >> 8) & 255) * 3 + 3 - 1] |= 1 << (15 - 1);
                }
            }

            // Marked entries are skipped and their mark cleared, so the mark only lasts for this
            // call; unmarked ones spawn.
            for (int entry = 0; entry < keyList.length; entry += 3) {
                if ((keyList[entry + 3 - 1] & (0x1 << (15 - 1))) == 0) {
                    // Low byte of the flags is the kind, high byte the direction passed to
                    // setDirection.
                    int kind = keyList[entry + 3 - 1] & 255;
                    // A sprite index of -1 in spawnTable means the kind has nothing to draw, so no
                    // actor is made.
                    if (spawnTable[kind * 3] != -1) {
                        Sprite keySpr = sprites[spawnTable[kind * 3]];
                        short frame = spawnTable[kind * 3 + 1];
                        int posX = cellBasePixelX + keyList[entry];
                        int posY = cellBasePixelY + keyList[entry + 1];
                        // getBounds fills tmp with the key's box at its pixel position times 256,
                        // so it can be tested against existing units before spawning.
                        keySpr.getBounds(tmp, frame * 16, 0, posX * 256, posY * 256, 0);
                        if (!overlapsUnit(tmp[0], tmp[1], tmp[2], tmp[3])) {
                            Actor unit = obtainActor(3);
                            unit.init((byte) 6, posX, posY, keySpr, frame,
                                    (byte) 1, 11 - 8, 3450 - 150, 500, 40, -1);
                            unit.attrs[14] = (byte) kind;
                            unit.setDirection(keyList[entry + 3 - 1] >> 8);
                            unit.refresh();
                            unit.spawnRef = (prevCell & 255) | ((entry / 3 & 255) << 8) | ((cellCode & 255) << 16);
                        }
                    }
                } else {
                    keyList[entry + 3 - 1] &= ~(1 << (15 - 1));
                }
            }
        }
        // Bridge entries are six shorts; bit 7 of the third is the alive mark, handled as for
        // keys.
        if (bridgeSlots != null && bridgeSlots[prevCell] != null) {
            short[] bridgeList = bridgeSlots[prevCell];
            for (Actor b = layers[2]; null != b; b = b.next) {
                if (b.attrs[0] == 11 && (b.flags & 0x800) == 0 && b.spawnRef != -1
                        && (b.spawnRef >> 16) == cellCode) {
                    bridgeList[((b.spawnRef >> 8) & 255) * 6 + 3 - 1] |= (0x1 << (8 - 1));
                }
            }
            for (int i = 0; i < bridgeList.length; i += 6) {
                if ((bridgeList[i + 3 - 1] & (0x1 << (8 - 1))) == 0) {
                    // A negative cell word always spawns; otherwise its high byte must equal
                    // cellCode and collisionMask of its low four bits must be non-zero.
                    if (bridgeList[i + 3] < 0 ||
                            bridgeList[i + 3] >> 8 == cellCode && collisionMask[bridgeList[i + 3] & 15] != 0) {
                        Actor b = obtainActor(2);
                        b.init((byte) (11), cellBasePixelX + bridgeList[i], cellBasePixelY + bridgeList[i + 1],
                                sprites[2], bridgeList[i + 2], (byte) 1, 0, -1, -1, 40 - 5, -1);
                        b.spawnRef = (prevCell & 255) | ((i / 6 & 255) << 8) | ((cellCode & 255) << 16);
                    }
                } else {
                    bridgeList[i + 3 - 1] &= ~(1 << (8 - 1));
                }
            }
        }
        // Exit entries are five shorts; live exits on layers 0 and 1 only get bit 7 set here, and
        // these marks are not cleared or used to spawn in this method.
        if (exitPoints != null && exitPoints[prevCell] != null) {
            short[] exitList = exitPoints[prevCell];
            for (int i = 0; i < 3 - 1; ++i) {
                for (Actor c = layers[i]; null != c; c = c.next) {
                    if (c.attrs[0] == 1 && (c.flags & 0x800) == 0 && c.spawnRef != -1 && (c.spawnRef >> 16) == cellCode) {
                        exitList[((c.spawnRef >> 8) & 255) * 5 + 3 - 1] |= (0x1 << (8 - 1));
                    }
                }
            }
        }
        // Door entries are four shorts; the fourth must be negative or equal to cellCode for the
        // door to belong to this cell.
        if (doorData != null && doorData[prevCell] != null) {
            short[] doorList = doorData[prevCell];
            for (Actor d = layers[0]; null != d; d = d.next) {
                if (d.attrs[0] == 2 && (d.flags & 0x800) == 0 && d.spawnRef != -1 && (d.spawnRef >> 16) == cellCode) {
                    doorList[((d.spawnRef >> 8) & 255) * 4 + 3 - 1] |= (0x1 << (8 - 1));
                }
            }
            for (int i = 0; i < doorList.length; i += 4) {
                if (doorList[i + 3] >= 0 && doorList[i + 3] != cellCode) continue;
                if ((doorList[i + 3 - 1] & (0x1 << (8 - 1))) == 0) {
                    Actor d = obtainActor(0);
                    d.initProp((byte) 2,
                            cellBasePixelX + doorList[i], cellBasePixelY + doorList[i + 1], sprites[18],
                            doorList[i + 2], (byte) 0, 0);
                    d.spawnRef = (prevCell & 255) | ((i / 4 & 255) << 8) | ((cellCode & 255) << 16);
                } else {
                    doorList[i + 3 - 1] &= ~(1 << (8 - 1));
                }
            }
        }
    }

    /**
     * Takes the first free slot, one with x of -1, and overwrites slot 0 when none is free.
     */
    static void addMovingUnit(int x, int y, int vx, int vy, Actor parent) {
        int idx = 0;
        while (idx < bulletX.length && bulletX[idx] != -1) {
            idx += 6;
        }
        // all slots taken: reuse the first one
        if (idx >= bulletX.length) {
            idx = 0;
        }
        bulletX[idx] = x;
        bulletX[idx + 1] = y;
        bulletX[idx + 2] = vx;
        bulletX[idx + 3] = vy;
        bulletX[idx + 4] = parent.attrs[3];
        bulletX[idx + 5] = 1;
        // The random spread on each velocity axis comes from heights for the player's shots and
        // from cellTable for others, indexed by the parent's attrs[3].
        int spread = parent == player ?
                heights[bulletX[idx + 4]] :
                cellTable[bulletX[idx + 4]];
        bulletX[idx + 2] += randomRange(-spread, spread);
        bulletX[idx + 3] += randomRange(-spread, spread);
        entityObjects[idx / 6] = parent;
    }

    static void addEffect(int x, int y, int type) {
        // Type 1 effects are dropped when sound is off; type 0 also applies a blast with 6 * 1024
        // as its fourth argument, credited to the player only when hasFixedStart.
        if (soundOn || type != 1) {
            if (type == 0) {
                if (hasFixedStart) {
                    applyBlast(x, y, 0, 6 * (1 << 10), player);
                } else {
                    applyBlast(x, y, 0, 6 * (1 << 10), null);
                }
            }
            int idx = 0;
            while (idx < bulletY.length && bulletY[idx] != -1) {
                idx += 4;
            }
            // When every slot is busy the new effect overwrites slot 0.
            if (idx == bulletY.length) {
                idx = 0;
            }
            bulletY[idx] = x;
            bulletY[idx + 1] = y;
            bulletY[idx + 2] = type;
            bulletY[idx + 3] = 0;
        }
    }

    /**
     * Moves each live shot by its velocity times 100 in steps of at most 8 * 256 per axis, testing
     * for hits before each step. Example: vx 50 gives 5000, covered as 2048, 2048 and 904.
     */
    private static void updateUnits() {
        for (int i = 0; i < bulletX.length; i += 6) {
            if (bulletX[i] >= 0) {
                boolean foundHit = false;
                int targetX = bulletX[i] + bulletX[i + 2] * 100;
                int targetY = bulletX[i + 1] + bulletX[i + 3] * 100;
                // advance in steps of at most 8 pixels so no target is skipped
                do {
                    int dx = targetX - bulletX[i];
                    int dy = targetY - bulletX[i + 1];
                    int stepX = (dx > 0 ? 1 : dx == 0 ? 0 : -1) * Math.min(Math.abs(dx), 8 * (1 << 8));
                    int stepY = (dy > 0 ? 1 : dy == 0 ? 0 : -1) * Math.min(Math.abs(dy), 8 * (1 << 8));
                    // Shots from owners other than the player, unless the owner's attrs[6] is 3,
                    // only test the player; the others test layers 3 down to 1.
                    if (entityObjects[i / 6] != player &&
                            entityObjects[i / 6].attrs[6] != 3) {
                        foundHit = tryPickUp(i, player, stepX, stepY);
                    } else {
                        for (int layerIdx = 3; !foundHit && layerIdx >= 1; --layerIdx) {
                            Actor s = layers[layerIdx];
                            // The walk along a layer stops at the first actor that is the player
                            // or has attrs[6] of 3, so actors after it in that list are not
                            // tested.
                            while (!foundHit && s != null && (s != player) && (s.attrs[6] != 3)) {
                                foundHit = tryPickUp(i, s, stepX, stepY);
                                s = s.next;
                            }
                        }
                    }
                    if (!foundHit) {
                        bulletX[i] += stepX;
                        bulletX[i + 1] += stepY;
                    }
                } while (!foundHit && (bulletX[i] != targetX || bulletX[i + 1] != targetY));
                // A shot whose pixel position leaves the rectangle from cameraBaseX, cameraBaseY
                // to 176 and 172 pixels beyond is freed.
                if (bulletX[i] >> 8 > cameraBaseX + 128 + 48 ||
                        bulletX[i + 1] >> 8 > cameraBaseY + 128 + 44 ||
                        bulletX[i] >> 8 < cameraBaseX ||
                        bulletX[i + 1] >> 8 < cameraBaseY) {
                    bulletX[i] = -1;
                    bulletX[i + 1] = -1;
                }
                // Age grows by 100 per call, matching the timer steps.
                bulletX[i + 5] += 100;
            }
        }
        for (int i = 0; i < bulletY.length; i += 4) {
            if (bulletY[i] == -1) continue;
            bulletY[i + 3] += 100;
            // Type 2 effects expire after their age passes 300, type 1 after 400 while sound is
            // on; other types are never freed here.
            if (bulletY[i + 2] == 2 && bulletY[i + 3] > 300
                    || soundOn && bulletY[i + 2] == 1 && bulletY[i + 3] > 400) {
                bulletY[i] = -1;
            }
        }
    }
}

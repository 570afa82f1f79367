/*
 * Runs the game's shared static state. It resolves projectile hits and area blasts against actors,
 * and keeps per-number draw lists of actors sorted by vertical position. It also answers tile and
 * collision queries on a map built from chunks, and paints map cells into a 192 by 192 off-screen
 * buffer that is then copied to the screen. Actors enter a list through allocNode, are kept in
 * order by fixListOrder and leave through freeNode, while updateActors walks a list to draw it.
 * Map painting goes redrawView, then repaintRegion, then drawTile per cell, then drawBufferImage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   static int blastScale;
   private static byte[] mapData;
   private static byte[] tileData;
   static short[] heights;
   private static short[] flags2;
   private static byte[] levelData;
   private static int gameState;
   static boolean soundOn;
   private static int elapsedTicks;
   private static int cacheCount;
   private static int cacheLevel;
   private static int canvasWidth;
   private static int cameraTick;
   private static int actionCounter;
   static Graphics screenGraphics;
   static byte[] keyStates;
   private static long previousTime;
   private static short[][] enemySpawns;
   static byte[][] animFrames;
   private static boolean[] enabledFlags;
   static Sprite[] sprites;
   static int actionDelay;
   static int offsetX2;
   static int offsetY3;
   static Actor player;
   static byte levelIndex;
   static Actor bossUnit;
   static Actor bulletSprite;
   static boolean doorOpen;
   static boolean playerTurn;
   public static int redrawFlags;
   static int comboState;
   static boolean hasFixedStart;
   static int scrollX;
   static int scrollY;
   private static int boundsW;
   private static int hurtTimer;
   private static int offsetY;
   private static int offsetX;
   private static int offsetY2;
   private static int boardWidth;
   private static int boardHeight;
   private static byte facingX;
   private static short chargeMax;
   private static Actor savedPlayer;
   static final Actor[] layers;
   /**
    * Six ints per shot record: entries 0 and 1 hold its position (both -1 once spent), entry 4
    * indexes flags2 and marks a blast shot when it is 5, and entry 5 divides the damage; record n
    * belongs to entityObjects[n].
    */
   private static final int[] bulletX;
   private static final Actor[] entityObjects;
   /**
    * Four ints per visual effect: fixed-point x and y with 8 fractional bits, effect kind 0 to 3,
    * and a time value that selects the frame; x is set to -1 to retire the slot.
    */
   private static final int[] bulletY;
   private static Sprite backdrop;
   /**
    * Two-bit values packed four per byte; collisionAt reads the pair for a cell with the first
    * cell in the top two bits.
    */
   private static byte[] backdropPixels;
   /**
    * One frame id byte per cell, cellCount bytes for each chunk type.
    */
   private static byte[] frameBytesB;
   private static byte[] frameBytesC;
   private static int chunkWidth;
   private static int chunkHeight;
   private static int cellCount;
   static int tileWidth;
   static int tileHeight;
   /**
    * Chunks in row-major order with lastColor columns; the low five bits of each byte are the
    * chunk type.
    */
   static byte[] mapCells;
   /**
    * Row stride of mapCells, used by every tile and chunk index computed here.
    */
   static int lastColor;
   private static int chunkRows;
   /**
    * Head slot of each draw list, indexed by list number; 0 means the list is empty, and slot 0 is
    * never handed out.
    */
   private static int[] enemyStates;
   /**
    * Head of the free-slot chain threaded through linkedNext; 0 means no slot is free.
    */
   private static int freeSlot;
   // Each entry packs the previous node in bits 8-15 and the next node in bits 0-7.
   private static int[] linkedNext;
   private static Actor[] hudSprites;
   private static Image backBuffer;
   static Graphics backGraphics;
   /**
    * hoverRow and hoverCol hold the column and row of the buffer's current top-left cell; -1 in
    * both forces a full 16 by 16 repaint.
    */
   private static int hoverRow;
   private static int hoverCol;
   /**
    * Camera pixel position at the last buffer update.
    */
   private static int hudWidth;
   private static int hudHeight;
   private static int hudScale;
   private static int hudAlpha;
   private static int[] tilePalette;
   private static int clipOriginY;
   private static int clipWidth;
   private static int clipHeight;
   private static int scaleX;
   private static int scaleY;
   static int cameraBaseX;
   static int cameraBaseY;
   static int cameraX;
   static int cameraY;

   /**
    * Tests whether the actor overlaps the width by height box at the record starting at index,
    * which must be a multiple of six. On a hit the shot is spent and true is returned; on a miss
    * nothing changes.
    */
   private static boolean tryPickUp(int index, Actor entity, int width, int height) {
      if (!entity.overlapsRect(bulletX[index], bulletX[index + 1], bulletX[index] + width, bulletX[index + 1] + height)) {
         return false;
      } else {
         int amount;
         // Damage is the flags2 entry divided by entry 5 with a floor of 100 on the divisor: 300
         // with entry 5 of 50 gives 300 / 100 = 3. Zero damage skips both the effect and the
         // command.
         if ((amount = flags2[bulletX[index + 4]] / Math.max(bulletX[index + 5], 100)) != 0) {
            int mode = 0;
            // Groups as (soundOn and state 9) or state 5, so state 5 picks effect kind 1 even with
            // sound off.
            if (soundOn && entity.state[0] == 9 || entity.state[0] == 5) {
               mode = 1;
            }

            addEffect(entity.getLeftEdge(), entity.getTopEdge(), mode);
            // Command word has 6 in the low byte and damage in bits 8-15, so 3 damage sends 774.
            entity.processCommand(6 | (amount & 255) << 8, entityObjects[index / 6]);
         }

         if (bulletX[index + 4] == 5) {
            applyBlast(bulletX[index], bulletX[index + 1], 35, 22500, player);
         }

         bulletX[index] = -1;
         bulletX[index + 1] = -1;
         return true;
      }
   }

   /**
    * Draws each live bulletY entry, offset by offsetX2 and offsetY3. Only kinds 0 and 3 retire
    * their slot here, once the frame reaches the sprite's getFlag value; the time value is only
    * read in this method.
    */
   private static void updateEffects() {
      for (int i = 0; i < bulletY.length; i += 4) {
         if (bulletY[i] != -1) {
            int arcX = (bulletY[i] >> 8) + offsetX2;
            int arcY = (bulletY[i + 1] >> 8) + offsetY3;
            int progress;
            int y;
            if (bulletY[i + 2] == 0) {
               if ((progress = bulletY[i + 3] / 70) >= sprites[22].getFlag(0)) {
                  bulletY[i] = -1;
               } else {
                  sprites[22].drawFrame(screenGraphics, 0, progress, arcX, arcY, 0, 0, 0);
               }
            } else if (soundOn && bulletY[i + 2] == 1) {
               screenGraphics.setColor(16711680);
               // Kind 1, drawn only with sound on: five 2 by 2 dots in an inverted V spreading
               // sideways by time / 40. At time 200 the outer dots sit 6 + 5 = 11 pixels out and
               // at 2 - 6 = -4 vertically.
               y = (bulletY[i + 3] - 120) / 40;
               progress = bulletY[i + 3] / 40;

               for (int j = 0; j < 5; j++) {
                  fillRect(screenGraphics, arcX + (j - 2) * 3 + (j - 2 > 0 ? 1 : (j - 2 == 0 ? 0 : -1)) * progress, arcY + y + -Math.abs(j - 2) * 3, 2, 2);
               }
            } else if (bulletY[i + 2] == 2) {
               screenGraphics.setColor(16776960 + randomRange(40, 256));
               y = (progress = bulletY[i + 3] / 80) * randomRange(1, 4);

               for (int j = 0; j < 5; j++) {
                  // (j * 3 + i) & 15 picks one of 16 x,y pairs in Actor.shortBuffer, scaled by
                  // time / 80 times randomRange(1, 4), scattering the five dots.
                  int k = j * 3 + i & 15;
                  fillRect(screenGraphics, arcX + Actor.shortBuffer[k << 1] * y, arcY + Actor.shortBuffer[(k << 1) + 1] * y, 2, 2);
               }
            } else if (bulletY[i + 2] == 3) {
               if ((progress = bulletY[i + 3] / 100) >= sprites[21].getFlag(26)) {
                  bulletY[i] = -1;
               } else {
                  sprites[21].drawFrame(screenGraphics, 26, progress, arcX, arcY, 0, 0, 0);
               }
            }
         }
      }
   }

   /**
    * Walks layers[2] and, unless strength is 0, layers[3] through next links, pushing and damaging
    * actors within radius of (x, y). Inputs are fixed-point; distances are in whole pixels.
    */
   static void applyBlast(int x, int y, int strength, int radius, Actor source) {
      int maxLayer = 3;
      boolean scanningPlayer = false;
      if (strength == 0) {
         maxLayer = 2;
      }

      for (int layer = 2; layer <= maxLayer; layer++) {
         Actor target = layers[layer];

         while (target != null) {
            // An actor exactly at the centre has no push direction and is skipped.
            int dx = target.posX - x >> 8;
            int dy = target.posY - y >> 8;
            if (dx == 0 && dy == 0) {
               target = target.next;
               continue;
            }

            int dist2 = dx * dx + dy * dy;
            // Radius 22500 is 87 pixels after the shift, so r2 = 7569 and only actors nearer than
            // 87 pixels are affected.
            int r2 = (radius >> 8) * (radius >> 8);
            if (dist2 < r2) {
               // Force falls off linearly in squared distance: the frameTable entry times (r2 -
               // dist2) / (r2 * blastScale) is truncated first, then times strength, doubled and
               // divided by 3.
               int force = (Actor.frameTable[0][6] * (r2 - dist2) / (r2 * blastScale) * strength << 1) / 3;
               // Splits force by Manhattan length plus one: dx 30, dy 0 puts 30/31 of it on x,
               // then shifts back to fixed point.
               int pushX = force * dx / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
               int pushY = force * dy / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
               if (layer == 3) {
                  if (pushX != 0 || pushY != 0) {
                     if (target.state[0] == 7) {
                        target.setState((byte)9, source);
                     }

                     // Velocity gain is divided by stats[8] in whole units plus one, so a larger
                     // stats[8] means less push; actors in state 5 are held still.
                     target.velX += pushX / ((target.stats[8] >> 8) + 1) * 12 / 12;
                     target.velY += pushY / ((target.stats[8] >> 8) + 1) * 12 / 12;
                     if (target.state[0] == 5) {
                        target.velX = 0;
                        target.velY = 0;
                     }

                     restoreIfBlocked(target, source);
                  }

                  if (source == player) {
                     addProgress(1);
                  }

                  // Damage falls off the same way: at half of r2 in squared distance, half the
                  // strength.
                  target.takeDamage((r2 - dist2) * strength / r2);
               } else {
                  if (strength > 0 && (pushX != 0 || pushY != 0)) {
                     // Clears bits 8, 16, 256 and 512 (-25 is ~24) and, unless in state 4, sets
                     // bit 1024, which makes updateActors draw the actor in its first pass.
                     target.flags &= -25;
                     target.flags &= -257;
                     target.flags &= -513;
                     if (target.state[0] != 4) {
                        target.flags |= 1024;
                     }

                     // An actor in state 5 cancels the pending player turn and clears
                     // bulletSprite, bossUnit and actionDelay.
                     if (target.state[0] == 5) {
                        playerTurn = false;
                        bulletSprite = null;
                        bossUnit = null;
                        actionDelay = 0;
                     }

                     restoreIfBlocked(target, source);
                     // Face the direction of the dominant knockback component.
                     if (target.state[0] == 9) {
                        if (Math.abs(target.velX) > Math.abs(target.velY)) {
                           if (target.velX > 0) {
                              target.state[1] = 0;
                           } else {
                              target.state[1] = 8;
                           }
                        } else if (target.velY > 0) {
                           target.state[1] = 12;
                        } else {
                           target.state[1] = 4;
                        }
                     }

                     target.applyKnockback();
                  }

                  if (source == player) {
                     addProgress(1);
                  }

                  // Command 10 carries (r2 - 3 * dist2) * strength / r2 in bits 8 and up, floored
                  // at 0, so it reaches zero at about 0.58 of the radius.
                  target.processCommand(10 | Math.max(0, (r2 - dist2 * 3) * strength / r2) << 8, source);
               }
            }

            // The player is processed as one extra entry, then the scan of that layer ends.
            // scanningPlayer is never reset, so this happens only after layer 2's list.
            if (scanningPlayer && target == player) {
               target = null;
               continue;
            }

            target = target.next;
            // After the layer's list ends, the player is checked as well.
            if (!scanningPlayer && target == null && !hasFixedStart) {
               target = player;
               scanningPlayer = true;
            }
         }
      }
   }

   /**
    * Runs one tick so the actor computes its motion, then restores position, facing and heading
    * and calls slideAlongWalls(false). On true the actor is halted with setSpeed(0). Otherwise
    * velocity, speed and idle count are also restored and state 7 becomes 9.
    */
   private static void restoreIfBlocked(Actor actor, Actor source) {
      int savedX = actor.posX;
      int savedY = actor.posY;
      int savedVelX = actor.velX;
      int savedVelY = actor.velY;
      int savedSpeed = actor.speed;
      int savedIdle = actor.idleTicks;
      byte savedFacing = actor.state[1];
      int savedFrame = actor.heading;
      actor.tick();
      actor.posX = savedX;
      actor.posY = savedY;
      actor.state[1] = savedFacing;
      actor.heading = savedFrame;
      if (actor.slideAlongWalls(false)) {
         actor.setSpeed(0);
      } else {
         actor.velX = savedVelX;
         actor.velY = savedVelY;
         actor.speed = savedSpeed;
         actor.idleTicks = savedIdle;
         if (actor.state[0] == 7) {
            actor.setState((byte)9, source);
         }
      }
   }

   private static void releaseTileCache() {
      backdrop = null;
      backdropPixels = null;
   }

   private static void releaseTileData() {
      // Drops all three arrays only when frame data is loaded; unlike releaseTileCache, backdrop
      // is kept.
      if (frameBytesB != null) {
         frameBytesB = null;
         frameBytesC = null;
         backdropPixels = null;
      }
   }

   /**
    * With lastColor 10 and tileWidth 96, tile 23 is column 3, so x 288; tileToPixelY gives row 2.
    */
   static int tileToPixelX(int tile) {
      return tile % lastColor * tileWidth;
   }

   static int tileToPixelY(int tile) {
      return tile / lastColor * tileHeight;
   }

   /**
    * Takes fixed-point input: x / tileWidth is shifted down 8 bits to a column. Indexes at or past
    * the end clamp to the last cell, but negative input is not clamped.
    */
   static int tileIndexAt(int x, int y) {
      return (x / tileWidth >> 8) + (y / tileHeight >> 8) * lastColor >= mapCells.length
         ? mapCells.length - 1
         : (x / tileWidth >> 8) + (y / tileHeight >> 8) * lastColor;
   }

   static int tileTypeAt(int x, int y) {
      return mapCells[tileIndexAt(x, y)] & 31;
   }

   // Returns the 2-bit collision value of the 12-pixel cell at a fixed-point position, or 3 outside the map.
   static int collisionAt(int x, int y) {
      if (x >= 0 && y >= 0) {
         int col = (x >> 8) / 12;
         int row = (y >> 8) / 12;
         if (col < chunkWidth * lastColor && row < chunkHeight * chunkRows) {
            // A chunk's type selects a block of cellCount entries, so all chunks of one type share
            // collision data.
            int chunkCol = col / chunkWidth;
            int chunkRow = row / chunkHeight;
            int localX = col % chunkWidth;
            int localY = row % chunkHeight;
            int chunk = chunkCol + chunkRow * lastColor;
            int chunkType = mapCells[chunk] & 31;
            int cellIdx = localX + localY * chunkWidth;
            int cell = chunkType * cellCount + cellIdx;
            // Four cells share a byte: cell 5 reads byte 1 shifted right by 4.
            return backdropPixels[cell / 4] >> (3 - (cell & 3) << 1) & 3;
         }
         return 3;
      }
      return 3;
   }

   /**
    * Draws one list in order in two passes: flag 1024 actors first, then the rest, so unflagged
    * ones paint on top. An unflagged player is drawn only if flag 256 is clear and hasFixedStart
    * is off.
    */
   private static void updateActors(int priority) {
      int head;
      if ((head = enemyStates[priority]) != 0) {
         int k = head;

         Actor entity;
         do {
            if (((entity = hudSprites[k]).flags & 1024) == 1024) {
               // When hasFixedStart is on, offsetY is 0, the list is 1, keyStates[6] is positive,
               // doorOpen is false and stateTimer has reached chargeMax, each actor is drawn after
               // drawCursor and passed to captureTarget.
               if (hasFixedStart
                  && offsetY == 0
                  && priority == 1
                  && keyStates[6] > 0
                  && !doorOpen
                  && player.stateTimer >= chargeMax) {
                  drawCursor();
                  entity.draw();
                  captureTarget(entity);
               } else {
                  entity.draw();
               }
            }

            k = linkedNext[k] & 255;
         } while (k != head);

         k = head;

         do {
            if ((entity = hudSprites[k]) == player && (player.flags & 1024) != 1024) {
               if ((player.flags & 256) == 0 && !hasFixedStart) {
                  player.draw();
               }
            } else if ((entity.flags & 1024) == 0) {
               if (hasFixedStart
                  && offsetY == 0
                  && priority == 1
                  && keyStates[6] > 0
                  && !doorOpen
                  && player.stateTimer >= chargeMax) {
                  drawCursor();
                  entity.draw();
                  captureTarget(entity);
               } else {
                  if (comboState == 3) {
                     // attacking is rewritten on every unflagged actor drawn here and is true only
                     // while comboState is 3.
                     entity.attacking = true;
                  } else {
                     entity.attacking = false;
                  }

                  entity.draw();
               }
            }

            k = linkedNext[k] & 255;
         } while (k != head);

         // After drawing, the same conditions trigger the outcome. The actor in savedPlayer gets
         // 10246, which is command 10 with 40 in bits 8 and up; with none saved, an effect appears
         // at the board centre.
         if (hasFixedStart
            && priority == 1
            && offsetY == 0
            && keyStates[6] > 0
            && !doorOpen
            && player.stateTimer >= chargeMax) {
            if (savedPlayer != null) {
               savedPlayer.processCommand(10246, player);
            } else {
               addEffect(cameraX + offsetX + boardWidth / 2, cameraY + offsetY2 + boardHeight / 2, 0);
            }

            // facingX drops by one each time; at 0 doorOpen is set, which blocks these conditions
            // from then on. Zeroing stateTimer makes it climb to chargeMax again before the next
            // time.
            facingX--;
            player.stateTimer = 0;
            if (facingX == 0) {
               doorOpen = true;
            }

            hurtTimer = 36;
            player.velX = 0;
            player.velY = 0;
            redrawFlags |= 4;
         }
      }
   }

   private static void releaseObjectLists() {
      linkedNext = null;
      hudSprites = null;
   }

   /**
    * Takes a free slot, stores the actor and links it into the list sorted by top edge. It returns
    * the slot, or 0 when none is free. Links hold slots in 8 bits.
    */
   static byte allocNode(byte list, Actor entity) {
      if (freeSlot == 0) {
         return 0;
      } else {
         int slot = freeSlot;
         freeSlot = linkedNext[slot];
         hudSprites[slot] = entity;
         int head;
         int next;
         int current;
         int compareY;
         if ((head = enemyStates[list]) != 0) {
            compareY = entity.getTopEdge();
            current = head;

            // Insert before the first node whose top edge is not above the new one.
            do {
               // If no node qualifies, the loop ends at head, so the new node goes before head,
               // that is at the tail. It becomes head only when head itself qualifies.
               if (hudSprites[current].getTopEdge() >= compareY) {
                  if (current == head) {
                     enemyStates[list] = slot;
                  }
                  break;
               }
            } while ((current = linkedNext[current] & 255) != head);

            // next here is current's predecessor; the writes splice the slot between them. With A
            // (top 10) and B (top 30), a new top 20 stops at B and then gets A<<8 | B.
            next = linkedNext[current] >>> 8;
            linkedNext[next] = linkedNext[next] & '\uff00' | slot;
            linkedNext[current] = slot << 8 | linkedNext[current] & 255;
            linkedNext[slot] = next << 8 | current;
         } else {
            enemyStates[list] = slot;
            linkedNext[slot] = slot << 8 | slot;
         }

         return (byte)slot;
      }
   }

   /**
    * Moves one node after its actor's posY changed so the list stays sorted. It returns at once
    * when predecessor and successor are the same node, which is the case with one or two nodes.
    */
   private static void fixListOrder(byte list, byte node) {
      int entry;
      int next = (entry = linkedNext[node]) & 255;
      int prev;
      if ((prev = entry >>> 8) == next) {
         return;
      }
      int compareY = hudSprites[node].posY;
      int head;
      // Moving up: unlink, then walk backwards past nodes with larger posY; passing the head makes
      // this node the new head, placed after the tail.
      if (node != (head = enemyStates[list]) && hudSprites[prev].posY > compareY) {
         linkedNext[prev] = linkedNext[prev] & '\uff00' | next;
         linkedNext[next] = prev << 8 | linkedNext[next] & 255;

         for (; hudSprites[prev].posY > compareY; prev = linkedNext[prev] >>> 8) {
            if (prev == head) {
               enemyStates[list] = node;
               prev = linkedNext[prev] >>> 8;
               break;
            }
         }

         next = linkedNext[prev] & 255;
         linkedNext[prev] = linkedNext[prev] & '\uff00' | node;
         linkedNext[next] = node << 8 | linkedNext[next] & 255;
         linkedNext[node] = prev << 8 | next;
      } else if (next != head && hudSprites[next].posY < compareY) {
         linkedNext[prev] = linkedNext[prev] & '\uff00' | next;
         linkedNext[next] = prev << 8 | linkedNext[next] & 255;
         if (node == enemyStates[list]) {
            enemyStates[list] = next;
            head = next;
         }

         while (hudSprites[next].posY < compareY && (next = linkedNext[next] & 255) != head) {
         }

         prev = linkedNext[next] >>> 8;
         linkedNext[prev] = linkedNext[prev] & '\uff00' | node;
         linkedNext[next] = node << 8 | linkedNext[next] & 255;
         linkedNext[node] = prev << 8 | next;
      }
   }

   /**
    * Unlinks a slot from its list and pushes it on the free chain; a negative list or slot 0 is
    * ignored. The slot must belong to that list.
    */
   static void freeNode(byte list, byte offset) {
      if (list < 0 || offset == 0) {
         return;
      }

      int entry;
      int next = (entry = linkedNext[offset]) & 255;
      int prev;
      // A node that is its own predecessor is the only member, so the list empties.
      if ((prev = entry >>> 8) == offset) {
         enemyStates[list] = 0;
      } else {
         linkedNext[prev] = linkedNext[prev] & '\uff00' | next;
         linkedNext[next] = prev << 8 | linkedNext[next] & 255;
         if (offset == enemyStates[list]) {
            enemyStates[list] = next;
         }
      }

      linkedNext[offset] = freeSlot;
      freeSlot = offset;
   }

   /**
    * Creates the buffer once. Unless hudScale is 1, it paints every chunk type as one pixel per
    * cell, coloured from tilePalette by a two-bit value read from backdropPixels at the cell's
    * frame id, in rows of 192 / chunkWidth types.
    */
   private static void buildTileImage() {
      if (backBuffer == null) {
         backBuffer = Image.createImage(192, 192);
         backGraphics = backBuffer.getGraphics();
         System.gc();
      }

      if (hudScale != 1) {
         // Scales are fixed-point with 8 fractional bits: a map 40 cells wide gives 45056 / 40 =
         // 1126, capped at 256 so cells never step more than a pixel.
         scaleX = 45056 / (lastColor * chunkWidth);
         scaleY = 39936 / (chunkRows * chunkHeight);
         if (scaleX > 256) {
            scaleX = 256;
         }

         if (scaleY > 256) {
            scaleY = 256;
         }

         int perRow = 192 / chunkWidth;

         for (int c = 0; c < frameBytesB.length / cellCount; c++) {
            int baseX = c % perRow * chunkWidth;
            int baseY = c / perRow * chunkHeight;

            for (int x = 0; x < chunkWidth; x++) {
               for (int y = 0; y < chunkHeight; y++) {
                  int idx;
                  backGraphics
                     .setColor(
                        tilePalette[
                           backdropPixels[
                                 (idx = frameBytesB[c * cellCount + x + y * chunkWidth] & 255)
                                    >> 2
                              ]
                              >> 3 - (idx & 3) * 2
                              & 3
                        ]
                     );
                  backGraphics.fillRect(baseX + x * scaleX / 256, baseY + y * scaleY / 256, 1, 1);
               }
            }
         }
      }

      hoverRow = -1;
      hoverCol = -1;
   }

   /**
    * Draws cells from (x1, y1) up to but not including (x2, y2), with the far edges cut to the map
    * size. It first resets the clip to the whole buffer; an empty axis draws nothing.
    */
   private static void repaintRegion(int x1, int y1, int x2, int y2) {
      if (x2 > lastColor * chunkWidth) {
         x2 = lastColor * chunkWidth;
      }

      if (y2 > chunkRows * chunkHeight) {
         y2 = chunkRows * chunkHeight;
      }

      if (x1 != x2 && y1 != y2) {
         backGraphics.setClip(0, 0, 192, 192);

         for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++) {
               drawTile(x, y);
            }
         }
      }
   }

   /**
    * With hasFixedStart, redraws a square of cells from the scrolled camera cell on every call.
    * Otherwise the buffer is a 16 by 16 cell ring and only newly exposed cells are painted.
    * hudScale 22 skips this painting, and a hudScale change rebuilds the image first.
    */
   private static void redrawView() {
      int x;
      int y;
      if (hasFixedStart) {
         x = (scrollX + cameraBaseX) / 12;
         y = (scrollY + cameraBaseY) / 12;
         // boundsW 96 gives 95 / 12 + 2 = 9 cells, covering a partly scrolled extra cell.
         int range = (boundsW - 1) / 12 + 2;

         for (int i = x; i < x + range; i++) {
            for (int j = y; j < y + range; j++) {
               if (i >= 0 && j >= 0) {
                  drawTile(i, j);
               }
            }
         }
      } else {
         if (hudScale != hudAlpha) {
            hoverRow = -1;
            hoverCol = -1;
            buildTileImage();
            hudAlpha = hudScale;
         }

         if (hudScale != 22) {
            x = cameraBaseX;
            y = cameraBaseY;
            int startX = x / 12;
            int startY = y / 12;
            int oldStartX = hudWidth / 12;
            int oldStartY = hudHeight / 12;
            if (startX == hoverRow && startY == hoverCol) {
               hudWidth = x;
               hudHeight = y;
               return;
            }

            // The buffer wraps every 16 cells; only the newly exposed strips are redrawn.
            if ((hoverRow != -1 || hoverCol != -1) && Math.abs(startX - oldStartX) < 16 && Math.abs(startY - oldStartY) < 16) {
               // Moving right from start column 5 to 6 with y unchanged: anchorX 5, rx 6, so
               // column 21 (the new edge, 6 + 15) is drawn; the row strip bounds are equal and
               // draw nothing.
               int anchorX = x >= hudWidth ? oldStartX : startX;
               int anchorY = y >= hudHeight ? oldStartY : startY;
               int rx = startX + oldStartX - anchorX;
               int ry = startY + oldStartY - anchorY;
               int bx1;
               int bx2 = (bx1 = hudWidth < x ? anchorX + 16 : anchorX) - anchorX + rx;
               // If the column range collapses while x changed, it widens by one column toward the
               // motion; rows below are handled alike.
               if (bx1 == bx2) {
                  if (x > hudWidth) {
                     bx1--;
                  } else if (x < hudWidth) {
                     bx2++;
                  }
               }

               int by1;
               int by2 = (by1 = hudHeight <= y ? ry : anchorY) + 16;
               repaintRegion(bx1, by1, bx2, by2);
               int rx2 = anchorX + 16;
               int ryDestY1 = hudHeight < y ? anchorY + 16 : anchorY;
               int ryDestY2 = hudHeight < y ? ry + 16 : ry;
               if (ryDestY1 == ryDestY2) {
                  if (y > hudHeight) {
                     ryDestY1--;
                  } else if (y < hudHeight) {
                     ryDestY2++;
                  }
               }

               repaintRegion(rx, ryDestY1, rx2, ryDestY2);
            } else {
               // A first call, or a jump of 16 cells or more, repaints the whole block.
               repaintRegion(startX, startY, startX + 16, startY + 16);
            }

            hoverRow = startX;
            hoverCol = startY;
            hudWidth = x;
            hudHeight = y;
         }
      }
   }

   /**
    * Paints cell (srcX, srcY) into the buffer, then any of its chunk's decorations overlapping it;
    * cells off the map get a flat colour.
    */
   private static void drawTile(int srcX, int srcY) {
      int frameId = 0;
      int flags = 0;
      int palOff;
      if (srcX < lastColor * chunkWidth && srcX >= 0 && srcY < chunkRows * chunkHeight && srcY >= 0) {
         int chunkCol = srcX / chunkWidth;
         int chunkRow = srcY / chunkHeight;
         int localX = srcX % chunkWidth;
         int localY = srcY % chunkHeight;
         int chunk = chunkCol + chunkRow * lastColor;
         int chunkType = mapCells[chunk] & 31;
         int cellIdx = localX + localY * chunkWidth;
         frameId = frameBytesB[palOff = chunkType * cellCount + cellIdx] & 0xFF;
         palOff = chunkType * (cellCount / 4);
         flags = frameBytesC[palOff + cellIdx / 4] >>> 3 - (cellIdx % 4) * 2 & 3;
      } else {
         // 65535 cannot come from a masked byte, so it marks an off-map cell.
         frameId = 65535;
         flags = 255;
      }

      int dstX = srcX * 12;
      int dstY = srcY * 12;
      int offX;
      int offY;
      if (!hasFixedStart) {
         // Buffer position wraps every 16 cells: cell 21 lands at column 5, x 60. In fixed mode
         // the position is relative to the view's top-left.
         offX = srcX % 16 * 12;
         offY = srcY % 16 * 12;
      } else {
         offX = dstX - (scrollX + cameraBaseX);
         offY = dstY - (scrollY + cameraBaseY);
      }

      int originX = dstX - offX;
      int originY = dstY - offY;
      if (frameId == 65535) {
         backGraphics.setColor(12303325);
         backGraphics.fillRect(offX, offY, 12, 12);
      } else {
         // Flag bits 1 and 2 shift the paint position by one cell and are passed to paintFrame
         // with the frame.
         if ((flags & 1) != 0) {
            offX += 12;
         }

         if ((flags & 2) != 0) {
            offY += 12;
         }

         backdrop.paintFrame(backGraphics, frameId, offX, offY, flags, 0, 0);
      }

      if (enemySpawns == null) {
         return;
      }

      short[][] spawns = enemySpawns;
      // The cell's pixel corner goes to fixed point for tileIndexAt, giving the chunk whose
      // decoration list applies.
      int cell = tileIndexAt(dstX << 8, dstY << 8);
      int cellType = mapCells[cell] & 31;
      if (spawns[cellType] == null) {
         return;
      }

      Sprite decor = sprites[19];
      int baseX = tileToPixelX(cell);
      int baseY = tileToPixelY(cell);
      // dstX - originX is the buffer position before any flag shift, so decorations stay inside
      // this cell.
      backGraphics.setClip(dstX - originX, dstY - originY, 12, 12);

      // Entries are groups of five: x, y, frame, transform, owning cell (negative for any cell).
      for (int i = 0; i < spawns[cellType].length; i += 5) {
         short owner;
         if ((owner = spawns[cellType][i + 4]) < 0 || owner == cell) {
            int px = spawns[cellType][i] + baseX;
            int py = spawns[cellType][i + 1] + baseY;
            short frame = spawns[cellType][i + 2];
            short transform = spawns[cellType][i + 3];
            int w = decor.getWidth(frame);
            int h = decor.getHeight(frame);
            // A decoration spanning several cells is drawn once per overlapped cell, each time
            // under that cell's clip.
            if (px < dstX + 12 && px + w > dstX && py < dstY + 12 && py + h > dstY) {
               decor.drawAt(backGraphics, frame, px - originX, py - originY, transform);
            }
         }
      }

      backGraphics.setClip(0, 0, 192, 192);
   }

   /**
    * Cuts the target rectangle to x 0 to clipWidth and clipOriginY for clipHeight, then draws the
    * whole buffer at (dstWidth, dstHeight) so only the clip limits what shows. For example, dstX
    * -10 with width 50 becomes x 0, width 40.
    */
   private static void drawBufferImage(int dstX, int dstY, int width, int height, int dstWidth, int dstHeight) {
      if (dstX < 0) {
         width += dstX;
         dstX = 0;
      }

      if (dstY < clipOriginY) {
         height = height - clipOriginY + dstY;
         dstY = clipOriginY;
      }

      if (dstX + width > 0 + clipWidth) {
         width = 0 + clipWidth - dstX;
      }

      if (dstY + height > clipOriginY + clipHeight) {
         height = clipOriginY + clipHeight - dstY;
      }

      if (width > 0 && height > 0) {
         screenGraphics.setClip(dstX, dstY, width, height);
         // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the point is the image's top-left corner.
         screenGraphics.drawImage(backBuffer, dstWidth, dstHeight, 20);
      }
   }
}

/*
 * A MIDP canvas that keeps all game state in static fields and, in this part, draws overlays and
 * runs level scripts. World positions are 8.8 fixed point, so shifting right by 8 gives pixels,
 * and the screen is 176 by 208 with a play area clipped to rows 16 to 187. runScript advances the
 * command selected by comboState by one tick, while checkScriptCondition reports when that command
 * is met; both read arguments from levelLayout[levelIndex3]. A queue of up to five messages feeds
 * the HUD, and redrawFlags bits tell the painter which parts to repaint, with 0xFF repainting
 * everything.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Several timers in this class (messageTimer, fadeLevel, ammo, cutsceneTimer) lose 100 on each
 * tick or drawn frame, so their values are multiples of that step.
 */
public final class GameCanvas extends Canvas implements Runnable {

	private static byte[] tileData;
	private static byte[] levelData;
	private static byte[] mapData3;
	private static byte[] cacheBytes;
	private static int entryCount;
	private static Random random;
	private static short cooldownTicks;
	private static byte[] cellData;
	private static int[] levelOffsets;
	private static int gameState;
	private static byte gameMode;
	static boolean isPaused;
	private static Sprite currentScreen2;
	private static boolean active;
	private static boolean canContinue;
	private static Sprite cursor;
	private static boolean dirty;
	static Graphics screenGraphics;
	/**
	 * keyStates[13] going negative skips a running cutscene in checkScriptCondition.
	 */
	static byte[] keyStates;
	private static int firstPressedKey;
	private static boolean isLoading;
	private boolean running;
	static long frameTicks;
	private static long elapsedTime2;
	private static int animFrame;
	private static Image logoImage;
	static int[][] hitboxes;
	static short[][] collisionTable;
	static byte[][] animFrames;
	private static boolean confirmed;
	static Sprite[] sprites;
	static int actionDelay;
	static int offsetX2;
	static int offsetY3;
	public static boolean gameOver;
	private static boolean hasMessage;
	static Actor player;
	static byte levelIndex;
	static int goldAmount;
	static Actor bulletSprite;
	static int currentLevel;
	static int coins;
	static boolean autoFire;
	static boolean playerTurn;
	private static Sprite font;
	private static String[] helpLines;
	/**
	 * Values paired with helpLines, slot for slot; bonusCount says how many leading slots are
	 * live.
	 */
	private static int[] buttonStates;
	private static int bonusCount;
	private static int bonusTick;
	/**
	 * Bit 1 asks for the message area to be redrawn and 0x20 follows a change to configLabel; 0xFF
	 * redraws everything.
	 */
	public static int redrawFlags;
	private static int[][] bonusTable;
	private static int labelY;
	private static boolean scriptRunning;
	public static boolean fadeOut;
	private static int fadeStep;
	private static int fadeTarget;
	private static int fadeAlpha;
	private static boolean deathScreen;
	private static short[][] levelLayout;
	private static short[][] animScripts;
	static int levelIndex3;
	private static int delayTimer;
	private static int elapsedTicks;
	static int comboState;
	private static int touchX;
	private static int touchY;
	private static int boundW;
	private static int boundH;
	/**
	 * Bits 1, 2, 4, 8 and 0x10 each block actions under one condition; isActionAllowed spells them
	 * out.
	 */
	private static short controlFlags;
	private static int idleTime;
	private static int comboCount;
	private static int maxCombo;
	private static int hitCount;
	static boolean cheatsOn;
	static boolean inBattle;
	static boolean hasFixedStart;
	private static int animIndex;
	private static byte aiState;
	static final byte[] directionCodes;
	static final Actor[] battleSlots;
	private static int messageTimer;
	private static int fadeLevel;
	private static String configLabel;
	private static int introTimer;
	private static boolean levelComplete;
	private static int interpStep;
	static Actor flashSprite;
	private static String dialogText;
	private static String currentSfx;
	static int chapter;
	private static String hintText;
	private static int ammo;
	private static int combo;
	private static int levelOffset;
	/**
	 * Packed two bits per trigger and four triggers per byte; the low bit marks the trigger as
	 * active.
	 */
	private static byte[] bitState;
	private static boolean fireHeld;
	private static boolean jumpHeld;
	private static boolean bonusReady;
	private static boolean fastMode;
	static final Actor[] layers;
	static int cameraX;
	static int cameraY;
	private static int cutsceneStartX;
	private static int cutsceneStartY;
	private static int cutsceneOffsetX;
	private static int cutsceneOffsetY;
	/**
	 * 0 means the camera follows the player, 2 holds a cutscene step until it is cleared, and 3 is
	 * set by the fixed-position camera moves.
	 */
	private static byte cameraMode;
	public static int focusId;
	private static int cutsceneIndex;
	private static int cutsceneStep;
	private static int cutsceneTimer;
	static Actor focusSprite;

	/**
	 * Draws a marker over a target in view, or an edge arrow pointing at a target out of view.
	 */
	private static void drawTargetIndicator( int targetX, int targetY, boolean primAnim, boolean enemyOutOfRange, boolean playerInFinishZone, boolean allowsSelfTarget ) {
	   if( gameOver || gameState == 10 ) {}
	   else {
	      // True only when controlFlags has no bits above the low five.
	      boolean isAnyControlAllowed = ( controlFlags | 0x1F ) == 31;
	      // These two tests repeat the bit 2 and bit 0x10 rules of isActionAllowed.
	      boolean isDirectControlAllowed = ( controlFlags & 2 ) == 2 && autoFire;
	      boolean isTargetingAllowed = ( controlFlags & 0x10 ) == 16 && ( player.state[ 0 ] != 4 || ( player.flags & 0x800 ) == 0 );
	      if( allowsSelfTarget && isAnyControlAllowed && ( isDirectControlAllowed || isTargetingAllowed ) )
	         return;
	      // The default play area starts at row 16 and is 172 rows high; 172 * 256 = 44032 gives
	      // its height in fixed point.
	      int clipPx = 16;
	      int clipSz = 172;
	      /* clip height in 8.8 fixed point */
	      int clipSzFixed = 44032;
	      // A running fuse timer or time limit shrinks the area to rows 28 to 187, and 160 * 256 =
	      // 40960.
	      if( fadeLevel >= 0 || messageTimer > 0 && combo == 0 ) {
	         clipPx = 28;
	         clipSz = 160;
	         clipSzFixed = 40960;
	      }
	      // 22528 is 88 * 256, half the 176-pixel width, so viewPx and viewPy are the view centre
	      // in fixed point.
	      int viewPx = cameraX + 22528;
	      int viewPy = cameraY + clipSzFixed / 2;
	      int dx = targetX - viewPx;
	      int dy = targetY - viewPy;
	      // The target is in view when it lies within half the width and half the height of that
	      // centre.
	      if( Math.abs( dx ) < 22528 && Math.abs( dy ) < clipSzFixed / 2 ) {
	         /* Target is inside the view: draw a bobbing marker over it */
	         setClip( screenGraphics, 0, clipPx, 176, clipSz );
	         // The offset follows the sine of the frame step, scaled by 8/3, so the marker bobs.
	         int searchRadius = 8 * sine( interpStep << 2 & 0xFF ) / 3;
	         int lockedPx = ( targetX >> 8 ) + offsetX2;
	         // The subtraction binds before the shift, so the bob is taken off the fixed-point Y.
	         // The marker sits 16 pixels above the target.
	         int lockedPy = ( targetY - searchRadius >> 8 ) + offsetY3 - 16;
	         if( primAnim ) {
	            if( ( comboState != 8 || ( controlFlags & 2 ) == 0 || ( controlFlags & 4 ) != 0 ) && comboState != 88 ) {
	               // Each row i is (8 - i) / 3 pixels wide on each side, 2 at i = 0 and 0 from i =
	               // 6. Drawing it above and below the centre row gives a small diamond in four
	               // shades.
	               for( int i = 0 ; i < 8 ; i++ ) {
	                  /* Lower left */
	                  screenGraphics.setColor( 0x990099 );
	                  drawLine( screenGraphics, lockedPx - ( 8 - i ) / 3, lockedPy + i, lockedPx, lockedPy + i );
	                  /* Lower right */
	                  screenGraphics.setColor( 0xCC00DD );
	                  drawLine( screenGraphics, lockedPx + 1, lockedPy + i, lockedPx + 1 + ( 8 - i ) / 3, lockedPy + i );
	                  /* Upper left */
	                  screenGraphics.setColor( 0xDD00CC );
	                  drawLine( screenGraphics, lockedPx - ( 8 - i ) / 3, lockedPy - i, lockedPx, lockedPy - i );
	                  /* Upper right */
	                  screenGraphics.setColor( 0xFF66FF );
	                  drawLine( screenGraphics, lockedPx + 1, lockedPy - i, lockedPx + 1 + ( 8 - i ) / 3, lockedPy - i );
	               }
	            }
	         }
	         else if( !enemyOutOfRange ) {
	            // No marker is drawn for this targeting command while a bullet target exists and
	            // no fuse sprite is set.
	            if( comboState == 40 && bulletSprite != null && !autoFire && flashSprite == null ) {
	               return;
	            }
	            int lockedRy = lockedPy - 6;
	            // The half-width runs from (12 - j) / 3 = 4 down to 0, so the rows from lockedPy -
	            // 6 to lockedPy + 5 form a triangle pointing down.
	            for( int j = 0 ; j < 12 ; j++ ) {
	               drawLine( screenGraphics, lockedPx - ( 12 - j ) / 3, lockedRy + j, lockedPx + ( 12 - j ) / 3, lockedRy + j );
	            }
	         }
	      } else if( !hasFixedStart && !playerInFinishZone && chapter <= 0 ) {
	         /* Target is outside the view: draw an arrow at the nearest edge */
	         if( Math.abs( dx / 172 ) < Math.abs( dy / 176 ) ) {
	            /* Arrow on the top or bottom edge */
	            long x = 88L + 78L * dx * 176L / Math.abs( dy * 172 );
	            int y;
	            int v;
	            if( dy > 0 ) {
	               // Placed 11 rows inside the clip so that the 10 rows of the arrow stay visible;
	               // v gives the direction the tip points.
	               y = clipPx + clipSz - 10 - 1;
	               v = 1;
	            } else {
	               y = clipPx + 10;
	               v = -1;
	            }
	            // Row i has half-width 10 - i, so the base is 20 pixels wide and the tip lies 9
	            // rows further out.
	            for( int i = 0 ; i < 10 ; i++ ) {
	               drawLine( screenGraphics, (int) x - ( 10 - i ), y + i * v, (int) x + ( 10 - i ), y + i * v );
	            }
	            /* Outline */
	            screenGraphics.setColor( 0xFFFFFF );
	            drawLine( screenGraphics, (int) x - 10, y, (int) x, y + v * 10 );
	            drawLine( screenGraphics, (int) x + 10, y, (int) x, y + v * 10 );
	            drawLine( screenGraphics, (int) x - 10, y, (int) x + 10, y );
	            /* Blinking label beside the arrow */
	            if( allowsSelfTarget && ammo > 0 && frameTicks % 8 < 4 ) {
	               ammo -= 100;
	               font.selectFrame( 2 );
	               // The caption is placed on the inner side of the arrow, above a bottom arrow
	               // and below a top one.
	               if( ( bulletSprite == null || ( player.flags & 0x200 ) == 0 || playerTurn ) && ( autoFire || ( player.flags & 4 ) == 0 ) ) {
	                  if( v == 1 ) {
	                     font.drawText( screenGraphics, getString( 44 ), (int) x, y - 3, Graphics.BOTTOM | Graphics.HCENTER );
	                  }
	                  else {
	                     font.drawText( screenGraphics, getString( 44 ), (int) x, y + 3, Graphics.TOP | Graphics.HCENTER );
	                  }
	               }
	            }
	         }
	         else {
	            /* Arrow on the left or right edge */
	            long y = clipSz / 2 + clipPx + (long) ( ( clipSz - 20 ) / 2 ) * dy * clipSz / Math.abs( dx * 176 );
	            int x;
	            int hori_off;
	            if( dx > 0 ) {
	               // x = 165 on the right and 10 on the left keep the 10-column arrow on screen;
	               // hori_off points the tip outward.
	               x = 165;
	               hori_off = 1;
	            } else {
	               x = 10;
	               hori_off = -1;
	            }
	            for( int i = 0 ; i < 10 ; i++ ) {
	               drawLine( screenGraphics, x + i * hori_off, (int) y - ( 10 - i ), x + i * hori_off, (int) y + ( 10 - i ) );
	            }
	            screenGraphics.setColor( 0xFFFFFF );
	            drawLine( screenGraphics, x, (int) y - 10, x + hori_off * 10, (int) y );
	            drawLine( screenGraphics, x, (int) y + 10, x + hori_off * 10, (int) y );
	            drawLine( screenGraphics, x, (int) y - 10, x, (int) y + 10 );
	            if( allowsSelfTarget && ammo > 0 && frameTicks % 8 < 4 ) {
	               ammo -= 100;
	               font.selectFrame( 2 );
	               if( ( bulletSprite == null || ( player.flags & 0x200 ) == 0 || playerTurn ) && ( autoFire || ( player.flags & 4 ) == 0 ) ) {
	                  if( hori_off == 1 ) {
	                     font.drawText( screenGraphics, getString( 44 ), x - 2, (int) y, Graphics.VCENTER | Graphics.RIGHT );
	                  }
	                  else {
	                     font.drawText( screenGraphics, getString( 44 ), x + 2, (int) y, Graphics.VCENTER | Graphics.LEFT );
	                  }
	               }
	            }
	         }
	      }
	   }
	}

	/**
	 * Draws a bar and a caption above the given actor.
	 */
	private static void drawEntityLabel( Actor actor ) {
	   // stats[9] is subtracted from posY before the shift, which lifts the bar above the actor.
	   int barX = ( actor.posX >> 8 ) + offsetX2;
	   int barY = ( actor.posY - actor.stats[ 9 ] >> 8 ) + offsetY3;
	   // After the clamp to row 16 and the extra 25 rows, barY is at least 41.
	   barY = Math.max( barY, 16 );
	   barY = barY + 25;
	   if( barY - 4 <= 16 ) {
	      barY += 16 - barY + 12;
	   }
	   int stringID;
	   // Capacity comes from goldAmount and is doubled while the actor is in state 6.
	   int LIFE_BAR_CAPACITY = goldAmount;
	   int LIFE_BAR_COLOR;
	   if( actor.state[ 0 ] == 4 ) {
	      stringID = 61;
	      LIFE_BAR_COLOR = 0xFF;
	   } else {
	      if( actor.state[ 0 ] == 6 ) {
	         LIFE_BAR_CAPACITY <<= 1;
	         stringID = 64;
	      } else {
	         stringID = 63;
	      }
	      LIFE_BAR_COLOR = 0xFF862D;
	   }
	   // The bar grows 12 pixels per 500 units and is capped at 36. For example, 1000 gives 24
	   // pixels and 1500 or more gives 36.
	   int labelLen = LIFE_BAR_CAPACITY * 12 / 500;
	   if( labelLen > 36 ) {
	      labelLen = 36;
	   }
	   /* Outline, then the filled part */
	   screenGraphics.setColor( 0xFFFFFF );
	   // The 38-pixel white frame spans barX - 19 to barX + 18, with a 1-pixel border around the
	   // fill.
	   fillRect( screenGraphics, barX - 18 - 1, barY - 3, 38, 6 );
	   screenGraphics.setColor( LIFE_BAR_COLOR );
	   fillRect( screenGraphics, barX - 18, barY - 2, labelLen, 4 );
	   // measureText leaves its result in Sprite.measuredWidth, which the caption background below
	   // relies on.
	   font.measureText( getString( stringID ) );
	   /* Caption background sized to the measured text */
	   screenGraphics.setColor( 0 );
	   fillRect( screenGraphics, barX - Sprite.measuredWidth / 2 - 1, barY - font.getTop() - 7, Sprite.measuredWidth + 2, font.getTop() + 4 );
	   // Records the caption row in labelY for other drawing code.
	   labelY = barY - 11;
	   font.drawText( screenGraphics, getString( stringID ), barX, barY - font.getTop() / 2 - 2, Graphics.BOTTOM | Graphics.HCENTER );
	}

	/**
	 * Queues a message with a value for display.
	 *
	 * @param message the message text
	 * @param value   the value shown with it
	 * @param instant whether to replace the message at the head of the queue
	 */
	static void addMessage( String message, int value, boolean instant ) {
	   getString( 89 );
	   // The instant path overwrites the head slot in place. It keeps the count at least 1, so an
	   // empty queue gains this single entry.
	   if( instant ) {
	      bonusTick = 0;
	      helpLines[ 0 ] = message;
	      buttonStates[ 0 ] = value;
	      if( bonusCount == 0 ) {
	         bonusCount = 1;
	      }
	      redrawFlags |= 1;
	   } else {
	      // Appending past five entries drops the oldest first. For example, a count of 5 becomes
	      // 6, one removal brings it back to 5, and the new entry lands in slot 4.
	      bonusCount++;
	      while( bonusCount > 5 ) {
	         removeOldestMessage();
	      }
	      helpLines[ bonusCount - 1 ] = message;
	      buttonStates[ bonusCount - 1 ] = value;
	      // The display tick restarts and a redraw is requested only when the new message becomes
	      // the head of an empty queue.
	      if( bonusCount == 1 ) {
	         bonusTick = 0;
	         redrawFlags |= 1;
	      }
	   }
	}

	/**
	 * Drops the message at the head of the queue.
	 */
	private static void removeOldestMessage() {
	   // Nothing happens on an empty queue, so bonusCount never goes below zero.
	   if( bonusCount > 0 ) {
	      bonusCount--;
	      // All five slots shift down regardless of the count, and the last slot keeps its
	      // previous contents.
	      for( int i = 1 ; i < 5 ; i++ ) {
	         helpLines[ i - 1 ] = helpLines[ i ];
	         buttonStates[ i - 1 ] = buttonStates[ i ];
	      }
	      redrawFlags |= 1;
	   }
	}

	/**
	 * Clear all messages.
	 */
	private static void clearMessages() {
	   // Each removal also sets redraw bit 1.
	   while( bonusCount > 0 ) {
	      removeOldestMessage();
	   }
	}

	/**
	 * The cursor sprite, when one is set, replaces sprites[1]. Frame 4 is drawn for a positive
	 * windKey and frame 3 otherwise, always at column 88 and row ty.
	 */
	private static void drawStatusIcon( int tx, int ty, boolean isSprite, int windKey ) {
	   Sprite sq;
	   sq = sprites[ 1 ];
	   if( cursor != null ) {
	      sq = cursor;
	   }
	   if( windKey > 0 ) {
	      sq.drawFrame( screenGraphics, 4, 88, ty, 0, 0, 0 );
	   } else {
	      sq.drawFrame( screenGraphics, 3, 88, ty, 0, 0, 0 );
	   }
	}

	/**
	 * Clears the bottom bar and restores the play area clip.
	 */
	private static void drawDialog() {
	   // During a fade, neither the bar nor the clip changes.
	   if( fadeOut ) {
	   } else {
	      setClip( screenGraphics, 0, 0, 176, 208 );
	      screenGraphics.setColor( 0x000000 );
	      // Rows 188 to 207 hold the bottom bar under the 172-row play area.
	      fillRect( screenGraphics, 0, 188, 176, 20 );
	      if( ( !inBattle || combo != -1 ) && scriptRunning ) {
	         drawSoftKeys( 40, -1, -1 );
	      }
	      // Restores the play-area clip that the other drawing here expects.
	      setClip( screenGraphics, 0, 16, 176, 172 );
	   }
	}

	/**
	 * Starts a fade with fadeAlpha at 0, and records in deathScreen whether a reload was
	 * requested.
	 */
	private static void startTransition( boolean reload ) {
	   deathScreen = reload;
	   fadeOut = true;
	   fadeStep = 1500;
	   fadeTarget = 1;
	   fadeAlpha = 0;
	}

	/**
	 * Looks for an active trigger of the current group that the player stands on.
	 *
	 * @return the trigger's index within the group, or -1
	 */
	private static int selectNearestTarget() {
	   // Triggers are checked only when no script command is running, combo is 0 and a trigger
	   // group is selected.
	   if( levelIndex3 >= 0 || combo != 0 ) {
	   } else if( levelOffset < 0 ) {
	   } else {
	      int scriptStart;
	      // Each group covers 30 trigger indices; for example, group 2 covers indices 60 to 89.
	      int scriptEnd = ( scriptStart = levelOffset * 30 ) + 30;
	      for( int i = scriptStart ; i < scriptEnd ; i++ ) {
	         /* Two state bits per trigger, four triggers per byte */
	         int state = ( bitState[ i / 4 ] & 0xFF ) >> ( i % 4 << 1 ) & 3;
	         if( ( state & 1 ) == 1 ) {
	            // Columns 3 and 2 of a levelLayout row locate the trigger and are converted to
	            // fixed-point positions, flags and extra data by these helpers.
	            int circumX = computeX( levelLayout[ i - scriptStart ][ 3 ], levelLayout[ i - scriptStart ][ 2 ] );
	            int circumY = computeY( levelLayout[ i - scriptStart ][ 3 ], levelLayout[ i - scriptStart ][ 2 ] );
	            int goalArea = getTileFlags( levelLayout[ i - scriptStart ][ 3 ], levelLayout[ i - scriptStart ][ 2 ] );
	            int instId = getTileOther( levelLayout[ i - scriptStart ][ 3 ], levelLayout[ i - scriptStart ][ 2 ] );
	            // 6144 is 24 * 256, so the trigger area is a 24-pixel square.
	            if( player.overlapsRect( circumX, circumY, circumX + 6144, circumY + 6144 ) ) {
	               if( currentLevel == 0 ) {
	                  // i here is the absolute index, so only trigger 0 of group 0 skips the
	                  // repositioning.
	                  if( i != 0 ) {
	                     // Centres the player inside the trigger by using half of the two tile
	                     // values as pixel offsets. The camera is then placed 88 by 86 pixels up
	                     // and left of the player.
	                     player.posX = circumX + ( goalArea << 8 >> 1 );
	                     player.posY = circumY + ( instId << 8 >> 1 );
	                     setCamera( player.posX - 22528, player.posY - 22016 );
	                     startTransition( true );
	                  }
	                  fastMode = true;
	                  delayTimer = i - scriptStart;
	                  chapter = 0;
	                  currentSfx = "";
	                  hintText = "";
	                  // Clears both texts to the "" literal, which runScript compares against by
	                  // reference.
	                  return delayTimer;
	               }
	               // While currentLevel is not 0, string 256 shows as a hint, and chapter holds it
	               // for 3000 units before it can show again.
	               if( chapter == 0 ) {
	                  hintText = currentSfx = getString( 256 );
	                  chapter = 3000;
	               }
	            }
	         }
	      }
	   }
	   return -1;
	}

	private static void loadAssets( boolean finished ) {
	   // jumpHeld makes the loading run at most once.
	   if( jumpHeld ) {
	      /* Only load once */
	   } else {
	      jumpHeld = true;
	      fireHeld = finished;
	      // Garbage collection runs between the two resources so memory from one load can be freed
	      // before the next.
	      System.gc();
	      openResource( "/k" );
	      loadSprite( 15, 3, 1, true, true );
	      closeResource();
	      openResource( "/i" );
	      loadSprite( 3, 1, 1, true, true );
	      closeResource();
	      System.gc();
	      System.gc();
	      openResource( "/k" );
	      loadSprite( 12, 0, 1, true, true );
	      loadSprite( 13, 1, 1, true, true );
	      closeResource();
	      System.gc();
	   }
	}

	/**
	 * Runs one tick of the current script command.
	 */
	private static void runScript() {
	   // Runs only while a script command is active and combo is 0. The command's arguments start
	   // at script[elapsedTicks + 2].
	   if( levelIndex3 >= 0 && combo == 0 ) {
	      short[] script = levelLayout[ levelIndex3 ];
	      /* Count down the command's time limit */
	      if( messageTimer > 0 && ( hintText == "" || !autoFire ) ) {
	         if( !hasFixedStart || dialogText == "" ) {
	            messageTimer -= 100;
	         }
	         // For command 72, running out the time limit completes the command instead of failing
	         // it.
	         if( comboState == 72 ) {
	            if( messageTimer <= 0 ) {
	               playerTurn = true;
	               runScript3();
	               levelComplete = true;
	            }
	            return;
	         }
	         // For every other command, running out of time resets the level.
	         if( messageTimer <= 0 ) {
	            resetLevel2();
	            return;
	         }
	      }
	      switch( comboState ) {
	         case 1:
	         case 16:
	         case 32:
	            followTarget();
	            return;
	         case 3:
	            // Without a fuse sprite, fadeLevel is set to -1 and nothing else happens.
	            if( flashSprite == null ) {
	               fadeLevel = -1;
	               return;
	            }
	            followTarget();
	            // Waits until stats[0] rises above stats[1].
	            if( flashSprite.stats[ 0 ] <= flashSprite.stats[ 1 ] ) {
	               return;
	            }
	            break;
	         case 4:
	            if( !autoFire ) {
	               // Outside auto mode, the sprite's two stats are copied into the values shown in
	               // the label, and redraw bit 0x20 is set.
	               fadeLevel = flashSprite.stats[ 0 ];
	               introTimer = flashSprite.stats[ 1 ];
	               configLabel = getString( 74 );
	               redrawFlags |= 0x20;
	               return;
	            }
	            /* Fuse burnt down: blast at the sprite */
	            if( fadeLevel > 0 && ( fadeLevel -= 100 ) <= 0 ) {
	               applyBlast( flashSprite.posX, flashSprite.posY, 100, 40000, null );
	               if( flashSprite != null ) {
	                  flashSprite.processCommand( 8, null );
	               }
	               // If the blast kills the player, the level resets instead of advancing.
	               if( player.stats[ 0 ] <= 0 ) {
	                  resetLevel2();
	                  return;
	               }
	               fadeLevel = -1;
	               runScript3();
	               return;
	            }
	            break;
	         case 33:
	            bulletSprite = findNearestActor( 3, 22500 );
	            player.processCommand( 1, bulletSprite );
	            return;
	         case 34:
	            player.speed = 0;
	            player.active = true;
	            player.processCommand( 2, null );
	            return;
	         case 39: {
	            if( autoFire ) {
	               resetLevel2();
	               return;
	            }
	            int argIndex = elapsedTicks + 1;
	            // Completes when currentLevel equals the first argument.
	            if( currentLevel == script[ argIndex + 1 ] ) {
	               runScript3();
	               return;
	            }
	            break;
	         }
	         case 40: {
	            Actor targetSprite;
	            // When the active bonus entry is 20, the level resets once the type 3 entity falls
	            // below 80 percent of stats[1]. For example, a maximum of 500 gives a limit of
	            // 400.
	            if( bonusTable[ levelIndex ][ delayTimer ] == 20 && ( targetSprite = findEntity( 3, -1, 0 ) ).stats[ 0 ] < targetSprite.stats[ 1 ] * 80 / 100 ) {
	               resetLevel2();
	            }
	            break;
	         }
	         case 41:
	            bonusReady = true;
	            currentLevel = 0;
	            bulletSprite = findNearestActor( 3, 22500 );
	            player.processCommand( 14, bulletSprite );
	            return;
	         case 42: {
	            int argIndex = elapsedTicks + 1;
	            Actor targetSprite;
	            // Arguments are the entity kind, its id and a percentage. For example, with 50 and
	            // a maximum of 200, the command completes at 100 or less.
	            if( ( targetSprite = findEntity( script[ argIndex + 1 ], -1, script[ argIndex + 2 ] ) ) != null && targetSprite.stats[ 0 ] <= targetSprite.stats[ 1 ] * script[ argIndex + 3 ] / 100 ) {
	               runScript3();
	               return;
	            }
	            break;
	         }
	         case 43:
	            if( chapter == 0 ) {
	               runScript3();
	               return;
	            }
	            break;
	         case 45: {
	            /* Pay the given amount of coins */
	            int argIndex = elapsedTicks + 1;
	            // The command waits until enough coins are held, then deducts them once and
	            // redraws the whole screen.
	            if( coins >= script[ argIndex + 1 ] ) {
	               coins -= script[ argIndex + 1 ];
	               redrawFlags = 0xFF;
	               runScript3();
	               return;
	            }
	            break;
	         }
	         case 193:
	            if( autoFire ) {
	               if( focusId < 0 ) {
	                  runScript3();
	                  return;
	               }
	               processFocus();
	               return;
	            }
	            break;
	         case 195:
	            // Turns the player until its facing matches the argument, then waits for the turn
	            // to finish.
	            if( player.getFacing() != script[ elapsedTicks + 2 ] ) {
	               player.setFacing( script[ elapsedTicks + 2 ] );
	               return;
	            }
	            if( player.isTurnFinished() ) {
	               runScript3();
	               return;
	            }
	            break;
	         case 197:
	            // Finds the layer 3 actor whose scriptId equals the argument at elapsedTicks + 3.
	            for( Actor ii = layers[ 3 ] ; ii != null ; ii = ii.next ) {
	               if( levelLayout[ levelIndex3 ][ elapsedTicks + 3 ] == ii.scriptId ) {
	                  flashSprite = ii;
	                  break;
	               }
	            }
	            if( flashSprite != null ) {
	               // That actor's stats[0] is cut to a quarter, and an effect actor is spawned at
	               // its pixel position.
	               flashSprite.stats[ 0 ] = (short) ( flashSprite.stats[ 0 ] / 4 );
	               flashSprite.processCommand( 10, flashSprite );
	               Actor effect;
	               ( effect = allocateActor( 0 ) ).init( (byte) 2, flashSprite.posX >> 8, flashSprite.posY >> 8, sprites[ 21 ], 23, (byte) 2, 2048 );
	               effect.stats[ 9 ] = 1;
	               runScript3();
	               return;
	            }
	            break;
	         default:
	            break;
	      }
	   }
	}

	/**
	 * Checks whether the current script command has been completed.
	 */
	private static boolean checkScriptCondition() {
	   // Returns true once the command in comboState is satisfied. Unknown commands never finish.
	   switch( comboState ) {
	      case 1:
	      case 3:
	      case 4:
	      case 16:
	      case 32:
	         // These commands finish when actions are no longer blocked and the fuse sprite is
	         // gone.
	         if( isActionAllowed() && flashSprite == null ) {
	            return true;
	         }
	         return false;
	      case 2:
	         // Finishes when no layer 2 actor still has flag 0x800.
	         for( Actor ii = layers[ 2 ] ;
	              ii != null ;
	              ii = ii.next ) {
	            if( ( ii.flags & 0x800 ) != 0 ) {
	               return false;
	            }
	         }
	         return true;
	      case 8:
	         /* Player has to reach the target area */
	         if( isActionAllowed() && player.overlapsRect( touchX, touchY, touchX + ( boundW << 8 ), touchY + ( boundH << 8 ) ) && ( player.flags & 0x100 ) == 0 ) {
	            // In auto mode the player is brought to a full stop on arrival.
	            if( autoFire ) {
	               player.speed = 0;
	               player.angle = 0;
	               player.heading = 0;
	               player.updateSpriteIndex();
	            }
	            return true;
	         }
	         return false;
	      case 24:
	         if( !isActionAllowed() ) {
	            return false;
	         }
	         for( Actor ii = layers[ 0 ] ; ii != null ; ii = ii.next ) {
	            if( ii.state[ 0 ] == 2 && ( ii.flags & 0x800 ) != 0 ) {
	               return false;
	            }
	         }
	         return true;
	      case 88:
	         /* Checkpoint sequence: step to the next area each time the current one is reached */
	         if( player.overlapsRect( touchX, touchY, touchX + ( boundW << 8 ), touchY + ( boundH << 8 ) ) ) {
	            // Each row entry holds the count of values that follow it, so aiState skips over
	            // them. For example, with {2, a, b, 1, c} it moves 0, then 3, then 5, and
	            // finishes.
	            aiState += animFrames[ animIndex ][ aiState ] + 1;
	            int entryID;
	            // Assumes the player is in battleSlots; the slot index stores the progress in
	            // directionCodes.
	            for( entryID = 0 ; battleSlots[ entryID ] != player ; entryID++ ) {
	            }
	            directionCodes[ entryID ] = aiState;
	            if( aiState >= animFrames[ animIndex ].length ) {
	               return true;
	            }
	            sortPriorities();
	            addMessage( getString( 100 ), 1, true );
	            // Copies the current area into the four saved fields before resetSource is called.
	            idleTime = touchX;
	            comboCount = touchY;
	            maxCombo = boundW;
	            hitCount = boundH;
	            resetSource();
	         }
	         return false;
	      case 112: {
	         /* Cutscene: runs the camera commands of the current cutscene */
	         if( ( player.flags & 0x100 ) == 0 ) {
	            player.setSpeed( 0 );
	         }
	         player.updateSpriteIndex();
	         if( actionDelay < 0 ) {
	            player.flags &= ~0x18;
	            player.flags |= 8;
	         }
	         // The cutscene row is read in groups starting at cutsceneStep: the command type is at
	         // +1 and its argument at +2.
	         short[] moves = animScripts[ cutsceneIndex ];
	         boolean done;
	         if( keyStates[ 13 ] < 0 ) {
	            /* Skipped: put the camera back on the player */
	            cameraMode = 0;
	            // The camera is set 88 by 86 pixels up and left of the player's edges, and
	            // cutsceneStep jumps to the end of the row.
	            cutsceneStartX = ( focusSprite = player ).getLeftEdge() - 22528;
	            cutsceneStartY = focusSprite.getTopEdge() - 22016;
	            cutsceneOffsetX = 0;
	            cutsceneOffsetY = 0;
	            setCamera( cutsceneStartX, cutsceneStartY );
	            cutsceneStep = moves.length;
	            done = true;
	         }
	         else if( cutsceneStep >= moves.length ) {
	            cameraMode = 0;
	            focusSprite = player;
	            done = true;
	         }
	         else if( cameraMode == 2 ) {
	            done = false;
	         } else {
	            switch( moves[ cutsceneStep + 1 ] ) {
	               case 0:
	               case 1:
	               case 2:
	                  setCamera( cutsceneStartX, cutsceneStartY );
	                  cameraMode = 3;
	                  done = advanceScript();
	                  break;
	               case 6:
	                  /* Follow the focused sprite */
	                  if( focusSprite == null ) {
	                     done = true;
	                     break;
	                  }
	                  computeCameraTarget();
	                  // A non-positive argument waits for the focused sprite's state[2] to reach
	                  // -1; otherwise the step lasts until the timer runs out.
	                  if( moves[ cutsceneStep + 2 ] <= 0 ) {
	                     if( focusSprite.state[ 2 ] != -1 ) {
	                        done = false;
	                        break;
	                     }
	                     done = advanceScript();
	                     break;
	                  }
	                  if( ( cutsceneTimer -= 100 ) > 0 ) {
	                     done = false;
	                     break;
	                  }
	                  done = advanceScript();
	                  break;
	               case 7:
	                  /* Wait */
	                  if( ( cutsceneTimer -= 100 ) > 0 ) {
	                     done = false;
	                     break;
	                  }
	                  done = advanceScript();
	                  break;
	               case 8:
	                  /* Shrink the visible area towards the centre */
	                  if( ++cutsceneTimer * 3 < 30 ) {
	                     int widthC = 176 - 176 * cutsceneTimer * 3 / 30;
	                     int heightC = 144 - 144 * cutsceneTimer * 3 / 30;
	                     int centerMiddlewall = 0 + ( 176 - widthC ) / 2;
	                     int centerMiddletile = 32 + ( 144 - heightC ) / 2;
	                     setClip( screenGraphics, 0, 32, 176, 144 );
	                     screenGraphics.setColor( 0 );
	                     fillRect( screenGraphics, 0, 32, 176, 144 );
	                     setClip( screenGraphics, centerMiddlewall, centerMiddletile, widthC, heightC );
	                     done = false;
	                     break;
	                  }
	                  done = advanceScript();
	                  break;
	               case 9:
	                  // This step never finishes on its own; only the skip key ends it.
	                  done = false;
	                  break;
	               default:
	                  done = advanceScript();
	                  break;
	            }
	         }
	         // On completion the message flags are cleared and the whole screen is redrawn.
	         if( done ) {
	            cheatsOn = false;
	            hasMessage = false;
	            redrawFlags = 0xFF;
	            return true;
	         }
	         return false;
	      }
	      case 168:
	         for( Actor ii = layers[ 2 ] ;
	              ii != null ;
	              ii = ii.next ) {
	            // Actors that also have flag 0x1000 do not block completion.
	            if( ( ii.flags & 0x800 ) != 0 && ( ii.flags & 0x1000 ) == 0 ) {
	               return false;
	            }
	         }
	         return true;
	      default:
	         return false;
	   }
	}

	private static boolean isActionAllowed() {
	   // Actions are blocked by each of these conditions: bit 2 in auto mode, bit 1 outside it,
	   // bit 4 while the player moves, bit 8 when currentLevel is positive, and bit 0x10 unless
	   // the player is in state 4 with flag 0x800.
	   if( ( controlFlags & 2 ) == 2 && autoFire || ( controlFlags & 1 ) == 1 && !autoFire || ( controlFlags & 4 ) == 4 && player.getSpeed() != 0 || ( controlFlags & 8 ) == 8 && currentLevel > 0 || ( controlFlags & 0x10 ) == 16 && ( player.state[ 0 ] != 4 || ( player.flags & 0x800 ) == 0 ) ) {
	      return false;
	   }
	   return true;
	}
}

/*
 * Runs one frame of the game each time tick is called. Several full-screen modes come first: timed
 * splash text, a timed intro, the mission countdown, dialog boxes, the event menu and the mission
 * result panel. Each of these can paint the frame and return before the world is touched. When
 * none of them takes the frame, tick moves the camera or the map view, runs the level script and
 * input, and draws the background, zones, actors, effects and markers. It then lays fades,
 * transitions, notices and the title over the result. All state is static and shared from tick to
 * tick, and the timers count each tick as 100 ms. In map mode, drawing goes to mapGraphics and is
 * switched back before that buffer is copied to the screen.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields, so every tick reads and writes the same values no matter
 * which instance runs it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Divides player.speed before it is turned into velocity in map mode.
     */
    static int speedDivisor;
    private static byte[] levelBytes;
    private static byte[] mapBytes;
    private static byte[] tileBytes;
    static short[] textOffsets;
    private static Random random;
    private static int tileCount;
    private static boolean vibrationOn;
    static boolean nextPageSound;
    private static byte[] layerBytes;
    /**
     * Screen state. The world is only updated in state 7, and state 9 is always entered together
     * with logicPaused set.
     */
    private static int gameState;
    private static int stateTicks;
    private static int pendingState;
    private static byte cameraMode;
    static int selectedIndex;
    private static boolean worldLoaded;
    private static boolean hudDirty;
    private static int questIndex;
    private static boolean introActive;
    static boolean bonusFlag;
    private static boolean gameSaved;
    private static boolean alarmFlag;
    private static int rowCount;
    private static int spawnTimer;
    private static int turnTimer;
    private static boolean bossFlag;
    private static int viewY;
    static Graphics screenGraphics;
    /**
     * Per-key values indexed 0 to 14. A negative value is treated as a fresh press. In map
     * movement a positive value counts as a held key, and its size scales the speed.
     */
    static byte[] keyStates;
    private static boolean cutsceneFlag;
    private static boolean debugFlag;
    /**
     * Compared with lastFrameMillis to measure how long the intro has shown.
     */
    private static long lastTickTime;
    /**
     * Feeds the map camera drift and the hint animation frame.
     */
    static long frameTicks;
    private static long menuTime;
    /**
     * Grows by 100 per world tick outside the map and cutscenes; menuTime also grows, but only
     * when no mission is running.
     */
    private static long playTime;
    private static boolean blinkPhase;
    private static int areaIndex;
    private static boolean hintShown;
    private static boolean inputLocked;
    private static boolean jumpFlag;
    /**
     * Indices used here: 1 for prompts and hints, 4 to 8 for portraits, 17 for zone frames, 18 for
     * the intro and 24 for the countdown.
     */
    static Sprite[] sprites;
    static int animationTick;
    static int ageTicks;
    static int actionDelay;
    private static int markerTimer;
    static boolean markerFlash;
    static int viewOffsetX;
    static int viewOffsetY;
    /**
     * While 0 or more, the unpaused tick paints the whole screen black and counts down by one.
     */
    private static int blackoutFrames;
    /**
     * Counts down the line fade. A value of 0 starts the intro timer, and -1 marks the intro as
     * running.
     */
    private static int fadeCountdown;
    private static int hintFrames;
    /**
     * Start time of the splash or intro; 0 means no start has been recorded.
     */
    private static long lastFrameMillis;
    private static boolean splashActive;
    public static boolean logicPaused;
    public static boolean guideActive;
    /**
     * Holds the real screen Graphics while screenGraphics points at the map buffer. It is null on
     * frames where no swap happened.
     */
    private static Graphics savedGraphics;
    private static boolean frameStarted;
    private static int splashTextId;
    /**
     * Five ints per zone: left, top, right and bottom in pixels, then a flags word. The low four
     * bits of the flags shift the sprite by whole frame widths, and the full word is passed to
     * drawFrameSimple.
     */
    private static int[] zoneRects;
    private static boolean splashSkipped;
    /**
     * Counts how many entries of cheatKeys have been matched in order. Once all have matched, the
     * next press is looked up in cheatCodes, and its index picks the action.
     */
    private static int keySeqIndex;
    private static boolean[] cheatToggles;
    private static int[] cheatKeys;
    private static int[] cheatCodes;
    private static int checkpointX;
    private static int checkpointY;
    static Actor player;
    static byte levelIndex;
    static byte defaultPointer;
    /**
     * Indexed by weapon number. The target marker is only drawn for a weapon with ammo left,
     * except weapon 0.
     */
    static final int[] ammoCounts;
    static short healthCheat;
    static Actor targetUnit;
    static Actor statusUnit;
    /**
     * Last value read by readByte each tick; -1 means no event.
     */
    static int eventCode;
    static int cheatTimer;
    private static int cheatTicks;
    static boolean feedbackOn;
    static boolean bossActive;
    static boolean warping;
    static boolean playerTurn;
    static boolean inTutorial;
    static boolean eventMenuOpen;
    private static boolean confirmedSave;
    /**
     * Frame counter for the sliding map dialog. In a normal dialog it offsets the string id of the
     * speaker name.
     */
    private static int dialogState;
    /**
     * A value of -1 hides the portrait. Speakers 0 and 4 put portrait and name on the left, the
     * others put them on the right.
     */
    private static int speaker;
    private static int dialogScroll;
    private static boolean resultSoundPlayed;
    private static int dialogPage;
    private static int dialogPages;
    private static boolean alertPending;
    private static Sprite font;
    private static String[] titleLines;
    private static int titleTimer;
    /**
     * Set to 255 whenever the whole screen has been painted over. Bit 4 is ORed in when a warp
     * ends.
     */
    public static int redrawFlags;
    private static int[] scores;
    /**
     * Indexed by levelIndex, then missionStep; the number is shown in the result panel and the
     * mission card.
     */
    private static int[][] missionNumbers;
    static boolean skipAutoSave;
    private static boolean resultHidden;
    private static boolean titleVisible;
    public static boolean transitionActive;
    private static int transitionTimer;
    private static int transitionPhase;
    private static int curtainHeight;
    private static boolean showMissionCard;
    private static boolean resumeFromSave;
    /**
     * One script per mission, made of length-prefixed short entries that scriptPos walks through.
     */
    private static short[][] levelLayout;
    static int missionIndex;
    private static int missionStep;
    private static int scriptPos;
    static int tutorialStep;
    private static int warpX;
    private static int warpY;
    static boolean cutsceneActive;
    static boolean missionMode;
    static boolean mapMode;
    private static byte aiState;
    private static byte aiTarget;
    /**
     * Counted in ms and reduced by 100 per tick. The countdown uses values below 4000, and a
     * result panel starts at 2000.
     */
    private static int messageTimer;
    private static int hudTimer;
    private static boolean hudVisible;
    static int scriptTimer;
    static int totalTime;
    private static String dialogText;
    private static int dialogIndex;
    static int feedbackTimer;
    /**
     * Zero while playing. A positive value is the success case (it saves and may unlock); a
     * negative value offers retry or leave.
     */
    private static int missionResult;
    private static int campaignOffset;
    /**
     * Two bits per entry, four entries per byte. Entry b lives in byte b / 4 at shift (b % 4) * 2.
     */
    private static byte[] progressBits;
    private static boolean flashActive;
    private static int flashCount;
    private static byte savedPointer;
    private static boolean greetSoundPending;
    private static int dialogDelay;
    private static boolean resultReady;
    static int scrollX;
    static int scrollY;
    private static int mapViewWidth;
    private static int mapViewHeight;
    private static int zoomVelocity;
    private static int zoomHeight;
    private static int mapPosX;
    private static int mapPosY;
    private static int mapHalfWidth;
    private static int mapHalfHeight;
    private static int inputDx;
    private static int inputDy;
    private static byte warpTarget;
    private static byte warpSource;
    private static byte warpsLeft;
    private static short warpDuration;
    private static short warpChargeMax;
    /**
     * ARGB pixels drawn with transparency over the copied map buffer.
     */
    private static int[] mapPixels;
    private static Actor selectedUnit;
    private static int zoneCount;
    static final Actor[] layers;
    /**
     * layerHeads gives the first unit index of a layer, and unitLinks[j] & 0xff gives the next
     * one. The zone walk stops when it comes back to the head, so each layer's list is circular.
     */
    private static int[] layerHeads;
    private static int[] unitLinks;
    private static Actor[] units;
    private static Image mapImage;
    static Graphics mapGraphics;
    static int cameraX;
    static int cameraY;
    private static int frameCount;
    private static int frameDelta;

    /**
     * Runs one frame. Each early mode returns once it has painted. The rest of the method assumes
     * no mode took the frame and that screenGraphics is the real screen on entry.
     */
    private static void tick() {
        // Marks that a tick has begun; the key-14 pause check near the end requires it.
        frameStarted = true;
        // Splash text, shown for up to eight seconds
        if (splashActive) {
            // The splash stays until 8000 ms have passed since lastFrameMillis or it is skipped.
            // Each frame repaints the whole 176 by 208 screen white and wraps the text to 168
            // pixels, centred on 88,104.
            if (System.currentTimeMillis() - lastFrameMillis < 8000L && !splashSkipped) {
                setClip(screenGraphics, 0, 0, 176, 208);
                screenGraphics.setColor(16777215);
                fillRect(screenGraphics, 0, 0, 176, 208);
                font.setLeading(3);
                font.selectFrame(3);
                short[] lines = font.wrapText(getString(splashTextId), 168, -1);
                font.drawWrapped(screenGraphics, getString(splashTextId), lines, 88, 104, 0, -1, 3);
                return;
            }
            // Resets only if a start time was recorded. With lastFrameMillis at 0 the elapsed time
            // is huge, so drawing just falls through while splashActive stays set.
            if (lastFrameMillis > 0L) {
                splashActive = false;
                lastFrameMillis = 0L;
                splashSkipped = false;
            }
        }
        // Intro screen, shown for up to six seconds
        if (introActive && missionResult == 0) {
            // A fadeCountdown of 0 starts the intro: it becomes -1 and the current time is stored
            // as the start.
            if (fadeCountdown == 0) {
                fadeCountdown--;
                lastFrameMillis = System.currentTimeMillis();
            } else if (fadeCountdown == -1) {
                // Pulls the start back so a tick time older than the start gives zero elapsed
                // time, not a negative one.
                if (lastTickTime < lastFrameMillis) {
                    lastFrameMillis = lastTickTime;
                }
                // Example: a start of 1000 and a lastTickTime of 4000 give 3000 ms, which is under
                // 6000. The intro is painted and the frame ends.
                if (lastTickTime - lastFrameMillis < 6000L) {
                    setClip(screenGraphics, 0, 0, 176, 208);
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, 176, 208);
                    sprites[18].paintFrame(screenGraphics, 5, 68, 12, 0, 0, 0);
                    sprites[18].paintFrame(screenGraphics, 5, 88, 12, 0, 0, 0);
                    sprites[18].paintFrame(screenGraphics, 5, 108, 12, 0, 0, 0);
                    String text = getString(239);
                    short[] lines = font.wrapText(text, 168, -1);
                    font.setLeading(5);
                    font.drawWrapped(screenGraphics, text, lines, 88, 104, 0, -1, 3);
                    return;
                }
                // When the time is up, the state switches to 6 with 2 pending. Clearing the start
                // keeps this switch from running again, and the frame still returns.
                if (lastFrameMillis > 0L) {
                    introActive = true;
                    setState(6);
                    pendingState = 2;
                    lastFrameMillis = 0L;
                }
                return;
            }
        }
        // Frame counters and the key sequence only advance while logic runs.
        if (!logicPaused) {
            animationTick++;
            actionDelay++;
            ageTicks++;
            // Cheat key sequence, followed by a cheat code key
            keys: for (int key = 0; key < 15; key++) {
                if (keyStates[key] < 0) {
                    if (keySeqIndex >= cheatKeys.length) {
                        int code = 0;
                        while (true) {
                            // No code matched, so the whole sequence stays armed for the next key.
                            if (code >= 11) {
                                continue keys;
                            }
                            if (key == cheatCodes[code]) {
                                switch (code) {
                                    case 0:
                                        // Sets the current mission's progress entry to 2 and the
                                        // entry at missionNumbers[1].length - 1 + 30 to 1.
                                        // Example: missionIndex 7 with campaignOffset 1 gives
                                        // entry 37, which is byte 9 at shift 2. Bits 2 and 3 of
                                        // byte 9 are cleared, then set to binary 10.
                                        if (missionIndex >= 0) {
                                            guideActive = false;
                                            feedbackTimer = 0;
                                            dialogIndex = 0;
                                            int bit = missionIndex + campaignOffset * 30;
                                            progressBits[bit / 4] &= ~(3 << (bit % 4 << 1));
                                            progressBits[bit / 4] |= 2 << (bit % 4 << 1);
                                            int lastBit = missionNumbers[1].length - 1 + 30;
                                            progressBits[lastBit / 4] &= ~(3 << (lastBit % 4 << 1));
                                            progressBits[lastBit / 4] |= 1 << (lastBit % 4 << 1);
                                            // Only on level 0 does this flip cheatToggles[0],
                                            // which the result handling later reads to unlock the
                                            // campaign.
                                            if (levelIndex == 0) {
                                                cheatToggles[code] = !cheatToggles[code];
                                            }
                                            // Recorded as a win and saved, then play goes straight
                                            // on to the next mission.
                                            missionResult = 1;
                                            persistGame(true);
                                            gameSaved = true;
                                            startNextMission();
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 9:
                                        // Plain toggles. Code 3 also zeroes its two counters so
                                        // its effect starts from the beginning.
                                        cheatToggles[code] = !cheatToggles[code];
                                        if (code == 3) {
                                            cheatTicks = 0;
                                            cheatTimer = 0;
                                        }
                                        break;
                                    case 4:
                                        healthCheat = 0;
                                        player.stats[0] = healthCheat;
                                        break;
                                    case 6:
                                        // Positions are 8.8 fixed point. Subtracting 22528 and
                                        // 22016 (88 and 86 pixels) centres the player in the 176
                                        // by 172 view.
                                        if (warpX > 0 && warpY > 0) {
                                            player.posX = warpX;
                                            player.posY = warpY;
                                            setCamera(player.posX - 22528, player.posY - 22016);
                                        }
                                        // Outside a mission, a stored checkpoint wins over the
                                        // warp point because it is applied second.
                                        if (missionIndex < 0 && checkpointX > 0 && checkpointY > 0) {
                                            player.posX = checkpointX;
                                            player.posY = checkpointY;
                                            setCamera(player.posX - 22528, player.posY - 22016);
                                        }
                                        break;
                                    case 7:
                                        // Codes 7 and 8 close the guide, feedback and dialog, then
                                        // finish the mission through completeMission or
                                        // endMission.
                                        if (missionIndex >= 0) {
                                            guideActive = false;
                                            feedbackTimer = 0;
                                            dialogIndex = 0;
                                            completeMission();
                                        }
                                        break;
                                    case 8:
                                        if (missionIndex >= 0) {
                                            guideActive = false;
                                            feedbackTimer = 0;
                                            dialogIndex = 0;
                                            endMission();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Any matched code, even one with no action, rearms the sequence
                                // from its first key.
                                keySeqIndex = 0;
                                continue keys;
                            }
                            // Set for every code entry compared without a match.
                            redrawFlags = 255;
                            code++;
                        }
                    }
                    // A wrong key resets to 0 and is not itself counted as the first key of a new
                    // attempt.
                    if (key == cheatKeys[keySeqIndex]) {
                        keySeqIndex++;
                    } else {
                        keySeqIndex = 0;
                    }
                }
            }
        }
        // A value of 1 means the block below painted a complete modal frame.
        int handled;
        draw: {
            if (!transitionActive) {
                // Mission start countdown
                if (missionMode && missionResult == 0 && messageTimer > 0) {
                    if (messageTimer < 4000) {
                        sprites[24].paintFrame(screenGraphics, messageTimer / 1000, 88, 104, 0, 0, 0);
                        messageTimer -= 100;
                        if (keyStates[14] < 0) {
                            setState(9);
                        }
                        handled = 1;
                        break draw;
                    }
                    messageTimer -= 100;
                }
                setClip(screenGraphics, 0, 0, 176, 208);
                // Compares references with the literal. The shown code clears dialogText by
                // assigning that same literal.
                if (dialogText != "" && missionResult == 0) {
                    // In map mode the dialog slides up over the map and never blocks the world
                    // update.
                    if (mapMode) {
                        // Dialog text scrolling in over the map
                        dialogScroll = 0;
                        // Slide in: dialogState 0 gives an offset of 60, 10 gives 30 and 19 gives
                        // 3. From 20 to 100 the text stays still.
                        if (dialogState < 20) {
                            dialogScroll = 60 - 3 * dialogState;
                        } else if (dialogState > 100) {
                            if (handleDialog(false, true)) {
                                dialogScroll = (dialogState - 100) * 3;
                            } else {
                                dialogState = 20;
                            }
                        }
                        // At 121 the slide-out has moved 63 pixels and the dialog is cleared.
                        if (dialogState > 120) {
                            dialogText = "";
                            dialogIndex = 0;
                            dialogState = 0;
                        }
                        setClip(screenGraphics, 0, 0, 176, 188);
                        short[] lines = font.wrapText(dialogText, 168, -1);
                        font.drawWrapped(screenGraphics, dialogText, lines, 2, 183 + dialogScroll, 0, -1, 36);
                        // The script advances once, on the first frame of each map dialog.
                        if (dialogState == 0) {
                            advanceScript();
                        }
                        dialogState++;
                        handled = 0;
                        break draw;
                    }
                    // A normal dialog takes the whole frame once animationTick passes 1.
                    if (animationTick > 1) {
                        if (keyStates[14] < 0) {
                            setState(9);
                            logicPaused = true;
                            handled = 1;
                            break draw;
                        }
                        if (keyStates[13] < 0) {
                            // Skip the whole dialog
                            animationTick = 8;
                            dialogPage = 0;
                            // Calls handleDialog until it reports the dialog finished, so every
                            // remaining page is used up in this one frame.
                            while (!handleDialog(true, false)) {}
                            handled = 1;
                            break draw;
                        }
                        // Turns the page, or hands over to handleDialog after the last page.
                        // Clearing the key makes one press move exactly one page.
                        if (keyStates[6] < 0) {
                            logicPaused = true;
                            keyStates[6] = 0;
                            if (dialogPage < dialogPages - 1) {
                                dialogPage++;
                            } else {
                                dialogPage = 0;
                                if (handleDialog(false, false)) {
                                    handled = 1;
                                    break draw;
                                }
                            }
                        }
                        if (gameState != 9) {
                            setClip(screenGraphics, 0, 0, 176, 208);
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 188, 176, 20);
                            drawSoftKeys(40, 39, -1);
                            setClip(screenGraphics, 0, 16, 176, 172);
                        }
                        // The greeting sound plays only for speakers 3 and 4, at animationTick 2
                        // or 8, and once per greetSoundPending. Otherwise a page sound plays, or a
                        // one-time alert plays when no sound is running.
                        if (animationTick != 8 && animationTick != 2 || speaker != 3 && speaker != 4 || !greetSoundPending) {
                            if (speaker >= 0 && gameState != 9) {
                                if (nextPageSound) {
                                    queueTrack(5);
                                } else if (alertPending && !SoundPlayer.isPlaying()) {
                                    queueTrack(6);
                                    alertPending = false;
                                }
                            }
                        } else {
                            queueTrack(8);
                            greetSoundPending = false;
                            dialogDelay = 10;
                        }
                        // After the greeting, drawing is held back: dialogDelay 10 skips eleven
                        // frames (10 down to 0), and the text appears when it reaches -1.
                        if (dialogDelay >= 0) {
                            dialogDelay--;
                            handled = 1;
                            break draw;
                        }
                        int lastLeading = font.getLeading();
                        font.setLeading(5);
                        short[] lines = font.wrapText(dialogText, 168, -1);
                        // Three lines per page, rounded up: 7 lines give (7 + 2) / 3 = 3 pages.
                        dialogPages = (lines[0] + 3 - 1) / 3;
                        int dy = 0;
                        // A short last page shrinks the box. Example: 7 lines on page 2 leave 1
                        // line, so dy is two line pitches and the box top moves down by that much.
                        if (lines[0] - dialogPage * 3 < 3) {
                            dy = ((dialogPage + 1) * 3 - lines[0]) * (font.getTop() + font.getLeading());
                        }
                        // The box is 47 pixels tall minus dy and ends just above the soft-key
                        // strip at 188.
                        int y = 188 - (47 - dy);
                        drawGradientRect(screenGraphics, 0, y - 1, 176, 47 - dy, 16776960, 1073216, true);
                        screenGraphics.setColor(5244753);
                        drawLine(screenGraphics, 0, y - 1, 176, y - 1);
                        drawLine(screenGraphics, 0, y + 44 + 2 - dy, 176, y + 44 + 2 - dy);
                        // portraits
                        setClip(screenGraphics, 0, 0, 176, 208);
                        // The portrait width positions the name bar. Speaker 4 uses frame 1 of
                        // sprites[4] instead of a sprite of its own.
                        int avatarWidth;
                        if (speaker == 4) {
                            avatarWidth = sprites[4].measureWidth(1);
                        } else {
                            avatarWidth = sprites[4 + speaker].measureWidth(0);
                        }
                        if (speaker >= 0) {
                            Sprite portrait;
                            Graphics target;
                            int frame;
                            int portraitX;
                            if (speaker == 4) {
                                portrait = sprites[4];
                                target = screenGraphics;
                                frame = 1;
                                portraitX = 0;
                            } else {
                                portrait = sprites[4 + speaker];
                                target = screenGraphics;
                                frame = 0;
                                if (speaker != 0) {
                                    portraitX = 176 - avatarWidth;
                                } else {
                                    portraitX = 0;
                                }
                            }
                            portrait.paintFrame(target, frame, portraitX, y, 0, 0, 0);
                        }
                        font.selectFrame(0);
                        // Draws three lines starting at line dialogPage * 3, centred vertically in
                        // the box.
                        font.drawWrapped(screenGraphics, dialogText, lines, 2, y + (47 - dy >> 1), dialogPage * 3, 3, 6);
                        // Puts the previous leading back so other text keeps its own spacing.
                        font.setLeading(lastLeading);
                        // name bar
                        if (dialogState >= 0) {
                            int nameY = y - 2 - 7;
                            String str = getString(240 + dialogState);
                            font.measureText(str);
                            screenGraphics.setColor(11260425);
                            fillRect(screenGraphics,
                                    speaker != 0 && speaker != 4 ? 176 - avatarWidth - Sprite.maxLineWidth - 4 : avatarWidth,
                                    y - 1 - 15, Sprite.maxLineWidth + 4, 15);
                            screenGraphics.setColor(5244753);
                            drawRect(screenGraphics,
                                    speaker != 0 && speaker != 4 ? 176 - avatarWidth - Sprite.maxLineWidth - 4 : avatarWidth,
                                    y - 1 - 15, Sprite.maxLineWidth + 3, 14);
                            font.selectFrame(3);
                            font.drawText(screenGraphics, str,
                                    speaker != 0 && speaker != 4 ? 176 - avatarWidth - 3 : avatarWidth + 1, nameY,
                                    speaker != 0 && speaker != 4 ? 10 : 6);
                        }
                        if (blinkPhase && gameState != 9) {
                            sprites[1].drawFrameSimple(screenGraphics, 29, 88, 188, 0);
                        }
                        handled = 1;
                        break draw;
                    }
                }
                // While a result shows, key 13 first jumps a win's reveal to animationTick 10. The
                // next press, or any press on a loss, sets messageTimer to -1 and animationTick to
                // 26, which meets the leave condition below at once.
                if (missionResult != 0) {
                    if (messageTimer != 2000) {
                        messageTimer -= 100;
                        if (keyStates[13] < 0) {
                            if (missionResult > 0 && animationTick < 10) {
                                animationTick = 10;
                            } else {
                                messageTimer = -1;
                                animationTick = 26;
                            }
                            // Clearing key 14 stops the same press from acting as pause or confirm
                            // later in this frame.
                            keyStates[14] = 0;
                        }
                    }
                    handled = 0;
                } else if (eventMenuOpen) {
                    if (eventCode != -1) {
                        drawPanel(79, 129);
                        font.selectFrame(0);
                        String str;
                        if (eventCode != -1) {
                            str = getString(65 + levelIndex);
                        } else {
                            str = getString(67);
                        }
                        short[] lines = font.wrapText(str, 168, -1);
                        font.drawWrapped(screenGraphics, str, lines, 88, 82, 0, -1, 17);
                        // menu
                        drawGradientRect(screenGraphics, 0, (selectedIndex == 0 ? 112 : 122) - (font.getAscent() >> 1) - 1,
                                176, font.getAscent() + 2, 5291515, 14737632, false);
                        font.selectFrame(selectedIndex == 0 ? 2 : 0);
                        font.drawText(screenGraphics, getString(94), 88, 112, 3);
                        font.selectFrame(selectedIndex == 1 ? 2 : 0);
                        font.drawText(screenGraphics, getString(95), 88, 122, 3);
                        setClip(screenGraphics, 0, 0, 176, 208);
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, 176, 16);
                        fillRect(screenGraphics, 0, 188, 176, 20);
                        drawSoftKeys(38, -1, 42);
                        confirmedSave = false;
                        // Keys 9 or 3 flip the selection, keys 6 or 14 confirm, and key 13 closes
                        // the menu and resets the position.
                        if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                            if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                                if (keyStates[13] < 0) {
                                    keyStates[13] = 0;
                                    eventMenuOpen = false;
                                    resetPosition();
                                }
                            } else {
                                keyStates[6] = 0;
                                eventMenuOpen = false;
                                // On the first row with an event pending, the player runs command
                                // 9 and the game is saved with resumeFromSave set. The other
                                // branch starts a mission at levelIndex through state 6.
                                if (selectedIndex == 0) {
                                    updateStatus();
                                    if (eventCode != -1) {
                                        player.processCommand(9, null);
                                        confirmedSave = true;
                                        resumeFromSave = true;
                                        skipAutoSave = false;
                                        persistGame(true);
                                    } else {
                                        missionMode = true;
                                        defaultPointer = levelIndex;
                                        setState(6);
                                    }
                                } else {
                                    resetPosition();
                                }
                            }
                        } else {
                            selectedIndex ^= 1;
                            keyStates[9] = 0;
                            keyStates[3] = 0;
                        }
                    } else {
                        eventMenuOpen = false;
                    }
                    // The menu takes the frame only once animationTick passes 1.
                    handled = animationTick > 1 ? 1 : 0;
                } else {
                    handled = 0;
                }
            } else {
                handled = 0;
            }
        }
        // A painted modal frame ends the tick. While logic is paused, the world is still drawn
        // after it.
        if (handled != 0 && !logicPaused) {
            return;
        }
        // During feedback, only the screen overlay is redrawn and the world stays frozen, except
        // on ticks where the timer is a multiple of 1500.
        if (feedbackTimer > 0 && feedbackTimer % 1500 != 0 && missionIndex >= 0 && feedbackOn && redrawFlags != 255
                && gameState != 9) {
            drawScreen();
            if (keyStates[14] < 0) {
                setState(9);
                logicPaused = true;
            }
            return;
        }
        // Mission won or lost
        if (missionResult != 0 && !bossActive && !inTutorial) {
            if (animationTick > 3 && !resultHidden) {
                // A loss shows at once; a win waits for resultReady.
                if (missionResult < 0 || missionResult > 0 && resultReady) {
                    String s = "\\0" + getString(235) + " " + missionNumbers[levelIndex][missionStep] + ": "
                            + getString((levelIndex == 0 ? 599 : 568) + missionStep) + " \\1"
                            + getString(missionResult > 0 ? 90 : 91);
                    short[] lines = font.wrapText(s, 168, -1);
                    font.setLeading(5);
                    // Height is the line count times the line pitch plus one top margin. The panel
                    // starts at y 60.
                    int height = lines[0] * (font.getTop() + font.getLeading()) + font.getTop();
                    drawPanel(60, height + 60);
                    if (animationTick > 5) {
                        font.drawWrapped(screenGraphics, s, lines, 88, 60 + (height >> 1), 0, -1, 3);
                    }
                    font.selectFrame(0);
                    // A messageTimer of 2000 marks the first result frame and rearms the sound so
                    // it plays on the following frame.
                    if (messageTimer == 2000) {
                        resultSoundPlayed = false;
                    } else if (!resultSoundPlayed) {
                        if (missionResult > 0) {
                            queueTrack(1);
                        } else {
                            queueTrack(2);
                        }
                        // Only a win without skipAutoSave autosaves and marks the sound as played.
                        if (missionResult > 0 && !skipAutoSave) {
                            int resetPointer = -1;
                            savedPointer = (byte) -1;
                            persistGame(true);
                            gameSaved = true;
                            resultSoundPlayed = true;
                        }
                        clearMessages();
                    }
                    // The panel is left only after the timer has run out and more than 25 frames
                    // have passed.
                    if (messageTimer <= 0 && animationTick > 25) {
                        redrawFlags = 255;
                        if (missionMode) {
                            // A failed mission in mission mode offers two choices. The strings for
                            // the two rows are chosen from selectedIndex.
                            if (missionResult <= 0) {
                                // retry or leave
                                playerTurn = false;
                                player.speed = 0;
                                drawPanel(79, 129);
                                screenGraphics.setClip(0, 0, 176, 208);
                                screenGraphics.setColor(0);
                                fillRect(screenGraphics, 0, 0, 176, 16);
                                fillRect(screenGraphics, 0, 188, 176, 20);
                                drawSoftKeys(-1, -1, 42);
                                font.drawText(screenGraphics, getString(93), 88, 82, 17);
                                font.drawText(screenGraphics, getString(96 - (selectedIndex << 1)), 88, 112, 3);
                                font.drawText(screenGraphics, getString(95 + (selectedIndex << 1)), 88, 122, 3);
                                if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                                    if (keyStates[6] < 0 || keyStates[14] != 0) {
                                        missionResult = 0;
                                        if (selectedIndex == 0) {
                                            scriptPos = 0;
                                            scriptTimer = 0;
                                            // Entries are length-prefixed: the short at scriptPos
                                            // counts the shorts that follow, so adding count + 1
                                            // reaches the next entry. The scan stops at the first
                                            // entry whose next short is 80. Example: entries of
                                            // length 2 and 3 move scriptPos through 0, 3 and 7.
                                            while (levelLayout[missionIndex][scriptPos + 1] != 80) {
                                                scriptPos += levelLayout[missionIndex][scriptPos] + 1;
                                            }
                                            clearAllLists();
                                            aiState = 0;
                                            aiTarget = -1;
                                            resetSource();
                                            restartLevel(false);
                                            logicPaused = true;
                                        } else {
                                            // Leaving clears the mission and returns through state
                                            // 6 with no default pointer.
                                            missionIndex = -1;
                                            defaultPointer = -1;
                                            setState(6);
                                        }
                                    }
                                } else {
                                    selectedIndex ^= 1;
                                }
                            } else {
                                // A win in mission mode always goes back through state 6 and
                                // clears the dialog and frame counters.
                                defaultPointer = -1;
                                setState(6);
                                missionResult = 0;
                                missionIndex = -1;
                                dialogText = "";
                                dialogIndex = 0;
                                frameCount = 0;
                                frameDelta = 0;
                                resetFlags();
                            }
                        } else {
                            missionResult = 0;
                            missionIndex = -1;
                            dialogText = "";
                            dialogIndex = 0;
                            // Outside mission mode, finishing level 0 with cheatToggles[0] set
                            // unlocks the campaign and moves to level 1.
                            if (levelIndex == 0 && cheatToggles[0]) {
                                unlockCampaign();
                                levelIndex = 1;
                                defaultPointer = 0;
                                setState(6);
                            }
                            frameCount = 0;
                            frameDelta = 0;
                            resetFlags();
                        }
                    } else {
                        resetFlags();
                    }
                    messageTimer -= 100;
                    // A result cleared during the intro restarts the line fade at 10.
                    if (introActive && missionResult == 0) {
                        fadeCountdown = 10;
                    }
                    return;
                }
                // A win without resultReady is cleared here instead of shown.
                missionResult = 0;
            } else {
                // Until the panel may show, the world is drawn but not updated.
                logicPaused = true;
            }
        }
        updateStatus();
        // Each unpaused tick with blackoutFrames at 0 or above paints a black screen and counts
        // down by one.
        if (!logicPaused && blackoutFrames >= 0) {
            blackoutFrames--;
            setClip(screenGraphics, 0, 0, 176, 208);
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 176, 208);
            redrawFlags = 255;
        }
        if (!cutsceneActive && missionIndex >= 0 && !missionMode && (hudTimer >= 0 || missionResult == 0 && messageTimer > 0)) {
            if (mapMode) {
                setClip(screenGraphics, 0, 12, 176, 176);
            } else {
                setClip(screenGraphics, 0, 28, 176, 160);
            }
        }
        // In map mode with dialog showing, the clip stops above the sliding text, using
        // dialogScroll.
        if (mapMode && dialogText != "" && missionResult == 0) {
            setClip(screenGraphics, 0, 16, 176, 167 + dialogScroll - Sprite.textHeight - 4);
        } else {
            setClip(screenGraphics, 0, 16, 176, 172);
        }
        // Null here means no swap to the map buffer has happened this frame.
        savedGraphics = null;
        if (!playerTurn) {
            Actor.frozen = false;
        }
        // The camera follows only while logic runs and actors are not frozen. World y is offset by
        // 16 for the top bar.
        if (!mapMode) {
            if (!logicPaused && !Actor.frozen) {
                updateCamera();
            }
            viewOffsetX = -cameraX;
            viewOffsetY = -cameraY + 16;
        } else {
            // Map view: the map is drawn into its own buffer
            redrawFlags |= 0xff;
            drawMarkers(true, 0);
            selectedUnit = null;
            // Panning moves 100 units per step of input, and the view is clamped so its full width
            // 2 * mapHalfWidth stays inside the map bounds.
            if (!logicPaused) {
                mapPosX += inputDx * 100;
                mapPosY += inputDy * 100;
                if (mapPosX < 0) {
                    mapPosX = 0;
                } else if (mapPosX + (mapHalfWidth << 1) >= 90112) {
                    mapPosX = 90112 - (mapHalfWidth << 1) - 1;
                }
                if (mapPosY < 0) {
                    mapPosY = 0;
                } else if (mapPosY + (mapHalfHeight << 1) >= 88064) {
                    mapPosY = 88064 - (mapHalfHeight << 1) - 1;
                }
                // Zoom bounce: each tick the height grows by 100 times the velocity and the
                // velocity drops by 5. Below 4608 the velocity also loses two fifths of itself.
                // Example: velocity 20 at height 1000 gives height 3000, then velocity 15, then 9.
                if (zoomVelocity <= 0 && zoomHeight <= 0) {
                    if (zoomHeight < 0) {
                        zoomHeight = 0;
                        zoomVelocity = 0;
                    }
                } else {
                    zoomHeight += zoomVelocity * 100;
                    zoomVelocity -= 5;
                    if (zoomHeight < 4608) {
                        zoomVelocity -= (zoomVelocity << 1) / 5;
                    }
                }
                // gentle camera drift
                int dx = sine((int) (frameTicks & 0xffffL) * 10) / 2;
                int dy = sine(64 - (int) (frameTicks & 0xffffL) * 15) / 2;
                if (inputDx != 0 || inputDy != 0) {
                    dx /= 2;
                    dy /= 2;
                }
                mapPosX += dx;
                mapPosY += dy;
                // Turns fixed point into pixels. The zoom height lifts the view upward.
                scrollX = mapPosX >> 8;
                scrollY = mapPosY - zoomHeight >> 8;
            }
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 12, 176, 176);
            viewOffsetX = -(cameraX + scrollX);
            viewOffsetY = -(cameraY + scrollY);
            redrawView();
            // From here on, drawing goes into the map buffer until the real Graphics is put back
            // further down.
            savedGraphics = screenGraphics;
            screenGraphics = mapGraphics;
        }
        // Script and input run only while unpaused. Any state other than 7 ends the tick after
        // input.
        if (!logicPaused) {
            refreshTiles();
            runScript();
            if (mapMode) {
                // Charges the player's stateTimer by 100 per tick, which also times how long a
                // warp lasts.
                if (warping || player.stateTimer < warpChargeMax) {
                    player.stateTimer += 100;
                }
                // Directions are even steps out of 16. Keys are checked in a fixed order, so the
                // first one held wins.
                int direction = -1;
                byte speed = 0;
                if (keyStates[7] > 0) {
                    direction = 0;
                    speed = keyStates[7];
                } else if (keyStates[5] > 0) {
                    direction = 8;
                    speed = keyStates[5];
                } else if (keyStates[3] > 0) {
                    direction = 4;
                    speed = keyStates[3];
                } else if (keyStates[9] > 0) {
                    direction = 12;
                    speed = keyStates[9];
                } else if (keyStates[4] > 0) {
                    direction = 2;
                    speed = keyStates[4];
                } else if (keyStates[2] > 0) {
                    direction = 6;
                    speed = keyStates[2];
                } else if (keyStates[8] > 0) {
                    direction = 10;
                    speed = keyStates[8];
                } else if (keyStates[10] > 0) {
                    direction = 14;
                    speed = keyStates[10];
                }
                // Example: stats[7] of 50 with a key value of 3 gives 2 * 50 * 3 * 100 / 1000 =
                // 30. A key value of 6 would give 60 and is capped at 50.
                int moveSpeed2 = 2 * player.stats[7] * speed * 100 / 1000;
                if (moveSpeed2 > player.stats[7]) {
                    moveSpeed2 = player.stats[7];
                }
                if (direction >= 0) {
                    player.setDirection(direction);
                    player.speed = moveSpeed2;
                    // Adds a third of speed / speedDivisor along the delta pair for the player's
                    // current direction.
                    player.velX += Actor.dirDeltas[player.state[1] << 1] * (player.speed / speedDivisor) / 3;
                    player.velY += Actor.dirDeltas[(player.state[1] << 1) + 1] * (player.speed / speedDivisor) / 3;
                }
                // Scales the velocity to three quarters each tick, so it dies away when no key is
                // held.
                player.velX *= 3;
                player.velY *= 3;
                player.velX /= 4;
                player.velY /= 4;
                // The whole-pixel part of the velocity becomes the pan input used at the start of
                // the next map tick.
                inputDx = (player.velX >> 8) * 12 / 12;
                inputDy = (player.velY >> 8) * 12 / 12;
                // A finished warp with no warps left ends the mission. With warps left, it uses
                // one up and retargets to warpSource. A negative count does neither.
                if (warping && player.stateTimer > warpDuration) {
                    warping = false;
                    if (warpsLeft == 0) {
                        endMission();
                    } else if (warpsLeft > 0) {
                        warpsLeft--;
                        warpTarget = warpSource;
                    }
                    redrawFlags |= 4;
                }
                if (isBlocked()) {}
            } else if (!eventMenuOpen) {
                updateInputs();
                player.layoutSprites();
                player.collideWith(layers[0], true, false);
            }
            // Only state 7 runs updateWorld and everything drawn after it.
            if (gameState != 7) {
                return;
            }
            updateWorld();
        }
        // A flash lasts four ticks. Odd counts paint the screen white, and the end of the flash
        // advances the script.
        if (flashActive && ++flashCount > 3) {
            flashActive = false;
            flashCount = 0;
            advanceScript();
        }
        if (!mapMode) {
            if (flashActive && flashCount % 2 != 0) {
                setClip(screenGraphics, 0, 0, 176, 208);
                screenGraphics.setColor(16777215);
                fillRect(screenGraphics, 0, 0, 176, 208);
            } else {
                setClip(screenGraphics, 0, 16, 176, 172);
                Graphics g2 = screenGraphics;
                // background tiles of 192 pixels, drawn in four pieces
                int n = cameraX % 192;
                int n2 = cameraY % 192;
                int n3 = 192 - n;
                int n4 = 192 - n3;
                int n5 = 192 - n2;
                int n6 = 192 - n5;
                drawBufferImage(0, 16, n3, n5, 0 - n, 16 - n2);
                drawBufferImage(n3 + 0, 16, n4, n5, n3 + 0, 16 - n2);
                drawBufferImage(0, n5 + 16, n3, n6, 0 - n, n5 + 16);
                drawBufferImage(n3 + 0, n5 + 16, n4, n6, n3 + 0, n5 + 16);
                g2.setClip(0, 16, 176, 172);
                setClip(screenGraphics, 0, 16, 176, 172);
                drawEntities();
                drawOverlays();
            }
        }
        // The three updateActors calls are interleaved with the zone frames so zones fall between
        // actor layers.
        updateActors(0);
        int head = layerHeads[1];
        // per zone: -1 off screen, 0 covered by a unit, 1 free
        byte[] tempArray = new byte[zoneCount];
        for (int gs = 0; gs < zoneCount; gs++) {
            // The zone overlaps the 176 by 172 view area.
            if (zoneRects[gs * 5] <= cameraX + 176 && zoneRects[gs * 5 + 2] >= cameraX && zoneRects[gs * 5 + 1] <= cameraY + 172
                    && zoneRects[gs * 5 + 3] >= cameraY) {
                // Walks layer 1's circular unit list from its head until it comes back around.
                int j = head;
                int visible = 0;
                while (true) {
                    check: {
                        Actor actor;
                        if ((actor = units[j]) != null && isActorVisible(actor)) {
                            // Units in states 4 and 6 are tested box by box, using the three boxes
                            // that layoutSprites leaves in Actor.partX, partY, partWidth and
                            // partHeight. Other units need overlapping bounds and a y strictly
                            // inside the zone.
                            if (actor.state[0] == 4 || actor.state[0] == 6) {
                                int[] box = new int[4];
                                actor.layoutSprites();
                                for (int part = 0; part < 3; part++) {
                                    box[0] = Actor.partX[part] >> 8;
                                    box[1] = Actor.partY[part] >> 8;
                                    box[2] = box[0] + (Actor.partWidth >> 8);
                                    box[3] = box[1] + (Actor.partHeight >> 8);
                                    if (zoneRects[gs * 5] <= box[2] && zoneRects[gs * 5 + 2] >= box[0] && zoneRects[gs * 5 + 1] <= box[3]
                                            && zoneRects[gs * 5 + 3] >= box[1]) {
                                        visible = 1;
                                        break;
                                    }
                                }
                                if (visible != 0) {
                                    break check;
                                }
                            } else if (actor.overlapsRect(zoneRects[gs * 5] << 8, zoneRects[gs * 5 + 1] << 8, zoneRects[gs * 5 + 2] << 8,
                                    zoneRects[gs * 5 + 3] << 8) && actor.posY >> 8 > zoneRects[gs * 5 + 1] && actor.posY >> 8 < zoneRects[gs * 5 + 3]) {
                                visible = 1;
                                break check;
                            }
                        }
                        if ((j = unitLinks[j] & 0xff) != head) {
                            continue;
                        }
                    }
                    if (visible != 0) {
                        tempArray[gs] = 0;
                        break;
                    }
                    tempArray[gs] = 1;
                    break;
                }
            } else {
                tempArray[gs] = -1;
            }
        }
        // Free zones are drawn before layer 1 actors, and covered zones after them, so covered
        // zones sit on top.
        for (int gs = 0; gs < zoneCount; gs++) {
            if (tempArray[gs] == 1) {
                // The x position moves by the low nibble of the flags word times the frame width;
                // the y position adds 16 for the top bar.
                sprites[17].drawFrameSimple(screenGraphics, 0, zoneRects[gs * 5] - cameraX + (zoneRects[gs * 5 + 4] & 0xf) * sprites[17].measureWidth(0),
                        zoneRects[gs * 5 + 1] - cameraY + 16, zoneRects[gs * 5 + 4]);
            }
        }
        updateActors(1);
        for (int gs = 0; gs < zoneCount; gs++) {
            if (tempArray[gs] == 0) {
                sprites[17].drawFrameSimple(screenGraphics, 0, zoneRects[gs * 5] - cameraX + (zoneRects[gs * 5 + 4] & 0xf) * sprites[17].measureWidth(0),
                        zoneRects[gs * 5 + 1] - cameraY + 16, zoneRects[gs * 5 + 4]);
            }
        }
        if ((player.flags & 0x100) != 0) {
            player.draw();
        }
        // The hint arrow shows for at most 30 frames at tutorial step 8, while progress entry 0 is
        // not 2. The frame (frameTicks % 15) / 8 is 0 for 0 to 7 and 1 for 8 to 14.
        if (playerTurn && !cutsceneActive && !guideActive && tutorialStep == 8 && (progressBits[0] & 3) != 2 && hintFrames < 30) {
            sprites[1].paintAnimFrame(screenGraphics, 11, (int) (frameTicks % 15L) / 8, (player.getLeftEdge() >> 8) + viewOffsetX,
                    (player.getTopEdge() >> 8) + viewOffsetY, 0, 0, 0);
            hintFrames++;
        }
        if (!logicPaused) {
            updateUnits();
            updateEffects();
        }
        Actor.drawEffects();
        updateActors(2);
        if (!mapMode) {
            // target marker
            if (targetUnit != null && (player.flags & 8) != 0 && !targetUnit.isHidden()) {
                markerTimer++;
                byte weapon = player.state[3];
                // When state[0] is 4, weapon 3 is used for the ammo check instead of state[3].
                if (player.state[0] == 4) {
                    weapon = 3;
                }
                if (player.state[3] == 5) {
                    targetUnit.drawCornerMarkers(12, markerTimer);
                } else if (weapon == 0 || ammoCounts[weapon] > 0) {
                    if (markerFlash) {
                        markerTimer = Math.min(8, markerTimer);
                        targetUnit.drawSelectionMarker(16777215, 6, markerTimer);
                        markerFlash = false;
                    } else if (weapon != 0 || markerTimer <= 15) {
                        targetUnit.drawSelectionMarker(-1, 6, markerTimer);
                    }
                }
            } else {
                markerTimer = 0;
            }
            if (statusUnit != null) {
                statusUnit.drawStatusIcon();
            }
        } else if (savedGraphics != null) {
            drawMarkers(false, 0);
            screenGraphics = savedGraphics;
            screenGraphics.getClipX();
            screenGraphics.getClipY();
            screenGraphics.getClipWidth();
            screenGraphics.getClipHeight();
            screenGraphics.drawImage(mapImage, scrollX / 2, scrollY / 2 + 12, 20);
            DirectGraphics dg = DirectUtils.getDirectGraphics(screenGraphics);
            dg.drawPixels(mapPixels, true, 0, mapViewWidth, scrollX / 2, scrollY / 2 + 12, mapViewWidth, mapViewHeight, 0, 8888);
            drawMarkers(true, 11189247);
            // crosshair in the middle of the map view
            int baseX = scrollX / 2;
            int baseY = scrollY / 2 + 12;
            int offsetX = baseX;
            screenGraphics.setColor(0);
            drawLine(screenGraphics, offsetX + mapViewWidth / 4, baseY + mapViewHeight / 2, offsetX + (mapViewWidth - 12) / 2, baseY + mapViewHeight / 2);
            drawLine(screenGraphics, offsetX + mapViewWidth * 3 / 4, baseY + mapViewHeight / 2, offsetX + (mapViewWidth + 12) / 2, baseY + mapViewHeight / 2);
            drawLine(screenGraphics, offsetX + mapViewWidth / 2, baseY + mapViewHeight / 4, offsetX + mapViewWidth / 2, baseY + (mapViewHeight - 12) / 2);
            drawLine(screenGraphics, offsetX + mapViewWidth / 2, baseY + mapViewHeight * 3 / 4, offsetX + mapViewWidth / 2, baseY + (mapViewHeight + 12) / 2);
        }
        drawScreen();
        if (!mapMode && !cutsceneActive && gameState == 7) {
            if (missionIndex < 0) {
                menuTime += 100L;
            }
            playTime += 100L;
            // line fade
            if (fadeCountdown > 0) {
                fadeCountdown--;
                setClip(screenGraphics, 0, 0, 176, 208);
                screenGraphics.setColor(0);
                int lineHeight;
                if (introActive && missionResult == 0) {
                    lineHeight = fadeCountdown + 1;
                    fillRect(screenGraphics, 0, 0, 176, 16);
                    fillRect(screenGraphics, 0, 188, 176, 20);
                } else {
                    lineHeight = 10 - fadeCountdown;
                }
                for (int j = 0; j < 208; j += lineHeight) {
                    drawLine(screenGraphics, 0, j, 176, j);
                }
                redrawFlags = 255;
            }
        }
        // Key 14 pauses only when no dialog, result, cutscene, boss fight or tutorial is active.
        if (!logicPaused && keyStates[14] < 0 && frameStarted && !cutsceneActive && missionResult == 0 && dialogText == "" && !bossActive && !inTutorial) {
            setState(9);
            logicPaused = true;
            return;
        }
        // Each transition phase lasts 1500 ms, or 3000 with the mission card. Phase 1 is white,
        // phase 2 shows the card or an opening curtain, and phase 3 ends the transition and
        // unpauses.
        if (transitionActive) {
            if (transitionPhase == 3) {
                logicPaused = false;
                transitionActive = false;
                redrawFlags = 255;
                showMissionCard = false;
                if (resumeFromSave) {
                    resumeFromSave = false;
                }
            } else {
                if ((transitionTimer -= 100) <= 0) {
                    transitionPhase++;
                    transitionTimer = 1500;
                    if (transitionPhase == 2) {
                        transitionTimer = transitionTimer;
                    }
                    if (showMissionCard) {
                        redrawFlags |= 0xff;
                        transitionTimer += 1500;
                        feedbackTimer = 0;
                    }
                }
                switch (transitionPhase) {
                    case 1:
                        curtainHeight = 104;
                        setClip(screenGraphics, 0, 0, 176, 208);
                        screenGraphics.setColor(16777215);
                        fillRect(screenGraphics, 0, 0, 176, 208);
                        break;
                    case 2:
                        if (showMissionCard) {
                            setClip(screenGraphics, 0, 0, 176, 208);
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, 176, 16);
                            fillRect(screenGraphics, 0, 188, 176, 20);
                            String s = "\\0" + getString(235) + " " + missionNumbers[levelIndex][missionStep]
                                    + ":\n\n" + "\\0"
                                    + getString((levelIndex == 0 ? 599 : 568) + missionStep);
                            short[] lines = font.wrapText(s, 168, -1);
                            font.setLeading(5);
                            int h = lines[0] * (font.getTop() + font.getLeading()) + font.getTop();
                            drawGradientRect(screenGraphics, 0, 60, 176, h, 15724288, 5596672, true);
                            font.drawWrapped(screenGraphics, s, lines, 88, 60 + (h >> 1), 0, -1, 3);
                            font.selectFrame(0);
                            break;
                        }
                        // Asks for a full redraw while the curtain edge is inside the top or
                        // bottom strip.
                        if (curtainHeight <= 16 || curtainHeight >= 188) {
                            redrawFlags = 255;
                        }
                        // Two white bars shrink by 6 pixels a tick from 104 each, so 18 ticks open
                        // the screen fully.
                        if ((curtainHeight -= 6) <= 0) {
                            curtainHeight = 0;
                        }
                        setClip(screenGraphics, 0, 0, 176, 208);
                        screenGraphics.setColor(16777215);
                        fillRect(screenGraphics, 0, 0, 176, curtainHeight);
                        fillRect(screenGraphics, 0, 208 - curtainHeight, 176, curtainHeight);
                        break;
                    default:
                        break;
                }
            }
            // Keeps the world paused for the rest of the transition.
            logicPaused = true;
        }
        // Polled every tick. Any value other than -1 shows a notice unless the event menu is
        // already open.
        if ((eventCode = readByte()) != -1 && !eventMenuOpen) {
            setClip(screenGraphics, 0, 0, 176, 208);
            int lastLeading = font.getLeading();
            String str = getString(3);
            short[] lines = font.wrapText(str, 168, -1);
            font.setLeading(5);
            font.selectFrame(0);
            // The notice height is the line count times the line pitch plus one leading, drawn
            // from y 40.
            int h = lines[0] * (font.getTop() + font.getLeading()) + font.getLeading();
            drawGradientRect(screenGraphics, 0, 40, 176, h, 16776960, 1073216, false);
            screenGraphics.setColor(0);
            drawLine(screenGraphics, 0, 40, 176, 40);
            drawLine(screenGraphics, 0, h + 40, 176, h + 40);
            font.drawWrapped(screenGraphics, str, lines, 88, 40 + h / 2, 0, -1, 3);
            font.setLeading(lastLeading);
        }
        // Once titleTimer is 0 the title is hidden for good. Otherwise it is held back under the
        // overlays listed here and drawn centred at the top with anchor 17, which is HCENTER with
        // TOP.
        if (titleVisible) {
            if (titleTimer == 0) {
                titleVisible = false;
                return;
            }
            if (transitionActive || cutsceneActive || !missionMode && missionIndex >= 0 && hudVisible
                    && (hudTimer >= 0 || missionResult == 0 && messageTimer > 0) && (!mapMode || dialogText == "")) {
                return;
            }
            font.selectFrame(2);
            if (titleLines[0] != null) {
                font.drawText(screenGraphics, titleLines[0], 88, 21, 17);
            }
        }
    }
}

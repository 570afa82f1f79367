/*
 * Runs the menu screens on a 176 by 208 canvas. Key codes are folded into fifteen button slots,
 * drawMenu paints the list layouts chosen by menuState, and updateState steps a small state
 * machine that pages through text screens and picks where control goes on exit. All state is
 * static and shared, so drawing and input read the same selectedIndex, currentMenu and key arrays.
 * updateState paints a page only while needsRedraw is set, then reads keyFlags to turn pages or to
 * move to state 5. Text comes from getString ids, and every draw goes through the static graphics
 * field, which must be set before any drawing runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all instances share one menu state, and screen coordinates assume 176
 * by 208 throughout.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] byteData;
    private static byte[] byteTable;
    static short[] shortTable;
    static short[] shortData;
    private static Random random;
    private static String[] stringTable;
    /**
     * Selects the paged screen in state 1: 13 gives 20 pages of about text, 12 limits paging to 3
     * pages.
     */
    private static int currentMenu;
    private static int levelId;
    private static int returnMenu;
    /**
     * Drives both updateState's switch and drawMenu's layout: 1 is the carousel list, 3 a centred
     * list, 6 the pause layout, 5 the exit step.
     */
    private static byte menuState;
    /**
     * Serves as the list item in drawMenu and as the page number in updateState's state 1.
     */
    static int selectedIndex;
    private static boolean fromGame;
    private static String messageText;
    private static Sprite backgroundSprite;
    private static Sprite iconSprite;
    private static boolean hasSavedGame;
    private static boolean extraItemEnabled;
    private static Sprite menuSprite;
    private static int stringBase;
    /**
     * Rows drawMenu loops over; in state 1 it is set to 5 for the carousel and then left at 9
     * after drawing.
     */
    private static int itemCount;
    private static int savedSelection;
    static Graphics graphics;
    /**
     * Fifteen slots indexed by keyToButton's result; updateState acts when a slot holds a negative
     * value.
     */
    static byte[] keyFlags;
    /**
     * Same indexing as keyFlags; keyReleased turns a positive entry negative.
     */
    private static byte[] keyStates;
    private static Image iconImage;
    private static boolean restrictedMode;
    /**
     * Number of getTop() heights kept free below drawTextBox's box, which is raised by that
     * amount.
     */
    private static int textBoxLines;
    /**
     * String ids for main list positions 0 to 8, read through the carousel in drawMenu.
     */
    private static final int[] menuItemStrings;
    /**
     * When true, updateState clears the screen and repaints the current page once.
     */
    private static boolean needsRedraw;
    /**
     * Frame counter for the page arrows; (arrowTick % 6) / 2 gives a 0 to 2 pixel bob.
     */
    private static int arrowTick;
    private static byte[] byteCache;
    static Sprite[] sprites;
    public static boolean resumeRequested;
    static int currentSlot;
    private static byte[] byteStore;
    private static Sprite menuFont;
    private static Sprite smallFont;
    public static int redrawFlags;

    /**
     * Left empty, so holding a key adds nothing between press and release.
     */
    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        byte button = keyToButton(keyCode);

        // Only a positive state is flipped, so a release with no recorded press (0) or a repeated
        // release leaves the slot unchanged.
        if (keyStates[button] > 0) {
            keyStates[button] = (byte) -keyStates[button];
        }
    }

    /**
     * 把输入的kay转换为Button的索引
     *
     * @param keyCode 键值
     * @return 按钮索引
     */
    private static byte keyToButton(int keyCode) {
        // Digit keys 0 to 9 (codes 48 to 57) map to slots 1 to 10, so each negative code shares a
        // slot with a digit: -1 with 2, -2 with 8, -3 with 4, -4 with 6, -5 with 5. The * and #
        // keys take 11 and 12, and -7 and -6 take 13 and 14.
        if (keyCode == -1) {
            return 3;
        }
        if (keyCode == -2) {
            return 9;
        }
        if (keyCode == -3) {
            return 5;
        }
        if (keyCode == -4) {
            return 7;
        }
        if (keyCode == -5) {
            return 6;
        }
        if (keyCode == 35) {
            return 12;
        }
        if (keyCode == 42) {
            return 11;
        }
        if (keyCode == 48) {
            return 1;
        }
        if (keyCode == 49) {
            return 2;
        }
        if (keyCode == 50) {
            return 3;
        }
        if (keyCode == 51) {
            return 4;
        }
        if (keyCode == 52) {
            return 5;
        }
        if (keyCode == 53) {
            return 6;
        }
        if (keyCode == 54) {
            return 7;
        }
        if (keyCode == 55) {
            return 8;
        }
        if (keyCode == 56) {
            return 9;
        }
        if (keyCode == 57) {
            return 10;
        }
        if (keyCode == -7) {
            return 13;
        }
        if (keyCode == -6) {
            return 14;
        }
        // Any other code lands in slot 0, which keeps every result inside the 15 slots that
        // clearKeys resets.
        return 0;
    }

    /**
     * 清空按键缓存
     */
    static void clearKeys() {
        // 15 covers slots 0 to 14 from keyToButton; both arrays are reset together so no stale
        // press or release carries over.
        for (int i = 0; i < 15; i++) {
            keyFlags[i] = 0;
            keyStates[i] = 0;
        }
    }


    private static void drawBackground(int anim) {
        // With no background sprite nothing is drawn, not even the black fill.
        if (backgroundSprite != null) {
            backgroundSprite.selectFrame(anim);
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 176, 208);
            // 88,104 is the centre of the 176 by 208 screen.
            backgroundSprite.drawFrameSimple(graphics, 0, 88, 104, 0);
        }
    }

    private static void drawTextBox(String text, Sprite textbox) {
        short wordSize[];
        // The caller's leading is saved and restored at the end, because the box is laid out with
        // a fixed leading of 5.
        int leading = textbox.getLeading();
        textbox.setLeading(5);
        textbox.selectFrame(0);

        // Wraps to 168 pixels (8 of margin) and takes wordSize[0] as the row count; e.g. 2 rows
        // with getTop() 10 and leading 5 give 2*15+5 = 35 pixels.
        int boxHeight = (wordSize = textbox.wrapText(text,
                176 - 8, -1))[0] * (textbox.getTop() + textbox.getLeading())
                + textbox.getLeading();
        // The box bottom sits textBoxLines * getTop() above the screen bottom; with 35 high,
        // getTop() 10 and one line, it starts at y = 208-10-35 = 163.
        drawGradientRect(graphics, 0, 208 - textbox.getTop() * textBoxLines
                - boxHeight, 176, boxHeight, 0xffff00, 0x106040, true);
        graphics.setColor(0xffff00);
        // Width 175 rather than 176 because drawRect covers width+1 pixels, keeping the right edge
        // on screen.
        graphics.drawRect(0, 208 - textbox.getTop() * textBoxLines
                - boxHeight, 175, boxHeight);
        // Text is centred horizontally and placed at the box's vertical middle.
        textbox.drawWrapped(graphics, text, wordSize, 88, 208
                - textbox.getTop() * textBoxLines - boxHeight / 2, 0, -1, 3);

        textbox.setLeading(leading);
    }

    /**
     * 画游戏的菜单页面
     */
    private static void drawMenu() {
        int selected = selectedIndex;

        if (restrictedMode && menuState == 1 && selected > 3) {
            selected--;
        }


        // State 3 draws over whatever is already there; every other state repaints background
        // frame 1 first.
        if (menuState != 3) {
            drawBackground(1);
        }
        boolean pause = (menuState == 6);

        // The message box is drawn before the list so the rows appear over it.
        if ((messageText != null && messageText.length() != 0)
                && messageText.trim() != "") {
            drawTextBox(messageText, menuFont);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);

        int fontID = 0;
        // Highlight row y is 68 plus 15 per row, and pause starts two rows lower; e.g. selected 2
        // outside pause gives 98.
        int keyOffset = 68 + (pause ? selected + 2 : selected) * 15;
        int innerOffset = 0;
        // Carousel buffer: slots 0 to 2 hold the selected item and the two after it, slots 3 and 4
        // the two before it.
        int[] keyCache = new int[5];

        if (menuState == 1) {
            innerOffset = 10;
            menuSprite.paintFrame(graphics, 5, 25, 114, 0, 0, 0);
            backgroundSprite.selectFrame(0);
            backgroundSprite.drawFrameSimple(graphics, 1, 0, 114, 0);
            backgroundSprite.selectFrame(1);

            int keyCacheLength = 0;
            int currentKey = selectedIndex;
            // Walks forward skipping hidden items: 0 when a save exists, 2 when none does, 3 in
            // restricted mode, 4 without the extra item. The checks run in ascending order, so a
            // chain such as 2, 3, 4 hidden in a row is skipped in one pass.
            while (keyCacheLength < 3) {
                if (currentKey == 0 && hasSavedGame) {
                    currentKey++;
                }
                if (currentKey == 2 && !hasSavedGame) {
                    currentKey++;
                }
                if (currentKey == 3 && restrictedMode) {
                    currentKey++;
                }
                if (currentKey == 4 && !extraItemEnabled) {
                    currentKey++;
                }
                // Past item 8 it wraps to 0 and loops again so the skip checks run on 0. E.g.
                // selectedIndex 7 with a save gives 7, 8, then 0 skipped to 1.
                if (currentKey >= 9) {
                    currentKey = 0;
                    continue;
                }

                keyCache[keyCacheLength] = menuItemStrings[currentKey];
                keyCacheLength++;
                currentKey++;
            }

            // Fills the last two slots backwards from the item before the selection, with the skip
            // checks in descending order.
            currentKey = selectedIndex - 1;
            while (keyCacheLength < 5) {
                if (currentKey == 4 && !extraItemEnabled) {
                    currentKey--;
                }
                if (currentKey == 3 && restrictedMode) {
                    currentKey--;
                }
                if (currentKey == 2 && !hasSavedGame) {
                    currentKey--;
                }
                if (currentKey == 0 && hasSavedGame) {
                    currentKey--;
                }
                // Below 0 it wraps to 8; e.g. from selectedIndex 0 with a save, slot 3 is item 8.
                if (currentKey < 0) {
                    currentKey = 8;
                    continue;
                }

                keyCache[keyCacheLength] = menuItemStrings[currentKey];
                keyCacheLength++;
                currentKey--;
            }
            itemCount = keyCacheLength;
        }

        int counter = 0;
        for (int index = 0; index < itemCount; index++) {
            fontID = 0;
            if (pause) {
                // In pause every row moves the highlight offset down 15 and lifts the bar by 6, so
                // its y also grows with the loop index.
                innerOffset = -6;
                keyOffset += 15;
            }

            // In state 1 the selection is always carousel slot 0, so index 0 is the highlighted
            // row there.
            if ((index == selectedIndex && menuState != 1) || (index == 0 && menuState == 1)) {
                // The selection bar is painted only when no message is showing and not in state 1.
                if ((messageText == null || messageText.length() == 0
                        || messageText.trim() == "") && menuState != 1) {
                    menuSprite.paintFrame(graphics, 0, 0, keyOffset
                            + innerOffset, 0, 0, 0);
                }
                menuFont.selectFrame(3);
                if (!pause) {
                    fontID = 3;
                }
            } else if (!restrictedMode && menuState == 1
                    && (keyCache[index] == 251 || keyCache[index] == 9)) {
                menuFont.selectFrame(1);
            } else {
                menuFont.selectFrame(0);
            }

            // State 3 centres rows from stringBase downward, 15 pixels apart.
            if (menuState == 3) {
                menuFont.drawText(graphics, getString(stringBase + index), 88,
                        68 + counter * 15, 17);
            } else if (menuState == 1) {
                // Row anchors come from backgroundSprite frame 1 offsets, starting at offset index
                // 2.
                int buttonX = backgroundSprite.getOffsetX(1, counter + 2);
                int buttonY = backgroundSprite.getOffsetY(1, counter + 2);

                menuFont.drawText(graphics,
                        getString(keyCache[index]), buttonX, 104 + innerOffset
                        + buttonY, 6);

                //在菜单项文字右侧绘制图片
                if (!restrictedMode && menuState == 1
                        && keyCache[index] == 251 && iconSprite != null) {
                    // Called before Sprite.maxLineWidth is read, because the icon's x position
                    // below uses that value.
                    menuFont.measureText(getString(keyCache[index]));

                    LoadingScreen.drawImageAt(graphics, iconImage, buttonX
                            + Sprite.maxLineWidth + 5, 104 + innerOffset
                            + buttonY, 6);
                }
            } else {
                // Pause draws no row text here, only the highlight and the soft key labels.
                if (!pause) {
                    menuFont.drawText(graphics, getString(stringBase + index),
                            25 + fontID, 74 + counter * 15, 10);
                }
            }
            counter++;
        }

        // The right label is drawn only outside state 1.
        if (menuState != 1) {
            menuFont.selectFrame(0);
            menuFont.drawText(graphics, getString(pause ? 15 : 30),
                    176 - 3, 197 + 8, 40);
        } else {
            // Restores itemCount to the full nine items after the carousel used 5.
            itemCount = 9;
        }

        menuFont.selectFrame(0);
        // The left label reads string 14 in pause and 31 otherwise.
        menuFont.drawText(graphics, getString(pause ? 14 : 31), 3,
                197 + 8, 36);


        // The small-font footer appears only on the state 1 list and only when smallFont is
        // loaded.
        if (smallFont != null && menuState == 1) {
            smallFont.selectFrame(0);
            smallFont.drawText(graphics, "©" + " 2011 ACME STUDIO",
                    176 / 2, 208 - 4, 33);
        }

        // Plain assignment, so any other bits set in redrawFlags are dropped here.
        redrawFlags = 2;
    }

    /**
     * 更新游戏状态
     */
    private static void updateState() {
        // Clears the whole screen before a repaint, so stale page text never shows through.
        if (needsRedraw) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 176, 208);
        }
        switch (menuState) {
            // Entry state: resets the selection and moves straight to state 1.
            case 0:
                selectedIndex = 0;
                menuState = 1;
                getString(13);
                break;

            case 1:
                //获取游戏的版本
                String ver = ((MIDlet) GloftGRIO.instance).getAppProperty("MIDlet-Version");
                String aboutText;

                if (needsRedraw) {
                    if (currentMenu == 13) {
                        menuFont.selectFrame(1);
                        menuFont.drawText(graphics, getString(11),
                                176 / 2, 10, 3);

                        //这里计算About界面的文本下标
                        int LINES_NUM = 10;
                        // Ten string ids per page from 33; page 19 covers 223 to 232, so the cap
                        // of 233 ends exactly after 20 pages.
                        int aboutStart = 33 + selectedIndex * LINES_NUM;
                        int aboutEnd = Math.min(aboutStart + LINES_NUM, 233);

                        menuFont.selectFrame(0);
                        // The page counter moves to the bottom right when fromGame is true and
                        // sits bottom left otherwise.
                        if (fromGame) {
                            menuFont.drawText(graphics, selectedIndex + 1 + "/"
                                    + 20, 174,
                                    208 - 3, 40);
                        } else {
                            menuFont.drawText(graphics, selectedIndex + 1 + "/"
                                    + 20, 2, 197 + 8,
                                    36);
                        }

                        //截取标题和内容到About
                        aboutText = "";
                        for (int j = aboutStart; j < aboutEnd; j++) {
                            // String 36 gets the version appended after a space.
                            if (j == 36) {
                                aboutText += "\\0" + getString(36) + " "
                                        + ver + "\n";
                            } else if (getString(j).equals("\\N")) {
                                aboutText += "\n";
                            } else {
                                aboutText += "\\0" + getString(j) + "\n";
                            }
                        }


                        // Wrapped to 168 pixels, the same margin drawTextBox uses.
                        short wordSize[] = menuFont.wrapText(aboutText, 176 - 8, -1);//计算出About文本的高宽

                        menuFont.drawWrapped(graphics, aboutText, wordSize, 88, 104,
                                0, -1, 3);

                        menuFont.selectFrame(0);
                        // The back label swaps sides with fromGame, matching which back key is
                        // checked below.
                        if (fromGame) {
                            menuFont.drawText(graphics, getString(32),
                                    3, 197 + 8, 36);
                        } else {
                            menuFont.drawText(graphics, getString(30),
                                    176 - 3, 197 + 8, 40);
                        }
                    } else {
                        int leading = smallFont.getLeading();

                        // levelId 7 uses a solid fill and smallFont frame 2 in place of the
                        // background.
                        if (levelId == 7) {
                            graphics.setColor(0x3D2150);
                            fillRect(graphics, 0, 0, 176, 208);
                            smallFont.selectFrame(2);

                            smallFont.setLeading(5);
                            smallFont.drawText(graphics, getString(22),
                                    176 / 2, 10, 3);

                            short wordSize[];

                            // Two strings per page, title then body, from 26; e.g. page 2 reads 30
                            // and 31.
                            int strIndex = 26 + (selectedIndex << 1);

                            smallFont.drawText(graphics, getString(strIndex),
                                    176 / 2, 45, 3);

                            //找到该字符串的最佳宽高
                            wordSize = smallFont.wrapText(
                                    getString(strIndex + 1),
                                    176 - 4, -1);
                            smallFont.drawWrapped(graphics, getString(strIndex + 1),
                                    wordSize, 176 / 2, 124, 0, -1, 3);

                            smallFont.drawText(graphics, getString(38),
                                    176 - 3, 197 + 8, 40);
                            smallFont.drawText(graphics, selectedIndex + 1
                                    + "/" + 3, 2,
                                    197 + 8, 36);
                        } else {
                            menuFont.selectFrame(1);
                            menuFont.drawText(graphics, getString(10),
                                    176 / 2, 10, 3);

                            // Same title and body layout from 233, so page 1 reads 235 and 236.
                            int strIndex = 233 + (selectedIndex << 1);

                            menuFont.selectFrame(1);
                            smallFont.setLeading(5);
                            menuFont.drawText(graphics, getString(strIndex),
                                    176 / 2, 45, 3);

                            menuFont.selectFrame(0);

                            short wordSize[] =
                                    menuFont.wrapText(getString(strIndex + 1),
                                            176 - 4, -1);

                            menuFont.drawWrapped(graphics, getString(strIndex + 1),
                                    wordSize, 176 / 2, 124, 0, -1, 3);

                            menuFont.selectFrame(0);
                            menuFont.drawText(graphics, getString(30),
                                    176 - 3, 197 + 8, 40);
                            menuFont.drawText(graphics, selectedIndex + 1
                                    + "/" + 3, 2,
                                    197 + 8, 36);
                        }
                        // Restores the leading saved before either branch changed it.
                        smallFont.setLeading(leading);
                    }
                    // Cleared so the page is painted once and stays until a key asks for another.
                    needsRedraw = false;
                }

                // Up (slot 3) goes back one page and stops at 0.
                if (keyFlags[3] < 0) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }

                    needsRedraw = true;
                } else if (keyFlags[9] < 0) {
                    // Down (slot 9) advances while a page is left, otherwise pins to the last
                    // page, 19 or 2.
                    if ((currentMenu == 13 && selectedIndex + 1 < 20)
                            || (currentMenu == 12
                            && selectedIndex + 1 < 3)) {
                        selectedIndex++;
                    } else {
                        if (currentMenu == 13) {
                            selectedIndex = 19;
                        }

                        if (currentMenu == 12) {
                            selectedIndex = 2;
                        }
                    }

                    needsRedraw = true;
                } else if (fromGame && keyFlags[14] < 0
                        || !fromGame && keyFlags[13] < 0) { //菜单界面的BACK键
                    menuState = 5;
                }

                // The top arrow shows on every page but the first.
                if (selectedIndex != 0) {
                    if (menuSprite != null) {
                        // Clears a box 4 pixels wider and 3 taller than sprite frame 4, with its
                        // top at 30 minus the bob minus the frame height, removing the arrow's
                        // previous bobbed position.
                        clearRegion(graphics, 88
                                - (menuSprite.measureWidth(4) >> 1)
                                - 2, 31 - 11 - (arrowTick % 6) / 2
                                - menuSprite.measureHeight(4) - 1 + 11,
                                menuSprite.measureWidth(4) + 4,
                                menuSprite.measureHeight(4) + 3);
                    } else if (sprites[1] != null) {
                        clearRegion(graphics, 88
                                - (sprites[1].measureWidth(4) >> 1)
                                - 2, 31 - 11 - (arrowTick % 6) / 2
                                - sprites[1].measureHeight(4) - 1 + 11,
                                sprites[1].measureWidth(4) + 4,
                                sprites[1].measureHeight(4) + 3);
                    }
                    drawStatusIcon(88, 31, false, -7);
                }

                // The bottom arrow shows while a later page exists.
                if ((currentMenu == 13 && selectedIndex < 19)
                        || (currentMenu == 12
                        && selectedIndex < 2)) {
                    if (menuSprite != null) {
                        clearRegion(
                                graphics,
                                88 - (menuSprite.measureWidth(4) >> 1)
                                        - 2, 208 - 18 + (arrowTick % 6) / 2 - 1,
                                menuSprite.measureWidth(4) + 4, menuSprite
                                .measureHeight(4) + 3);
                    } else if (sprites[1] != null) {
                        clearRegion(graphics, 88
                                - (sprites[1].measureWidth(4) >> 1)
                                - 2, 208 - 18 + (arrowTick % 6) / 2 - 1,
                                sprites[1].measureWidth(4) + 4,
                                sprites[1].measureHeight(4) + 3);
                    }
                    drawStatusIcon(88, 208 - 18, false, 7);
                }
                // Advances each call so the arrows keep bobbing even when no page is repainted.
                arrowTick++;
                break;

            case 5:
                // For levelId 7, control returns to currentMenu 9, restoring savedSelection and
                // the slot display.
                if (levelId == 7) {
                    // ORs in 0x31 (0x1, 0x10 and 0x20) so bits already set are kept.
                    redrawFlags |= 0x1 + 0x10 + 0x20;
                    resumeRequested = true;
                    currentMenu = 9;
                    selectedIndex = savedSelection;
                    menuState = 1;
                    getString(13);
                    drawBanner(true);
                    drawSlots(6, 7, currentSlot, false);
                } else {
                    // From a game, playback stops and memory is collected before switching to
                    // state 16.
                    if (fromGame) {
                        stopPlayback();
                        System.gc();
                        setState(16);
                    } else {
                        // returnMenu records which screen was left: 7 after the about pages, 6
                        // after the others.
                        if (currentMenu == 13) {
                            returnMenu = 7;
                        } else {
                            returnMenu = 6;
                        }
                        needsRedraw = true;
                        setState(5);
                    }
                }
                break;

            default:
                break;
        }
    }
}

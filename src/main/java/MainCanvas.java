import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {

    // Static fields
    public static int stage = 0;
    public static int subStage = 0;
    public static final int[] groupRanges = {
        0, 4, 295, 5, 9, 296, 10, 14, 297,
        15, 19, 298, 20, 24, 299, 25, 29, 300,
        30, 34, 301, 35, 39, 302, 40, 44, 303
    };
    public static final int[] frequencies = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[][] keyMasks = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    public static int defaultSlot;
    public static int currentScreen;
    public static int optionCursor;
    public static final int[][] screenTable;
    public static Graphics screenGraphics;
    public static boolean redrawNeeded;
    public static Graphics bufferGraphics;
    public static boolean bufferValid;
    public static long startTime;
    public static long frameDelta;
    public static boolean campaignMode;
    public int languageIndex = 0;
    public Sprite overlaySprite;
    private static boolean vibrationOn;
    public static int pendingScreen;
    public static int previousScreen;
    public int currentSlot;
    public Sprite frameSprite;
    public static int toggleDelay;
    public static int slotOffset;
    public static int titleIndex;
    public static Sprite[] sprites;
    public Sprite[] barSprites;
    public int coins;
    public int beatPhase;
    public int[] targetSlots;
    public static int phaseId;
    public static int optionValue;
    public static int gameMode;
    public int centerX;
    public int baseY;
    public static long score;
    public long eventTime;
    public static boolean bonusMode;
    public static int accuracyCount;
    public int streak = 0;
    public int multiplier;
    public static int difficulty;
    public int tickCount;
    public int energyMeter;
    public static int announceTimer;
    public static int announceSlot;
    public int warningLevel;
    public int itemSpacing;
    public static int levelCount;
    public int menuSelection;
    public int popupTimer;
    public int hintTicks;
    public int popupTextId;
    public int hintId;
    public int gaugeMessageTimer;
    public static int menuState;
    public static int loadingStep;
    public byte[] spriteData;
    public static int dialogLine;
    public static int dialogTime;
    public static Sprite dialogSprite;
    public static int dialogTextId;
    public static int dialogLineCount;
    public static int dialogSlideX;
    public static int dialogHeight;
    public static int dialogWidth;
    public static int dialogTextX;
    public static int dialogScroll;
    public int currentTier;
    public int nextTier;
    public int tierBonus;
    public static int totalHits;
    public static int totalMisses;
    public static int bestStreak;
    public static int totalStreak;
    public static int bonusCount;
    public static int perfectCount;
    public static int goodCount;
    public static int missCount;
    public static int levelScore;
    public static int levelTime;
    public int dragStartX;
    public int dragStartY;
    public static int pointerState;
    public int scrollPosition;
    public static int scrollLimit;
    public int listTop;
    public int listSelection;
    public int listSize;
    public static int soundVolume;
    public static boolean musicOn;

    // =================== Methods ===================

    private void drawTopBar() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, sprites[8].getHeight(0));
        screenGraphics.setColor(0xd56a00);
        screenGraphics.drawLine(0, sprites[8].getHeight(0), 176, sprites[8].getHeight(0));
        drawTextWith(0, sprites[1], "$" + coins, 174, 0, 24);
        drawTextWith(0, sprites[1], "" + accuracyCount, 110 - (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1), 0, 17);
        sprites[8].draw(0, 0, 0, 0);

        if (difficulty <= 3 && warningLevel > difficulty) {
            screenGraphics.setColor(0xff0000);
            screenGraphics.drawRoundRect(0, 0, sprites[8].getWidth(0) - 2, sprites[8].getHeight(0) - 2, 2, 2);
        }

        int energyWidth;
        if (difficulty > 3) {
            energyWidth = 3 + itemSpacing * (difficulty - 3);
        } else {
            energyWidth = 3 + (itemSpacing * difficulty) / 4;
        }
        energyWidth = energyWidth * sprites[8].getWidth(0) / 96;

        int barX = energyWidth;
        int shakeX = beatPhase > 1 ? 0 : 1;
        sprites[8].draw(1, barX - shakeX, 0, 0);

        if (difficulty <= 3 && warningLevel > difficulty) {
            screenGraphics.setColor(0xff0000);
            screenGraphics.drawRect(0, 0, 175, 207);
        }
    }

    private void updateProgressBar() {
        int barY;
        if (score < 0L) {
            barY = 69 + (sprites[8].getHeight(2) - 4);
        } else if (campaignMode) {
            barY = 69 + (sprites[8].getHeight(2) - 4) - fromFixedRound(toFixedPoint((int) score) / thresholds[stage * 6 + 2] * (sprites[8].getHeight(2) - 4));
        } else {
            barY = 69 + (sprites[8].getHeight(2) - 4) - fromFixedRound(toFixedPoint((int) score) / frequencies[currentTier] * (sprites[8].getHeight(2) - 4));
        }
        if (barY < 69) {
            barY = 69;
        }
        sprites[8].draw(2, sprites[8].getWidth(3), 69, 0);
        sprites[8].draw(3, sprites[8].getWidth(3) - 1, barY + 2, 0);
    }
    
    private void drawTitleMenu() {
        int gaugeX = 154;
        if (energyMeter == 6000 || bonusMode) {
            gaugeX = 154 + (beatPhase > 1 ? -beatPhase + 1 : beatPhase);
        }
        barSprites[0].draw(0, gaugeX, 104, 0);
        int energyHeight = barSprites[1].getHeight(0);
        int filledHeight = energyMeter * energyHeight / 6000;
        screenGraphics.setClip(0, 104 + (energyHeight >> 1) - filledHeight, 176, filledHeight);
        if (energyMeter == 6000) {
            // shake the filled gauge against the frame
            gaugeX -= (beatPhase > 1 ? -beatPhase + 1 : beatPhase) << 1;
        }
        barSprites[1].draw(0, gaugeX, 104, 0);
        screenGraphics.setClip(0, 0, 176, 208);

        if (phaseId != 2) return;

        if (energyMeter == 6000) {
            if (gaugeMessageTimer == -1) {
                gaugeMessageTimer = 40;
            }
            if (gaugeMessageTimer > 0) {
                gaugeMessageTimer--;
                drawWrappedText(0, sprites[2], getText(55), 88, 52, 3);
            } else {
                drawWrappedText(0, sprites[2], getText(56), 88, 52 - (sprites[2].getFontHeight() << 1) + 10, 3);
            }
        } else {
            gaugeMessageTimer = -1;
        }
    }

    private void drawScrollingTiles() {
        int split = streak / 8;
        int step = 8 - (streak - (split * 8));
        baseY = 115;
        int hIdx = (split > 0) ? (split - 1) : split;
        for (int i = 0; i < 3; i++) {
            baseY -= sprites[7].getHeight(i) >> 1;
        }
        for (int i = 0; i < 8; i++) {
            int hIdx2 = (i < step || hIdx + 1 >= sprites[7].frameCount || streak <= 8) ? hIdx : hIdx + 1;
            if (hIdx2 >= sprites[7].frameCount) {
                hIdx2 = sprites[7].frameCount - 1;
            }
            if ((i & 1) != 0) {
                if (i == 7 || streak < 8 && i < step) {
                    sprites[7].setFrame(0);
                    sprites[7].draw(i >> 1, 0, 208, 1);
                }
                if (streak >= 8 || i >= step) {
                    sprites[7].setFrame(hIdx2);
                    sprites[7].draw((i + 8) >> 1, 0, 208, 1);
                }
            } else {
                if (i == 6 || streak < 8 && i < step) {
                    sprites[7].setFrame(0);
                    sprites[7].draw(i >> 1, 176, 208, 0);
                }
                if (streak >= 8 || i >= step) {
                    sprites[7].setFrame(hIdx2);
                    sprites[7].draw((i + 8) >> 1, 176, 208, 0);
                }
            }
        }
    }

    private void drawAnnouncement() {
        if (phaseId == 3) return;

        if (announceTimer > 0) {
            int frameIdx = announceTimer % sprites[5].getPeriod(2);
            if (bonusMode) {
                // one marker per tick at first, then only the middle one
                for (int i = 0; i < 5; i++) {
                    if ((40 - announceTimer < 5 || i == 2)
                            && (40 - announceTimer == i || 40 - announceTimer >= 5)
                            && announceTimer > 30) {
                        layoutItem(i, 101);
                        sprites[5].setFrame(i);
                        sprites[5].drawFrame(2, frameIdx, centerX, baseY, 0);
                    }
                }
            } else {
                if (targetSlots[announceSlot << 1] != -1 && announceTimer > 30) {
                    layoutItem(announceSlot, 101);
                    sprites[5].setFrame(announceSlot);
                    sprites[5].drawFrame(2, frameIdx, centerX, baseY, 0);
                }
                int msgIdx = 40 + (streak / 8 - 1);
                if (msgIdx > 43) {
                    msgIdx = 43;
                }
                if (msgIdx < 40) {
                    msgIdx = 40;
                }
                if (energyMeter == 6000) {
                    drawTextWith(0, sprites[1], getText(msgIdx), 88,
                        sprites[8].getHeight(0) + (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1), 3);
                } else {
                    drawTextWith(0, sprites[1], getText(msgIdx), 88, 52, 3);
                }
            }
            announceTimer--;
        } else {
            announceSlot = -1;
        }
    }

    private void handleMenuInput() {
        if (isJustPressed(32768)) {
            menuState = 0;
        } else if (isJustPressed(65536) || isJustReleased(16416)) {
            if (optionCursor == 2) {
                optionValue = optionValue + 1 & 1;
            } else if (optionCursor == 3) {
                languageIndex++;
                if (languageIndex >= 7) {
                    languageIndex = 0;
                }
                // reload the text tables for the new selection
                loadResourceMasked("/str", (long) (1 << (0 + (languageIndex << 1)) | 1 << (1 + (languageIndex << 1))));
                loadTextTable(0, takeResource(0 + (languageIndex << 1)), takeResource(1 + (languageIndex << 1)));
                unloadResource();
                renderFrame();
            } else if (optionCursor == 0) {
                musicOn = !musicOn;
                if (musicOn) {
                    toggleDelay = 1500;
                }
            } else if (optionCursor == 1) {
                vibrationOn = !vibrationOn;
                if (vibrationOn) {
                    vibrate(100);
                }
            }
        }

        if (isJustPressed(2304)) { // down
            optionCursor++;
            // entry 4 is skipped
            if (optionCursor == 4) {
                optionCursor++;
            }
            if (optionCursor >= 5) {
                optionCursor = 0;
            }
        } else if (isJustPressed(1028)) { // up
            optionCursor--;
            if (optionCursor == 4) {
                optionCursor--;
            }
            if (optionCursor < 0) {
                optionCursor = 3;
            }
        }
    }

    private void drawOptionsMenu() {
        drawPanel();

        int selected = 0;
        String text = "";

        selected = (optionCursor == 0) ? 1 : 0;
        if (musicOn) {
            text = getText(33) + " " + getText(29);
        } else {
            text = getText(33) + " " + getText(30);
        }
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getWidth(3), 69, 20);

        int itemH = sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;
        int y = 69 + itemH;

        selected = (optionCursor == 1) ? 1 : 0;
        if (vibrationOn) {
            text = getText(34) + " " + getText(29);
        } else {
            text = getText(34) + " " + getText(30);
        }
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getWidth(3), y, 20);

        y += sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;

        selected = (optionCursor == 2) ? 1 : 0;
        text = getText(32) + " " + (optionValue + 1);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getWidth(3), y, 20);

        y += sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;
        selected = (optionCursor == 3) ? 1 : 0;
        text = getText(9 + languageIndex);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getWidth(3), y, 20);

        sprites[3].draw(3 + slotOffset, 44, 69 + optionCursor * itemH + (sprites[3].getHeight(3) >> 1), 0);
    }

    private void handleMainInput() {
        if (isJustPressed(32768) || (isJustPressed(65536) || isJustReleased(16416)) && menuSelection == 0) {
            resetLevel();
        } else if (isJustPressed(65536) || isJustReleased(16416)) {
            if (menuSelection == 5) {
                menuState = 3;
                changeState(2);
            } else if (menuSelection == 3) {
                changeState(2);
                menuState = 4;
            } else if (menuSelection == 4) {
                menuState = 2;
                changeState(2);
            } else if (menuSelection == 2) {
                menuState = 5;
                optionCursor = 0;
            } else if (menuSelection == 1) {
                setScreenState(3);
                drawPanel();
                optionCursor = 0;
                loadingStep = 0;
                System.gc();
                currentSlot = defaultSlot;
                menuState = 1;
            }
        }

        if (isJustPressed(1028)) { // up
            menuSelection = menuSelection == 0 ? 5 : menuSelection - 1;
        } else if (isJustPressed(2304)) { // down
            menuSelection = menuSelection == 5 ? 0 : menuSelection + 1;
        }
    }

    private void drawPanel() {
        renderFrame();
        int itemH = sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;
        int topY = 69 - itemH;
        screenGraphics.setColor(0x580000);
        screenGraphics.fillRect(0, topY, 176, 8 * itemH);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(0, topY, 175, 8 * itemH);
    }

    private void drawMainMenu() {
        if (menuState == 1 || menuState == 5) return;

        drawPanel();

        int selected;
        String text;
        int y;

        selected = (menuSelection == 0) ? 1 : 0;
        text = getText(35);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getWidth(3), 69, 20);

        int itemH = sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;
        y = 69 + itemH;
        selected = (menuSelection == 1) ? 1 : 0;
        text = getText(39);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getWidth(3), y, 20);

        y += itemH;
        selected = (menuSelection == 2) ? 1 : 0;
        text = getText(31);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getWidth(3), y, 20);

        y += itemH;
        selected = (menuSelection == 3) ? 1 : 0;
        text = getText(36);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getWidth(3), y, 20);

        y += itemH;
        selected = (menuSelection == 4) ? 1 : 0;
        text = getText(37);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getWidth(3), y, 20);

        y += itemH;
        selected = (menuSelection == 5) ? 1 : 0;
        text = getText(38);
        drawTextWith(selected, sprites[1], text, 44 + sprites[3].getWidth(3), y, 20);

        sprites[3].draw(3 + slotOffset, 44, 69 + menuSelection * itemH + (sprites[3].getHeight(3) >> 1), 0);
    }

    private void showPopup(int textId) {
        popupTimer = 60;
        popupTextId = textId;
    }

    private void drawPopup() {
        if (phaseId == 3) return;
        if (popupTimer <= 0) return;

        layoutItem(2, 102);
        int offset = popupTimer;
        int itemH = sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1;
        drawTextWith(0, sprites[1], getText(popupTextId), centerX, baseY - itemH - (30 - offset), 3);
        popupTimer -= 2;
    }

    private void drawHint() {
        if (hintId == -1) return;

        int y;
        if (gameMode == 5 && phaseId == 4) {
            y = 139;
        } else {
            y = 69;
        }
        drawTextWith(0, sprites[2], getText(hintId), 88, y, 3);
    }

    private static void drawResultsText() {
        if (-score > 300L) {
            int y = 41;
            sprites[2].drawString(getText(48), 88, y, 3);
            y += (sprites[2].getFontHeight() + sprites[2].spacing) << 1;
            sprites[2].drawString(getText(47), 88, y, 3);
            y += (sprites[2].getFontHeight() + sprites[2].spacing) << 1;
            sprites[2].drawString(getText(46), 88, y, 3);
        } else {
            sprites[2].drawString(getText(49), 88, 69, 3);
        }
    }

    private void updateHint() {
        if (hintTicks > 0 && hintId != -1) {
            sprites[1].setFrame(0);
            sprites[1].drawString(getText(hintId), 175, 104 + (barSprites[0].getHeight(0) >> 1), 9);
            hintTicks--;
        } else if (eventTime == -1L && phaseId != 4) {
            hintId = -1;
        }

        multiplier = streak / 8 + 1;
        multiplier = Math.min(multiplier, 5);

        if (multiplier > 1) {
            drawTextWith(0, sprites[1], "X" + multiplier,
                175,
                104 + (barSprites[0].getHeight(0) >> 1) + (sprites[1].getFontHeight() + (sprites[1].spacing << 1) - 1),
                9);
        }
    }

    private void drawLoadingScreen() {
        if (loadingStep + 103 < 110) {
            drawText(1, getText(102), 88, 69, 3);
        } else {
            drawText(1, getText(109), 88, 69, 3);
        }
        drawTextLine(0, getText(loadingStep + 103), 88, 104, 176, (sprites[0].getFontHeight() + sprites[0].spacing) << 1, 0);
        drawSideBars();
    }

    private static void drawSideBars() {
        sprites[3].draw(3 + slotOffset, 176 - sprites[3].getWidth(3), 69, 0);
        sprites[3].draw(5 + slotOffset, sprites[3].getWidth(5), 69, 0);
    }
    
    private void initSprites() {
        if (sprites[0] != null) return;
        sprites[0] = new Sprite();
        loadResourceMasked("/d0", 3L);
        spriteData = takeResource(0);
        sprites[0].load(takeResource(1), 0);
        unloadResource();
        Sprite.loadFont(spriteData);
        sprites[0].setBounds(0, 0, -1, -1);
        sprites[0].spacing = 3;
        Sprite.charCount = 88;
    }

    public static void drawText(int layer, String text, int x, int y, int flags) {
        if (text.startsWith("\\n")) return;
        if (text.startsWith("\u0001")) {
            sprites[0].setFrame(1);
            text = text.substring(1);
        } else {
            sprites[0].setFrame(layer);
        }
        sprites[0].drawString(text, x, y, flags);
    }

    private void drawCenteredText(int layer, String text, int x, int y, int boxWidth, int boxHeight, int firstLine, int anchor) {
        sprites[0].setFrame(layer);
        short[] lines = sprites[0].layoutString(text, boxWidth, boxHeight);
        sprites[0].drawLayout(text, lines, x, y, firstLine,
            currentScreen == 11 ? (208 - frameSprite.getHeight(1) - sprites[3].getHeight(15) - frameSprite.getHeight(0) - 2) / (sprites[0].getFontHeight() + sprites[0].spacing) : 4,
            anchor);
    }

    // ============ STATIC UTILITY METHODS ============

    private static int loadSprite(String path, Sprite sprite) {
        int result = Sprite.loadFontData(path);
        sprite.getWidth(result);
        return Sprite.charCount;
    }

    private static void drawTextWith(int layer, Sprite sprite, String text, int x, int y, int flags) {
        if (sprite == null) return;
        sprite.setFrame(layer);
        sprite.drawLayout(text, sprite.layoutString(text, 176, 208), x, y, 0, 4, flags);
    }

    private void drawWrappedText(int layer, Sprite sprite, String text, int x, int y, int flags) {
        int pos = 0;
        if (sprite == null) return;
        int len = text.indexOf(' ', 0);
        while (len != -1) {
            drawTextWith(layer, sprite, text.substring(pos, len), x, y, flags);
            pos = len + 1;
            y += (sprite.getFontHeight() + sprite.spacing) << 1;
            len = text.indexOf(' ', pos);
        }
        drawTextWith(layer, sprite, text.substring(pos), x, y, flags);
    }

    private static void drawSpriteText(int layer, String text, int x, int y, int boxWidth, int boxHeight, int firstLine, int anchor) {
        if (text.startsWith("\u0001")) {
            text = text.substring(1);
        }
        short[] lines = sprites[2].layoutString(text, boxWidth, boxHeight);
        sprites[2].setFrame(layer);
        sprites[2].drawLayout(text, lines, x, y, firstLine, 4, anchor);
    }

    private void drawTextLine(int layer, String text, int x, int y, int boxWidth, int boxHeight, int firstLine) {
        short[] lines = sprites[0].layoutString(text, boxWidth, boxHeight);
        int lineCount = lines[0];
        int shownLines = 4;
        if (lineCount - firstLine < 4) {
            lineCount -= firstLine;
        }
        if (4 > lineCount) {
            shownLines = lineCount;
        }
        // center the visible lines vertically around y
        drawCenteredText(layer, text, x, y - (((sprites[0].getFontHeight() + sprites[0].spacing) * shownLines) >> 1), boxWidth, boxHeight, firstLine, 17);
    }

    private static String buildAppText(int index) {
        String result = null;
        String text = getText(index);
        int len = text.indexOf("NAME");
        while (len != -1) {
            if (result == null) {
                result = getText(89 + titleIndex);
            }
            text = text.substring(0, len) + result + text.substring(len + "NAME".length());
            len = text.indexOf("NAME");
        }
        len = text.indexOf("VERSION");
        while (len != -1) {
            text = text.substring(0, len) + ((MIDlet) GloftGILG.instance).getAppProperty("MIDlet-Version") + text.substring(len + "VERSION".length());
            len = text.indexOf("VERSION");
        }
        return text;
    }

    private static String formatCurrency(int value) {
        String result = "";
        int digitCount = 1;
        if (value == 0) {
            result = "" + value;
        }
        while (value >= 1) {
            int digit = value % 10;
            // thousands separator in front of every third digit that has more digits before it
            if (digitCount % 3 == 0 && value >= 10) {
                result = "" + ',' + digit + result;
            } else {
                result = "" + digit + result;
            }
            value = (value - digit) / 10;
            digitCount++;
        }
        return "$" + result;
    }

    private static void clearDialog() {
        dialogSprite = null;
        dialogTextId = -1;
    }

    private static void startDialogSlide() {
        if (dialogSprite != null) {
            dialogSlideX = -dialogSprite.getWidth(0);
        }
        dialogHeight = 2;
    }

    private void showDialog(int textId) {
        openDialog(textId, false);
    }

    private void openDialog(int textId, boolean fullWidth) {
        dialogTextId = textId;
        dialogLine = 0;
        dialogTime = 0;
        dialogWidth = fullWidth ? 172 : 84;
        dialogScroll = 0;
        dialogTextX = fullWidth ? 88 : dialogSprite.getWidth(0) + 44;

        if (dialogTextId != -1 && screenTable[currentScreen][2] != 2) {
            short[] lines = sprites[0].layoutString(buildAppText(dialogTextId), dialogWidth, 42);
            dialogLineCount = lines[0];
            return;
        }
        dialogLineCount = 0;
    }

    private void updateDialogPaging() {
        dialogTime += (int) frameDelta;
        if ((dialogTime > 500 || dialogLineCount <= 4) &&
            (isJustReleased(16416) || isJustPressed(65536))) {
            if (4 >= dialogLineCount - dialogLine) {
                handleNavigation();
                return;
            }
            // next page of four lines
            dialogLine += 4;
            dialogTime = 0;
        }
    }

    private static void animateDialog() {
        if (dialogHeight < 46) {
            dialogHeight += 9;
            if (dialogHeight > 46) {
                dialogHeight = 46;
                return;
            }
        } else if (dialogSlideX < 0) {
            if (dialogSprite != null) {
                dialogSlideX += dialogSprite.getWidth(0) / 5;
                if (dialogSlideX <= 0) {
                    return;
                }
            }
            dialogSlideX = 0;
        }
    } 
}

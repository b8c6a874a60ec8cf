import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static final int SCREEN_W = 176;
    private static final int SCREEN_H = 208;

    public static int stage = 0;
    public static int charCount = 0;
    // Per group: first level, last level, title text id.
    public static final int[] groupRanges = {
        0, 4, 295, 5, 9, 296, 10, 14, 297, 15, 
        19, 298, 20, 24, 299, 25, 29, 300, 30, 34, 
        301, 35, 39, 302, 40, 44, 303,
    };
    public static final int[] frequencies = {
        195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000,
    };
    public static final int[][] keyMasks = {
        { 2, 4112, 17444, 8256, 8,},
        { 4240, 2, 17444, 8, 8768,},
    };
    public static int defaultSlot;
    public static int currentScreen;
    public static int combo;
    /**
     * Each row describes one screen. [0] is the screen the back key opens (-1 for none), [1] is
     * the title text id and [2] is the screen kind that the update and draw switches use. From
     * index 3 on come pairs of item text id and target screen, so a row of length 11 holds (11 -
     * 3) >> 1 = 4 items. A target of -1 means handleScreenEvent handles the item.
     */
    public static final int[][] screenTable;
    public static Graphics screenGraphics;
    public static int state;
    public static boolean paused;
    public static Graphics bufferGraphics;
    public static boolean gameOver;
    public static int animationBits;
    public static long startTime;
    public static long frameDelta;
    public static boolean campaignMode;
    public static int fadeDirection;
    public Sprite backgroundSprite;
    public static int commandCode;
    public int selectedSlot;
    public Sprite[] levelSprites;
    public Sprite layout;
    public static int scrollTop;
    public static int actionTimer;
    public static int trackDelay;
    public static int blinkPhase;
    public static int blinkTimer;
    public static int bonusTimer;
    public static Sprite cursor;
    public static int cursorX;
    public boolean loading;
    public static int bonusCount;
    public static boolean autoAdvance;
    public static final int[] helpStarts;
    public static final int[] helpTitleIds;
    public static int[] pageStarts;
    public static int lastBeat;
    public static int carry;
    public static int bonusState;
    public static int soundState;
    public static int flashTimer;
    public static int activeLayer;
    public static Sprite[] sprites;
    public int levelScore;
    public static boolean newUnlock;
    public int levelTime;
    public static int bestTime;
    public int playerX;
    public int playerY;
    public int playerDx;
    public int playerDy;
    public static int worldWidth;
    public static int worldHeight;
    public int cameraX;
    public static int cameraY;
    public int targetX;
    public int targetY;
    public int pathIndex;
    public int pathLength;
    public int moveTimer;
    public int moveSpeed;
    public int hitCount;
    public int missCount;
    public int comboCount;
    public int maxCombo;
    public long completionRatio;
    public int bonusX;
    public int bonusY;
    public int bonusTime;
    public int bonusValue;
    public int popupX;
    public int popupY;
    public int popupTimer;
    public int popupValue;
    public int shakeTimer;
    public static int shakeAmount;
    public int resultStep = 0;
    public int resultTimer;
    public static int activeItem;
    public static int baseline;
    public static int panelHeight;
    public int difficultyIndex;
    public int currentTier;
    public int bonusIndex;
    public int menuIndex;
    public static int[] bestScores;
    public static int groupIndex;
    public static boolean hasSave;
    public static int progressPercent;
    public static int carriedBonus;
    public static boolean newMarkEnabled;
    public int enemyCount;
    public static int screenState;
    public int hitFlash;
    public static int attemptCount;
    public int countdownValue;
    public static boolean allLevelsCleared;
    public static int bonusTimerMax;
    public int stageInfoValue;
    public static int currentTrack;

    private void handleScreenEvent() {
        switch (currentScreen) {
            case 0:
                // Item 87 enters phase 2 only while no prompt is shown. Item 101 starts the game.
                if (screenTable[currentScreen][3 + combo * 2 + 0] == 87) {
                    if (commandCode != 2 && commandCode != 1) {
                        enterPhase(2);
                        return;
                    }
                    break;
                } else if (screenTable[currentScreen][3 + combo * 2 + 0] == 101) {
                    enterGame();
                    return;
                }
                break;
            case 1:
                collectGarbage();
                if (campaignMode) {
                    // The stage becomes the first level in the group with no best score. If every
                    // level has one, stage keeps its earlier value.
                    for (int level = groupRanges[groupIndex * 3 + 0]; level <= groupRanges[groupIndex * 3 + 1]; level++) {
                        if (bestScores[level] == 0) {
                            stage = level;
                            break;
                        }
                    }
                    // In the last group, a stage still before the group's first level is moved to
                    // the group's last level.
                    if (stage < groupRanges[groupIndex * 3 + 0] && groupIndex == groupRanges.length / 3 - 1) {
                        stage = groupRanges[groupIndex * 3 + 1];
                    }
                    // charCount keeps the highest group reached. Titles show it as charCount + 1.
                    if (groupIndex > charCount) {
                        charCount = groupIndex;
                    }
                    setScreen(4);
                    return;
                } else {
                    bonusIndex = combo;
                    actionTimer = 0;
                    setScreen(7);
                    return;
                }
                
            case 2:
                // The first press enters state 5 and clears attemptCount. Later presses in state 5
                // do nothing here.
                if (screenState != 5) {
                    attemptCount = 0;
                    setScreenState(-2);
                    screenState = 5;
                    return;
                }
                break;
            case 3:
            case 6:
                if (completionRatio != -1L) {
                    if (combo == 0) {
                        fadeDirection *= -1;
                        state = 5;
                        return;
                    }
                    setScreen(0);
                    return;
                } else {
                    if (campaignMode) {
                        if (newUnlock) {
                            setScreen(6);
                            // stageData holds six values per stage.
                            enterLevel(352 + stageData[stage * 6 + 4]);
                            newUnlock = false;
                            return;
                        }
                        if (allLevelsCleared) {
                            setScreen(13);
                            panelHeight = 46;
                            baseline = 0;
                            startLevel(99, true);
                            setScreenState(20);
                            return;
                        }
                        if (completionRatio == -1L) {
                            enemyCount = stage;
                            hitFlash = 0;
                            screenState = 2;
                            if (isGroupComplete()) {
                                autoAdvance = true;
                            }
                        } else {
                            screenState = 1;
                        }
                        setScreen(2);
                    } else {
                        setScreen(0);
                    }
                    saveGame();
                    return;
                }
            case 4:
                screenState = 1;
                setScreen(2);
                return;
            case 7:
                currentTier = combo;
                setScreen(9);
                return;
            case 9:
                menuIndex = combo;
                fadeDirection *= -1;
                state = 5;
                return;
            case 10:
                handleMenuFire();
                break;
            case 13:
                // The game is saved before resetGame runs, so the saved state is the one from
                // before the reset.
                saveGame();
                resetGame();
                if (GameState.finished) {
                    setScreen(14);
                    enterLevel(-1);
                    return;
                }
                setScreen(0);
                return;
            case 14:
                enterGame();
                return;
        }
    }

    private static void moveCursorWrap() {
        if (isJustPressed(0x900)) {
            combo++;
            // The cursor wraps: past the last item goes to 0, and before the first goes to the
            // last.
            if (combo >= ((screenTable[currentScreen].length - 3) >> 1)) {
                combo = 0;
            }
            while (combo - scrollTop > 9) {
                scrollTop++;
            }
        }
        if (isJustPressed(0x404)) {
            combo--;
            if (combo < 0) {
                combo = ((screenTable[currentScreen].length - 3) >> 1) - 1;
            }
            while (combo - scrollTop > 9) {
                scrollTop++;
            }
        }
    }

    private static void moveCursorPage() {
        if (isJustPressed(0x2040)) {
            combo++;
            if (combo >= ((screenTable[currentScreen].length - 3) >> 1)) {
                combo = 0;
            }
            // Each move restarts the one-second wait before the preview loads.
            actionTimer = 0;
        }
        if (isJustPressed(0x1010)) {
            combo--;
            if (combo < 0) {
                combo = ((screenTable[currentScreen].length - 3) >> 1) - 1;
            }
            actionTimer = 0;
        }
    }

    private void updateScreenAction() {
        switch (screenTable[currentScreen][2]) {
            case 0:
                moveCursorWrap();
                // Items with text id -1 are placeholders, and repeating the move skips them. A row
                // needs at least one real item, or this recursion never ends.
                if (screenTable[currentScreen][3 + combo * 2 + 0] == -1) {
                    updateScreenAction();
                }
                break;
            case 1:
                moveCursorPage();
                break;
            case 2:
                updateState();
                if (screenState == 5) {
                    return;
                }
                break;
            case 3:
                updateMenuState();
                break;
            case 5:
                handleLevelNav();
                break;
            case 7:
                handleSelectionKeys();
                break;
            case 10:
                moveMenuCursor();
                break;
            case 11:
                moveCursorPaged();
                break;
            case 12:
                moveSelectionByKey();
                break;
            case 13:
                if (bonusTimerMax == 0) {
                    return;
                }
                break;
        }
        if ((isJustPressed(0x10000) || isJustReleased(0x4020)) && activeItem == -1 && screenTable[currentScreen][2] != 5) {
            // On a statistics screen, a pending carry is first added to carriedBonus. That press
            // is used up, and a later press navigates.
            if (screenTable[currentScreen][2] == 3 && carry != 0 && completionRatio == -1L && bonusState <= 1) {
                carriedBonus += carry;
                carry = 0;
                bonusState = 2;
                return;
            }
            handleNavigation();
            return;
        } else if (isJustPressed(0x8000) && (defaultSlot == 2 || defaultSlot == 3)) {
            // A value of -1 in slot 0 means the back key does nothing on this screen. The back key
            // is only read while defaultSlot is 2 or 3.
            if (screenTable[currentScreen][0] != -1) {
                if (screenTable[currentScreen][2] == 1 && !campaignMode) {
                    setScreen(8);
                    return;
                }
                setScreen(screenTable[currentScreen][0]);
                return;
            }
        } else {
            updateCountdown();
        }
    }

    private void handleNavigation() {
        // A row of length 4 or less has no item pairs, since (4 - 3) >> 1 = 0.
        if (screenTable[currentScreen].length <= 4) {
            handleScreenEvent();
            return;
        }
        if (screenTable[currentScreen][3 + combo * 2 + 0] == 79) {
            campaignMode = true;
        }
        if (screenTable[currentScreen][2] == 1 && campaignMode) {
            activeLayer = combo;
        }
        // A target screen other than -1 is followed directly. Otherwise the item is handled as an
        // event.
        if (screenTable[currentScreen][3 + combo * 2 + 1] != -1) {
            advanceScreen();
            return;
        }
        handleScreenEvent();
    }

    private void drawBackground() {
        sprites[4].drawFrame(0, SCREEN_W / 2, 104, 0);
        layout.drawFrame(0, SCREEN_W / 2, 0, 0);
        layout.drawFrame(1, 0, SCREEN_H, 0);
        if (screenTable[currentScreen][2] == 2 || screenTable[currentScreen][2] == 5) {
            drawTextWith(1, sprites[1], formatCurrency(carriedBonus), 158, SCREEN_H - 5, 40);
        }
        screenGraphics.setColor(0x0);
        // This is the separator line along the top of the footer frame.
        screenGraphics.drawLine(0, SCREEN_H - layout.frameHeight(1), SCREEN_W, SCREEN_H - layout.frameHeight(1));
    }

    private void drawTitle() {
        String title;

        if (screenTable[currentScreen][2] == 4) {
            title = getText(399) + " " + (charCount + 1);
        } else if (screenTable[currentScreen][2] == 2 || screenTable[currentScreen][2] == 7) {
            if (screenTable[currentScreen][2] == 7) {
                title = getText(395 + difficultyIndex);
            } else {
                title = getText(groupRanges[charCount * 3 + 2]);
            }
        } else if (screenTable[currentScreen][2] == 1 && !campaignMode) {
            title = getText(82);
        } else {
            title = getText(screenTable[currentScreen][1]);
        }
        drawSpriteText(0, title, SCREEN_W / 2, 2, SCREEN_W - 2, 13, 0, 17);
    }

    private void drawMenuItems() {
        int item = scrollTop;
        // Up to 9 rows are drawn from scrollTop. Each row is fontHeight + 2 * spacing - 1 high,
        // for example 13 pixels with font height 10 and spacing 2.
        for (int row = 0; item < ((screenTable[currentScreen].length - 3) >> 1) && row < 9; row++, item++) {
            if (screenTable[currentScreen][3 + item * 2 + 0] == -1) {
                continue;
            }

            String text;
            if (screenTable[currentScreen][3 + item * 2 + 0] == 79) {
                if (hasSave && progressPercent != 0) {
                    text = getText(screenTable[currentScreen][3 + item * 2 + 0]) + " " + progressPercent + "%";
                } else {
                    text = getText(80);
                }
                int width = measureText(text, sprites[1]) + sprites[3].frameWidth(11);
                // Item 79 gets a frame-11 marker on each side of its text. drawItemLabel widens
                // its cursor by one and a half marker widths to clear them.
                sprites[3].drawFrame(11, (SCREEN_W - width) >> 1, row * (sprites[1].fontHeight() + (sprites[1].spacing << 1) - 1) + layout.frameHeight(0) + (sprites[3].frameHeight(11) >> 1) + 0, 0);
                sprites[3].drawFrame(11, SCREEN_W - ((SCREEN_W - width) >> 1), row * (sprites[1].fontHeight() + (sprites[1].spacing << 1) - 1) + layout.frameHeight(0) + (sprites[3].frameHeight(11) >> 1) + 0, 0);
            } else {
                text = getText(screenTable[currentScreen][3 + item * 2 + 0]);
            }

            if (screenTable[currentScreen][3 + item * 2 + 0] == 101) {
                drawTextWith(item == combo ? 1 : 2, sprites[1], text,
                        SCREEN_W / 2,
                        row * (sprites[1].fontHeight() + (sprites[1].spacing << 1) - 1) + layout.frameHeight(0) + 0, 17);
                if (newMarkEnabled && blinkPhase != 0 && item != combo) {
                    String str
                            = "New!";
                    // Shift binds looser than +, so this is the right edge of the centred label
                    // plus one. A label 60 wide gives (176 + 60) >> 1 + 1 = 119.
                    int markX = (SCREEN_W + measureText(text, sprites[1])
                            >> 1) + 1;
                    int height = measureText(str, sprites[0]) + sprites[0].spacing;
                    int markY = row * (sprites[1].fontHeight()
                            + (sprites[1].spacing << 1) - 1) + layout.frameHeight(0) + 0 + 0;
                    // Move the badge up a row when it would run off the right edge.
                    if (markX + height > SCREEN_W - 1) {
                        // The badge's right edge is clamped to SCREEN_W - 1. For example, markX
                        // 160 with width 20 becomes 155, and 155 + 20 = 175.
                        markX -= markX + height - SCREEN_W + 1;
                        markY -= sprites[1].fontHeight() + (sprites[1].spacing << 1) - 1;
                    }

                    screenGraphics.setColor(0xff0000);
                    screenGraphics.fillRect(markX, markY, height,
                            sprites[0].fontHeight() + sprites[0].spacing
                            + sprites[0].spacing);
                    drawText(0, str, markX + 1,
                            markY + sprites[0].spacing - 1, 20);
                }
            } else if (item == combo) {
                drawTextWith(1, sprites[1], text,
                        SCREEN_W / 2,
                        row * (sprites[1].fontHeight() + (sprites[1].spacing << 1) - 1) + layout.frameHeight(0) + 0, 17);
            } else {
                drawTextWith(0, sprites[1], text,
                        SCREEN_W / 2,
                        row * (sprites[1].fontHeight() + (sprites[1].spacing << 1) - 1) + layout.frameHeight(0) + 0, 17);
            }

            if (((screenTable[currentScreen].length - 3) >> 1) > 9) {
                sprites[3].drawFrame(13 + blinkPhase, SCREEN_W / 2,
                        layout.frameHeight(0) - sprites[3].frameHeight(13) - 0, 0);
                sprites[3].drawFrame(15 + blinkPhase, SCREEN_W / 2,
                        SCREEN_H - layout.frameHeight(1) + 0, 0);
            }
        }
    }

    private void updateFadeTimer() {
        if (actionTimer == -1) {
            return;
        }
        // actionTimer counts milliseconds since the last move, and -1 means the wait is over.
        // Loading of the preview starts only after the selection has rested for one second.
        actionTimer += (int) frameDelta;
        if (actionTimer >= 1000) {
            actionTimer = -1;
            bonusCount = 0;
            bonusTimer = 0;
            loading = true;
        }
    }

    private void updateLoadStep() {
        // Loading runs one step per frame while loading is true. bonusTimer holds the progress
        // percent for the bar: 20, 35, 60, 90, then 100.
        switch (bonusCount) {
            case 0:
                collectGarbage();
                break;
            case 1:
                cursor = new Sprite();
                bonusTimer = 35;
                break;
            case 2:
                // Shift binds looser than +, so the mask is 1 << (7 + combo). For combo 2 that is
                // bit 9 (512), the same index that takeResource(7 + combo) reads.
                loadResourceMasked("/d1", 1 << 7 + combo);
                cursor.load(takeResource(7 + combo), 0);
                unloadResource();
                bonusTimer = 60;
                break;
            case 3:
                cursor.prepare(0, 0, -1, -1);
                bonusTimer = 90;
                break;
            case 4:
                cursor.finishLoading();
                bonusTimer = 100;
                break;
            default:
                loading = false;
                cursorX = 0;
                break;
        }
        bonusCount++;
    }

    private static void collectGarbage() {
        bonusTimer = 20;
        cursor = null;
        System.gc();
    }

    private void drawSelectedItem() {
        int bottom = SCREEN_H - layout.frameHeight(1) - 46;
        updateFadeTimer();
        scrollTop -= 6;
        if (scrollTop < 0) {
            scrollTop = 0;
        }
        if (combo < levelSprites.length) {
            levelSprites[combo].drawFrame(0, SCREEN_W / 3, layout.frameHeight(0) - 10, 0);
            int labelTop = layout.frameHeight(0) - 10 + levelSprites[combo].frameHeight(0);
            drawTextWith(1, sprites[1], getText(screenTable[currentScreen][3 + combo * 2 + 0]), SCREEN_W / 3,
                    labelTop + (bottom - labelTop >> 1) + 0, 33);
            // The item's description replaces the empty panel only once the wait has ended.
            if (actionTimer == -1) {
                panelHeight = 46;
                drawPanel(94 + combo, false);
            } else {
                panelHeight = 46;
                drawPanel(-1, false);
            }
            if (flashTimer == 0) {
                int iconCenter;
                // The preview is centred halfway between the icon's centre and the right edge. For
                // an icon 40 wide: 58 + 20 = 78, then 78 + (98 >> 1) = 127.
                int centerX = (iconCenter = SCREEN_W / 3 + (levelSprites[combo].frameWidth(0) >> 1))
                        + (SCREEN_W - iconCenter >> 1);
                if (loading) {
                    screenGraphics.setColor(0xf4b300);
                    // The bar's fill is scaled to the 44-pixel frame. At 60 percent it is 60 * 44
                    // / 100 = 26 pixels.
                    screenGraphics.fillRect(centerX - 11,
                            layout.frameHeight(0) - 10
                            + (bottom - (layout.frameHeight(0) - 10) >> 1),
                            bonusTimer * 44 / 100,
                            4);
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(centerX - 11,
                            layout.frameHeight(0) - 10
                            + (bottom - (layout.frameHeight(0) - 10) >> 1),
                            44, 4);

                    updateLoadStep();
                    return;
                }
                if (cursor != null && actionTimer == -1) {
                    int frame = cursor.animFrame(0, 0);
                    int frameBottom = cursor.frameHeight(frame) + cursor.frameOffsetY(frame);
                    cursor.drawAnim(0, cursorX, centerX,
                            layout.frameHeight(0) - 10
                            + (bottom - (layout.frameHeight(0) - 10) >> 1) + (cursor.frameHeight(frame) >> 1) - frameBottom,
                            0);
                    // The animation advances on every other frame by bit 0 of animationBits, and
                    // wraps at its length.
                    cursorX += animationBits & 1;
                    if (cursor.animLength(0) <= cursorX) {
                        cursorX = 0;
                    }
                }
            }
        }
    }

    private void drawScreenContent() {
        switch (screenTable[currentScreen][2]) {
            case 0:
                drawMenuItems();
                break;
            case 1:
                drawSelectedItem();
                break;
            case 2:
                updateCountdown2();
                break;
            case 3:
                drawStatistics();
                break;
            case 4:
                drawStageName();
                break;
            case 5:
                drawLevelDetail();
                break;
            case 6:
                drawLevelIcon();
                break;
            case 7:
                drawSelectionList();
                break;
            case 10:
                drawMenuItems2();
                break;
            case 11:
                buildPageStarts(true);
                break;
            case 12:
                updateFrame();
                break;
            case 13:
                drawPageArrows2();
                break;
            case 14:
                drawEnding();
                break;
        }
    }

    private void drawItemLabel() {
        int labelY;

        if (screenTable[currentScreen].length == 4) {
            return;
        }

        if (commandCode == 2 || commandCode == 1) {
            return;
        }

        String text;
        if (screenTable[currentScreen][3 + combo * 2 + 0] == 79) {
            if (hasSave && progressPercent != 0) {
                text = getText(screenTable[currentScreen][3 + combo * 2 + 0]) + " " + progressPercent + "%";
            } else {
                text = getText(80);
            }
        } else {
            text = getText(screenTable[currentScreen][3 + combo * 2 + 0]);
        }
        // This centres the cursor on the item's row, counting from the first visible row.
        labelY = (combo - scrollTop) * (sprites[1].fontHeight()
                + (sprites[1].spacing << 1) - 1) + (sprites[1].fontHeight()
                + (sprites[1].spacing << 1) - 1 >> 1)
                + layout.frameHeight(0) + 0;
        int width = measureText(text, sprites[1])
                + sprites[3].frameWidth(3);
        if (screenTable[currentScreen][3 + combo * 2 + 0] == 79) {
            width += sprites[3].frameWidth(11)
                    + (sprites[3].frameWidth(11) >> 1);
        }

        sprites[3].drawFrame(3 + blinkPhase, (SCREEN_W - width) >> 1, labelY, 0);

        sprites[3].drawFrame(5 + blinkPhase, SCREEN_W - ((SCREEN_W - width) >> 1), labelY, 0);
    }

    private void drawItemValue() {
        if (screenTable[currentScreen].length == 4) {
            return;
        }

        String text = getText(screenTable[currentScreen][3 + combo * 2 + 0]);
        int labelY = layout.frameHeight(0) - 10 + levelSprites[combo].frameHeight(0);
        labelY += (162 + -layout.frameHeight(1) - labelY) >> 1;
        int width = measureText(text, sprites[1])
                + sprites[3].frameWidth(3);
        sprites[3].drawFrame(5 + blinkPhase, SCREEN_W / 3 - (width >> 1)
                - sprites[3].frameWidth(5), labelY, 0);
        sprites[3].drawFrame(3 + blinkPhase, SCREEN_W / 3
                + (width >> 1) + sprites[3].frameWidth(5), labelY, 0);
    }

    private void drawOverlay() {
        switch (screenTable[currentScreen][2]) {
            case 0:
                drawItemLabel();
                break;
            case 1:
                drawItemValue();
                break;
            case 2:
                drawLevelList2();
                break;
            case 3:
                drawArrows();
                break;
            case 4:
                break;
            case 5:
                drawArrows2();
                break;
            case 6:
                break;
            case 7:
                drawSelectionCursor();
                break;
        }
    }

    private void drawScreen() {
        drawBackground();
        drawTitle();
        drawScreenContent();
        drawStageInfo();
        drawStatusBar();
        drawOverlay();
    }

    private void updateMenuFrame() {
        if (defaultSlot == -1) {
            setScreenState(0);
            if (currentScreen == 2 || currentScreen == 7) {
                setScreenState(2);
            }
        }
        if (paused) {
            stopTrack();
            playMenuTrack();
        }
        blinkTimer += (int) frameDelta;
        // The blink runs every 250 ms on a kind-2 screen in state 2, and every 500 ms elsewhere.
        // While in state 5, attemptCount counts these half-second blinks.
        if (screenTable[currentScreen][2] == 2 && screenState == 2) {
            if (blinkTimer >= 250) {
                // + binds tighter than &, so the phase toggles between 0 and 1. Frame indices such
                // as 13 + blinkPhase alternate with it.
                blinkPhase = blinkPhase + 1 & 1;
                blinkTimer = 0;
            }
        } else if (blinkTimer >= 500) {
            blinkPhase = blinkPhase + 1 & 1;
            blinkTimer = 0;
            if (screenTable[currentScreen][2] == 2 && screenState == 5) {
                attemptCount++;
            }
        }
        pollKeys();
        drawScreen();
        // trackDelay counts down in milliseconds and is set to -1 once the track starts, so the
        // track starts once per delay.
        if (trackDelay > 0) {
            trackDelay -= (int) frameDelta;
            if (trackDelay <= 0) {
                if (screenTable[currentScreen][2] != 2 && screenTable[currentScreen][2] != 7) {
                    playTrack(0, stageData[stage * 6 + 0]);
                } else {
                    playMenuTrack();
                }
                trackDelay = -1;
            }
        }
        // commandCode 1 or 2 means a prompt is open, so keys go to the prompt instead of the
        // screen, and 3 confirms it.
        if (commandCode != 2 && commandCode != 1) {
            updateScreenAction();
        } else {
            updatePrompt();
            if (screenTable[currentScreen][2] == 0) {
                showPrompt(424);
                if (commandCode == 3) {
                    handleMainPromptConfirm();
                    return;
                }
            } else if (screenTable[currentScreen][2] == 10) {
                if (commandCode == 2) {
                    showPrompt(423);
                } else if (commandCode == 1) {
                    showPrompt(425);
                    combo = 0;
                }
                if (commandCode == 3) {
                    handleResetPromptConfirm();
                    enterPhase(1);
                    return;
                }
            } else if (screenTable[currentScreen][2] == 2) {
                showPrompt(400);
                return;
            }
        }
    }

    private void resetPaging() {
        enterLevel(-1);
        lastBeat = 0;
        // The table is built only once, so page starts found on earlier visits are kept. Slot 0 is
        // always page 0, and -1 marks a start that is not yet measured.
        if (pageStarts == null) {
            pageStarts = new int[30];
            pageStarts[0] = 0;
            for (int page = 1; page < 30; page++) {
                pageStarts[page] = -1;
            }
        }
    }

    private void moveCursorPaged() {
        if (isJustPressed(0x900)) {
            lastBeat++;
            // This reads the start that the last drawing of the current page stored. So the page
            // must have been drawn before the next press, or this start is still -1. lastBeat + 1
            // must also stay below 30.
            combo = pageStarts[lastBeat];
            buildPageStarts(false);
            // This is the end of all content: 122 paragraphs plus one page per help entry. With 10
            // lines per page and five helpStarts values the limit is 122 + 4 * 10 = 162, so combo
            // stops at 161 and the page index steps back.
            if (combo >= 122 + (helpStarts.length - 1)
                    * ((SCREEN_H - layout.frameHeight(1) - sprites[3].frameHeight(15) - layout.frameHeight(0) - 2) / (sprites[0].fontHeight() + sprites[0].spacing))) {
                combo = 122 + (helpStarts.length - 1)
                        * ((SCREEN_H - layout.frameHeight(1) - sprites[3].frameHeight(15) - layout.frameHeight(0) - 2) / (sprites[0].fontHeight() + sprites[0].spacing)) - 1;
                lastBeat--;
            }
            return;
        }
        if (isJustPressed(0x404)) {
            lastBeat--;
            if (lastBeat < 0) {
                lastBeat = 0;
            }
            combo = pageStarts[lastBeat];
        }
    }

    private void drawHelpEntry(int entry) {
        int top = layout.frameHeight(0);

        drawText(1, getText(helpTitleIds[entry]), SCREEN_W / 2, top, 17);

        top += sprites[0].fontHeight() + sprites[0].spacing;

        String text = "";
        int count = 0;
        // helpStarts needs one more value than there are entries. Entry n spans text ids
        // helpStarts[n] up to helpStarts[n + 1] - 1.
        for (int textId = helpStarts[entry]; textId < helpStarts[entry + 1]; textId++) {
            text = new StringBuffer().append(text).append(getText(textId)).append(" ").toString();
        }
        sprites[0].wrapText(text, SCREEN_W - 2, SCREEN_H);

        drawTextLine(0, text, SCREEN_W / 2, top, SCREEN_W, sprites[0].fontHeight() + sprites[0].spacing << 1, 0, 17);
    }

    private void buildPageStarts(boolean draw) {
        int y;
        int entry;

        // combo values below 122 index the paragraph texts 117..238 (239 - 117 = 122). Higher
        // values index help entries, and each of these takes one page's worth of combo units.
        if (combo + 117 < 239) {
            y = layout.frameHeight(0);
            int count = 0;
            int lastFit = 0;
            for (entry = combo; y < layout.frameHeight(0) + (SCREEN_H - layout.frameHeight(1) - sprites[3].frameHeight(15) - layout.frameHeight(0) - 2)
                    && entry + 117 < 239; entry++) {
                String text = buildAppText(entry + 117);

                short[] lines = sprites[0].wrapText(text, (SCREEN_W - 10), (sprites[0].fontHeight() + sprites[0].spacing << 1));
                if (y + lines[0] * (sprites[0].fontHeight() + sprites[0].spacing) >= layout.frameHeight(0) + (SCREEN_H - layout.frameHeight(1) - sprites[3].frameHeight(15) - layout.frameHeight(0) - 2)) {
                    lastFit = entry;
                    break;
                }
                // Entries at or beyond the next page's start are measured but not drawn, so an
                // entry that only partly fits is not shown on two pages.
                if (draw && entry < pageStarts[lastBeat + 1]) {

                    sprites[0].drawWrapped(text, lines, SCREEN_W / 2, y, 0, 4, 17);
                }
                y += (sprites[0].fontHeight() + sprites[0].spacing) * lines[0];
            }

            if (pageStarts[lastBeat + 1] == -1) {
                // Step back to the nearest entry that starts a new paragraph.
                while ((y = (getText(entry + 117)).length()) > 1) {
                    entry--;
                }
                if (y <= 1) {
                    entry++;
                }
                pageStarts[lastBeat + 1] = entry;
                // Use the last entry that fit if stepping back would repeat this page's start,
                // which gives an empty page. Also use it if stepping back would drop more than two
                // entries from the page.
                if (pageStarts[lastBeat] == pageStarts[lastBeat + 1] || lastFit - entry > 2) {
                    pageStarts[lastBeat + 1] = lastFit;
                }
            }
        } else {
            if (draw) {
                // This is the help entry index (combo - 122) / linesPerPage. For example, combo
                // 142 with 10 lines per page draws entry 2.
                drawHelpEntry((combo + 117 - 239) / ((SCREEN_H - layout.frameHeight(1) - sprites[3].frameHeight(15) - layout.frameHeight(0) - 2) / (sprites[0].fontHeight() + sprites[0].spacing)));
            }
            if (pageStarts[lastBeat + 1] == -1) {
                // A help entry always fills exactly one page, so the next start is this start plus
                // one page of lines.
                pageStarts[lastBeat + 1]
                        = pageStarts[lastBeat]
                        + (SCREEN_H - layout.frameHeight(1) - sprites[3].frameHeight(15) - layout.frameHeight(0) - 2) / (sprites[0].fontHeight()
                        + sprites[0].spacing);
            }
        }
        drawHelpArrows();
    }

    private void drawHelpArrows() {
        if (combo != 0) {
            sprites[3].drawFrame(13 + blinkPhase, SCREEN_W / 2, layout.frameHeight(0) - sprites[3].frameHeight(13), 0);
        }

        // The down arrow shows until combo reaches the first page of the last help entry.
        if (combo < 122 + (helpStarts.length - 2) * ((SCREEN_H - layout.frameHeight(1) - sprites[3].frameHeight(15) - layout.frameHeight(0) - 2) / (sprites[0].fontHeight() + sprites[0].spacing))) {
            sprites[3].drawFrame(15 + blinkPhase, SCREEN_W
                    / 2, SCREEN_H - layout.frameHeight(1) - sprites[3].frameHeight(15) + 0, 0);
        }
    }
}

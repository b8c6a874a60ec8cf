import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics g;

    public static int stage = 0;
    public static int charCount = 0;
    // Triples of (first level, last level, name text id) for each level group
    public static final int[] groupRanges = {
        0, 4, 295, 5, 9, 296, 10, 14, 297,
        15, 19, 298, 20, 24, 299, 25, 29, 300,
        30, 34, 301, 35, 39, 302, 40, 44, 303
    };
    public static final int[] frequencies = new int[]{
        195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000
    };
    public static final int[][] keyMasks = {
        {2, 4112, 17444, 8256, 8},
        {4240, 2, 17444, 8, 8768}
    };
    public static int currentScreen;
    public static int combo;
    public static final int[][] screenTable;
    public static boolean hidden;
    public static int state;
    public static boolean gameOver;
    public static Image backgroundImage;
    public static boolean paused;
    public static long startTime;
    public static boolean campaignMode;
    public int difficulty2 = 0;
    public Sprite cursorSprite;
    private static boolean blinkOn;
    public int scrollOffset;
    public int nextState2;
    public Sprite[] levelSprites;
    public Sprite layout;
    public static int scrollTop;
    public static int actionTimer;
    public static int blinkPhase;
    public static int blinkTimer2;
    public static int activeLayer;
    public static Sprite[] sprites;
    public static int subPhase;
    public static int blinkFlip;
    public static long cost;
    public static int accuracyCount;
    public static int balance;
    public static int difficulty;
    public static int colorIndex;
    public static int idleTicks;
    public static Sprite bonusSprite;
    public static int activeItem;
    public static int baseline;
    public static int panelHeight;
    public static int cursorRow;
    public static int gridOffset;
    public static int fadeLevel;
    public boolean cheatActive;
    public boolean endless;
    public int codeBuffer;
    public int codeModulus = 1;
    public int difficultyIndex;
    public int currentTier;
    public static int[] bestScores;
    public static int groupIndex;
    public static Sprite[] itemSprites;
    public static int unlockMask;
    private static RecordStore recordStore;
    public static boolean hasSave;
    public static int progressPercent;
    public static int carriedBonus;
    public static int phaseFlag;
    public static boolean newMarkEnabled;
    public static int maxRange;
    public static Random random;
    public static String currentResource;
    public static int levelSeed;
    public static byte[][] resourceData;
    private static int keysPendingDown;
    private static int keysPendingUp;
    public static int screenState;
    public static int bonusTimerMax;
    public int bannerOffset2;
    public static int bannerTimer2;
    public static int pendingLoop;
    public static int characterDX;
    public static int characterDY;
    public static int initialCount;
    public static int currentTrack;


    /**
     * Draws the info panel only once it is fully open (height 46, baseline 0).
     */
    private void drawStageInfo() {
        if (activeItem == -1 || screenTable[currentScreen][2] == 2 && screenState != 1) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 162 + (-layout.getOffset(1) + 3), 176, panelHeight);
        g.setColor(16777215);
        g.drawRect(0, 162 + (-layout.getOffset(1) + 3), 175, panelHeight);
        if (panelHeight == 46 && baseline == 0) {
            int lineY;
            int sel;
            if (screenTable[currentScreen][2] != 2 && screenTable[currentScreen][2] != 7) {
                drawCenteredText(0, buildAppText(activeItem), gridOffset, 185 + (-layout.getOffset(1) + 3), cursorRow, 42, colorIndex);
                drawIdleHint();
                return;
            }
            if (screenState == 3) {
                return;
            }
            lineY = 162 + (-layout.getOffset(1) + 3) + (sprites[0].getSize() + sprites[0].margin >> 1) - 4;
            if (campaignMode) {
                int textId;
                if (stage == 0) {
                    textId = 276;
                } else {
                    // levelData holds six ints per level. Field 0 offsets the name text, field 1
                    // selects the difficulty text, field 2 is the cost, field 3 feeds maxRange,
                    // and field 4 is an icon index or -1.
                    textId = levelData[stage * 6 + 0] + 377;
                }
                drawText(0, getText(textId), sprites[0].getSize() + sprites[0].margin >> 2, lineY, 20);
            } else {
                drawText(0, getText(377 + combo), sprites[0].getSize() + sprites[0].margin >> 2, lineY, 20);
            }
            lineY += sprites[0].getSize() + sprites[0].margin + (sprites[0].getSize() + sprites[0].margin >> 1);
            if (campaignMode) {
                // Field 1 values 10 and 5 map to texts 0 and 1. Any other value maps to 2.
                if (levelData[stage * 6 + 1] == 10) {
                    sel = 0;
                } else if (levelData[stage * 6 + 1] == 5) {
                    sel = 1;
                } else {
                    sel = 2;
                }
            } else {
                sel = difficultyIndex;
            }
            drawText(0, getText(sel + 395), sprites[0].getSize() + sprites[0].margin >> 2, lineY, 20);
            lineY += sprites[0].getSize() + sprites[0].margin + (sprites[0].getSize() + sprites[0].margin >> 1);
            drawText(0, getText(398), sprites[0].getSize() + sprites[0].margin >> 2, lineY, 20);
            if (campaignMode) {
                // Campaign mode shows the level score slot. Free play shows the slot for this
                // difficulty and entry.
                drawText(0, formatCurrency(bestScores[stage + levelData.length / 6]), 175, lineY, 24);
            } else {
                drawText(0, formatCurrency(bestScores[(levelData.length / 6 << 1) + difficultyIndex * 8 + combo]), 175, lineY, 24);
            }
        }
    }

    private void drawStatusBar() {
        if (activeItem == -1) {
            return;
        }
        if (screenTable[currentScreen][2] != 2
                && screenTable[currentScreen][2] != 7
                && screenTable[currentScreen][2] != 13) {
            // When difficulty2 is 1, fadeLevel is forced to 0 before drawing.
            if (difficulty2 == 1) {
                fadeLevel = 0;
            }
            bonusSprite.draw(0, baseline - fadeLevel, 208 + (-layout.getOffset(1) + 3), 0);
        }
        updateGauge();
    }

    private void drawIdleHint() {
        // After 500 idle ticks the hint appears, blinking with blinkPhase.
        if (idleTicks > 500 && blinkPhase == 0) {
            g.setColor(16711680);
            drawText(0, "...", 172, 162 + (-layout.getOffset(1) + 3) + 46 - (sprites[0].getSize() + sprites[0].margin), 24);
        }
    }

    /**
     * codeModulus becomes 10^4 = 10000, so at most five digits are held. A zero modulus turns
     * digit entry off in handleDigitKeys.
     */
    private void resetCodeEntry() {
        cheatActive = false;
        endless = false;
        codeBuffer = 0;
        codeModulus = 1;
        for (int i = 1; i < 5; i++) {
            codeModulus *= 10;
        }
    }

    private void commitPurchase() {
        // Acts only in state 8, sub-phase 2.
        if (state == 8 && subPhase == 2) {
            if (campaignMode) {
                // Campaign mode takes the cost from the level record. Free play takes it from
                // frequencies by tier.
                cost = levelData[stage * 6 + 2];
            } else {
                cost = frequencies[currentTier];
            }
            accuracyCount = balance;
        }
    }

    private void cancelPurchase() {
        if (state == 8 && subPhase == 2) {
            difficulty = -1;
            updateLife(false);
        }
    }

    private void enableCheat() {
        cheatActive = true;
    }

    private void disableCheat() {
        cheatActive = false;
    }

    // Keeps the last few digits typed, shifting in the new one
    private void appendCodeDigit(final int digit) {
        // For example, a buffer of 12345 becomes 2345, and appending 6 gives 23456.
        codeBuffer %= codeModulus;
        codeBuffer = codeBuffer * 10 + digit;
    }

    /**
     * Matches the last five digits typed and clears the buffer after a match. Any other value is
     * left to keep shifting.
     */
    private void runCheatCode() {
        switch (codeBuffer) {
            case 99999:
                enableCheat();
                codeBuffer = 0;
                break;
            case 77777:
                disableCheat();
                codeBuffer = 0;
                break;
            case 99779:
                cancelPurchase();
                codeBuffer = 0;
                break;
            case 77997:
                commitPurchase();
                codeBuffer = 0;
                break;
            case 79797:
                endless = true;
                // Marks every level except the last one as completed.
                for (int i = 0; i < levelData.length / 6 - 1; i++) {
                    bestScores[i] = 1;
                }
                codeBuffer = 0;
                break;
        }
    }

    private void handleDigitKeys() {
        if (codeModulus == 0) {
            return;
        }
        if (isJustPressed(1)) {
            appendCodeDigit(0);
        }
        if (isJustPressed(2)) {
            appendCodeDigit(1);
        }
        // Some digits accept either of two key bits.
        if (isJustPressed(4) || isJustPressed(1024)) {
            appendCodeDigit(2);
        }
        if (isJustPressed(8)) {
            appendCodeDigit(3);
        }
        if (isJustPressed(16) || isJustPressed(4096)) {
            appendCodeDigit(4);
        }
        if (isJustPressed(32)) {
            appendCodeDigit(5);
        }
        if (isJustPressed(64) || isJustPressed(8192)) {
            appendCodeDigit(6);
        }
        if (isJustPressed(128)) {
            appendCodeDigit(7);
        }
        if (isJustPressed(256) || isJustPressed(2048)) {
            appendCodeDigit(8);
        }
        if (isJustPressed(512)) {
            appendCodeDigit(9);
        }
        if (isJustPressed(262144)) {
            runCheatCode();
        }
    }

    /**
     * Eight entries with four visible rows. scrollTop keeps the selection inside the visible
     * window.
     */
    private void handleSelectionKeys() {
        if (isJustPressed(2304)) {
            ++combo;
            if (combo >= 8) {
                // Wrapping past the end returns to the top of the list.
                combo = 0;
                scrollTop = 0;
            }
            if (combo - scrollTop >= 4) {
                scrollTop = combo - 4 + 1;
            }
            actionTimer = 0;
            enterLevel(377 + combo);
        } else if (isJustPressed(1028)) {
            --combo;
            if (combo < 0) {
                // Wrapping below zero jumps to the last entry. The check below then scrolls so
                // that rows 4..7 are shown.
                combo = 7;
            }
            actionTimer = 0;
            enterLevel(377 + combo);
        }
        // Keeps the selection at most on the fourth visible row.
        if (combo - scrollTop >= 3) {
            scrollTop = combo - 4 + 1;
        }
        if (combo < scrollTop) {
            scrollTop = combo;
        }
    }

    private void drawLevelList() {
        int top = scrollTop;
        // Draws up to four rows starting at scrollTop and never past entry 7. The selected row
        // uses style 1.
        for (int i = 0; top < 8 && i < 4; ++i, ++top) {
            if (top == combo) {
                drawTextWith(1, sprites[1], getText(277 + top), sprites[3].getFrameOffset(5) << 1, i * (sprites[1].getSize() + (sprites[1].margin << 1) - 1) + layout.getOffset(0) + 6, 20);
            } else {
                drawTextWith(0, sprites[1], getText(277 + top), sprites[3].getFrameOffset(5) << 1, i * (sprites[1].getSize() + (sprites[1].margin << 1) - 1) + layout.getOffset(0) + 6, 20);
            }
        }
        drawListFrame();
    }

    private void drawSelectionCursor() {
        int y;
        int frameX;
        getText(277 + combo);
        // Row height is size + 2 * margin - 1. Subtracting half a row puts y at the middle of the
        // selected row.
        y = (combo - scrollTop + 1) * (sprites[1].getSize() + (sprites[1].margin << 1) - 1) - (sprites[1].getSize() + (sprites[1].margin << 1) - 1 >> 1) + layout.getOffset(0) + 6 - 1;
        frameX = sprites[3].getFrameOffset(5);
        if (combo - scrollTop == 4) {
            y = (combo - scrollTop) * (sprites[1].getSize() + (sprites[1].margin << 1) - 1) - (sprites[1].getSize() + (sprites[1].margin << 1) - 1 >> 1) + layout.getOffset(0) + 6 - 1;
        }
        sprites[3].draw(3 + blinkPhase, frameX, y, 0);
    }

    private void drawListFrame() {
        sprites[3].draw(13 + blinkPhase, 88, layout.getOffset(0) + 6 - sprites[3].getOffset(13) + 2, 0);
        sprites[3].draw(15 + blinkPhase, 88, 162 + (-layout.getOffset(1) + 3) + 6 - sprites[3].getOffset(15) - 5 - 6, 0);
    }

    /**
     * Sized for one marker and one score per level, plus 24 free-play scores (3 difficulties × 8
     * entries).
     */
    private static void resetBestScores() {
        bestScores = new int[(levelData.length / 6 << 1) + 24];
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        groupIndex = 0;
    }

    /**
     * A group counts as complete when every level in its inclusive range has a nonzero marker.
     */
    private static boolean isGroupComplete() {
        if (groupIndex >= groupRanges.length / 3 - 1) {
            return false;
        }
        int count = 0;
        for (int i = groupRanges[groupIndex * 3 + 0]; i <= groupRanges[groupIndex * 3 + 1]; i++) {
            if (bestScores[i] > 0) {
                count++;
            }
        }
        if (count == groupRanges[groupIndex * 3 + 1] - groupRanges[groupIndex * 3 + 0] + 1) {
            return true;
        }
        return false;
    }

    private static void clearLevelIcons() {
        for (int i = 0; i < 23; i++) {
            itemSprites[i] = null;
        }
        itemSprites = null;
    }

    /**
     * Browses 23 entries and wraps at both ends.
     */
    private void handleLevelNav() {
        if (isJustPressed(8256)) {
            combo++;
            if (combo >= 23) {
                combo = 0;
            }
        }
        if (isJustPressed(4112)) {
            combo--;
            if (combo < 0) {
                combo = 22;
            }
        }
    }

    private void drawLevelDetail() {
        int textId;
        // Bit combo of unlockMask decides whether the entry's own texts or the locked placeholders
        // are shown.
        if ((unlockMask & 1 << combo) != 0) {
            textId = 352 + combo;
            drawText(0, getText(329 + combo), 88, layout.getOffset(0), 17);
        } else {
            textId = 375;
            drawText(0, getText(376), 88, layout.getOffset(0), 17);
        }
        itemSprites[combo].draw(0, 88, 104, 0);
        drawTextLine(0, getText(textId), 88, 208 - layout.getOffset(0) - 0, 159, (sprites[0].getSize() + sprites[0].margin) * 10, 0, 17);
        // The counter is one-based, for example "1/23".
        drawText(0, "" + (combo + 1) + "/" + 23, 88, 208 - (sprites[0].getSize() + sprites[0].margin) - layout.getOffset(1), 17);
    }

    private static void drawArrows2() {
        sprites[3].draw(5 + blinkPhase, 44, 104, 0);
        sprites[3].draw(3 + blinkPhase, 132, 104, 0);
    }

    private void drawLevelIcon() {
        drawText(0, getText(324), 88, layout.getOffset(0), 17);
        itemSprites[levelData[stage * 6 + 4]].draw(0, 80 + 4, layout.getOffset(0) + (levelSprites[activeLayer].getOffset(0) >> 1) + (itemSprites[levelData[stage * 6 + 4]].getOffset(0) >> 1) - 7, 0);
        levelSprites[activeLayer].draw(0, 117 + (levelSprites[activeLayer].getFrameOffset(0) >> 2) + 16, layout.getOffset(0) + (levelSprites[activeLayer].getOffset(0) >> 2) + 0, 0);
    }

    /**
     * Errors on close are ignored, and the reference is cleared either way.
     */
    private static void closeStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        recordStore = null;
    }

    /**
     * The second argument creates the store if it does not exist.
     */
    private static void openStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Returns null when the store is empty or cannot be read. RMS numbers the first added record
     * 1.
     */
    private static byte[] loadRecord(String name) {
        byte[] bytes = null;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                bytes = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            bytes = null;
        }
        closeStore();
        return bytes;
    }

    /**
     * Overwrites record 1 or adds it on first save. Failures are dropped silently.
     */
    private static void saveRecord(String name, byte[] bytes) {
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                recordStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (RecordStoreException e) {
        }
        closeStore();
    }

    /**
     * Restores progress from the record. A missing record or one of the wrong length falls through
     * to resetGame2, which writes a blank record. For example, with 45 levels the expected length
     * is 14 + 45 + 180 + 96 = 335 bytes.
     */
    private void loadGame() {
        byte[] bytes;
        if ((bytes = loadRecord("GLEGENDS")) != null && bytes.length == 14 + levelData.length / 6 + levelData.length / 6 * 4 + 24 * 4) {
            // A blank record (as written by resetGame2) has byte 1 set and bytes 0 and 4 free. So
            // a save counts as real only if byte 1 is zero or any other byte past 0 and 4 is
            // nonzero.
            for (int i = 0; i < bytes.length; i++) {
                if (i != 0 && bytes[i] != 0) {
                    if (i != 1 && i != 4) {
                        hasSave = true;
                        break;
                    }
                } else if (i == 1) {
                    hasSave = true;
                    break;
                }
            }
            newMarkEnabled = bytes[0] == 1;
            blinkOn = bytes[1] == 1;
            difficulty2 = bytes[4];
            phaseFlag = bytes[2];
            stage = bytes[3];
            carriedBonus = bytes[5] & 255;
            carriedBonus |= (bytes[6] & 255) << 8;
            carriedBonus |= (bytes[7] & 255) << 16;
            carriedBonus |= (bytes[8] & 255) << 24;
            unlockMask = bytes[9] & 255;
            unlockMask |= (bytes[10] & 255) << 8;
            unlockMask |= (bytes[11] & 255) << 16;
            unlockMask |= (bytes[12] & 255) << 24;
            blinkFlip = bytes[13];
            int i;
            // charCount becomes the group whose level range contains the restored stage.
            for (i = 0; i < groupRanges.length / 3; i++) {
                if (stage >= groupRanges[i * 3 + 0] && stage <= groupRanges[i * 3 + 1]) {
                    charCount = i;
                    break;
                }
            }
            for (i = 0; i < levelData.length / 6; i++) {
                bestScores[i + levelData.length / 6] = bytes[14 + levelData.length / 6 + i * 4] & 255;
                bestScores[i + levelData.length / 6] |= (bytes[14 + levelData.length / 6 + i * 4 + 1] & 255) << 8;
                bestScores[i + levelData.length / 6] |= (bytes[14 + levelData.length / 6 + i * 4 + 2] & 255) << 16;
                bestScores[i + levelData.length / 6] |= (bytes[14 + levelData.length / 6 + i * 4 + 3] & 255) << 24;
            }
            for (i = 0; i < 24; i++) {
                bestScores[i + (levelData.length / 6 << 1)] = bytes[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4] & 255;
                bestScores[i + (levelData.length / 6 << 1)] |= (bytes[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 1] & 255) << 8;
                bestScores[i + (levelData.length / 6 << 1)] |= (bytes[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 2] & 255) << 16;
                bestScores[i + (levelData.length / 6 << 1)] |= (bytes[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 3] & 255) << 24;
            }
            // The per-level markers are stored as single bytes, so only the low 8 bits of each
            // marker survive a save and load. groupIndex ends at the group of the last marked
            // level.
            for (i = 0; i < levelData.length / 6; i++) {
                bestScores[i] = bytes[i + 14];
                if (bestScores[i] > 0) {
                    for (int j = 0; j < groupRanges.length / 3; j++) {
                        if (i >= groupRanges[j * 3 + 0] && i <= groupRanges[j * 3 + 1]) {
                            groupIndex = j;
                            break;
                        }
                    }
                }
            }
            // isGroupComplete is false for the final group, so groupIndex never passes the last
            // triple. The groupRanges lookup below stays in range.
            if (isGroupComplete()) {
                groupIndex++;
            }
            // maxRange takes the largest field 3 of every level up to the end of the current
            // group, then drops by one.
            i = 0;
            while (i <= groupRanges[groupIndex * 3 + 1]) {
                if (maxRange < levelData[i * 6 + 3]) {
                    maxRange = levelData[i * 6 + 3];
                }
                ++i;
            }
            maxRange--;
            updateProgress2();
            return;
        }
        resetGame2();
    }

    // Record layout: 14 header bytes, one byte per level, then little-endian ints for level scores and 24 free-play scores
    private void saveGame() {
        byte[] bytes;
        (bytes = new byte[14 + levelData.length / 6 + levelData.length / 6 * 4 + 24 * 4])[0] = (byte) (newMarkEnabled ? 1 : 0);
        bytes[1] = (byte) (blinkOn ? 1 : 0);
        bytes[2] = (byte) phaseFlag;
        // Saves the first unmarked level of the current group as the resume stage. If the whole
        // group is marked, byte 3 stays 0.
        for (int i = groupRanges[groupIndex * 3 + 0]; i <= groupRanges[groupIndex * 3 + 1]; i++) {
            if (bestScores[i] == 0) {
                bytes[3] = (byte) i;
                break;
            }
        }
        bytes[4] = (byte) difficulty2;
        bytes[5] = (byte) (carriedBonus & 255);
        bytes[6] = (byte) ((carriedBonus & '\uff00') >> 8);
        bytes[7] = (byte) ((carriedBonus & 16711680) >> 16);
        bytes[8] = (byte) ((carriedBonus & -16777216) >> 24);
        bytes[9] = (byte) (unlockMask & 255);
        bytes[10] = (byte) ((unlockMask & '\uff00') >> 8);
        bytes[11] = (byte) ((unlockMask & 16711680) >> 16);
        bytes[12] = (byte) ((unlockMask & -16777216) >> 24);
        bytes[13] = (byte) blinkFlip;
        int i;
        for (i = 0; i < levelData.length / 6; i++) {
            bytes[i + 14] = (byte) bestScores[i];
        }
        for (i = 0; i < levelData.length / 6; i++) {
            bytes[14 + levelData.length / 6 + i * 4] = (byte) (bestScores[i + levelData.length / 6] & 255);
            bytes[14 + levelData.length / 6 + i * 4 + 1] = (byte) ((bestScores[i + levelData.length / 6] & '\uff00') >> 8);
            bytes[14 + levelData.length / 6 + i * 4 + 2] = (byte) ((bestScores[i + levelData.length / 6] & 16711680) >> 16);
            bytes[14 + levelData.length / 6 + i * 4 + 3] = (byte) ((bestScores[i + levelData.length / 6] & -16777216) >> 24);
        }
        for (i = 0; i < 24; i++) {
            bytes[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4] = (byte) (bestScores[i + (levelData.length / 6 << 1)] & 255);
            bytes[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 1] = (byte) ((bestScores[i + (levelData.length / 6 << 1)] & '\uff00') >> 8);
            bytes[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 2] = (byte) ((bestScores[i + (levelData.length / 6 << 1)] & 16711680) >> 16);
            bytes[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 3] = (byte) ((bestScores[i + (levelData.length / 6 << 1)] & -16777216) >> 24);
        }
        saveRecord("GLEGENDS", bytes);
        hasSave = true;
        updateProgress2();
    }

    /**
     * Share of levels with a nonzero marker, truncated. For example, 7 of 45 gives 15.
     */
    private static void updateProgress2() {
        int count = levelData.length / 6;
        for (int i = 0; i < levelData.length / 6; i++) {
            if (bestScores[i] == 0) {
                count--;
            }
        }
        // Divides by the level count, so levelData must hold at least one level.
        progressPercent = count * 100 / (levelData.length / 6);
    }

    private void resetGame2() {
        if (bestScores != null) {
            for (int i = 0; i < bestScores.length; i++) {
                bestScores[i] = 0;
            }
        }
        groupIndex = 0;
        maxRange = 0;
        stage = 0;
        charCount = 0;
        blinkTimer2 = 0;
        carriedBonus = 0;
        activeLayer = -1;
        blinkFlip = 0;
        phaseFlag = 0;
        blinkOn = true;
        unlockMask = 0;
        // unlockMask was cleared just above, so every level icon is set to frame 1 here.
        if (itemSprites != null) {
            for (int i = 0; i < levelData.length / 6; i++) {
                if (levelData[i * 6 + 4] != -1) {
                    if ((unlockMask & 1 << levelData[i * 6 + 4]) != 0) {
                        itemSprites[levelData[i * 6 + 4]].setFrame(0);
                    } else {
                        itemSprites[levelData[i * 6 + 4]].setFrame(1);
                    }
                }
            }
        }
        // Writes the blank record. hasSave is then reset because saveGame sets it true.
        saveGame();
        hasSave = false;
    }

    private void drawStageName() {
        drawSpriteText(0, getText(groupRanges[charCount * 3 + 2]), 88, 67 + 2, 176, 13, 0, 17);
    }

    private static int toFixedPoint(int v) {
        return v << 8;
    }

    /**
     * Rounds an 8.8 fixed-point value to the nearest integer. For example, 384 (1.5) gives 2 and
     * 383 gives 1.
     */
    private static int fromFixedRound(int v) {
        return v + 128 >> 8;
    }

    /**
     * Returns a value in [min, max) when they differ, and returns max when they are equal.
     */
    private static int randomRange(int min, int max) {
        int r;
        if (max != min) {
            if ((r = random.nextInt()) < 0) {
                r *= -1;
            }
            return min + r % (max - min);
        }
        return max;
    }

    /**
     * A mask of -1L sets every bit, so all entries are kept.
     */
    public static void loadResource(String name) {
        loadResourceMasked(name, -1L);
    }

    // Reads the entry offset table, then keeps only the entries whose bit is set in mask
    private static void loadResourceMasked(String name, long mask) {
        InputStream stream;
        int[] offsets;
        int i;
        int size;
        // Any current name containing this name counts as already loaded, and the reload is
        // skipped.
        if (currentResource != null && currentResource.indexOf(name) != -1) {
            return;
        }
        // Drops the previous entries before allocating the new ones.
        unloadResource();
        currentResource = name;
        try {
            stream = "a".getClass().getResourceAsStream(name);
            levelSeed = stream.read() & 0xff;
            levelSeed += (stream.read() & 0xff) << 8;
            offsets = new int[levelSeed];
            for (i = 0; i < levelSeed; i++) {
                offsets[i] = stream.read() & 0xff;
                offsets[i] += (stream.read() & 0xff) << 8;
                offsets[i] += (stream.read() & 0xff) << 16;
                offsets[i] += (stream.read() & 0xff) << 24;
            }
            resourceData = new byte[levelSeed][];
            for (i = 0; i < levelSeed - 1; i++) {
                // Entries with a zero or negative span and entries whose mask bit is clear stay
                // null. Skipped entries still have to be read past so the following entries line
                // up.
                if ((size = offsets[i + 1] - offsets[i]) > 0) {
                    if ((mask & 1L << i) != 0L) {
                        resourceData[i] = new byte[size];
                        stream.read(resourceData[i]);
                    } else {
                        stream.skip(size);
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Clearing currentResource makes the next loadResource read from the stream again.
     */
    public static void unloadResource() {
        currentResource = null;
        resourceData = (byte[][]) null;
        levelSeed = 0;
        System.gc();
    }

    /**
     * Hands the array to the caller and clears its slot. A second call for the same index returns
     * null.
     */
    public static byte[] takeResource(final int index) {
        byte[] bytes = null;
        bytes = resourceData[index];
        resourceData[index] = null;
        return bytes;
    }
}

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;

// 游戏画布：处理按键、选关界面、粒子特效和音乐播放
public final class GameCanvas extends Canvas implements Runnable {
    // 游戏音乐声音格式种类
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    // 游戏每首音乐使用的声音格式
    public static final int[] mimeIndex = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    // 每个声音资源包中的音乐数量
    public static final int[] segmentCounts = {3, 2, 3, 3, 4};

    // 当前选中的关卡
    public static int stage = 0;
    // 当前关卡页
    public static int charCount = 0;
    // 每页关卡的起始编号、结束编号和标题文字编号
    public static final int[] groupRanges = {
        0,  4, 295,
        5,  9, 296,
        10, 14, 297,
        15, 19, 298,
        20, 24, 299,
        25, 29, 300,
        30, 34, 301,
        35, 39, 302,
        40, 44, 303
    };
    public static int currentScreen;
    // 当前页内选中的位置
    public static int combo;
    public static final int[][] screenTable;
    // 画笔
    public static Graphics screenGraphics;
    public static boolean paused;
    public static int state;
    public static boolean gameOver;
    // 缓冲图片
    public static Image bufferImage;
    // 缓冲图片的画笔
    public static Graphics bufferGraphics;
    public static int counter;
    public static boolean hidden;
    public static int animationBits;
    public static long startTime;
    public static long frameDelta;
    // 声音淡出方向
    public static int fadeDirection;
    public static byte[][] soundData;
    public static Tileset[] tilesets;
    public Sprite panelSprite;
    private static boolean ready;
    public long timestamp;
    public String headerText;
    public static int commandCode;
    public int subState;
    public byte[] buffer;
    public Sprite[] levelSprites;
    public Sprite layout;
    // 列表滚动位置
    public static int scrollTop;
    public static int actionTimer;
    public static int timer;
    public static int blinkPhase;
    public static Sprite cursor;
    public static int cursorX;
    public static boolean autoAdvance;
    public static int activeLayer;
    public static Sprite[] sprites;
    // 特效等级
    public static int effectMode;
    public static int panelHeight;
    public boolean endless;
    // 各关卡的成绩
    public static int[] bestScores;
    public static int groupIndex;
    // 文字表字节数据
    public static byte[][] textData;
    // 文字表偏移数据
    public static short[][] textOffsets;

    // 按键状态
    public static int bossHealth;
    public static int bossMaxHealth;
    public static int keysJustReleased;
    private static int keysPendingDown;
    private static int keysPendingUp;

    // 正在结算成绩的关卡
    public int enemyCount;
    // 本页最后一关是否显示
    public int pageComplete;
    // 界面状态
    public static int screenState;
    public int hitFlash;
    public static int attemptCount;
    public int[] particles;
    // 粒子重新生成倒计时
    public int frameOffset;
    public int frameStep;
    public static int[] bubbles;
    // 星光重新生成倒计时
    public int arrowOffset;
    public static boolean allLevelsCleared;
    // 结束动画是否已播完
    public static int bonusTimerMax;
    public int bannerOffset2;

    // 是否播放音乐
    public static boolean musicOn;
    // 是否有待播放的音乐
    public static boolean pendingPlay;
    // 待播放的音乐编号
    public static int bannerTimer2;
    public static int pendingLoop;
    // 当前音量级别
    public static int initialCount;
    // 音频播放器
    public static Player currentPlayer;
    // 当前播放音乐编号
    public static int currentTrack;
    // 音频输入流
    public static ByteArrayInputStream[] sampleStreams;
    // 音量淡出目标值
    public static int fadeTarget;
    // 音量淡出的剩余时间
    public static int cheatLevel;

    /**
     * 资源解码
     */
    private static int[] decodeIntArray(int index, boolean delta) {
        byte[] raw = takeResource(index);
        int pos = 0;
        // Layout: a 2-byte little-endian count, then each value in 7-bit groups, most significant
        // first, with the high bit set on every byte except the last. Bytes 0x81 0x05 give (1 <<
        // 7) + 5 = 133.
        int count = (raw[pos++] & 0xFF) | ((raw[pos++] & 0xFF) << 8);

        int[] values = new int[count];

        for (int i = 0; i < count; i++) {
            int v = raw[pos++] & 0xFF;

            if ((v & 0x80) != 0) {
                v &= 0x7F;
                while (true) {
                    int b = raw[pos++] & 0xFF;
                    v = (v << 7) + (b & 0x7F);
                    if ((b & 0x80) == 0) break;
                }
            }

            // With delta set, the first field of each triple after the first is stored as a
            // difference from the previous triple's first field. Stored 10 at index 0 and 5 at
            // index 3 give 15 at index 3.
            if (delta && i > 0 && (i % 3 == 0)) {
                values[i] = v + values[i - 3];
            } else {
                values[i] = v;
            }
        }

        return values;
    }

    private static void loadTextTable(int index, byte[] text, byte[] offsets) {
        textData[index] = text;

        if (offsets != null) {
            // The offsets blob is a 2-byte little-endian count followed by that many 16-bit
            // little-endian entries.
            int count = (offsets[0] & 0xFF) | ((offsets[1] & 0xFF) << 8);
            textOffsets[index] = new short[count];

            int pos = 2;
            for (int i = 0; i < count; i++) {
                textOffsets[index][i] =
                    (short)((offsets[pos++] & 0xFF) | ((offsets[pos++] & 0xFF) << 8));
            }
        } else {
            int count = 0;
            for (int i = 0; i < textData[index].length; i++) {
                if (textData[index][i] == 0) count++;
            }

            textOffsets[index] = new short[count];
            int pos = 0;
            for (int i = 0; i < textData[index].length; i++) {
                if (textData[index][i] == 0) {
                    // Each entry is the index just past a zero terminator, so entry i is where
                    // string i + 1 starts.
                    textOffsets[index][pos++] = (short)(i + 1);
                }
            }
        }
    }

    private static String getText(int index) {
        // Always reads from text table 0.
        return getTextSlice(0, index);
    }

    private static String getTextSlice(int table, int index) {
        int start = (index == 0) ? 0 : (textOffsets[table][index - 1] & 0xFFFF);
        // Minus one drops the terminator. For "ab\0c\0" the offsets are 3 and 5, so index 1 gives
        // start 3, length 1, "c". The & 0xFFFF reads offsets up to 65535 from signed shorts.
        int length = (textOffsets[table][index] & 0xFFFF) - start - 1;
        return new String(textData[table], start, length);
    }

    /**
     * 按键处理
     */
    private static void keysToClear() {
        // Clears the held, just-pressed, just-released and pending masks, so no earlier key counts
        // after this.
        bossHealth = 0;
        bossMaxHealth = 0;
        keysJustReleased = 0;
        keysPendingDown = 0;
        keysPendingUp = 0;
    }

    /**
     * 按下
     */
    public final void keyPressed(int keyCode) {
        keysPendingDown |= keyCodeToMask(keyCode);
    }

    /**
     * 松开
     */
    public final void keyReleased(int keyCode) {
        keysPendingUp |= keyCodeToMask(keyCode);
    }

    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -6:
                return 65536;

            case -7:
                return 32768;

            // Digit keys 0 to 9 map to 1 << digit. Star and pound get the bits above the negative
            // codes. Any unlisted code gives 0 and is ignored.
            case 49:
                return 2;

            case -110:
                return 2097152;

            case 50:
                return 4;

            case -4:
                return 8192;

            case 52:
                return 16;

            case -5:
                return 16384;

            case 54:
                return 64;

            case 48:
                return 1;

            case 56:
                return 256;

            case 57:
                return 512;

            case -1:
                return 1024;

            case -2:
                return 2048;

            case -100:
                return 1048576;

            case -8:
                return 131072;

            case 53:
                return 32;

            case 42:
                return 262144;

            case 35:
                return 524288;

            case 51:
                return 8;

            case 55:
                return 128;

            case -3:
                return 4096;
        }

        return 0;
    }

    private static void updateKeyState() {
        int previousState = bossHealth;
        // Releases are applied before presses, so a key pressed and released between two updates
        // still counts as held for this frame.
        bossHealth &= ~keysPendingUp;
        bossHealth |= keysPendingDown;
        // A release stays pending only for keys that were also pressed since the last update, so
        // that key is released on the next update instead of never being seen.
        keysPendingUp &= keysPendingDown;
        keysPendingDown = 0;
        // Just-pressed is held now but not before. Just-released is held before but not now.
        bossMaxHealth = bossHealth & ~previousState;
        keysJustReleased = previousState & ~bossHealth;
    }

    private static boolean isJustPressed(int keyCode) {
        if ((bossMaxHealth & keyCode) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isJustReleased(int i) {
        if ((keysJustReleased & i) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isHeld(int keyCode) {
        if ((bossHealth & keyCode) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 90 and up gives 5, 80 gives 4, 50 gives 3, 30 gives 2, 1 to 29 gives 1, and 0 gives 0.
     * Negative scores also give 1.
     */
    private static int scoreToStars(int score) {
        if (score >= 90) {
            return 5;
        }

        if (score >= 80) {
            return 4;
        }

        if (score >= 50) {
            return 3;
        }

        if (score >= 30) {
            return 2;
        }

        if (score == 0) {
            return 0;
        }

        return 1;
    }

    /**
     * 每帧更新选关界面
     */
    private void updateState() {
        updateInput();
    }

    private void updatePageComplete() {
        int succeed = 0;
        for (int i = groupRanges[charCount * 3 + 0]; i <= groupRanges[charCount * 3 + 1]; i++) {
            if (bestScores[i] > 0) {
                succeed++;
            }
        }

        // Compares against end - start (4 for every 5-level page), so the last level shows once
        // the other four have a score above zero.
        if (succeed >= groupRanges[groupIndex * 3 + 1] - groupRanges[groupIndex * 3 + 0]) {
            pageComplete = 1;
        } else {
            pageComplete = 0;
        }
    }

    private void drawLevelList2() {
        int succeed = 0;
        int count = groupRanges[charCount * 3 + 0] + scrollTop;
        int y = layout.getFrameHeight(0) + 4;
        // At most 3 rows are drawn, starting scrollTop levels into the current page.
        for (; count <= groupRanges[charCount * 3 + 1] && succeed < 3; count++, succeed++) {
            // In state 5 only the chosen level is drawn, but the other rows still take their
            // space, so it stays in place.
            if (screenState == 5 && count != stage) {
                y += sprites[1].getHeight() + (sprites[1].spacing << 1) - 1 + sprites[3].getFrameHeight(11);
            } else if (pageComplete != 0 || count != groupRanges[charCount * 3 + 1]) {
                int highlighted;
                // In state 5 the highlight blinks with bit 2 of animationBits.
                if (count == stage && ((screenState != 5) || (animationBits & 2) != 0)) {
                    highlighted = 1;
                } else {
                    highlighted = 0;
                }

                int seconds;
                // While a result is being counted, that row's stars follow the rising hitFlash,
                // and one star is dropped on the blink phase.
                if (screenState == 2 && count == enemyCount) {
                    seconds = scoreToStars(hitFlash);

                    if (blinkPhase != 0) {
                        seconds--;
                    }
                } else {
                    seconds = scoreToStars(bestScores[count]);
                }

                if (count == 0) {
                    String text = getText(276);
                    drawTextWith(highlighted, sprites[1], text, 88, y, 17);

                    if (count == stage) {
                        drawTextLine(text, y);
                    }
                } else {
                    // levelData holds 6 values per level. The first picks the title text.
                    String text = getText(levelData[count * 6 + 0] + 277);
                    drawTextWith(highlighted, sprites[1], text, 88, y, 17);

                    if (count == stage) {
                        drawTextLine(text, y);
                    }
                }

                // Star k is drawn when the count is at least k + 3, so the stars fill from the
                // left of a row centred on x = 88. Three stars sit at offsets -2, -1 and 0.
                for (int star = -2; star <= 2; star++) {
                    if (seconds >= star + 2 + 1) {
                        sprites[3].drawFrame(
                            11,
                            88 + star * sprites[3].getFrameWidth(11),
                            y + (sprites[1].getHeight() + (sprites[1].spacing << 1) - 1) + 1,
                            0
                        );
                    }
                }

                y += sprites[1].getHeight() + (sprites[1].spacing << 1) - 1 + 2 + sprites[3].getFrameHeight(11);
            }
        }

        if (screenState == 2) {
            updateBubbles();
        }

        drawCursor();
    }

    private void drawPageArrows() {
        if (screenState == 5 || screenState == 3) {
            return;
        }

        // Rows of screenTable with 4 entries never show page arrows.
        if (screenTable[currentScreen].length == 4) {
            return;
        }

        if (groupIndex != 0 || endless) {
            if (charCount != 0) {
                sprites[3].drawFrame(
                    9 + blinkPhase,
                    0,
                    104,
                    0
                );
            }

            // The right arrow shows only when another page can be reached, using the same limits
            // as page forward.
            if ((endless == false && charCount < groupIndex) || (endless && charCount < groupRanges.length / 3 - 1)) {
                sprites[3].drawFrame(
                    7 + blinkPhase,
                    176,
                    104,
                    0
                );
            }
        }
    }

    private void updateInput() {
        setScreenState(2);
        boolean isInputLocked = (screenState == 5);

        // 8256 is code -4 or key 6 (8192 | 64). 4112 below is code -3 or key 4, 2304 is code -2 or
        // key 8, and 1028 is code -1 or key 2.
        if (isJustPressed(8256) && !isInputLocked) {
            charCount++;
            // Without endless, pages past groupIndex cannot be reached. With it, the limit is the
            // last of the 9 pages in groupRanges.
            if ((endless == false && charCount > groupIndex) || (endless && charCount >= groupRanges.length / 3)) {
                charCount--;
            } else {
                stage = groupRanges[charCount * 3 + 0];
                combo = 0;
                actionTimer = 0;
                scrollTop = 0;
            }
            updatePageComplete();
            // Page moves return at once, so up, down and the state cases are skipped for that
            // frame.
            return;
        }

        if (isJustPressed(4112) && !isInputLocked) {
            charCount--;
            if (charCount < 0) {
                charCount = 0;
            } else {
                actionTimer = 0;
                combo = 0;
                stage = groupRanges[charCount * 3 + 0];
                scrollTop = 0;
            }
            updatePageComplete();
            return;
        }

        if (isJustPressed(2304) && !isInputLocked) {
            combo++;
            // Wraps to the top after the last level. It also wraps at the last level itself while
            // the page is not complete, because that level is hidden.
            if (combo > (groupRanges[charCount * 3 + 1] - groupRanges[charCount * 3 + 0])
                    || combo == groupRanges[charCount * 3 + 1] - groupRanges[charCount * 3 + 0] && pageComplete == 0) {
                combo = 0;
                scrollTop = 0;
            }

            stage = groupRanges[charCount * 3 + 0] + combo;
            actionTimer = 0;

            // Keeps the selection inside the 3-row window. With combo 3 and scrollTop 0, scrollTop
            // becomes 1, showing rows 1 to 3.
            if (combo - scrollTop >= 3) {
                scrollTop = combo - 3 + 1;
            }

            enterLevel(377 + stage);
        }

        if (isJustPressed(1028) && !isInputLocked) {
            combo--;
            if (combo < 0) {
                // Wrapping upward lands on the last visible level: span, or span - 1 while the
                // last level is hidden.
                combo = groupRanges[charCount * 3 + 1] - groupRanges[charCount * 3 + 0];

                if (pageComplete == 0) {
                    combo = groupRanges[charCount * 3 + 1] - groupRanges[charCount * 3 + 0] - 1;
                }

                if (combo - scrollTop >= 3) {
                    scrollTop = combo - 3 + 1;
                }
            }

            if (combo - scrollTop < 0) {
                scrollTop = combo;
            }

            stage = groupRanges[charCount * 3 + 0] + combo;
            actionTimer = 0;
            enterLevel(377 + stage);
        }

        switch (screenState) {
            case 4:
                // Saving happens only once attemptCount reaches 4.
                if (attemptCount == 4) {
                    actionTimer = 1000;
                    saveGame();
                    screenState = 1;
                }
                return;

            case 5:
                setScreenState(20);
                if (attemptCount == 4) {
                    fadeDirection *= -1;
                    state = 5;
                }
                return;

            case 1:
                if (autoAdvance) {
                    autoAdvance = false;
                    screenState = 3;
                    startTransition(1);
                }
                return;

            case 3:
                if (commandCode != 5) {
                    return;
                }

                // Waits until commandCode is 5, which startLevel sets, then opens the next page
                // and saves.
                screenState = 1;
                clearBubbles();
                groupIndex++;
                charCount = groupIndex;
                stage = groupRanges[charCount * 3 + 0];
                setScreen(4);
                enterLevel(402 + groupIndex);
                actionTimer = 0;
                saveGame();
                return;

            // hitFlash counts up by 2 each frame until it passes the best score, then the group
            // either moves to the next page or the list returns to state 1.
            case 2:
                hitFlash += 2;
                if (hitFlash > bestScores[enemyCount]) {
                    if (isGroupComplete() != false) {
                        autoAdvance = false;
                        screenState = 3;
                        startTransition(1);
                    } else {
                        clearBubbles();
                        screenState = 1;
                    }
                    return;
                }

                return;

            default:
                return;
        }
    }

    private static void drawIcon(int unused, int index) {
        sprites[3].getFrameWidth(3);
    }

    private void drawCursor() {
        if (screenState == 5) {
            return;
        }

        // 绘制箭头
        sprites[3].drawFrame(13 + blinkPhase, 88, layout.getFrameHeight(0) - 2, 0);
        sprites[3].drawFrame(15 + blinkPhase, 88, 162 + (-layout.getFrameHeight(1) + 3) - 11, 0);
    }

    private void initParticles() {
        if (particles == null) {
            particles = new int[40];
        }
        // Respawn runs with frameStep as it was, before setParticleLife sets the new count.
        respawnParticles();
        setParticleLife();
    }

    private void setParticleLife() {
        if (effectMode == 4) {
            frameStep = 4;
            return;
        }

        if (effectMode == 2) {
            frameStep = 2;
            return;
        }

        // Mode 1 gives no bursts at all.
        if (effectMode == 1) {
            frameStep = 0;
            return;
        }

        frameStep = 8;
    }

    private void clearParticleLife() {
        frameStep = 0;
    }

    private void respawnParticles() {
        // frameStep counts the bursts left. It is decremented before the test, so a count of 8
        // gives 7 respawns, and at 0 updateParticles stops.
        frameStep--;

        if (frameStep <= 0) {
            return;
        }

        for (int i = 0; i < particles.length; i++) {
            // The mask covers all 32 bits, so each particle is reset to 0 before its four bytes
            // are filled.
            particles[i] &=
                ~(
                    255 |
                    65280 |
                    16711680 |
                    -16777216
                );

            // Byte 0 is the x offset and byte 1 the y offset. Bytes 2 and 3 are their per-frame
            // speeds.
            particles[i]
                |= (byte) randomRange(0, 6) & 255;

            particles[i]
                |= ((byte) randomRange(0, 6) & 255) << 8;

            particles[i]
                |= ((byte) randomRange(1, 10) & 255) << 16;

            particles[i]
                |= ((byte) randomRange(1, 10) & 255) << 24;
        }

        frameOffset = 10;
    }

    private void clearParticles() {
        particles = null;
    }

    private void updateParticles() {
        if (frameStep <= 0) {
            return;
        }
        if (particles != null && (state == 6 || effectMode == 4 || effectMode == 2)) {
            for (int i = 0; i < particles.length; i++) {
                // 低字节加上第三字节的速度
                particles[i] = particles[i] & ~255
                    | (particles[i] & 255) + ((particles[i] & 16711680) >> 16) & 255;

                // 第二字节加上最高字节的速度
                particles[i] = particles[i] & ~65280
                    | (((particles[i] & 65280) >> 8) + ((particles[i] & -16777216) >> 24) & 255) << 8;
            }
            drawParticles();
        }
    }

    private void drawParticles() {
        screenGraphics.setColor(16777215);

        for (int i = 0; i < particles.length; i++) {
            int x;
            // The 40 particles form four groups of 10, one per quadrant around (82, 98). Particle
            // 35 with offsets 12 and 7 is drawn at (94, 105).
            if (i >= 30) {
                x = 82 + (particles[i] & 255);
                int y = 98 + ((particles[i] & 65280) >> 8);
                int width = 2;
                screenGraphics.fillRect(x, y, width, 2);
            } else if (i >= 20) {
                x = 82 - (particles[i] & 255);
                int y = 98 + ((particles[i] & 65280) >> 8);
                int width = 2;
                screenGraphics.fillRect(x, y, width, 2);
            } else if (i >= 10) {
                x = 82 + (particles[i] & 255);
                int y = 98 - ((particles[i] & 65280) >> 8);
                int width = 2;
                screenGraphics.fillRect(x, y, width, 2);
            } else {
                x = 82 - (particles[i] & 255);
                int y = 98 - ((particles[i] & 65280) >> 8);
                int width = 2;
                screenGraphics.fillRect(x, y, width, 2);
            }
        }

        // A new burst starts every 10 draws while bursts remain.
        frameOffset--;

        if (frameOffset <= 0) {
            respawnParticles();
        }
    }

    private void initBubbles() {
        bubbles = new int[10];
        respawnBubbles();
    }

    private void respawnBubbles() {
        for (int i = 0; i < bubbles.length; i++) {
            bubbles[i] &=
                ~(
                    255 |
                    65280 |
                    16711680
                );
            // Byte 0 is x, byte 1 is y and byte 2 is the star size. The top byte is left
            // untouched.
            bubbles[i]
                |= (byte) randomRange(0, 88) & 255;
            bubbles[i]
                |= ((byte) randomRange(0, 104) & 255) << 8;
            bubbles[i]
                |= ((byte) randomRange(1, 5) & 255) << 16;
        }

        arrowOffset = 15;
    }

    private static void clearBubbles() {
        bubbles = null;
    }

    private void updateBubbles() {
        if (bubbles == null) {
            initBubbles();
        } else {
            for (int i = 0; i < bubbles.length; i++) {
                // 第三字节是星光大小，在 0 到 4 之间循环
                bubbles[i] = bubbles[i] & ~16711680
                    | ((((bubbles[i] & 16711680) >> 16) + 1) % 5 & 255) << 16;
            }
            drawBubbles();
        }
    }

    private void drawBubbles() {
        screenGraphics.setColor(16777215);

        for (int i = 0; i < bubbles.length; i++) {
            screenGraphics.drawLine(
                (bubbles[i] & 255) - ((bubbles[i] & 16711680) >> 16 >> 1) + 44,
                ((bubbles[i] & 65280) >> 8) + 52,
                (bubbles[i] & 255) + ((bubbles[i] & 16711680) >> 16 >> 1) + 44,
                ((bubbles[i] & 65280) >> 8) + 52
            );
            screenGraphics.drawLine(
                (bubbles[i] & 255) + 44,
                ((bubbles[i] & 65280) >> 8) - ((bubbles[i] & 16711680) >> 16 >> 1) + 52,
                (bubbles[i] & 255) + 44,
                ((bubbles[i] & 65280) >> 8) + ((bubbles[i] & 16711680) >> 16 >> 1) + 52
            );
        }

        // Star positions are rerolled every 15 draws.
        arrowOffset--;

        if (arrowOffset <= 0) {
            respawnBubbles();
        }
    }

    private void resetGame() {
        cursor = null;
        allLevelsCleared = false;
        clearParticles();
    }

    private void updateEndPhase() {
        drawScore();
        if (bonusTimerMax == 0) {
            updateParticles();
            bannerOffset2 += (int) frameDelta;
            // Runs once: after frameDelta adds up to 3000, bonusTimerMax stops further updates.
            if (bannerOffset2 >= 3000) {
                bonusTimerMax = 1;
                setScreenState(0);
            }
        }
    }

    private void drawScore() {
        levelSprites[activeLayer].drawFrame(
            0,
            58,
            layout.getFrameHeight(0),
            0
        );

        cursor.drawAnimFrame(
            7,
            cursorX,
            118 + (cursor.getFrameWidth(0) >> 1),
            layout.getFrameHeight(0) + cursor.getFrameHeight(0) - 6,
            0
        );

        // Advances one frame only when bit 0 of animationBits is set. It holds on the last frame
        // of animation 7 instead of looping.
        cursorX += animationBits & 1;
        if (cursor.getFrameCount(7) <= cursorX) {
            cursorX = cursor.getFrameCount(7) - 1;
        }
    }

    private void startLevel() {
        commandCode = 5;
        panelHeight = 46;
        drawPanel(100, true);
        // The start prompt blinks with blinkPhase.
        if (blinkPhase == 0) {
            int startTxt = 436;
            drawText(0, getText(startTxt), 88, 164, 3);
        }
    }

    private static void loadTrack(int trackId) {
        // A track that is already loaded keeps its stream.
        if (sampleStreams[trackId] != null) {
            return;
        }

        int group = 0;

        int startIndex = 0;

        // Maps a global track id to its sound pack and its index in that pack. Track 6 passes 3 +
        // 2 = 5 tracks, so it is index 1 of "/s3".
        while (group < segmentCounts.length) {
            if (trackId < startIndex + segmentCounts[group]) {
                break;
            }

            startIndex += segmentCounts[group];

            group++;
        }

        loadResource("/s" + (group + 1));

        // The track bytes must be taken before the pack is unloaded.
        byte[] trackData = takeResource(trackId - startIndex);

        unloadResource();

        try {
            sampleStreams[trackId] = new ByteArrayInputStream(trackData);

            setVolume(75);

            currentPlayer = createPlayer(trackId);

        } catch (Exception e) {
        }

        System.gc();
    }

    private static void switchTrack(int trackId) {
        if (currentPlayer != null) {
            currentPlayer.close();
        }
        currentPlayer = createPlayer(trackId);
        currentTrack = trackId;
    }

    private static void releaseAllTracks() {
        for (int i = 0; i < 11; i++) {
            releaseTrack(i);
        }
    }

    private static void releaseTrack(int trackId) {
        if (trackId < 0) {
            return;
        }

        if (sampleStreams != null) {
            sampleStreams[trackId] = null;
        }

        // The player is closed only when it belongs to the released track.
        if (trackId == currentTrack) {
            currentTrack = -1;

            if (currentPlayer != null) {
                currentPlayer.close();
            }

            currentPlayer = null;
        }

        System.gc();
    }

    private static boolean isMusicPlaying() {
        if (currentTrack < 0) {
            return false;
        }

        try {
            // 400 is Player.STARTED. Prefetched or stopped players do not count as playing.
            if (currentPlayer != null && currentPlayer.getState() == 400) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    private static void queuePlay(int loop, int trackId) {
        if (trackId < 0 || !musicOn) {
            return;
        }

        // While a request with a track is pending, later requests are dropped, so the first one
        // wins.
        if (pendingPlay && bannerTimer2 != -1) {
            return;
        }

        bannerTimer2 = trackId;
        pendingLoop = loop;
        pendingPlay = true;
    }

    private static Player createPlayer(int trackId) {
        Player player = null;

        try {
            // Rewinds the shared stream, so a player created again starts from the beginning.
            sampleStreams[trackId].reset();

            if (sampleStreams[trackId] == null) {
                loadTrack(trackId);
            }

            player = Manager.createPlayer(
                sampleStreams[trackId],
                mimeTypes[mimeIndex[trackId]]
            );

            player.prefetch();
        } catch (Exception e) {
        }

        return player;
    }

    private static void startPendingTrack() {
        if (!musicOn || bannerTimer2 < 0) {
            return;
        }

        stopTrack();

        // Only a different track closes the player. The same track reuses the stopped one.
        if (currentTrack != bannerTimer2) {
            closeTrack();
        }

        // Cleared before the attempt, so a failed start is not tried again.
        pendingPlay = false;

        try {
            if (currentPlayer == null) {
                currentPlayer = createPlayer(bannerTimer2);
            }

            if (currentPlayer != null) {
                currentPlayer.start();

                initialCount = 75;

                currentTrack = bannerTimer2;

                System.currentTimeMillis();

                if (gameOver && (state == 6 || state == 10)) {
                    gameOver = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopTrack() {
        if (currentTrack < 0) {
            return;
        }

        try {
            if (currentPlayer != null) {
                initialCount = 75;

                // stop is called only on a started player.
                if (currentPlayer.getState() == 400) {
                    currentPlayer.stop();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void closeTrack() {
        if (currentPlayer != null) {
            currentPlayer.close();
        }

        currentPlayer = null;
        currentTrack = -1;
    }

    private static void stopMusic() {
        stopTrack();
    }

    private static void setVolume(int percent) {
        try {
            // The level is recorded even when there is no player to apply it to. VolumeControl
            // takes 0 to 100.
            initialCount = percent;

            if (currentPlayer != null) {
                ((VolumeControl)
                    currentPlayer.getControl("VolumeControl"))
                    .setLevel(percent);
            }
        } catch (Exception e) {

        }
    }

    private static void seekTrack(long mediaTime) {
        if (currentTrack < 0) {
            return;
        }

        try {
            if (currentPlayer != null) {
                currentPlayer.setMediaTime(mediaTime);
            }
        } catch (Exception e) {
        }
    }

    private static boolean sendMidiControl(int channel, int value) {
        if (currentTrack < 0) {
            return false;
        }

        MIDIControl midiControl;

        if (currentPlayer != null &&
            (midiControl = (MIDIControl)
                currentPlayer.getControl("MIDIControl")) != null) {

            // 176 is a control change, with the channel (0 to 15) in the low nibble, so channel 2
            // gives 178. Controller 7 is channel volume, and value is 0 to 127.
            midiControl.shortMidiEvent(
                176 | channel,
                7,
                value
            );

            return true;
        }

        return false;
    }

    private static void initAudio() {
        // Releases first so earlier players are closed before the slots are replaced.
        releaseAudio();

        initialCount = 0;

        sampleStreams = new ByteArrayInputStream[11];
    }

    private static void releaseAudio() {
        releaseAllTracks();

        currentPlayer = null;

        sampleStreams = null;
    }

    private static void shutdownAudio() {
        releaseAudio();
    }

    private static void updateFade() {
        if (cheatLevel > 0) {
            // cheatLevel counts down by frameDelta. When it reaches 0 the volume jumps to
            // fadeTarget once instead of ramping.
            cheatLevel = (int) (cheatLevel - frameDelta);

            if (cheatLevel <= 0) {
                setVolume(fadeTarget);
            }
        }
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int stage = 0;
    public static final int[] stageRanges = {0, 4, 295, 5, 9, 296, 10, 14, 297, 15, 19, 298, 20, 24, 299, 25, 29, 300, 30, 34,
            301, 35, 39, 302, 40, 44, 303};
    /**
     * These are song lengths in ms, indexed by songIndex and compared against songTime.
     */
    public static final int[] songDurations = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[] levelStarts = {0, 2, 10, 16, 29};
    /**
     * There is one row per keyLayout, with one mask per lane 0–4.
     */
    public static final int[][] keyMasks = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    // pairs of (frame, duration in ms)
    public static final int[] animFrames = {0, 5000, 1, 5000, 2, 7000};
    public static final int[] laneOffsets = {0, 9, 18, 29};
    public static int softKeyMode;
    public static int previousState;
    public static Graphics screenGraphics;
    public static int state;
    public static Graphics bufferGraphics;
    public static int[] tempBuffer;
    public static int[] scratchBuffer;
    public static long frameDelta;
    public static boolean campaignMode;
    public static int frameCounter;
    public static int keyCode;
    public Sprite currentSprite;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public long startTime;
    public int menuIndex;
    public int menuOffset;
    public static int scrollX;
    public static int scrollY;
    public static Sprite[] sprites;
    public int score;
    public int pressedLane;
    public int frameCycle;
    public int[] laneEffects;
    public static boolean musicStarted;
    public int[] noteStart;
    public int[] noteLane;
    public int[] noteLength;
    // triples of (time, event type, length)
    public int[] chartEvents;
    public int noteCount;
    public static int phase;
    public static int keyLayout;
    public int effectState;
    public int noteDrawX;
    public int noteDrawY;
    public int noteDrawWidth;
    public int noteFrame;
    public int trackDepth;
    public int firstNoteIndex;
    public int firstEventIndex;
    public static long songTime;
    public long lastHitTime;
    public boolean bonusActive;
    public static boolean feverMode;
    public int cellValue;
    // one row per track line, two bits per lane
    public short[] cellGrid;
    /**
     * Each lane has a pair: the even slot is the head row, the odd slot the tail row, and -1 means
     * unset.
     */
    public int[] laneSegments;
    public byte[] holdFlags;
    /**
     * 0 means idle, 4 means a note is hittable and 5 means it has already been hit.
     */
    public byte[] laneState;
    public byte[] hitResult;
    public byte[] hitWindow;
    public byte[] releaseWindow;
    public int beatLength;
    public int lastBeat;
    public int beatTime;
    public static int totalHits;
    public int notesHit;
    public int missCount;
    public int edgeHits;
    public int maxCombo;
    public int combo = 0;
    public int comboBonus;
    public int scoreMultiplier;
    public int feverMultiplier;
    public static int blinkRate;
    public int energy;
    public int feverTimer;
    public static int flashTimer;
    public static int flashLane;
    public int bonusHits;
    public long nextAnimTime;
    public static int animIndex;
    public int animSpeed;
    public static int audioRequest;
    public int laneMode;
    public static int[] timingWindows;
    public int blinkCounter;
    public static boolean beatChanged;
    public static int backgroundId;
    public static int hitLineY;
    public boolean bonusPending;
    public int popupTimer;
    public int popupId;
    public static int menuCursor;
    public static int menuScroll;
    public static int menuCount;
    public static int optionValue;
    public static int selectedOption;
    public boolean ignoreMisses;
    public int selectedItem;
    public int menuStep = 1;
    public int difficulty;
    public int songIndex;

    private void hitNote(int lane) {
        if (phase == 2) {
            popupId = 51;
            popupTimer = 15;
        }
        setTrackAudible(true);
        // holdFlags lets tickLaneHold pay while the key stays down. laneState 5 blocks further
        // presses until checkMisses clears the lane.
        holdFlags[lane] = 1;
        prepareLane(lane);
        // This is integer division. 20 * 1 * 1 gives 2 at difficulty 0, 4 at difficulty 1 and 20
        // above. With fever (×4) difficulty 0 gives 8. The stageTable divisor must not be 0.
        score += 20 * scoreMultiplier * feverMultiplier / (campaignMode ? stageTable[stage * 6 + 1]
                : difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
        addEnergy(20);
        notesHit++;
        recordHit(lane);
        laneState[lane] = 5;
    }

    private void recordHit(int lane) {
        totalHits++;
        if (lane == 0 || lane == 4) {
            edgeHits++;
        }
        registerHit(true, lane);
        if (maxCombo < combo) {
            maxCombo = combo;
        }
    }

    private void processLane(int lane) {
        if (isJustPressed(keyMasks[keyLayout][lane]) && laneState[lane] != 5) {
            if (hitResult[lane] == 1) {
                hitNote(lane);
            } else if (hitResult[lane] == 3) {
                hitLate(lane);
            } else if (hitResult[lane] == 2) {
                hitEarly(lane);
            } else if (phase == 2) {
                // key pressed with no note in reach
                resetLane(lane);
                // An empty press costs combo and life but does not add to missCount.
                combo = 0;
                updateLife(false);
                bonusPending = false;
            }
        }
        // Fever starts only when energy is exactly 6000 during phase 2.
        if (isJustPressed(257) && energy == 6000 && phase == 2) {
            feverMode = true;
            feverMultiplier = 4;
            feverTimer = 10000;
            showPopup(45);
            flashTimer = 40;
            setParticleLife();
            respawnParticles();
        }
    }

    private void advanceAnimation() {
        long time = System.currentTimeMillis();
        if (nextAnimTime <= time) {
            animIndex += 2;
            if (animIndex >= animFrames.length) {
                animIndex = 0;
            }
            // Each step takes the next (frame, duration) pair and wraps after the last pair.
            // animSpeed scales the duration in percent, so 5000 ms at 50 gives 2500 ms.
            nextAnimTime = time + animFrames[animIndex + 1] * animSpeed / 100;
            applyAnimationFrame();
        }
    }

    /**
     * While a hit note's key is held, this pays 10 raw points and 10 energy each frame. It stops
     * once the hit line is empty in this lane and no note is in the window. It runs before
     * processLane, so a hit starts paying on the next frame.
     */
    private void tickLaneHold(int lane) {
        if (isHeld(keyMasks[keyLayout][lane])) {
            if (holdFlags[lane] > 0) {
                if ((cellGrid[102] >> 12 - (lane << 1) & 3) == 0 && hitResult[lane] == 0) {
                    holdFlags[lane] = 0;
                    return;
                }
                score += 10 * scoreMultiplier * feverMultiplier / (campaignMode ? stageTable[stage * 6 + 1]
                        : difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
                addEnergy(10);
                return;
            }
            holdFlags[lane] = 0;
        }
    }

    /**
     * A release always ends the hold. Only a release on a hold end (3) pays the extra points.
     */
    private void releaseLane(int lane) {
        if (isJustReleased(keyMasks[keyLayout][lane])) {
            // released right at the end of a hold note
            if ((cellGrid[102] >> 12 - (lane << 1) & 3) == 3) {
                score += 10 * scoreMultiplier * feverMultiplier / (campaignMode ? stageTable[stage * 6 + 1]
                        : difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
            }
            holdFlags[lane] = 0;
        }
    }

    private void updateLanes() {
        for (int lane = 0; lane < 5; lane++) {
            // the outer lanes are only played when laneMode is not 0
            if (lane != 0 && lane != 4 || laneMode != 0) {
                tickLaneHold(lane);
                processLane(lane);
                releaseLane(lane);
            }
        }
    }

    /**
     * Lane L lives at bit 12 - 2L, from lane 0 at 12 to lane 4 at 4. Bits 2–3 hold beat lines and
     * bits 0–1 hold the noteLane 6 marker. The values are 1 for a head, 2 for a hold body and 3
     * for a hold end. noteLane 5 writes nothing.
     */
    private void setCellLane(int note, int row, int value) {
        if (noteLane[note] == 0) {
            cellGrid[row] = (short) (cellGrid[row] & 0xf3ff | (value & 3) << 10);
            return;
        }
        if (noteLane[note] == 1) {
            cellGrid[row] = (short) (cellGrid[row] & 0xfcff | (value & 3) << 8);
            return;
        }
        if (noteLane[note] == 2) {
            cellGrid[row] = (short) (cellGrid[row] & 0xff3f | (value & 3) << 6);
            return;
        }
        if (noteLane[note] == 3) {
            cellGrid[row] = (short) (cellGrid[row] & 0xcfff | (value & 3) << 12);
            return;
        }
        if (noteLane[note] == 4) {
            cellGrid[row] = (short) (cellGrid[row] & 0xffcf | (value & 3) << 4);
            return;
        }
        if (noteLane[note] == 6) {
            cellGrid[row] = (short) (cellGrid[row] & 0xfffc | value & 3);
        }
    }

    private void checkTimeout() {
        songTime += frameDelta;
        int stageLimit;
        if (campaignMode) {
            stageLimit = stageTable[stage * 6 + 2];
        } else {
            stageLimit = songDurations[songIndex];
        }
        // The limit is in ms: stageTable[stage * 6 + 2] in campaign mode, songDurations[songIndex]
        // otherwise.
        if (songTime > stageLimit && phase != 4) {
            popupId = 54;
            endSong();
            return;
        }
    }

    private void updateBeat() {
        beatTime = 0;
        beatChanged = false;
        // beatTime becomes the largest multiple of beatLength not above songTime, for example 1000
        // for songTime 1234 and beatLength 500. While songTime is negative it is -beatLength.
        // beatLength must be positive or this loop never ends.
        while (beatTime <= songTime) {
            beatTime += beatLength;
        }
        beatTime -= beatLength;
        if (lastBeat != beatTime) {
            lastBeat = beatTime;
            beatChanged = true;
        }
    }

    private void updateGame() {
        advanceAnimation();
        handleInput();
        checkTimeout();
        // songTime is negative during the countdown. On the first frame it reaches 0 the music
        // starts and songTime is reset to exactly 0, dropping that frame's overshoot so the chart
        // matches the start of playback.
        if (!musicStarted && songTime >= 0L) {
            phase = 2;
            if (campaignMode) {
                playMusic(0, stageTable[stage * 6 + 0]);
            } else {
                playMusic(0, songIndex);
            }
            musicStarted = true;
            songTime = 0L;
        }
        // windowTime starts at the time of row 115 and gains 32 ms per row, so row r shows
        // songTime - 448 + (115 - r) * 32. Row 102 is songTime - 32, and row 0 is songTime + 3232,
        // which lookAhead (songTime + 3264) covers with its ±16 ms band. Notes ending before row
        // 115 are dropped only from the front of the list, so the scan stops at the first note
        // still in view.
        long windowTime = songTime - 448L;
        for (int note = firstNoteIndex; note < noteCount && windowTime > noteStart[note] + noteLength[note]; note++) {
            firstNoteIndex++;
        }
        for (int event = firstEventIndex; event < chartEvents.length / 3; event++) {
            if (windowTime > chartEvents[event * 3] + chartEvents[event * 3 + 2]) {
                firstEventIndex++;
            }
            // An event fires once, in the frame where its time falls in (windowTime - frameDelta,
            // windowTime], which is when it reaches the bottom row, 448 ms after its time. Type 5
            // never fires here because it only marks beat lines. Type 3 does nothing. Type 6 sets
            // background 6 in any phase and restarts the animation. Other types set backgroundId
            // unless phase is 4.
            if (chartEvents[event * 3 + 1] != 5 && chartEvents[event * 3] > windowTime - frameDelta
                    && chartEvents[event * 3] <= windowTime) {
                if (chartEvents[event * 3 + 1] != 6 && chartEvents[event * 3 + 1] != 3) {
                    if (phase != 4) {
                        backgroundId = chartEvents[event * 3 + 1];
                    }
                } else if (chartEvents[event * 3 + 1] != 6) {
                    if (phase != 4) {}
                } else {
                    backgroundId = 6;
                    animIndex = -1;
                    applyAnimationFrame();
                }
            }
            if (windowTime < chartEvents[event * 3]) {
                break;
            }
        }
        long lookAhead = songTime + 3264L;
        // The flags are rebuilt every frame, so a lane with no note near row 102 reads 0
        // afterwards. checkMisses relies on this to see that a note has left the window.
        clearLaneFlags();
        // rebuild the visible grid from the bottom row up, 32 ms per row
        for (int row = 115; row >= 0; row--) {
            cellGrid[row] = 0;
            for (int event = firstEventIndex; event < chartEvents.length / 3 && lookAhead > chartEvents[event * 3]; event++) {
                if (chartEvents[event * 3] > windowTime - 16L && chartEvents[event * 3] <= windowTime + 16L
                        && chartEvents[event * 3 + 1] == 5) {
                    // The chart's first event gets beat value 3 and every other one gets 1.
                    // drawTrack draws both, but only a value-1 line extrapolates a half line
                    // below.
                    if (event != 0) {
                        cellGrid[row] = (short) (cellGrid[row] & 0xfff3 | 4);
                    } else {
                        cellGrid[row] = (short) (cellGrid[row] & 0xfff3 | 0xc);
                    }
                }
            }
            for (int note = firstNoteIndex; note < noteCount && lookAhead > noteStart[note]; note++) {
                if (noteLength[note] > 75) {
                    if (noteStart[note] < windowTime && noteStart[note] + noteLength[note] > windowTime) {
                        setCellLane(note, row, 2);
                    }
                    if (noteStart[note] + noteLength[note] > windowTime - 16L
                            && noteStart[note] + noteLength[note] <= windowTime + 16L) {
                        setCellLane(note, row, 3);
                    }
                }
                if (noteStart[note] > windowTime - 16L && noteStart[note] <= windowTime + 16L) {
                    setCellLane(note, row, 1);
                }
                // row 102 is the hit line
                if (row == 102) {
                    // The window is 100 ms when the next note in the same lane starts under 900 ms
                    // from now and under 500 ms after this one.
                    int window = timingWindows[0];
                    if (note < noteStart.length - 1 && noteLane[note + 1] == noteLane[note]
                            && noteStart[note + 1] - songTime < 900L
                            && noteStart[note + 1] - noteStart[note] < 500) {
                        window = 100;
                    }
                    // The judgement is relative to songTime with w = window. It is 1 strictly
                    // within ±w/2, 3 from w/2 to w + w/3 after the note, and 2 from w/2 to 2w/3
                    // before it. For w = 100 that is within 49 ms, 50–133 ms late or 51–66 ms
                    // early. A later note in the same lane overwrites an earlier judgement in the
                    // same frame.
                    if (noteStart[note] > songTime - (window >> 1) && noteStart[note] < songTime + (window >> 1)) {
                        markLaneHit(note, 1, hitResult, true);
                        markLane(note, 1, hitWindow);
                    } else if (noteStart[note] <= songTime - (window >> 1)
                            && noteStart[note] >= songTime - window - window / 3) {
                        markLaneHit(note, 3, hitResult, true);
                        markLane(note, 1, hitWindow);
                    } else if (noteStart[note] > songTime + (window >> 1)
                            && noteStart[note] <= songTime + (window << 1) / 3) {
                        markLaneHit(note, 2, hitResult, true);
                    }
                    if (noteStart[note] > songTime - timingWindows[0] && noteStart[note] <= songTime + timingWindows[0]) {
                        markLane(note, 1, hitWindow);
                    }
                    if (noteLength[note] > 75) {
                        if (noteStart[note] + noteLength[note] >= songTime - (timingWindows[0] >> 1)
                                && noteStart[note] + noteLength[note] <= songTime + (timingWindows[0] >> 1)) {
                            markLaneHit(note, 1, releaseWindow, false);
                        }
                    } else if (noteStart[note] + noteLength[note] > songTime - (timingWindows[0] >> 1)
                            && noteStart[note] + noteLength[note] <= songTime + (timingWindows[0] >> 1)) {
                        markLaneHit(note, 1, releaseWindow, false);
                    }
                }
            }
            windowTime += 32L;
        }
        updateBeat();
        frameCycle = frameCycle + 1 & 3;
        if (blinkRate <= 3) {
            blinkCounter++;
            // << binds looser than +, so for blinkRate 1 the counter cycles from 0 to 4.
            if (blinkCounter > blinkRate + 1 << 1) {
                blinkCounter = 0;
            }
        }
    }

    private void clearLaneFlags() {
        for (int lane = 0; lane < 5; lane++) {
            hitResult[lane] = 0;
            hitWindow[lane] = 0;
            releaseWindow[lane] = 0;
        }
    }

    /**
     * noteLane 0–2 map to lanes 1–3, 3 maps to lane 0 and 4 stays lane 4. Lanes 5 and 6 set
     * nothing. setCellLane and markLaneHit use the same mapping.
     */
    private void markLane(int note, int value, byte[] flags) {
        if (noteLane[note] != 3 && noteLane[note] != 4 && noteLane[note] != 5 && noteLane[note] != 6) {
            flags[noteLane[note] + 1] = (byte) value;
            return;
        }
        if (noteLane[note] == 3) {
            flags[0] = (byte) value;
            return;
        }
        if (noteLane[note] == 4) {
            flags[noteLane[note]] = (byte) value;
        }
    }

    /**
     * A 5 (already hit) is never overwritten here, so one note cannot be hit twice. A noteLane 6
     * note arms bonusPending when it enters the window. Reaching its release window then pays 2000
     * energy, unless a miss or an empty press cleared bonusPending first.
     */
    private void markLaneHit(int note, int value, byte[] flags, boolean makeHittable) {
        if (noteLane[note] != 3 && noteLane[note] != 4 && noteLane[note] != 5 && noteLane[note] != 6) {
            flags[noteLane[note] + 1] = (byte) value;
            if (makeHittable && value != 0 && laneState[noteLane[note] + 1] != 5) {
                laneState[noteLane[note] + 1] = 4;
                return;
            }
        } else if (noteLane[note] != 4 && noteLane[note] != 5 && noteLane[note] != 6) {
            flags[0] = (byte) value;
            if (makeHittable && value != 0 && laneState[0] != 5) {
                laneState[0] = 4;
                return;
            }
        } else if (noteLane[note] != 5 && noteLane[note] != 6) {
            flags[noteLane[note]] = (byte) value;
            if (makeHittable && value != 0 && laneState[noteLane[note]] != 5) {
                laneState[noteLane[note]] = 4;
                return;
            }
        } else if (noteLane[note] == 6) {
            if (makeHittable) {
                bonusPending = true;
                return;
            }
            if (bonusPending) {
                bonusPending = false;
                addEnergy(2000);
            }
        }
    }

    /**
     * A miss counts only for a lane marked hittable (4) whose note is no longer in the window and
     * was never hit, and only while lastHitTime is -1. Every lane without a note in the window
     * ends at 0, so repeat calls in the same frame find no new miss.
     */
    private void checkMisses() {
        for (int lane = 0; lane < 5; lane++) {
            if (hitResult[lane] == 0) {
                if (laneEffects[lane << 1] == 1 && (cellGrid[102] >> 12 - (lane << 1) & 3) == 0) {
                    laneEffects[lane << 1] = -1;
                }
                // a hittable note left the window without being hit
                if (laneState[lane] == 4 && lastHitTime == -1L) {
                    if (phase == 2) {
                        popupId = 53;
                        popupTimer = 30;
                    }
                    registerHit(false, -1);
                    setTrackAudible(false);
                    missCount++;
                    bonusPending = false;
                    holdFlags[lane] = 0;
                }
                laneState[lane] = 0;
            }
        }
    }

    private void registerHit(boolean hit, int lane) {
        // While ignoreMisses is set, a miss costs no life and keeps the combo.
        if (ignoreMisses && !hit) {
            return;
        }
        updateLife(hit);
        if (hit) {
            if (bonusActive) {
                bonusHits++;
            }
            combo++;
            // every eighth hit in a row gives a bonus
            if (combo - combo / 8 * 8 == 0) {
                score += comboBonus * 20 << 1;
                addEnergy(20 * (combo / 8 + 1));
                flashTimer = 40;
                flashLane = lane;
                return;
            }
        } else {
            combo = 0;
        }
    }

    /**
     * This draws each lane whose tail row (odd slot) is known, down to its head row (even slot).
     * On the final flush a lane with no head is drawn down to the screen bottom. A segment at the
     * hit line is cut there, runs to the bottom with a flashing frame while held, or is greyed and
     * muted if the lane is neither held, hit nor in a window. Every drawn pair is reset to -1.
     */
    private void drawHoldSegments(boolean flush) {
        checkMisses();
        for (int slot = 0; slot < 10; slot += 2) {
            if ((laneSegments[slot] != -1 || flush) && laneSegments[slot + 1] != -1) {
                int frame = slot >> 1;
                int palette = slot >> 1;
                this.noteDrawY = projectDepth(laneSegments[slot + 1] * (trackDepth - (102 - laneSegments[slot + 1] + 1)));
                this.noteDrawY += 93;
                int segmentTop = this.noteDrawY;
                int segmentBottom;
                if (flush && laneSegments[slot] == -1) {
                    segmentBottom = 208;
                } else {
                    this.noteDrawY = projectDepth(laneSegments[slot] * (trackDepth - (102 - laneSegments[slot] + 1)));
                    this.noteDrawY += 93;
                    segmentBottom = this.noteDrawY;
                }
                if (laneSegments[slot] >= 102 || laneSegments[slot] == -1) {
                    if (holdFlags[slot >> 1] > 0) {
                        frame = 5 + slot + (frameCycle > 1 ? 0 : 1);
                        segmentBottom = 208;
                        // Within a frame, mute (2) wins over audible (1). drawTrack resets the
                        // request and applies it after all segments.
                        audioRequest = audioRequest != 2 ? 1 : 2;
                    } else if ((cellGrid[102] >> 12 - (slot >> 1 << 1) & 3) != 0 && releaseWindow[slot >> 1] == 0) {
                        if (laneState[slot >> 1] == 5 || hitResult[slot >> 1] != 0) {
                            continue;
                        }
                        palette = sprites[6].paletteCount - 1;
                        audioRequest = 2;
                        bonusPending = false;
                        laneEffects[slot] = -1;
                    } else {
                        segmentBottom = hitLineY;
                    }
                }
                if (segmentBottom - segmentTop > 0) {
                    int edge;
                    // The border is 3 % of the tail row and at least 2 px, so row 50 gives 2 and
                    // row 100 gives 3. The first pass uses the last palette and is clipped that
                    // much higher, which leaves an outline strip above the coloured pass.
                    int border = (edge = laneSegments[slot + 1] * 3 / 100) >= 2 ? edge : 2;
                    screenGraphics.setClip(0, segmentTop - border, 176, segmentBottom - segmentTop);
                    sprites[6].setPalette(sprites[6].paletteCount - 1);
                    sprites[6].drawFrame(frame, 88, 93, 0);
                    screenGraphics.setClip(0, segmentTop, 176, segmentBottom - segmentTop);
                    sprites[6].setPalette(palette);
                    sprites[6].drawFrame(frame, 88, 93, 0);
                }
                laneSegments[slot] = -1;
                laneSegments[slot + 1] = -1;
            }
        }
    }

    private void drawTrack() {
        audioRequest = 0;
        int previousRow = -1;
        // beat lines
        for (int row = 115; row >= 0; row--) {
            if ((cellGrid[row] >> 2 & 3) == 1 || (cellGrid[row] >> 2 & 3) == 3) {
                screenGraphics.setColor(16777215);
                noteDrawY = projectDepth(row * (trackDepth - (102 - row + 1)));
                updateNoteWidth();
                noteDrawY += 93;
                screenGraphics.drawLine(88 - (noteDrawWidth >> 1), noteDrawY - 1, 88 + (noteDrawWidth >> 1), noteDrawY - 1);
                screenGraphics.drawLine(88 - (noteDrawWidth >> 1), noteDrawY, 88 + (noteDrawWidth >> 1), noteDrawY);
                if (previousRow != -1) {
                    screenGraphics.setColor(9408399);
                    if (previousRow + (previousRow - row) >= 116 && (cellGrid[previousRow] >> 2 & 3) == 1) {
                        noteDrawY = projectDepth((previousRow + (previousRow - row >> 1))
                                * (trackDepth - (102 - (previousRow + (previousRow - row >> 1)) + 1)));
                        updateNoteWidth();
                        noteDrawY += 93;
                        screenGraphics.drawLine(88 - (noteDrawWidth >> 1), noteDrawY - 1, 88 + (noteDrawWidth >> 1), noteDrawY - 1);
                    }
                    noteDrawY = projectDepth((previousRow - (previousRow - row >> 1))
                            * (trackDepth - (102 - (previousRow - (previousRow - row >> 1)) + 1)));
                    updateNoteWidth();
                    noteDrawY += 93;
                    screenGraphics.drawLine(88 - (noteDrawWidth >> 1), noteDrawY - 1, 88 + (noteDrawWidth >> 1), noteDrawY - 1);
                    if (row - (previousRow - row) < 0) {
                        noteDrawY = projectDepth((row - (previousRow - row >> 1))
                                * (trackDepth - (102 - (row - (previousRow - row >> 1)) + 1)));
                        updateNoteWidth();
                        noteDrawY += 93;
                        if (noteDrawY >= 93) {
                            screenGraphics.drawLine(88 - (noteDrawWidth >> 1), noteDrawY - 1, 88 + (noteDrawWidth >> 1), noteDrawY - 1);
                        }
                    }
                }
                previousRow = row;
            }
        }
        // hold note segments: start and end row per lane
        for (int slot = 0; slot < 10; slot++) {
            laneSegments[slot] = -1;
        }
        for (int lane = 0; lane < 5; lane++) {
            // A body cell in row 0 means the hold continues above the screen, so its tail is
            // pinned to row 0.
            if ((cellGrid[0] >> 12 - (lane << 1) & 3) == 2) {
                laneSegments[(lane << 1) + 1] = 0;
            }
        }
        for (int row = 0; row < 116; row++) {
            for (int lane = 0; lane < 5; lane++) {
                cellValue = cellGrid[row] >> 12 - (lane << 1) & 3;
                if (cellValue == 1) {
                    // A head opens a segment only at row 0 or when the row above holds something
                    // in this lane. A head with no recorded tail gets tail row 0.
                    if (row <= 0 || (cellGrid[row - 1] >> 12 - (lane << 1) & 3) != 0) {
                        laneSegments[lane << 1] = row;
                        if (laneSegments[(lane << 1) + 1] == -1) {
                            laneSegments[(lane << 1) + 1] = 0;
                        }
                    }
                    drawHoldSegments(false);
                }
                if (cellValue == 3) {
                    laneSegments[(lane << 1) + 1] = row;
                    drawHoldSegments(false);
                }
            }
        }
        drawHoldSegments(true);
        if (audioRequest == 1) {
            setTrackAudible(true);
        } else if (audioRequest == 2) {
            setTrackAudible(false);
        }
        screenGraphics.setClip(0, 0, 176, 208);
        // keys on the hit line
        if (phase != 1) {
            for (int offset = -2; offset <= 2; offset++) {
                noteDrawX = 88 + offset * sprites[5].getFrameWidth(14);
                // After a press pressedLane holds lane + 1. The key is drawn 5 px left and the
                // value is negated. On the next frame it is drawn 5 px right and pressedLane
                // becomes -10, which matches no lane.
                if (pressedLane == offset + 3) {
                    noteDrawX -= 5;
                    pressedLane = -pressedLane;
                } else if (pressedLane == -(offset + 3)) {
                    noteDrawX += 5;
                    pressedLane = -10;
                }
                if (laneMode == 0 && (offset == -2 || offset == 2)) {
                    sprites[5].setPalette(sprites[5].paletteCount - 2);
                } else {
                    sprites[5].setPalette(offset + 2);
                }
                sprites[5].drawFrame(23, noteDrawX, hitLineY, 0);
                if (phase != 4 && phase != 3 && isHeld(keyMasks[keyLayout][offset + 2])) {
                    sprites[5].drawFrame(14, 88 + offset * sprites[5].getFrameWidth(14), hitLineY, 0);
                }
            }
        } else {
            drawCountdown();
        }
        // note heads
        for (int row = 0; row < 116; row++) {
            for (int lane = 0; lane < 5; lane++) {
                // At or below the hit line a head is drawn only while its lane is hittable (4), so
                // a hit or missed note vanishes there.
                if ((cellGrid[row] >> 12 - (lane << 1) & 3) == 1 && (row < 102 || row >= 102 && laneState[lane] == 4)) {
                    positionNote(lane, row);
                    sprites[5].setPalette(lane);
                    if (feverMode && frameCycle > 1) {
                        // During fever, frameCycle 2 and 3 use the frame 33 further on.
                        noteFrame += 33;
                    }
                    sprites[5].drawFrame(noteFrame, noteDrawX, noteDrawY, 0);
                }
            }
        }
        for (int offset = -2; offset <= 2; offset++) {
            if (laneMode == 0 && (offset == -2 || offset == 2)) {
                sprites[5].setPalette(sprites[5].paletteCount - 2);
            } else {
                sprites[5].setPalette(offset + 2);
            }
            if (laneEffects[offset + 2 << 1] != -1 && phase == 2) {
                sprites[5].drawAnimation(laneEffects[offset + 2 << 1], laneEffects[(offset + 2 << 1) + 1],
                        88 + offset * sprites[5].getFrameWidth(14), hitLineY, 0);
            }
            if (effectState != -1) {
                drawLaneEffect(offset + 2);
            }
        }
    }

    private static void setSoftKeyMode(int mode) {
        softKeyMode = mode;
    }

    private static void paintSoftKeys() {
        // && binds tighter than ||.
        if (sprites[3] == null && state != 0 || softKeyMode == 20 || state == 5) {
            return;
        }
        if (softKeyMode == 0 || softKeyMode == 1 || softKeyMode == 2) {
            sprites[3].drawFrame(1, 10, 205, 0);
        }
        if (softKeyMode == 1) {
            sprites[3].drawFrame(0, 10, 208, 0);
        }
        if (softKeyMode == 4) {
            sprites[3].drawFrame(0, 10, 208, 0);
        }
        if (softKeyMode == 2 || softKeyMode == 3) {
            sprites[3].drawFrame(2, 162, 205, 0);
        }
    }
}

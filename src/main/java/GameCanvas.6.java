import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    static Image titleImage;
    static int bgImageIndex;
    static Graphics screenGraphics;
    static int lives;
    static int flags;
    static int cursorIndex2 = -1;
    static int levelIndex = -1;
    static int bonusCounter;
    static int elapsedTicks;
    static int bubblesRemaining;
    static int achievementBits = 0;
    static int cursorPos;
    static Sprite[] buttons = new Sprite[3];
    static int bonusPoints;
    static int[][] bestScores;
    static int[] scoreTable;
    static byte pendingByte;
    static boolean soundEnabled;
    static boolean running = true;
    static int currentRow;
    static int delay;
    static byte[] cumulativeTable = new byte[16];
    static Sprite activeSprite;
    static Panel[] panels;
    static int bulletX;
    static int bulletY;
    static long[] scores = new long[7];
    static int bonusThreshold;
    static int bonusCount;
    static int scrollOffset;
    static int lastKey = -1;
    static int aimDx;
    static int aimDy;
    static int aimScale;
    static int difficulty = 1;
    static int startX;
    static int startY;
    static int bonusMultiplier = 0;
    public static GameFlow font;
    public static int[] dataOffsets;
    static Graphics canvasGraphics;
    static short[] mapData;
    static byte[] audioBuffer;
    static int[] pathDistances;
    static int lastAction;
    static int extraSpeed;
    static int rotationAngle;
    static int[] cumulativeOffsets = new int[5];
    static int comboTimer;
    static int savedScroll;
    static int baseScroll;
    static int gaugeMax;
    static int bonusCheck;
    static int lanes;
    static int difficultyStep;
    static int explosionFrames;
    static int penaltyCount;
    static int bonusCount3;
    static int dirtyFlags;
    static Player[] audioPlayers = null;
    static byte[][] midiData;
    static int currentSfx;
    static int currentMusic;
    static int lastMenuIndex = -1;
    static byte[] offsetTable;
    static int entryCount = 0;
    static DataInputStream dataStream;
    static DataInputStream dataStream2;
    static DataInputStream auxStream;
    static short[] layoutCoords;
    public static String[] labels;
    public static int currentMenu;

    static final int drawWrappedText(String text, int x, int y, int flags, int spacing) {
        int maxWidth;
        if ((flags & 1) != 0) {
            // Centered text gets twice the distance to x less a 5-pixel margin, capped at the
            // screen width: x = 120 gives 230.
            if ((maxWidth = x - 5 << 1) > 240) {
                maxWidth = 240;
            }
        } else if ((flags & 8) != 0) {
            maxWidth = x;
        } else {
            maxWidth = 240 - x;
        }
        if ((flags & 32) != 0) {
            y -= 12;
        }
        int length = text.length();
        int firstIndex = 0;
        int lastIndex = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        // Lines above the top are measured but not drawn; drawing stops once y passes 320. The
        // returned y is where the next line would go.
        for (int index = 0; index < length && y <= 320; index++) {
            int breakLine = 0;
            char ch = text.charAt(index);
            // word separators: measure the following word to decide on a line break
            if (labels[103].charAt(0) == ch || labels[104].charAt(0) == ch || labels[273].charAt(0) == ch) {
                if (y > 0) {
                    int next = index + 1;
                    font.measureGlyph(ch - 32);
                    wordWidth = GameFlow.glyphWidth;
                    while (next < length && labels[103].charAt(0) != text.charAt(next) && labels[104].charAt(0) != text.charAt(next) && labels[273].charAt(0) != text.charAt(next)) {
                        int glyph = text.charAt(next) - 32;
                        font.measureGlyph(glyph);
                        wordWidth += GameFlow.glyphWidth + spacing;
                        next++;
                    }
                }
                // The separator in labels[273] always ends the line.
                if (lineWidth + wordWidth >= maxWidth || labels[273].charAt(0) == ch) {
                    breakLine = 1;
                }
            }
            if (breakLine != 0 || index == length - 1) {
                if (index == length - 1) {
                    font.measureGlyph(ch - 32);
                    lineWidth += GameFlow.glyphWidth;
                }
                int lineX;
                if ((flags & 1) != 0) {
                    lineX = x - (lineWidth >> 1);
                } else if ((flags & 8) != 0) {
                    lineX = x - lineWidth;
                } else {
                    lineX = x;
                }
                if (y > 0) {
                    for (int m = firstIndex; m <= lastIndex; m++) {
                        lineX += drawGlyph(text.charAt(m), lineX, y, spacing);
                    }
                }
                y += 14;
                if (currentMenu == 82) {
                    y += 4;
                }
                lastIndex = firstIndex = lastIndex + 1;
                lineWidth = 0;
            } else {
                int glyph = text.charAt(index) - 32;
                font.measureGlyph(glyph);
                int w;
                lineWidth = (w = lineWidth + GameFlow.glyphWidth) + spacing;
                lastIndex++;
            }
        }
        return y;
    }

    static final int drawMappedText(String text, String map, int x, int y, int flags, int spacing, boolean useUpper) {
        int length = text.length();
        StringBuffer buffer = new StringBuffer(text);
        int i = 0;
        int base = useUpper ? 48 : 32;
        do {
            // text must not be empty: the loop reads index 0 before it checks the length. Each
            // character maps through map at its offset from base.
            buffer.setCharAt(i, map.charAt(buffer.charAt(i) - base));
        } while (++i < length);
        return drawWrappedText(buffer.toString(), x, y, flags, spacing);
    }

    static final int drawGlyph(char ch, int x, int y, int gap) {
        int index = ch - 32;
        font.measureGlyph(index);
        if (font.glyphImages[index] == null) {
            font.loadGlyph(index);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; glyph images load on first use.
        canvasGraphics.drawImage(font.glyphImages[index], x, y, 20);
        return GameFlow.glyphWidth + gap;
    }

    static final void loadSound(int index) {
        try {
            if (index >= 0) {
                // Music index must be at least 12, since slot 12 is the single music player and
                // midiData starts at track 12.
                ByteArrayInputStream stream = new ByteArrayInputStream(midiData[index - 12]);
                audioPlayers[12] = Manager.createPlayer(stream, "audio/midi");
                audioPlayers[12].realize();
            } else {
                // A negative index loads the whole sound chunk: an entry table, then each entry's
                // bytes in order.
                seekCommon(4);
                entryCount = dataStream.readUnsignedShort();
                offsetTable = new byte[entryCount * 4];
                dataStream.readFully(offsetTable, 0, entryCount * 4);
                if (audioPlayers == null) {
                    audioPlayers = new Player[13];
                }
                if (midiData == null) {
                    // midiData is sized only once, so a later reload with a different entry count
                    // keeps the old array.
                    midiData = new byte[entryCount - 12][];
                }
                // the first 12 entries are wav effects, the rest are midi tracks
                for (int i = 0; i < entryCount; i++) {
                    byte[] data = new byte[entrySize(i)];
                    dataStream.readFully(data);
                    if (i >= 12) {
                        midiData[i - 12] = data;
                    } else {
                        try {
                            ByteArrayInputStream stream = new ByteArrayInputStream(data);
                            audioPlayers[i] = Manager.createPlayer(stream, "audio/x-wav");
                            audioPlayers[i].realize();
                        } catch (Exception e) {
                            // A wav that fails to realize leaves its slot null, and playSound then
                            // skips starting it.
                            audioPlayers[i] = null;
                            e.printStackTrace();
                        }
                    }
                }
                currentMusic = -1;
                closeReader();
                collectGarbage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call with a new track only records it, and music is loaded at that point; a later
     * call with the same track starts it. lastMenuIndex holds the pending track until a start
     * clears it.
     */
    static final void playSound(int track) {
        if (!soundEnabled) {
            return;
        }
        if (track >= 12) {
            if (track != currentMusic && audioPlayers[12] != null) {
                stopSound(12);
            }
            if (track != currentMusic) {
                loadSound(track);
                currentMusic = track;
                lastMenuIndex = track;
                return;
            } else if (audioPlayers[12].getState() != 400) {
                audioPlayers[12].setLoopCount(track == 12 && currentMenu != 1 ? -1 : 1);
            }
            track = 12;
        } else if (track != currentSfx) {
            stopSound(currentSfx);
            System.out.print(new StringBuffer().append("stop wav ").append(currentSfx).append(" play ").append(track).toString());
            currentSfx = track;
            lastMenuIndex = track;
            return;
        }
        try {
            System.out.print(new StringBuffer().append("starting ").append(track).append(" ").append(audioPlayers[track].getState()).toString());
            // 300 is Player.PREFETCHED; deallocate drops such a wav back to REALIZED before it is
            // started again.
            if (track < 12 && audioPlayers[track].getState() == 300) {
                audioPlayers[track].deallocate();
            }
            if (audioPlayers != null && audioPlayers.length > track && audioPlayers[track] != null) {
                audioPlayers[track].start();
            }
            lastMenuIndex = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final void stopSound(int index) {
        if (index < 0) {
            return;
        }
        try {
            if (index >= 12) {
                if (audioPlayers[12] != null) {
                    // A closed player cannot be reused, so music needs loadSound again; setting
                    // currentMusic to 0 ensures the next playSound of a music track counts as a
                    // change.
                    audioPlayers[12].close();
                }
                currentMusic = 0;
            } else {
                audioPlayers[index].deallocate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final void loadProgress() {
        byte[] data = new byte[1482];
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("Zuma_flag", true)).getNumRecords() == 0) {
                return;
            }
            store.getRecord(1, data, 0);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If reading throws, the zero-filled buffer is still decoded, so every field here becomes
        // zero. With no record yet, the return above leaves all fields unchanged.
        running = data[2] > 0;
        cursorPos = data[3];
        bonusMultiplier = readInt32(data, 6);
        achievementBits = readInt32(data, 10);
        for (int row = 0; row < 36; row++) {
            for (int col = 0; col < 3; col++) {
                // Each of the 36 rows holds 3 pairs of ints, 24 bytes per row and 8 per pair; row
                // 1, col 2 starts at 38 + 24 + 16 = 78, and the last pair ends at byte 902.
                int offset = 38 + (row * 3 << 3) + (col << 3);
                bestScores[row][col] = readInt32(data, offset);
                bestScores[row][col + 3] = readInt32(data, offset + 4);
            }
        }
        for (int i = 0; i < scoreTable.length; i++) {
            // scoreTable starts right after the best scores; it must have at most 144 entries, or
            // it runs into the int at 1478.
            scoreTable[i] = readInt32(data, 902 + (i << 2));
        }
        scores[2] = readInt32(data, 1478);
    }

    static final void saveProgress() {
        byte[] data;
        (data = new byte[1482])[2] = (byte)(running ? 1 : 0);
        data[3] = (byte)(cursorPos & 255);
        writeInt32(bonusMultiplier, data, 6);
        writeInt32(achievementBits, data, 10);
        for (int row = 0; row < 36; row++) {
            for (int col = 0; col < 3; col++) {
                int offset = 38 + (row * 3 << 3) + (col << 3);
                writeInt32(bestScores[row][col], data, offset);
                writeInt32(bestScores[row][col + 3], data, offset + 4);
            }
        }
        for (int i = 0; i < scoreTable.length; i++) {
            writeInt32(scoreTable[i], data, 902 + (i << 2));
        }
        writeInt32((int)scores[2], data, 1478);
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("Zuma_flag", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, 1482);
            } else {
                store.setRecord(1, data, 0, 1482);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final void seekCommon(int index) {
        try {
            // Opens a new stream at the chunk start each time; the caller must end with
            // closeReader.
            dataStream = new DataInputStream("/common.bin".getClass().getResourceAsStream("/common.bin"));
            dataStream.skip(dataOffsets[index]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns only the bytes up to the next offset, so index may be 0 to 3 with five offsets.
     */
    static final DataInputStream readCommonChunk(int index) {
        DataInputStream stream = new DataInputStream("/common.bin".getClass().getResourceAsStream("/common.bin"));
        try {
            stream.skip(dataOffsets[index]);
            byte[] bytes = new byte[dataOffsets[index + 1] - dataOffsets[index]];
            stream.readFully(bytes);
            stream = new DataInputStream(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }

    static final void seekEntry(int index) throws Exception {
        // The table holds end offsets of each entry, counted from just after the table, so entry i
        // starts where entry i - 1 ends.
        entryCount = dataStream.readUnsignedShort();
        offsetTable = new byte[entryCount * 4];
        dataStream.readFully(offsetTable, 0, entryCount * 4);
        int offset = 0;
        if (index > 0) {
            offset = readInt32(offsetTable, (index - 1) * 4);
        }
        dataStream.skip(offset);
    }

    static final void closeReader() throws Exception {
        dataStream.close();
        offsetTable = null;
    }

    static final Image loadSpriteImage(int index) {
        Image image = loadResource(index).getImage(0, 0);
        collectGarbage();
        return image;
    }

    static final void loadTrack() {
        try {
            // The shared stream is rewound and reused for each level rather than reopened.
            auxStream.reset();
            dataStream = auxStream;
            seekEntry(currentRow);
            int count;
            mapData = new short[count = dataStream.readUnsignedShort()];
            audioBuffer = new byte[count];
            pathDistances = new int[count];
            int x = dataStream.read() & 255;
            int y = dataStream.read() & 255;
            int flag = dataStream.read();
            int altX = -1;
            int altY = -1;
            if (flag > 0) {
                altX = dataStream.read() & 255;
                altY = dataStream.read() & 255;
                lastAction = dataStream.readShort();
            }
            // Points are packed as x << 8 | y, so both must lie in 0..255.
            mapData[0] = (short)((x << 8) + y);
            audioBuffer[0] = 0;
            int index = 1;
            int counter = 0;
            // run-length encoded steps: high nibble is the repeat count, low 3 bits the direction
            do {
                int code;
                // A count of 0 still makes one step, because the loop includes runLength.
                int runLength = (code = dataStream.read()) >> 4 & 15;
                for (int rep = 0; rep <= runLength; rep++) {
                    int dir = code & 15;
                    // At step lastAction the path jumps to the alternate point, and this uses up
                    // one step of the current run.
                    if (flag > 0 && index == lastAction) {
                        x = altX;
                        y = altY;
                        mapData[index] = (short)((x << 8) + y);
                        audioBuffer[index] = 0;
                        index++;
                    } else {
                        // Bit 3 of the code is kept per point; directions 0 to 7 go clockwise from
                        // straight up.
                        audioBuffer[index] = (byte)(dir >> 3);
                        int move;
                        if ((move = dir & 7) == 0) {
                            y--;
                        }
                        if (move == 1) {
                            x++;
                            y--;
                        }
                        if (move == 2) {
                            x++;
                        }
                        if (move == 3) {
                            x++;
                            y++;
                        }
                        if (move == 4) {
                            y++;
                        }
                        if (move == 5) {
                            x--;
                            y++;
                        }
                        if (move == 6) {
                            x--;
                        }
                        if (move == 7) {
                            x--;
                            y--;
                        }
                        mapData[index] = (short)((x << 8) + y);
                        index++;
                    }
                }
            } while (index < count);
            // renderScene walks back from this point in steps of 8 to place decorations.
            explosionFrames = count - 34;
            computeTrackDistances();
            closeReader();
        } catch (Exception e) {
            System.out.print("load track error");
        }
    }

    static final void computeTrackDistances() {
        int dist = 0;
        pathDistances[0] = 0;
        int length = pathDistances.length;
        for (int i = 1; i < length; i++) {
            // diagonal steps count as sqrt(2) * 256
            if ((mapData[i] & 65280) != (mapData[i - 1] & 65280) && (mapData[i] & 255) != (mapData[i - 1] & 255)) {
                // 362 is about 256 times 1.414; points (0,0), (0,1), (1,2) get distances 0, 256,
                // 618.
                dist += 362;
            } else {
                dist += 256;
            }
            pathDistances[i] = dist;
        }
    }

    static final void loadLayers() {
        try {
            seekCommon(2);
            int count;
            panels = new Panel[count = dataStream.readUnsignedByte()];
            for (int i = 0; i < count; i++) {
                panels[i] = new Panel();
                panels[i].read(dataStream);
                // Panels 3, 4 and 6 always start locked.
                if (i == 3 || i == 6 || i == 4) {
                    panels[i].locked = true;
                }
            }
            closeReader();
            collectGarbage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final int entrySize(int index) {
        int start = 0;
        if (index > 0) {
            start = readInt32(offsetTable, (index - 1) * 4);
        }
        // Entries are stored back to back; with end offsets [100, 250], entry 1 is 150 bytes.
        return readInt32(offsetTable, index * 4) - start;
    }

    static final int readInt32(byte[] data, int offset) {
        // Big-endian: bytes 00 00 01 02 give 258. writeInt32 is the exact inverse.
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    static final void writeInt32(int value, byte[] data, int offset) {
        data[offset] = (byte)(value >>> 24 & 255);
        data[offset + 1] = (byte)(value >>> 16 & 255);
        data[offset + 2] = (byte)(value >>> 8 & 255);
        data[offset + 3] = (byte)(value & 255);
    }

    public static final void renderScene(int mode) {
        try {
            if (cursorIndex2 >= 0) {
                bgImageIndex = 496;
            }
            // Mode 0 creates the 240x294 back buffer, and mode 1 paints the background image into
            // it, so mode 0 must run first.
            if (mode == 0) {
                long freeBefore = Runtime.getRuntime().freeMemory() / 1024L;
                System.out.println(new StringBuffer().append("before create background1 is ").append(freeBefore).toString());
                titleImage = Image.createImage(240, 294);
                screenGraphics = titleImage.getGraphics();
                long freeAfter = Runtime.getRuntime().freeMemory() / 1024L;
                System.out.println(new StringBuffer().append("before create back buffer is ").append(freeAfter).toString());
            } else if (mode == 1) {
                System.out.print("create bg buffer");
                screenGraphics.setClip(0, 0, 240, 294);
                StringBuffer buffer = new StringBuffer(new StringBuffer().append("/").append(labels[bgImageIndex]).toString());
                screenGraphics.drawImage(Image.createImage(buffer.toString()), 0, 0, 20);
                dirtyFlags = 4;
            } else {
                dirtyFlags = 95;
                if (bonusCount3 == 0) {
                    Graphics previousGraphics = canvasGraphics;
                    canvasGraphics = screenGraphics;
                    // Decorations are drawn into the background buffer by swapping canvasGraphics
                    // for the duration.
                    int baseX = 25 + currentRow / 6 * 3;
                    Sprite lc = Sprite.spawnOfType(3, baseX, 0);
                    for (int pointIndex = explosionFrames; pointIndex >= 1; pointIndex -= 8) {
                        lc.setAction(baseX + Sprite.randomBelow(3), 0);
                        lc.posX = (mapData[pointIndex] & 65280) >> 8;
                        lc.posY = (mapData[pointIndex] & 255) - 16;
                        lc.draw();
                    }
                    canvasGraphics = previousGraphics;
                }
            }
            collectGarbage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final void collectGarbage() {
        // The pause gives the collector time to run before the next large allocation.
        System.gc();
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
    }

    private static void loadScene() {
        try {
            dataStream2.reset();
            dataStream = dataStream2;
            seekEntry(currentRow);
            int temp = 0;
            // Fields must be read in exactly the order stored in the record; the stored value is
            // scaled by 4.
            gaugeMax = dataStream.readUnsignedShort() << 2;
            lanes = dataStream.readUnsignedByte();
            extraSpeed = dataStream.readUnsignedByte();
            difficultyStep = dataStream.read() & 255;
            delay = (dataStream.read() & 255) * 10;
            int s0 = dataStream.readInt();
            int s1 = dataStream.readInt();
            int s2 = dataStream.readInt();
            int s3 = dataStream.readInt();
            cumulativeTable[0] = (byte)(s0 & 255);
            // Running sums of the per-type byte counts, stored in bytes, so any sum above 127
            // reads back as negative.
            cumulativeTable[1] = (byte)((s0 >> 8 & 255) + cumulativeTable[0]);
            cumulativeTable[2] = (byte)((s0 >> 16 & 255) + cumulativeTable[1]);
            cumulativeTable[3] = (byte)((s0 >> 24 & 255) + cumulativeTable[2]);
            cumulativeTable[4] = (byte)((s1 & 255) + cumulativeTable[3]);
            cumulativeTable[5] = (byte)((s1 >> 8 & 255) + cumulativeTable[4]);
            cumulativeTable[6] = (byte)((s1 >> 16 & 255) + cumulativeTable[5]);
            cumulativeTable[7] = (byte)((s1 >> 24 & 255) + cumulativeTable[6]);
            cumulativeTable[8] = (byte)((s2 & 255) + cumulativeTable[7]);
            cumulativeTable[9] = (byte)((s2 >> 8 & 255) + cumulativeTable[8]);
            // Entries 10 to 12 repeat entry 9, so those three types have a zero share.
            cumulativeTable[10] = cumulativeTable[9];
            cumulativeTable[11] = cumulativeTable[9];
            cumulativeTable[12] = cumulativeTable[11];
            cumulativeTable[13] = (byte)((s2 >> 16 & 255) + cumulativeTable[12]);
            cumulativeTable[14] = (byte)((s2 >> 24 & 255) + cumulativeTable[13]);
            cumulativeTable[15] = (byte)((s3 & 255) + cumulativeTable[14]);
            if (cursorIndex2 >= 0) {
                bonusThreshold = 0;
                lanes = 1;
            } else if (levelIndex < 0) {
                if ((flags & 2) != 0) {
                    bonusThreshold = 50;
                    bonusCheck = 0;
                    lanes = 3;
                }
            } else if (levelIndex >= 0 && levelIndex < 5) {
                lanes = 3 + bubblesRemaining;
            } else {
                bonusThreshold = 0;
            }
            comboTimer = dataStream.readInt();
            int shift;
            if ((shift = cursorIndex2 < 0 && levelIndex < 0 ? difficulty : 0) > 0) {
                // The shift binds as 1 << (5 + shift): difficulty 1 adds 64, difficulty 2 adds
                // 128.
                comboTimer += 1 << 8 + shift - 3;
            }
            rotationAngle = (dataStream.read() & 255) * 10;
            int packed = dataStream.readInt();
            cumulativeOffsets[0] = packed & 255;
            cumulativeOffsets[1] = (packed >> 8 & 255) + cumulativeOffsets[0];
            cumulativeOffsets[2] = (packed >> 16 & 255) + cumulativeOffsets[1];
            cumulativeOffsets[3] = (packed >> 24 & 255) + cumulativeOffsets[2];
            cumulativeOffsets[4] = dataStream.read() + cumulativeOffsets[3];
            // One byte of the record is read and discarded to keep later fields in step.
            dataStream.read();
            penaltyCount = (dataStream.read() & 255) * 10;
            bonusCount3 = dataStream.read() & 255;
            if (levelIndex >= 0 && levelIndex < 5) {
                // This overrides the value read above; with bubblesRemaining 0 it gives 256 + 32 =
                // 288.
                comboTimer = 256 + (1 << 8 + bubblesRemaining - 3);
            }
            // cursorPos 2 takes precedence over both adjustments, since it comes last.
            if (cursorPos == 2) {
                comboTimer = 128;
            }
            savedScroll = comboTimer;
            baseScroll = comboTimer;
            startX = dataStream.read() & 255;
            startY = startX + 37;
            bgImageIndex = dataStream.readShort();
            closeReader();
        } catch (Exception e) {
            System.out.print("load scene error");
        }
    }

    public static final void scaleTrackPoints() {
        Panel panel;
        layoutCoords = new short[(panel = panels[1]).points.length];
        for (int i = panel.points.length - 1; i >= 0; i--) {
            layoutCoords[i] = panel.points[i];
        }
        // turn the right/bottom coordinates of each rectangle into width/height
        for (int i = (panel.points.length >> 2) - 1; i >= 0; i--) {
            // Each rectangle is stored as left, top, right, bottom; (10, 20, 50, 60) becomes (10,
            // 20, 40, 40).
            layoutCoords[(i << 2) + 3] -= layoutCoords[(i << 2) + 1];
            layoutCoords[(i << 2) + 2] -= layoutCoords[i << 2];
        }
        // The source points are released, so this may run only once per loaded panel set.
        panel.points = null;
    }

    public static final void loadFont() {
        try {
            font = new GameFlow();
            font.loadFile("/fonts.gli");
            font.setSpacing(60);
            collectGarbage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void loadOffsets() {
        try {
            dataOffsets = new int[5];
            dataStream = new DataInputStream("/common.bin".getClass().getResourceAsStream("/common.bin"));
            // The file opens with five ints giving the byte offsets of its chunks.
            for (int i = 0; i < 5; i++) {
                dataOffsets[i] = dataStream.readInt();
            }
            closeReader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final short readBigEndianShort(byte[] data, int offset) {
        // Big-endian: bytes 01 02 give 258.
        return (short)((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }
}

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// J2ME MIDP canvas that runs the whole game.
//
// The class holds almost everything as static fields, which is normal for
// a small midlet where only one screen object exists at a time. The menu
// is data driven: each menu owns a list of (condition, action) pairs, and
// if a condition matches, its action jumps to another menu or changes
// a value.


public final class GameCanvas extends Canvas implements Runnable {

    // Title image, released once loading is done.
    static Image titleImage;
    static int auxCounter;
    static Graphics screenGraphics;

    // Text origin set by the draw commands.
    static int offsetX;
    static int cursorX;
    static int cursorY;
    static int savedCursorY;

    // Menu to return to after a sub screen.
    static int lives;

    // 1 means hiscores reachable, 2 means helpscreen then hiscores.
    static int flags;
    static boolean sceneKept;

    // Help page index, or -1.
    static int cursorIndex2 = -1;

    // Challenge id currently being played, or -1 for normal mode.
    static int levelIndex = -1;
    static int bonusCounter;
    static final int[] delays = {5, 5, 5, 300, 400, 500, 8, 9, 10, 60, 50, 40, 70, 100, 300, 1, 1, 1, 1};
    static int elapsedTicks;

    // Two challenge ids picked for the twin challenge.
    static int[] choices = new int[2];
    static int bonusPoints;

    // Achievement bitmask, 5 bits per branch.
    static int achievementBits = 0;

    static final int[] animFrames = {0, 1, 3, 1, 2, 2, 2, 2, 3, 2, 4, 4, 1, 3, 4, 5, 5, 5};
    static final int[] colOffsets = {0, 0, 1, 3, 0, 2, 1, 3, 2, 2, 0, 2, 2, 1, 3, 0, 1, 2};
    static int cursorPos;
    static Sprite[] extraSprites = new Sprite[3];

    // Loading step counter, also used for the progress bar.
    static int loadCounter;
    static int[][] routeTable;
    static int[] scoreTable;
    static byte pendingByte;
    static byte speedScale = 1;
    static boolean soundEnabled;
    static int coins;
    static int bestTime;
    static int currentRow;
    static int timeLimit;
    static byte[] cumulativeTable = new byte[16];
    static int idleTicks;

    // Panels loaded for the menu screens.
    static Panel[] panels;
    static int scrollOffset;
    static Sprite firstRival;
    static Sprite secondRival;
    static Sprite leftCursor;
    static long[] timestamps = new long[7];
    static int eventIndex;
    static int eventParam;

    // Timestamp (ms) of when the current stage started.
    static long startTime;
    static boolean firePressed = false;
    static int difficulty = 1;
    static int selectedItem;
    static int bonusMultiplier = 0;
    public static int bonusCount2 = 0;

    public static Image helpImage;
    public static Image buttonImage;
    public static Sprite gameOverSprite;
    public static Sprite menuButtonD;
    public static Sprite loseSprite;

    static Graphics canvasGraphics;
    static long frameCount;
    static int extraStage;
    static int dirtyFlags;
    static int currentMusic;
    static DataInputStream dataStream2;
    static DataInputStream auxStream;

    // Screens: item tables, per-item layouts, draw command types and data.
    public static short[][] frameTable;
    public static short[][][] frameLayouts;
    public static byte[][] commandTypes;
    public static byte[][][] commandData;
    public static short[] menuEntries;
    public static byte[][] hotspotTable;
    public static int[] colorTable;
    public static short[] hotspotX;
    public static short[] linkTable;
    public static Sprite cursor;
    public static String[] labels;

    public static int menuFlag;
    // The current and previous menu ids.
    public static int currentMenu;
    public static int previousMenu;
    public static int cursorIndex = -1;
    public static int[] progressValues;
    public static int pendingCode;
    public static boolean bonusUnlocked = false;


    // Runs the conditions of the current menu and moves its cursor.
    public final void updateScene() {
        // menuFlag counts frames since the last loadScene, which sets it to -1, so the first
        // update after a switch sees 0.
        menuFlag++;

        // This menu's conditions as byte pairs: a condition index, then an action index. Each
        // index is doubled to reach a (kind, value) pair in hotspotX or linkTable. For example,
        // bytes {3, 7} test hotspotX[6..7] and run linkTable[14..15].
        byte[] bytes = hotspotTable[currentMenu];
        int l = bytes.length;
        for (int i = 0; i < l; i += 2) {
            int ii = bytes[i] << 1;
            // The first matching condition wins and returns at once, so the cursor does not move
            // on that frame.
            if (evaluateCondition(hotspotX[ii], hotspotX[ii + 1])) {
                int new_i = bytes[i + 1] << 1;
                handleAction(linkTable[new_i], linkTable[new_i + 1]);
                return;
            }
        }
        // menuEntries holds two shorts per menu. The second is the frameTable index of the menu's
        // item list; -1 means the menu has no selectable items.
        short index = menuEntries[(currentMenu << 1) + 1];
        if (index != -1) {

            short[] menuItem = frameTable[index];
            short[][] commnads = frameLayouts[index];
            int sizeOfCommands = commnads.length;

            int oldCursorIndex = cursorIndex;
            int step = 0;
            // menuItem[4] is the cursor's row within the visible rows; menuItem[3] is the row
            // count it is clamped to.
            int oldOffsetY = menuItem[4];

            if (isKeyPressed(4098)) {
                if (cursorIndex + 1 < sizeOfCommands
                        && commnads[cursorIndex + 1][0] == 1) {
                    cursorIndex++;
                    int moved = 0;

                    // The visible row stops at menuItem[3] - 1, so moving further down scrolls the
                    // list instead.
                    if (oldOffsetY != menuItem[3] - 1)
                        oldOffsetY++;
                } else {
                    // wrap to the first enabled element
                    cursorIndex = 0;
                    oldOffsetY = 0;
                    // Needs at least one entry whose flag [0] is 1, or the index runs past the
                    // end.
                    while (commnads[cursorIndex][0] == 0) {
                        cursorIndex++;
                    }
                }
            } else if (isKeyPressed(65)) {
                if (cursorIndex - 1 >= 0
                        && commnads[cursorIndex - 1][0] == 1) {
                    cursorIndex--;
                    int moved = 0;

                    if (oldOffsetY > 0) {
                        oldOffsetY--;
                    }
                } else {
                    // wrap to the last enabled element
                    cursorIndex = sizeOfCommands - 1;
                    oldOffsetY = menuItem[3] - 1;
                    for (int i = sizeOfCommands - 1; i >= 0; i--) {
                        if (commnads[cursorIndex][0] == 0) {
                            cursorIndex--;
                            if (oldOffsetY > cursorIndex) {
                                oldOffsetY--;
                            }
                        }
                    }
                }
            }
            // The row is written back only when the cursor actually moved.
            if (oldCursorIndex != cursorIndex) {
                menuItem[4] = (short) oldOffsetY;
            }
            // Selection runs the item's action only when its action index [2] is zero or more. The
            // index is doubled like the condition indices.
            if ((isKeyPressed(0x80200) || isKeyPressed(131072))
                    && commnads[cursorIndex][2] >= 0) {
                handleAction(linkTable[commnads[cursorIndex][2] << 1],
                        linkTable[(commnads[cursorIndex][2] << 1) + 1]);
            }

            if (anyKeyPressed()) {
                advanceCombo(2);
            }
        }

    }

    // Switches to a menu and prepares its items.
    public static final void loadScene(int sceneId) {
        cursorY = 100;
        // Looked up from sceneId before currentMenu changes below.
        short index = menuEntries[(sceneId << 1) + 1];
        int hh;
        if (sceneId >= 62 && sceneId <= 66) {
            hh = 0;
            // Challenge menus 62..66 have three branches. Branch i of scene s is done when bit i*5
            // + (s - 62) is set; for example, scene 64 branch 1 is bit 7. Done branches are
            // enabled, and so is the entry at the done count, so two done branches also open entry
            // 2.
            for (int i = 0; i < 3; i++) {
                if ((achievementBits >>> i * 5 >>> sceneId - 62 & 1) == 1) {
                    hh++;
                    frameLayouts[index][i][0] = 1;
                } else {
                    frameLayouts[index][i][0] = 0;
                }

            }

            // unlock the next branch
            if (hh < 3) {
                hh++;
                frameLayouts[index][hh - 1][0] = 1;
            }
        }


        if (sceneId == 32 && currentMenu == 18) {
            bonusUnlocked = true;
        }
        if (sceneId == 18) {
            // Entering 18 turns startTime into elapsed ms; handleAction case 0 turns it back with
            // now - elapsed, so time spent there is not counted. For example, a start at 10000 and
            // entry at 25000 store 15000; leaving at 40000 sets startTime to 25000.
            startTime = (System.currentTimeMillis() - startTime);
        } else if (sceneId == 3) {
            System.out.println("missionState:   " + bonusMultiplier);
            // Every 5 points of bonusMultiplier raise speedScale by one, up to 6. speedScale is
            // the number of options that condition kind 6 cycles through.
            if (bonusMultiplier >= 25) {
                speedScale = 6;

                menuButtonD.setAction(7, 0);

                loseSprite.setAction(23, 0);
                if (bonusMultiplier == 25) {
                    loseSprite.setAction(18, 8);

                    // menuEntries[6] is the first short of menu 3 (3 << 1), the selected option
                    // plus 24. Only at an exact threshold does it jump to the current group, while
                    // the unlock animation (loseSprite action 14..18 with mode 8) plays.
                    menuEntries[6] = (short) (24 + coins);
                }
            } else if (bonusMultiplier >= 20) {
                speedScale = 5;

                menuButtonD.setAction(6, 0);

                loseSprite.setAction(22, 0);
                if (bonusMultiplier == 20) {
                    loseSprite.setAction(17, 8);

                    menuEntries[6] = (short) (24 + coins);
                }
            } else if (bonusMultiplier >= 15) {
                speedScale = 4;

                menuButtonD.setAction(5, 0);

                loseSprite.setAction(21, 0);
                if (bonusMultiplier == 15) {
                    loseSprite.setAction(16, 8);

                    menuEntries[6] = (short) (24 + coins);
                }
            } else if (bonusMultiplier >= 10) {
                speedScale = 3;

                menuButtonD.setAction(4, 0);

                loseSprite.setAction(20, 0);
                if (bonusMultiplier == 10) {
                    loseSprite.setAction(15, 8);

                    menuEntries[6] = (short) (24 + coins);
                }
            } else if (bonusMultiplier >= 5) {
                speedScale = 2;

                menuButtonD.setAction(3, 0);

                loseSprite.setAction(19, 0);
                if (bonusMultiplier == 5) {
                    loseSprite.setAction(14, 8);

                    menuEntries[6] = (short) (24 + coins);
                }
            } else {
                speedScale = 1;

                menuButtonD.setAction(2, 0);
                if (bonusMultiplier == 0) {
                    leftCursor = Sprite.spawnAt(6, 26 + coins, 0,
                            120, 320);
                }
            }
            // For example, 13 gives 2.
            bonusCount2 = bonusMultiplier / 6;

        } else if (sceneId == 11) {
            flags = 1;
        } else if (sceneId == 5) {
            // With no progress (bonusMultiplier 0), entry 0 is disabled and the cursor starts on
            // entry 1; otherwise entry 0 is enabled and selected.
            int cc = 1;
            if (bonusMultiplier != 0) {
                cc = 0;
            }
            frameLayouts[index][0][0] = (short) ((cc + 1) % 2);
            cursorIndex = cc;
            frameTable[index][0] = (short) cc;
            frameTable[index][4] = (short) cc;

        } else if (sceneId == 7) {
            pendingByte = 0;
            speedScale = 1;
            bonusMultiplier = 0;
        } else if (sceneId == 14) {
            // This is the number of unlocked stages in group coins, capped at 6. For example,
            // coins 1 and bonusMultiplier 8 give 8 - 6 + 1 = 3, so entries 0..2 are enabled and
            // the cursor starts on 2.
            pendingByte = (byte) (bonusMultiplier >= (coins + 1) * 6 ? 6
                    : bonusMultiplier - coins * 6 + 1);
            for (int i = frameLayouts[index].length - 1; i >= 0; i--) {
                // Stage label ids step by two per stage over all groups: 30 + (stage + 6 * group)
                // * 2, so group 2 stage 3 gives 60.
                frameLayouts[1][0 + i][1] = (short) (30 + (i + 6 * coins) * 2);
                if (i < pendingByte) {
                    frameLayouts[index][i][0] = 1;
                } else {
                    frameLayouts[index][i][0] = 0;
                }
            }
            cursorIndex = pendingByte - 1;
            frameTable[index][0] = (short) cursorIndex;
            frameTable[index][4] = (short) cursorIndex;
        } else if (sceneId >= 54 && sceneId <= 59) {
            coins = sceneId - 54;
            for (int i = frameLayouts[index].length - 1; i >= 0; i--) {
                // Same label formula as for scene 14, written into screen 3.
                frameLayouts[3][0 + i][1] = (short) (30 + i * 2 + 6 * coins * 2);
            }
        } else if (sceneId == 17) {
            cursorIndex2 = -1;
            if (cursorIndex2 >= 0) {
                coins = 2;
                bestTime = 3;
            }
            // currentRow is the routeTable row, six per group; progressValues[1] shows it 1-based.
            currentRow = (coins * 6 + bestTime);

            progressValues[1] = currentRow + 1;
            if (cursorIndex2 >= 0) {
                progressValues[1] = 0;
            }
            // The result is drawn on menu 17 as a label id in place of label 348, so it must stay
            // within the labels from 348 upward.
            timeLimit = 348 + Sprite.randomBelow(18);

        }


        // currentMenu is still the menu being left here, so sound 12 stops on leaving menu 61.
        if (currentMenu == 61) {
            stopSound(12);
        }

        if (sceneId == 18 && sceneId == currentMenu) {
            previousMenu = -1;
        } else {
            previousMenu = currentMenu;
        }
        currentMenu = sceneId;

        // Menus 0 and 2 switch silently; every other switch plays sound 4.
        if (currentMenu != 2 && currentMenu != 0) {
            playSound(4);
        }

        // Restarts the frame count. With the increment in updateScene, condition kind 0 with value
        // n first matches on frame n + 1 after the switch.
        menuFlag = -1;
    }

    // Entry point for running a specific menu action.
    public static final void handleAction(int kind, int code) {
        switch (kind) {
            case 0:
                cursorY = code;
                // Leaving menu 18 resumes play: the saved cursorY comes back, savedCursorY returns
                // to 100, and startTime becomes a timestamp again.
                if (currentMenu == 18) {
                    previousMenu = -1;
                    if (isKeyPressed(0x80200)) {
                        firePressed = true;
                    }
                    // 95 is 0x40 | 0x1f, the same bits case 1 sets when opening a sub screen.
                    dirtyFlags = 95;
                    cursorY = savedCursorY;
                    savedCursorY = 100;
                    startTime = (System.currentTimeMillis() - startTime);
                    return;
                }
                if (code == 19) {
                    if (isKeyPressed(0x80200)) {
                        firePressed = true;
                    }
                    handleExit();
                    return;
                }
                break;
            case 1:
                // bonusUnlocked is set only when 32 is entered from 18. The first code 11 on menus
                // 32..36 then goes back to 18 instead, and it does so once.
                if (currentMenu >= 32 && currentMenu <= 36) {
                    if (code == 11 && bonusUnlocked) {
                        bonusUnlocked = false;
                        code = 18;
                    }
                }

                if (code == 10 || code == 8 || code == 32) {

                    // Menus 10, 8 and 53 later read lives as their target, so any code they send
                    // is replaced by it.
                    lives = currentMenu;
                    dirtyFlags |= 0x40 | 0x1f;
                } else if (code == 3) {
                    if (currentMenu == 12) {
                        flags = 2;
                    } else if (currentMenu == 67) {
                        levelIndex = 5;
                        flags = 2;
                    }
                } else if (code >= 37 && code <= 40) {
                    if (pendingCode == 71) {
                        return;
                    }
                    cursorPos = (cursorIndex);
                } else if (code == 15) {
                    if (currentMenu >= 37 && currentMenu <= 40) {
                        if (cursorIndex == 1) {
                            cursorPos = (0);
                        }
                    }

                } else if (code == 17) {
                    if (currentMenu == 7 || currentMenu == 11) {
                        // cursorPos 0 maps to 0 and k maps to 4 + k, so 2 gives 6.
                        cursorIndex2 = (cursorPos == 0 ? 0 : 5 + cursorPos - 1);
                        coins = 0;
                        bestTime = 0;
                        cursorPos = 0;
                        lives = currentMenu == 11 ? 11 : 3;
                    } else if (currentMenu == 29) {

                        if (bestTime == 0 && levelIndex < 0) {
                            code = 3;
                        }

                        if ((bonusCount2 & 0x40) == 0x40 && levelIndex < 0) {
                            loadCounter = 0;
                            if (coins == 6) {
                                code = 61;

                            } else {
                                code = 3;
                            }
                        }
                    } else if ((currentMenu != 11 || cursorIndex != 0)
                            && currentMenu >= 62 && currentMenu <= 66) {

                        // Opens a challenge and maps the selected branch to its stage.
                        levelIndex = currentMenu - 62;
                        bonusPoints = cursorIndex;
                        // animFrames and colOffsets hold 18 entries, three branches per challenge,
                        // giving group and stage. For example, challenge 2 branch 1 is index 7, so
                        // group 2 and stage 3.
                        coins = animFrames[levelIndex * 3 + bonusPoints];
                        bestTime = colOffsets[levelIndex * 3 + bonusPoints];
                        if (levelIndex != 3) {
                            flags = 2;
                        } else {
                            flags = 1;
                        }

                        if (levelIndex == 4) {
                            // The two picks are neighbours modulo 5, so 4 pairs with 0.
                            choices[0] = Sprite.randomBelow(5);
                            choices[1] = (choices[0] + 1) % 5;
                        }

                        bonusCounter = 0;

                        elapsedTicks = 0;
                        if (cursorPos != 0) {

                            cursorPos = (0);
                        }


                    }


                    loadCounter = 0;
                    // progressValues[0] is the divisor of the loading bar width.
                    progressValues[0] = 7 + panels.length;
                }
                if (currentMenu == 10 || currentMenu == 8 || currentMenu == 53) {
                    code = lives;
                    if (currentMenu == 53) {
                        resetGame();
                        cursorIndex2 = -1;
                    }
                } else if (currentMenu == 5) {

                    // A fresh game (bonusMultiplier 0) goes to 7 instead of 6. Menu 3's selection
                    // is reset to option 0.
                    if (code == 6) {

                        if (bonusMultiplier == 0) {
                            code = 7;

                        }
                        menuEntries[6] = 24;

                    }

                } else if (currentMenu == 3) {

                    gameOverSprite.setAction(0, 8);
                    // Leaving menu 3 with code 5 during a challenge (flags bit 2) goes to 12,
                    // ending challenge mode and clearing the bit.
                    if (code == 5) {
                        if ((flags & 2) != 0) {
                            code = 12;
                            levelIndex = -1;
                            flags &= ~2;
                        }
                    }
                } else if (currentMenu == 67) {
                    bonusPoints = cursorIndex;
                } else if (currentMenu == 30) {
                    // levelIndex 5 is set only on menu 67, so this returns there with a reset
                    // game.
                    if (levelIndex == 5) {
                        levelIndex = -1;
                        code = 67;
                        resetGame();
                    }
                } else if (currentMenu == 11 && code == 5) {
                    flags = 1;
                }

                loadScene(code);

                return;
            case 2:
                bestTime = cursorIndex;
                loadCounter = 0;
                progressValues[0] = 7 + panels.length;
                loadScene(code);
                return;
            case 3:
                // Load the stage selected in the stage menu.
                coins = currentMenu - 54;
                // coins comes from the menu id, so this action is meant for menus 54..59 only.
                bestTime = cursorIndex;

                currentRow = (coins * 6 + bestTime);
                progressValues[1] = currentRow + 1;

                // Each routeTable row has six values. The first three go to progressValues 14, 16
                // and 18, the last three to 13, 15 and 17.
                for (int k = 0; k < 3; k++) {
                    progressValues[14 + (k << 1)] = routeTable[currentRow][k];
                    progressValues[13 + (k << 1)] = routeTable[currentRow][k + 3];
                }
                loadScene(code);
                return;
            case 5:
                difficulty = cursorIndex;
                loadScene(code);
                return;
            case 6:

                resetGame();

                // After a challenge, goes back to that challenge's menu (62 + id) rather than
                // code.
                if (levelIndex >= 0) {
                    code = 62 + levelIndex;
                }
                levelIndex = -1;
                cursorIndex2 = -1;

                loadScene(code);
                return;
            case 7:
                renderScene(2);
                buildRoute();

                cursorY = code;
                playSound(14);
                return;
            case 8:
                resetGame();
                if (extraStage > 0) {
                    titleImage = null;
                }
                loadScene(code);

                return;
            case 9:
                // Toggle the sound setting.
                if (currentMenu == 2) {

                    // Entry 0 turns sound on. Label 210 or 212 is written into screens 4 and 2 so
                    // both show the same state; condition kind 4 keeps them in step too.
                    soundEnabled = (cursorIndex == 0);
                    int msg = (cursorIndex == 0) ? 210 : 212;

                    frameLayouts[4][1][1] = (short) msg;

                    frameLayouts[2][2][1] = (short) msg;

                    loadScene(code);
                    playSound(12);

                }


                break;
            case 10:
                return;
            default:
                break;
        }
    }

    // Runs the draw commands of one screen.
    public final void drawCommands(int command) {
        int l = commandTypes[command].length;
        for (int i = 0; i < l; i++) {
            byte[] b = commandData[command][i];
            switch (commandTypes[command][i]) {
                case 1:

                    // Arguments are big-endian shorts at the given byte offsets of the command's
                    // data.
                    canvasGraphics.drawLine((readBigEndianShort(b, 0)),
                            (readBigEndianShort(b, 2)),
                            (readBigEndianShort(b, 4)),
                            (readBigEndianShort(b, 6)));
                    break;
                case 3:

                    canvasGraphics.fillRect((readBigEndianShort(b, 0)),
                            (readBigEndianShort(b, 2)),
                            (readBigEndianShort(b, 4)),
                            (readBigEndianShort(b, 6)));
                    break;
                case 9: {
                    // Text line; some label ids are swapped depending on the mode.
                    short clipDo = (short) (readBigEndianShort(b, 0) & 0x7fff);
                    // clipDo set to -1 means the text was already drawn or is hidden; only ids of
                    // zero or more reach drawColoredText.
                    if (currentMenu == 18) {
                        if (clipDo == 157) {
                            if (levelIndex >= 0) {
                                clipDo = (short) (366 + levelIndex);
                            } else if (cursorIndex2 >= 0) {
                                clipDo = 182;
                            } else {
                                // Labels come in pairs, so the choice selects label 157 + 2 *
                                // cursorPos; for example, 2 gives 161.
                                short cc = (short) (clipDo
                                        + (cursorPos << 1));
                                drawOutlinedText(
                                        menuLabels[266]
                                                + menuLabels[104]
                                                + menuLabels[cc],
                                        (readBigEndianShort(b, 2)),
                                        (readBigEndianShort(b, 4)),
                                        (readBigEndianShort(b, 6)),
                                        -1);
                                clipDo = -1;
                            }
                        }
                        if (clipDo == 267) {
                            if (levelIndex >= 0) {
                                clipDo = -1;
                                if (levelIndex == 1) {
                                    clipDo = 371;
                                }
                                if (levelIndex == 2) {
                                    clipDo = 372;
                                }
                            } else if (cursorIndex2 >= 0) {

                                clipDo = -1;
                            } else {
                                short cc = (short) (clipDo
                                        + (difficulty << 1));
                                drawOutlinedText(
                                        menuLabels[265]
                                                + menuLabels[104]
                                                + menuLabels[cc],
                                        (readBigEndianShort(b, 2)),
                                        (readBigEndianShort(b, 4)),
                                        (readBigEndianShort(b, 6)),
                                        -1);
                                clipDo = -1;
                            }
                        }

                    } else if (currentMenu == 17) {
                        if (clipDo == 180) {
                            if (levelIndex >= 0) {

                                drawOutlinedText(
                                        menuLabels[181], 120,
                                        (readBigEndianShort(b, 4)), 17,
                                        -1);
                                clipDo = -1;
                            }
                            if (cursorIndex2 >= 0) {

                                drawOutlinedText(
                                        menuLabels[182], 120,
                                        (readBigEndianShort(b, 4)), 17,
                                        -1);
                                clipDo = -1;
                            }

                        } else if (clipDo == 348) {
                            if (levelIndex >= 0) {
                                clipDo = (short) (373 + levelIndex);

                            } else if (cursorIndex2 >= 0) {
                                clipDo = 338;
                            } else {
                                clipDo = (short) (timeLimit);
                            }

                        } else if (clipDo == 267) {
                            if (levelIndex < 0 && cursorIndex2 < 0) {
                                short cc = (short) (clipDo + (difficulty << 1));
                                drawOutlinedText(
                                        menuLabels[265]
                                                + menuLabels[104]
                                                + menuLabels[cc], 120,
                                        (readBigEndianShort(b, 4)),
                                        (readBigEndianShort(b, 6)),
                                        -1);
                            }
                            clipDo = -1;

                        } else if (clipDo == 157) {
                            if (cursorIndex2 >= 0) {
                                clipDo = -1;
                            } else if (levelIndex < 0) {
                                short cc = (short) (clipDo + (cursorPos << 1));
                                drawOutlinedText(
                                        menuLabels[266]
                                                + menuLabels[104]
                                                + menuLabels[cc], 120,
                                        (readBigEndianShort(b, 4)),
                                        (readBigEndianShort(b, 6)),
                                        -1);
                                clipDo = -1;
                            } else {
                                clipDo = (short) (levelIndex < 5 ? 366 + levelIndex : 135);
                                int m = (-1);
                                if (levelIndex == 1) {
                                    m = 371;
                                }
                                if (levelIndex == 2) {
                                    m = 372;
                                }
                                if (m > 0) {
                                    drawOutlinedText(
                                            menuLabels[m],
                                            (readBigEndianShort(b, 2)),
                                            (readBigEndianShort(b, 4) + 13),
                                            (readBigEndianShort(b, 6)),
                                            -1);
                                }
                            }
                        } else if (clipDo == 265) {
                            if (levelIndex >= 0 || cursorIndex2 >= 0) {
                                clipDo = -1;
                            }

                        } else if (clipDo == 201) {
                            if (levelIndex >= 0 || cursorIndex2 >= 0) {

                                clipDo = 116;
                            }

                        } else if (clipDo == 380 && cursorPos == 0) {
                            clipDo = -1;
                        }
                    } else if (currentMenu == 14 && levelIndex == 5) {
                        if (clipDo == 443) {
                            clipDo = 442;
                        }
                        if (clipDo == 444) {
                            // scoreTable holds 36 scores per branch and 6 per group. For example,
                            // branch 1, group 2, entry 3 gives 36 + 12 + 3 = 51.
                            drawMappedText(
                                    Integer.toString(scoreTable[bonusPoints * 6 * 6
                                            + coins * 6 + cursorIndex]),
                                    (labels[2]),
                                    (readBigEndianShort(b, 2)),
                                    (readBigEndianShort(b, 4)),
                                    (readBigEndianShort(b, 6)), -1,
                                    true);
                        }
                    } else if (clipDo == 194) {
                        if (currentMenu == 14) {
                            // Group names follow label 194, one per group.
                            clipDo = (short) (194 + coins);
                        } else {
                            clipDo = (short) (194 + currentMenu - 54);
                        }
                    }

                    if (currentMenu == 61) {
                        // scrolling credits
                        canvasGraphics.setClip(0, 32,
                                240,
                                262);
                        // After 20 frames the text scrolls up 2 px per frame, since (menuFlag -
                        // 20) << 1 gives 30 px at frame 35. The clip keeps it within y 32..293.
                        drawOutlinedText(menuLabels[clipDo],
                                (readBigEndianShort(b, 2)),
                                (readBigEndianShort(b, 4)) - (menuFlag < 20 ? 0 : menuFlag - 20 << 1),
                                (readBigEndianShort(b, 6)),
                                -1);
                        break;
                    }

                    if (clipDo >= 0) {
                        drawColoredText(menuLabels[clipDo],
                                (readBigEndianShort(b, 2)),
                                (readBigEndianShort(b, 4)),
                                (readBigEndianShort(b, 6)),
                                -1,
                                7290949);
                    }

                    break;
                }
                case 14:

                    updateCursor((readBigEndianShort(b, 0)),
                            (readBigEndianShort(b, 2)),
                            (readBigEndianShort(b, 4)),
                            (readBigEndianShort(b, 6)),
                            b[8]);

                    break;
                case 15:

                    drawCommands((readBigEndianShort(b, 0)));

                    break;
                case 16: {
                    // Blinking arrow, nudged by one pixel along its direction.
                    int offX = 0, offY = 0;
                    if (command == 4 || command == 40) {
                        int a = (readBigEndianShort(b, 0));
                        int c = (readBigEndianShort(b, 4));
                        // The nudge toggles every two frames, toward the third vertex; commands 4
                        // and 40 move along x, all others along y.
                        offX = (int) (frameCount >> 1 & 1L) * (a > c ? -1 : 1);
                    } else {
                        int a = (readBigEndianShort(b, 2));
                        int c = (readBigEndianShort(b, 6));
                        offY = (int) (frameCount >> 1 & 1L) * (a > c ? -1 : 1);
                    }

                    canvasGraphics.fillTriangle(
                            (readBigEndianShort(b, 0) + offX),
                            (readBigEndianShort(b, 2) + offY),
                            (readBigEndianShort(b, 4) + offX),
                            (readBigEndianShort(b, 6) + offY),
                            (readBigEndianShort(b, 8) + offX),
                            (readBigEndianShort(b, 10) + offY));

                    break;
                }
                case 17:

                    // The top bit is masked off, as for label ids.
                    offsetX = (short) ((readBigEndianShort(b, 0)) & 0x7fff);
                    cursorX = (short) ((readBigEndianShort(b, 2)) & 0x7fff);

                    break;
                case 18: {
                    // Loading progress bar.
                    int a = 0;
                    int ty = (readBigEndianShort(b, 3));
                    int tx = 0;
                    int docks = 0;
                    int length = 0;

                    // Resets the clip left by earlier commands, such as the credits clip.
                    canvasGraphics.setClip(0, 0, 240, 320);
                    if (progressValues[0] > 0) {
                        // Width scales 0..144 px; for example, 10 of 20 steps gives 72. A divisor
                        // of 0 leaves the bar empty.
                        length = loadCounter * 144 / progressValues[0];
                    }
                    canvasGraphics.drawRect(48, ty, 144, 10);
                    canvasGraphics.fillRect(48, ty, length, 10);

                    break;
                }
                case 19:

                    // b[0] is a signed byte, so only color indices 0..127 are reachable.
                    canvasGraphics.setColor(colorTable[b[0]]);

                    break;
                case 24: {
                    // Number taken from progressValues.
                    if ((currentMenu == 17 && cursorIndex2 >= 0)
                            || (currentMenu == 17 && levelIndex >= 0)) {
                        break;
                    }

                    int a = 0;
                    // b[0] selects the progressValues slot, so the shorts start at offset 1.
                    drawColoredText(
                            Integer.toString(progressValues[b[0]]),
                            (readBigEndianShort(b, 1)),
                            (readBigEndianShort(b, 3)),
                            (readBigEndianShort(b, 5)),
                            -1,
                            7290949);
                    break;
                }
                default:

                    break;
            }

        }
    }

    // Moves the menu cursor sprite to a new place and animation.
    static final void updateCursor(short x, short y, short panelIndex, short action, byte actionMode) {
        // The animation restarts only when panel or action changes, not every frame.
        if (cursor.panelIndex != panelIndex ||
                cursor.action != action) {
            cursor.panelIndex = panelIndex;
            cursor.panel = panels[cursor.panelIndex];

            cursor.setAction(action, actionMode);

            // Menu 28 replaces the given action with extraStage + 9.
            if (currentMenu == 28) {
                cursor.setAction(extraStage - 1 + 10, 0);
            }
        }
        if (cursor.x != x ||
                cursor.y != y) {
            cursor.x = x;
            cursor.y = y;
        }

        // On menu 3 the cursor is hidden while the unlock animation (loseSprite action 14..18)
        // runs.
        if (currentMenu != 3 || (currentMenu == 3 && (loseSprite.action < 14 || loseSprite.action >= 19))) {
            cursor.draw();
        }
    }


    // Evaluates one condition of a menu. A condition is a pair
    // (kind, value); when it matches, the linked action runs.
    public static final boolean evaluateCondition(int kind, int arg) {
        switch (kind) {
            case 0:
                // Matches on every frame after frame arg since the menu was loaded.
                if (menuFlag > arg) {
                    return true;
                }
                break;
            case 1:
                if (isKeyPressed(arg)) {
                    return true;
                }
                return false;
            case 2: {
                // One loading step per frame.
                long l = ((Runtime.getRuntime()).freeMemory() >> 10);
                System.out
                        .println(loadCounter + "is :"
                                + l);

                // Each call does the step for the current loadCounter and then advances it. Since
                // conditions run once per frame, loading takes one step per frame.
                if (loadCounter == 5) {
                    System.out.println("load sound");
                    loadSound(-1);
                }
                if (loadCounter == 6) {
                    dataStream2 = readCommonChunk(1);
                    auxStream = readCommonChunk(3);
                }

                if (loadCounter == 7) {
                    System.out.println("load interface");
                    helpImage = loadSpriteImage(494);
                }

                if (loadCounter == 8) {
                    loadSetup();
                }

                if (loadCounter == 11 || loadCounter == 16
                        || loadCounter == 12) {

                    // Steps 11, 12 and 16 load panels 2, 3 and 7, so panels must have more than 7
                    // entries.
                    panels[loadCounter - 9].load();
                    panels[loadCounter - 9].frames
                            .setup(Panel.layouts[loadCounter - 9]);
                }

                if (loadCounter == 10) {
                    buttonImage = loadSpriteImage(486);
                }
                // This is the only point where loading reports done; the title image is released
                // here.
                if (loadCounter == panels.length + 9) {
                    titleImage = null;
                    System.out.println("loadflag");
                    loadProgress();

                    return true;
                }

                loadStep();
                loadCounter++;

                return false;
            }
            case 3:
                if (isStageReady()) {
                    frameCount = 1L;
                    leftCursor = Sprite.spawnAt(3, 56, 8, 120, 155);
                    // sceneKept skips redrawing the scene before the route is built.
                    if (!sceneKept) {
                        renderScene(2);
                    }
                    buildRoute();
                    if (levelIndex == 4) {
                        firstRival.skin = Sprite.skinTable[choices[Sprite.randomBelow(2)]];
                        secondRival.skin = Sprite.skinTable[choices[Sprite.randomBelow(2)]];
                    }
                    cursorY = 21;
                    playSound(14);
                    return true;
                }
                break;

            case 4:
                // Toggles sound only while the cursor is on the sound entry (1 on menu 31, else
                // 2). This kind never returns true, so it never runs an action.
                if (isKeyPressed(arg) && cursorIndex == (currentMenu == 31 ? 1 : 2)) {
                    soundEnabled = !soundEnabled;
                    int msg = soundEnabled ? 210 : 212;
                    frameLayouts[4][1][1] = (short) msg;

                    frameLayouts[2][2][1] = (short) msg;

                    stopSound(currentMusic);
                }

                break;
            case 6:
                // Input is ignored while the unlock animation plays.
                if (loseSprite.action > 14 && loseSprite.action < 19) {
                    break;
                }
                coins = menuEntries[currentMenu << 1] - 24;
                if (isKeyPressed(0x104)) {
                    // Adding speedScale - 1 steps back without a negative modulo. With speedScale
                    // 3, option 0 goes back to 2 and forward to 1.
                    menuEntries[currentMenu << 1] = (short) ((coins + speedScale - 1)
                            % speedScale + 24);
                } else if (isKeyPressed(0x0408)) {
                    menuEntries[currentMenu << 1] = (short) ((coins + 1) % speedScale + 24);
                }
                coins = menuEntries[currentMenu << 1] - 24;
                break;
            default:
                return false;
        }
        return false;
    }

}

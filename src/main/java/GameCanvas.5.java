import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static Image titleImage;
    static int pressedKeys;
    static Graphics screenGraphics;
    static int cursorY;
    static int savedState;
    static int lives;
    static int flags;
    static boolean isPaused;
    static int selectedItem = -1;
    static final int[] stageTypes = {0, 1, 1, 1, 5, 3, 3, 5, 4, 4};
    static int levelIndex = -1;
    static int menuIndex;
    static final int[] bonusValues = {5, 5, 5, 300, 400, 500, 8, 9, 10, 60, 50, 40, 70, 100, 300, 1, 1, 1, 1};
    static int scrollOffset;
    static int stageNumber;
    static final int[] levelTiers = {0, 1, 3, 1, 2, 2, 2, 2, 3, 2, 4, 4, 1, 3, 4, 5, 5, 5};
    static int cursorPos;
    static Sprite[] buttons = new Sprite[3];
    static int menuCount;
    static int[][] bestScores;
    static int[] scoreTable;
    static byte difficulty = 1;
    static boolean vibrationEnabled;
    static boolean soundEnabled = true;
    static int hudState;
    static int currentRow;
    static int levelScore;
    static int levelTime;
    static int levelShots;
    static int levelBonus;
    static byte[] actionFlags = new byte[15];
    /**
     * The value stored in actionFlags[n] when bit 1 << n is applied.
     */
    static final byte[] actionMasks = {50, 1, 20, 1, 20, 1, 10, 1, 1, 50, 1, 10, 100, 50, 1};
    static int colorKey;
    static Sprite activeSprite;
    static Sprite firstSprite;
    static Sprite holdBubble;
    static Sprite firstSprite2;
    static int cameraY;
    static int[] colorCounts;
    static Panel[] panels;
    static int bulletX;
    static int bulletY;
    static Sprite leftCursor;
    static Sprite rightCursor;
    static Sprite bossSprite;
    static Sprite cannon;
    static Sprite baseSprite;
    static Sprite activeSprite2;
    static Sprite bossSprite2;
    /**
     * The three allocSprite pools of 25, 6 and 5 slots.
     */
    static Sprite[] allSprites = new Sprite[36];
    static Sprite bannerSprite;
    static Sprite hintSprite;
    static long[] scores = new long[7];
    static int lastKey = -1;
    static Sprite drawStart;
    static int aimDx;
    static int aimDy;
    static int aimScale;
    static boolean aiming;
    static long startTime;
    static int startX;
    static int bonusMultiplier = 0;
    public static int bonusCount2 = 0;
    public static Image helpImage;
    public static Sprite menuBackground;
    public static Sprite gameOverSprite;
    public static Sprite menuButtonD;
    public static Sprite bonusMenu;
    public static Sprite loseSprite;
    static Sprite[] enemies;
    static Graphics canvasGraphics;
    static long frameCount;
    static short[] mapData;
    static byte[] audioBuffer;
    static int[] pathDistances;
    static int lastAction;
    static int bubbleRadius;
    static String statusText = "";
    static int bonusCount3;
    static int[][] eventQueue = new int[10][6];
    public static int eventCount = 0;
    static int dirtyFlags;
    static int hitX;
    static int hitY;
    static int accuracyBonus;
    static int aimVelY;
    /**
     * One byte per cell of the 15 × 15 board. paintAim draws a target marker on cells holding 1.
     */
    static byte[] backupSaveData = new byte[225];
    static boolean hitFound;
    static Font font2 = Font.getFont(0, 0, 8);
    public static String[] labels;
    public static int menuFlag;
    public static int currentMenu;

    /**
     * Bit n of mask sets actionFlags[n] from actionMasks[n], except bits 0x20 and 0x40, which
     * store -1. The whole mask is OR-ed into bubbleRadius at the end. Bits 0x1, 0x4 and 0x800
     * exclude each other: applying one clears the other two.
     */
    static final void applyStateMask(int mask) {
        if ((mask & 0x1) != 0) {
            // -5 is ~0x4 and -2049 is ~0x800.
            bubbleRadius = bubbleRadius & -5;
            bubbleRadius = bubbleRadius & -2049;
            actionFlags[0] = actionMasks[0];
        }
        if ((mask & 0x2) != 0) {
            setSpriteAnim(52, true);
            actionFlags[1] = actionMasks[1];
        }
        if ((mask & 0x4) != 0) {
            bubbleRadius = bubbleRadius & -2;
            bubbleRadius = bubbleRadius & -2049;
            actionFlags[2] = actionMasks[2];
            for (Sprite ent = firstSprite; ent != null; ent = ent.next) {
                if (ent.action >= 3 && ent.action <= 7) {
                    ent.setAction(5, 8);
                }
            }
        }
        if ((mask & 0x8) != 0) {
            actionFlags[3] = actionMasks[3];
        }
        if ((mask & 0x10) != 0) {
            setSpriteAnim(1, false);
            actionFlags[4] = actionMasks[4];
        }
        if ((mask & 0x20) != 0) {
            activeSprite = Sprite.spawnAt(4, 72, 0, 0, 0x136);
            activeSprite.sheet.layer.setFrame(colorKey & 0x7);
            actionFlags[5] = -1;
        }
        if ((mask & 0x40) != 0) {
            // Converts the map row count to 8.8 fixed point. For example, 40 rows give (40 - 17)
            // << 8 = 5888.
            cameraY = mapData.length - 17 << 8;
            initScoreSprite();
            actionFlags[6] = -1;
        }
        if ((mask & 0x80) != 0) {
            setSpriteAnim(65, false);
            actionFlags[7] = actionMasks[7];
        }
        if ((mask & 0x100) != 0) {
            for (Sprite ent1 = firstSprite; ent1 != null; ent1 = ent1.next) {
                if (ent1.action >= 3 && ent1.action <= 7) {
                    ent1.setAction(21 + Sprite.random(4), 0);
                    ent1.savedVariant = ent1.variant;
                    ent1.variant = 504;
                }
            }
            // Makes paintSprites begin at the sprite that was first when this bit was applied.
            lastKey = 80;
            drawStart = firstSprite;
            actionFlags[8] = actionMasks[8];
        }
        if ((mask & 0x200) != 0) {
            actionFlags[9] = actionMasks[9];
        }
        if ((mask & 0x400) != 0) {
            actionFlags[10] = actionMasks[10];
        }
        if ((mask & 0x800) != 0) {
            bubbleRadius = bubbleRadius & -5;
            bubbleRadius = bubbleRadius & -2;
            actionFlags[11] = actionMasks[11];
            for (Sprite ent2 = firstSprite; ent2 != null; ent2 = ent2.next) {
                if (ent2.action >= 3 && ent2.action <= 7) {
                    ent2.setAction(7, 8);
                }
            }
        }
        if ((mask & 0x1000) != 0) {
            actionFlags[12] = actionMasks[12];
            Sprite sceneprefs = baseSprite;
            int var_spr = 61;
            // A base on the right half of the 240-pixel-wide screen picks the other overlay.
            if (sceneprefs.posX > 120) {
                var_spr = 60;
            }
            baseSprite.overlay = Sprite.spawnAt(3, var_spr, 0, baseSprite.posX, baseSprite.posY);
        }
        if ((mask & 0x2000) != 0) {
            leftCursor.variant = colorKey;
            rightCursor.variant = colorKey;
            actionFlags[13] = actionMasks[13];
            Sprite sceneprefs1 = baseSprite;
            int var_spr2 = 63;
            if (sceneprefs1.posX > 120) {
                var_spr2 = 62;
            }
            baseSprite.overlay = Sprite.spawnAt(3, var_spr2, 0, baseSprite.posX, baseSprite.posY);
        }
        if ((mask & 0x4000) != 0) {
            baseSprite.setAction(6, 0);
            cannon.velX = -1;
            allocSprite(4, 0, 0, 163, 0x19a);
            actionFlags[14] = actionMasks[14];
        }
        bubbleRadius = bubbleRadius | mask;
    }

    /**
     * The sprite references are dropped only when mask equals one of these single bits exactly. A
     * combined mask only clears bits.
     */
    static final void clearState(int mask) {
        statusText = "";
        if (mask == 64) {
            firstSprite2 = null;
        }
        if (mask == 512) {
            bossSprite2 = null;
        }
        if (mask == 4096 || mask == 8192) {
            baseSprite.overlay = null;
        }
        bubbleRadius = bubbleRadius & ~mask;
    }

    /* Draws the current screen: title, menus, help pages or the game board. */
    static final void paintScreen() {
        // Any state other than 100 shows only the title image.
        if (cursorY != 100) {
            canvasGraphics.drawImage(titleImage, 0, 16, Graphics.LEFT|Graphics.TOP);
            return;
        }
        int scrId = currentMenu;
        if (scrId != 18 && scrId != 28 && (scrId < 41 || scrId > 53)) {
            if (scrId == 0) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 240, 0x140);
                canvasGraphics.drawImage(titleImage, 120, 160-titleImage.getHeight(), Graphics.TOP|Graphics.HCENTER);
                return;
            }
            if (scrId == 3) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 240, 0x140);
                if (menuFlag < 0) {
                    gameOverSprite.setAction(1, 0);
                }
                if (gameOverSprite.action == 1 && gameOverSprite.animDone) {
                    gameOverSprite.setAction(0, 0);
                }
                gameOverSprite.draw();
                if (bonusMultiplier == 0 && gameOverSprite.action == 0) {
                    bossSprite2.draw();
                    drawOutlinedText(menuLabels[473], 0x0A, 16, Graphics.LEFT|Graphics.TOP, -1);
                }
                if (bonusMultiplier >= 5) {
                    loseSprite.draw();
                    if (loseSprite.action >= 14 && loseSprite.action <= 19 && loseSprite.animDone) {
                        // Finished actions 14 to 19 advance to 19 to 24.
                        loseSprite.setAction(((loseSprite.action + 6) - 1), 0);
                    }
                }
                menuButtonD.draw();
                if (bonusCount2 > 0) {
                    for (int i17 = 0; i17 < 6; i17++) {
                        // Draws bonus actions 8 through 8 + bonusCount2, capped at 13.
                        if (i17 <= bonusCount2) {
                            bonusMenu.setAction(8+i17, 0);
                            bonusMenu.draw();
                        }
                    }
                    return;
                }
                return;
            }
            if (scrId == 1) {
                paintMenu2();
                canvasGraphics.drawImage(helpImage, 120, ((320-helpImage.getHeight()) >> 1), Graphics.TOP|Graphics.HCENTER);
                return;
            }
            if (scrId == 16) {
                paintMenu2();
                // Scrolls the help image up 20 pixels per step past 3. For example, menuFlag 5
                // gives 40 pixels, and values up to 3 give none.
                canvasGraphics.drawImage(helpImage, 120, (((320-helpImage.getHeight()) >> 1) - ((menuFlag - (menuFlag < 4 ? menuFlag : 3)) * 20)), Graphics.TOP|Graphics.HCENTER);
                return;
            }
            if (scrId > 1) {
                if (scrId == 14) {
                    gameOverSprite.draw();
                    return;
                }
                // Screen 10 draws the board unless lives is 11, and screen 8 unless lives is 29.
                // Screens 68 to 70 always draw the board, as does any screen when no menu
                // background is loaded. Otherwise the menu background is drawn.
                if ((scrId == 10 && (scrId != 10 || lives != 11)) || ((scrId == 8 && (scrId != 8 || lives != 29)) || (scrId >= 68 && scrId <= 70) || menuBackground == null)) {
                    canvasGraphics.drawImage(titleImage, 0, 16, Graphics.LEFT|Graphics.TOP);
                    paintGrid();
                    dirtyFlags |= 95;
                    drawHud();
                } else {
                    paintMenu2();
                }
                if (scrId == 11) {
                    canvasGraphics.drawImage(helpImage, 120, 0x20, Graphics.TOP|Graphics.HCENTER);
                    return;
                }
                return;
            }
            return;
        }
        canvasGraphics.drawImage(titleImage, 0, 16, Graphics.LEFT|Graphics.TOP);
        paintGrid();
        dirtyFlags |= 95;
        drawHud();
    }

    static final void paintMenu2() {
        int i = 0;
        // These screens use background action 2; all others use 0.
        if (currentMenu == 17 || currentMenu == 60 || currentMenu == 29 || (currentMenu >= 82 && currentMenu <= 88) || ((currentMenu >= 37 && currentMenu <= 40) || (currentMenu >= 41 && currentMenu <= 53))) {
            i = 2;
        }
        menuBackground.setAction(i, 0);
        menuBackground.draw();
    }

    static final void paintGrid() {
        canvasGraphics.setColor(0x666666);
        canvasGraphics.setStrokeStyle(Graphics.DOTTED);
        // Dotted lines every 3 pixels, from y = 310 up to y = 16.
        for (int i = 0x136; i >= 16; i -= 3) {
            canvasGraphics.drawLine(0, i, 240, i);
        }
    }

    static final void paintSprites(int minVariant) {
        // A non-negative lastKey starts the pass at drawStart instead of firstSprite.
        Sprite target = lastKey < 0 ? firstSprite : drawStart;
        if ((bubbleRadius & 1) != 0) {
            Sprite markerEnt = Sprite.spawnAt(3, 55, 0, target.posX, target.posY);
            markerEnt.draw();
        }
        while (target != null) {
            if ((bubbleRadius & 1) != 0) {
                if (target.next != null) {
                    Sprite markerEnt2 = Sprite.spawnAt(3, 55, 0, target.next.posX, target.next.posY);
                    markerEnt2.draw();
                }
            }
            target.draw();
            if (levelIndex == 2 || cursorPos == 3) {
                Sprite sprite;
                if (firstSprite != holdBubble && (target != holdBubble || target.variant != target.prev.variant)) {
                    sprite = target.prev;
                } else {
                    sprite = target;
                }
                if (sprite != null) {
                    if (levelIndex == 2 && sprite.scale == minVariant && minVariant >= 4) {
                        String variantStr = Integer.toString(sprite.scale);
                        drawMappedText(variantStr, labels[1], sprite.posX - 2, sprite.posY - 16, Graphics.LEFT|Graphics.TOP, 0, true);
                    } else if (cursorPos == 3 && sprite.scale >= 3 && (sprite == holdBubble || (sprite != holdBubble && sprite.scale > sprite.next.scale))) {
                        // sparkles along the chain back to its first element
                        while (true) {
                            // Walks back via prev until an element with scale 1, so every chain
                            // that reaches here must contain one.
                            int x = (sprite.posX + Sprite.random(17)) - 8;
                            int y = (sprite.posY + Sprite.random(17)) - 8;
                            canvasGraphics.setColor(0xFFFFFF);
                            canvasGraphics.drawLine(x - 4, y, x + 4, y + 1);
                            canvasGraphics.drawLine(x, y - 4, x + 1, y + 4);
                            canvasGraphics.setColor(0xFFFFFF);
                            canvasGraphics.drawLine(x, y, x, y);
                            if (sprite.scale == 1) {
                                break;
                            }
                            sprite = sprite.prev;
                        }
                    }
                }
            }
            target = target.next;
        }
    }

    static final Sprite allocSprite(int typeId, int action, int variant, int x, int y) {
        int startIdx;
        int endIdx;
        if (typeId == 4) {
            startIdx = 0;
            endIdx = 25;
        } else if (typeId == 0) {
            startIdx = 25;
            endIdx = 31;
        } else {
            startIdx = 31;
            endIdx = 36;
        }
        // There are three fixed pools: type 4 uses slots 0 to 24, type 0 uses 25 to 30, and every
        // other type uses 31 to 35, filling the 36 slots of allSprites. Each pool is searched from
        // its top slot down, and null is returned when the pool is full.
        for (int i = endIdx; i-- > startIdx; ) {
            if (allSprites[i] == null || !allSprites[i].alive) {
                // A slot object is created once. Later reuse keeps that object and only resets
                // alive, flags, position and action.
                if (allSprites[i] == null) {
                    allSprites[i] = Sprite.spawnOfType(typeId, action, variant);
                }
                allSprites[i].alive = true;
                allSprites[i].flags = 0;
                allSprites[i].posX = x;
                allSprites[i].posY = y;
                allSprites[i].setAction(action, variant);
                return allSprites[i];
            }
        }
        return null;
    }

    static final void copyPhysics(Sprite dst, Sprite src) {
        if (src.action >= 21 && src.action <= 24) {
            // Velocities are 8.8 fixed point. Actions 21 to 24 cover a quarter of the way to (240,
            // 16) per step for 4 steps. For example, posX 80 gives ((240 - 80) >> 2) << 8 = 10240.
            dst.velX = (240 - src.posX >> 2) << 8;
            dst.velY = (16 - src.posY >> 2) << 8;
            dst.timer = 4;
        } else if (src.action == 25) {
            // Action 25 heads for (0, 310) the same way.
            dst.velX = (-(src.posX >> 2)) << 8;
            dst.velY = (310 - src.posY >> 2) << 8;
            dst.timer = 4;
        } else {
            // Any other action gives a hop of 4 pixels left or right and 15 pixels up per step
            // (0x400 and -3840 in 8.8).
            dst.velX = Sprite.random(2) > 0 ? 0x400 : -1024;
            dst.velY = -3840;
        }
        dst.variant = src.variant;
        dst.radius = src.radius;
        dst.combo = src.combo;
        if ((src.flags & 0x100) != 0) {
            dst.flags |= 0x100;
        }
    }

    public final void showNotify() {
        clearKeys(0);
        dirtyFlags |= 95;
    }

    public final void hideNotify() {
        // Only states 11, 21, 13 and 14 are saved. startTime becomes the milliseconds elapsed so
        // far.
        if (cursorY == 11 || cursorY == 21 || cursorY == 13 || cursorY == 14) {
            savedState = cursorY;
            startTime = System.currentTimeMillis() - startTime;
            enterScreen(18);
        }
    }

    static final void resetGame() {
        int i;
        for (i = 36; --i >= 0; ) {
            allSprites[i] = null;
        }
        for (int i2 = 10; --i2 >= 0; ) {
            eventQueue[i2][0] = 0;
        }
        if (bonusCount3 > 0) {
            for (int i3 = enemies.length - 1; i3 >= 0; i3--) {
                if (enemies[i3] != null) {
                    enemies[i3] = null;
                }
            }
        }
        eventCount = 0;
        startTime = 0;
        Sprite sprite = holdBubble;
        holdBubble = null;
        firstSprite = null;
        // Walks back from holdBubble, cutting every next link so the old chain keeps no forward
        // references.
        while (sprite != null) {
            Sprite prev = sprite.prev;
            if (prev != null) {
                prev.next = null;
            }
            sprite = prev;
        }
        bossSprite = null;
        activeSprite2 = null;
        cannon = null;
        baseSprite = null;
        bannerSprite = null;
        hintSprite = null;
        activeSprite = null;
        for (int i4 = buttons.length - 1; i4 >= 0; i4--) {
            buttons[i4] = null;
        }
        bossSprite2 = null;
        lastAction = -1;
        Sprite.head = null;
        if (!isPaused) {
            mapData = null;
            audioBuffer = null;
            pathDistances = null;
            if (bonusCount3 == 0) {
                titleImage = null;
            }
            screenGraphics = null;
            // Every layer is cleared, but panels 2, 3 and 7 keep theirs.
            for (i = panels.length - 1; i >= 0; i--) {
                if (panels[i].layer != null) {
                    panels[i].layer.clear();
                    if (!(i == 2 || i == 7 || i == 3)) {
                        panels[i].layer = null;
                    }
                }
            }
            return;
        }
        // When paused, only panels 0 and 3 are cleared and the map, audio and path data stay
        // loaded.
        panels[0].layer.clear();
        panels[3].layer.clear();
    }

    static final void endGame(boolean completed) {
        // Each unit of scores[1] is worth 50. For example, 800 + 5 × 50 = 1050.
        int score = (int) (scores[0] + scores[1] * 50L);
        // Even without completion, the winning branch is taken when flags is 2, levelIndex is
        // negative, and the score exceeds both 1000 and bestScores[currentRow][2].
        if (!completed
            && (flags != 2
                || levelIndex >= 0
                || score <= 1000
                || score <= bestScores[currentRow][2])) {
            cursorY = 13;
            bossSprite2 = Sprite.spawnOfType(3, 58, 8);
            if (bonusCount3 == 0) {
                hintSprite.setAction(1, 8);
            }
            playSound(13);
        } else {
            cursorY = 14;
            if (bonusCount3 == 0) {
                bannerSprite.setAction(4, 8);
                hintSprite.setAction(0, 8);
            }
            bossSprite2 = Sprite.spawnOfType(3, 57, 8);
            // Converts to whole seconds, deducting startTime from the span measured since
            // scores[5].
            scores[5] = (System.currentTimeMillis() - scores[5] - startTime) / 1000L;
            playSound(15);
        }
        bossSprite2.posX = 120;
        bossSprite2.posY = 147;
        drawHud();
        canvasGraphics.setColor(Sprite.colors[leftCursor.variant & 7]);
        canvasGraphics.fillArc(bulletX - 3, bulletY - 3, 6, 6, 0, 360);
        cannon.draw();
        rightCursor.draw();
        leftCursor.draw();
        baseSprite.draw();
        if (baseSprite.overlay != null) {
            baseSprite.overlay.draw();
        }
    }

    static final void paintAim() {
        int adjX;

        // A negative cannon.velX, set by bit 0x4000 in applyStateMask, hides the aim.
        if (cannon.velX < 0) {
            return;
        } else if (aiming) {
            canvasGraphics.setColor(0xFF0000);
            // The aim vector is in 1/1024 units. The hit point is (startX + aimDx × aimScale /
            // 1024, 297 - aimDy × aimScale / 1024).
            hitX = startX + (aimDx * aimScale >> 10);
            hitY = 297 - (aimDy * aimScale >> 10);
            // The board is a 15 × 15 grid of 16-pixel cells, indexed column × 15 + row, matching
            // the 225 bytes of backupSaveData. The range check keeps off-board points from
            // indexing it.
            int cx = hitX >> 4;
            int cy = hitY >> 4;
            int cellIdx = cx * 15 + cy;
            if (cellIdx >= 0 && cellIdx < 225 && backupSaveData[cellIdx] == 1) {
                hitFound = true;
                canvasGraphics.drawArc(hitX - 8, hitY - 8, 17, 17, 0, 360);
                canvasGraphics.drawArc((hitX - 8) + 1, (hitY - 8) + 1, 15, 15, 0, 360);
                canvasGraphics.drawLine(hitX - 8, hitY, hitX + 8, hitY);
                canvasGraphics.drawLine(hitX, hitY - 8, hitX, hitY + 8);
            } else {
                // The arrowhead reaches 10 units back along the aim and 4 units to each side.
                canvasGraphics.fillTriangle(hitX, hitY,
                        hitX - (((aimDx * 10) + (aimDy * 4)) >> 10),
                        hitY + (((aimDy * 10) - (aimDx * 4)) >> 10),
                        hitX - (((aimDx * 10) - (aimDy * 4)) >> 10),
                        hitY + (((aimDy * 10) + (aimDx * 4)) >> 10));
            }
        } else if ((bubbleRadius & 4096) == 0) {
            // The green channel cycles 0, 51, 102, 153, 204 over five frames.
            canvasGraphics.setColor((int) (0xff0000L | frameCount % 5L * 51L << 8));
            // The guide line is 440 units long in aim scale and starts 25 units from (startX,
            // 297).
            hitX = startX + (aimDx * 440 >> 10);
            hitY = 297 - (aimDy * 440 >> 10);
            int oY = 0;
            int startY = 297;
            int originX = startX + (aimDx * 25 >> 10);
            int originY = 297 - (aimDy * 25 >> 10);
            if (aimDy != 0) {
                oY = 0 / aimDy;
            }
            int winCx = 8;
            int winCy = 8;
            Sprite enemy = null;
            int densityScale = 440;
            if (bonusCount3 == 0) {
                // nearest live sprite crossed by the aim line
                Sprite sprite = firstSprite;
                // The walk stops at the first sprite that is not alive.
                while (sprite != null && sprite.alive) {
                    sprite.syncPosition();
                    // Keeps the nearest crossed sprite closer than 440. Each sprite is tested
                    // against a box 8 pixels each side of its centre.
                    if ((lineHitsRect(startX - oY, startY, hitX - oY, hitY, sprite.posX - winCx, sprite.posY - winCy, sprite.posX + winCx, sprite.posY + winCy)
                            || lineHitsRect(startX + oY, startY, hitX + oY, hitY, sprite.posX - winCx, sprite.posY - winCy, sprite.posX + winCx, sprite.posY + winCy))
                            && densityScale > (adjX = Sprite.approxDistance(sprite.posX - startX, sprite.posY - startY))) {
                        densityScale = adjX;
                        enemy = sprite;
                    }
                    sprite = sprite.next;
                }
            }
            if (enemy != null) {
                int aimDotX = aimDx * 10;
                int aimDotY = aimDy * 10;
                accuracyBonus = aimDotX;
                aimVelY = aimDotY;
                hitX = startX + (accuracyBonus >> 10);
                hitY = startY - (aimVelY >> 10);
                // Lengthens the line by aimDx × 10 and aimDy × 10 in 1/1024 units per pass. It
                // stops when the line meets the target box grown by one pixel, or leaves the
                // screen at the sides or top.
                while (!(lineHitsRect(startX - oY, startY, hitX - oY, hitY, enemy.posX - (winCx + 1), enemy.posY - (winCy + 1), enemy.posX + winCx + 1, enemy.posY + winCy + 1)
                        || lineHitsRect(startX + oY, startY, hitX + oY, hitY, enemy.posX - (winCx + 1), enemy.posY - (winCy + 1), enemy.posX + winCx + 1, enemy.posY + winCy + 1))
                        && hitX >= 0 && hitX <= 240 && hitY >= 0) {
                    accuracyBonus += aimDotX;
                    aimVelY += aimDotY;
                    hitX = startX + (accuracyBonus >> 10);
                    hitY = startY - (aimVelY >> 10);
                }
            }
            canvasGraphics.drawLine(originX, originY, hitX, hitY);
        }
    }

    /* Outcode of a point against a clip rectangle (Cohen-Sutherland). */
    public static final int computeOutcode(int pointX, int pointY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        // Bits are 1 below (y greater than clipBottom, with screen y growing down), 2 above, 4
        // right and 8 left. 0 means inside or on an edge.
        int code = 0;
        if (pointY > clipBottom) {
            code = 1;
        } else if (pointY < clipTop) {
            code = 2;
        }
        if (pointX > clipRight) {
            return code | 4;
        }
        return pointX < clipLeft ? code | 8 : code;
    }

    /* Returns true if the segment touches the rectangle. */
    public static final boolean lineHitsRect(int ax, int ay, int bx, int by, int clLeft, int clTop, int clRight, int clBottom) {
        int oc1 = computeOutcode(ax, ay, clLeft, clTop, clRight, clBottom);
        int oc2 = computeOutcode(bx, by, clLeft, clTop, clRight, clBottom);
        // Only endpoint A is moved. Once both outcodes share a bit, the segment lies wholly
        // outside one edge. Each pass puts A onto a boundary, so the loop ends.
        while ((oc1 & oc2) == 0) {
            if (oc1 == 0 || oc2 == 0) {
                return true;
            }
            if ((oc1 & 1) != 0) {
                // Bit 1 on A and not on B means by <= clBottom < ay, so by - ay is never zero
                // here. The same holds for the other three divisions.
                int i = ((bx - ax) * (clBottom - ay)) / (by - ay);
                ay = clBottom;
                ax += i;
            } else if ((oc1 & 2) != 0) {
                int i2 = ((bx - ax) * (clTop - ay)) / (by - ay);
                ay = clTop;
                ax += i2;
            } else if ((oc1 & 4) != 0) {
                int i3 = ((by - ay) * (clRight - ax)) / (bx - ax);
                ax = clRight;
                ay += i3;
            } else if ((oc1 & 8) != 0) {
                int i4 = ((by - ay) * (clLeft - ax)) / (bx - ax);
                ax = clLeft;
                ay += i4;
            }
            oc1 = computeOutcode(ax, ay, clLeft, clTop, clRight, clBottom);
        }
        return false;
    }

    static final void pushSprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        // colorCounts grows only when a dead sprite is revived, so pushing a live sprite again
        // does not recount its color.
        if (!sprite.alive) {
            sprite.alive = true;
            if (bonusCount3 == 0) {
                int idx = sprite.variant & 7;
                colorCounts[idx]++;
            }
        }
        sprite.lifeFrames = pathDistances[sprite.trackIndex];
        firstSprite = sprite;
    }

    public static final void setSpriteAnim(int animId, boolean both) {
        // Cursor positions are 8.8 fixed point; >> 8 turns them into pixels.
        Sprite markerEnt = Sprite.spawnAt(3, animId, 0, leftCursor.posX >> 8, leftCursor.posY >> 8);
        leftCursor.overlay = markerEnt;
        if (both) {
            Sprite markerEnt2 = Sprite.spawnAt(3, animId, 0, rightCursor.posX >> 8, rightCursor.posY >> 8);
            rightCursor.overlay = markerEnt2;
        }
    }

    /* Draw white text with a red one-pixel outline. */
    static final void drawOutlinedText(String text, int x, int y, int anchor, int outlineColor) {
        canvasGraphics.setFont(font2);
        canvasGraphics.setColor(0xFF0000);
        canvasGraphics.drawString(text, x - 1, y, anchor);
        canvasGraphics.drawString(text, x,     y - 1, anchor);
        canvasGraphics.drawString(text, x + 1, y, anchor);
        canvasGraphics.drawString(text, x,     y + 1, anchor);
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.drawString(text, x, y, anchor);
    }

    /* Draw white text with a one-pixel outline in the given color. */
    static final void drawColoredText(String text, int x, int y, int anchor, int fillColor, int outlineColor) {
        canvasGraphics.setFont(font2);
        canvasGraphics.setColor(outlineColor);
        canvasGraphics.drawString(text, x - 1, y, anchor);
        canvasGraphics.drawString(text, x,     y - 1, anchor);
        canvasGraphics.drawString(text, x + 1, y, anchor);
        canvasGraphics.drawString(text, x,     y + 1, anchor);
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.drawString(text, x, y, anchor);
    }

}

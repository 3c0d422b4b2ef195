import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static Image       titleImage;
    static int         bgImageIndex;
    static Graphics    screenGraphics;
    static int         offsetX;
    static int         cursorX;
    /**
     * Selects the screen run by renderFrame: 0 intro, 1 title, 9 quit, 11 play, 13 shows fail.gli,
     * 14 shows succ.gli, 21 shows start.gli, and 100 menus.
     */
    static int         cursorY; 
    static int         savedState;
    static int         flags;
    static boolean     isPaused;
    static int         cursorIndex2 = -1;
    static int         levelIndex = -1;
    static int         bonusCounter;
    /**
     * Indexed by levelIndex * 3 + bubblesRemaining, as is levelTimeLimits.
     */
    static final int[] delays = { 5, 5, 5, 300, 400, 500, 8, 9, 10, 60, 50, 40, 70, 100, 300, 1, 1, 1, 1 };
    static int         elapsedTicks;
    /**
     * Seconds measured as elapsedTicks / 10; 0 means no limit.
     */
    static final int[] levelTimeLimits = { 120, 100, 80, 150, 150, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            60, 180, 300, 600 };
    static int         bubblesRemaining;
    static int         achievementBits = 0;
    static int         cursorPos;
    static Sprite[]    buttons = new Sprite[3];
    static int         bonusPoints;
    static int[][]     bestScores;
    static int[]       scoreTable;
    static byte        speedScale = 1;
    static boolean     soundEnabled;
    static int         coins;
    static int         bestTime;
    static int         currentRow;
    static int         timeLimit;
    static int         delay;
    static byte[]      cumulativeTable = new byte[16];
    static int         colorKey;
    static boolean     bonusActive = false;
    static int         cameraY;
    static Panel[]     panels;
    static Sprite      leftCursor;
    static Sprite      rightCursor;
    static Sprite      activeSprite2;
    static Sprite      bossSprite2;
    static Sprite[]    allSprites = new Sprite[36];
    static Sprite      bannerSprite;
    static Sprite      hintSprite;
    static long[]      scores = new long[7];
    static int         bonusCount;
    static int         scrollOffset;
    static int         lastKey = -1;
    static int         aimDx;
    static int         aimScale;
    static boolean     isFirstRun = false;
    static int         difficulty = 1;
    static int         startX;
    static int         startY;
    static int         hintIndex = 0;
    static int         bonusMultiplier = 0;
    public static int  bonusCount2 = 0;
    public static Sprite menuBackground;
    public static Sprite helpSprite;
    public static Sprite gameOverSprite;
    public static Sprite menuButtonD;
    public static Sprite bonusMenu;
    public static Sprite loseSprite;
    /**
     * One row per 2-degree step from 0 to 90 degrees: width, height, pivot x, pivot y.
     */
    static byte[][]    levelDataTable = new byte[46][4];
    
    //Canvas	  
    static Image splashImage;
    static Image cpLogoImage;
    static Graphics canvasGraphics;
    static boolean isRunning = true;
    static long frameDeadline;
    static long frameCount;

    public static int keysHeld = 0;
    public static int keysPressedNow = 0;
    public static int keysReleasedNow = 0;
    public static int selectedRule = 0;
    public static int keysJustPressed = 0;
    public static int keysReleasedPrev = 0;
    public static int keyRepeatCount = 0;
    
    static int introTicks;
    
    //Gameplay
    public static byte[] boardCells = new byte[225];
    /**
     * Each row is a key-flag sequence. Slot 0 is the index of the next expected flag and must
     * start at 1.
     */
    int[][] comboStates = {
            { 1, 32, 8192, 4096, 64 },
            { 1, 16, 2048, 32, 8192 },
            { 1, 16, 128, 64, 16 } };

    static int      bubbleRadius;
    static String   statusText = "";
    static int      bonusIndexA;
    static int      bonusIndexB;
    static int      difficultyStep;
    static int      explosionFrames;
    static int      bonusCount3;
    static int      dirtyFlags;
    /**
     * Must be at least boardCells.length long.
     */
    static byte[]   backupSaveData = new byte[225];	
    static int      lastMenuIndex = -1;
    static int      entryCount = 0;
    static DataInputStream dataStream;
    static DataInputStream auxStream;
    static DataInputStream extraStream;
    static short[]  shortBuffer;
    public static short[][] shortTable;
    public static short[][][] shortTables;
    public static byte[][] byteTable;
    public static byte[][][] byteTables;
    public static short[] shortValues;
    public static byte[][] byteRows;
    public static int[] intValues;
    public static int[] intTable;
    public static short[] shortEntries;
    public static Sprite cursor;
    public static String[] labels;
    public static int menuOption;
    public static int currentMenu;
    public static int menuOffset;
    public static int nextMenu = -1;
    public static int[] progressValues;
    public static int menuItemCount;
    public static boolean menuFlag = false;
    static Image cachedImage = null;
    public static final int[] sizeTable = { 0, 8, 8, 8, 12, 12, 12, 12, 8, 8, 8, 7, 7, 7, 9, 10, 12, 4, 9, 1, 1, 1, 1, 18, 7,
            11, 10, 8 };
    
    /**
     * Loads the resource at "/" followed by labels[index].
     */
    public static final GameFlow loadResource(int index) {
        GameFlow flow;
        (flow = new GameFlow()).load("/" + labels[index]);
        return flow;
    }
	
    /**
     * Returns cosine when axis is 1 and sine otherwise, by folding the angle into 0..90 with a
     * sign. Only one wrap is undone, so angle must lie between -360 and 720.
     */
    public static final int fixedTrig(int axis, int angle) {
        int flip = 1;
        if(angle < 0) angle += 360;
        if(angle > 360) angle -= 360;
        // In the second half-turn both sine and cosine change sign.
        if(angle >= 180) { angle -= 180; flip = -1; }
        // In the second quarter sine mirrors and only cosine changes sign.
        if(angle > 90) { angle = 180 - angle; flip *= axis == 1? -1 : 1;  }
        // cos(a) is read as sin(90 - a).
        angle = axis == 1? 90 - angle : angle;
        // The table has one entry per 2 degrees from 0 to 90. rotatePoint shifts by 10, so 1024
        // stands for 1.0. Odd angles round up, e.g. 45 degrees reads index 23.
        return flip * Sprite.sinTable[(angle + 1) / 2];
    }
	
    /**
     * Rotates (x, y) about the origin. The >> 10 removes the fixed-point scale and rounds toward
     * negative infinity.
     */
    static final void rotatePoint(int x, int y, int[] out, int angle) {
        out[0] = (x * fixedTrig(1, angle) - y * fixedTrig(0, angle)) >> 10;
        out[1] = (x * fixedTrig(0, angle) + y * fixedTrig(1, angle)) >> 10;
    }
	
    /**
     * bounds is {minX, minY, maxX, maxY} and becomes the axis-aligned box around the four rotated
     * corners. Angle 0 leaves it exactly as given.
     */
    static final void rotateBounds(int[] bounds, int angle) {
        if(angle == 0) return;
        int[][] corners = new int[4][2];
        rotatePoint(bounds[0], bounds[1], corners[0], angle);
        rotatePoint(bounds[2], bounds[1], corners[1], angle);
        rotatePoint(bounds[0], bounds[3], corners[2], angle);
        rotatePoint(bounds[2], bounds[3], corners[3], angle);
        bounds[0] = corners[0][0];
        bounds[2] = corners[0][0];
        bounds[1] = corners[0][1];
        bounds[3] = corners[0][1];
        for(int i = 1; i < 4; ++i) {
            if(bounds[0] > corners[i][0]) bounds[0] = corners[i][0];
            if(bounds[2] < corners[i][0]) bounds[2] = corners[i][0];
            if(bounds[1] > corners[i][1]) bounds[1] = corners[i][1];
            if(bounds[3] < corners[i][1]) bounds[3] = corners[i][1];
        }
    }
		
    /**
     * Rotates the pixel array by slot * 2 degrees. levelDataTable[slot] records the output width
     * and height and the pivot (x, y) relative to the rotated box's top-left corner.
     */
    static final int[] rotateImageRegion(int[] pixels, int width, int height, int x, int y, int slot) {
        int[] bounds = new int[] { 0, 0, width - 1, height - 1 };
        int angle = slot * 2;
        rotateBounds(bounds, angle);
        // Sizes and pivot are stored as bytes, so they must stay within -128..127.
        levelDataTable[slot][0] = (byte)(bounds[2] - bounds[0] + 1);
        levelDataTable[slot][1] = (byte)(bounds[3] - bounds[1] + 1);
        int[] pivot = new int[2];
        rotatePoint(x, y, pivot, angle);
        levelDataTable[slot][2] = (byte)(pivot[0] - bounds[0]);
        levelDataTable[slot][3] = (byte)(pivot[1] - bounds[1]);
        int[] result = new int[levelDataTable[slot][0] * levelDataTable[slot][1]];
        // Each output pixel is mapped back by the opposite angle, so every output pixel reads at
        // most one source pixel and none are skipped. Pixels that map outside the source keep the
        // array default of 0.
        int cosA = fixedTrig(1, 360 - angle);
        int sinA = fixedTrig(0, 360 - angle);
        for(int py = bounds[1]; py <= bounds[3]; ++py) {
            for(int px = bounds[0]; px <= bounds[2]; ++px) {
                int srcX;
                int srcY;
                if((srcX = (px * cosA - py * sinA) >> 10) >= 0 && srcX < width && (srcY = (px * sinA + py * cosA) >> 10) >= 0 && srcY < height) {
                    result[(py - bounds[1]) * levelDataTable[slot][0] + (px - bounds[0])] = pixels[srcY * width + srcX];
                }
            }
        }
        return result;
    } 
	
    /**
     * Frame i draws rotated slot 45 - i, offset by that slot's negated pivot so the pivot lands on
     * the draw point. layer.data holds width and height for each slot: 46 × 2 = 92 bytes.
     */
    static final void buildSpriteTable() {
        panels[5].layer.data = new byte[92];
        for(int i = 0; i < 46; ++i) {
            int mirrored;
            panels[5].frames[i][0] = (short)(mirrored = 46 - i - 1);
            // The byte cast wraps the negated pivot into -128..127 before widening to short.
            panels[5].frames[i][2] = (short)(byte)(-levelDataTable[mirrored][2]);
            panels[5].frames[i][3] = (short)(byte)(-levelDataTable[mirrored][3]);
            panels[5].layer.data[i * 2] = levelDataTable[i][0];
            panels[5].layer.data[i * 2 + 1] = levelDataTable[i][1];
        }
    }
    
    public GameCanvas() {
        try {
            splashImage = Image.createImage("/cp_logo_0.gli");
            cpLogoImage = Image.createImage("/cp_128x128.gli");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		// Starts on the intro screen.
		cursorY = 0;
    }

    /**
     * Key state is merged before rendering so the isKey checks see this frame's input. An
     * exception skips the rest of the frame.
     */
    protected final void paint(Graphics graphics) {
        try {
            canvasGraphics = graphics;
            updateKeys();
            renderFrame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one frame per 100 ms. serviceRepaints makes paint run now, so input and the update
     * finish before the wait. Counters such as elapsedTicks / 10 rely on this rate as seconds.
     */
    public final void run() {
        setFullScreenMode(true);
        while (isRunning) {
            frameDeadline = System.currentTimeMillis() + 100L;
            this.repaint();
            this.serviceRepaints();

            // Yields rather than sleeps until the deadline. A frame that overruns 100 ms starts
            // the next one at once.
            do {
                Thread.yield();
            } while (System.currentTimeMillis() < frameDeadline);

            ++frameCount;
        }
        // Reached once screen 9 clears isRunning.
        cMidlet.instance.destroyApp(true);
    }
  
	final void updateKeys() {		
        // keys pressed and released within the same frame stay held until the next frame
        selectedRule = keysPressedNow & keysReleasedNow;
        keysHeld |= keysPressedNow;
        keysHeld &= ~keysReleasedNow;
        keysHeld |= selectedRule;
        keysJustPressed = keysPressedNow;
        keysReleasedPrev = keysReleasedNow;
        keysPressedNow = 0;
        // Same-frame presses are carried here so they are released on the following frame.
        keysReleasedNow = selectedRule;
        // Counts frames since the last new press, starting at 1 on that frame.
        if(keysJustPressed != 0) keyRepeatCount = 0;
        keyRepeatCount++;
	}
	
	/**
	 * Keeps only the bits set in mask; pass the complement of the keys to forget.
	 */
	static final void clearKeys(int mask) {
        keysHeld &= mask;
        keysPressedNow &= mask;
        keysReleasedNow &= mask;
        keysJustPressed &= mask;
        keysReleasedPrev &= mask;
	}
	
	/**
	 * Called on the event thread. Bits accumulate until updateKeys runs on the next paint.
	 */
	protected final void keyPressed(int keyCode) {
		keysPressedNow |= mapKeyToFlag(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        keysReleasedNow |= mapKeyToFlag(keyCode);
    }
    
    static final boolean isKeyHeld(int mask) {
        if((keysHeld & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    static final boolean isKeyPressed(int mask) {
        if((keysJustPressed & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    static final boolean isKeyReleased(int mask) {
        if((keysReleasedPrev & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    static final boolean anyKeyPressed() {
        if(keysJustPressed != 0) {
            return true;
        } else {
            return false;
        }
    }
	
    /**
     * Directions, soft keys and the centre key accept both a negative and a positive code. Digits
     * use codes 48 to 57, with 35 and 42 for '#' and '*'. Unlisted codes give 0 and change
     * nothing. Masks tested elsewhere combine flags, e.g. 524800 is 524288 | 512.
     */
    private static int mapKeyToFlag(int keyCode) {
       
    	int flag = 0;
        switch(keyCode) {
        case -1:
        case 1:
            flag = 1;
            break;
        case -2:
        case 6:
            flag = 2;
            break;
        case -3:
        case 2:
            flag = 4;
            break;
        case -4:
        case 5:
            flag = 8;
            break;
        case 48:
            flag = 16;
            break;
        case 49:
            flag = 32;
            break;
        case 50:
            flag = 64;
            break;
        case -20:
        case 20:
            flag = 524288;
            break;
        case -7:
        case 22:
            flag = 65536;
            break;
        case -6:
        case 21:
            flag = 131072;
            break;
            
        case 35:	
            flag = 32768;
            break;
        case 42:
			flag = 16384;		
			break;
		
        case -5:
        case 53:
            flag = 512;
            break;
        case 51:
            flag = 128;
            break;
        case 52:
            flag = 256;
            break;
        case 54:
            flag = 1024;
            break;
        case 55:
            flag = 2048;
            break;
        case 56:
            flag = 4096;
            break;
        case 57:
            flag = 8192;
		}

        return flag;
    }
    			
    final void renderFrame() {
    	
        if(lastMenuIndex > -1) {
            playSound(lastMenuIndex);
        }
        // Each case paints its screen and may set cursorY for the next frame.
        switch(cursorY) {
        case 0:
            canvasGraphics.setClip(0, 0, 240, 320);
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.fillRect(0, 0, 240, 320);
            
            // At one frame per 100 ms, each logo stays about 2 seconds.
            if(introTicks < 20) {
                canvasGraphics.drawImage(splashImage, 120, 160, 3);
            } else if(introTicks < 40) {
                canvasGraphics.drawImage(cpLogoImage, 120, 160, 3);
            } else {
                cursorY = 1;
                bonusPoints = 0;
                frameCount = 1L;
                loadLayers();
                collectGarbage();
                loadOffsets();
                panels[4].reset();
                panels[4].layer.setColor(Panel.palette[4]);
                titleImage = loadSpriteImage(495);
                int i;
                for(i = 0; i < 9; ++i) {
                    // Positions are 8.8 fixed point, and + binds before <<. Sprite 0 starts at x
                    // 52, and 40960 is y 160.
                    allSprites[i] = Sprite.spawnAt(4, 3 + Sprite.randomBelow(5), 0, 120 + (i - 4) * 17 << 8, 40960);
                    allSprites[i].variant = Sprite.randomBelow(5);
                }

                scrollOffset = 320;
                menuBackground = Sprite.spawnOfType(2, 0, 0);
                helpSprite = Sprite.spawnOfType(2, 1, 0);
                cursor = Sprite.spawnAt(7, 24, 0, 0, 0);
                gameOverSprite = Sprite.spawnAt(7, 1, 0, 0, 0);
                menuButtonD = Sprite.spawnAt(7, 4, 0, 0, 0);
                bonusMenu = Sprite.spawnAt(7, 8, 0, 0, 0);
                loseSprite = Sprite.spawnAt(7, 19, 0, 0, 0);
                bonusCount = 2;                
            }

            ++introTicks;
            break;
        
        case 1:
        		canvasGraphics.setClip(0, 0, 240, 320);
	            canvasGraphics.setColor(0xffffff);
	            canvasGraphics.fillRect(0, 0, 240, 320);
        		
            // The title's top scrolls up but stops where its bottom meets y 160.
            int titleY = Math.max(scrollOffset, 160 - titleImage.getHeight());
            canvasGraphics.drawImage(titleImage, 120, titleY, 17);

            for(int i = 0; i < 9; ++i) {
                if(allSprites[i] != null) {
                    if((allSprites[i].flags & 32) != 0) {
                        allSprites[i].updateByMode();
                    }

                    allSprites[i].draw();
                    // Sprites past the bottom edge are dropped, so later slots may be null.
                    if((allSprites[i].posY >> 8) >= 320) {
                        allSprites[i] = null;
                    }
                }
            }

            // After 56 frames the menu resources load and the intro layer is released.
            if(bonusPoints > 55) {
                loadSpriteImage(493);
                loadFont();
                updateSprites(0);
                enterScreen(0);
                progressValues[0] = 0;
                bestScores = new int[36][6];
                scoreTable = new int[144];
                bonusPoints = 0;
                
                progressValues[0] = panels.length + 9;	
                panels[4].layer.release(true);
                panels[4].layer = null;
                finishIntro();
            } else {
                // bonusPoints counts frames. Frames 21 to 29 move the title up 30 pixels each,
                // from 320 to 50. At 230 the sprites jump: velY -3840 is 15 pixels per frame up,
                // and velX is 4 either way.
                if(bonusPoints > 20 && bonusPoints < 30) {
                    scrollOffset -= 30;
                    if(scrollOffset <= 0) {
                        bonusPoints = 45;
                        scrollOffset = 320 - titleImage.getHeight() >> 1;
                    } else if(scrollOffset == 230) {
                        for(int i = 0; i < 9; ++i) {
                            allSprites[i].setAction(9, 0);
                            allSprites[i].flags |= 32;
                            allSprites[i].velX = Sprite.randomBelow(2) > 0 ? 1024 : -1024;
                            allSprites[i].velY = -3840;
                        }
                    }
                }

                ++bonusPoints;
            
            } 
            break;
            
        case 9:
            isRunning = false;
            break;
        
        case 11:
        	
            canvasGraphics.setClip(0, 16, 240, 294);
            // Snapshot taken before updateGame changes the board.
            System.arraycopy(boardCells, 0, backupSaveData, 0, boardCells.length);
            updateGame();
            // Only row 0 of comboStates is fed here.
            if(anyKeyPressed()) {
                advanceCombo(0);
            }

            if(levelIndex >= 0) {
                ++elapsedTicks;
                if(levelIndex == 1) {
                    bonusCounter = (int)scores[0];
                }
				
                // && binds before ||. The round ends when a nonzero time limit in seconds is
                // exceeded, or on level 3 when bonusCounter passes its delay.
                if(levelTimeLimits[levelIndex * 3 + bubblesRemaining] > 0 &&
                		elapsedTicks / 10 > levelTimeLimits[levelIndex * 3 + bubblesRemaining] || levelIndex == 3 && bonusCounter > delays[levelIndex * 3 + bubblesRemaining]) {
                    endGame(levelIndex == 5);
                }
            }

            if(levelIndex >= 0 && levelIndex != 3 && bonusCounter >= delays[levelIndex * 3 + bubblesRemaining]) {            	
                cursorY = 20;
                if(levelIndex >= 0) {
                    // + binds before <<, so this sets bit bubblesRemaining * 5 + levelIndex, e.g.
                    // bubblesRemaining 2 and levelIndex 1 set bit 11. Bit 30 is added when the 13
                    // low bits are all set and bits 13 to 17 are clear.
                    achievementBits |= 1 << bubblesRemaining * 5 + levelIndex;
                    if((achievementBits & 262143) == 8191) {
                        achievementBits |= 1073741824;
                    }
                }
            } 
            
            if(isKeyPressed(131072)) {
                savedState = cursorY;
                enterScreen(18);
                
            } else if(isKeyPressed(4098)) {
                // Either flag in 4098 swaps the two cursors' variants.
                int swap = leftCursor.variant;
                leftCursor.variant = rightCursor.variant;
                rightCursor.variant = swap;
            }
            
            // bonusIndexB catches up to bonusIndexA by 2 per frame without overshooting. Each step
            // sets dirty bit 16.
            if(bonusIndexB < bonusIndexA) {
                bonusIndexB += 2;
                if(bonusIndexB >= bonusIndexA) {
                    bonusIndexB = bonusIndexA;
                }

                dirtyFlags |= 16;
            }
            
            break;
        
        case 13:
        	
            canvasGraphics.setClip(0, 16, 240, 294);
            paintScreen();

            if(isKeyReleased(524800)) {
                isFirstRun = false;
            }

            drawFrame();
            boolean hintDone = false;
            if(bonusCount3 == 0) {
                hintDone = hintSprite.animDone;
            }

            if(hintDone || bonusCount3 > 0) {
                if(bonusCount3 == 0) {
                    hintSprite.alive = false;
                }

                bossSprite2.draw();
                if(bossSprite2.step > 2) {
                	Image failImage = null;
                    try {
                        failImage = Image.createImage("/fail.gli");
                        
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    canvasGraphics.drawImage(failImage, 120, 157, 33);
                    
                }
            }

            if(bossSprite2.animDone) {
                if(levelIndex >= 0) {
                    enterScreen(62 + levelIndex);
                    levelIndex = -1;
                    bonusCounter = 0;
                    elapsedTicks = 0;
                } else if(bonusCount > 0) {
                    --bonusCount;
                    enterScreen(17);
                    bonusPoints = 0;
                    resetGame();
                } else {
                    bonusCount = 2;
                    resetGame();
                    enterScreen(11);
                } 

                if(bonusCount3 > 0 && !isPaused) {
                    titleImage = null;
                }

                bossSprite2 = null;
            }
            break;

        case 14:
        	
            canvasGraphics.setClip(0, 16, 240, 294);
            paintScreen();

            if(isKeyReleased(524800)) {
                isFirstRun = false;
            }

            drawFrame();
            
            if(bonusCount3 == 0) {
                if(cameraY >= explosionFrames << 8) {
                    if(bannerSprite.animDone) {
                        bossSprite2.draw();
                        if(bossSprite2.step > 2) {
                            Image successImage = null;
                            try {
                                successImage = Image.createImage("/succ.gli");
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            canvasGraphics.drawImage(successImage, 120, 147, 33);
                            
                        }
                    }
                }
            } else if(bonusCount3 > 0) {
            	
                bossSprite2.draw();
                if(bossSprite2.step > 2) {
                	drawWrappedText(labels[471], 120, 147, 33, -2);
                	
                }
            }

            if(bossSprite2.animDone) {
            	
                if(levelIndex == 5) {
                	
                    bonusCounter = 0;
                    elapsedTicks = 0;
                    // scoreTable has 144 = 4 × 6 × 6 entries. bubblesRemaining picks a block of
                    // 36, coins a row of 6 and bestTime the column. Only a higher score replaces
                    // an entry.
                    int slot = bubblesRemaining * 6 * 6 + coins * 6 + bestTime;
                    scoreTable[slot] = (int)scores[0] > scoreTable[slot] ? (int)scores[0] : scoreTable[slot];
                    enterScreen(30);
                    progressValues[23] = (int)scores[0];
                    
               } else {
                    if(levelIndex >= 0) {
                        enterScreen(62 + levelIndex);
                        levelIndex = -1;
                        bonusCounter = 0;
                        elapsedTicks = 0;
                    } else {
                    	
                        dirtyFlags |= 2;
                        // Ten points per unit that scores[5] is below difficultyStep, and never
                        // negative.
                        progressValues[11] = difficultyStep >= scores[5] ? (int)((difficultyStep - scores[5]) * 10L) : 0;
                        scores[2] += (long)((int)scores[0] + progressValues[11]);
                        progressValues[8] = (int)scores[0];
                        progressValues[3] = (int)scores[3];
                        progressValues[9] = (int)scores[4];
                        // Splits scores[5] into minute and second digits, e.g. 125 gives 0, 2, 0,
                        // 5.
                        progressValues[4] = (int)(scores[5] / 60L % 60L) / 10;
                        progressValues[5] = (int)(scores[5] / 60L % 60L) % 10;
                        progressValues[6] = (int)(scores[5] % 60L) / 10;
                        progressValues[7] = (int)(scores[5] % 60L) % 10;
                        progressValues[10] = (int)scores[6];
                        progressValues[12] = (int)scores[2];

                        // Adds one to bonusCount, capped at 9, when scores[2] and the reduced
                        // value fall in different multiples of 30000. For example, 30100 with
                        // scores[0] 200 and scores[1] 0 compares 1 with 0.
                        if(scores[2] / 30000L > (scores[2] - scores[0] - scores[1] * 50L) / 30000L && bonusCount < 9) {
                            ++bonusCount;
                        }

                        if(bonusCount3 > 0) {
                            enterScreen(28);
                        } else {
                            enterScreen(29);
                        }

                        if(flags != 2) {
		
                            ++bonusMultiplier;
                            // bestTime runs 0 to 5 and then rolls over into coins, matching the 6
                            // columns per row of scoreTable.
                            if(bestTime + 1 == 6) {
                                
                                bonusCount2 |= 64;
                                ++coins;
                                bestTime = 0;
                                
                            } else {
                            	
                                ++bestTime;
                                
                            }
                        }
                        if(levelIndex < 0) {
                        	
                            saveBestScores();
                            
                        }
                    }
                }
               
                resetGame();
            }
            
            break;
        
        case 19:
        	
            canvasGraphics.setClip(0, 16, 240, 294);
            if(isKeyPressed(65536)) {
                enterScreen(53);
                cursorIndex2 = -1;
            }

            updateGame2();
            canvasGraphics.setClip(0, 0, 240, 320);
            drawLevelNames(237, 249);
            
            break;
        
        case 20:
        	
            canvasGraphics.setClip(0, 16, 240, 294);
            paintScreen();

            if(isKeyReleased(524800)) {
                isFirstRun = false;
            }

            drawFrame();
            boolean allCleared = true;

            for(int idx = allSprites.length - 1; idx >= 0; --idx) {
                bossSprite2 = allSprites[idx];
                if(bossSprite2 != null) {
                    allCleared = false;
                    bossSprite2.updateByMode();
                    if(bossSprite2.mode != 4 || (bossSprite2.posY >> 8) < 294 - bossSprite2.radius) {
                        bossSprite2.draw();
                    }

                    // Mode 4 sprites fall to a floor at 294 - radius. Each touch, with equal
                    // chance, either bounces at half speed or removes the sprite. Leaving the
                    // 0..240 width also removes it.
                    if(bossSprite2.mode == 4) {
                        if((bossSprite2.posX >> 8) >= 0 && (bossSprite2.posX >> 8) <= 240) {
                            if((bossSprite2.posY >> 8) >= 294 - bossSprite2.radius) {
                                if(Sprite.randomBelow(2) > 0) {
                                    bossSprite2.velY = -(bossSprite2.velY >> 1);
                                } else {
                                    allSprites[idx] = null;
                                }
                            }
                        } else {
                            allSprites[idx] = null;
                        }
                    } else if(bossSprite2.animDone) {
                        allSprites[idx] = null;
                    }

                    bossSprite2 = null;
                }
            }

            if(canContinue() && allCleared) {
                // The increment happens before the add: cursorIndex2 0 enters screen 42 and
                // becomes 1, and 8 enters 50.
                if(cursorIndex2 >= 0 && cursorIndex2 <= 3 || cursorIndex2 == 8) {
                    enterScreen(41 + ++cursorIndex2);
                } else if(cursorIndex2 != 4 && (cursorIndex2 <= 4 || cursorIndex2 == 8)) {
                    endGame(true);
                } else {
                    enterScreen(53);
                    cursorIndex2 = -1;
                }
            }
            break;
        
        case 21:
        	
            canvasGraphics.setClip(0, 16, 240, 294);
            paintScreen();

            if(isKeyReleased(524800)) {
                isFirstRun = false;
            }

            drawFrame();
            bossSprite2.draw();

            if(bossSprite2.step > 2) {
            	Image startImage = null;
                try {
                    startImage = Image.createImage("/start.gli");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                canvasGraphics.drawImage(startImage, 120, 162, 33);
                
            }

            if(bossSprite2.animDone) {
                frameCount = 0L;

                cursorIndex2 = -1;
                if(cursorIndex2 >= 0) {
                    enterScreen(41 + cursorIndex2);
                } else {
                    if (bonusCount3 == 0) {
                    	bonusActive = true;
                    }
                    cursorY = 11;
                }

                isPaused = false;
                bossSprite2 = null;
                
                // Records the start time in milliseconds.
                scores[5] = (long)System.currentTimeMillis();
            }
            break;
            
        case 100:
            updateScene();
            // updateScene may switch screens; the old menu is then not painted this frame.
            if(cursorY != 100) {
                return;
            }

            if(menuBackground != null || currentMenu == 0 || currentMenu >= 68 && currentMenu <= 70) {
                paintScreen();
            }

            // paintMenu sets these to 0 or more to request level names, drawn below with the
            // full-screen clip.
            offsetX = -1;
            cursorX = -1;
            paintMenu();
            if(currentMenu > 0
                    && currentMenu != 3
                    && currentMenu != 17
                    && currentMenu != 60
                    && currentMenu != 29
                    && (currentMenu < 82 || currentMenu > 88)
                    && (currentMenu < 37 || currentMenu > 40)
                    && (currentMenu < 41 || currentMenu > 53)
                    && (currentMenu < 68 || currentMenu > 70)) {
                helpSprite.draw();
            }

            if(offsetX >= 0 || cursorX >= 0) {
                canvasGraphics.setClip(0, 0, 240, 320);
                drawLevelNames(offsetX, cursorX);
            }
        }
    }
    
    // Follows a key sequence; slot 0 of each row holds the index of the next expected key.
    public final void advanceCombo(int index) {
        // The row's last element completes it: row 0 wins the round, row 1 ends the game, and row
        // 2 sets scores[2], bonusMultiplier and achievementBits. A wrong press resets progress to
        // 1 and is not counted as the first key.
        int step = this.comboStates[index][0];
        if(isKeyPressed(this.comboStates[index][step])) {
            ++step;
            if(step == this.comboStates[index].length) {
                if(index == 0) {
                    cursorY = 20;
                    if(levelIndex >= 0) {
                        achievementBits |= 1 << bubblesRemaining * 5 + levelIndex;
                        if((achievementBits & 262143) == 8191) {
                            achievementBits |= 1073741824;
                        }
                    }
                } else if(index == 1) {
                    endGame(false);
                } else if(index == 2) {
                    scores[2] = 50000L;
                    bonusMultiplier = 36;
                    achievementBits = 262143;
                }

                step = 1;
            }
        } else {
            step = 1;
        }

        this.comboStates[index][0] = step;
    } 
    
    /**
     * Called once per frame, with scrollOffset counting the frames. When done it leaves
     * scrollOffset at -1 and clears statusText, hintIndex and bossSprite2.
     */
    static final void drawTransition() {
        ++scrollOffset;
        int remaining = 6;

        int bits;
        // shift the six low bits until a set bit is found
        for(bits = bubbleRadius & 63; (bits & 1) == 0 && --remaining > 0; bits >>= 1) {
            ;
        }

        // bits is nonzero exactly when any of the six low bits of bubbleRadius is set. In that
        // case only bossSprite2 is drawn, on frames 2 to 13.
        if(bits != 0) {
            if(scrollOffset == 1) {
                return;
            }

            if(scrollOffset < 14) {
                bossSprite2.draw();
            } else {
                scrollOffset = -1;
                bossSprite2 = null;
            }
        } else if(scrollOffset < 3) {
            canvasGraphics.setColor(0xf1f1f1);
            canvasGraphics.drawLine(0, 163 - scrollOffset * 10, 240, 163 - scrollOffset * 10);
            canvasGraphics.drawLine(0, 163 - (scrollOffset + 6) * 10, 240, 163 - (scrollOffset + 6) * 10);
            canvasGraphics.setColor(0x66cccc);
            canvasGraphics.fillRect(0, 163 - scrollOffset * 10 + 1, 240, scrollOffset * 20 - 1);
        } else if(scrollOffset == 3) {
            canvasGraphics.setColor(0xf1f1f1);
            canvasGraphics.drawLine(0, 138, 240, 138);
            canvasGraphics.drawLine(0, 188, 240, 188);
            canvasGraphics.setColor(0x66cccc);
            canvasGraphics.fillRect(0, 139, 240, 49);
        } else if(scrollOffset < 14) {
            canvasGraphics.setColor(0xf1f1f1);
            canvasGraphics.drawLine(0, 138, 240, 138);
            canvasGraphics.drawLine(0, 188, 240, 188);
            canvasGraphics.setColor(0x66cccc);
            canvasGraphics.fillRect(0, 139, 240, 49);
            bossSprite2.draw();
            // A pending hit count shows label 200 instead of statusText.
            if(activeSprite2 != null && activeSprite2.pendingHits > 0) {
                drawWrappedText(labels[200], 120, 158, 20, 0);
            } else {
            	drawWrappedText(statusText, 120, 158, 17, 0);
            }
        } else {
            scrollOffset = -1;
            statusText = "";
            hintIndex = 0;
            bossSprite2 = null;
        }
    }
    
}

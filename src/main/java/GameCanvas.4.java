import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  private static final int SC_WIDTH = 240;
  private static final int SC_HEIGHT = 320;
  private static final int GUIDE_H = 294;
  private static final int LEVEL_SLY = 16;
  private static final int MAX_SPRITES = 36;
  private static final int ACTION_FLOAT_IN = 21;
  private static final int ACTION_FALL = 20;
  private static final int MODE_BLINK_DECOR = 4;
  private static final int STATE_CONFIRM = 18;

  static Image offscreenImage;
  static int tickCounter;
  static Graphics offscreenGraphics;
  static int cursorY;
  static int savedState;
  static int stateParam;
  static int flags;
  static boolean stateFlag;
  static int cursorIndex2 = -1;

  static final int[] levelLimits = { 0, 1, 1, 1, 5, 3, 3, 5, 4, 4 };

  static int levelIndex = -1;
  static int bonusCounter;

  static final int[] delays = { 5, 5, 5, 300, 400, 500, 8, 9, 10, 60, 50, 40,
      70, 100, 300, 1, 1, 1, 1, };

  static int elapsedTicks;

  static final int[] levelTimeLimits = { 120, 100, 80, 150, 150, 150, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 60, 180, 300, 600 };

  static int[] choices = new int[2];
  static int bubblesRemaining;
  static int modeIndex = 0;
  static int cursorPos;
  static Sprite[] buttons = new Sprite[3];
  static int selectedItem;
  static int[][] levelTable;
  static byte speedLevel = 1;
  static int menuIndex;
  static int menuOffset;
  static int currentRow;
  static int menuScroll;
  static int frameTime;
  static int keyState;
  static int colorKey;
  static boolean bonusActive = false;
  static Sprite firstSprite;
  static Sprite holdBubble;
  static int cameraY;
  static int[] colorCounts;
  static int bulletX;
  static int bulletY;
  static Sprite leftCursor;
  static Sprite rightCursor;
  static Sprite bossSprite;

  static final int[] colorPalette = {
      16711680, 16776960, 255, 65280, 16711935 };

  static Sprite cannon;
  static Sprite baseSprite;
  static Sprite bossSprite2;
  static Sprite[] allSprites = new Sprite[36];
  static Sprite bannerSprite;
  static Sprite overlaySprite;
  static long[] scores = new long[7];
  static int bonusCount;
  static int aimDx;
  static int aimDy;
  static boolean isFirstRun = false;
  static int startX;
  static int startY;
  static int popupState = 0;
  public static Image buttonImage;
  static Sprite[] enemies;
  static Graphics canvasGraphics;
  static short[] mapData;
  static int comboTimer;
  static int bonusCheck;
  static int gaugeMax;
  static int bonusIndexA;
  static int bonusIndexB;
  static int removedCount;
  static int bonusCount3;
  static int maxBubbleTypes = 9;
  static int[][] eventQueue = new int[10][6];
  public static int eventCount = 0;
  static boolean isMusicPlaying;
  static int dirtyFlags;
  static String currentMessage;
  static short[] layoutCoords;
  public static String[] labels;
  public static int menuFlag;

  // Draws a dotted trail from the sprite's origin towards its position.
  static final void drawTrail(Sprite sprite) {
    // Each step is 3/20 of the fixed-point distance; the shift to pixels comes after the
    // subtraction, so sub-pixel precision is kept.
    int stepX = (sprite.posX - sprite.originX) * 3 / 20;
    int stepY = (sprite.posY - sprite.originY) * 3 / 20;
    int wobble = 0;
    for (int i = 0; i < 20; i++) {
      // The sideways wobble alternates sign per dot and wraps to 0 after 8.
      int x = (sprite.posX - stepX * i >> 8) + (i % 2 == 0 ? wobble : -wobble);
      int y = sprite.posY - stepY * i >> 8;
      // Masking with 0xaaaaaa dims the colour; each dot is a small cross with a white centre
      // pixel.
      canvasGraphics.setColor(colorPalette[sprite.variant & 7] & 0xaaaaaa);
      canvasGraphics.drawLine(x - 2, y, x + 2, y);
      canvasGraphics.drawLine(x, y - 2, x, y + 2);
      canvasGraphics.setColor(16777215);
      canvasGraphics.drawLine(x, y, x, y);
      if (++wobble > 8) {
        wobble = 0;
      }
    }
  }

  /**
   * 移动精灵的动画相关更新
   */
  static final void updateSprites() {
    Sprite sprite;

    int i = MAX_SPRITES;
    // 循环更新所有精灵（从后向前）
    while (--i >= 0)
      if ((sprite = allSprites[i]) != null && sprite.alive) {
        sprite.updateByMode();
        // Decor sprites are hidden once they reach the guide line at GUIDE_H minus their radius.
        if ((sprite.mode != MODE_BLINK_DECOR || sprite.posY >> 8 < (GUIDE_H - sprite.radius)))
          sprite.draw();
        if ((sprite.mode == 3 && sprite.action == 0 && sprite.step > 2))
          drawWrappedText(labels[470], SC_WIDTH / 2, 147, 33, -2);
        // Decor in actions 21 to 25 is consumed when its timer reaches 0: actions 21 to 24 score,
        // and 25 adds a bonus capped at 9.
        if (sprite.mode == MODE_BLINK_DECOR) {
          if (sprite.action >= ACTION_FLOAT_IN && sprite.action <= 25 && sprite.timer == 0) {
            if (sprite.action >= ACTION_FLOAT_IN && sprite.action <= 24) {
              dirtyFlags |= 0x2;
              // Score from action: 50 * (1 + (action - 22)^2), so actions 21, 22, 23 and 24 give
              // 100, 50, 100 and 250.
              int sc = 50 * (1 + (sprite.action - ACTION_FLOAT_IN - 1) * (sprite.action - ACTION_FLOAT_IN - 1));
              scores[0] += (long) sc;
              allocSprite(1, sc, 160, 25, 0);
            } else if (sprite.action == 25) {
              if (bonusCount < 9)
                bonusCount++;
              dirtyFlags |= 0x8;
              allocSprite(2, 0, 5, 310, 223);
            }
            sprite.alive = false;
            continue;
          }
          // Decor that leaves the screen sideways dies. At the guide line it bounces back at half
          // speed when randomBelow(2) is positive, otherwise it dies.
          if (sprite.posX >> 8 <= SC_WIDTH && sprite.posX >> 8 >= 0) {
            if (sprite.posY >> 8 >= (GUIDE_H - sprite.radius)) {
              if (Sprite.randomBelow(2) > 0) {
                sprite.velY = -(sprite.velY >> 1);
              } else {
                sprite.alive = false;
              }
            }
          } else {
            sprite.alive = false;
          }
        } else if (sprite.animDone) {
          sprite.alive = false;
        }
      }
  }

  /**
   * 分配
   *
   * @param mode 特殊效果类型
   * @param arg0 入参
   * @param arg1 入参
   * @param arg2 入参
   * @param arg3 入参
   */
  static final void allocSprite(int mode, int arg0, int arg1, int arg2, int arg3) {
    // eventQueue is a ring of 10 slots filled from index maxBubbleTypes downwards. A slot is free
    // while entry 0 is 0, so mode must be nonzero; when the target slot is still in use the event
    // is dropped and the index stays put.
    if (eventQueue[maxBubbleTypes][0] == 0) {
      eventQueue[maxBubbleTypes][0] = mode;
      eventQueue[maxBubbleTypes][1] = arg0;
      eventQueue[maxBubbleTypes][2] = arg1;
      eventQueue[maxBubbleTypes][3] = arg2;
      eventQueue[maxBubbleTypes][5] = 0;
      eventQueue[maxBubbleTypes][4] = arg3;
      // Steps down with wrap-around: (0 + 10 - 1) % 10 = 9.
      maxBubbleTypes = (maxBubbleTypes + 10 - 1) % 10;
      if (mode == 6 || mode == 4) {
        eventCount++;
      }
    }
  }

  /**
   * Always returns true.
   */
  static final boolean canContinue() {
    int i = 0;
    return true;
  }

  static final void setupLevel() {

    // 95 is 0x5F: it sets every bit drawHud checks (0x2, 0x4, 0x8, 0x10, 0x40) plus 0x1, so the
    // whole HUD repaints.
    dirtyFlags = 95;
    menuFlag = 0;
    isMusicPlaying = false;

    // Stage 0 starts with no chain. The switch below dereferences firstSprite for stages 1 to 3,
    // which rely on the chain buildRoute makes.
    if (cursorIndex2 != 0) {
      buildRoute();

      Sprite s = holdBubble;

      if (cursorIndex2 == 7) {
        // Positions are 8-bit fixed point: 88576, 83200 and 76288 become track indices 346, 325
        // and 298 after the shift below.
        s.pathPos = 88576;
      } else if (cursorIndex2 >= 8) {
        s.pathPos = 83200;
      } else {
        s.pathPos = 76288;
      }

      s.trackIndex = s.pathPos >> 8;

      int i = 1;
      while (s != null) {
        // i counts chain sprites from holdBubble (1) backwards along prevSprite.
        if (cursorIndex2 == 5 && i == 1 || cursorIndex2 == 7 && i >= 4 && i <= 5) {
          s.variant = 17;

        }

        if (cursorIndex2 == 8 && i == 3) {
          s.setAction(44, 0);

          s.bonusType = 16;

          s.timer = -1;
          s.setVariant(504);

        } else if (cursorIndex2 == 9 && i == 3) {
          s.setAction(50, 0);
          s.bonusType = 1 << 10;
          s.timer = -1;
          s.setVariant(504);

        }
        if (s.prevSprite != null) {
          s.dragPrev();
          s = s.prevSprite;

          if (cursorIndex2 == 4 || cursorIndex2 == 6) {
            if (s == holdBubble.prevSprite && cursorIndex2 == 4) {
              // 41728 >> 8 = 163.
              s.pathPos = 41728;
              s.trackIndex = s.pathPos >> 8;
            }
            s.variant = 256;
            s.setAction(35, 0);
          }
          i++;

        } else {
          break;
        }
      }
    } else {
      holdBubble = null;
      firstSprite = null;
    }
    comboTimer = 0;

    int i = 0;
    switch (cursorIndex2) {
      case 0:
        i = 12;
        break;
      case 1:
        firstSprite.variant = 34;
        leftCursor.variant = 34;
        rightCursor.variant = 34;
        i = 11;
        break;
      case 2:
        firstSprite.variant = 17;
        i = 11;
        break;
      case 3:
        firstSprite.variant = 17;
        rightCursor.variant = 17;
        i = 14;
        break;
      case 4:
        i = 16;
        break;
      case 5:
        i = 11;
        break;
      case 6:
        leftCursor.variant = 17;
        rightCursor.variant = 34;
        i = 10;
        break;
      case 7:
        leftCursor.variant = 17;
        i = 11;
        break;
      case 8:
      case 9:
        i = 11;
        break;
      default:
        break;
    }

    cannon.setAngle(45, 90, 0);
    // bossSprite2 is spawned at x 120 with the per-stage action chosen above.
    bossSprite2 = Sprite.spawnAt(3, i, 0, 120, cannon.posY - 65);
  }

  final void updateGame2() {
    if (isKeyPressed(131072)) {
      savedState = cursorY;
      enterScreen(STATE_CONFIRM);
    }

    if (isFirstRun) {
      // A key held over from the previous screen is swallowed until it is released, and that frame
      // is skipped.
      if (isKeyReleased(524800)) {
        isFirstRun = false;
        return;
      }
      clearKeys(524800);
    }

    {
      int aimAngle = cannon.angle;
      // Each stage gates input by bossSprite2's action and moves it on when the cannon angle
      // crosses a threshold. For example, stage 0 goes from 12 to 10 at angle 60 or less, then to
      // 11 at 90 or more.
      switch (cursorIndex2) {
        case 0:
          if (bossSprite2.action == 12) {
            clearKeys(1032);

            if (aimAngle <= 60)
              bossSprite2.setAction(10, 0);
          }
          if (bossSprite2.action == 10) {
            clearKeys(260);

            if (aimAngle >= 90)
              bossSprite2.setAction(11, 0);
          }
          if (bossSprite2.action == 11)
            clearKeys(524800);
          break;

        case 1:
        case 2:
          clearKeys(524800);
          break;

        case 3:
          if (bossSprite2.action == 14) {
            clearKeys(4098);
            if (isKeyPressed(4098)) {
              int t = leftCursor.variant;
              leftCursor.variant = rightCursor.variant;
              rightCursor.variant = t;

              bossSprite2.setAction(11, 0);

            }
          }
          if (bossSprite2.action == 11)
            clearKeys(524800);
          break;

        case 4:
          clearKeys(524865);
          // Stage 4 swaps actions 16 and 8 each time the current animation ends.
          if (bossSprite2.action == 16 && bossSprite2.animDone) {
            bossSprite2.setAction(8, 8);
          }
          if (bossSprite2.action == 8 && bossSprite2.animDone) {
            bossSprite2.setAction(16, 8);
          }
          break;

        case 5:
          clearKeys(isMusicPlaying ? 0 : 524800);
          break;

        case 6:
          if (bossSprite2.action == 10) {
            clearKeys(260);

            if (aimAngle >= 100
                || aimAngle >= 95 && holdBubble.prevSprite.variant != 17) {
              bossSprite2.setAction(11, 0);
            }
          }
          if (bossSprite2.action == 11) {
            clearKeys(isMusicPlaying ? 0 : 524800);
            if (aimAngle < 100
                && holdBubble.prevSprite.variant == 17) {

              bossSprite2.setAction(10, 0);
              isMusicPlaying = false;
            }
          }
          if (firstSprite != null) {
            bonusIndexA = bonusIndexB = 0;
          }

          break;

        case 7:
          if (bossSprite2.action == 11) {
            clearKeys(isMusicPlaying ? 0 : 524800);
            if (isMusicPlaying) {

              bossSprite2.setAction(12, 0);
              isMusicPlaying = false;
            }
          }

          if (bossSprite2.action == 12) {
            clearKeys(1032);

            if (aimAngle <= 80)
              bossSprite2.setAction(11, 0);
          }

          break;

        case 8:
        case 9:
          clearKeys(524800);
          break;

        default:
          break;
      }
    }

    paintScreen();

    if (bonusActive) {
      if (holdBubble.pathPos >> 8 > mapData.length / 5) {
        bonusActive = false;

      }
    }

    cannon.updateByMode();
    overlaySprite.draw();
    bannerSprite.draw();

    Sprite label = firstSprite;
    if (label != null) {
      label.headFlag = 1;
      if ((bonusCheck & 4) != 0) {
        // With bonusCheck bit 4 set, the chain is updated tail to head through prevSprite,
        // otherwise head to tail. Both walks stop at null or at the first dead sprite.
        Sprite s = holdBubble;
        do {
          s.updateByMode();
          if ((s = s.prevSprite) == null)
            break;
        } while (s.alive);
      } else {

        do {
          label.updateByMode();
          if ((label = label.nextSprite) == null) {
            break;
          }
        } while (label.alive);
      }
      canvasGraphics.setClip(0, LEVEL_SLY, SC_WIDTH, GUIDE_H);
      paintSprites(0);

      label = firstSprite;
      while (label != null && label.alive) {

        if (label.action == 8 && label.animDone) {
          removeSprite(label);
        }
        label = label.nextSprite;
      }

    }

    updateSprites();

    // Once the gauge passes gaugeMax, both indices become -1. This stops the +4 in removeSprite
    // and draws an empty bar. Every nextSprite link is then cut, walking back from firstSprite.
    if ((flags & 0x2) == 0 && bonusIndexA > gaugeMax) {

      bonusIndexA = bonusIndexB = -1;
      dirtyFlags |= 0x10;
      label = firstSprite;

      while (label != null) {
        if (label.prevSprite != null)
          label.prevSprite.nextSprite = null;
        label = label.prevSprite;
      }

      if (firstSprite != null)

        firstSprite.prevSprite = null;
    }

    // Stages 1 to 7 show a hint. Stages 1 to 4 use labels 340 to 343, stage 2 with isMusicPlaying
    // moves to 342, and stages 5 to 7 use 345 to 347.
    if (cursorIndex2 >= 1 && cursorIndex2 <= 4 || cursorIndex2 >= 5
        && cursorIndex2 <= 7) {
      int i = -1;
      if (cursorIndex2 >= 1 && cursorIndex2 <= 4) {
        i = 340 + cursorIndex2 - 1;
      }
      if (cursorIndex2 == 2 && isMusicPlaying)
        i++;
      if (cursorIndex2 >= 5) {
        i = 345 + cursorIndex2 - 5;
      }
      drawWrappedText(labels[i], SC_WIDTH / 2, 122, 17, 0);
    }

    label = firstSprite;
    while (label != null && label.alive) {
      // Flag 4 asks for one combo check and is cleared after it; combo is reset unless the sprite
      // is in action 8.
      if ((label.flags & 4) != 0) {
        Sprite.tryCombo(label);
        label.flags &= ~4;
        if (label.action != 8)
          label.combo = 0;
      }
      label = label.nextSprite;
    }

    updateBullet();

    if (bossSprite2 != null)
      bossSprite2.draw();

    drawHud();

    // 76032 is 297 pixels, and the ball slides up one pixel per frame until it gets there.
    // childSprite is kept in whole pixels, hence the plain decrement.
    if (leftCursor.posY > 76032) {
      leftCursor.posY -= 1 << 8;

      if (leftCursor.childSprite != null) {
        leftCursor.childSprite.posY--;
      }

    }

    canvasGraphics.setColor(Sprite.colors[leftCursor.variant & 0x7]);
    canvasGraphics.fillArc(bulletX - 3, bulletY - 3, 6, 6, 0, 360);
    cannon.draw();

    if (leftCursor.childSprite != null) {
      leftCursor.childSprite.draw();
    } else {
      leftCursor.draw();
    }

    rightCursor.draw();
    baseSprite.draw();
    paintAim();
  }

  static final void hitSprites(int centerX, int centerY) {
    Sprite sprite = firstSprite;
    int i, j;
    i = centerX;
    j = centerY;
    while (sprite != null && sprite.alive) {
      // mapData packs a track point as x in the high byte and y in the low byte. Sprites whose
      // track point lies within 45 of the centre explode.
      if (Sprite.approxDistance(((mapData[sprite.trackIndex] & 0xff00) >> 8) - i, (mapData[sprite.trackIndex] & 0xff) - j) < 45)
        sprite.explode();
      sprite = sprite.nextSprite;
    }
  }

  static final void handleHits(int pos[]) {
    Sprite sprite = firstSprite;
    while (sprite != null && sprite.alive) {
      sprite.syncPosition();
      if ((Sprite.inBox(sprite.posX, sprite.posY, pos))
          && sprite.action != 8
          && sprite.action != 11 && sprite.action != 10) {

        // Actions 8, 10 and 11 are immune; actions 21 to 24 add 50 before exploding.
        if (sprite.action >= ACTION_FLOAT_IN && sprite.action <= 24) {
          scores[0] += 50;
        }

        sprite.explode();
      }
      sprite = sprite.nextSprite;
    }
  }

  static final void drawHud() {
    // Each dirty bit repaints its HUD area from buttonImage inside its own clip, then clears
    // itself: 0x4 is the message panel, 0x2 the score, 0x10 the gauge and 0x8 the bonus count.
    // 0x40 is never cleared here, so "Menu " is drawn every frame while it is set.
    if (dirtyFlags != 0) {
      if ((dirtyFlags & 4) != 0) {
        canvasGraphics.setClip(0, SC_HEIGHT - layoutCoords[7],
            layoutCoords[6], layoutCoords[7]);
        canvasGraphics.drawImage(buttonImage, 0, SC_HEIGHT,
            Graphics.BOTTOM | Graphics.LEFT);
        canvasGraphics.setClip(0, 0, layoutCoords[2],
            layoutCoords[3]);
        canvasGraphics.drawImage(buttonImage, 0, 0, Graphics.TOP
            | Graphics.LEFT);

        drawOutlinedText(currentMessage,
            layoutCoords[16], layoutCoords[17], 20, 0);

        if ((flags & 0x2) == 0 || (levelIndex < 3 && levelIndex >= 0)) {
          if (cursorIndex2 < 0) {
            drawMappedText(Integer.toString(levelIndex < 0 ? currentRow + 1
                : bubblesRemaining + 1),
                labels[1], layoutCoords[16],
                layoutCoords[17], Graphics.TOP | Graphics.LEFT, 0, true);
          }
        }

        dirtyFlags &= ~0x4;
      }
      // score
      if ((dirtyFlags & 0x2) != 0) {

        canvasGraphics.setClip(layoutCoords[20],
            layoutCoords[21], layoutCoords[22],
            layoutCoords[23]);
        canvasGraphics.drawImage(buttonImage, 0, 0, 20);

        drawMappedText(Integer.toString((int) scores[0]), labels[2],
            layoutCoords[20] + layoutCoords[22],
            layoutCoords[21], Graphics.TOP | Graphics.RIGHT, -2, true);

        dirtyFlags &= ~0x2;
      }

      if ((dirtyFlags & 0x10) != 0 && (flags & 0x2) == 0) {
        // The fill shrinks as bonusIndexB grows: gaugeMax 100, bonusIndexB 25 and layoutCoords[30]
        // 80 give (100 - 25) * 80 / 100 = 60. gaugeMax must be nonzero while bonusIndexB is not
        // negative.
        int rw = bonusIndexB < 0 ? 0 : ((gaugeMax - bonusIndexB)
            * layoutCoords[30] / gaugeMax);

        canvasGraphics.setClip(layoutCoords[28], layoutCoords[29], rw
            + 2 + layoutCoords[14], layoutCoords[31]);
        canvasGraphics.drawImage(buttonImage, 0, SC_HEIGHT,
            Graphics.BOTTOM | Graphics.LEFT);
        canvasGraphics.setColor(0xff8800);
        canvasGraphics.fillRect(layoutCoords[28],
            layoutCoords[29] + 2, rw, layoutCoords[31]);
        canvasGraphics.setClip(layoutCoords[28] + rw,
            layoutCoords[29], layoutCoords[14],
            layoutCoords[15]);
        canvasGraphics.drawImage(buttonImage, layoutCoords[28] + rw
            - layoutCoords[12], layoutCoords[29]
            - layoutCoords[13], 20);
        dirtyFlags &= ~0x10;
      }
      if ((dirtyFlags & 0x8) != 0
          && cursorY != 100 && popupState == 0 && levelIndex < 0) {
        if (cursorIndex2 < 0) {

          canvasGraphics.setClip(0, SC_HEIGHT - layoutCoords[11],
              layoutCoords[10], layoutCoords[11]);
          canvasGraphics.drawImage(buttonImage, 0 - layoutCoords[8],
              SC_HEIGHT - layoutCoords[11]
                  - layoutCoords[9], 20);

          drawMappedText(Integer.toString(bonusCount), labels[1],
              layoutCoords[24], layoutCoords[25], 20, 0, true);

          dirtyFlags &= ~0x8;
        }
      }

      if ((dirtyFlags & 0x40) != 0
          && cursorY != 100) {
        canvasGraphics.setClip(0, 280, SC_WIDTH, 40);
        drawColoredText("Menu ", 2, SC_HEIGHT, Graphics.BOTTOM | Graphics.LEFT,
            0, 43775);

      }
    }

    if (cursorPos == 2) {

      canvasGraphics.setClip(0, 0, SC_WIDTH, SC_HEIGHT);
      for (int i = buttons.length - 1; i >= 0; --i) {
        buttons[i].draw();
      }
    } else if (levelIndex >= 0 && cursorY == 11) {
      canvasGraphics.setClip(layoutCoords[48], layoutCoords[49],
          layoutCoords[50], layoutCoords[51]);
      canvasGraphics.drawImage(buttonImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      drawTimer();

    }

    if (levelIndex >= 0) {
      int limit = 0;
      int current = 0;

      // delays is indexed by levelIndex * 3 + bubblesRemaining. Levels 4 and 5 count down from the
      // limit, and levels 0 to 3 count up.
      if (levelIndex >= 4 && levelIndex <= 5) {
        current = delays[levelIndex * 3 + bubblesRemaining] - bonusCounter;
        limit = delays[levelIndex * 3 + bubblesRemaining];
      } else if (levelIndex >= 0 && levelIndex <= 3) {
        current = bonusCounter;
        limit = delays[levelIndex * 3 + bubblesRemaining];
      }

      if (limit > 0) {
        canvasGraphics.setColor(0xff0000);
        String text = labels[5];
        int xl = 0;
        // The limit is right-aligned at 10 pixels per digit: three digits start at 140, two at 150
        // and one at 160. The current value sits left of it, with labels[257] between them at xl -
        // 10.
        if (limit >= 100) {
          xl = 140;
        } else if (limit >= 10) {
          xl = 140 + 10;
        } else
          xl = 140 + 10 + 10;

        int xr = 0;
        if (current >= 100) {
          xr = xl - 10 * 4;
        } else if (current >= 10) {
          xr = xl - 3 * 10;
        } else {
          xr = xl - 2 * 10;
        }

        drawMappedText(Integer.toString(current < 0 ? 0 : current), text, xr,
            layoutCoords[3], Graphics.TOP | Graphics.LEFT, 0, true);
        drawMappedText(Integer.toString(limit), text, xl, layoutCoords[3],
            Graphics.TOP | Graphics.LEFT, 0, true);

        drawWrappedText(labels[257], xl - 10, layoutCoords[3], 20, 1);
      }
    }

    // Leaves the playfield clip set for the sprite drawing that follows in updateGame2.
    canvasGraphics.setClip(0, LEVEL_SLY, SC_WIDTH, GUIDE_H);
  }

  // 绘制关卡计时器（钟表样式）
  static final void drawTimer() {

    // Only levels 0, 1 and 5 have a clock; their limits come from levelTimeLimits at levelIndex *
    // 3 + bubblesRemaining.
    if (levelIndex == 5 || levelIndex == 0 || levelIndex == 1) {
      canvasGraphics.setColor(0xff0000);

      int limit = levelTimeLimits[levelIndex * 3 + bubblesRemaining];

      short xtrim = layoutCoords[48], ytrim = layoutCoords[49];

      canvasGraphics.setClip(xtrim, ytrim, layoutCoords[50],
          layoutCoords[51]);

      if (limit > 0) {
        // Ten ticks make one unit, and ts is split into mm:ss digits. For example, limit 120 and
        // elapsedTicks 250 give ts 95, drawn as 01:35.
        int ts = limit - (elapsedTicks / 10);
        int v1 = ts / 60 / 10;
        int v2 = ts / 60 % 10;
        int v3 = ts % 60 / 10;
        int v4 = ts % 60 % 10;
        String text = labels[2];

        // Below 10 units the digits blink, showing only in the second half of each unit.
        if (ts >= 10 || elapsedTicks % 10 >= 5) {
          drawMappedText(Integer.toString(v1), text, xtrim, ytrim, Graphics.TOP | Graphics.LEFT, 0, true);
          drawMappedText(Integer.toString(v2), text, xtrim + 10, ytrim,
              Graphics.TOP | Graphics.LEFT, 0, true);
          drawMappedText(Integer.toString(v3), text, xtrim + 10 + 10 + 6, ytrim,
              Graphics.TOP | Graphics.LEFT, 0, true);
          drawMappedText(Integer.toString(v4), text, xtrim + 10 + 10 + 10
              + 6, ytrim, Graphics.TOP | Graphics.LEFT, 0, true);
          drawWrappedText(labels[256], xtrim + 10 * 2, ytrim, 20, 0);
        }

      }

      canvasGraphics.setClip(0, LEVEL_SLY, SC_WIDTH, GUIDE_H);

    }
  }

  /**
   * 准备下一个发射物
   *
   * @return 已有发射中的球时返回 false
   */
  static final boolean advanceBall() {
    // bossSprite is non-null while a ball is in flight, and only one may fly at a time.
    if (bossSprite != null) {
      return false;
    }
    // 发射
    leftCursor.posY = 76032;
    leftCursor.setAction(2, 0);
    if (cursorIndex2 < 0) {
      cannon.velX = cannon.velX + 20;
    }
    updateBallVelocity();

    // The fired ball becomes bossSprite, the waiting ball moves into the launcher and a new
    // waiting ball is spawned; flag 0x400 marks the waiting one.
    bossSprite = leftCursor;
    rightCursor.flags &= ~0x400;
    leftCursor = rightCursor;// 填补空缺的发射物
    leftCursor.setAction(1, 0);
    leftCursor.posX = startX << 8;
    leftCursor.posY = 78336;
    if (leftCursor.childSprite != null) {
      leftCursor.childSprite.posX = (startX);
      leftCursor.childSprite.posY = 306;
    }
    rightCursor = Sprite.spawnRandom(-1, -1, true);

    if ((bonusCheck & 0x2000) != 0) {
      rightCursor.variant = colorKey;
    }

    if (levelIndex == 4) {
      rightCursor.variant = Sprite.sizes[choices[Sprite
          .randomBelow(2)]];
    }

    // >>> keeps the index non-negative for any variant.
    if (cursorPos == 2) {
      rightCursor.variant = buttons[(~rightCursor.variant >>> 1)
          % buttons.length].variant;
    }
    rightCursor.posX = startY << 8;
    rightCursor.posY = 76800;
    rightCursor.flags |= 0x400;

    // While any enemy is alive, both balls are rerolled until their colour still has a count above
    // zero. This loops forever if no colour reachable from Sprite.sizes[0..4] has one.
    if (bonusCount3 > 0) {
      boolean t = false;
      int i = 0;
      while (i < enemies.length) {
        if (!enemies[i].alive) {
          i++;
          continue;
        }
        while (colorCounts[(leftCursor.variant & 0x7)] <= 0) {
          leftCursor.variant = Sprite.sizes[Sprite.randomBelow(5)];
        }
        while (colorCounts[(rightCursor.variant & 0x7)] <= 0) {
          rightCursor.variant = Sprite.sizes[Sprite.randomBelow(5)];
        }
        t = true;
        break;
      }
      if (!t) {
        rightCursor.variant = Sprite.sizes[Sprite.randomBelow(5)];
        leftCursor.variant = Sprite.sizes[Sprite.randomBelow(5)];
      }
    }
    rightCursor.combo = 13;
    return true;
  }

  /**
   * 由角度计算X轴Y轴速度
   */
  static final void updateBallVelocity() {
    // 14336 is 56 << 8, and the >> 10 takes aim components on a 1024 scale: aimDx 1024 gives velX
    // 14336, which is 56 pixels in fixed point. Y is negated so a positive aimDy moves up the
    // screen.
    leftCursor.velX = 14336 * aimDx >> 10;
    leftCursor.velY = -(14336 * aimDy >> 10);
  }

  /**
   * 移除精灵
   *
   * @param obj 要移除的精灵
   */
  static final void removeSprite(Sprite obj) {

    // next is the sprite checked for a chain drop below; the fall branch replaces it.
    Sprite next = obj.nextSprite;

    // Removing the only sprite while flags bit 2 is clear empties the chain and stores the head's
    // pathPos in cameraY.
    if (obj.nextSprite == null && obj.prevSprite == null
        && (flags & 2) == 0) {
      cameraY = firstSprite.pathPos;
      firstSprite = null;
      holdBubble = null;
    } else {
      // Removing the head moves firstSprite to its predecessor, rebuilding the track when that
      // predecessor is the last sprite, or else to its successor.
      if (obj == firstSprite) {
        if (firstSprite.prevSprite != null) {
          if (firstSprite.prevSprite.prevSprite == null) {
            buildTrack();
          }
          pushSprite(firstSprite.prevSprite);
        } else {
          pushSprite(firstSprite.nextSprite);
        }
      }
      if (obj.nextSprite == null) {
        if (obj.prevSprite == null) {
          System.out.println("this is the bug you find");
          cameraY = firstSprite.pathPos;
          firstSprite = null;
          holdBubble = null;
        } else {
          // Removing the tail makes its predecessor the new holdBubble.
          obj.prevSprite.nextSprite = null;

          holdBubble = obj.prevSprite;
          if (holdBubble.altNext != null)
            holdBubble.altNext = null;
        }
      } else if (obj.prevSprite == null) {
        obj.nextSprite.prevSprite = null;
      } else if (cursorIndex2 >= 0) {
        obj.nextSprite.prevSprite = obj.prevSprite;
        obj.prevSprite.nextSprite = obj.nextSprite;
      } else {
        // In normal play (cursorIndex2 below zero) a removed middle sprite stays linked to its
        // neighbours through altNext and altPrev while it plays ACTION_FALL, and the main chain is
        // rejoined around every falling neighbour. This needs a non-falling sprite on each side,
        // or the walks below reach null.
        if (obj.altNext != null) {
          obj.altNext.altPrev = obj;
          obj.nextSprite = obj.altNext;
        } else {
          obj.nextSprite.altPrev = obj;
        }

        if (obj.altPrev != null) {
          obj.altPrev.altNext = obj;
          obj.prevSprite = obj.altPrev;
        } else {
          obj.prevSprite.altNext = obj;
        }

        obj.setAction(ACTION_FALL, 0);

        Sprite s1 = obj.prevSprite, s2 = obj.nextSprite;
        while (s1.action == ACTION_FALL)
          s1 = s1.prevSprite;
        while (s2.action == ACTION_FALL)
          s2 = s2.nextSprite;
        s2.prevSprite = s1;
        s1.nextSprite = s2;
        // The drop check below then starts from the first non-falling sprite after the gap, not
        // from obj's old neighbour.
        next = s2;

      }
    }

    // Colour counts and score change only while bonusCount3 is 0; sprites with flag 0x200 add no
    // score or gauge.
    if (bonusCount3 == 0) {
      colorCounts[obj.variant & 0x7]--;

    }

    removedCount++;

    // A drop set up here carries obj's combo; it grows by one only when obj was not itself a
    // pending hit and next is not already in action 8.
    if (next != null) {
      if (Sprite.canDrop(next)) {

        next.pendingHits = 1;
        next.combo = obj.combo;

        if (obj.pendingHits == 0 && next.action != 8) {
          next.combo = obj.combo + 1;
        }
      }
    }

    dirtyFlags |= 2;

    if ((obj.flags & 0x200) == 0) {
      if (bonusCount3 == 0) {
        scores[0] += 10;
        if (bonusIndexA != -1) {
          if (bonusCount3 == 0) {
            bonusIndexA += 4;
            dirtyFlags |= 0x10;
          }
        }
      }
    }

    // With cursorPos above 0, holdBubble goes into action 8 once it has at most one predecessor
    // left.
    if (cursorPos > 0 && holdBubble != null
        && (holdBubble.prevSprite == null || holdBubble.prevSprite.prevSprite == null)) {

      holdBubble.setAction(8, 0);
    }
  }
}

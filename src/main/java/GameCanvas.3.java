import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
  static Image bufferImage;
  static int elapsedTicks;
  static Graphics screenGraphics;
  static int cursorY;
  static int menuSelection;
  static int menuTop;
  static int flags;
  static boolean soundEnabled;
  static int cursorIndex2 = -1;
  static final int levelLimits[] = { 0, 1, 1, 1, 5, 3, 3, 5, 4, 4 };
  static int levelIndex = -1;
  static int bonusCounter;
  static final int[] levelGoals = { 5, 5, 5, 300, 400, 500, 8, 9, 10, 60, 50, 40, 70, 100, 300, 1, 1, 1, 1 };
  static int keyState;
  static final int[] levelTimeLimits = { 120, 100, 80, 150, 150, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 60, 180, 
    300, 600 };
  static int choices[] = new int[2];
  static int lives;
  static int achievementBits = 0;
  static final int[] animFrames = { 0, 1, 3, 1, 2, 2, 2, 2, 3, 2, 4, 4, 1, 3, 4, 5, 5, 5 };
  static int stageRule;
  static Sprite[] buttons = new Sprite[3];
  static int bonusPoints;
  static int[][] bestScores;
  static int[] stageResults;
  static byte speedScale = 1;
  static boolean paused;
  static boolean running = true;
  static int menuCount;
  static int currentRow;
  static int currentColumn;
  static int menuOffset;
  static int chainCount;
  static int bonusIndexX;
  static byte[] actionFlags = new byte[15];
  static final byte[] actionMasks = { 50, 1, 20, 1, 20, 1, 10, 1, 1, 50, 1, 
    10, 100, 50, 1 };
  static int colorKey;
  static Sprite activeSprite;
  static boolean bonusActive = false;
  static Sprite firstSprite;
  static Sprite holdBubble;
  static Sprite bonusCheckSprite;
  static int scrollOffset;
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
  static Sprite[] allSprites = new Sprite[36];
  static Sprite bannerSprite;
  static Sprite hintSprite;
  static long[] scores = new long[7];
  static int bonusThreshold;
  static int levelTimer;
  static int flashState;
  static int lastKey = -1;
  static Sprite drawStart;
  static int pauseTimer;
  static int shotCount;
  static boolean aiming;
  static int difficulty = 1;
  static int startX;
  static int startY;
  static boolean hasTarget;
  public static byte screenMode;
  static int bonusMultiplier = 0;
  public static GameFlow font;
  static Sprite[] enemies;
  static Graphics canvasGraphics;
  static long frameCount;
  static short[] mapData;
  static int extraSpeed;
  static int comboTimer;
  static int savedScroll;
  static int baseScroll;
  static boolean isStageClear;
  static int effectFlags;
  static int gaugeMax;
  static int bonusIndexA;
  static int bonusIndexB;
  static int clearedCount;
  static int lanes;
  static int explosionFrames;
  static int bonusCount3;
  public static Sprite aimIndicator;
  static int dirtyFlags;
  static String currentMessage;
  static int currentMusic;
  static short[] layoutCoords;

  static final void saveBestScores()
  {
    int offset = 0;
    if (flags == 2) {
      offset = 3;
    }
    // Flag value 2 keeps its best scores in columns 3..5, other modes in 0..2. Only scores 0, 4
    // and 6 are kept, truncated to int.
    bestScores[currentRow][offset] = Math.max(bestScores[currentRow][offset], (int)scores[0]);
    bestScores[currentRow][(offset + 1)] = Math.max(bestScores[currentRow][(offset + 1)], (int)scores[4]);
    bestScores[currentRow][(offset + 2)] = Math.max(bestScores[currentRow][(offset + 2)], (int)scores[6]);
  }

  private static void drawLevelNames(int right, int left)
  {
    // Negative values and 249 mean there is no label to draw.
    if ((right >= 0) && (right != 249)) {
      drawColoredText(menuLabels[right], 239, 320, 40, -2, 43775);
    }
    if ((left >= 0) && (left != 249)) {
      drawColoredText(menuLabels[left], 1, 320, 36, -2, 43775);
    }
  }

  // Loads one resource step per call; returns true once everything is loaded
  static final boolean advanceLoad()
  {
    int i;
    if (bonusPoints == 0)
    {
      panels[2].layer.update();
      panels[7].layer.update();
      panels[3].layer.update();
      font.load();
    }
    else if (bonusPoints == 1)
    {

    }
    else if (bonusPoints == 2)
    {
      loadScene();
    }
    else if (bonusPoints == 3)
    {
      renderScene(0);
    }
    else if (bonusPoints == 4)
    {

    }
    else if (bonusPoints == 5)
    {
      renderScene(1);
    }
    else if (bonusPoints == 6)
    {
      loadTrack();
    }
    else if (bonusPoints <= 7 + panels.length - 1)
    {
      // Relative steps 1, 2, 3 and 7 are skipped here. Panels 2, 3 and 7 have their layers updated
      // at step 0.
      if ((bonusPoints - 7 != 2) && (bonusPoints - 7 != 1) && (bonusPoints - 7 != 3) && 
        (bonusPoints - 7 != 7))
      {
        panels[(bonusPoints - 7)].update();
        if (bonusPoints - 7 == 5)
        {
          panels[5].layer.reset();
          buildSpriteTable();
        } else {
          panels[(bonusPoints - 7)].layer.setFrame(Panel.frameIndex[(bonusPoints - 7)]);
        }
      }
    }
    else if (bonusPoints == 7 + panels.length)
    {
      System.out.println("all image are loaded.");
      // Each mapData entry packs x in the high byte and y in the low byte.
      hintSprite = Sprite.spawnAt(0, 0, 0, (mapData[explosionFrames] & 0xFF00) >> 8, 
        (mapData[explosionFrames] & 0xFF));
      bannerSprite = Sprite.spawnAt(0, 2, 0, (mapData[0] & 0xFF00) >> 8, (mapData[0] & 
        0xFF));
      bannerSprite.updateBounds();

      cannon = Sprite.spawnAt(5, 45, 0, startX, 297);
      baseSprite = Sprite.spawnAt(3, 5, 0, startX, 310);
      bonusIndexA = 0;
      bonusIndexB = 0;
      effectFlags = 0;
      colorCounts = new int[5];
      if (bonusCount3 > 0) {
        initStage();
      }
      scores[0] = 0L;
      scores[1] = 0L;
      scores[3] = 0L;
      scores[4] = 0L;
      scores[6] = 0L;

      scrollOffset = 0;
      shotCount = 0;
      aiming = false;
      chainCount = 0;
      bonusIndexX = 0;
      dirtyFlags = 95;
      flashState = -1;
      if (stageRule == 2)
      {
        for (i = buttons.length - 1; i >= 0; i--) {
          buttons[i] = Sprite.spawnAt(4, 0, 0, layoutCoords[(32 + i * 4)] << 8, 
            layoutCoords[(33 + i * 4)] << 8);
        }
        // Picks three consecutive sizes, wrapping around. With lanes 4 and start 3 this gives 3,
        // 0, 1. When cursorIndex2 is 6 the start is fixed at 0 and it cycles over 5 sizes.
        i = cursorIndex2 == 6 ? 0 : Sprite.randomBelow(lanes);
        int j = cursorIndex2 == 6 ? 5 : lanes;
        buttons[0].variant = Sprite.sizes[i];
        buttons[1].variant = Sprite.sizes[((i + 1) % j)];
        buttons[2].variant = Sprite.sizes[((i + 2) % j)];
      }

      if ((flags == 2) && (levelIndex < 0)) {
        currentMessage = "";
      }
      else if (cursorIndex2 >= 0) {
        currentMessage = "";
      }
      else
      {
        currentMessage = "";
      }

      stopSound(currentMusic);

      panels[2].layer.update();
      Sprite.head = Sprite.spawnOfType(4, 3, 0);
      Sprite.head.radius = 8;

      // The final step returns true without advancing bonusPoints, so a further call would run
      // this setup again. Stop calling once it returns true.
      collectGarbage();
      return true;
    }
    collectGarbage();
    System.out.println("load count is : " + bonusPoints);
    System.out.println("free memory is: " + Runtime.getRuntime().freeMemory() / 1024L);
    bonusPoints += 1;
    return false;
  }

  static final void buildRoute()
  {
    int angle = 0;
    pushSprite(Sprite.spawnRandom(-1, 0, false));
    Sprite cur = firstSprite;
    // The default is 20 links. Levels selected through cursorIndex2 use levelLimits, and bonus
    // stages build no chain at all.
    int count = cursorIndex2 < 0 ? 20 : levelLimits[cursorIndex2];

    if (bonusCount3 > 0) {
      count = 0;
    }
    // Starts at 1 because the sprite pushed above counts toward count.
    for (int i = 1; i < count; i++)
    {
      // With extraSpeed 10, angle steps 0, 90, 80, 70 and so on. Each new link is placed before
      // cur, so the chain grows backwards from firstSprite, and the angle restarts at 0 whenever
      // the colour changes.
      angle = (angle + 100 - extraSpeed) % 100;
      Sprite link;
      if ((link = Sprite.spawnRandom(cur.variant, angle, false)).variant != cur.variant) {
        angle = 0;
      }
      link.nextSprite = cur;
      cur.prevSprite = link;
      cur = link;
    }
    holdBubble = firstSprite;

    leftCursor = Sprite.spawnRandom(-1, -1, true);
    leftCursor.setAction(1, 0);
    leftCursor.posX = (startX << 8);
    leftCursor.posY = 78336;

    rightCursor = Sprite.spawnRandom(-1, -1, true);
    rightCursor.posX = (startY << 8);
    rightCursor.posY = 76800;
    rightCursor.flags |= 1024;

    if (stageRule == 2) {
      // ~ then >>> 1 always yields a non-negative value, so the modulo picks a valid index 0..2
      // even when variant is negative.
      rightCursor.variant = buttons[((~rightCursor.variant >>> 1) % buttons.length)].variant;
    }
    rightCursor.combo = 13;
  }

  static final void buildTrack()
  {
    if (bonusCount3 > 0) {
      return;
    }
    int angle = 0;
    Sprite cur = firstSprite;
    int count = 20;

    if (bonusCount3 > 0) {
      count = 0;
    }
    // Unlike buildRoute, this starts at 0 and adds 20 further links behind the current head.
    for (int i = 0; i < count; i++)
    {
      angle = (angle + 100 - extraSpeed) % 100;
      Sprite link;
      if ((link = Sprite.spawnRandom(cur.variant, angle, false)).variant != cur.variant) {
        angle = 0;
      }
      link.nextSprite = cur;
      cur.prevSprite = link;
      cur = link;
    }
  }

  static final void initScoreSprite()
  {
    bonusCheckSprite = Sprite.spawnOfType(3, 53, 0);

    bonusCheckSprite.pathPos = scrollOffset;

    // scrollOffset is 8-bit fixed point; its integer part indexes the track.
    bonusCheckSprite.trackIndex = (scrollOffset >> 8);
  }

  static final void drawFrame()
  {
    if ((cursorY == 14) && (bonusCount3 == 0))
    {
      if (bannerSprite.animDone) {
        bannerSprite.alive = false;
      }
      if (!bannerSprite.alive)
        if (levelIndex >= 0) {
          // With a level selected, the track is skipped straight to its end. Otherwise it advances
          // 16 entries (4096 = 16 << 8) every second frame, scoring 10 points per step.
          scrollOffset = (explosionFrames << 8);
        }
        else if (scrollOffset < explosionFrames << 8)
        {
          if (frameCount % 2L == 0L)
          {
            int x = (mapData[(scrollOffset >> 8)] & 0xFF00) >> 8;
            int y = mapData[(scrollOffset >> 8)] & 0xFF;
            spawnEffect(0, 6, 8, x, y);
            allocSprite(1, 10, x, y, 0);
            scores[0] += 10L;
            dirtyFlags |= 2;

            scrollOffset += 4096;
          }
          // Finished effect sprites are marked dead but stay in allSprites.
          for (int i = allSprites.length - 1; i >= 0; i--) {
            if (allSprites[i] != null)
            {
              allSprites[i].draw();
              if (allSprites[i].animDone) {
                allSprites[i].alive = false;
              }
            }
          }
        }
    }
    if (bonusCount3 == 0)
    {
      hintSprite.draw();
      bannerSprite.draw();
      if ((cursorIndex2 < 0) || (cursorIndex2 == 7)) {
        paintSprites(0);
      }
    }
    // Draws a 6x6 dot centred on the bullet, in the left cursor's colour (low 3 bits of the
    // variant).
    canvasGraphics.setColor(Sprite.colors[(leftCursor.variant & 0x7)]);
    canvasGraphics.fillArc(bulletX - 3, bulletY - 3, 6, 6, 0, 360);

    cannon.draw();

    if (leftCursor.attached != null) {
      leftCursor.attached.draw();
    }
    else
      leftCursor.draw();
    if (rightCursor.attached != null) {
      rightCursor.attached.draw();
    }
    else
      rightCursor.draw();
    baseSprite.draw();
    if (baseSprite.attached != null) {
      baseSprite.attached.draw();
    }
    drawHud();
  }

  static final void initStage()
  {
    if (bonusCount3 == 1)
    {
      activeSprite2 = Sprite.spawnAt(6, 9, 0, 80, 35);
      enemies = new Sprite[10];
      for (int i = 9; i >= 0; i--) {
        enemies[i] = Sprite.spawnOfType(4, 4 + Sprite.randomBelow(4), 0);
        enemies[i].variant = Sprite.sizes[Sprite.randomBelow(5)];
        enemies[i].radius = 8;
        // Enemies start dead; gaugeMax sets how far bonusIndexB must go before the stage ends at
        // 785.
        enemies[i].alive = false;
      }
      comboTimer = 0;
      activeSprite2.radius |= 1;
      gaugeMax = 300;
    }
    if (bonusCount3 == 2)
    {
      aimIndicator = Sprite.spawnAt(6, 24, 0, 96, 46);
      Sprite.spawnAt(3, 59, 0, 0, 50);
      enemies = new Sprite[10];
      for (int i = 9; i >= 0; i--) {
        enemies[i] = Sprite.spawnOfType(4, 4 + Sprite.randomBelow(4), 0);
        enemies[i].variant = Sprite.sizes[Sprite.randomBelow(5)];
        enemies[i].radius = 8;
        enemies[i].alive = false;

        if (i < 6) {
          enemies[i].prevX = (126 - (6 - aimIndicator.combo) * 17);
        }
      }
      gaugeMax = 300;
    }
    if (bonusCount3 == 3)
    {
      activeSprite2 = Sprite.spawnAt(6, 19, 0, 120, 85);
      enemies = new Sprite[24];
      initRingEnemies();

      leftCursor = Sprite.spawnRandom(-1, -1, true);
      leftCursor.setAction(1, 0);
      leftCursor.posX = (startX << 8);
      leftCursor.posY = 78336;

      rightCursor = Sprite.spawnRandom(-1, -1, true);
      rightCursor.posX = (startY << 8);
      rightCursor.posY = 76800;
      rightCursor.flags |= 1024;

      gaugeMax = 400;
    }
  }

  // Places 8 enemies on an inner ring and 16 on an outer ring around the centre
  static final void initRingEnemies()
  {
    int c = 0;
    for (int i = 0; i < 24; i++) {
      if (i < 8)
      {
        enemies[i] = Sprite.spawnAt(4, 3, 0, (120 + (32 * fixedTrig(1, i * 45) << 10) << 8), 
          (85 + (32 * fixedTrig(0, i * 45) << 10) << 8));
        enemies[i].velX = 2;
        enemies[i].pathPos = (i * 45);
      }
      else
      {
        // Products are divided by 1024 (>> 10) before the pixel centre is added, then shifted << 8
        // into fixed point.
        enemies[i] = Sprite.spawnAt(4, 3, 0, (120 + (52 * fixedTrig(1, c) >> 10) << 8), 
          (85 + (52 * fixedTrig(0, c) >> 10) << 8));
        enemies[i].velX = -2;
        enemies[i].pathPos = c;
        // Alternating steps of 22 and 23 add up to 8*45 = 360 over the 16 outer enemies, spreading
        // them evenly around the full circle.
        c += ((i & 0x1) == 0 ? 22 : 23);
      }
      enemies[i].radius = 8;
      enemies[i].variant = Sprite.sizes[Sprite.randomBelow(5)];
      // Each ring enemy's colour is counted here, so the colour re-roll in updateGame only offers
      // colours that still exist.
      colorCounts[(enemies[i].variant & 0x7)] += 1;
    }
  }

  static final void updateGame()
  {
    if ((bossSprite2 != null) && (bossSprite2.action >= 26) && (bossSprite2.action <= 31))
    {
      updateSprites();
      paintScreen();
      drawFrame();
      bossSprite2.draw();
      if (bossSprite2.animDone)
      {
        bossSprite2 = null;
        drawStart = Sprite.spawnRandom(-1, -1, false);
        drawStart.alive = true;
        drawStart.setAction(21 + Sprite.randomBelow(4), 0);

        Sprite tail = drawStart;
        // Appends bonus sprites behind the tail until the tail's track position reaches
        // explosionFrames - 8, the same point that ends the game at 602.
        do {
          Sprite sprite;
          (sprite = Sprite.spawnRandom(-1, -1, false)).setAction(21 + Sprite.randomBelow(4), 0);
          sprite.alive = true;
          sprite.variant = 504;
          sprite.prevSprite = tail;
          tail.nextSprite = sprite;
          tail = sprite;
          Sprite.linkAfter(sprite.prevSprite, tail, 1);
        } while (tail.pathPos >> 8 < explosionFrames - 8);

        lastKey = 80;
      }
      return;
    }
    if (flashState >= 0)
    {
      updateSprites();
      drawFrame();
      drawTransition();
      // The triple rectangle in a random colour flashes the screen border while flashState is
      // active.
      canvasGraphics.setColor(Sprite.randomBelow(16777215));
      canvasGraphics.drawRect(0, 0, 240, 319);
      canvasGraphics.drawRect(1, 1, 238, 318);
      canvasGraphics.drawRect(2, 2, 236, 316);
      if (flashState != -1) {
        return;
      }
    }

    for (int i = 0; i < 15; i++) {
      // Each entry is a per-frame countdown. When it reaches zero, state bit 1 << i is cleared.
      // Zero or negative entries are left idle.
      if ((actionFlags[i] > 0) && (--actionFlags[i] == 0)) {
        clearState(1 << i);
      }
    }
    updateSprites();
    if ((bonusActive) && (holdBubble.pathPos >> 8 > mapData.length * (3 + difficulty) / 10)) {
      bonusActive = false;
    }
    // Each time clearedCount reaches the threshold, the threshold rises by 50. On every fifth step
    // (count % 5 == 4, e.g. threshold 200 gives count 4), one lane is added, up to a cap of 5, and
    // speed rises by 10, up to a cap of 100.
    if (((flags & 0x2) != 0) && (levelIndex < 0) && (clearedCount >= bonusThreshold))
    {
      spawnEffect(3, 0, 0, 120, 147);
      int count = bonusThreshold / 50;

      comboTimer += 32;

      if ((lanes < 5) && (count % 5 == 4)) {
        lanes += 1;
      }
      if ((extraSpeed < 100) && (count % 5 == 4)) {
        extraSpeed += 10;
      }
      bonusThreshold += 50;
      dirtyFlags |= 95;
    }

    cannon.updateByMode();

    if (bonusCount3 == 0) {
      hintSprite.draw();
    }
    Sprite chaser;

    if ((chaser = bonusCheckSprite) != null)
    {
      do {
        chaser.updateByMode();
        chaser.draw();
      }
      while (((chaser = chaser.prevSprite) != null) && (chaser.alive));
      // Any chain sprite that has passed the checker is exploded. The checker chain is then
      // flagged for redraw once, with its angle set.
      for (Sprite passed = holdBubble; passed != null; passed = passed.prevSprite) {
        if ((passed.pathPos > bonusCheckSprite.pathPos) && (passed.action != 8))
        {
          if ((passed.action >= 21) && (passed.action <= 24)) {
            scores[0] += 50L;
          }
          passed.explode();

          Sprite chain;
          if (!(chain = bonusCheckSprite).needsRedraw)
          {
            do {
              chain.needsRedraw = true;
              chain.angle = 1152;
            }
            while (((chain = chain.prevSprite) != null) && (chain.alive));
          }
          if (actionFlags[6] < 0)
            actionFlags[6] = actionMasks[6];
        }
      }
    }
    if (bonusCount3 == 0) {
      bannerSprite.draw();
    }
    int maxRow = 0;
    Sprite cur = firstSprite;
    hasTarget = true;
    if (cur != null)
    {
      cur.scale = 1;
      if ((effectFlags & 0x4) != 0)
      {
        Sprite held = holdBubble;
        do {
          held.updateByMode();
        }
        while (((held = held.prevSprite) != null) && (held.alive));
      }
      else
      {
        do
        {
          cur.updateByMode();

          // A moving activeSprite explodes every settled chain sprite (actions 3..7) of colour
          // colorKey that lies inside its bounds.
          if ((activeSprite != null) && (activeSprite.posY > 16) && 
            (cur.action >= 3) && (cur.action <= 7) && (cur.variant == colorKey) && 
            (Sprite.inBox(cur.posX, cur.posY, activeSprite.bounds)))
          {
            cur.explode();
            spawnEffect(0, 6, 8, cur.posX, cur.posY);
          }

          // Reaching 8 entries before the end of the track ends the game. The break stops walking
          // the rest of the chain this frame.
          if (cur.trackIndex >= explosionFrames - 8)
          {
            endGame(false);
            break;
          }

          // Insert a filler sprite where the chain has drifted apart
          Sprite other = (cur.leftLink != null) ? cur.leftLink : cur.nextSprite;
          if ((other != null) && (Sprite.distanceBetween(cur, other) > 8 + cur.radius + other.radius) && 
            (cur.pathPos < other.pathPos))
          {
            Sprite sprite;
            (sprite = Sprite.spawnRandom(-1, -1, true)).setAction(20, 0);
            sprite.prevSprite = cur;
            if (other == cur.leftLink)
            {
              sprite.leftLink = other;
              sprite.nextSprite = other;
              other.rightLink = sprite;
              other.prevSprite = sprite;
            }
            else {
              sprite.nextSprite = other;
              other.rightLink = sprite;
            }
            cur.leftLink = sprite;
            Sprite.linkAfter(sprite.nextSprite, sprite, -1);
          }

          // Neighbours closer than 12 pixels are merged by skipping the link and re-pointing the
          // chain across it. This undoes filler insertion once the gap has closed.
          if ((cur.leftLink != null) && (Sprite.distanceBetween(cur, cur.leftLink) < 12))
          {
            if (cur.leftLink.leftLink != null)
            {
              cur.leftLink.leftLink.prevSprite = cur;
              cur.leftLink.leftLink.rightLink = null;
              cur.leftLink = cur.leftLink.leftLink;
            }
            else
            {
              cur.leftLink = null;
              cur.nextSprite.rightLink = null;
            }
          }
          if ((cur.rightLink != null) && (Sprite.distanceBetween(cur.rightLink, cur) < 12))
          {
            if (cur.rightLink.rightLink != null)
            {
              cur.rightLink.rightLink.nextSprite = cur;
              cur.rightLink.rightLink.leftLink = null;
              cur.rightLink = cur.rightLink.rightLink;
            }
            else
            {
              cur.rightLink = null;
              cur.prevSprite.leftLink = null;
            }
          }
          cur = cur.nextSprite;
          // Counts runs of equal variant in scale, restarting at 1 whenever the variant changes.
          // maxRow keeps the longest run for paintSprites.
          if (((levelIndex == 2) || (stageRule == 3)) && (cur != null))
          {
            Sprite best;
            if ((cur == holdBubble) && (cur.variant == cur.prevSprite.variant)) {
              cur.scale = (cur.prevSprite.scale + 1);
              best = cur;
            }
            else if (cur.variant != cur.prevSprite.variant) {
              cur.scale = 1;
              best = cur.prevSprite;
            }
            else {
              cur.scale = (cur.prevSprite.scale + 1);
              best = cur;
            }
            if (best.scale > maxRow) {
              maxRow = best.scale;
            }
          }
        }
        while ((cur != null) && (cur.alive));
      }
      paintSprites(maxRow);

      for (Sprite node = firstSprite; 
        (node != null) && (node.alive); 
        node = node.nextSprite) {
        // Exploded sprites (action 8) are removed only after their animation ends. Level 4 counts
        // each removal toward bonusCounter.
        if ((node.action == 8) && (node.animDone))
        {
          if (levelIndex == 4) {
            bonusCounter += 1;
          }
          removeSprite(node);
        }
      }
    }

    // Action 64 bounces inside x 0..240 and y 16..310. Every 5 frames it picks a fresh random
    // diagonal at speed 4.
    if ((bossSprite2 != null) && (bossSprite2.action == 64))
    {
      bossSprite2.draw();
      bossSprite2.posX += bossSprite2.velX;
      bossSprite2.posY += bossSprite2.velY;
      if ((bossSprite2.posX <= 0) || (bossSprite2.posX >= 240)) {
        bossSprite2.velX = (-bossSprite2.velX);
      }
      if ((bossSprite2.posY <= 16) || (bossSprite2.posY >= 310)) {
        bossSprite2.velY = (-bossSprite2.velY);
      }
      if (frameCount % 5L == 0L)
      {
        bossSprite2.velX = (4 * (Sprite.randomBelow(2) == 0 ? 1 : -1));
        bossSprite2.velY = (4 * (Sprite.randomBelow(2) == 0 ? 1 : -1));
      }
      handleHits(bossSprite2.bounds);
    }

    // lastKey is an 80-frame countdown started when the boss chain is built. When it expires,
    // chain sprites in actions 21..24 with no timer revert to action 3 and get their saved variant
    // back.
    if (lastKey >= 0)
    {
      lastKey -= 1;
      if (lastKey < 0) {
        drawStart = null;

        for (Sprite node = firstSprite; 
          node != null; 
          node = node.nextSprite) {
          if ((node.timer == 0) && (node.action >= 21) && (node.action <= 24))
          {
            node.setAction(3, 0);
            node.variant = node.savedVariant;
          }
        }
      }
    }
    if ((effectFlags & 0x20) != 0)
    {
      canvasGraphics.setColor(Sprite.colors[(colorKey & 0x7)]);
      activeSprite.draw();
      activeSprite.posY -= 5;
      if (activeSprite.posY < 16)
      {
        activeSprite = null;
        clearState(32);
      }
    }
    updateSprites2();

    if (holdBubble != null)
    {
      if (((flags & 0x2) == 0) || (((flags & 0x2) != 0) && (levelIndex >= 0)))
      {
        // Past two thirds of the track, comboTimer is saved once and then restored each frame.
        // Moving back before that point, or having no target, resets it to baseScroll.
        if ((hasTarget) && (holdBubble.pathPos >> 8 > mapData.length * 2 / 3))
        {
          if (!isStageClear)
          {
            isStageClear = true;

            savedScroll = comboTimer;
          }
          else
          {
            comboTimer = savedScroll;
          }
        }
        else if ((isStageClear) && (holdBubble.pathPos >> 8 < mapData.length * 2 / 3))
        {
          isStageClear = false;

          comboTimer = baseScroll;
        }
        else if (!hasTarget) {
          comboTimer = baseScroll;
        }
      }
      holdBubble.syncPosition();

      // bonusActive turns on when the lead bubble is before (3 + difficulty) tenths of the track,
      // e.g. 40% at difficulty 1. The check at 515 turns it off again past that mark.
      if ((holdBubble.pathPos >> 8 < mapData.length * (3 + difficulty) / 10) && (!bonusActive))
        bonusActive = true;
    }
    // While the stage-clear phase lasts, comboTimer drops by 2 per frame but never goes below 97.
    if ((hasTarget) && (isStageClear) && (comboTimer > 98))
    {
      comboTimer -= 2;

      savedScroll = comboTimer;
    }

    // Once the gauge is full, the chain is detached at its front. Under rule 2 every remaining
    // sprite explodes, scoring 50 for each one in actions 21..24.
    if (((flags & 0x2) == 0) && (bonusIndexB >= gaugeMax))
    {
      bonusIndexA = -1;
      bonusIndexB = -1;

      dirtyFlags |= 16;
      if (firstSprite != null) {
        firstSprite.prevSprite = null;
      }

      if (stageRule == 2)
      {
        for (Sprite node = firstSprite; 
          node != null; 
          node = node.nextSprite) {
          if ((node.action >= 21) && (node.action <= 24)) {
            scores[0] += 50L;
          }
          node.explode();
        }
      }
    }
    if ((firstSprite == null) && (bonusCount3 == 0))
    {
      if (levelIndex >= 0) {
        // Bit lives * 5 + levelIndex records a cleared level. Bit 30 is set once the low 18 bits
        // are exactly 8191, meaning bits 0..12 are set and 13..17 are clear.
        achievementBits |= 1 << lives * 5 + levelIndex;
        if ((achievementBits & 0x3FFFF) == 8191) {
          achievementBits |= 1073741824;
        }
      }
      cursorY = 20;
    }

    // Only offer colours that are still present on the board
    if ((firstSprite != null) && (levelIndex != 4) && (stageRule != 1) && (stageRule != 2) && (bonusCount3 == 0))
    {
      // These re-roll loops end only if at least one of the first lanes sizes still has a positive
      // colour count; otherwise they never exit.
      while (colorCounts[(leftCursor.variant & 0x7)] <= 0) {
        leftCursor.variant = Sprite.sizes[Sprite.randomBelow(lanes)];
      }
      while (colorCounts[(rightCursor.variant & 0x7)] <= 0) {
        rightCursor.variant = Sprite.sizes[Sprite.randomBelow(lanes)];
      }
    }
    for (Sprite node = firstSprite; 
      (node != null) && (node.alive); 
      node = node.nextSprite) {
      if ((node.flags & 0x4) != 0)
      {
        Sprite.tryCombo(node);
        // -5 clears only bit 0x4, so a sprite's combo is tried once per marking.
        node.flags &= -5;

        if (node.action != 8) {
          node.combo = 0;
        }
      }
    }
    updateBullet();

    // Positions are 8-bit fixed point: 78336 = 306 << 8 and 76032 = 297 << 8. The cursor rises one
    // pixel per frame, so it settles after 9 frames. The attached sprite moves in whole pixels,
    // which is why it loses 1 rather than 256.
    if (leftCursor.posY > 76032) {
      leftCursor.posY -= 256;
      if (leftCursor.attached != null) {
        leftCursor.attached.posY -= 1;
      }
    }

    canvasGraphics.setColor(Sprite.colors[(leftCursor.variant & 0x7)]);
    canvasGraphics.fillArc(bulletX - 3, bulletY - 3, 6, 6, 0, 360);

    cannon.draw();

    if (leftCursor.attached != null) {
      leftCursor.attached.draw();
    }
    else
      leftCursor.draw();
    if (rightCursor.attached != null) {
      rightCursor.attached.draw();
    }
    else
      rightCursor.draw();
    baseSprite.draw();
    if (baseSprite.attached != null) {
      baseSprite.attached.draw();
    }
    paintAim();

    drawHud();
  }

  static final void updateBullet()
  {
    if (bossSprite == null)
    {
      return;
    }
    if (bossSprite != null)
    {
      bossSprite.updateByMode();

      // The shot ends when it is flagged or when it leaves x 0..240 or goes above y 0 (pixels).
      if ((bossSprite.needsRedraw) || (bossSprite.posX >> 8 < 0) || (bossSprite.posX >> 8 > 240) || 
        (bossSprite.posY >> 8 < 0))
      {
        // Only a shot that flew off screen without being flagged changes the cursor variants,
        // depending on cursorIndex2.
        if (!bossSprite.needsRedraw)
        {
          if (cursorIndex2 == 3) {
            leftCursor.variant = 17;
            rightCursor.variant = 17;
          }
          else if (cursorIndex2 == 1) {
            rightCursor.variant = 34;
          }
        }
        bossSprite.attached = null;
        bossSprite = null;
        screenMode = 0;
        if (cursorIndex2 == 0) {
          cursorY = 20;
        }
        return;
      }
      bossSprite.draw();
      if (bossSprite.action != 12) {
        checkCollision(bossSprite);
      }
      if ((bossSprite.attached != null) && (bossSprite.attached.mode == 3))
      {
        bossSprite.attached.draw();
      }
    }
  }
}

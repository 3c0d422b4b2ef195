/*
 * Holds the per-frame logic for bubbles, shots, effects and the aiming cannon in one mutable type:
 * mode picks the update path, and action picks an animation in the Panel sheet. Track bubbles form
 * a doubly linked chain through chainPrev and chainNext. Their pathPos is a fixed-point index into
 * GameCanvas.mapData, where each entry packs an x pixel in bits 8 to 15 and a y pixel in bits 0 to
 * 7. Each frame, update moves or animates a sprite and render draws it and steps its animation. A
 * shot's scanHits finds what it struck and then recolours, chains through resolveChain, or
 * explodes the target. Much state lives in GameCanvas statics and in static fields here (cursor,
 * cameraY, offset, scratch values, matchCount), which every sprite shares and each call rewrites.
 */
import java.util.Random;

public final class Sprite {
	/**
	 * Bubble variants. The low three bits give colour indices 0 to 4 for colorCounts and
	 * selectPalette. The bits above give one distinct bit each (1, 2, 4, 8 and 16 after >> 3), so
	 * (a & b) >> 3 is non-zero exactly when two entries here are equal. Variant 256 gives 32 after
	 * >> 3 and 504 (0x1f8) gives 63, so 504 matches every entry and 256 as well.
	 */
	static final int sizes[] = new int[] {8, 17, 34, 67, 132};
	static final int colors[] = new int[] {0xff0000, 0xffff00, 0x0000ff, 0x00ff00, 0xff00ff};

	/**
	 * Animation source taken from GameCanvas.panels by mode; setAction fetches it if it is still
	 * null.
	 */
	Panel sheet;
	/**
	 * Selects the update path: 4 for bubbles and shots, 3 for effects, 5 for the cannon. render
	 * also branches on 4 and 3.
	 */
	int mode;
	int action;
	/**
	 * Index of the current (frame, duration) pair in sheet.entryData[action]; tick counts renders
	 * spent on it.
	 */
	int step;
	int tick;
	int frameId;
	int frameDuration;
	/**
	 * Set when the animation runs past its last step and cleared by setAction; many branches of
	 * updateBubble wait for it.
	 */
	boolean animDone = true;
	/**
	 * Left, top, right and bottom of the current frame, filled by updateBounds.
	 */
	int bounds[] = new int[4];
	/**
	 * For the cannon, the aim in degrees from 0 to 180, with 90 straight up. Action-53 effects
	 * reuse it as extra backward speed.
	 */
	int angle;
	boolean alive;
	int variant;
	int pendingVariant;
	/**
	 * savedVariant keeps the colour restored when a timed special ends. pendingVariant is the
	 * colour applyTargetVariant will set.
	 */
	int savedVariant;
	/**
	 * Bit uses in this type: 1 mirrors the frame and velX, 8 holds the last animation frame, 0x20
	 * marks free flight under velX and velY, 0x100 a big bubble of radius 12, 0x400 a bouncing
	 * draw counted down by combo, and 0x2000 and 0x4000 a timed special that reverts after its
	 * animation. setAction only ORs bits in, so callers clear them.
	 */
	int flags;
	/**
	 * Fixed-point track position, 256 per mapData entry, so trackIndex is normally pathPos >> 8.
	 * 1792 is seven entries, the spacing linkAfter starts from.
	 */
	int pathPos;
	int trackIndex;
	/**
	 * Shots and free-flying sprites keep their position in 1/256 pixels, while track bubbles get
	 * plain pixels from syncPosition. That is why render and scanHits shift by 8 on some paths and
	 * not on others.
	 */
	int posX;
	int posY;
	int prevX;
	int prevY;
	int velX;
	int velY;
	/**
	 * linkAfter(prev, next, 1) places next seven entries past prev, so chainNext sits further
	 * along the track (larger pathPos) and chainPrev behind.
	 */
	Sprite chainNext;
	Sprite chainPrev;
	/**
	 * scanHits follows altNext in preference to chainNext when walking candidates.
	 */
	Sprite altNext;
	Sprite altPrev;
	/**
	 * For a shot, the sprite whose action selects the scanHits target kind; it is dragged along
	 * with the shot.
	 */
	Sprite parent;
	/**
	 * Chain count copied to every bubble that resolveChain pops; render also reuses it as the
	 * countdown of the 0x400 bounce.
	 */
	int combo;
	/**
	 * 0 means nothing pending, 1 a drop or collision is pending, and 2 the collision block in
	 * updateBubble is running; resolveCollision moves 1 to 2.
	 */
	int pendingHits;
	/**
	 * Frames left for a timed special, set to 80; reaching 0 starts the special's ending
	 * animation.
	 */
	int timer;
	/**
	 * For shots, set once the shot has struck or finished. Action-53 effects use it to choose the
	 * slowing backward speed.
	 */
	boolean needsRedraw;
	/**
	 * Collision radius in pixels: 8, or 12 for big bubbles, and briefly 5 or 10 while squashed by
	 * resolveCollision. GameCanvas.cannon reuses it as four packed byte counters (see
	 * updateCannon).
	 */
	int radius;
	/**
	 * One bit per bonus slot from action 34 (1 << slot). resolveChain ORs the bits of popped
	 * neighbours into the centre bubble.
	 */
	int bonusType;
	int scale = 1;

	/**
	 * Walk pointer shared by followPath and pushChain.
	 */
	static Sprite cursor;
	/**
	 * Pixel line compared against shot and candidate y. 320 is the reset value, restored after any
	 * hit or when a shot rises past it.
	 */
	static int cameraY = 320;


	static Random rng = new Random(System.currentTimeMillis());
	static Sprite head;
	/**
	 * Indexed by half an angle in degrees, with 0 at index 0 rising to 1024 at index 45. Products
	 * with it are shifted right by 10 to scale back.
	 */
	static final short sinTable[] = {0, 35, 71, 107, 142, 177, 212, 247, 282, 316, 350, 383, 416, 448, 480, 511, 542, 572, 601, 630, 658, 685, 711, 736, 760, 784, 806, 828, 848, 868, 886, 904, 920, 935, 949, 962, 973, 984, 993, 1001, 1008, 1014, 1018, 1021, 1023, 1024};

	/**
	 * Draw shift used by render: big bubbles are moved 4 px up and left, the difference between
	 * radius 12 and 8.
	 */
	static int offset;
	/**
	 * Distance along the path for frame-based movement, compared against GameCanvas.pathDistances
	 * in advancePath.
	 */
	int lifeFrames;
	/**
	 * Temporaries of both distance functions, overwritten by every call.
	 */
	static int scratchMin;
	static int scratchMax;
	/**
	 * Running neighbour count shared by tryCombo and both of its tryChain calls.
	 */
	static int matchCount;

	/**
	 * Builds a mode-4 bubble from one roll in 0 to 99 that serves both branches. Alive bubbles
	 * take sizes[roll % lanes]. Non-alive ones become the wildcard 256 with action 35, or
	 * otherwise take preferred when roll < chance and preferred is not 256, else a random size,
	 * with action 3. Passing chance -1, as scanHits does, never picks preferred.
	 */
	static final Sprite spawnRandom(int preferred, int chance, boolean alive) {
		Sprite sp = new Sprite();
		sp.mode = 4;
		sp.sheet = GameCanvas.panels[sp.mode];
		sp.alive = alive;
		sp.radius = 8;
		int roll = randomBelow(100);
		if (alive) {
			sp.variant = sizes[roll % GameCanvas.lanes];
			if (GameCanvas.gameRule != 1 && GameCanvas.gameRule != 2 && GameCanvas.bonusStageKind == 0) {
				// reroll until a colour that is still on the board comes up
				while (GameCanvas.colorCounts[sp.variant & 0x7] <= 0) {
					sp.variant = sizes[randomBelow(GameCanvas.lanes)];
				}
			}
			sp.setAction(0, 0);
		} else {
			// If penaltyCount - group is 0 or less, this roll always succeeds.
			boolean wildcard = GameCanvas.wildcardMode != 0 && GameCanvas.tutorialStep < 0 && GameCanvas.levelIndex < 0 && randomBelow(GameCanvas.penaltyCount - GameCanvas.group) == 0;
			// big is rolled independently of wildcard: about one in penaltyCount bubbles gets flag
			// 0x100 and radius 12, and none does during a tutorial.
			boolean big = randomBelow(GameCanvas.penaltyCount) == 0 && GameCanvas.tutorialStep < 0;
			if (wildcard && GameCanvas.tutorialStep < 0) {
				sp.variant = 256;
				sp.setAction(35, 0);
				if (big) {
					sp.radius = 12;
					sp.flags |= 0x100;
				}
			} else {
				if (roll < chance && preferred != 256) {
					sp.variant = preferred;
				} else {
					sp.variant = sizes[roll % GameCanvas.lanes];
				}
				if (big) {
					sp.flags |= 0x100;
					sp.radius = 12;
				}
				sp.setAction(3, 0);
			}
		}
		return sp;
	}

	/**
	 * The first argument becomes mode and the second the starting action; type is ORed into flags.
	 * Cannon sprites (mode 5) start at 90 degrees through setAngle, which also fills the shared
	 * aim vector.
	 */
	public final static Sprite spawnOfType(int action, int step, int type) {
		Sprite sp = new Sprite();
		sp.mode = action;
		sp.sheet = GameCanvas.panels[sp.mode];
		sp.alive = true;
		if (sp.mode == 5) {
			sp.angle = 90;
			sp.setAngle(step, sp.angle, type);
		} else {
			sp.setAction(step, type);
		}
		return sp;
	}

	/**
	 * Position is set after spawning, so bounds computed by the first loadFrame still use position
	 * 0.
	 */
	public final static Sprite spawnAt(int action, int step, int type, int x, int y) {
		Sprite sp = spawnOfType(action, step, type);
		sp.posX = x;
		sp.posY = y;
		return sp;
	}

	/**
	 * Modes other than 4, 3 and 5 get no per-frame logic here; they are only drawn.
	 */
	final void update() {
		switch (this.mode) {
		case 4:
			updateBubble();
			break;
		case 3:
			updateEffect();
			break;
		case 5:
			updateCannon();
			break;
		}
	}

	/**
	 * Restarts the animation at step 0 and loads its first frame. A non-zero entryTags value for
	 * the action becomes velX, negated when flag 1 mirrors the sprite. Action -1 sets frameId to
	 * -1, which render treats as hidden.
	 */
	final void setAction(int action, int flags) {
		animDone = false;
		this.action = action;
		if (sheet == null) {
			sheet = GameCanvas.panels[mode];
		}
		if (this.action == -1) {
			frameId = step = -1;
		} else {
			step = 0;
			tick = 0;
			frameId = 0;
			loadFrame();
			if (sheet.entryTags[this.action] != 0) {
				velX = sheet.entryTags[this.action];

				if ((this.flags & 1) != 0) {
					velX = -velX;
				}
			}
		}
		this.flags |= flags;
	}

	/**
	 * Writes the shared aim vector, scaled so 1024 is one unit. Example: angle 60 gives aimDx =
	 * sinTable[15] = 511 and aimDy = sinTable[30] = 886, so the bullet starts at startX + (511 *
	 * 19 >> 10) = startX + 9 and y 297 - (886 * 19 >> 10) = 281. Above 90 degrees aimDx is
	 * negated, mirroring the vector.
	 */
	final void setAngle(int action, int angle, int flagBits) {
		setAction(action, flagBits);
		this.angle = angle;
		GameCanvas.aimDx = this.angle < 90 ? sinTable[(90 - this.angle) / 2] : -sinTable[(this.angle - 90) / 2];
		GameCanvas.aimDy = this.angle < 90 ? sinTable[this.angle / 2] : sinTable[(180 - this.angle) / 2];
		GameCanvas.bulletX = GameCanvas.startX + ((GameCanvas.aimDx * 19) >> 10);
		GameCanvas.bulletY = 297 - ((GameCanvas.aimDy * 19) >> 10);
	}

	/**
	 * Called once per render. Each step lasts frameDuration renders. At the end of the list, flag
	 * 8 keeps the last step showing, otherwise the animation wraps to step 0; animDone is set in
	 * both cases. Example: three steps of duration 2 show steps 0, 0, 1, 1, 2, 2 and then set
	 * animDone.
	 */
	final void advanceFrame() {
		tick++;
		if (tick < frameDuration) {
			return;
		}
		step++;
		if (step >= sheet.entryLengths[action]) {
			if ((flags & 8) != 0) {
				step--;
			} else {
				step = 0;
				loadFrame();
			}


			animDone = true;
		} else {
			loadFrame();
		}
		tick = 0;
	}

	/**
	 * entryData[action] holds pairs, the frame id at 2 * step and its duration at 2 * step + 1.
	 * Bounds are refreshed only once the sheet is loaded.
	 */
	private void loadFrame() {
		frameId = sheet.entryData[action][step << 1] & 0xff;
		if (frameId < 0) {
			return;
		}
		frameDuration = sheet.entryData[action][(step << 1) + 1];
		if (sheet.loaded) {
			updateBounds();
		}
	}

	/**
	 * Draws the current frame and then advances the animation. Nothing happens for dead sprites, a
	 * negative frameId or a sheet without an image.
	 */
	public final void render() {
		if (!alive || frameId < 0 || sheet.imageSheet == null) {
			return;
		}
		if (mode == 4) {
			// Marks 16-pixel cells in a 15x15 grid (0xe1 = 225). Example: x 40, y 70 gives cell
			// 2*15 + 4 = 34. Points left of or below the grid would wrap into another column.
			int cell = ((posX >> 4) * 15) + (posY >> 4);
			if (cell < 0xe1 && cell >= 0 && posX >= 0 && posY >= 0 && posY < 240) {
				GameCanvas.backupSaveData[cell] = 1;
			}
		}

		if (mode == 4) {
			// Action 72 takes its palette from GameCanvas.colorKey, other bubbles from their own
			// colour bits. selectPalette runs only when the palette would change.
			if (action == 72 && (GameCanvas.colorKey & 0x7) != sheet.imageSheet.paletteIndex) {
				sheet.imageSheet.selectPalette(GameCanvas.colorKey & 0x7);
			} else if ((variant & 0x7) != sheet.imageSheet.paletteIndex) {
				sheet.imageSheet.selectPalette(variant & 0x7);
			}


			if ((this.flags & 0x100) != 0) {
				offset = 4;
			} else {
				offset = 0;
			}
			if ((this.flags & 0x400) != 0) {
				// Post-decrement: the bounce ends on the draw where combo was 1. The y offset
				// cycles through -4, 0 and 4 as combo counts down.
				if (combo-- == 1) {
					this.flags &= ~0x400;

				}
				sheet.draw(frameId, posX >> 8, (posY >> 8) + ((combo % 3) * 4 - 4), flags);
			} else if (action == 72) {

				sheet.draw(frameId, posX - offset, posY - offset, flags);
			} else if ((flags & 0x20) == 0 && action != 2 && action != 12 && action != 0 && action != 1 && GameCanvas.screenState != 1 && GameCanvas.bonusStageKind <= 0) {
				if (GameCanvas.bonusStageKind == 0) {

					sheet.draw(frameId, ((GameCanvas.mapData[trackIndex] & 0xff00) >> 8) - offset, (GameCanvas.mapData[trackIndex] & 0xff) - offset, flags);
				}
			} else {
				sheet.draw(frameId, (posX >> 8) - offset, (posY >> 8) - offset, flags);
			}
		} else if (mode == 3 && action == 53) {
			// Action-53 effects also follow the track points rather than posX and posY.
			sheet.draw(frameId, (GameCanvas.mapData[trackIndex] & 0xff00) >> 8, (GameCanvas.mapData[trackIndex] & 0xff), 0);
		} else {
			sheet.draw(frameId, posX, posY, flags);
		}
		// With screenState 12 the frame is drawn but held.
		if (GameCanvas.screenState != 12 && frameDuration >= 0) {

			advanceFrame();
		}
	}

	/**
	 * Per-frame logic for mode-4 sprites, keyed on action. Shots go to updateShot, while popping
	 * (8) and wildcard (35) bubbles only follow the path. Every other action runs the state
	 * machine below, which starts and ends timed specials, plays the collision and recolour
	 * animations, and picks idle animations.
	 */
	final void updateBubble() {
		switch (action) {
		case 2:
		case 12:
			updateShot();
			break;
		case 8:
			followPath();
			break;
		case 35:
			pendingHits = 0;
			followPath();

			break;
		default:
			// Free flight in 1/256 pixels: velY += 1536 adds 6 px per frame of fall every frame.
			// Actions 21 to 25 drift without gravity and count down timer instead.
			if ((flags & 0x20) != 0) {
				posX += velX;
				posY += velY;
				if (action >= 21 && action <= 25) {
					timer--;
				} else {
					velY += 1536;
				}

				break;
			}

			// While aiming, the bubble whose track point lies in the 16-pixel cell of the aim hit
			// is marked with action 7. Clearing hitFound stops a second bubble being marked this
			// frame. Example: a hit at 37, 50 gives the cell x 32 to 47, y 48 to 63.
			if (GameCanvas.aiming && GameCanvas.hitFound && action != 7) {
				int spriteX = (GameCanvas.mapData[trackIndex] & 0xff00) >> 8;

				int spriteY = GameCanvas.mapData[trackIndex] & 0xff;
				int boxX = GameCanvas.hitX & ~0xf;
				int boxY = GameCanvas.hitY & ~0xf;
				if (spriteX >= boxX && spriteX <= boxX + 15 && spriteY >= boxY && spriteY <= boxY + 15) {
					setAction(7, 0);
					GameCanvas.hitFound = false;
				}
			}

			// Track movement happens only when lastKey is negative; scanHits uses the same test to
			// pick its first candidate.
			if (GameCanvas.lastKey < 0) {
				followPath();
			}


			// Ends a bonus special. Once its ending animation (action + 16) is done, the bubble
			// returns to action 3 with its saved colour and frees one of the two chainCount slots
			// taken when action 34 started.
			if ((flags & 0x2000) != 0 && animDone) {
				setAction(3, 0);
				setVariant(savedVariant);
				GameCanvas.chainCount--;
				flags &= ~0x2000;

				bonusType = 0;
			}
			// Same for the timed specials from action 33, whose ending animation is action + 5 and
			// whose counter is bonusIndexX.
			if ((flags & 0x4000) != 0 && animDone) {
				setAction(3, 0);
				setVariant(savedVariant);
				GameCanvas.bonusIndexX--;
				flags &= ~0x4000;
			}

			// On reaching 0 the ending animation starts. Example: action 22 with no bonusType
			// becomes 27, which explode maps back to 22.
			if (timer > 0) {
				timer--;

				if (timer == 0) {
					if (bonusType > 0) {
						setAction(action + 16, 0);
						flags |= 0x2000;
					} else {
						setAction(action + 5, 0);
						flags |= 0x4000;
					}
				}
			}

			// Collision animation (action 10 or 11, or pendingHits 2). On its second step the
			// squashed radius from resolveCollision is restored. The walk then starts up to two
			// touching bubbles back, or at chainNext for the rear bubble, and relinks each
			// touching bubble forward in turn so the run spreads out again.
			if ((action == 10 || action == 11) || pendingHits == 2) {
				if (animDone) {
					setAction(3, 0);

					// Flag 4 records a resolved hit. Resetting pendingHits keeps this block from
					// running again through pendingHits == 2.
					if (pendingHits > 0) {
						flags |= 4;
						pendingHits = 0;
					}
				} else {
					// Step 1 at tick 0 holds on exactly one frame: the first one after step 0
					// ends.
					if (step == 1 && tick == 0) {
						if ((flags & 0x100) != 0) {

							radius = 12;
						} else {
							radius = 8;
						}
						if (pendingHits > 0) {
							Sprite cur;
							if (chainPrev != null) {
								cur = this;


								if (cur.chainPrev.chainPrev != null && distanceBetween(cur.chainPrev.chainPrev, cur.chainPrev) < (cur.chainPrev.chainPrev.radius + cur.chainPrev.radius) + 2) {
									cur = cur.chainPrev;
									if (cur.chainPrev.chainPrev != null && distanceBetween(cur.chainPrev.chainPrev, cur.chainPrev) < (cur.chainPrev.chainPrev.radius + cur.chainPrev.radius) + 2) {
										cur = cur.chainPrev;
									}
								}
							} else {

								cur = chainNext;
							}
							while (cur != null && distanceBetween(cur.chainPrev, cur) < (cur.chainPrev.radius + cur.radius) + 2) {
								linkAfter(cur.chainPrev, cur, 1);

								cur = cur.chainNext;
							}
						}
					}
				}

			} else if (action == 13) {

				// Recolour animation finished. Tutorial step 4 turns the bubble into action 35,
				// and rules 1 and 2 test for a match with the new colour. Then this bubble and its
				// chainNext are flagged for a drop when canDrop finds a matching gap behind them.
				if (animDone) {
					if (GameCanvas.tutorialStep == 2) {

						GameCanvas.isMusicPlaying = true;
					}
					if (GameCanvas.tutorialStep == 4) {

						setAction(35, 0);
					} else {
						setAction(3, 0);
					}
					if (GameCanvas.gameRule == 1) {
						if (savedVariant != pendingVariant && tryCombo(this)) {

							if (GameCanvas.tutorialStep == 5) {
								GameCanvas.screenState = 20;
							}
						}
					} else if (GameCanvas.gameRule == 2) {
						if (tryCombo(this)) {

							if (GameCanvas.tutorialStep == 6) {
								GameCanvas.screenState = 20;
							}
						}
					}

					pendingHits = canDrop(this) ? 1 : 0;
					if (chainNext != null) {
						chainNext.pendingHits = canDrop(chainNext) ? 1 : 0;
					}
					animDone = false;
				}
			} else if (action >= 26 && action <= 30) {
				if (animDone) {

					setAction(3, 0);
					setVariant(savedVariant);
				}
			} else if (action == 33) {
				if (animDone) {

					// 0x10 marks bubbles inserted by the 0x400 ring in scanHits, which just
					// settle; 0x800 switches to a new colour instead.
					if ((flags & 0x10) != 0) {
						setAction(3, 0);
						flags &= ~0x10;
					} else if ((flags & 0x800) != 0) {
						setVariant(sizes[(~variant >>> 5) % 5]);
						flags &= ~0x800;

						setAction(3, 0);
					} else {
						// Picks a timed special from cumulative thresholds: the first slot whose
						// cumulativeOffsets entry exceeds the roll. Example: with offsets 30, 60,
						// 80, 95 and 100, a roll of 70 gives slot 2 and action 23. Timer,
						// savedVariant and variant 504 are set even if no slot matched.
						int roll = randomBelow(100);
						for (int slot = 0; slot < 5; slot++) {

							if (roll < GameCanvas.cumulativeOffsets[slot]) {
								setAction(21 + slot, 0);
								break;
							}
						}

						timer = 80;
						savedVariant = variant;
						setVariant(504);
					}
				}
			} else if (action == 34) {
				if (animDone) {

					// Same cumulative pick over 16 slots, with bonusType recording the slot as one
					// bit. If no slot matches, nothing changes, and the roll repeats next frame
					// because animDone stays set.
					int roll = randomBelow(100);
					for (int slot = 0; slot < 16; slot++) {
						if (roll < GameCanvas.cumulativeTable[slot]) {
							setAction(40 + slot, 0);

							timer = 80;
							savedVariant = variant;
							setVariant(504);
							bonusType = 1 << slot;

							break;
						}
					}
				}
			} else {

				// Idle handling. A finished non-idle animation returns to 3. An idle normal-size
				// bubble picks a random idle action 3 to 6 on every tenth frame and, with no timer
				// running, may start a special, with at most two of each kind at once.
				// randomBelow(n) == 1 gives about a one-in-n chance per frame.
				if (animDone && action != 3 && variant != 504) {
					setAction(3, 0);
				} else if (animDone && (flags & 0x100) == 0 && variant != 504) {

					if (GameCanvas.frameCount % 10 == 0) {
						setAction(3 + randomBelow(4), 0);
					}

					if (timer == 0) {

						if (GameCanvas.bonusIndexX < 2 && randomBelow(GameCanvas.rotationAngle) == 1 && GameCanvas.tutorialStep < 0) {
							setAction(33, 0);
							GameCanvas.bonusIndexX++;

						} else if (GameCanvas.chainCount < 2 && randomBelow(GameCanvas.delay) == 1 && GameCanvas.levelIndex < 0 && GameCanvas.tutorialStep < 0) {
							setAction(34, 0);
							GameCanvas.chainCount++;

						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Moves a track bubble by one frame. With bubbleRadius bit 4 the chain runs backward: the
	 * front bubble (no chainNext) retreats six entries a frame, the rest stay behind it without
	 * overlapping, and reaching pathPos 0 kills this bubble and the live run behind it. Otherwise
	 * the rear bubble advances by frames, others move only while GameCanvas.hasTarget is set, and
	 * a bubble whose chainPrev is dead moves alone until revivePrev can bring the next one in.
	 */
	final void followPath() {

		if ((GameCanvas.bubbleRadius & 4) != 0) {

			if (canDrop(this)) {
				pushChain();
				return;
			}

			if (chainNext == null) {
				// advancePath returns false only at pathPos 0; the bubble is then parked at entry
				// 1 and handed to pushSprite.
				if (advancePath(-1536, false) == false) {

					pathPos = 1;

					trackIndex = 1;
					syncPosition();
					GameCanvas.pushSprite(this);
				}

				lifeFrames = GameCanvas.pathDistances[trackIndex];
			} else {
				// Never overtake the bubble ahead. If level with it or past it, drop back to seven
				// entries behind, clamped at 0, then step back one entry at a time until the two
				// no longer overlap.
				if (pathPos >= chainNext.pathPos) {
					pathPos = chainNext.pathPos - 1792;
					if (pathPos < 0) {
						pathPos = 0;
					}
					trackIndex = pathPos >> 8;
				}
				while (distanceBetween(this, chainNext) < (radius + chainNext.radius) && advanceBy(-256) == true) {
				}

				// Reaching the start removes this bubble and the live run behind it. Each is
				// marked dead and taken off colorCounts in track mode, popping ones are removed
				// from GameCanvas, and the walk stops at the first bubble already dead.
				if (pathPos == 0) {
					cursor = this;

					while (cursor != null && cursor.alive) {
						cursor.alive = false;


						if (GameCanvas.bonusStageKind == 0) {
							GameCanvas.colorCounts[cursor.variant & 0x7]--;
						}


						if (cursor.action == 8) {
							GameCanvas.removeSprite(cursor);


						}
						cursor = cursor.chainPrev;
					}
					if (chainNext.alive) {
						GameCanvas.pushSprite(chainNext);
					}
					lifeFrames = 0;
				}
				else {
					lifeFrames = GameCanvas.pathDistances[trackIndex];
				}
			}

			// A resting bubble forgets its combo; only popping (8) and colliding (10, 11) bubbles
			// keep it.
			if (combo != 0 && action != 8 && action != 10 && action != 11) {

				combo = 0;
			}
		} else if (chainPrev == null) {
			moveForward(true);
		} else if (chainPrev.alive) {
			if (GameCanvas.hasTarget) {
				moveForward(false);

				// A gap ahead wider than the radius sum + 1 clears hasTarget, which stops the
				// non-rear bubbles on later frames.
				if (chainNext != null && pathPos < chainNext.pathPos && distanceBetween(this, chainNext) > (radius + chainNext.radius) + 1) {
					GameCanvas.hasTarget = false;
				}

				// Once separated from chainPrev, this bubble is pulled back to just ahead of it.
				if (distanceBetween(chainPrev, this) > (chainPrev.radius + radius)) {
					linkAfter(chainPrev, this, 1);
				}

				if (pendingHits == 1 && action != 8) {

					if (chainNext != null && distanceBetween(this, chainNext) < (radius + chainNext.radius) + 2) {
						resolveCollision(true);
					} else {

						resolveCollision(false);
					}
				}
			} else {
				if (canDrop(this)) {
					pushChain();
				} else if (combo != 0 && action != 8 && action != 10 && action != 11) {

					combo = 0;
				}
			}
		} else {
			moveForward(false);
			syncPosition();
			// mapData[0] is the track start; once this bubble is more than radius + 12 px from it,
			// there is room for the next one.
			if (approxDistance(posX - ((GameCanvas.mapData[0] & 0xff00) >> 8), posY - (GameCanvas.mapData[0] & 0xff)) > (radius + 12)) {
				revivePrev();
			}
		}
	}

	/**
	 * Brings chainPrev onto the track seven entries behind this bubble (linkAfter with -1), counts
	 * its colour and registers it with pushSprite; bubbleRadius bit 0x800 starts it in held action
	 * 7. When it is the last one (no chainPrev) outside a tutorial, buildTrack runs unless
	 * bonusIndexA is -1.
	 */
	final void revivePrev() {
		chainPrev.alive = true;

		if (GameCanvas.bonusStageKind == 0) {
			GameCanvas.colorCounts[chainPrev.variant & 0x7]++;
		}


		linkAfter(this, chainPrev, -1);
		GameCanvas.pushSprite(chainPrev);
		if ((GameCanvas.bubbleRadius & 0x800) != 0) {
			chainPrev.setAction(7, 8);
		}

		if (chainPrev.chainPrev == null && GameCanvas.tutorialStep < 0) {
			if (GameCanvas.bonusIndexA == -1) {
				return;
			}
			GameCanvas.buildTrack();
		}
	}

	/**
	 * bubbleRadius bit 1 freezes movement. Bit 0x800 or bonusActive uses the fixed step 2816 in
	 * place of comboTimer.
	 */
	final void moveForward(boolean byFrames) {
		if ((GameCanvas.bubbleRadius & 1) != 0) {
			return;
		}
		if ((GameCanvas.bubbleRadius & 0x800) != 0 || GameCanvas.bonusActive) {

			advancePath(2816, byFrames);
		} else {
			advancePath(GameCanvas.comboTimer, byFrames);
		}
	}

	/**
	 * With byFrames, the delta is added to lifeFrames, and the bubble steps one entry at a time
	 * while that entry's pathDistances value is below lifeFrames. Otherwise pathPos moves
	 * directly. The result is false only when pathPos ends at 0.
	 */
	final boolean advancePath(int delta, boolean byFrames) {
		if (byFrames) {
			lifeFrames += delta;

			while (true) {
				if (GameCanvas.pathDistances[trackIndex] < lifeFrames) {
					advanceBy(256);
				} else {
					break;
				}
			}
		} else {
			pathPos += delta;
		}

		if (pathPos < 0) {
			pathPos = 0;
		}
		trackIndex = pathPos >> 8;
		if (pathPos != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Called once canDrop has found a matching gap behind this bubble. It moves the bubble eleven
	 * entries back and resolves a collision if it lands on or behind chainPrev. Then it relinks
	 * each following bubble that was touching, so the contiguous run ahead closes up too. Each
	 * touching test is made before that bubble moves.
	 */
	final void pushChain()
	{
		boolean hasNext = false;

		cursor = this;
		if (cursor.chainNext != null && distanceBetween(cursor, cursor.chainNext) < (cursor.radius + cursor.chainNext.radius) + 2) {
			hasNext = true;
		}

		cursor.advancePath(-2816, false);
		// chainPrev is non-null here because canDrop, which followPath checks first, requires it.
		if (cursor.action != 8 && (cursor.pathPos <= cursor.chainPrev.pathPos || distanceBetween(cursor.chainPrev, cursor) <= (cursor.chainPrev.radius + cursor.radius) + 2)) {
			cursor.resolveCollision(hasNext);
		}
		if (hasNext) {
			cursor = cursor.chainNext;
		} else {
			cursor = null;
		}

		while (cursor != null) {
			boolean linked;


			if (cursor.chainNext != null && distanceBetween(cursor, cursor.chainNext) <= (cursor.radius + cursor.chainNext.radius) + 2) {
				linked = true;
			} else {
				linked = false;
			}


			linkAfter(cursor.chainPrev, cursor, 1);

			if (linked) {
				cursor = cursor.chainNext;
			} else {
				cursor = null;
			}
		}
	}

	/**
	 * Plays the collision on this bubble, chainPrev, the bubble behind that when touching, and
	 * chainNext when hasNext. dir is 10 when the pair is further apart in x than in y, else 11.
	 * Bubbles from cur up to last are squashed to radius 5 (10 if big) and relinked forward, so
	 * the run packs closer until updateBubble restores the radii. Specials (504) and wildcards
	 * (256) keep their animation and radius.
	 */
	final void resolveCollision(boolean hasNext) {
		// Pixel positions are needed for the x/y comparison that chooses dir.
		syncPosition();
		chainPrev.syncPosition();
		boolean twoSided = false;
		Sprite cur = this;
		if (chainPrev.chainPrev != null && distanceBetween(chainPrev.chainPrev, chainPrev) <= (chainPrev.chainPrev.radius + chainPrev.radius) + 2) {
			twoSided = true;
			if (chainPrev.chainPrev.chainPrev != null && distanceBetween(chainPrev.chainPrev.chainPrev, chainPrev.chainPrev) <= (chainPrev.chainPrev.chainPrev.radius + chainPrev.chainPrev.radius) + 2) {
				cur = chainPrev.chainPrev;
			} else {
				cur = chainPrev;
			}
		}

		int dir = 11;
		if (Math.abs(posX - chainPrev.posX) > Math.abs(posY - chainPrev.posY)) {
			dir = 10;
		} else {
			dir = 11;
		}
		if (variant != 504 && variant != 256) {
			setAction(dir, 8);
		}
		if (chainPrev.variant != 504 && chainPrev.variant != 256) {
			chainPrev.setAction(dir, 8);
		}
		Sprite last = this;
		if (hasNext) {
			if (chainNext.variant != 504 && chainNext.variant != 256) {
				chainNext.setAction(dir, 8);
			}
			last = chainNext;
		}
		if (twoSided && chainPrev.chainPrev.variant != 504 && chainPrev.chainPrev.variant != 256) {
			chainPrev.chainPrev.setAction(dir, 8);
		}

		while (cur != last) {
			if (cur.variant != 504 && cur.variant != 256) {
				cur.radius = (cur.flags & 0x100) != 0 ? 0xa : 5;
			}
			linkAfter(cur.chainPrev, cur, 1);
			cur = cur.chainNext;
		}
		if (!hasNext) {
			if (last.variant != 504 && last.variant != 256) {
				last.radius = (last.flags & 0x100) != 0 ? 0xa : 5;
			}

			linkAfter(last.chainPrev, last, 1);
		}
		// Moving 1 to 2 makes updateBubble run its collision block for this bubble.
		if (pendingHits == 1) {
			pendingHits++;
		}
		GameCanvas.playSound(2);
	}

	/**
	 * Returns false when the move ends at pathPos 0 or past the last mapData entry. trackIndex is
	 * still updated, and stepping loops stop on false.
	 */
	final boolean advanceBy(int delta) {
		pathPos += delta;
		if (pathPos < 0) {
			pathPos = 0;
		}
		trackIndex = pathPos >> 8;
		if (trackIndex < GameCanvas.mapData.length && pathPos > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Example: prev at pathPos 5120 (entry 20) with dir 1 places next at 6912 (entry 27). It is
	 * then stepped one entry at a time in dir until the pair no longer overlaps or advanceBy stops
	 * it.
	 */
	static final void linkAfter(Sprite prev, Sprite next, int dir) {
		next.pathPos = prev.pathPos + dir * 1792;
		if (next.pathPos < 0) {
			next.pathPos = 0;
		}
		next.trackIndex = next.pathPos >> 8;
		while (distanceBetween(next, prev) < (next.radius + prev.radius) && next.advanceBy(dir << 8) == true) {
		}
	}

	/**
	 * Moves in 1/256 pixels and keeps the previous point, so scanHits can sweep the segment
	 * between them. Bonus stage 2 skips hit tests in the top 50 px. The parent's action selects
	 * the target kind: no parent gives 4, 52 gives 1, 1 gives 2, and 65 gives 5.
	 */
	final void updateShot() {
		prevX = posX;
		prevY = posY;
		posX += velX;
		posY += velY;
		if (action != 12 && (GameCanvas.bonusStageKind != 2 || posY >> 8 > 50)) {
			if (parent == null) {
				scanHits(4);
			} else if (parent.action == 52) {
				scanHits(1);
			} else if (parent.action == 1) {
				scanHits(2);
			} else if (parent.action == 65) {
				scanHits(5);
			}
			if (parent != null) {
				parent.posX = posX >> 8;
				parent.posY = posY >> 8;
			}

			// Rising 10 px above the camera line resets it.
			if (posY >> 8 <= cameraY - 8 - 2 && cameraY != 320) {
				cameraY = 320;
			}
		} else if (animDone) {
			// A bounced shot (action 12) only waits for its animation to end.
			needsRedraw = true;
		}
	}

	/**
	 * Finds what the shot hit between its previous and current points. Candidates come from the
	 * track list or the enemies array. Each one inside the swept box is tested by distance and by
	 * segment crossing, and the hit nearest the previous point wins; target 1 instead explodes
	 * every hit. The winner is then handled by its mode, action and variant and by the target
	 * kind.
	 */
	final void scanHits(int target) {
		// Box margin in pixels around the swept segment; plain shots on the track use 12.
		int margin = 17;
		if (target == 4 && GameCanvas.bonusStageKind == 0) {
			margin = 12;
		}

		int[] box = new int[4];
		box[0] = posX;
		box[1] = posY;
		box[2] = prevX;
		box[3] = prevY;
		// Orders the corners into left, top, right and bottom, widens them by margin, and then
		// shifts to pixels. Example: posX 100 << 8 and prevX 90 << 8 with margin 12 give x 78 to
		// 112.
		if (box[0] < box[2]) {
			box[0] -= margin << 8;
			box[2] = box[2] + (margin << 8);
		} else {
			box[0] = prevX - (margin << 8);
			box[2] = posX + (margin << 8);
		}
		if (box[1] < box[3]) {
			box[1] -= margin << 8;
			box[3] = box[3] + (margin << 8);
		} else {
			box[1] = prevY - (margin << 8);
			box[3] = posY + (margin << 8);
		}
		box[0] >>= 8;
		box[2] >>= 8;
		box[1] >>= 8;
		box[3] >>= 8;
		boolean hit = false;
		Sprite closest = null;
		int closestDist = 0;
		int bestX = posX;
		int bestY = posY;
		int cx = posX >> 8;
		int cy = posY >> 8;
		int px = prevX >> 8;
		int py = prevY >> 8;
		int idx = 0;
		int bestIdx = 0;
		Sprite cand;
		// Track mode walks from firstSprite (or drawStart when lastKey is not negative) through
		// altNext or chainNext. Bonus stages walk enemies from the last index down to 0.
		if (GameCanvas.bonusStageKind == 0) {
			cand = GameCanvas.lastKey < 0 ? GameCanvas.firstSprite : GameCanvas.drawStart;
		} else {
			idx = GameCanvas.enemies.length - 1;

			cand = GameCanvas.enemies[idx];
		}
		while (true) {
			if (cand != null && idx >= 0) {
				if (cand.alive) {
					int savedX = cand.posX;
					int savedY = cand.posY;

					// syncPosition converts in place, so in bonus stages the saved values are
					// written back before moving on and the next frame does not shift twice.
					if (cand.mode == 4) {
						cand.syncPosition();
					}

					if (!inBox(cand.posX, cand.posY, box) || cand.action == 8) {

						if (GameCanvas.bonusStageKind == 0) {
							cand = cand.altNext != null ? cand.altNext : cand.chainNext;
							continue;
						} else {
							cand.posX = savedX;
							cand.posY = savedY;
							cand = idx > 0 ? GameCanvas.enemies[--idx] : null;
							continue;
						}
					}

					// Point test: the current centre is within cand.radius plus half the shot
					// radius.
					if (approxDistance(cand.posX - (posX >> 8), cand.posY - (posY >> 8)) <= (cand.radius + (radius >> 1))) {
						hit = true;
					}
					if (!hit) {
						// test whether the segment from the previous to the current position passes the candidate
						int dx = cx - px;
						int dy = cy - py;
						// c makes dx * x + dy * y + c the projection of a point measured from the
						// candidate. Opposite signs at the two ends mean the candidate lies
						// between them along the path. The cross product then compares the
						// perpendicular distance with cand.radius times the approximate segment
						// length.
						int c = ((px - cx) * cand.posX) + ((py - cy) * cand.posY);
						if ((dx * cx + dy * cy + c > 0) ^ (dx * px + dy * py + c > 0)) {
							hit = Math.abs((-dy * cand.posX) + (dx * cand.posY) + ((px * cy) - (cx * py))) < cand.radius * approxDistance(dx, dy);
						}
					}
					if (hit) {
						int ptx = prevX;
						int pty = prevY;
						// Walks from the previous point in steps of about one pixel along the
						// faster axis until it touches the candidate; that point becomes the
						// contact point.
						int steps = Math.abs(velX) > Math.abs(velY) ? Math.abs(velX) >> 8 : Math.abs(velY) >> 8;
						int stepY = velY / steps;
						int stepX = velX / steps;
						while (approxDistance((ptx >> 8) - cand.posX, (pty >> 8) - cand.posY) > (cand.radius + (radius >> 1))) {
							ptx += stepX;
							pty += stepY;
						}

						// Hits whose midpoint falls inside the banner's bounds, or candidates
						// below cameraY, are ignored; the latter also set screenMode 4.
						if (inBox(((ptx >> 8) + cand.posX) >> 1, ((pty >> 8) + cand.posY) >> 1, GameCanvas.bannerSprite.bounds) || cand.posY > cameraY) {
							if (cand.posY > cameraY) {
								GameCanvas.screenMode = 4;
							}

							if (GameCanvas.bonusStageKind == 0) {
								cand = cand.altNext != null ? cand.altNext : cand.chainNext;

								hit = false;
								continue;
							} else {
								cand.posX = savedX;
								cand.posY = savedY;
								cand = idx > 0 ? GameCanvas.enemies[--idx] : null;
								hit = false;
								continue;
							}
						}
						// Target 1 pierces: every hit candidate that is not popping (8) or action
						// 20 explodes here, and none becomes closest.
						if (target == 1 && (cand.action != 20 && cand.action != 8)) {

							cand.explode();
						} else {
							int dist = approxDistance(cand.posX - (prevX >> 8), cand.posY - (prevY >> 8));
							// <= lets a later candidate at an equal distance win.
							if (closest == null || dist <= closestDist) {
								closest = cand;
								closestDist = dist;

								bestX = ptx;
								bestY = pty;
								bestIdx = idx;
							}
						}
						hit = false;
					}

					if (GameCanvas.bonusStageKind == 0) {
						cand = cand.altNext != null ? cand.altNext : cand.chainNext;
						continue;
					} else {
						cand.posX = savedX;
						cand.posY = savedY;
						cand = idx > 0 ? GameCanvas.enemies[--idx] : null;
						continue;
					}
				}

				if (GameCanvas.bonusStageKind == 0) {
					break;
				} else {
					cand = idx > 0 ? GameCanvas.enemies[--idx] : null;
					continue;
				}
			}


			break;
		}

		// The bonus figure competes by a segment and rectangle test and wins only when strictly
		// nearer; closestDist is not updated for it.
		if (GameCanvas.bonusFigure != null && GameCanvas.bonusFigure.action != 3 && GameCanvas.bonusFigure.action != 21) {
			if (GameCanvas.lineHitsRect(prevX >> 8, prevY >> 8, posX >> 8, posY >> 8, GameCanvas.bonusFigure.bounds[0], GameCanvas.bonusFigure.bounds[1], GameCanvas.bonusFigure.bounds[2], GameCanvas.bonusFigure.bounds[3])) {
				int dist = approxDistance(GameCanvas.bonusFigure.posX - (prevX >> 8), GameCanvas.bonusFigure.posY - (prevY >> 8));
				if (closest == null || dist < closestDist) {
					closest = GameCanvas.bonusFigure;
				}
			}
		}
		if (closest != null) {
			if (GameCanvas.levelIndex == 0 || GameCanvas.levelIndex == 2) {
				GameCanvas.bonusCounter = 0;
			}
			if (GameCanvas.levelIndex == 1) {
				GameCanvas.scores[0] = 0;
			}

			// Non-bubble winner. The bonus figure (mode 6) adds 20 to bonusIndexA and changes its
			// animation by stage kind, and 0x40 is cleared on any non-bubble.
			if (closest.mode != 4) {
				if (closest.mode == 6) {
					needsRedraw = true;
					if (GameCanvas.bonusIndexA != -1) {
						GameCanvas.bonusIndexA += 20;
					}
					if (GameCanvas.bonusStageKind == 1) {
						GameCanvas.bonusFigure.variant = GameCanvas.bonusFigure.action;
						GameCanvas.bonusFigure.setAction(3, 0);
					}
					if (GameCanvas.bonusStageKind == 3) {
						GameCanvas.bonusFigure.setAction(21, 0);
					}
				}
				closest.flags &= ~0x40;
			} else if (closest.action == 20) {
				if (GameCanvas.screenMode != 4) {
					GameCanvas.screenMode = 1;
				}
			} else if (target == 4) {

				// Plain shot: the shot stops at the contact point, and the bubble it hit reacts
				// according to its variant.
				posX = bestX;
				posY = bestY;

				// Wildcard hit: the wildcard takes the shot's colour through the recolour
				// animation 13, except in tutorial step 4, where it keeps its own.
				if (closest.variant == 256) {
					if (GameCanvas.tutorialStep != 4) {
						closest.savedVariant = variant;
						closest.pendingVariant = variant;
					} else {
						closest.pendingVariant = closest.variant;
					}
					closest.applyTargetVariant();
					closest.setAction(13, 0);
					GameCanvas.playSound(3);

				} else if (closest.variant == 504) {
					GameCanvas.screenMode = 0;

					closest.timer = 0;
					if ((closest.action >= 21 && closest.action <= 25) || (closest.action >= 26 && closest.action <= 30)) {
						closest.explode();
					} else {
						closest.setAction(31, 0);
					}
					closest.setVariant(variant);
					if (closest.bonusType > 0) {
						GameCanvas.chainCount--;
						if (closest.bonusType == 32768) {
							closest.bonusType >>= 6 + randomBelow(10);
						}
						// Bits 32 and 8192 also set colorKey, which render uses for action-72
						// bubbles.
						if (closest.bonusType == 32 || closest.bonusType == 8192) {
							GameCanvas.colorKey = closest.variant;
						}
						GameCanvas.applyStateMask(closest.bonusType);
						closest.bonusType = 0;
					} else if (GameCanvas.lastKey < 0) {
						GameCanvas.bonusIndexX--;
					}

					GameCanvas.playSound(1);
					// bubbleRadius bit 8 spawns an effect at the special's track point and hits
					// sprites there.
					if ((GameCanvas.bubbleRadius & 8) != 0) {
						Sprite first = GameCanvas.spawnEffect(0, 4, 8, (GameCanvas.mapData[closest.trackIndex] & 0xff00) >> 8, (GameCanvas.mapData[closest.trackIndex] & 0xff));
						GameCanvas.hitSprites(first.posX, first.posY);
					}

					if ((GameCanvas.bubbleRadius & 0x200) != 0) {

						GameCanvas.popupSprite = spawnAt(3, 0x40, 0, closest.posX, closest.posY);
						GameCanvas.popupSprite.velX = 4 * (randomBelow(2) == 0 ? 1 : -1);
						GameCanvas.popupSprite.velY = 4 * (randomBelow(2) == 0 ? 1 : -1);
					}

					// bubbleRadius bit 0x400 inserts three random bubbles after the special, each
					// held in action 33 with flag 0x10. The run is then relinked forward until it
					// no longer overlaps or is out of order.
					if ((GameCanvas.bubbleRadius & 0x400) != 0) {
						closest.setAction(33, 0x8);
						closest.flags |= 0x10;
						Sprite first = closest;
						for (int ring = 0; ring < 3; ring++) {
							Sprite added = spawnRandom(-1, -1, false);
							added.setAction(33, 0x8);
							added.flags |= 0x10;
							added.alive = true;

							added.chainPrev = closest;
							added.chainNext = closest.chainNext;
							added.altNext = closest.altNext;
							if (closest.altNext != null) {
								closest.altNext.chainPrev = added;
							}
							if (closest.chainNext != null) {
								closest.chainNext.chainPrev = added;
							}
							closest.chainNext = added;
							closest.altNext = null;
							closest = added;
						}

						Sprite head = first;

						do {
							Sprite cur = head;

							linkAfter(cur, cur.chainNext, 1);
							head = cur.chainNext;

						} while (head != null && head.chainNext != null && (distanceBetween(head, head.chainNext) <= (head.radius + head.chainNext.radius) || head.pathPos > head.chainNext.pathPos));
					}
				} else if (variant == closest.variant) {

					// Same colour in a bonus stage. A big target only shrinks to radius 8;
					// otherwise it is popped into flight, and stage 3 also pops touching
					// same-coloured neighbours around its ring.
					if (GameCanvas.bonusStageKind > 0) {
						if ((closest.flags & 0x100) != 0) {
							closest.flags &= ~0x100;
							closest.radius = 8;
						} else {
							Sprite popped = GameCanvas.spawnEffect(0x4, 0x9, 0x8, closest.posX, closest.posY);
							popped.flags |= 0x20;
							GameCanvas.copyPhysics(popped, closest);
							GameCanvas.colorCounts[closest.variant & 0x7]--;
							closest.alive = false;
							if (GameCanvas.bonusStageKind == 2) {
								GameCanvas.bonusIndexA += 10;
							} else if (GameCanvas.bonusStageKind == 3) {
								closest.setAction(8, 0);
								// Enemies 0 to 7 form one ring, and both ring indices wrap. The
								// down walk goes from bestIdx - 1, skipping dead enemies, until a
								// colour differs, leaving ringLo where it stopped. The up walk
								// from bestIdx + 1 stops at ringLo, so nothing is popped twice.
								// Example: bestIdx 0 starts the down walk at 7 and the up walk at
								// 1.
								if (bestIdx < 8) {
									int ring;
									if ((ring = bestIdx - 1) < 0) {
										ring = 7;
									}
									int ringLo = ring;
									for (; ring != bestIdx; ringLo = ring) {
										if (!GameCanvas.enemies[ring].alive) {
											if (--ring < 0) ring = 7;
											continue;
										}
										if (closest.variant != GameCanvas.enemies[ring].variant) break;
										Sprite fx = GameCanvas.spawnEffect(0x4, 0x9, 0x8, GameCanvas.enemies[ring].posX, GameCanvas.enemies[ring].posY);
										fx.flags |= 0x20;
										GameCanvas.copyPhysics(fx, GameCanvas.enemies[ring]);
										GameCanvas.enemies[ring].setAction(8, 0);
										if (--ring < 0) ring = 7;
									}
									int ringHi;
									if ((ringHi = bestIdx + 1) >= 0x8) {
										ringHi = 0;
									}
									for (; ringHi != bestIdx && ringHi != ringLo; ) {
										if (!GameCanvas.enemies[ringHi].alive) {
											if (++ringHi >= 0x8) ringHi = 0;
											continue;
										}
										if (closest.variant != GameCanvas.enemies[ringHi].variant) break;
										Sprite fx = GameCanvas.spawnEffect(0x4, 0x9, 0x8, GameCanvas.enemies[ringHi].posX, GameCanvas.enemies[ringHi].posY);
										fx.flags |= 0x20;
										GameCanvas.copyPhysics(fx, GameCanvas.enemies[ringHi]);
										GameCanvas.enemies[ringHi].setAction(8, 0);
										if (++ringHi >= 0x8) ringHi = 0;
									}
								} else {
									// Outer ring of enemies 8 to 23: bestIdx 8 starts the down
									// walk at 23, and bestIdx 23 starts the up walk at 8.
									int ring;
									if ((ring = bestIdx - 1) < 0x8) {
										ring = 23;
									}
									int ringLo = ring;
									for (; ring != bestIdx; ringLo = ring) {
										if (!GameCanvas.enemies[ring].alive) {
											if (--ring < 8) ring = 23;
											continue;
										}
										if (closest.variant != GameCanvas.enemies[ring].variant) break;
										Sprite fx = GameCanvas.spawnEffect(0x4, 0x9, 0x8, GameCanvas.enemies[ring].posX, GameCanvas.enemies[ring].posY);
										fx.flags |= 0x20;
										GameCanvas.copyPhysics(fx, GameCanvas.enemies[ring]);
										GameCanvas.enemies[ring].setAction(8, 0);
										if (--ring < 8) ring = 23;
									}
									int ringHi;
									if ((ringHi = bestIdx + 1) >= 24) {
										ringHi = 8;
									}
									for (; ringHi != bestIdx && ringHi != ringLo; ) {
										if (!GameCanvas.enemies[ringHi].alive) {
											if (++ringHi >= 24) ringHi = 8;
											continue;
										}
										if (closest.variant != GameCanvas.enemies[ringHi].variant) break;
										Sprite fx = GameCanvas.spawnEffect(0x4, 0x9, 0x8, GameCanvas.enemies[ringHi].posX, GameCanvas.enemies[ringHi].posY);
										fx.flags |= 0x20;
										GameCanvas.copyPhysics(fx, GameCanvas.enemies[ringHi]);
										GameCanvas.enemies[ringHi].setAction(8, 0);
										if (++ringHi >= 24) ringHi = 8;
									}
								}
							}
						}
					}

					// Rule-specific match handling. Rule 2 recolours. Rule 0 resolves the chain at
					// once, or explodes the target when lastKey is not negative. Rule 3 needs
					// tryCombo to succeed, or the shot bounces off as action 12. Rule 1 recolours.
					if (GameCanvas.gameRule == 2) {
						closest.savedVariant = closest.variant;
						closest.pendingVariant = variant;
						closest.applyTargetVariant();

						closest.setAction(13, 0x8);
						needsRedraw = true;
						GameCanvas.playSound(3);
					} else if (GameCanvas.gameRule == 0) {
						if (GameCanvas.lastKey < 0) {
							resolveChain(closest, true);
						} else {
							closest.explode();
						}
						if ((GameCanvas.tutorialStep >= 1 && GameCanvas.tutorialStep <= 4) || GameCanvas.tutorialStep == 9) {
							GameCanvas.screenState = 20;
						}
					} else if (GameCanvas.gameRule == 3) {
						if (!tryCombo(closest)) {
							setAction(12, 0x8);
							needsRedraw = false;
						} else if (GameCanvas.tutorialStep == 7) {
							GameCanvas.screenState = 20;
						}
					} else if (GameCanvas.gameRule == 1) {
						closest.savedVariant = variant;
						closest.pendingVariant = variant;
						closest.applyTargetVariant();
						closest.setAction(13, 0x8);
						GameCanvas.playSound(3);
					}
				} else {
					// Different colour. Bits 16 to 23 of cannon.radius count misses in a row; from
					// two on, a popup shows the count and 20 points are added. Example: a count of
					// 12 has 2 digits, so width is 2 * 10 - 3 = 17.
					if (GameCanvas.tutorialStep < 0 && GameCanvas.gameRule != 1) {
						GameCanvas.cannon.radius += 0x10000;
					}

					int digitsSrc;
					if ((digitsSrc = (GameCanvas.cannon.radius & 0xff0000) >> 16) >= 2) {
						int val = digitsSrc;
						int digits = 0;
						do {
							val /= 10;
							digits++;
						} while (val > 0);
						int width = digits * 10 + (digits - 1) * -3;
						int textX = 115 + width;
						GameCanvas.queueEvent(5, digitsSrc, 5 + width + 2, 15 + GameCanvas.eventCount * 35, 401);
						GameCanvas.queueEvent(6, 20, (textX + 10) >>> 1, 15 + GameCanvas.eventCount * 35 + 15, 0);
						GameCanvas.scores[0] += 20;
						GameCanvas.dirtyFlags |= 0x2;
					}

					GameCanvas.playSound(3);
					// A pending screenMode bonus pays 50 for mode 1, else 20.
					if (GameCanvas.screenMode != 0) {
						int bonusPts = GameCanvas.screenMode == 1 ? 50 : 20;
						GameCanvas.queueEvent(4, bonusPts, closest.posX, 0, 404 + GameCanvas.screenMode - 1);
						GameCanvas.scores[0] += bonusPts;
						GameCanvas.dirtyFlags |= 0x2;
					}
					// A colliding bubble (10, 11) changes colour directly, without the recolour
					// animation. Bonus stages adjust colorCounts here because setVariant only does
					// so in track mode.
					if (closest.action != 10 && closest.action != 11) {
						closest.savedVariant = closest.variant;
						closest.pendingVariant = variant;
						if (GameCanvas.bonusStageKind == 0) {
							closest.applyTargetVariant();
						} else {
							GameCanvas.colorCounts[closest.variant & 0x7]--;
							closest.variant = variant;
							GameCanvas.colorCounts[closest.variant & 0x7]++;
						}

						closest.setAction(13, 0x8);
					} else {
						closest.setVariant(variant);
					}
				}
				if (GameCanvas.lastKey < 0) {
					needsRedraw = true;
				}
			} else if (target == 2) {

				// Target 2 marks the hit with an effect at the bubble's track point.
				Sprite hitSprite = GameCanvas.spawnEffect(3, 3, 0, (GameCanvas.mapData[closest.trackIndex] & 0xff00) >> 8, (GameCanvas.mapData[closest.trackIndex] & 0xff));
				hitSprite.updateBounds();
				needsRedraw = true;
				if (GameCanvas.tutorialStep >= 8) {
					GameCanvas.screenState = 20;
				}
			} else if (target == 5) {

				closest.explode();
				needsRedraw = true;
			}

			// Any hit resets the camera line.
			cameraY = 320;
		}
	}

	/**
	 * Bounds are inclusive, in the left, top, right, bottom order that scanHits and bounds use.
	 */
	static final boolean inBox(int x, int y, int[] box) {
		if (x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3]) {
			return true;
		}
		return false;
	}

	/**
	 * Distance between two bubbles from their mapData points, using the approxDistance formula but
	 * exact along a single axis. When other is at or past entry lastAction and sp is before it,
	 * each is measured to its own side of that index (lastAction - 1 and lastAction) and the x and
	 * y parts are summed. The distance is thus taken through that pair of entries instead of
	 * straight across.
	 */
	static final int distanceBetween(Sprite sp, Sprite other) {

		int dx;
		int dy;
		if (other.trackIndex < GameCanvas.lastAction || sp.trackIndex >= GameCanvas.lastAction) {
			dx = ((GameCanvas.mapData[sp.trackIndex] & 0xff00) >> 8) - ((GameCanvas.mapData[other.trackIndex] & 0xff00) >> 8);
			dy = (GameCanvas.mapData[sp.trackIndex] & 0xff) - (GameCanvas.mapData[other.trackIndex] & 0xff);
			if (dx < 0) {
				dx = -dx;
			}
			if (dy < 0) {
				dy = -dy;
			}
		} else {
			dx = Math.abs(((GameCanvas.mapData[sp.trackIndex] & 0xff00) >> 8) - ((GameCanvas.mapData[GameCanvas.lastAction - 1] & 0xff00) >> 8)) + Math.abs(((GameCanvas.mapData[other.trackIndex] & 0xff00) >> 8) - ((GameCanvas.mapData[GameCanvas.lastAction] & 0xff00) >> 8));
			dy = Math.abs((GameCanvas.mapData[sp.trackIndex] & 0xff) - (GameCanvas.mapData[GameCanvas.lastAction - 1] & 0xff)) + Math.abs((GameCanvas.mapData[other.trackIndex] & 0xff) - (GameCanvas.mapData[GameCanvas.lastAction] & 0xff));
		}
		if (dx == 0) {
			return dy;
		}
		if (dy == 0) {
			return dx;
		}
		if (dx < dy) {
			scratchMin = dx;
			scratchMax = dy;
		} else {
			scratchMin = dy;
			scratchMax = dx;
		}
		// max * 246 / 256 + min * 102 / 256, about 0.96 * max + 0.40 * min. Example: dx 3 and dy 4
		// give (984 + 306) >> 8 = 5.
		return (((((scratchMax << 8) + (scratchMax << 3)) - (scratchMax << 4)) - (scratchMax << 1)) + ((((scratchMin << 7) - (scratchMin << 5)) + (scratchMin << 3)) - (scratchMin << 1))) >> 8;
	}

	// integer approximation of sqrt(dx * dx + dy * dy)
	static final int approxDistance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		// There is no zero shortcut here, so a single axis comes out low: dx 10 and dy 0 give 2460
		// >> 8 = 9.
		if (dx < dy) {
			scratchMin = dx;
			scratchMax = dy;
		} else {
			scratchMin = dy;
			scratchMax = dx;
		}
		return (((((scratchMax << 8) + (scratchMax << 3)) - (scratchMax << 4)) - (scratchMax << 1)) + ((((scratchMin << 7) - (scratchMin << 5)) + (scratchMin << 3)) - (scratchMin << 1))) >> 8;
	}

	/**
	 * Rule 2 looks for the three-button pattern centred on sp or on either neighbour. Other rules
	 * count touching same-colour neighbours in both directions.
	 */
	static final boolean tryCombo(Sprite sp) {
		if (GameCanvas.gameRule == 2) {
			if (checkTriple(sp)) {

				return true;
			}
			if (checkTriple(sp.chainNext)) {

				return true;
			}
			if (checkTriple(sp.chainPrev)) {

				return true;
			}
			return false;

		}

		// matchCount is shared by both tryChain calls, so neighbours on both sides add up.
		// gameRule 0 starts at 1, so one matching touching neighbour is enough; other modes need
		// two.
		matchCount = 0;
		if (GameCanvas.gameRule == 0) {
			matchCount++;
		}
		if (tryChain(sp, true)) {

			return true;
		}
		if (tryChain(sp, false)) {

			return true;
		}
		return false;
	}

	/**
	 * Walks from sp toward chainPrev when byFrames is true, else toward chainNext. It counts each
	 * alive, non-popping, matching neighbour within the radius sum + 2 of the one before, and
	 * resolves once matchCount reaches 2. A break in the run returns false but leaves matchCount
	 * for the second call.
	 */
	static final boolean tryChain(Sprite sp, boolean byFrames) {
		Sprite prev = sp;
		Sprite cur = sp;
		while (cur != null && cur.alive) {
			if (cur != sp) {
				// Colour is matched on the bits above bit 2, so a 504 special matches any bubble.
				if (((sp.variant & cur.variant) >> 3 == 0) || cur.action == 8 || distanceBetween(prev, cur) > (prev.radius + cur.radius) + 2) {
					return false;
				}
				prev = cur;

				matchCount++;
				if (matchCount >= 2) {
					resolveChain(sp, false);
					return true;
				}
			}
			cur = byFrames ? cur.chainPrev : cur.chainNext;
		}
		return false;
	}

	/**
	 * Succeeds only when sp shows buttons[1], its neighbours show buttons[0] and buttons[2] in
	 * either order, neither neighbour is a wildcard (action 35), and both touch sp within 2 px of
	 * slack. The triple is then resolved.
	 */
	final static boolean checkTriple(Sprite sp) {
		if (sp != null && sp.chainNext != null && sp.chainPrev != null && sp.chainNext.action != 35 && sp.chainPrev.action != 35) {
			if (sp.variant == GameCanvas.buttons[1].variant && (sp.chainNext.variant == GameCanvas.buttons[0].variant && sp.chainPrev.variant == GameCanvas.buttons[2].variant || sp.chainNext.variant == GameCanvas.buttons[2].variant && sp.chainPrev.variant == GameCanvas.buttons[0].variant)) {

				if (distanceBetween(sp.chainNext, sp) < (sp.chainNext.radius + sp.radius) + 2 && distanceBetween(sp, sp.chainPrev) < (sp.radius + sp.chainPrev.radius) + 2) {

					resolveChain(sp, false);
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Pops the run of matching bubbles around sp and scores it. A special (0x1f8) at sp passes the
	 * centre to chainNext. The score is (total * 15 - 5) * (big bubbles + 1): three plain bubbles
	 * give 40, and three with one big give 80. The method then shows popups, updates the streak
	 * and record counters, and plays sound 0.
	 */
	final static void resolveChain(Sprite sp, boolean scored) {
		if (sp.variant == 0x1f8 && sp.chainNext != null) {
			sp = sp.chainNext;
		}

		int targetVariant = sp.variant;

		int leftVariant = -1;
		int rightVariant = -1;
		int sumX = 0;
		int sumY = 0;
		int matchLen = 1;
		int specialCount = 0;
		int leftCount = 0;
		// rightCount starts at 1 for sp itself, so outside gameRule 2 leftCount + rightCount
		// always equals matchLen.
		int rightCount = 1;
		int leftSpecial = 0;
		int rightSpecial = 0;
		boolean extraFlag = false;
		// Rule 2 always takes sp with both neighbours; checkTriple made sure both exist.
		if (GameCanvas.gameRule == 2) {
			if ((sp.flags & 0x100) != 0) {
				specialCount++;
			}
			if ((sp.chainPrev.flags & 0x100) != 0) {
				specialCount++;
			}
			if ((sp.chainNext.flags & 0x100) != 0) {
				specialCount++;
			}
			matchLen = 3;
		} else {
			if ((sp.flags & 0x100) != 0) {
				leftSpecial++;
				specialCount++;
			}
			for (int side = 0; side < 2; side++) {
				Sprite neighbour = side == 0 ? sp.chainNext : sp.chainPrev;
				// extraFlag marks a chained pop that reaches an end of the chain, stops at two
				// different colours, or stops at a wildcard. It pays the chain bonus further down.
				if (sp.combo > 0 && neighbour == null) {
					extraFlag = true;
				}
				while (neighbour != null && neighbour.alive) {
					if (neighbour.action == 8) {
						neighbour = side == 0 ? neighbour.chainNext : neighbour.chainPrev;
						continue;
					} else if ((neighbour.variant & targetVariant) >> 3 == 0) {
						if (sp.combo > 0) {
							if (side == 0) {
								leftVariant = neighbour.variant;
							} else {
								rightVariant = neighbour.variant;
							}
						}
						break;
					}
					// Side 0 walks chainNext and checks the gap behind neighbour. Side 1 walks chainPrev
					// and checks the gap ahead. A gap wider than the radius sum + 2 ends the run.
					if (side == 0 && distanceBetween(neighbour.chainPrev, neighbour) > (neighbour.chainPrev.radius + neighbour.radius) + 2 || side == 1 && distanceBetween(neighbour, neighbour.chainNext) > (neighbour.radius + neighbour.chainNext.radius) + 2) {
						break;
					}


					matchLen++;
					if (side == 0) {
						leftCount++;
						if ((neighbour.flags & 0x100) != 0) {
							leftSpecial++;
							specialCount++;
						}
					} else {
						rightCount++;
						if ((neighbour.flags & 0x100) != 0) {
							rightSpecial++;
							specialCount++;
						}
					}

					neighbour = side == 0 ? neighbour.chainNext : neighbour.chainPrev;
					if (sp.combo > 0 && neighbour == null) {
						extraFlag = true;
					}
				}
			}

			if (leftVariant >= 0 && leftVariant != rightVariant || leftVariant == 256 || rightVariant == 256) {
				extraFlag = true;
			}
		}

		// A pending screenMode adds 1 for a single pop and 2 otherwise, pays 50 below 4 and else
		// 20, and is then cleared.
		if (GameCanvas.screenMode != 0) {
			if (matchLen == 1) {
				GameCanvas.screenMode++;
			} else {
				GameCanvas.screenMode += 2;
			}
			int bonusPts = GameCanvas.screenMode < 4 ? 50 : 20;
			GameCanvas.queueEvent(4, bonusPts, sp.posX, 0, 404 + GameCanvas.screenMode - 1);
			GameCanvas.scores[0] += bonusPts;
			GameCanvas.dirtyFlags |= 0x2;
			GameCanvas.screenMode = 0;
		}

		// Outside rule 2 both choices give the same numbers. In rule 2 a chained pop (combo > 0)
		// counts a total of 1 and no big bubbles.
		int scoreCount = sp.combo > 0 ? leftSpecial + rightSpecial : specialCount;

		int total = sp.combo > 0 ? leftCount + rightCount : matchLen;
		int score = (((total * 15) - 5) * (scoreCount + 1));
		int bonusBits = 0;
		if (GameCanvas.gameRule == 2) {
			// Order is chainNext, sp, chainPrev. Each member is exploded and tagged 0x200 with
			// sp's combo, and a special frees its counter slot. The popup sits at the average of
			// their track points.
			for (int part = 0; part < 3; part++) {
				Sprite member;
				if (part == 0) {
					member = sp.chainNext;
				} else if (part == 1) {
					member = sp;
				} else {
					member = sp.chainPrev;
				}
				if (member.action >= 21 && member.action <= 24) {
					GameCanvas.scores[0] += 50;
				}
				member.explode();
				member.combo = sp.combo;
				member.flags |= 0x200;
				if (member.variant == 0x1f8) {
					if (member.bonusType > 0) {
						GameCanvas.chainCount--;
						member.bonusType = 0;
					} else {
						GameCanvas.bonusIndexX--;
					}
				}
				sumX += (GameCanvas.mapData[member.trackIndex] & 0xff00) >> 8;
				sumY += GameCanvas.mapData[member.trackIndex] & 0xff;
			}

			GameCanvas.scores[0] += 100;
			GameCanvas.dirtyFlags |= 0x2;
			sumX /= 3;
			sumY /= 3;
			GameCanvas.queueEvent(1, 0x64, sumX, sumY, 0);
			if (GameCanvas.bonusIndexA != -1 && GameCanvas.bonusStageKind == 0) {
				GameCanvas.bonusIndexA += 50;
				if (sp.combo > 0) {
					GameCanvas.bonusIndexA += (sp.combo << 1) << 2;
				}
			}

		} else {
			for (int side = 0; side < 2; side++) {
				// Re-walks the run that was counted above, collecting bonusType bits. Unlike the
				// counting walk, it stops at a popping bubble instead of skipping it.
				for (Sprite neighbour = side == 0 ? sp.chainNext : sp.chainPrev; neighbour != null && neighbour.alive && (targetVariant & neighbour.variant) >> 3 != 0 && neighbour.action != 8 && (side != 0 || distanceBetween(neighbour.chainPrev, neighbour) <= (neighbour.chainPrev.radius + neighbour.radius) + 2) && (side != 1 || distanceBetween(neighbour, neighbour.chainNext) <= (neighbour.radius + neighbour.chainNext.radius) + 2); neighbour = side == 0 ? neighbour.chainNext : neighbour.chainPrev) {
					if (neighbour.action >= 21 && neighbour.action <= 24) {
						GameCanvas.scores[0] += 50;
					}
					neighbour.explode();
					neighbour.combo = sp.combo;
					neighbour.flags |= 0x200;
					bonusBits |= neighbour.bonusType;
					if (neighbour.variant == 0x1f8) {
						if (neighbour.bonusType > 0) {
							GameCanvas.chainCount--;
						} else {
							GameCanvas.bonusIndexX--;
						}
					}
					neighbour.bonusType = 0;
					sumX += (GameCanvas.mapData[neighbour.trackIndex] & 0xff00) >> 8;
					sumY += GameCanvas.mapData[neighbour.trackIndex] & 0xff;
				}
			}
			if (GameCanvas.levelIndex == 0 && sp.combo != 0) {
				GameCanvas.bonusCounter += 1;
			}

			sp.explode();
			sp.flags |= 0x200;

			if (sp.variant == 0x1f8) {
				if (sp.bonusType > 0) {
					GameCanvas.chainCount--;
				} else {
					GameCanvas.bonusIndexX--;
				}
			}
			sp.bonusType |= bonusBits;
			int allX = sumX + ((GameCanvas.mapData[sp.trackIndex] & 0xff00) >> 8);
			int allY = sumY + (GameCanvas.mapData[sp.trackIndex] & 0xff);
			// Averages over total, which includes sp and is at least 1; the popup is drawn 17 px
			// above.
			sumX = allX / total;
			sumY = allY / total;
			GameCanvas.queueEvent(1, score, sumX, sumY - 17, 0);
			GameCanvas.scores[0] += score;
			GameCanvas.dirtyFlags |= 0x2;
			if (GameCanvas.bonusIndexA != -1) {
				if (total > 0 && GameCanvas.bonusStageKind == 0) {
					// Adds 7 * total - 3 (the << 0 changes nothing): a total of 4 adds 25. combo
					// then adds 8 per step.
					GameCanvas.bonusIndexA += 7 * total - 3 << 0;
				}
				if (sp.combo > 0 && GameCanvas.bonusStageKind == 0) {
					GameCanvas.bonusIndexA += (sp.combo << 1) << 2;
				}
			}
		}
		// First pops: six or more spawn a large effect. Three to five extend the streak in byte 0
		// of cannon.radius and, from a streak of two, show it with score times (streak - 1).
		if (sp.combo == 0) {
			if (total >= 6) {
				GameCanvas.spawnEffect(0, 5, 8, sumX, sumY);
			} else if (total >= 3) {

				if (GameCanvas.tutorialStep < 0) {
					GameCanvas.cannon.radius++;
				}
				int digitsSrc;
				if ((digitsSrc = GameCanvas.cannon.radius & 0xff) >= 2) {
					int val = digitsSrc;
					int digits = 0;
					do {
						val /= 10;
						digits++;
					} while (val > 0);
					int width = digits * 10 + (digits - 1) * -3;
					int textX = 134 + width;
					GameCanvas.queueEvent(5, digitsSrc, 5 + width + 2, 15 + GameCanvas.eventCount * 35, 399);
					GameCanvas.queueEvent(6, score * (digitsSrc - 1), (textX + 10) >>> 1, 15 + GameCanvas.eventCount * 35 + 15, 0);
				}

			}

		} else {
			// Chained pops: combo 5 or more sets every bubble from firstSprite that is not popping
			// to held action 7. scores[3] counts chained pops, and scores[4] keeps the longest.
			if (sp.combo >= 5) {
				GameCanvas.spawnEffect(0, 4, 8, sumX, sumY);

				Sprite ball = GameCanvas.firstSprite;
				while (ball != null) {
					if (ball.action != 8) {
						ball.setAction(7, 0x8);
					}
					ball = ball.chainNext;
				}
			} else if (sp.combo >= 3) {

				GameCanvas.spawnEffect(0, 5, 8, sumX, sumY);
			} else if (sp.combo == 2) {
				GameCanvas.spawnEffect(0, 6, 8, sumX, sumY);
			}
			GameCanvas.scores[3] += 1;
			if (sp.combo > GameCanvas.scores[4]) {
				GameCanvas.scores[4] = sp.combo;
			}
			// Chain bonus of 50 points per combo step. Popup widths follow the digit count as
			// elsewhere, with each extra digit adding 7 px.
			if (extraFlag) {
				int chain = sp.combo;
				int chainDigits = 0;
				GameCanvas.scores[0] += 50 * chain;
				GameCanvas.dirtyFlags |= 0x2;
				do {
					chain /= 10;
					chainDigits++;
				} while (chain > 0);
				int chainWidth = chainDigits * 10 + (chainDigits - 1) * -3;
				int chainTextX = 59 + chainWidth;
				GameCanvas.queueEvent(5, sp.combo, 5 + chainWidth + 2, 15 + GameCanvas.eventCount * 35, 398);
				GameCanvas.queueEvent(6, sp.combo, ((chainTextX + 10) >>> 1) - 13, 15 + GameCanvas.eventCount * 35 + 15, 411);
				if (sp.combo >= 300) {
					GameCanvas.popupSprite = spawnAt(6, 0x1a + GameCanvas.group, 8, 120, 147);
				}
			}
		}
		if (scoreCount > 0) {
			int digitsSrc = scoreCount;
			int digits = 0;
			do {
				digitsSrc /= 10;
				digits++;
			} while (digitsSrc > 0);
			int width = digits * 10 + (digits - 1) * -3;
			int textX = 105 + width;
			GameCanvas.queueEvent(5, scoreCount, 5 + width + 2, 15 + GameCanvas.eventCount * 35, 403);
			GameCanvas.queueEvent(6, scoreCount + 1, (textX + 10) >>> 1, 15 + GameCanvas.eventCount * 35 + 15, 413);
		}
		// scores[6] keeps the largest run ever popped.
		if (total > GameCanvas.scores[6]) {
			GameCanvas.scores[6] = total;
		}
		GameCanvas.dirtyFlags |= 0x10;

		// scored is true only on the rule-0 path from scanHits.
		if (scored && GameCanvas.levelIndex == 2) {
			GameCanvas.bonusCounter = total;
		}
		GameCanvas.playSound(0);
	}

	/**
	 * Track mode reads the pixel position from mapData. Elsewhere it converts 1/256 pixels to
	 * pixels in place, so two calls without restoring the values shift twice.
	 */
	final void syncPosition() {
		if (GameCanvas.bonusStageKind == 0) {
			this.posX = (GameCanvas.mapData[this.trackIndex] & 0xff00) >> 8;
			this.posY = GameCanvas.mapData[this.trackIndex] & 0xff;
		} else {
			this.posX >>= 8;
			this.posY >>= 8;
		}

		return;
	}

	/**
	 * Per-frame cannon input for turning, aim preview and firing. velX serves as a counter here.
	 * Positive values count down each frame. Above 100, a release plays baseSprite action 6
	 * instead of firing and sets -1. Once that animation ends it resets to 0 and sets dirty bits
	 * 0x5f.
	 */
	final void updateCannon() {

		if (GameCanvas.waitFireRelease) {
			if (GameCanvas.isKeyReleased(524800)) {
				GameCanvas.waitFireRelease = false;
			}
			return;
		}

		if (velX > 0) {
			velX--;
		}

		if (GameCanvas.isKeyHeld(260) || GameCanvas.isKeyHeld(1032)) {
			// The cannon reuses variant as its turning step. It speeds up with key repeat, except
			// when tutorialStep is 0 or more, where it is fixed at 1.
			variant = GameCanvas.isKeyHeld(260) ? GameCanvas.keyRepeatCount : -GameCanvas.keyRepeatCount;
			if (GameCanvas.tutorialStep >= 0) {
				variant = GameCanvas.isKeyHeld(260) ? 1 : -1;
			}
			// Example: keyRepeatCount 3 turns 6 degrees a frame, clamped to 0 to 180.
			angle += (2 * variant);
			if (angle < 0) {
				angle = 0;
			} else if (angle > 180) {
				angle = 180;
			}
			// Past 90 degrees the frame is mirrored: angle 120 uses action 45 - 15 = 30, the same
			// action as angle 60 (60 / 2).
			if (angle > 90) {
				flags |= 1;
				setAngle(45 - ((angle - 90) / 2), angle, flags);
			} else {
				flags &= ~1;
				setAngle((angle - 0) / 2, angle, flags);
			}
		} else if (GameCanvas.isKeyHeld(524800) && GameCanvas.keyRepeatCount > 6 && GameCanvas.bonusStageKind != 3 && (GameCanvas.tutorialStep < 0 || GameCanvas.tutorialStep == 4)) {

			// Holding fire past six repeats starts the aim preview. It grows through aimScale
			// below and resets when its point leaves x 0 to 240 or rises more than 294 px.
			GameCanvas.aiming = true;
			if ((((GameCanvas.aimScale * GameCanvas.aimDx) >> 10)) + GameCanvas.startX < 0 || (((GameCanvas.aimScale * GameCanvas.aimDx) >> 10)) + GameCanvas.startX > 0xf0 || (GameCanvas.aimScale * GameCanvas.aimDy) >> 10 > 0x126) {
				GameCanvas.aimScale = 0;
			}
		} else if (GameCanvas.isKeyPressed(65) && GameCanvas.bonusStageKind != 3) {

			// Key 65 toggles the preview; switching it off resets the camera line.
			GameCanvas.aiming = GameCanvas.aiming ? false : true;
			if (!GameCanvas.aiming) {
				cameraY = 320;
			}
			GameCanvas.aimScale = 0;
		} else if (GameCanvas.isKeyReleased(524800)) {
			if (velX >= 0) {
				if (velX > 100) {
					GameCanvas.baseSprite.setAction(6, 0);
					velX = -1;
					GameCanvas.queueEvent(4, 0, 0, 163, 410);
					return;
				}

				if (GameCanvas.flyingBall != null) {
					return;
				}

				// Releasing while aiming moves the camera line to the preview point, after
				// stepping aimScale back by one growth step of 8.
				if (GameCanvas.aiming) {
					GameCanvas.aimScale -= 8;

					cameraY = 297 - ((GameCanvas.aimDy * GameCanvas.aimScale) >> 10);
					GameCanvas.aiming = false;
				}
				GameCanvas.aimScale = 0;
				GameCanvas.advanceBall();

				if (GameCanvas.tutorialStep > 4) {
					GameCanvas.isMusicPlaying = true;
				}

				// Streak counters in cannon.radius. Byte 0 counts 3-plus pops from resolveChain,
				// and byte 1 tracks it at each shot. If byte 0 is ahead, byte 1 steps up by one;
				// otherwise both clear, so byte 0 keeps only consecutive scoring shots. Example:
				// bytes 2 and 1 become 2 and 2, and the next shot without a new pop clears both.
				// Bytes 2 and 3 do the same for misses.
				if ((GameCanvas.cannon.radius & 0xff) > ((GameCanvas.cannon.radius & 0xff00) >> 8)) {
					GameCanvas.cannon.radius += 256;
				} else {
					GameCanvas.cannon.radius &= ~0xffff;
				}
				if ((GameCanvas.cannon.radius & 0xff0000) > ((GameCanvas.cannon.radius & ~0xffffff) >> 8)) {
					GameCanvas.cannon.radius += 0x1000000;
				} else {
					GameCanvas.cannon.radius &= 0xffff;
				}
				if (GameCanvas.levelIndex == 3) {
					GameCanvas.bonusCounter++;
				}

				GameCanvas.playSound(5);
			} else {
				GameCanvas.aiming = false;
			}
		}
		// The preview grows by 8 per frame, or by 20 under bubbleRadius bit 0x800 or bonusActive.
		if (GameCanvas.aiming) {
			GameCanvas.aimScale += ((GameCanvas.bubbleRadius & 0x800) == 0 && !GameCanvas.bonusActive) ? 8 : 20;
			if (((GameCanvas.aimScale * GameCanvas.aimDx) >> 10) + GameCanvas.startX < 0 || ((GameCanvas.aimScale * GameCanvas.aimDx) >> 10) + GameCanvas.startX > 0xf0 || (GameCanvas.aimScale * GameCanvas.aimDy) >> 10 > 0x126) {
				GameCanvas.aimScale = 0;
			}
		}

		if (velX < 0 && GameCanvas.baseSprite.animDone) {
			GameCanvas.baseSprite.setAction(5, 0);
			velX = 0;
			GameCanvas.dirtyFlags |= 0x5f;
		}

		return;
	}

	/**
	 * Action-3 effects pass their bounds to handleHits. Action-53 effects run backward along the
	 * track: with needsRedraw at 384 + angle per frame, where angle falls by 50 a frame to 0 so
	 * the speed settles at 384, and otherwise at 2048.
	 */
	final void updateEffect() {

		if (action == 3) {
			GameCanvas.handleHits(this.bounds);
		} else if (action == 53) {
			if (needsRedraw) {
				advancePath(-(384 + angle), false);
				angle -= 50;
				if (angle < 0) {
					angle = 0;
				}
			} else {
				advancePath(-2048, false);
			}
			// A dead chainPrev is put back on the track 14 entries ahead once GameCanvas.cameraY
			// exceeds this effect's pathPos by 2048 (eight entries) or more.
			if (chainPrev != null && !chainPrev.alive && GameCanvas.cameraY - pathPos >= 2048) {
				chainPrev.alive = true;
				chainPrev.pathPos = pathPos + 2048 + 1536;
				chainPrev.trackIndex = chainPrev.pathPos >> 8;
			}
			if (pathPos < 0) {
				pathPos = 0;
			}
			trackIndex = pathPos >> 8;
		}

	}

	/**
	 * True when the bubble behind is alive, not popping and of a matching colour, with a gap of at
	 * least the radius sum + 3 px; followPath then closes the gap with pushChain. Rule 2 replaces
	 * the colour test with the button pattern: buttons[1] drops only toward buttons[0] or
	 * buttons[2], and those only toward buttons[1].
	 */
	final static boolean canDrop(Sprite sp) {
		if (sp.chainPrev != null && (sp.chainPrev.action != 8 && sp.chainPrev.alive)) {
			if (GameCanvas.gameRule == 2) {
				if (sp.variant == GameCanvas.buttons[1].variant && (sp.chainPrev.variant != GameCanvas.buttons[0].variant && sp.chainPrev.variant != GameCanvas.buttons[2].variant)) {

					return false;
				} else if ((sp.variant == GameCanvas.buttons[0].variant || sp.variant == GameCanvas.buttons[2].variant) && sp.chainPrev.variant != GameCanvas.buttons[1].variant) {

					return false;
				}
			} else if ((sp.variant & sp.chainPrev.variant) >> 3 == 0) {

				return false;
			}

			if (distanceBetween(sp.chainPrev, sp) >= ((sp.chainPrev.radius + sp.radius) + 2) + 1) {

				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * frameExtras holds four offsets per frame (left, top, right, bottom). A mirrored sprite swaps
	 * and negates the x pair, flipping the box about posX.
	 */
	final void updateBounds() {
		if (frameId == -1 || sheet.frameExtras == null) {
			return;
		}
		bounds[0] = posX + sheet.frameExtras[(frameId << 2) + 0];
		bounds[1] = posY + sheet.frameExtras[(frameId << 2) + 1];
		bounds[2] = posX + sheet.frameExtras[(frameId << 2) + 2];
		bounds[3] = posY + sheet.frameExtras[(frameId << 2) + 3];
		if ((flags & 1) != 0) {
			bounds[0] = posX - sheet.frameExtras[(frameId << 2) + 2];
			bounds[2] = posX - sheet.frameExtras[(frameId << 2) + 0];
			return;
		}

	}

	/**
	 * Non-positive limits return 0, so callers may pass counts that can reach zero.
	 */
	static final int randomBelow(int limit) {
		if (limit <= 0) {
			return 0;
		}
		int value;
		return ((value = rng.nextInt()) >= 0 ? value : -value) % limit;
	}

	/**
	 * Recolours through setVariant, so colorCounts follow in track mode.
	 */
	final void applyTargetVariant() {
		if (GameCanvas.gameRule == 1 && savedVariant == pendingVariant) {
			return;
		}
		setVariant(pendingVariant);

		return;
	}

	/**
	 * Turning into a special (0x1f8), which matches every colour, flags this bubble and its
	 * chainNext for a drop when canDrop finds a gap behind them.
	 */
	final void setVariant(int newVariant) {
		if (newVariant == 0x1f8) {
			if (canDrop(this)) {
				pendingHits = 1;
			}
			if (chainNext != null && canDrop(chainNext)) {
				chainNext.pendingHits = 1;
			}
		}
		if (GameCanvas.bonusStageKind == 0) {
			// Keeps colorCounts in step with variant, but only when bonusStageKind is 0.
			GameCanvas.colorCounts[this.variant & 0x7]--;
			this.variant = newVariant;
			GameCanvas.colorCounts[this.variant & 0x7]++;

		}
	}

	/**
	 * Spawns a flying pop effect in 1/256-pixel coordinates with copied physics, then holds this
	 * sprite in popping action 8. Specials pass their action as the effect step after ending
	 * animations are mapped back (26 to 30 become 21 to 25, 56 to 71 become 43 to 58). Actions 43
	 * and 59 skip the effect.
	 */
	final void explode() {
		if (action != 43 && action != 59) {
			if (action >= 26 && action <= 30) {
				action -= 5;
			}
			if (action >= 56 && action <= 71) {
				action -= 13;
			}
			Sprite fx = GameCanvas.spawnEffect(4, variant == 0x1f8 ? action : 9, variant == 0x1f8 ? 0 : 8, posX << 8, posY << 8);
			fx.flags |= 0x20;
			GameCanvas.copyPhysics(fx, this);
		}
		setAction(8, 8);
	}
}

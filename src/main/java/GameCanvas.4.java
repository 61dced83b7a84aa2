import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public static boolean gameOver;
	private int[] bonusTimers;
	private byte level;
	public static boolean paused;
	public static Image mapBuffer;
	public static Image tileImage;
	private Image heroImage;
	private Image[] frameImages;
	private Image barImage;
	private Image iconImage;
	private Image cursorImage;
	private Image bannerImage;
	private byte cursorMode;
	private int blinkTimer;
	private int gemCount2;
	private int coins;
	private int score;
	private int keyPressCounter;
	private int stage;
	private int currentLetter;
	private boolean ended;
	private boolean fading;
	private boolean isVictory;
	public boolean enteringName;
	public int entryIndex;
	private int[][] highScoreData = new int[3][5];
	private static boolean initialized;
	private int timer;
	public static Image panelImage;
	public static String[] MENU_SOUND = new String[]{"返回游戏", "声音：", "保存游戏", "退出游戏"};
	public static byte helpState;
	public static byte gameState;
	public boolean canContinue;
	public boolean actionKey;
	public boolean attackKey;
	public boolean jumpKey;
	public boolean blocked;
	public boolean fireKey;
	public boolean busy;
	public boolean actionPressed;
	public static boolean debugMode;
	public boolean doubleTapLeft;
	public boolean doubleTapRight;
	public boolean moveLeftKey;
	public boolean comboKey;
	public boolean moveRightKey;
	public boolean cancelKey;
	public boolean hashKey;
	private byte direction;
	private byte facing;
	// Key codes that count as a double tap: right/left hold the right-hand keys, top/bottom the left-hand keys
	private final int[] right = new int[]{54, 54};
	private final int[] left = new int[]{-4, -4};
	private final int[] top = new int[]{52, 52};
	private final int[] bottom = new int[]{-3, -3};
	/**
	 * Proportional face, plain style, small size.
	 */
	public static final Font FONT_SMALL = Font.getFont(64, 0, 8);
	public static int screenWidth;
	public static int screenHeight;
	public static Image titleImage2;
	public static Image backgroundImage;
	public static Image[] menuImages;
	public static Image hudImage;
	public static Image[] iconImages;
	public static int musicIndex;
	public Image backBuffer;
	public static Actor player;
	public static int effectCount;
	public static int bulletCount;
	public static Actor2[] bullets = new Actor2[20];
	public static Effect2[] effects = new Effect2[20];
	private byte bulletCount2;
	public static int frameCounter;
	public int menuIndex = 0;
	public static String[] menuLabels;
	public boolean exitRequested;
	public boolean hasHelp;
	public int lastKey;
	public int fadeLevel = 0;
	public static int textIndex;
	public static boolean flashing;
	public byte comboCount;
	public int attackCountdown = -1;
	public boolean aiming;
	public boolean actionTriggered;

	public void clearEntities() {
		// Effects are cleared only up to effectCount, but bullets over the whole array. The
		// counters are reset afterwards.
		for(int i = 0; i < effectCount; ++i) {
			effects[i] = null;
		}

		for(int i = 0; i < bullets.length; ++i) {
			bullets[i] = null;
		}

		bulletCount = 0;
		this.bulletCount2 = 0;
		effectCount = 0;
		// The back buffer is dropped too; loadImage2 loads it again.
		this.backBuffer = null;
		System.gc();
	}

	public void loadImage2(String s) {
		this.backBuffer = loadImage(s);
	}

	/**
	 * Folds keypad digits onto the soft and arrow codes. 53 and -6 act as select (-5), 54 as -4,
	 * 52 as -3, 56 as -2 and 50 as -1. Any unlisted key also yields -1, the same value as -1 and
	 * 50.
	 */
	public static int keyToAction(int key) {
		int status = -1;
		switch(key) {
			case -7:
				status = -7;
				break;
			case -6:
			case -5:
			case 53:
				status = -5;
				break;
			case -4:
			case 54:
				status = -4;
				break;
			case -3:
			case 52:
				status = -3;
				break;
			case -2:
			case 56:
				status = -2;
				break;
			case -1:
			case 50:
				status = -1;
				break;
			default:
				status = -1;
		}

		return status;
	}

	/**
	 * In state 5 any key resets the game. Otherwise the key is only recorded for updateScreen, and
	 * is dropped while blocked, flashing or busy.
	 */
	public void keyPressed(int t) {
		if (gameState == 5) {
			reset();
		} else if (!this.blocked && !flashing && !this.busy) {
			this.hasHelp = true;
			this.lastKey = mapKeyCode(t);
			this.keyPressCounter = 0;
		}
	}

	public void updateScreen() {
		// hasHelp is set by keyPressed and cleared at the end, so each press is handled once.
		if (!this.hasHelp) {
			return;
		}

		switch (gameState) {
		case 2:
			switch (keyToAction(this.lastKey)) {
			case -5:
				switch (this.menuIndex) {
				case 0:
					// The title images are dropped and collected before the new frame is loaded,
					// so both are never held at once.
					menuImages = null;
					titleImage2 = null;
					backgroundImage = null;
					this.frameImages = new Image[3];
					this.frameImages[2] = loadImage("/h_0.png");
					System.gc();
					this.cursorMode = 0;
					this.blinkTimer = 0;
					menuLabels = wrapText(godTexts[0], screenWidth - 35);
					// textIndex starts at the number of wrapped lines.
					textIndex = menuLabels.length;
					gameState = 105;
					break;
				case 1:
					menuLabels = wrapText(storyTexts[0], screenWidth - 20);
					this.fadeLevel = 45;
					gameState = 3;
					helpState = 3;
					break;
				case 2:
					gameState = 103;
					break;
				case 3:
					this.frameImages = new Image[1];
					gameState = 40;
					break;
				case 4:
					menuLabels = wrapText(storyTexts[1], screenWidth - 10);
					this.fadeLevel = 45;
					gameState = 44;
					break;
				case 5:
					this.stopGameLoop();
					this.exitRequested = true;
					this.saveRecord(true);
					stopAllTracks();
					ARPGMIDlet.quitApp();
					break;
				default:
					break;
				}
				break;
			case -2:
				// Up and down are accepted only once timer exceeds 7, and each step resets timer,
				// which spaces out repeats. The six entries wrap over 0..5.
				if (this.timer > 7) {
					if (++this.menuIndex > 5) {
						this.menuIndex = 0;
					}
					playTrack(1);
					this.timer = 0;
				}
				break;
			case -1:
				if (this.timer > 7) {
					if (--this.menuIndex < 0) {
						this.menuIndex = 5;
					}
					playTrack(1);
					this.timer = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 3:
		case 44:
			if (this.lastKey == -7) {
				menuLabels = null;
				titleImage2 = null;
				backgroundImage = null;
				System.gc();
				gameState = 2;
			} else if (this.lastKey == -2 || this.lastKey == 56) {
				this.actionKey = true;
			} else if (this.lastKey == -1 || this.lastKey == 50) {
				this.canContinue = true;
			}
			break;
		case 6:
			switch (this.lastKey) {
			case -7:
				this.loadMenuImages();
				break;
			case -5:
			case 53:
				debugMode = true;
				break;
			case -4:
			case 54:
				this.jumpKey = true;
				break;
			case -3:
			case 52:
				this.attackKey = true;
				break;
			case -2:
			case 56:
				this.actionKey = true;
				break;
			case -1:
				this.canContinue = true;
				break;
			case 35:
				this.hashKey = true;
				break;
			case 42:
				this.fireKey = true;
				break;
			case 48:
				this.cancelKey = true;
				break;
			case 49:
				this.moveLeftKey = true;
				break;
			case 50:
				this.comboKey = true;
				break;
			case 51:
				this.moveRightKey = true;
				break;
			default:
				break;
			}
			break;
		case 8:
			if (keyToAction(this.lastKey) == -5) {
				// Select counts textIndex down to 1, then opens the next dialogText. After the
				// last one it returns to state 6.
				if (textIndex > 1) {
					textIndex--;
				} else {
					textIndex = 1;
					this.cursorMode++;
					this.blinkTimer = 0;
					if (this.cursorMode < dialogTexts.length) {
						menuLabels = wrapText(dialogTexts[this.cursorMode], screenWidth - 35);
						textIndex = menuLabels.length;
					} else {
						this.cursorMode = 0;
						gameState = 6;
					}
				}
			} else if (this.lastKey == -7) {
				gameState = 6;
			}
			break;
		case 11:
			switch (keyToAction(this.lastKey)) {
			case -7:
				this.menuIndex = 0;
				gameState = 6;
				break;
			case -5:
				switch (this.menuIndex) {
				case 0:
					this.menuIndex = 0;
					gameState = 6;
					break;
				case 1:
					// 1 - musicIndex keeps the value at 0 or 1 as long as it starts there.
					musicIndex = (byte) (1 - musicIndex);
					if (musicIndex == 0) {
						stopAllTracks();
					} else if (musicIndex == 1) {
						playTrack(0);
					}
					break;
				case 2:
					menuLabels = wrapText(storyTexts[0], screenWidth - 20);
					this.fadeLevel = 45;
					gameState = 104;
					break;
				case 3:
					this.saveRecord(true);
					this.releaseStage();
					this.reset();
					break;
				default:
					break;
				}
				break;
			case -2:
				// The pause menu has four entries, 0..3, the same count as MENU_SOUND. Steps here
				// are not gated by timer.
				if (++this.menuIndex > 3) {
					this.menuIndex = 0;
				}
				this.timer = 0;
				break;
			case -1:
				if (--this.menuIndex < 0) {
					this.menuIndex = 3;
				}
				this.timer = 0;
				break;
			default:
				break;
			}
			break;
		case 40:
			if (keyToAction(this.lastKey) == -5) {
				// The three flags count the confirmed letters. Each select stores currentLetter
				// into row 0, then 1, then 2 of column entryIndex, and the third select ends name
				// entry.
				if (this.enteringName) {
					if (!this.ended) {
						this.ended = true;
						this.stage = 1;
						this.highScoreData[0][this.entryIndex] = this.currentLetter;
					} else if (!this.fading) {
						this.fading = true;
						this.stage = 2;
						this.highScoreData[1][this.entryIndex] = this.currentLetter;
					} else if (!this.isVictory) {
						this.isVictory = true;
						this.stage = 0;
						this.highScoreData[2][this.entryIndex] = this.currentLetter;
						this.enteringName = false;
					}

					// Each confirmed letter starts the next one at 0.
					this.currentLetter = 0;
				}
			} else if (this.lastKey == -7) {
				// Back is ignored until all three letters are entered.
				if (!this.enteringName) {
					reset();
				}
			} else if (keyToAction(this.lastKey) == -3) {
				if (this.enteringName) {
					// letters wrap around A..Z
					if (this.currentLetter == 0) {
						this.currentLetter = 25;
					} else {
						--this.currentLetter;
					}
				}
			} else if (keyToAction(this.lastKey) == -4 && this.enteringName) {
				// Right steps forward, with 25 wrapping to 0.
				if (this.currentLetter == 25) {
					this.currentLetter = 0;
				} else {
					++this.currentLetter;
				}
			}
			break;
		case 102:
			if (keyToAction(this.lastKey) == -5) {
				musicIndex = 1;
				this.heroImage = null;
				this.loadTitleImages();
			} else if (this.lastKey == -7) {
				musicIndex = 0;
				this.heroImage = null;
				this.loadTitleImages();
			}
			break;
		case 103:
			if (keyToAction(this.lastKey) == -5) {
				musicIndex = 1 - musicIndex;
			} else if (keyToAction(this.lastKey) == -7) {
				gameState = 2;
			}
			break;
		case 104:
			if (this.lastKey == -7) {
				gameState = 11;
			} else if (this.lastKey == -2 || this.lastKey == 56) {
				this.actionKey = true;
			}
			break;
		case 106:
			if (keyToAction(this.lastKey) == -5) {
				// Continuing refills health and attackPower and clears coins and gemCount2. It
				// replays the level unless gameOver is set, in which case the ending text follows
				// in state 109.
				player.stateTimer = 0;
				this.coins = 0;
				this.gemCount2 = 0;
				player.health = player.maxHealth;
				player.attackPower = player.defensePower;

				if (!gameOver) {
					this.loadStage(this.level);
				} else {
					menuLabels = wrapText(storyTexts[2], screenWidth - 10);
					this.fadeLevel = screenHeight;
					gameState = 109;
				}
			}
			break;
		case 109:
			if (keyToAction(this.lastKey) == -7) {
				this.insertHighScore();

				// If enteringName is set after insertHighScore, name entry follows; otherwise the
				// game returns to the title.
				if (this.enteringName) {
					this.frameImages = new Image[1];
					gameState = 40;
				} else {
					titleImage2 = null;
					backgroundImage = null;
					reset();
				}
			} else if (this.lastKey == -2 || this.lastKey == 56) {
				this.actionKey = true;
			}
			break;
		case 116:
		case 117:
			switch (this.lastKey) {
			case -6:
				this.doubleTapLeft = true;
				this.actionTriggered = true;
				break;
			case -5:
			case 53:
				this.actionTriggered = true;
				debugMode = true;
				break;
			case -4:
			case 54:
				this.jumpKey = true;
				break;
			case -3:
			case 52:
				this.attackKey = true;
				break;
			case -2:
			case 56:
				this.actionKey = true;
				break;
			case -1:
				this.canContinue = true;
				break;
			case 35:
				this.hashKey = true;
				break;
			case 42:
				this.fireKey = true;
				break;
			case 48:
				this.cancelKey = true;
				break;
			case 49:
				this.moveLeftKey = true;
				break;
			case 50:
				this.comboKey = true;
				break;
			case 51:
				this.moveRightKey = true;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		this.hasHelp = false;
	}

	public void drawNumberString(Graphics g, String s, Image img, int x, int y, int charWidth) {
		int i = 0;
		int h = img.getHeight();

		for(int t = 0; t < s.length(); ++t) {
			// glyph strip: digits 0-9, then '/' and '%'
			if(s.charAt(t) == 47) {
				i = 10;
			} else if(s.charAt(t) == 37) {
				i = 11;
			} else {
				// Only digits, '/' and '%' give an index inside the 0..11 glyph range.
				i = s.charAt(t) - 48;
			}

			// The clip is left on the last cell when this returns.
			g.setClip(x + t * charWidth, y, charWidth, h);
			// Draws the whole glyph strip shifted left by i cells so glyph i lands in the clipped
			// cell t. For "3/5" with charWidth 8 and x 0, the '/' (i = 10) is drawn at -72, so
			// strip columns 80..87 show through screen columns 8..15.
			g.drawImage(img, x + (t - i) * charWidth, y, 0);
		}

	}

	public void loadMenuImages() {
		menuImages = new Image[4];
		menuImages[0] = loadImage("/menu6.png");
		menuImages[1] = loadImage("/menu2.png");
		menuImages[2] = loadImage("/menu1.png");
		menuImages[3] = loadImage("/menu7.png");
		this.menuIndex = 0;
		gameState = 11;
		this.timer = 0;
		frameCounter = 0;
	}

	/**
	 * Any release clears all the held flags at once. moveLeftKey, moveRightKey, comboKey and
	 * cancelKey are not cleared here; processHeldKeys clears them when it consumes them.
	 */
	protected void keyReleased(int keyCode) {
		this.hasHelp = false;
		debugMode = false;
		this.actionPressed = false;
		this.busy = false;
		this.fireKey = false;
		this.jumpKey = false;
		this.attackKey = false;
		this.actionKey = false;
		this.canContinue = false;
		// two releases of the same side in a row trigger a double tap
		if (this.right[this.direction] == keyCode || this.left[this.direction] == keyCode) {
			++this.direction;
			if (this.direction > 1) {
				this.doubleTapRight = true;
				this.direction = 0;
			}
		} else if (this.top[this.direction] == keyCode || this.bottom[this.direction] == keyCode) {
			++this.direction;
			if (this.direction > 1) {
				this.doubleTapLeft = true;
				this.direction = 0;
			}
		} else {
			this.direction = 0;
		}

		this.facing = 0;
	}

	/**
	 * Only the first pending input in this chain is handled per call, so the order of the branches
	 * sets the priority.
	 */
	public void processHeldKeys() {
		if (this.canContinue) {
			if (player.animationId == 1) {
				onTileTapped(1);
			} else if (player.animationId == 0) {
				player.setAnimation(1);
			}

			player.moveDirection = 1;
			if (player.animationId != 1) {
				this.canContinue = false;
				// Animations 11 and 12 finish on their own, so frameEnded is not forced for them.
				if (player.animationId != 11 && player.animationId != 12) {
					player.frameEnded = true;
				}
			}
		} else if (this.jumpKey) {
			if (player.direction < 0 && (player.animationId == 0 || player.animationId == 1)) {
				player.flip(1);
			} else if (player.animationId == 0) {
				player.setAnimation(1);
			} else if (player.animationId == 1 || player.animationId == 2) {
				onTileTapped(4);
			}

			// A double tap switches walking (1) into animation 2.
			if (this.doubleTapRight) {
				this.doubleTapRight = false;
				player.setAnimation(2);
			} else if (player.animationId == 2 && player.direction > 0) {
				onTileTapped(4);
			}

			player.moveDirection = 4;
			if (player.animationId != 1 && player.animationId != 2) {
				this.jumpKey = false;
				if (player.animationId != 11 && player.animationId != 12) {
					player.frameEnded = true;
				}
			} else if (player.animationId == 2 && player.direction < 0) {
				this.jumpKey = false;
				if (player.animationId != 11 && player.animationId != 12) {
					player.frameEnded = true;
				}
			}
		} else if (this.attackKey) {
			if (player.direction > 0 && (player.animationId == 0 || player.animationId == 1)) {
				player.flip(-1);
			} else if (player.animationId == 0) {
				player.setAnimation(1);
			} else if (player.animationId == 1 || player.animationId == 2) {
				onTileTapped(3);
			}

			if (this.doubleTapLeft) {
				this.doubleTapLeft = false;
				player.setAnimation(2);
			} else if (player.animationId == 2 && player.direction < 0) {
				onTileTapped(3);
			}

			player.moveDirection = 3;
			if (player.animationId != 1 && player.animationId != 2) {
				this.attackKey = false;
				if (player.animationId != 11 && player.animationId != 12) {
					player.frameEnded = true;
				}
			} else if (player.animationId == 2 && player.direction > 0) {
				this.attackKey = false;
				if (player.animationId != 11 && player.animationId != 12) {
					player.frameEnded = true;
				}
			}
		} else if (this.actionKey) {
			if (player.animationId == 1) {
				onTileTapped(2);
			} else if (player.animationId == 0) {
				player.setAnimation(1);
			}

			if (player.animationId != 1) {
				this.actionKey = false;
				if (player.animationId != 11 && player.animationId != 12) {
					player.frameEnded = true;
				}
			}

			player.moveDirection = 2;
		} else if (this.comboKey) {
			this.comboKey = false;
			if (player.animationId == 0) {
				player.setAnimation(3);
			}
		} else if (this.moveLeftKey) {
			this.moveLeftKey = false;
			if (player.direction > 0) {
				player.flip(-1);
			}

			if (player.animationId == 0) {
				player.setAnimation(15);
			}

			onTileTapped(3);
		} else if (this.moveRightKey) {
			this.moveRightKey = false;
			if (player.direction < 0) {
				player.flip(1);
			}

			if (player.animationId == 0) {
				player.setAnimation(15);
			}
		} else if (debugMode) {
			if (player.animationId == 0) {
				player.setAnimation(5);
			}

			debugMode = false;
		} else if (this.fireKey && player.stepSize > 0) {
			if (player.animationId == 0) {
				player.setAnimation(13);
				this.attackCountdown = 9;
				if (player.stepSize > 0) {
					--player.stepSize;
				}

				this.aiming = true;
			}
		} else if (this.cancelKey) {
			// This is only allowed when attackPower is at least defensePower, and it empties
			// attackPower.
			if (player.animationId == 0 && player.attackPower >= player.defensePower) {
				player.setAnimation(10);
				player.attackPower = 0;
			}

			this.cancelKey = false;
		} else if (this.comboCount >= 2) {
			player.setAnimation(6);
			this.comboCount = 0;
			debugMode = false;
		} else if (player.frameEnded) {
			if (player.animationId == 2) {
				player.setAnimation(4);
			} else if (player.animationId == 6) {
				this.comboCount = 0;
				player.setAnimation(0);
			} else {
				player.setAnimation(0);
			}

			// Returning to idle resets moveDirection to 4 when facing 1, and to 3 otherwise.
			player.moveDirection = (byte)(player.direction == 1 ? 4 : 3);
			player.frameEnded = false;
		}

	}

	private void updateHeroAttack() {
		// Animation 15 moves 2 pixels forward on every frame after the first. The camera scrolls
		// when that side is visible and can scroll; otherwise the player moves within the screen.
		if (player.animationId == 15 && player.frameIndex > 0 && !player.frameEnded) {
			if(isDirectionVisible(player.direction == 1 ? 3 : 4)) {
				if(scrollCamera(player.direction == 1 ? 3 : 4, 2)) {
					player.applyStep(player.direction == 1 ? 3 : 4);
				} else {
					player.move(player.direction == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
				}
			} else {
				player.move(player.direction == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
			}
		} else {
			// Past frame 9 of animation 12, the player's comboCount becomes the score and state 13
			// begins. The return skips the movement below.
			if(player.animationId == 12 && player.frameIndex > 9) {
				frameCounter = 0;
				this.score = player.comboCount;
				System.out.println("tempScore = " + this.score);
				gameState = 13;
				return;
			}

			// Animation 11 moves the player against the facing on frames 1..6, and only when
			// tryMoveActor allows it.
			if(player.animationId == 11 && player.frameIndex > 0 && player.frameIndex < 7 && !player.frameEnded) {
				if(this.tryMoveActor(player)) {
					if(isDirectionVisible(player.direction == -1 ? 3 : 4)) {
						if(scrollCamera(player.direction == -1 ? 3 : 4, 2)) {
							player.applyStep(player.direction == -1 ? 3 : 4);
						} else {
							player.move(player.direction == -1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
						}
					} else {
						player.move(player.direction == -1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
					}
				}
			} else if(player.animationId == 14) {
				this.onTileTapped(4);
			}
		}

	}

}

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

	public static boolean gameOver = false;
	
	private int[] bonusTimers;
	public static boolean soundOn;
	public static Image titleImage;
	// 头像框
	private Image[] frameImages; 
	private Image bannerImage;
	private Image cursorImage, barImage, iconImage; 
	private int blinkTimer;
	private int stage;
	// 存档操作对象
	private RecordStore recordStore;

	// 字母表
	public final char[] alphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
			'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
			'U', 'V', 'W', 'X', 'Y', 'Z'};

	private int[] scoreValues = {500, 400, 300, 200, 100};

	private int coins;
	private int frameCounter2;

	private boolean isVictory;

	private static boolean initialized = false;

	
	public static Image mapBuffer;
	public static Image logoImage;

	public static Graphics screenGraphics;

	public static String emptyRecordText = "\u6ca1\u6709\u8bb0\u5f55";

	// 菜单标签
	public static String[] menuLabels2 = {"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\uff1a", "\u4fdd\u5b58\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
							    
	public static String[] labels;

	public static String[] aboutTexts;
	
    public static byte difficulty;
	// 游戏状态
	public static byte gameState;
	public boolean blocked;
	public boolean busy;
	public static boolean debugMode;
	public boolean vibrateOn;
	public static final Font smallFont2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private Thread gameThread;

	public static LevelScript currentLevel;

	public static LevelScript currentScreen; 

	public static int screenWidth;
	public static int screenHeight;
	public static Random random = new Random();
	public static Image backgroundImage2;
	public static Image[] effectImages;
	public static Image titleImage2;
	public static Image backgroundImage;
	public static Image[] barFrames;
	public static Image[] loadImages;
	public static Image[] bulletImages;
	public static Image digitImage;
	public static Image buttonImage;
	public static Image[] animImages;

	public byte[][] collisionMap;

	public byte[][] tileFlags;
	public Image backBuffer;
	public static Actor player;
	public static int actorCount;
	public static int effectCount;
	public static int bulletCount;
	public static Actor[] actors = new Actor[30];
	public static Actor2[] bullets = new Actor2[20];
	public static Effect2[] effects = new Effect2[20];
	private byte bulletCount2;
	public static int cameraX, cameraY;
	public int mapColumns, mapRows;
	public int tileWidth, tileHeight;
	public int hitActorId;
	public static int focusIndex; // actor索引
	public int blockIndex;
	private boolean blockedByMap; // 被地形阻挡时为true
	private boolean hitPlayer; // 敌人碰撞到玩家时为true
	public int lastTile;
	public String dialogText;

	public int actorSerial;

	public boolean ready = true;
	
	public static int frameCounter;
	
	public int endTimer;
	
	public static int pauseCount;
	
	public static Effect[] effects2 = new Effect[4];

	public String[] labelTexts;

	public int[] labelWidths;

	public static String levelName = "";

	public int bannerTimer2;
	
	public int blinkCounter;
	
	  public void tick() {
		    switch (gameState) {
		    default:
		      return;
		    }
		  }

	private void drawHud(Graphics graphics) {
		int hudX = 6; 
		int hudY = 12; 
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(barImage, 0, screenHeight - 3, 0);
		// 角色栏 背景
		graphics.drawImage(frameImages[0], hudX, hudY - 4, 0);
		// 绿色血条底
		graphics.drawImage(barFrames[0], hudX + frameImages[0].getWidth(), hudY + 1 + 10, 0);

		// 当前目标的头像与血条
		if (focusIndex > 0 && !actors[focusIndex].hidden) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(frameImages[actors[focusIndex].type], hudX, hudY + 30,
							0);
			graphics.drawImage(barFrames[2], hudX + frameImages[0].getWidth(), hudY + 42,
							0);
			if (actors[focusIndex].originY <= 0) {
				if (frameCounter % 2 == 0) {
					graphics.drawImage(titleImage, hudX + 1, hudY + 31, 0);
				}
			}
			graphics.setClip(hudX + frameImages[0].getWidth(), hudY + 42,
							actors[focusIndex].originY * 40 / actors[focusIndex].originX, 7);
			graphics.drawImage(barFrames[3], hudX + frameImages[0].getWidth(), hudY + 42,
							0);
		}

		drawNumberString(graphics, "" + player.comboCount, digitImage, 30, 1, digitImage.getWidth() / 10);

		graphics.setClip(hudX + frameImages[0].getWidth(), hudY + 5 + 10 - 4,
						player.originY * 65 / player.originX, 7);
		graphics.drawImage(barFrames[1], hudX + frameImages[0].getWidth() + 5, hudY + 7 + 10 - 4,
						0);

		graphics.setClip(hudX + frameImages[0].getWidth(), hudY + 5 + 7 + 10 - 4,
						player.attackPower * 65 / player.defensePower, 7);
		graphics.drawImage(barFrames[1], hudX + frameImages[0].getWidth() + 4, hudY + 7 + 10 - 4,
						0);

		graphics.setClip(hudX + frameImages[0].getWidth() + 1, hudY + 19 + 10 - 4,
						player.hitStun * 65 / player.recoverTime, 2);
		graphics.drawImage(barFrames[1], hudX + frameImages[0].getWidth() + 4, hudY + 7 + 10 - 4,
						0);

		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Two of every three blinkCounter values use the darker green, the third uses the light
		// green.
		if (blinkCounter % 3 < 2) {
			graphics.setColor(0x76C418);
		} else if (blinkCounter % 3 >= 2) {
			graphics.setColor(0xD9FFAC);
		}
		// gravity 1 to 3 draws one to three dots. Other values draw none.
		if (player.gravity == 1) {
			graphics.fillRect(hudX + frameImages[0].getWidth() + 4 + 41, hudY + 7 + 23, 3, 3);
		} else if (player.gravity == 2) {
			graphics.fillRect(hudX + frameImages[0].getWidth() + 4 + 41, hudY + 7 + 23, 3, 3);
			graphics.fillRect(hudX + frameImages[0].getWidth() + 4 + 47, hudY + 7 + 23, 3, 3);
		} else if (player.gravity == 3) {
			graphics.fillRect(hudX + frameImages[0].getWidth() + 4 + 41, hudY + 7 + 23, 3, 3);
			graphics.fillRect(hudX + frameImages[0].getWidth() + 4 + 47, hudY + 7 + 23, 3, 3);
			graphics.fillRect(hudX + frameImages[0].getWidth() + 4 + 53, hudY + 7 + 23, 3, 3);
		}
		// The clip is reset to full screen so drawing after the HUD is not cut off.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	
	  private void loadLevel(int levelIndex) {
		  gameState = 42;
		    loadImages = new Image[1];
		    for (int index = 0; index < loadImages.length; index++) {
		      if (loadImages[index] == null) {
		        loadImages[index] = loadImage(new StringBuffer("/load").append(index).append(".png")
		            .toString());
		      }
		    }
		    endTimer = 0;
		    // The script path is "/" followed by the level's label text.
		    loadScript(currentLevel, new StringBuffer("/").append(labelTexts[levelIndex])
		        .toString());
		    pauseCount = 3;
	  }
	  
	  public int indexOfLevelId(int levelId) {
		    // labelWidths holds the level ids, parallel to labelTexts. Ids whose text is null are
		    // skipped. The result is -1 when no id matches.
		    for (int index = 0; index < labelWidths.length; index++) {
		      if (levelId == labelWidths[index]) {
		        if (labelTexts[index] != null) return index;
		      }
		    }
		    return -1;
		  }

		  public void onTileTapped(int action) {
			    player.setMoveDirection(action);
			    hitActorId = -1;

			    // The tile index is taken at the centre of the attack box: with centre (50, 70),
			    // 16-pixel tiles and 20 columns, it is 3 + 4 * 20 = 83.
			    int centerX = player.posX + player.attackBoxOffsetY + player.attackBoxWidth / 2;
			    int centerY = player.posY + player.attackBoxOffsetX + player.attackBoxHeight / 2;
			    int targetLevel = centerX / tileWidth + centerY / tileHeight * mapColumns;

			    int levelIndex = indexOfLevelId(targetLevel);

			    // A level loads only when the centre has moved onto a new tile with a level id,
			    // pauseCount is 5 and initialized is false. loadLevel sets pauseCount to 3, so
			    // this check stays closed until something raises it back.
			    if (levelIndex != -1 && lastTile != targetLevel && pauseCount == 5 && !initialized) {

			        if (levelIndex == 0) {
			        	 playTrack(0);
			        }
			         else if (levelIndex > 2) {
			        	 stopAllTracks();
			          }

				  // While effects2[2] is in state 3, 5 or 12, the level is not loaded and the tap
				  // falls through to a normal move.
				  if (effects2[2].state != 3 && effects2[2].state != 5 && effects2[2].state != 12) {
				      loadLevel(levelIndex);
				      return;
				  }
			      
				  if (effects2[2].state == 3 || effects2[2].state == 5 || effects2[2].state == 12) {
				  }
			    }

			    lastTile = targetLevel;
			    byte originalDirection = player.moveDirection;
			    // The probe and the steering use the reversed direction. The original is restored
			    // afterwards, so the caller's moveDirection is unchanged.
			    player.reverseMove(player.moveDirection);

			    if (tryMoveActor(player)) {
			      steerPlayer(player.moveDirection);
			    }
			    player.setMoveDirection(originalDirection);
			  }
	
	  public boolean tryMoveActor(Actor actor) {
		    int collisionMargin = 0;
		    blockIndex = -1;
		    blockedByMap = false;
		    hitPlayer = false;

		    // 计算移动后的预测位置
		    int moveX = actor.posX + actor.attackBoxOffsetY;
		    int moveY = actor.posY + actor.attackBoxOffsetX;
		    int tempX = actor.posX;
		    int tempY = actor.posY;

		    switch (actor.moveDirection) {
		      case 1: // 上移
		        // For type 0 the signs are inverted, so direction 1 probes downward for type 0 and
		        // upward for every other type. Horizontal steps are doubled: a stepSize of 3 moves
		        // 6 pixels.
		        moveY += actor.type == 0 ? actor.stepSize : -actor.stepSize;
		        tempY += actor.type == 0 ? actor.stepSize : -actor.stepSize;
		        break;
		      case 2: // 下移
		        moveY += actor.type == 0 ? -actor.stepSize : actor.stepSize;
		        tempY += actor.type == 0 ? -actor.stepSize : actor.stepSize;
		        break;
		      case 3: // 左移
		        moveX += actor.type == 0 ? (actor.stepSize << 1) : -(actor.stepSize << 1);
		        tempX += actor.type == 0 ? (actor.stepSize << 1) : -(actor.stepSize << 1);
		        break;
		      case 4: // 右移
		        moveX += actor.type == 0 ? -(actor.stepSize << 1) : (actor.stepSize << 1);
		        tempX += actor.type == 0 ? -(actor.stepSize << 1) : (actor.stepSize << 1);
		        break;
		    }

		    // 边界检查
		    if (tempX < (actor.stepSize << 1) || tempY < 0 || 
		        tempX + actor.bodyWidth >= mapColumns * tileWidth  || 
		        tempY + actor.bodyHeight >= mapRows * tileHeight) {
		      if (actor.index == 0) hitActorId = -1;
		      return false;
		    }

		    // 地形碰撞检测 - 检查角色移动后位置的9个关键点
		    blockIndex = collisionMargin; 
		    
		    // 检查四条边的中点
		    if (!isTileFree((moveX + actor.attackBoxWidth / 2) / tileWidth, moveY / tileHeight)) {   // 上边中点
		      blockedByMap = true;
		      return false;
		    }
		    blockIndex = collisionMargin; 
		    if (!isTileFree((moveX + actor.attackBoxWidth / 2) / tileWidth, (moveY + actor.attackBoxHeight) / tileHeight)) { // 下边中点
		      blockedByMap = true;
		      return false;
		    }
		    blockIndex = collisionMargin; 
		    if (!isTileFree(moveX / tileWidth, (moveY + actor.attackBoxHeight / 2) / tileHeight)) { // 左边中点
		      blockedByMap = true;
		      return false;
		    }
		    blockIndex = collisionMargin; 
		    if (!isTileFree((moveX + actor.attackBoxWidth) / tileWidth, (moveY + actor.attackBoxHeight / 2) / tileHeight)) { // 右边中点
		      blockedByMap = true;
		      return false;
		    }
		    
		    // 检查四个角点
		    blockIndex = collisionMargin;
		    if (!isTileFree(moveX / tileWidth, moveY / tileHeight)) {                               // 左上角
		      blockedByMap = true;  
		      return false;
		    }
		    blockIndex = collisionMargin;
		    if (!isTileFree((moveX + actor.attackBoxWidth) / tileWidth, moveY / tileHeight)) {             // 右上角
		      blockedByMap = true;
		      return false;
		    }
		    blockIndex = collisionMargin;
		    if (!isTileFree((moveX + actor.attackBoxWidth) / tileWidth, (moveY + actor.attackBoxHeight) / tileHeight)) {     // 右下角
		      blockedByMap = true;
		      return false;
		    }
		    blockIndex = collisionMargin;
		    if (!isTileFree(moveX / tileWidth, (moveY + actor.attackBoxHeight) / tileHeight)) {     // 左下角
		      blockedByMap = true; 
		      return false;
		    }
		    // 单独检查中心点
		    blockIndex = collisionMargin;
		    if (!isTileFree((moveX + actor.attackBoxWidth / 2) / tileWidth, (moveY + actor.attackBoxHeight / 2) / tileHeight)) {     // 中点
		      blockedByMap = true;
		      return false;
		    }
		    // 角色碰撞检测
		    boolean noVictim = true;
		    
		    // 遍历所有可碰撞的角色
		    for (int targetIdx = 0; targetIdx < actorCount; targetIdx++) {
			      if (!isActorOnScreen(actors[targetIdx]) || actors[targetIdx].type >= 10) continue;
			      
			    int xBlocks = Math.abs(actors[targetIdx].posX - actor.posX) / tileWidth;
			    int yCells = Math.abs(actors[targetIdx].posY - actor.posY) / tileHeight;

				    // 角色碰撞检测
				    if (actors[targetIdx].index != actor.index) {
				    	    	
				    	 if (actors[targetIdx].isInAttackBox(moveX, moveY) ) {// 左上角
					          noVictim = false;
					        } else if (actors[targetIdx].isInAttackBox(moveX + actor.attackBoxWidth, moveY)) { // 右上角
					          noVictim = false;
					        } else if (actors[targetIdx].isInAttackBox(moveX, moveY + actor.attackBoxHeight)) { // 左下角
					          noVictim = false;
					        } else if (actors[targetIdx].isInAttackBox(moveX + actor.attackBoxWidth, moveY + actor.attackBoxHeight)) { // 右下角
					          noVictim = false;
					        } else if (actors[targetIdx].isInAttackBox(moveX + actor.attackBoxWidth / 2, moveY + actor.attackBoxHeight / 2)) {//中心点
					        	  noVictim = false;
					        }

				        if (!noVictim) {
				          // For an actor whose hpMax is 1, the first overlapping target with
				          // originY above 0 ends the scan. Its index is stored in hitActorId and
				          // the move is still allowed.
				          if (actor.hpMax == 1 && 
				              actors[targetIdx].originY > 0) {
				            hitActorId = actors[targetIdx].index;

				            // A grab needs all of these: the player facing a target whose edge is
				            // 4 to 10 pixels away, feet within 4 pixels vertically, the target not
				            // already in animation 9 and of type below 7, and the player in
				            // animation 2.
				            if ((
  (player.direction < 0 && player.screenX - (player.bodyWidth >> 1) - actors[targetIdx].screenX - (actors[targetIdx].bodyWidth >> 1) > 4 && player.screenX - (player.bodyWidth >> 1) - actors[targetIdx].screenX - (actors[targetIdx].bodyWidth >> 1) < 10)
 || (player.direction > 0 && player.screenX + (player.bodyWidth >> 1) - actors[targetIdx].screenX + (actors[targetIdx].bodyWidth >> 1) < -4 && player.screenX + (player.bodyWidth >> 1) - actors[targetIdx].screenX + (actors[targetIdx].bodyWidth >> 1) > -10)) 
&& Math.abs(player.posY + player.bodyHeight - actors[targetIdx].posY - actors[targetIdx].bodyHeight) < 4
								            && actors[targetIdx].animationId != 9 && actors[targetIdx].type < 7 && player.animationId == 2){
				              actor.setAnimation(6);
				              actors[targetIdx].setAnimation(9);
				            }

				            return true;
				          }

				          // 玩家被敌人碰撞
				          if (actor.hpMax != 1 && targetIdx == 0 && actor.originY > 0) {
				            hitPlayer = true;
				            hitActorId = actor.index;
				          }
				        }
				      }
				    }
		  

		    // true means the move is allowed. This method only tests the move and never changes
		    // the actor's position.
		    return true;
		  }

	  // 沿面朝方向水平移动角色
	  private void moveForward(Actor actor) {
		    byte direction = actor.direction == 1 ? (byte)4 : (byte)3;
		    actor.moveDirection = direction;
		    advanceActor(actor);
		  }

	  // 设为背向的水平方向,不移动
	  private void setBackwardDirection(Actor actor) {
		    byte direction = actor.direction == -1 ? (byte)4 : (byte)3;
		    actor.moveDirection = direction;
		  }

	  // 向上移动角色
	  private void moveUp(Actor actor) {
		    actor.moveDirection = (byte)1;
		    advanceActor(actor);
		  }

	  // 向下移动角色
	  private void moveDown(Actor actor) {
		    actor.moveDirection = (byte)2;
		    advanceActor(actor);
		  }

	  public void advanceActor(Actor actor) {
		    if (actor == null || !actor.visible) return;
		    
		    if (!tryMoveActor(actor)) return;

		    // The current position is checked here, not the predicted one. An actor may stand up
		    // to half its width past the left edge.
		    if (actor.posX >= -(actor.bodyWidth >>1) && actor.posY >= 0 && 
		    		actor.posX + actor.bodyWidth < mapColumns * tileWidth
		        && actor.posY + actor.bodyHeight < mapRows * tileHeight) {
		      if (actor.animationId == 0) {
		        actor.setAnimation(1);
		      }

		      switch (actor.moveDirection) {
		        case 1: // 移动上
		          // velocityX follows vertical motion and velocityY follows horizontal motion.
		          // isDirectionVisible reads them in the same crossed way.
		          actor.velocityX -= actor.stepSize;
		          actor.posY -= actor.stepSize;
		          break;
		        case 2: // 移动下
		          actor.velocityX += actor.stepSize;
		          actor.posY += actor.stepSize;
		          break;
		        case 3: // 移动左
		          actor.velocityY -= actor.stepSize << 1;
		          actor.posX -= actor.stepSize << 1;
		          break;
		        case 4: // 移动右
		          actor.velocityY += actor.stepSize << 1;
		          actor.posX += actor.stepSize << 1;
		          break;
		      }
		    }
		  }
	  
	  public boolean isTileFree(int tileX, int tileY) {
		  if (tileX < 0 || tileX >= mapColumns || tileY < 0 || tileY >= mapRows) {
		      return false;
		    }
		    // collisionMap and tileFlags are indexed [x][y]. A tile is free only when its
		    // collision value is positive and its flag is not negative.
		    if (collisionMap[tileX][tileY] > 0) {
		      return tileFlags[tileX][tileY] >= 0;
		    } else {
		      return false;
		    }
	  }
	
	public boolean isActorOnScreen(Actor actor) {
		    if (actor == null || actor.hidden) return false;
		    // The camera offsets are zero or negative, so their absolute value is the visible
		    // top-left corner. Actors get a margin of twice their width on the left and one width
		    // on the right.
		    if (actor.posX + (actor.bodyWidth << 1) > Math.abs(cameraX) && 
		        actor.posY + actor.bodyHeight > Math.abs(cameraY) &&
		        actor.posX - actor.bodyWidth < Math.abs(cameraX) + screenWidth &&
		        actor.posY < Math.abs(cameraY) + screenHeight) {
		      return true;
		    }
		    return false;
	  }

	  public boolean isHitboxOnScreen(Actor2 hitbox) {
		    if (hitbox == null) return false;
		    if (hitbox.offsetX + hitbox.frameWidth > Math.abs(cameraX) && 
		        hitbox.offsetY + hitbox.frameHeight > Math.abs(cameraY) &&
		        hitbox.offsetX < Math.abs(cameraX) + screenWidth &&
		        hitbox.offsetY < Math.abs(cameraY) + screenHeight) {
		      return true;
		    }
		    return false;
	  }

	  public boolean isDirectionVisible(int direction) {
		    int centerX = player.velocityY + player.bodyWidth / 2;
		    int centerY = player.velocityX + player.bodyHeight / 2;
		    int screenCenterX = screenWidth >> 1;
		    int screenCenterY = screenHeight >> 1;
		    
		    if (direction == 3) {
		      return centerX >= screenCenterX;
		    } else if (direction == 4) {
		      return centerX <= screenCenterX;
		    } else if (direction == 1) {
		      return centerY >= screenCenterY;
		    } else if (direction == 2) {
		      return centerY <= screenCenterY;
		    }
		    return true;
	  }

	  public Actor findActorById(int targetId) {
		    if (targetId < 0) return null;
		    for (int index = 0; index < actorCount; index++) {
		      if (actors[index].index == targetId) {
		        return actors[index];
		      }
		    }
		    return null;
	  }

	  public boolean scrollCamera(int direction, int step) {
	    switch (direction) {
	      case 1: // 上
	        // The camera ranges from 0 down to the screen size minus the map size. The test runs
	        // before the step, so the last step can pass that limit by less than one step. An
	        // unknown direction returns true.
	        if (cameraY > screenHeight - mapRows * tileHeight) {
	          cameraY -= step;
	          return true;
	        }
	        return false;
	      case 2: // 下
	        if (cameraY < 0) {
	          cameraY += step;
	          return true;
	        }
	        return false;
	      case 3: // 左
	        if (cameraX > screenWidth - mapColumns * tileWidth) {
	          // Horizontal scrolling uses double steps, matching the horizontal movement of
	          // actors.
	          cameraX -= step << 1;
	          return true;
	        }
	        return false;
	      case 4: // 右
	        if (cameraX < 0) {
	          cameraX += step << 1;
	          return true;
	        }
	        return false;
	    }
	    return true;
	  }

	  private void steerPlayer(int direction) {
		    // The camera scrolls only when the player's centre has reached the screen's middle on
		    // that side and the map can still scroll. Otherwise the player moves on screen.
		    if (isDirectionVisible(direction)) {
		      if (scrollCamera(direction, player.stepSize)) {
		        player.applyStep(direction);
		      } else {
		        player.move(direction, 0, 0, screenWidth, screenHeight, player.stepSize);
		      }
		    } else {
		      player.move(direction, 0, 0, screenWidth, screenHeight, player.stepSize);
		    }
		  }

	  public void movePlayerSteps(int stepsX, int stepsY) {
		    player.reset();
		    
		    // The loops count pixels. With stepsX 2, 16-pixel tiles and stepSize 4, there are 32 /
		    // 8 = 4 steps. stepSize must be positive or the loops never end.
		    for (int moveStep = 0; moveStep < (stepsX * tileWidth); moveStep += player.stepSize << 1) {
		      steerPlayer(3);
		    }
		    
		    for (int moveStep = 0; moveStep < (stepsY * tileHeight); moveStep += player.stepSize) {
		      steerPlayer(1);
		    }
	  }
			  
	private void chasePlayer(Actor actor, int targetX, int targetY, int difficultyMode,
							int unusedParam) {
			if (difficultyMode == 1) {
				if (actor.direction == -1) {
					actor.direction = 1;
				}

				// The row is matched first, then the column. Only the actor in slot 0 moves, and
				// only toward a larger column, with two taps for each call. Reaching the target
				// tile loads level 0.
				if (actor.posY / tileHeight > targetY) {
					if (actor.index == 0) {
						if (player.animationId != 1) {
							player.setAnimation(1);
						}
						onTileTapped(1);
					}
				}
				else if (actor.posY / tileHeight < targetY) {
					if (actor.index == 0) {
						if (player.animationId != 1) {
							player.setAnimation(1);
						}
						onTileTapped(2);
					}
				}
				else if (actor.posY / tileHeight == targetY) {
					if (actor.posX / tileWidth < targetX) {
						if (actor.index == 0) {
							if (player.animationId != 2) {
								player.setAnimation(2);
							}
							onTileTapped(4);
							onTileTapped(4);
						}
					}
					else if (actor.posX / tileWidth == targetX) {
						loadLevel(0);
					}
				}
			}
		}
	  
	  public void reset(boolean freePlayer) {
		    if (freePlayer) {
		      player = null;
		    }
		    
		    // Only the first actorCount actors and effectCount effects are cleared, but every
		    // bullet slot is cleared.
		    for (int index = 0; index < actorCount; index++) {
		      actors[index] = null;
		    }
		    
		    for (int index = 0; index < effectCount; index++) {
		      effects[index] = null;
		    }
		    
		    for (int index = 0; index < bullets.length; index++) {
		      bullets[index] = null;
		    }
		    
		    bulletCount = 0;
		    actorCount = 0;
		    effectCount = 0;
		    dialogText = null;
		    titleImage2 = null;
		    backgroundImage = null;
		    backBuffer = null;
		    barFrames = null;
		    mapBuffer = null;
		    logoImage = null;
		    backgroundImage2 = null;
		    effectImages = null;
		    bulletImages = null;
		    clearCache();
		    collectGarbage();
		    tileFlags = null;
		    collisionMap = null;
		    currentScreen = null;
		    System.gc();
		    endTimer = 0;
		  }
	  
	  public Actor spawnActor(int type, int gravity, int initialX, int initialY, int visibility, int animation,
	            int target) {
	        // The serial is raised before use, so the first actor created gets id 1.
	        actorSerial++;
	        Actor newActor = new Actor(type, actorSerial);
	        // gravity 1 faces direction 4 without flipping. Any other value faces direction 3 and
	        // is flipped. Positions are given in tiles: tile (2, 3) with 16-pixel tiles becomes
	        // pixel (32, 48).
	        newActor.setMoveDirection(gravity == 1 ? 4 : 3);

	        if (gravity != 1) {
	            newActor.flip(-1);
	        }

	        newActor.posX = initialX * tileWidth;
	        newActor.posY = initialY * tileHeight;
	        newActor.visible = (visibility == 1);
	        newActor.animationId = animation;
	        newActor.lockedTarget = target;
	        actors[actorCount] = newActor;
	        actorCount++;
	        return newActor;
	    }
	  
	  public Actor2 spawnHitbox(int kind, int x, int y) {
		    // bulletCount2 is a byte id and wraps from 127 to -128. The slot comes from
		    // bulletCount, which is a separate counter.
		    bulletCount2++;
		    Actor2 hitbox = new Actor2(kind, bulletCount2);
		    hitbox.offsetX = x;
		    hitbox.offsetY = y;
		    bullets[bulletCount] = hitbox;
		    bulletCount++;
		    return hitbox;
		  }
	  
	  
	  public void loadSavedLevel(String levelToken) {
			blocked = true;
			frameCounter = 0;
			levelName = levelToken;
			ready = false;
			if (titleImage2 != null) {
				titleImage2 = null;
			}
			if (backgroundImage != null) {
				backgroundImage = null;
			}
			System.gc();
			// State 9 handles the level named by levelToken. The images are released first so
			// memory can be reclaimed before loading.
			gameState = 9;
		}
}

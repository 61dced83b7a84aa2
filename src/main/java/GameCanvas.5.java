import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    private int[] values;
    public static boolean soundOn;
    public static Image sharedImage;
    private Image cursorImage;
    private Image barImage;
    private static boolean initialized;
    public static Image mapBuffer;
    public static byte gameState;
    private Thread thread;
    public static int screenWidth;
    public static int screenHeight;
    public static Actor player;
    /**
     * Slots 1 to 6 are the enemies whose hidden flags end a wave in updateActor. Slot 7 is the
     * actor drawBossIce anchors to.
     */
    public static Actor[] actors = new Actor[30];
    public static int cameraX;
    public static int cameraY;
    public int mapColumns;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public static int frameCounter;
    public static Effect[] effects2 = new Effect[4];
    public Image iceLeft;
    public Image iceRight;
    public int leftOffset;
    /**
     * aimOffset and rightScroll are always changed together. The second block therefore stays 20
     * pixels further along the slide in either direction.
     */
    public int aimOffset;
    public int rightOffset;
    public int rightScroll;
    public int frameCount2; // 帧计数器
    public boolean isTraveling;
    public int aimBaseX = 0; // 冰块起始x坐标
    public int aimBaseY = 0; // 冰块起始y坐标
    public boolean aiming;
    public boolean bossDefeated;
    public int barLeft;
    public int aboutY;
    public boolean barLeftActive;
    public boolean barRightActive;
    public Image barIcon;
    public boolean hasCredits;
    public int bossHp;
    public Image bossImage2;
    public Image bossIcon;
    public int hitOffsetX = 0;
    public int hitOffsetY = 0;
    public int shakeTimer;
    public int flashTimer;
    public int blinkTimer2;
    public int blinkState;
    public int animFrame;
    public int animTick;
    
    public void drawIceSlide(Graphics g, int dir) {
        int iW = 28; // 图像宽度
        int iH = 43; // 图像高度
		// The anchor is taken from the player's screen position once per slide, so the ice stays
		// where it was cast while the camera or player moves. Images are loaded only for dir 1,
		// the only direction drawn below.
		if(isTraveling){
			if(dir == 1){
			iceLeft = loadImage("/ice.png");
			iceRight = loadImage("/ice.png");
			}
			aimBaseX = cameraX + player.posX;
			aimBaseY = cameraY + player.posY;

			isTraveling = false;
		}
    	
    	// The clip is reset first because an earlier draw may have left a 28 by 43 window in
    	// place.
    	g.setClip(0, 0, screenWidth, screenHeight);
    	
        switch (dir) {
            case 1:
            	if (player.direction == 1){
            		
            		g.setClip(aimBaseX+iW+aimOffset, aimBaseY, iW, iH);
            		g.drawImage(iceLeft, leftOffset+aimBaseX+iW+aimOffset, aimBaseY, 0);
            		leftOffset -= iW;
            		frameCount2++;
        			// frameCount2 restarts at 0 with each window step, so the second block always
        			// lags the first by two frames.
        			if(frameCount2>=3) {//第3帧起绘制第二块冰
        				g.setClip(aimBaseX+iW+rightScroll+20, aimBaseY, iW, iH);
        				g.drawImage(iceRight, rightOffset+aimBaseX+iW+rightScroll+20, aimBaseY, 0);
        				rightOffset -= iW;
        			}
        			
        			// The strip offset steps 0, -28, -56, -84, -112, so this fires on the fifth
        			// step, just after the second block has shown its fourth frame. Both windows
        			// then move on by one iW.
        			if(rightOffset < -108){
        				leftOffset=0;
        				aimOffset+=iW;
        				rightOffset=0;
        				rightScroll+=iW;
        				frameCount2=0;
        			}
        			
        			// With velocityY 0 the window advances 28, 56, ... 196, so the slide ends at
        			// 196 after seven steps. Clearing everything and setting isTraveling makes the
        			// next call capture a fresh anchor.
        			if(aimOffset > 176-player.velocityY){
        				aimOffset=0;
        				leftOffset=0;
        				rightOffset=0;
        				rightScroll=0;
        				frameCount2=0;
        				aiming = false;
        				isTraveling = true;
        			}
        			
        			// Restore the full clip so later drawing in the same frame is not cut to the
        			// ice window.
        			g.setClip(0, 0, screenWidth, screenHeight);
            	}
            	else{
            		// The strip is placed three iW left of the window. At leftOffset 0 the window
            		// therefore shows the strip's rightmost 28 pixels, and adding iW each frame
            		// walks the mirrored strip in the same frame order as the right-facing case.
            		g.setClip(aimBaseX-iW-aimOffset-10, aimBaseY, iW, iH);
            		drawImageMirrored(g, iceLeft, aimBaseX-iW*4+leftOffset-aimOffset-10, aimBaseY, 0);
            		
            		frameCount2++;
            		leftOffset += iW;
					if(frameCount2>=3) {//第3帧起绘制第二块冰
						g.setClip(aimBaseX-iW-rightScroll-30, aimBaseY, iW, iH);
						drawImageMirrored(g, iceRight, aimBaseX-iW*4+rightOffset-rightScroll-30, aimBaseY, 0);
            			rightOffset += iW;
					}
					
					// This mirrors the -108 test: 0, 28, 56, 84, 112, so it also fires on the
					// fifth step.
					if(rightOffset > 108){
        				leftOffset=0;
        				aimOffset+=iW;
        				rightOffset=0;
        				rightScroll+=iW;
        				frameCount2=0;
        			}
        			
        			// The left-facing slide ends once aimOffset passes 176, at 196 after seven
        			// steps.
        			if(aimOffset > 176){
        				aimOffset=0;
        				leftOffset=0;
        				rightOffset=0;
        				rightScroll=0;
        				frameCount2=0;
        				aiming = false;
        				isTraveling = true;
        			}
            	}
                break;
            default: break;
        }
    }
	
	public void drawBars(Graphics g) {
		// barIcon is reloaded on every call while either value equals 58.
		if(barLeft == 58 || aboutY == 58){
			barIcon = loadImage("/buf.png");
		}
		//左
        if (barLeftActive) {
            animFrame++;
            // The fill shrinks one pixel every fifth call, so a 58 pixel bar empties after 290
            // calls.
            if (animFrame % 5 == 0) barLeft--;
            g.setColor(0x000000);
            g.fillRect(110, 20, 60, 3);
            g.setColor(0xFF519C);
            g.fillRect(111, 21, barLeft, 1);
            
            // The 22 by 25 clip shows only the first 22 pixels of barIcon. The right bar draws it
            // 22 pixels further left, so its clip shows pixels 22 to 43.
            g.setClip(110, 0, 22, 25);
            g.drawImage(barIcon,110, 0,0);
            g.setClip(0, 0, screenWidth, screenHeight);
            // Resetting animFrame keeps the next run's decrement on the same fifth-call rhythm.
            if (barLeft<=0){barLeftActive=false;animFrame=0;}
        }
       	//右
        if (barRightActive) {
            animTick++;
            if (animTick % 5 == 0) aboutY--;
            g.setColor(0x000000);
            g.fillRect(110, 45, 60, 3);
            g.setColor(0x53DDFF);
            g.fillRect(111, 46, aboutY, 1);
            g.setClip(110, 26, 22, 25);
            g.drawImage(barIcon,88, 26,0);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (aboutY<=0){
            	barRightActive=false;
            	animTick=0;
            }
        }
    }

	
	/**
	 * This is the same two-block ice slide as drawIceSlide, anchored to actors[7]. hasCredits
	 * plays the role of isTraveling and bossHp counts frames. flashTimer and blinkState move the
	 * windows, and shakeTimer and blinkTimer2 scroll the strips.
	 */
	public void drawBossIce(Graphics g) {
		int iW = 28; // 图像宽度
        int iH = 43; // 图像高度
		
    	if(hasCredits){
    		bossImage2 = loadImage("/ice.png");
    		bossIcon = loadImage("/ice.png");
    		hitOffsetX = cameraX + actors[7].posX;
			hitOffsetY = cameraY + actors[7].posY;

			hasCredits = false;
    	}
    	
    	g.setClip(0, 0, screenWidth, screenHeight);
    	
        if (actors[7].direction > 0){
        	g.setClip(hitOffsetX+iW+flashTimer, hitOffsetY, iW, iH);
        	g.drawImage(bossImage2, shakeTimer+hitOffsetX+iW+flashTimer, hitOffsetY, 0);
        	shakeTimer -= iW;
        	bossHp++;
			if(bossHp>=3) {//第3帧起绘制第二块冰
				g.setClip(hitOffsetX+iW+blinkState+20, hitOffsetY, iW, iH);
				g.drawImage(bossIcon, blinkTimer2+hitOffsetX+iW+blinkState+20, hitOffsetY, 0);
    			blinkTimer2 -= iW;
			}
			
			// Steps of 28 reach -112 first, so this fires on the same fifth step as the -108 test
			// in drawIceSlide.
			if(blinkTimer2 < -84){
        		shakeTimer = 0;
        		flashTimer += iW;
        		blinkTimer2 = 0;
        		blinkState += iW;
        		bossHp = 0;
        	}
        	
        	if(flashTimer > 176-actors[7].velocityY){
        		flashTimer = 0;
        		shakeTimer = 0;
        		blinkTimer2 = 0;
        		blinkState = 0;
        		bossHp = 0;
        		
        		// updateActor sets bossDefeated when a type 7 actor finishes animation 2. The flag
        		// is cleared here when the slide completes.
        		bossDefeated = false;
				hasCredits = true;
        	}
        	
        	g.setClip(0, 0, screenWidth, screenHeight);
        }
        else{
        	g.setClip(hitOffsetX-iW-flashTimer-10, hitOffsetY, iW, iH);
        	drawImageMirrored(g, bossImage2, hitOffsetX-iW*4+shakeTimer-flashTimer-10, hitOffsetY, 0);
        	
        	bossHp++;
        	shakeTimer += iW;
			if(bossHp>=3) {//第3帧起绘制第二块冰
				g.setClip(hitOffsetX-iW-blinkState-30, hitOffsetY, iW, iH);
				drawImageMirrored(g, bossIcon, hitOffsetX-iW*4+blinkTimer2-blinkState-30, hitOffsetY, 0);
    			blinkTimer2 += iW;
			}
			
			if(blinkTimer2 > 84){
        		shakeTimer = 0;
        		flashTimer += iW;
        		blinkTimer2 = 0;
        		blinkState += iW;
        		bossHp = 0;
        	}
        	
        	if(flashTimer > 176){
        		flashTimer = 0;
        		shakeTimer = 0;
        		blinkTimer2 = 0;
        		blinkState = 0;
        		bossHp = 0;
        		
        		bossDefeated = false;
				hasCredits = true;
        	}
        }
    }
	
	/**
	 * Advances enemy state once per frame. Hidden or invisible actors are skipped entirely, so
	 * setting visible is what brings a waiting actor into play.
	 */
	public void updateActor(Actor actor) {
        if (actor.hidden || !actor.visible) return;
        switch (actor.type) {
            case 1:
            case 3:
                if (actor.frameEnded) {
                    if (actor.animationId == 4) {
                        actor.hidden = true;
                        actor.facingLocked = false;
                        if (effects2[2].state == 0) {
                            // Once actors 1 to 6 are all hidden the wave is over. The break leaves
                            // the whole switch, so spawnItem is skipped and frameEnded stays true
                            // for this actor.
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                    && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
								frameCounter = 0;
                                break;
                            }
                            // Each finished actor reveals the next ones by index, following the
                            // layout chosen by effects2[2].state. Setting visible on an actor that
                            // is already visible changes nothing.
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            }
                        } else if (effects2[2].state == 1) {
                            if (actor.index == 2) {
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            } else if (actor.index == 6) {
                                if (!actors[7].visible) actors[7].visible = true;
                            }
                        } else if (effects2[2].state == 3) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                    && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
								frameCounter = 0;
                                break;
                            }
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            }
                        } else if (effects2[2].state == 4) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                    && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
								frameCounter = 0;
                                break;
                            }
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            }
                        }
                        if (effects2[2].state == 5) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                    && actors[6].hidden) {
                            }
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            } else if (actor.index == 6) {
                                if (!actors[7].visible) actors[7].visible = true;
                            }
                        }
						if (effects2[2].state == 7) {
                            if (actors[7].hidden) {
                                // In state 7 the reveals wait on actors[7]. Once it is hidden, the
                                // break leaves the switch and skips the reveals, spawnItem and the
                                // frameEnded reset.
                                break;
                            }
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            } else if (actor.index == 6) {
                                if (!actors[7].visible) actors[7].visible = true;
                            }
                        } else if (effects2[2].state == 9 && gameState != 30) {
                            if (actor.index == 1) {
                                if (!actors[2].visible) actors[2].visible = true;
                            } else if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 3) {
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            }
                        }
                        if (actor.lockedTarget >= 0) spawnItem(actor.lockedTarget, actor);
                    } else if (actor.animationId == 3) {
                        actor.setAnimation(0);
                    } else if (actor.animationId != 4) {
                        actor.setAnimation(0);
                        actor.active = false;
                    }
                    // After an animation ends, direction 1 maps to 4 and any other direction to 3.
                    // The moving branches use the opposite mapping.
                    actor.moveDirection = (actor.direction == 1) ? (byte) 4 : (byte) 3;
                    actor.frameEnded = false;
                } else {
                    if ((actor.animationId == 3 || actor.animationId == 4)
                            && actor.frameIndex > 0 && actor.frameIndex < 5 && !actor.frameEnded) {
                        // Movement happens only on frames 1 to 4 of animations 3 and 4. The bounds
                        // are tested first, so tryMoveActor is not called within two body widths
                        // of the left edge or once the right side reaches the map width.
                        actor.moveDirection = (actor.direction == -1) ? (byte) 4 : (byte) 3;
                        if (actor.posX < actor.bodyWidth * 2 || actor.posX + actor.bodyWidth >= mapColumns * tileWidth
                                || !tryMoveActor(actor)) {
                            // 无法移动
                        } else {
                            advanceActor(actor);
                        }
                    }
                }
                break;
            case 2:
                // Animation 9 is swapped for 10 whenever the player is in animation 7, before the
                // frame-end check.
                if (actor.animationId == 9 && player.animationId == 7) {
                    actor.setAnimation(10);
                }
                if (actor.frameEnded) {
                    if (actor.animationId == 8) {
                        actor.hidden = true;
                        actor.facingLocked = false;
                        if (effects2[2].state == 3) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                    && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
								frameCounter = 0;
                                break;
                            }
							if(gameState!=30){
								
							}
                        } else if (effects2[2].state == 4) {
                            // For type 2 in states 4 and 8 the wave ends once actors 1 to 4 are
                            // hidden, not 1 to 6.
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
								frameCounter = 0;
                                break;
                            }
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            }
                        } else if (effects2[2].state == 5) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                    && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
								frameCounter = 0;
                                break;
                            }
                            if(gameState!=30){
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            } else if (actor.index == 4) {
                                if (!actors[5].visible) actors[5].visible = true;
                                if (!actors[6].visible) actors[6].visible = true;
                            	}
							}
                        } else if (effects2[2].state == 6) {
                            if(gameState!=30){
								if (actor.index == 2) {
                                	if (!actors[3].visible) actors[3].visible = true;
                            	} else if (actor.index == 3) {
                                	if (!actors[4].visible) actors[4].visible = true;
                            	} else if (actor.index == 4) {
                                	if (!actors[5].visible) actors[5].visible = true;
                            	}
							}
                        } else if (effects2[2].state == 8) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
								frameCounter = 0;
                                break;
                            }
                            if (actor.index == 2) {
                                if (!actors[3].visible) actors[3].visible = true;
                                if (!actors[4].visible) actors[4].visible = true;
                            }
                        }
                        if (actor.lockedTarget >= 0) spawnItem(actor.lockedTarget, actor);
                   } else if (actor.animationId == 7) {
						actor.setAnimation(3);
                    } else if (actor.animationId != 9) {
                        actor.setAnimation(0);
                        actor.active = false;
                    }
                    // 计数满10时按朝向回退72像素
                    if (actor.moveCounter == 10) {
                        if (actor.posX >= 72 && actor.posY >= 0
                                && actor.posX + (actor.bodyWidth >> 1) - 72 < mapColumns * tileWidth) {
                            actor.posX -= actor.direction * 72;
                        }
                        actor.moveCounter = 0;
                    }
                    actor.moveDirection = (actor.direction == 1) ? (byte) 4 : (byte) 3;
                    actor.frameEnded = false;
                } else {
                    // Frames after the first of animation 4 hold this actor still.
                    if (actor.animationId == 4 && actor.frameIndex > 0 && !actor.frameEnded) {
                        break;
                    }
                    if (actor.animationId != 7 && actor.animationId != 8 && actor.animationId != 11
                            || actor.frameIndex <= 0 || actor.frameIndex >= 5 || actor.frameEnded) {
                        if (actor.animationId == 11 && actor.frameIndex > 0 && actor.frameIndex < 5 && !actor.frameEnded) {
                            actor.moveDirection = 2;
                            if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.bodyWidth >> 1) < mapColumns * tileWidth
                                    && actor.posY + actor.bodyHeight < mapRows * tileHeight) {
                                advanceActor(actor);
                            }
                            break;
                        }
                        // Outside frames 1 to 4 of animations 7, 8 and 11, an active actor moves
                        // only while the player is in animation 10 and soundOn is set.
                        if (player.animationId == 10 && soundOn && actor.active) {
                            actor.moveDirection = (actor.direction == -1) ? (byte) 4 : (byte) 3;
                            if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.bodyWidth >> 1) < mapColumns * tileWidth
                                    && actor.posY + actor.bodyHeight < mapRows * tileHeight) {
                                advanceActor(actor);
                            }
                        }
                        break;
                    }
                    // A move needs the top-left corner to be non-negative, the horizontal centre
                    // inside the map width and the bottom edge above the map height.
                    actor.moveDirection = (actor.direction == -1) ? (byte) 4 : (byte) 3;
                    if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.bodyWidth >> 1) < mapColumns * tileWidth
                            && actor.posY + actor.bodyHeight < mapRows * tileHeight) {
                        advanceActor(actor);
                    }
                }
                break;
            case 7:
                if (actor.frameEnded) {
                    if (actor.animationId == 2) {
                        // This is set when animation 2 ends. The actor still falls through to
                        // animation 0 and becomes inactive below.
                        bossDefeated = true;
                    }
                    if (actor.animationId == 4) {
                        actor.hidden = true;
                        actor.facingLocked = false;
                    } else if (actor.animationId == 3) {
                        actor.setAnimation(0);
                    } else if (actor.animationId != 4) {
                        actor.setAnimation(0);
                        actor.active = false;
                    }
                    actor.moveDirection = (actor.direction == 1) ? (byte) 4 : (byte) 3;
                    actor.frameEnded = false;
                } else {
                    if ((actor.animationId == 3 || actor.animationId == 4)
                            && actor.frameIndex > 0 && actor.frameIndex < 5 && !actor.frameEnded) {
                        actor.moveDirection = (actor.direction == -1) ? (byte) 4 : (byte) 3;
                        if (actor.posX < actor.bodyWidth * 2 || actor.posX + actor.bodyWidth >= mapColumns * tileWidth
                                || !tryMoveActor(actor)) {
                            // 无法移动
                        } else {
                            advanceActor(actor);
                        }
                    }
                }
                break;
            case 8:
                if (actor.frameEnded) {
                    if (actor.animationId == 4) {
                        actor.hidden = true;
                        actor.facingLocked = false;
                    } else if (actor.animationId == 3) {
                        actor.setAnimation(0);
                    } else if (actor.animationId != 4) {
                        actor.setAnimation(0);
                        actor.active = false;
                    }
                    actor.moveDirection = (actor.direction == 1) ? (byte) 4 : (byte) 3;
                    actor.frameEnded = false;
                } else {
                    if ((actor.animationId == 3 || actor.animationId == 4)
                            && actor.frameIndex > 0 && actor.frameIndex < 5 && !actor.frameEnded) {
                        actor.moveDirection = (actor.direction == -1) ? (byte) 4 : (byte) 3;
                        if (actor.posX < actor.bodyWidth * 2 || actor.posX + actor.bodyWidth >= mapColumns * tileWidth
                                || !tryMoveActor(actor)) {
                            // 无法移动
                        } else {
                            advanceActor(actor);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
	
}

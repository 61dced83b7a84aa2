/*
 * Builds one game character from a fixed-size stats record in GameCanvas.packedData, then, by
 * type, loads an Animation description and a sprite sheet and sets the body, hurt and strike
 * boxes. Each tick a caller advances the current animation with advanceFrame and draws it with
 * paint, which also draws type-specific slash or ring effects and leaves screenX and hitX for
 * later use. move checks region bounds against the viewX and viewY travel counters before
 * applyStep shifts posX and posY. GameCanvas.labels, spriteFileNames, packedData and
 * spriteRecordSize must be ready before any Actor is constructed.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {
   public int type;
   public int index;
   public String name;
   public int team;
   public int health;
   public int maxHealth;
   public int magic;
   public int maxMagic;
   /**
    * Comes from the same record value as attackReach; type 0 then overrides it to 3 and
    * attackReach to 0.
    */
   public int specialCharges;
   public int attackReach;
   public int exp;
   public int maxExp;
   public int level;
   public int damage;
   public int moveSpeed;
   public int stepSize;
   public int strength;
   public int defense;
   public int score;
   public int actionFrames;
   public int aiStateTicks;
   /**
    * Counts painted frames while GameCanvas.flashing is set; nothing here resets it.
    */
   public int flashTicks;
   public String resourcePath;
   public boolean wasHit;
   public int strikeBoxOffsetX;
   public int strikeBoxOffsetY;
   public int strikeBoxWidth;
   public int strikeBoxHeight;
   public int hurtBoxOffsetX;
   public int hurtBoxOffsetY;
   public int hurtBoxWidth;
   public int hurtBoxHeight;
   public byte actionState;
   public boolean facingLocked;
   public boolean alerted;
   /**
    * Written at the end of each visible paint. For direction 1 or -1 it lands back on the drawn x
    * of posX.
    */
   public int hitX;
   public int direction;
   /**
    * Travel counters that move compares against its bounds; they change by move's step, not by
    * stepSize.
    */
   public int viewX;
   public int viewY;
   public int posX;
   public int posY;
   public byte moveDirection;
   public int bodyWidth;
   public int bodyHeight;
   /**
    * After construction this already holds the record offset minus half of bodyWidth, so the box
    * is centred on posX.
    */
   public int collisionBoxOffsetX;
   public int collisionBoxOffsetY;
   public int collisionBoxWidth;
   public int collisionBoxHeight;
   /**
    * Set when advanceFrame wraps the animation, and cleared only by setAnimation, so it stays true
    * through later loops.
    */
   public boolean frameEnded;
   /**
    * hidden only skips drawing, while visible false also freezes advanceFrame.
    */
   public boolean hidden = false;
   public boolean visible = true;
   public Image spriteSheet;
   /**
    * Index of a (frame, duration) pair in the current animation row, not a raw sprite frame
    * number.
    */
   public int frameIndex;
   public int frameTick;
   public int animationId;
   /**
    * Set by setAnimation to the animation being replaced.
    */
   public int previousAnimation;
   public Animation animationData;
   public int dropItemType = -1;
   public int screenX;
   public int aiState;
   /**
    * Read cursor into GameCanvas.packedData; each readShort moves it two bytes.
    */
   public int dataPos;
   public int specialType;
   public int actionTimer;
   public int stateTimer;
   public boolean touchFlag;
   public int moveCounter;

   public Actor(int type, int index) {
      this.index = index;
      this.type = type;
      this.name = GameCanvas.labels[type];
      // Records are spriteRecordSize bytes long and start after a 2-byte header; e.g. type 3
      // begins at byte 2 + 3 * spriteRecordSize.
      this.dataPos = 2 + type * GameCanvas.spriteRecordSize;
      // the first value of each record is skipped
      this.readShort();
      this.team = this.readShort();
      // The chained assignments start health and magic full, at their record maxima.
      this.health = this.maxHealth = this.readShort();
      this.magic = this.maxMagic = this.readShort();
      this.specialCharges = this.attackReach = this.readShort();
      this.score = 0;
      this.damage = this.readShort();
      this.moveSpeed = this.readShort();
      this.stepSize = this.readShort();
      this.strength = this.readShort();
      this.defense = this.readShort();
      this.collisionBoxOffsetX = this.readShort();
      this.collisionBoxOffsetY = this.readShort();
      this.collisionBoxWidth = this.readShort();
      this.collisionBoxHeight = this.readShort();
      // The path is built from spriteFileNames, while the switch below loads its files by fixed
      // names.
      this.resourcePath = (new StringBuffer()).append("/").append(GameCanvas.spriteFileNames[type]).toString();
      this.hidden = false;
      // Types other than 0, 1, 2, 3, 7, 8 and 9 take the default branch and get no animation data
      // or sprite sheet here.
      switch(this.type) {
      case 0:
         this.animationData = new Animation();
         this.animationData.load(new DataInputStream(this.getClass().getResourceAsStream("/role.dat")));

         try {
            // If the image cannot be created the exception is swallowed and spriteSheet stays
            // null.
            this.spriteSheet = Image.createImage((new StringBuffer()).append("/").append("role").append(".png").toString());
         } catch (IOException e) {
         }

         this.actionFrames = 1;
         this.stepSize = 2;
         this.animationId = 0;
         this.frameTick = 0;
         this.frameIndex = 0;
         this.bodyWidth = 37;
         this.bodyHeight = 56;
         this.exp = 0;
         this.maxExp = 100;
         this.level = 1;
         this.strikeBoxOffsetX = -36;
         this.strikeBoxOffsetY = 10;
         this.strikeBoxWidth = 72;
         this.strikeBoxHeight = 16;
         this.hurtBoxOffsetX = -13;
         this.hurtBoxOffsetY = 0;
         this.hurtBoxWidth = 26;
         this.hurtBoxHeight = 46;
         this.specialCharges = 3;
         this.damage = 0;
         this.attackReach = 0;
         break;
      case 1:
         this.animationData = new Animation();
         this.animationData.load(new DataInputStream(this.getClass().getResourceAsStream("/cpu0.dat")));
         if (this.type == 1) {
            // The type 1 sheet is loaded once into GameCanvas and shared by every later type 1
            // actor.
            if (GameCanvas.cpu0Sheet == null) {
               GameCanvas.cpu0Sheet = GameCanvas.loadImage("/cpu0.png");
            }

            this.spriteSheet = GameCanvas.cpu0Sheet;
         }

         this.actionFrames = 1;
         this.stepSize = 1;
         this.animationId = 0;
         this.frameTick = 0;
         this.frameIndex = 0;
         this.bodyWidth = 10;
         this.bodyHeight = 46;
         this.hurtBoxOffsetX = -13;
         this.hurtBoxOffsetY = 0;
         this.hurtBoxWidth = 26;
         this.hurtBoxHeight = 46;
         this.strikeBoxOffsetX = -36;
         this.strikeBoxOffsetY = 3;
         this.strikeBoxWidth = 72;
         this.strikeBoxHeight = 20;
         break;
      case 2:
         this.animationData = new Animation();
         this.animationData.load(new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/").append("cpu1").append(".dat").toString())));
         // Cached once: the actionState of variables[2] at the first type 2 construction picks the
         // sheet for all later type 2 actors. For states other than 3, 4, 5, 6 and 8 nothing is
         // loaded.
         if (GameCanvas.cpu1Sheet == null) {
            if (GameCanvas.variables[2].value == 3) {
               GameCanvas.cpu1Sheet = GameCanvas.loadImage("/cpu1.png");
            } else if (GameCanvas.variables[2].value == 4) {
               GameCanvas.cpu1Sheet = GameCanvas.loadImage("/cpu1_0.png");
            } else if (GameCanvas.variables[2].value == 5 || GameCanvas.variables[2].value == 6 || GameCanvas.variables[2].value == 8) {
               GameCanvas.cpu1Sheet = GameCanvas.loadImage("/cpu1_1.png");
            }
         }

         // When no cpu1 sheet matched, this stays null for the actor.
         this.spriteSheet = GameCanvas.cpu1Sheet;
         this.actionFrames = 1;
         this.stepSize = 2;
         this.animationId = 0;
         this.frameTick = 0;
         this.frameIndex = 0;
         this.bodyWidth = 20;
         this.bodyHeight = 46;
         this.hurtBoxOffsetX = -13;
         this.hurtBoxOffsetY = 0;
         this.hurtBoxWidth = 30;
         this.hurtBoxHeight = 46;
         this.strikeBoxOffsetX = -36;
         this.strikeBoxOffsetY = 3;
         this.strikeBoxWidth = 72;
         this.strikeBoxHeight = 20;
         break;
      case 3:
         this.animationData = new Animation();
         this.animationData.load(new DataInputStream(this.getClass().getResourceAsStream("/cpu0_0.dat")));

         try {
            this.spriteSheet = Image.createImage(("/").concat("cpu0_0").concat(".png"));
         } catch (IOException e) {
         }

         this.actionFrames = 1;
         this.stepSize = 1;
         this.animationId = 0;
         this.frameTick = 0;
         this.frameIndex = 0;
         this.bodyWidth = 10;
         this.bodyHeight = 46;
         this.hurtBoxOffsetX = -13;
         this.hurtBoxOffsetY = 0;
         this.hurtBoxWidth = 26;
         this.hurtBoxHeight = 46;
         this.strikeBoxOffsetX = -36;
         this.strikeBoxOffsetY = 3;
         this.strikeBoxWidth = 72;
         this.strikeBoxHeight = 20;
         break;
      case 7:
         this.animationData = new Animation();
         // Types 7 and 8 share boss_1.dat for frame layout but use different sprite sheets.
         this.animationData.load(new DataInputStream(this.getClass().getResourceAsStream("/boss_1.dat")));

         try {
            this.spriteSheet = Image.createImage(("/").concat("boss_1".concat(".png")));
         } catch (IOException e) {
         }

         this.actionFrames = 1;
         this.stepSize = 2;
         this.animationId = 0;
         this.frameTick = 0;
         this.frameIndex = 0;
         // Boss health ignores the record and is fixed at 200 for types 7, 8 and 9.
         this.maxHealth = 200;
         this.health = 200;
         this.bodyWidth = 10;
         this.bodyHeight = 46;
         this.hurtBoxOffsetX = -13;
         this.hurtBoxOffsetY = 0;
         this.hurtBoxWidth = 26;
         this.hurtBoxHeight = 46;
         this.strikeBoxOffsetX = -36;
         this.strikeBoxOffsetY = 3;
         this.strikeBoxWidth = 72;
         this.strikeBoxHeight = 20;
         break;
      case 8:
         this.animationData = new Animation();
         this.animationData.load(new DataInputStream(this.getClass().getResourceAsStream("/boss_1.dat")));

         try {
            this.spriteSheet = Image.createImage(("/").concat("boss_2".concat(".png")));
         } catch (IOException e) {
         }

         this.actionFrames = 1;
         this.stepSize = 2;
         this.animationId = 0;
         this.frameTick = 0;
         this.frameIndex = 0;
         this.maxHealth = 200;
         this.health = 200;
         this.bodyWidth = 10;
         this.bodyHeight = 46;
         this.hurtBoxOffsetX = -13;
         this.hurtBoxOffsetY = 0;
         this.hurtBoxWidth = 26;
         this.hurtBoxHeight = 46;
         this.strikeBoxOffsetX = -36;
         this.strikeBoxOffsetY = 3;
         this.strikeBoxWidth = 72;
         this.strikeBoxHeight = 20;
         break;
      case 9:
         this.animationData = new Animation();
         this.animationData.load(new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/").append("boss_3").append(".dat").toString())));
         // Type 9 sets no stepSize, so it keeps the value read from its record; its sheet is
         // loaded per actor, not cached.
         this.spriteSheet = GameCanvas.loadImage((new StringBuffer()).append("/").append("boss_3").append(".png").toString());
         this.actionFrames = 1;
         this.animationId = 0;
         this.frameTick = 0;
         this.frameIndex = 0;
         this.maxHealth = 200;
         this.health = 200;
         this.bodyWidth = 20;
         this.bodyHeight = 46;
         this.hurtBoxOffsetX = -13;
         this.hurtBoxOffsetY = 0;
         this.hurtBoxWidth = 30;
         this.hurtBoxHeight = 46;
         this.strikeBoxOffsetX = -46;
         this.strikeBoxOffsetY = 3;
         this.strikeBoxWidth = 92;
         this.strikeBoxHeight = 20;
         break;
      default:
         break;
      }

      // The player's body is resized after the switch, replacing the 37 by 56 set in case 0, so
      // the centring below uses 28: half is 14.
      if (this.type == 0) {
         this.bodyWidth = 28;
         this.bodyHeight = 50;
      }

      // Centres the collision box on posX; e.g. record offset 0 and bodyWidth 20 give -10.
      this.collisionBoxOffsetX = this.collisionBoxOffsetX - (this.bodyWidth >> 1);
      // reset runs last so position, facing and, for type 0, the starting animation override
      // anything set above.
      this.reset();
   }

   /**
    * Fills both bars from the record's maxima: health from maxHealth, magic from maxMagic.
    */
   public void refillBars() {
      this.health = this.maxHealth;
      this.magic = this.maxMagic;
   }

   /**
    * Restarting at frame 0 with frameEnded cleared lets callers watch frameEnded to learn when
    * this new animation has played once.
    */
   public void setAnimation(int animation) {
      this.previousAnimation = this.animationId;
      this.animationId = animation;
      this.frameTick = 0;
      this.frameIndex = 0;
      this.frameEnded = false;
   }

   /**
    * mode is not used; the call only swaps direction between 1 and -1.
    */
   public void flip(int mode) {
      this.direction = -this.direction;
   }

   // Reads a big-endian 16-bit value from the packed stats table
   private int readShort() {
      byte high = GameCanvas.packedData[this.dataPos];
      this.dataPos++;
      byte low = GameCanvas.packedData[this.dataPos];
      this.dataPos++;
      // Masking both bytes keeps them unsigned, so results run from 0 to 65535; e.g. bytes 0x01
      // and 0xF4 give 500.
      return (high & 255) << 8 | low & 255;
   }

   /**
    * Puts the actor back at the origin with direction 1, moveDirection 4 and no pending hit; only
    * type 0 also switches to animation 14.
    */
   public void reset() {
      this.viewY = 0;
      this.viewX = 0;
      this.posY = 0;
      this.posX = 0;
      this.direction = 1;
      this.setMoveDirection(4);
      this.actionState = 0;
      this.wasHit = false;
      if (this.type == 0) {
         this.setAnimation(14);
      }

   }

   /**
    * animationFrames[animationId] holds (frame, duration) pairs. A frame is held for duration + 1
    * calls because the tick runs from 0 up to duration; e.g. duration 2 takes three calls. Hidden
    * actors still advance; only invisible ones freeze.
    */
   public void advanceFrame() {
      if (this.visible) {
         if (this.frameTick < this.animationData.animationFrames[this.animationId][this.frameIndex * 2 + 1]) {
            ++this.frameTick;
         } else {
            this.frameTick = 0;
            ++this.frameIndex;
            // Past the last pair the index wraps to 0, so animations loop while frameEnded records
            // that one pass finished.
            if (this.frameIndex >= this.animationData.animationLengths[this.animationId]) {
               this.frameIndex = 0;
               this.frameEnded = true;
            }

         }
      }
   }

   /**
    * x and y are the origin the actor's posX and posY are drawn from; the frame is drawn with its
    * baseline bodyHeight below drawY.
    */
   public void paint(Graphics g, int x, int y) {
      if (!this.hidden && this.visible) {
         int drawX = x + this.posX;
         int drawY = y + this.posY;
         int halfWidth = this.bodyWidth >> 1;
         if (this.direction < 0) {
            halfWidth = -halfWidth;
         }

         // screenX is mirrored with facing; e.g. drawX 100 and bodyWidth 28 give 86 for direction
         // 1 and 114 for direction -1.
         this.screenX = drawX - halfWidth;
         this.animationData.drawFrame(g, this.spriteSheet, drawX, drawY + this.bodyHeight, this.animationData.animationFrames[this.animationId][this.frameIndex * 2], this.direction);
         switch(this.type) {
         case 0:
            if (GameCanvas.flashing) {
               ++this.flashTicks;
               int flashOffsetX = -20;
               int flashOffsetY = 25;
               if (this.direction == 1) {
               }
            }

            // Because && binds tighter than ||, this is animation 19, or frames 1 and 2 of
            // animation 13. The clip is left set on g after paint returns.
            if (this.animationId == 19 || this.animationId == 13 && this.frameIndex > 0 && this.frameIndex < 3) {
               if (this.direction == 1) {
                  g.setClip(this.screenX - 20, drawY - 5, 32, 40);
               }
            } else if (this.animationId == 17 || this.animationId == 18) {
               // Opens the clip to 176 by 208 from the origin so the rings below are not cut off
               // by an earlier clip.
               g.setClip(0, 0, 176, 208);
               // The 35-pixel shift is undone after the rings, so hitX below uses the unshifted
               // screenX.
               if (this.direction == -1) {
                  this.screenX -= 35;
               }

               // The rings grow and then shrink with the frame: small (16 to 26 pixels) for frames
               // 0 and 1, medium (50 to 58) for frame 2, large (88 to 96) for frame 3, medium for
               // frame 4 and small again after.
               if (this.frameIndex < 2) {
                  g.setColor(14147233);
                  g.drawArc(this.screenX + 6, drawY + 10, 16, 16, 0, 360);
                  g.drawArc(this.screenX + 6 - 5, drawY + 10 - 5, 26, 26, 0, 360);
                  g.setColor(15115083);
                  g.drawArc(this.screenX + 6 - 1, drawY + 10 - 1, 18, 18, 0, 360);
               } else if (this.frameIndex < 3) {
                  g.setColor(14147233);
                  g.drawArc(this.screenX + 6 - 20, drawY - 10, 56, 56, 0, 360);
                  g.drawArc(this.screenX + 6 - 17, drawY + 10 - 17, 50, 50, 0, 360);
                  g.setColor(15115083);
                  g.drawArc(this.screenX + 6 - 21, drawY - 11, 58, 58, 0, 360);
               } else if (this.frameIndex < 4) {
                  g.setColor(14147233);
                  g.drawArc(this.screenX + 6 - 39, drawY + 10 - 39, 94, 94, 0, 360);
                  g.drawArc(this.screenX + 6 - 40, drawY + 10 - 40, 96, 96, 0, 360);
                  g.setColor(15115083);
                  g.drawArc(this.screenX + 10 - 40, drawY + 14 - 40, 88, 88, 0, 360);
               } else if (this.frameIndex < 5) {
                  g.setColor(14147233);
                  g.drawArc(this.screenX + 6 - 20, drawY - 10, 56, 56, 0, 360);
                  g.drawArc(this.screenX + 6 - 17, drawY + 10 - 17, 50, 50, 0, 360);
                  g.setColor(15115083);
                  g.drawArc(this.screenX + 6 - 21, drawY - 11, 58, 58, 0, 360);
               } else {
                  g.setColor(14147233);
                  g.drawArc(this.screenX + 6, drawY + 10, 16, 16, 0, 360);
                  g.drawArc(this.screenX + 6 - 5, drawY + 10 - 5, 26, 26, 0, 360);
                  g.setColor(15115083);
                  g.drawArc(this.screenX + 6 - 1, drawY + 10 - 1, 18, 18, 0, 360);
               }

               if (this.direction == -1) {
                  this.screenX += 35;
               }
            }
            break;
         case 1:
         case 3:
            if (this.animationId != 4) {
               break;
            }

            // slashImage is used as two 39 by 41 cells side by side. The clip shows one cell, and
            // odd frames shift the image 39 pixels left to show the second. The window sits 30
            // pixels left of screenX when not facing right, 20 when facing right.
            if (this.direction != 1) {
               g.setClip(this.screenX - 30, drawY - 5, 39, 41);
               if (this.frameIndex % 2 == 0) {
                  g.drawImage(GameCanvas.slashImage, this.screenX - 30, drawY - 5, 0);
                  break;
               }

               g.drawImage(GameCanvas.slashImage, this.screenX - 30 - 39, drawY - 5, 0);
               break;
            }

            g.setClip(this.screenX - 20, drawY - 5, 39, 41);
            if (this.frameIndex % 2 == 0) {
               g.drawImage(GameCanvas.slashImage, this.screenX - 20, drawY - 5, 0);
               break;
            }

            g.drawImage(GameCanvas.slashImage, this.screenX - 20 - 39, drawY - 5, 0);
            break;
         case 2:
         case 9:
            // Draws the slash for all of animation 6, and for animation 7 only in frames 1 and 2.
            if (this.animationId != 6 && (this.animationId != 7 || this.frameIndex <= 0 || this.frameIndex >= 3)) {
               break;
            }

            if (this.direction != 1) {
               g.setClip(this.screenX - 30, drawY - 5, 39, 41);
               if (this.frameIndex % 2 == 0) {
                  g.drawImage(GameCanvas.slashImage, this.screenX - 30, drawY - 5, 0);
                  break;
               }

               g.drawImage(GameCanvas.slashImage, this.screenX - 30 - 39, drawY - 5, 0);
               break;
            }

            g.setClip(this.screenX - 20, drawY - 5, 39, 41);
            if (this.frameIndex % 2 == 0) {
               g.drawImage(GameCanvas.slashImage, this.screenX - 20, drawY - 5, 0);
               break;
            }

            g.drawImage(GameCanvas.slashImage, this.screenX - 20 - 39, drawY - 5, 0);
            break;
         case 7:
         case 8:
            if (this.animationId != 6 && (this.animationId != 7 || this.frameIndex <= 0 || this.frameIndex >= 3)) {
               break;
            }

            // Same cell layout as the other slashes, but when not facing 1 the window sits 40
            // pixels left of screenX instead of 30.
            if (this.direction == 1) {
               g.setClip(this.screenX - 20, drawY - 5, 39, 41);
               if (this.frameIndex % 2 == 0) {
                  g.drawImage(GameCanvas.slashImage, this.screenX - 20, drawY - 5, 0);
                  break;
               }

               g.drawImage(GameCanvas.slashImage, this.screenX - 20 - 39, drawY - 5, 0);
               break;
            }

            g.setClip(this.screenX - 40, drawY - 5, 39, 41);
            if (this.frameIndex % 2 == 0) {
               g.drawImage(GameCanvas.slashImage, this.screenX - 40, drawY - 5, 0);
               break;
            }

            g.drawImage(GameCanvas.slashImage, this.screenX - 40 - 39, drawY - 5, 0);
            break;
         default:
            break;
         }

         // Adds back half the body width in the facing direction; e.g. screenX 86, bodyWidth 28
         // and direction 1 give 100.
         this.hitX = this.screenX + (this.direction == 1 ? this.bodyWidth >> 1 : -(this.bodyWidth >> 1));
      }
   }

   /**
    * viewY counts vertical travel against minY and maxY, and viewX counts horizontal
    * travel against minX and maxX. Counters move by step while applyStep moves the position by
    * stepSize, so they agree only while step equals stepSize. Horizontal moves are doubled; any
    * dir outside 1 to 4 does nothing.
    */
   public void move(int dir, int minX, int minY, int maxX, int maxY, int step) {
      switch(dir) {
      case 1:
         // Case 1 grows posY; e.g. maxY 200, step 2 and bodyHeight 46 allow it only while viewY is
         // below 150.
         if (this.viewY < maxY - 2 * step - this.bodyHeight) {
            this.viewY += step;
            this.applyStep(dir);
         }
         break;
      case 2:
         if (this.viewY > minY + step) {
            this.viewY -= step;
            this.applyStep(dir);
         }
         break;
      case 3:
         // e.g. maxX 176, step 2 and bodyWidth 28 allow moving while viewX is below 142, adding 4
         // each time.
         if (this.viewX < maxX - 3 * step - this.bodyWidth) {
            this.viewX += 2 * step;
            this.applyStep(dir);
         }
         break;
      case 4:
         if (this.viewX > minX + 2 * step) {
            this.viewX -= 2 * step;
            this.applyStep(dir);
         }
      }

   }

   /**
    * Moves without any bound check: 1 adds stepSize to posY, 2 subtracts it, 3 and 4 move posX by
    * twice stepSize.
    */
   public void applyStep(int dir) {
      switch(dir) {
      case 1:
         this.posY += this.stepSize;
         break;
      case 2:
         this.posY -= this.stepSize;
         break;
      case 3:
         this.posX += 2 * this.stepSize;
         break;
      case 4:
         this.posX -= 2 * this.stepSize;
      }

   }

   /**
    * Edges are inclusive and the box is relative to posX and posY. collisionBoxOffsetX already
    * includes the half-width shift from the constructor.
    */
   public boolean isInCollisionBox(int px, int py) {
      return px >= this.posX + this.collisionBoxOffsetX && py >= this.posY + this.collisionBoxOffsetY && px <= this.posX + this.collisionBoxOffsetX + this.collisionBoxWidth && py <= this.posY + this.collisionBoxOffsetY + this.collisionBoxHeight;
   }

   /**
    * Unlike isInCollisionBox, this box starts at posX and posY as its top-left corner with no
    * centring; edges are inclusive.
    */
   public boolean containsPoint(int px, int py) {
      return px >= this.posX && py >= this.posY && px <= this.posX + this.bodyWidth && py <= this.posY + this.bodyHeight;
   }

   /**
    * Only values 1 to 4 are stored; any other dir leaves moveDirection unchanged.
    */
   public void setMoveDirection(int dir) {
      switch(dir) {
      case 1:
         this.moveDirection = 1;
         break;
      case 2:
         this.moveDirection = 2;
         break;
      case 3:
         this.moveDirection = 3;
         break;
      case 4:
         this.moveDirection = 4;
      }

   }

   /**
    * Sets the opposite of the given dir, not of the current moveDirection: 1 and 2 swap, as do 3
    * and 4.
    */
   public void reverseMove(int dir) {
      switch(dir) {
      case 1:
         this.setMoveDirection(2);
         break;
      case 2:
         this.setMoveDirection(1);
         break;
      case 3:
         this.setMoveDirection(4);
         break;
      case 4:
         this.setMoveDirection(3);
      }

   }
}

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the game as a Runnable. The world state, meaning actors, player, camera and
 * effects, lives in static fields, so every instance of this class shares it.
 */
public class GameCanvas extends Canvas implements Runnable
{
    private int[] bonusTimers;
    private byte dir;
    public static boolean soundOn;
    public static boolean soundOn2;
    public static Image logoImage2;
    public static Image titleImage;
    private Image frameImage;
    private Image backgroundImage3;
    private Image[] frameImages;
    private Image cursorImage;
    private Image iconImage;
    private int blinkTimer;
    private int stage;
    private RecordStore recordStore;
    private int coins;
    private boolean isVictory;
    public boolean enteringName;
    private int[][] highScoreData = new int[3][5];
    private static boolean initialized;
    public static Image mapBuffer;
    public static Image logoImage;
    public static String labels[];
    public static String aboutTexts[];
    public static final byte indexTable[] = {
        0, 1, 2, 3, 4, 5, 6
    };
    public boolean vibrateOn;
    public boolean gameOver;
    private byte facing;
    /**
     * Font.getFont(64, 0, 8) asks for the proportional face, plain style, small size.
     */
    public static final Font smallFont2 = Font.getFont(64, 0, 8);
    /**
     * One generator shared by all instances.
     */
    public static Random random = new Random();
    public static Image backgroundImage;
    public static Actor player;
    public static int actorCount;
    /**
     * Fixed pool of 30 actor slots. actorCount marks how many are in use and must not exceed 30.
     */
    public static Actor actors[] = new Actor[30];
    /**
     * cameraX and cameraY are added to each actor's posX and posY to place its hit boxes.
     */
    public static int cameraX;
    public static int cameraY;
    public static int focusIndex;
    public static int frameCounter;
    /**
     * Starts as four nulls. Slot 2 must be filled before a type 7, 8 or 9 enemy can be defeated,
     * since its kind is passed to finishLevel.
     */
    public static Effect effects2[] = new Effect[4];
    /**
     * A byte, so repeated increments wrap from 127 to -128.
     */
    public byte comboCount;
    public int aimOffset;
    /**
     * aimBaseX, aimBaseY and aimOffset place the aimed-shot box used while aiming with aimMode 1.
     * They are taken without camera offset.
     */
    public int aimBaseX = 0;
    public int aimBaseY = 0;
    public boolean aiming;
    public boolean bossDefeated;
    public int aimMode = 0;
    public boolean barLeftActive;
    /**
     * hitOffsetX, hitOffsetY and flashTimer place the box that hits the player once bossDefeated
     * is set. They are taken without camera offset.
     */
    public int hitOffsetX = 0;
    public int hitOffsetY = 0;
    public int flashTimer;

    /**
     * Resolves one actor's hits for the current frame, chosen by actor.type. Type 0 tests the
     * player's attack against every other slot. Types 1, 2, 3, 7, 8 and 9 test that actor's attack
     * against the player. Damage comes off originY on every frame the boxes overlap. The reaction
     * animation, score, hitStun and sound are applied only on the frame the reaction starts,
     * because each is guarded by the target not already playing that animation.
     */
    private void checkCollisions(Actor actor)
    {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int centerX = 0;
        int centerY = 0;
        switch(actor.type)
        {
        case 0:
            {
                int hits = 0;
                // The player's current attack is tested against every visible enemy
                for(int slot = 1; slot < actorCount; slot++)
                {
                    // Actors whose originY is already zero or below are skipped, so a defeated
                    // target takes no further hits and its defeat handling runs only once. Slot 0
                    // is never tested. actorCount must stay at or below 30, the length of actors,
                    // or the scan throws ArrayIndexOutOfBoundsException.
                    if(isActorOnScreen(actors[slot]) && actors[slot].originY > 0 && actors[slot].visible)
                    {
                        // Branch order decides which attack is tested. Animation 5 hits here only
                        // while frameIndex is below 3. Animations 4 and 6 use the last block.
                        // Everything else, including animation 5 from frame 3 on, goes to the
                        // nested checks, where only animations 3, 15, 10, 13 or an active aim can
                        // hit.
                        if(player.animationId == 5 && player.frameIndex < 3)
                        {
                            int attackX = cameraX + player.posX + player.yOffset;
                            int attackY = cameraY + player.posY + player.hitboxHeight;
                            int targetLine = actors[slot].posY + actors[slot].bodyHeight;
                            int attackerLine = player.posY + player.bodyHeight;
                            int targetX = cameraX + actors[slot].posX + actors[slot].offsetY;
                            int targetY = cameraY + actors[slot].posY + actors[slot].cooldown;
                            // Type 9 targets have their ground line and box moved 25 pixels down
                            // before the tests. Every attack branch below repeats the same shift.
                            if(actors[slot].type == 9)
                            {
                                targetLine = actors[slot].posY + actors[slot].bodyHeight + 25;
                                targetY = cameraY + actors[slot].posY + actors[slot].cooldown + 25;
                            }
                            // Three tests must all pass. First, the ground lines must be within 6
                            // pixels: lines of 120 and 126 pass, 120 and 127 do not. Second, the
                            // target must be on the side the player faces. Third, the two boxes
                            // must overlap. A direction of 0 passes neither facing test, so it
                            // lands no hit.
                            if(Math.abs(attackerLine - targetLine) < 7
                                    && (player.direction < 0 && player.screenX > actors[slot].screenX || player.direction > 0 && player.screenX < actors[slot].screenX)
                                    && intersects(targetX, targetY, actors[slot].bodyBoxTop, actors[slot].bodyBoxBottom, attackX, attackY, player.spriteHeight, player.hitboxWidth))
                            {
                                if(actor.weight - actors[slot].knockback < 0)
                                {
                                    // The unsigned shift clears the sign bit, so roll always falls
                                    // in 10..19. A shifted value of 1234567 gives 7 + 10 = 17.
                                    int roll = (random.nextInt() >>> 1) % 10 + 10;
                                }
                                // barLeftActive doubles this attack's damage to 2 per overlapping
                                // frame. The other attacks ignore it.
                                if(barLeftActive)
                                {
                                    actors[slot].originY -= 2;
                                } else
                                {
                                    actors[slot].originY--;
                                }
                                if(player.animationId == 5)
                                {
                                    if(actors[slot].originY > 0)
                                    {
                                        // Animation 3 is the reaction while originY stays above
                                        // zero, and 4 once it reaches zero or below. The guard
                                        // keeps the animation from restarting, and the score from
                                        // being added again, while the boxes keep overlapping.
                                        if(actors[slot].animationId != 3)
                                        {
                                            actors[slot].setAnimation(3);
                                            comboCount++;
                                            // hitStun grows only while player.gravity is 3 or
                                            // less.
                                            if(player.gravity <= 3)
                                                player.hitStun++;
                                            focusIndex = actors[slot].index;
                                            // Each new reaction adds 100 to player.comboCount on
                                            // this path and 150 on the other path. The struck
                                            // actor's index becomes focusIndex, so the last target
                                            // hit is the one recorded.
                                            player.comboCount += 100;
                                            if(player.animationId != 6)
                                                playTrack(2);
                                        }
                                    } else
                                    {
                                        if(actors[slot].animationId != 4)
                                        {
                                            actors[slot].setAnimation(4);
                                            if(player.gravity <= 3)
                                                player.hitStun++;
                                            focusIndex = actors[slot].index;
                                            player.comboCount += 100;
                                            playTrack(2);
                                            // facingLocked is cleared only when the defeat
                                            // reaction starts.
                                            actors[slot].facingLocked = false;
                                        }
                                        // Defeating a type 7, 8 or 9 target ends the level.
                                        // effects2[2] must already hold an Effect here, because
                                        // the array starts as nulls and reading kind from a null
                                        // slot throws NullPointerException.
                                        if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                            finishLevel(effects2[2].kind, actors[slot].type);
                                    }
                                } else if(actors[slot].originY > 0)
                                {
                                    if(actors[slot].animationId != 3)
                                    {
                                        actors[slot].setAnimation(3);
                                        if(player.gravity <= 3)
                                            player.hitStun++;
                                        focusIndex = actors[slot].index;
                                        player.comboCount += 150;
                                        playTrack(3);
                                    }
                                } else
                                {
                                    if(actors[slot].animationId != 4)
                                    {
                                        actors[slot].setAnimation(4);
                                        if(player.gravity <= 3)
                                            player.hitStun++;
                                        focusIndex = actors[slot].index;
                                        player.comboCount += 150;
                                        actors[slot].facingLocked = false;
                                        playTrack(3);
                                    }
                                    if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                        finishLevel(effects2[2].kind, actors[slot].type);
                                }
                                int hit = 1;
                                // soundOn2 and isActive are set on every overlapping frame, not
                                // only when a reaction starts.
                                soundOn2 = true;
                                actors[slot].isActive = true;
                            }
                        } else if(player.animationId != 4 && player.animationId != 6)
                        {
                            if(player.animationId != 3 && player.animationId != 15)
                            {
                                // Animation 10 hits only on frames 3 to 6. Its box starts 30
                                // pixels further left, its two size arguments grow by 60 and 10,
                                // and the ground-line tolerance widens to 16 pixels.
                                if(player.animationId == 10 && player.frameIndex > 2 && player.frameIndex < 7)
                                {
                                    int attackX = (cameraX + player.posX + player.yOffset) - 30;
                                    int attackY = cameraY + player.posY + player.hitboxHeight;
                                    int targetLine = actors[slot].posY + actors[slot].bodyHeight;
                                    int attackerLine = player.posY + player.bodyHeight;
                                    int targetX = cameraX + actors[slot].posX + actors[slot].offsetY;
                                    int targetY = cameraY + actors[slot].posY + actors[slot].cooldown;
                                    if(actors[slot].type == 9)
                                    {
                                        targetLine = actors[slot].posY + actors[slot].bodyHeight + 25;
                                        targetY = cameraY + actors[slot].posY + actors[slot].cooldown + 25;
                                    }
                                    if(Math.abs(attackerLine - targetLine) < 17
                                            && (player.direction < 0 && player.screenX > actors[slot].screenX || player.direction > 0 && player.screenX < actors[slot].screenX)
                                            && intersects(targetX, targetY, actors[slot].bodyBoxTop, actors[slot].bodyBoxBottom, attackX, attackY, player.spriteHeight + 60, player.hitboxWidth + 10))
                                    {
                                        if(actor.weight - actors[slot].knockback < 0)
                                        {
                                            int roll = (random.nextInt() >>> 1) % 10 + 10;
                                        }
                                        // This attack takes 4 from originY per overlapping frame,
                                        // whatever barLeftActive holds.
                                        actors[slot].originY -= 4;
                                        if(player.animationId == 5)
                                        {
                                            if(actors[slot].originY > 0)
                                            {
                                                if(actors[slot].animationId != 3)
                                                {
                                                    actors[slot].setAnimation(3);
                                                    comboCount++;
                                                    if(player.gravity <= 3)
                                                        player.hitStun++;
                                                    focusIndex = actors[slot].index;
                                                    player.comboCount += 100;
                                                    if(player.animationId != 6)
                                                        playTrack(2);
                                                }
                                            } else
                                            {
                                                if(actors[slot].animationId != 4)
                                                {
                                                    actors[slot].setAnimation(4);
                                                    if(player.gravity <= 3)
                                                        player.hitStun++;
                                                    focusIndex = actors[slot].index;
                                                    player.comboCount += 100;
                                                    playTrack(2);
                                                    actors[slot].facingLocked = false;
                                                }
                                                if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                    finishLevel(effects2[2].kind, actors[slot].type);
                                            }
                                        } else if(actors[slot].originY > 0)
                                        {
                                            if(actors[slot].animationId != 3)
                                            {
                                                actors[slot].setAnimation(3);
                                                if(player.gravity <= 3)
                                                    player.hitStun++;
                                                focusIndex = actors[slot].index;
                                                player.comboCount += 150;
                                                playTrack(3);
                                            }
                                        } else
                                        {
                                            if(actors[slot].animationId != 4)
                                            {
                                                actors[slot].setAnimation(4);
                                                if(player.gravity <= 3)
                                                    player.hitStun++;
                                                focusIndex = actors[slot].index;
                                                player.comboCount += 150;
                                                actors[slot].facingLocked = false;
                                                playTrack(3);
                                            }
                                            if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                finishLevel(effects2[2].kind, actors[slot].type);
                                        }
                                        int hit = 1;
                                        soundOn2 = true;
                                        actors[slot].isActive = true;
                                    }
                                } else if(player.animationId == 13)
                                {
                                    // Animation 13 hits on every frame and has no facing test, so
                                    // targets on either side are struck. It uses the same enlarged
                                    // box as animation 10, a ground-line tolerance of 19 pixels,
                                    // and 8 damage per overlapping frame.
                                    int attackX = (cameraX + player.posX + player.yOffset) - 30;
                                    int attackY = cameraY + player.posY + player.hitboxHeight;
                                    int targetLine = actors[slot].posY + actors[slot].bodyHeight;
                                    int attackerLine = player.posY + player.bodyHeight;
                                    int targetX = cameraX + actors[slot].posX + actors[slot].offsetY;
                                    int targetY = cameraY + actors[slot].posY + actors[slot].cooldown;
                                    if(actors[slot].type == 9)
                                    {
                                        targetLine = actors[slot].posY + actors[slot].bodyHeight + 25;
                                        targetY = cameraY + actors[slot].posY + actors[slot].cooldown + 25;
                                    }
                                    if(Math.abs(attackerLine - targetLine) < 20
                                            && intersects(targetX, targetY, actors[slot].bodyBoxTop, actors[slot].bodyBoxBottom, attackX, attackY, player.spriteHeight + 60, player.hitboxWidth + 10))
                                    {
                                        if(actor.weight - actors[slot].knockback < 0)
                                        {
                                            int roll = (random.nextInt() >>> 1) % 10 + 10;
                                        }
                                        actors[slot].originY -= 8;
                                        if(player.animationId == 5)
                                        {
                                            if(actors[slot].originY > 0)
                                            {
                                                if(actors[slot].animationId != 3)
                                                {
                                                    actors[slot].setAnimation(3);
                                                    comboCount++;
                                                    if(player.gravity <= 3)
                                                        player.hitStun++;
                                                    focusIndex = actors[slot].index;
                                                    player.comboCount += 100;
                                                    if(player.animationId != 6)
                                                        playTrack(2);
                                                }
                                            } else
                                            {
                                                if(actors[slot].animationId != 4)
                                                {
                                                    actors[slot].setAnimation(4);
                                                    if(player.gravity <= 3)
                                                        player.hitStun++;
                                                    focusIndex = actors[slot].index;
                                                    player.comboCount += 100;
                                                    playTrack(2);
                                                    actors[slot].facingLocked = false;
                                                }
                                                if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                    finishLevel(effects2[2].kind, actors[slot].type);
                                            }
                                        } else if(actors[slot].originY > 0)
                                        {
                                            if(actors[slot].animationId != 3)
                                            {
                                                actors[slot].setAnimation(3);
                                                if(player.gravity <= 3)
                                                    player.hitStun++;
                                                focusIndex = actors[slot].index;
                                                player.comboCount += 150;
                                                playTrack(3);
                                            }
                                        } else
                                        {
                                            if(actors[slot].animationId != 4)
                                            {
                                                actors[slot].setAnimation(4);
                                                if(player.gravity <= 3)
                                                    player.hitStun++;
                                                focusIndex = actors[slot].index;
                                                player.comboCount += 150;
                                                actors[slot].facingLocked = false;
                                                playTrack(3);
                                            }
                                            if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                finishLevel(effects2[2].kind, actors[slot].type);
                                        }
                                        int hit = 1;
                                        soundOn2 = true;
                                        actors[slot].isActive = true;
                                    }
                                } else if(aiming && aimMode == 1)
                                {
                                    // Aimed shot: the hit box sits in front of the aim point
                                    if(player.direction > 0)
                                    {
                                        // Facing right, the box starts 28 + aimOffset past
                                        // aimBaseX. Facing left, it starts 38 + aimOffset before
                                        // it. With aimBaseX 100 and aimOffset 12 that gives 140 or
                                        // 50. aimBaseX and aimBaseY get no camera offset, so they
                                        // must already be in the same camera-adjusted space as
                                        // targetX and targetY.
                                        int attackX = aimBaseX + 28 + aimOffset;
                                        int attackY = aimBaseY;
                                        int targetLine = actors[slot].posY + actors[slot].bodyHeight;
                                        int attackerLine = player.posY + player.bodyHeight;
                                        int targetX = cameraX + actors[slot].posX + actors[slot].offsetY;
                                        int targetY = cameraY + actors[slot].posY + actors[slot].cooldown;
                                        if(actors[slot].type == 9)
                                        {
                                            targetLine = actors[slot].posY + actors[slot].bodyHeight + 25;
                                            targetY = cameraY + actors[slot].posY + actors[slot].cooldown + 25;
                                        }
                                        // Aimed shots use fixed box sizes of 28 and 43 and a
                                        // ground-line tolerance of 9 pixels. There is no facing
                                        // test, because the box is already placed on the facing
                                        // side. Damage is 2 per overlapping frame.
                                        if(Math.abs(attackerLine - targetLine) < 10
                                                && intersects(targetX, targetY, actors[slot].bodyBoxTop, actors[slot].bodyBoxBottom, attackX, attackY, 28, 43))
                                        {
                                            if(actor.weight - actors[slot].knockback < 0)
                                            {
                                                int roll = (random.nextInt() >>> 1) % 10 + 10;
                                            }
                                            actors[slot].originY -= 2;
                                            if(player.animationId == 5)
                                            {
                                                if(actors[slot].originY > 0)
                                                {
                                                    if(actors[slot].animationId != 3)
                                                    {
                                                        actors[slot].setAnimation(3);
                                                        comboCount++;
                                                        if(player.gravity <= 3)
                                                            player.hitStun++;
                                                        focusIndex = actors[slot].index;
                                                        player.comboCount += 100;
                                                        if(player.animationId != 6)
                                                            playTrack(2);
                                                    }
                                                } else
                                                {
                                                    if(actors[slot].animationId != 4)
                                                    {
                                                        actors[slot].setAnimation(4);
                                                        if(player.gravity <= 3)
                                                            player.hitStun++;
                                                        focusIndex = actors[slot].index;
                                                        player.comboCount += 100;
                                                        playTrack(2);
                                                        actors[slot].facingLocked = false;
                                                    }
                                                    if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                        finishLevel(effects2[2].kind, actors[slot].type);
                                                }
                                            } else if(actors[slot].originY > 0)
                                            {
                                                if(actors[slot].animationId != 3)
                                                {
                                                    actors[slot].setAnimation(3);
                                                    if(player.gravity <= 3)
                                                        player.hitStun++;
                                                    focusIndex = actors[slot].index;
                                                    player.comboCount += 150;
                                                    playTrack(3);
                                                }
                                            } else
                                            {
                                                if(actors[slot].animationId != 4)
                                                {
                                                    actors[slot].setAnimation(4);
                                                    if(player.gravity <= 3)
                                                        player.hitStun++;
                                                    focusIndex = actors[slot].index;
                                                    player.comboCount += 150;
                                                    actors[slot].facingLocked = false;
                                                    playTrack(3);
                                                }
                                                if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                    finishLevel(effects2[2].kind, actors[slot].type);
                                            }
                                            int hit = 1;
                                            soundOn2 = true;
                                            actors[slot].isActive = true;
                                        }
                                    } else
                                    {
                                        // Any direction that isn't positive, including 0, places
                                        // the aimed box on the left.
                                        int attackX = aimBaseX - 28 - aimOffset - 10;
                                        int attackY = aimBaseY;
                                        int targetLine = actors[slot].posY + actors[slot].bodyHeight;
                                        int attackerLine = player.posY + player.bodyHeight;
                                        int targetX = cameraX + actors[slot].posX + actors[slot].offsetY;
                                        int targetY = cameraY + actors[slot].posY + actors[slot].cooldown;
                                        if(actors[slot].type == 9)
                                        {
                                            targetLine = actors[slot].posY + actors[slot].bodyHeight + 25;
                                            targetY = cameraY + actors[slot].posY + actors[slot].cooldown + 25;
                                        }
                                        if(Math.abs(attackerLine - targetLine) < 10
                                                && intersects(targetX, targetY, actors[slot].bodyBoxTop, actors[slot].bodyBoxBottom, attackX, attackY, 28, 43))
                                        {
                                            if(actor.weight - actors[slot].knockback < 0)
                                            {
                                                int roll = (random.nextInt() >>> 1) % 10 + 10;
                                            }
                                            actors[slot].originY -= 2;
                                            if(player.animationId == 5)
                                            {
                                                if(actors[slot].originY > 0)
                                                {
                                                    if(actors[slot].animationId != 3)
                                                    {
                                                        actors[slot].setAnimation(3);
                                                        comboCount++;
                                                        if(player.gravity <= 3)
                                                            player.hitStun++;
                                                        focusIndex = actors[slot].index;
                                                        player.comboCount += 100;
                                                        if(player.animationId != 6)
                                                            playTrack(2);
                                                    }
                                                } else
                                                {
                                                    if(actors[slot].animationId != 4)
                                                    {
                                                        actors[slot].setAnimation(4);
                                                        if(player.gravity <= 3)
                                                            player.hitStun++;
                                                        focusIndex = actors[slot].index;
                                                        player.comboCount += 100;
                                                        playTrack(2);
                                                        actors[slot].facingLocked = false;
                                                    }
                                                    if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                        finishLevel(effects2[2].kind, actors[slot].type);
                                                }
                                            } else if(actors[slot].originY > 0)
                                            {
                                                if(actors[slot].animationId != 3)
                                                {
                                                    actors[slot].setAnimation(3);
                                                    if(player.gravity <= 3)
                                                        player.hitStun++;
                                                    focusIndex = actors[slot].index;
                                                    player.comboCount += 150;
                                                    playTrack(3);
                                                }
                                            } else
                                            {
                                                if(actors[slot].animationId != 4)
                                                {
                                                    actors[slot].setAnimation(4);
                                                    if(player.gravity <= 3)
                                                        player.hitStun++;
                                                    focusIndex = actors[slot].index;
                                                    player.comboCount += 150;
                                                    actors[slot].facingLocked = false;
                                                    playTrack(3);
                                                }
                                                if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                    finishLevel(effects2[2].kind, actors[slot].type);
                                            }
                                            int hit = 1;
                                            soundOn2 = true;
                                            actors[slot].isActive = true;
                                        }
                                    }
                                }
                            } else if(player.frameIndex == 4 || player.frameIndex == 5)
                            {
                                // Reached only for animations 3 and 15, and only on frames 4 and
                                // 5. The box and tolerance match the animation 5 attack.
                                int attackX = cameraX + player.posX + player.yOffset;
                                int attackY = cameraY + player.posY + player.hitboxHeight;
                                int targetLine = actors[slot].posY + actors[slot].bodyHeight;
                                int attackerLine = player.posY + player.bodyHeight;
                                int targetX = cameraX + actors[slot].posX + actors[slot].offsetY;
                                int targetY = cameraY + actors[slot].posY + actors[slot].cooldown;
                                if(actors[slot].type == 9)
                                {
                                    targetLine = actors[slot].posY + actors[slot].bodyHeight + 25;
                                    targetY = cameraY + actors[slot].posY + actors[slot].cooldown + 25;
                                }
                                if(Math.abs(attackerLine - targetLine) < 7
                                        && (player.direction < 0 && player.screenX > actors[slot].screenX || player.direction > 0 && player.screenX < actors[slot].screenX)
                                        && intersects(targetX, targetY, actors[slot].bodyBoxTop, actors[slot].bodyBoxBottom, attackX, attackY, player.spriteHeight, player.hitboxWidth))
                                {
                                    if(actor.weight - actors[slot].knockback < 0)
                                    {
                                        int roll = (random.nextInt() >>> 1) % 10 + 10;
                                    }
                                    // Damage is 2 per overlapping frame. This path never sets
                                    // focusIndex or soundOn2 and plays no track.
                                    actors[slot].originY -= 2;
                                    if(player.animationId != 3 && player.animationId != 15)
                                    {
                                        if(actors[slot].originY > 0)
                                        {
                                            if(actors[slot].animationId != 3)
                                            {
                                                actors[slot].setAnimation(3);
                                                if(player.gravity <= 3)
                                                    player.hitStun++;
                                                player.comboCount += 150;
                                            }
                                        } else
                                        {
                                            if(actors[slot].animationId != 3)
                                            {
                                                actors[slot].setAnimation(3);
                                                if(player.gravity <= 3)
                                                    player.hitStun++;
                                                player.comboCount += 150;
                                                actors[slot].facingLocked = false;
                                            }
                                            if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                                finishLevel(effects2[2].kind, actors[slot].type);
                                        }
                                    } else if(actors[slot].originY > 0)
                                    {
                                        if(actors[slot].animationId != 3)
                                        {
                                            actors[slot].setAnimation(3);
                                            if(player.gravity <= 3)
                                                player.hitStun++;
                                            player.comboCount += 100;
                                        }
                                    } else
                                    {
                                        if(actors[slot].animationId != 4)
                                        {
                                            actors[slot].setAnimation(4);
                                            if(player.gravity <= 3)
                                                player.hitStun++;
                                            player.comboCount += 100;
                                            actors[slot].facingLocked = false;
                                        }
                                        // On this path only a type 7 defeat ends the level.
                                        if(actors[slot].type == 7)
                                            finishLevel(effects2[2].kind, actors[slot].type);
                                    }
                                    int hit = 1;
                                    actors[slot].isActive = true;
                                }
                            }
                        } else
                        {
                            // Animations 4 and 6 land here. The box starts 15 pixels further left,
                            // its first size argument grows by 30, and damage is 1 per overlapping
                            // frame.
                            int attackX = cameraX + player.posX + player.yOffset;
                            int attackY = cameraY + player.posY + player.hitboxHeight;
                            int targetLine = actors[slot].posY + actors[slot].bodyHeight;
                            int attackerLine = player.posY + player.bodyHeight;
                            int targetX = cameraX + actors[slot].posX + actors[slot].offsetY;
                            int targetY = cameraY + actors[slot].posY + actors[slot].cooldown;
                            if(actors[slot].type == 9)
                            {
                                targetLine = actors[slot].posY + actors[slot].bodyHeight + 25;
                                targetY = cameraY + actors[slot].posY + actors[slot].cooldown + 25;
                            }
                            if(Math.abs(attackerLine - targetLine) < 7
                                    && (player.direction < 0 && player.screenX > actors[slot].screenX || player.direction > 0 && player.screenX < actors[slot].screenX)
                                    && intersects(targetX, targetY, actors[slot].bodyBoxTop, actors[slot].bodyBoxBottom, attackX - 15, attackY, player.spriteHeight + 30, player.hitboxWidth))
                            {
                                if(actor.weight - actors[slot].knockback < 0)
                                {
                                    int roll = (random.nextInt() >>> 1) % 10 + 10;
                                }
                                actors[slot].originY--;
                                if(player.animationId == 5)
                                {
                                    if(actors[slot].originY > 0)
                                    {
                                        if(actors[slot].animationId != 3)
                                        {
                                            actors[slot].setAnimation(3);
                                            comboCount++;
                                            if(player.gravity <= 3)
                                                player.hitStun++;
                                            focusIndex = actors[slot].index;
                                            player.comboCount += 100;
                                            if(player.animationId != 6)
                                                playTrack(2);
                                        }
                                    } else
                                    {
                                        if(actors[slot].animationId != 4)
                                        {
                                            actors[slot].setAnimation(4);
                                            if(player.gravity <= 3)
                                                player.hitStun++;
                                            focusIndex = actors[slot].index;
                                            player.comboCount += 100;
                                            playTrack(2);
                                            actors[slot].facingLocked = false;
                                        }
                                        if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                            finishLevel(effects2[2].kind, actors[slot].type);
                                    }
                                } else if(actors[slot].originY > 0)
                                {
                                    if(actors[slot].animationId != 3)
                                    {
                                        actors[slot].setAnimation(3);
                                        if(player.gravity <= 3)
                                            player.hitStun++;
                                        focusIndex = actors[slot].index;
                                        player.comboCount += 150;
                                        playTrack(3);
                                    }
                                } else
                                {
                                    if(actors[slot].animationId != 4)
                                    {
                                        actors[slot].setAnimation(4);
                                        if(player.gravity <= 3)
                                            player.hitStun++;
                                        focusIndex = actors[slot].index;
                                        player.comboCount += 150;
                                        actors[slot].facingLocked = false;
                                        playTrack(3);
                                    }
                                    if(actors[slot].type == 7 || actors[slot].type == 8 || actors[slot].type == 9)
                                        finishLevel(effects2[2].kind, actors[slot].type);
                                }
                                int hit = 1;
                                soundOn2 = true;
                                actors[slot].isActive = true;
                            }
                        }
                    }
                }
                break;
            }

        case 1:
        case 3:
        case 7:
        case 8:
            // Enemy attacks against the player
            if(actor.visible && isActorOnScreen(actor))
            {
                // Melee hits land only from frame 5 of animation 2 on. The facing test needs a
                // margin of a quarter of bodyWidth. With bodyWidth 40 and screenX 100 facing
                // right, the player's screenX must be above 110.
                if(actor.animationId == 2 && actor.frameIndex >= 5)
                {
                    int attackX = cameraX + actor.posX + actor.yOffset;
                    int attackY = cameraY + actor.posY + actor.hitboxHeight;
                    int attackerLine = actor.posY + actor.bodyHeight;
                    int targetLine = player.posY + player.bodyHeight;
                    int targetX = cameraX + player.posX + player.offsetY;
                    int targetY = cameraY + player.posY + player.cooldown;
                    if(Math.abs(targetLine - attackerLine) < 7
                            && (actor.direction < 0 && actor.screenX - (actor.bodyWidth >> 2) > player.screenX || actor.direction > 0 && actor.screenX + (actor.bodyWidth >> 2) < player.screenX)
                            && intersects(targetX, targetY, player.bodyBoxTop, player.bodyBoxBottom, attackX, attackY, actor.spriteHeight, actor.hitboxWidth)
                            && (player.animationId != 10 || player.animationId != 13))
                    {
                        // The reaction is 11 while the player's originY is above zero and 12
                        // otherwise. The guard stops the sound and animation restarting on each
                        // overlapping frame, though originY still drops every frame.
                        if(player.originY > 0)
                        {
                            if(player.animationId != 11)
                            {
                                playTrack(4);
                                player.isActive = true;
                                player.setAnimation(11);
                            }
                        } else if(player.animationId != 12)
                        {
                            playTrack(4);
                            player.isActive = true;
                            player.setAnimation(12);
                        }
                        if(actor.weight - player.knockback < 0)
                        {
                            int roll = (random.nextInt() >>> 1) % 10 + 10;
                        }
                        // The player's reaction above is chosen from originY before this
                        // decrement. A hit that takes originY from 1 to 0 therefore plays 11, not
                        // 12. On enemy targets the decrement comes first, so the lethal hit itself
                        // plays 4.
                        player.originY--;
                        int hit = 1;
                    }
                    // Leaving the switch here means an actor in its melee animation never also
                    // runs the bossDefeated box test in the same frame.
                    break;
                }
                // Once bossDefeated is set, these actor types hit through a box placed from
                // hitOffsetX, hitOffsetY and flashTimer, with no camera offset. It mirrors the
                // aimed shot: 28 + flashTimer to the right, 38 + flashTimer to the left.
                if(bossDefeated)
                {
                    if(actor.direction > 0)
                    {
                        int attackX = hitOffsetX + 28 + flashTimer;
                        int attackY = hitOffsetY;
                        int attackerLine = actor.posY + actor.bodyHeight;
                        int targetLine = player.posY + player.bodyHeight;
                        int targetX = cameraX + player.posX + player.offsetY;
                        int targetY = cameraY + player.posY + player.cooldown;
                        if(Math.abs(targetLine - attackerLine) < 7
                                && (actor.direction < 0 && actor.screenX - (actor.bodyWidth >> 2) > player.screenX || actor.direction > 0 && actor.screenX + (actor.bodyWidth >> 2) < player.screenX)
                                && intersects(targetX, targetY, player.bodyBoxTop, player.bodyBoxBottom, attackX, attackY, actor.spriteHeight, actor.hitboxWidth))
                        {
                            if(player.originY > 0)
                            {
                                if(player.animationId != 11)
                                {
                                    playTrack(4);
                                    player.isActive = true;
                                    player.setAnimation(11);
                                }
                            } else if(player.animationId != 12)
                            {
                                playTrack(4);
                                player.isActive = true;
                                player.setAnimation(12);
                            }
                            if(actor.weight - player.knockback < 0)
                            {
                                int roll = (random.nextInt() >>> 1) % 10 + 10;
                            }
                            player.originY--;
                            int hit = 1;
                        }
                        // The right-facing case leaves the switch here, so the block below runs
                        // only when direction is 0 or negative. With 0 the facing test still
                        // fails.
                        break;
                    }
                    int attackX = hitOffsetX - 28 - flashTimer - 10;
                    int attackY = hitOffsetY;
                    int attackerLine = actor.posY + actor.bodyHeight;
                    int targetLine = player.posY + player.bodyHeight;
                    int targetX = cameraX + player.posX + player.offsetY;
                    int targetY = cameraY + player.posY + player.cooldown;
                    if(Math.abs(targetLine - attackerLine) < 7
                            && (actor.direction < 0 && actor.screenX - (actor.bodyWidth >> 2) > player.screenX || actor.direction > 0 && actor.screenX + (actor.bodyWidth >> 2) < player.screenX)
                            && intersects(targetX, targetY, player.bodyBoxTop, player.bodyBoxBottom, attackX, attackY, actor.spriteHeight, actor.hitboxWidth))
                    {
                        if(player.originY > 0)
                        {
                            if(player.animationId != 11)
                            {
                                playTrack(4);
                                player.isActive = true;
                                player.setAnimation(11);
                            }
                        } else if(player.animationId != 12)
                        {
                            playTrack(4);
                            player.isActive = true;
                            player.setAnimation(12);
                        }
                        if(actor.weight - player.knockback < 0)
                        {
                            int roll = (random.nextInt() >>> 1) % 10 + 10;
                        }
                        player.originY--;
                        int hit = 1;
                    }
                }
            }
            break;

        // Animations 2 to 5 all do damage. The facing margin is half of bodyWidth rather than a
        // quarter, so bodyWidth 40 moves the threshold by 20 pixels.
        case 2:
            {
                int attackX = cameraX + actor.posX + actor.yOffset;
                int attackY = cameraY + actor.posY + actor.hitboxHeight;
                int depth = 0;
                if(actor.visible && isActorOnScreen(actor) && (actor.animationId == 2 || actor.animationId == 3 || actor.animationId == 4 || actor.animationId == 5))
                {
                    int attackerLine = actor.posY + actor.bodyHeight;
                    int targetLine = player.posY + player.bodyHeight;
                    int targetX = cameraX + player.posX + player.offsetY;
                    int targetY = cameraY + player.posY + player.cooldown;
                    if(Math.abs(targetLine - attackerLine) < 7
                            && (actor.direction < 0 && actor.screenX - (actor.bodyWidth >> 1) > player.screenX || actor.direction > 0 && actor.screenX + (actor.bodyWidth >> 1) < player.screenX)
                            && intersects(targetX, targetY, player.bodyBoxTop, player.bodyBoxBottom, attackX, attackY, actor.spriteHeight, actor.hitboxWidth))
                    {
                        // While the player's originY is above zero, only animations 2 and 3 start
                        // reaction 13. Hits from animations 4 and 5 still lower originY but start
                        // no reaction. Reaction 14 covers zero or below.
                        if(player.originY > 0)
                        {
                            if(actor.animationId == 2)
                            {
                                if(player.animationId != 13)
                                {
                                    playTrack(4);
                                    player.isActive = true;
                                    player.setAnimation(13);
                                }
                            } else if(actor.animationId == 3 && player.animationId != 13)
                            {
                                playTrack(4);
                                player.isActive = true;
                                player.setAnimation(13);
                            }
                        } else if(player.animationId != 14)
                        {
                            playTrack(4);
                            player.isActive = true;
                            player.setAnimation(14);
                        }
                        if(actor.weight - player.knockback < 0)
                        {
                            int roll = (random.nextInt() >>> 1) % 10 + 10;
                        }
                        player.originY--;
                        int hit = 1;
                    }
                }
                break;
            }

        // Type 9 attacks only during animation 1. Its box sits 50 pixels left and 40 down from the
        // usual origin, and its ground line is 30 lower. The ground-line tolerance is 9 pixels and
        // the first size argument grows by 50.
        case 9:
            if(actor.visible && isActorOnScreen(actor) && actor.animationId == 1)
            {
                int attackX = (cameraX + actor.posX + actor.yOffset) - 50;
                int attackY = cameraY + actor.posY + actor.hitboxHeight + 40;
                int attackerLine = actor.posY + actor.bodyHeight + 30;
                int targetLine = player.posY + player.bodyHeight;
                int targetX = cameraX + player.posX + player.offsetY;
                int targetY = cameraY + player.posY + player.cooldown;
                if(Math.abs(targetLine - attackerLine) < 10
                        && (actor.direction < 0 && actor.screenX - (actor.bodyWidth >> 2) > player.screenX || actor.direction > 0 && actor.screenX + (actor.bodyWidth >> 2) < player.screenX)
                        && intersects(targetX, targetY, player.bodyBoxTop, player.bodyBoxBottom, attackX, attackY, actor.spriteHeight + 50, actor.hitboxWidth)
                        && (player.animationId != 10 || player.animationId != 13))
                {
                    if(player.originY > 0)
                    {
                        if(player.animationId != 11)
                        {
                            playTrack(4);
                            player.isActive = true;
                            player.setAnimation(11);
                        }
                    } else if(player.animationId != 12)
                    {
                        playTrack(4);
                        player.isActive = true;
                        player.setAnimation(12);
                    }
                    if(actor.weight - player.knockback < 0)
                    {
                        int roll = (random.nextInt() >>> 1) % 10 + 10;
                    }
                    player.originY--;
                    int hit = 1;
                }
            }
            break;

        // Other actor types have no attack handled here.
        default:
            break;
        }
    }
}

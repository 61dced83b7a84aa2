/*
 * Checks the basics of play in the first stage: loading, walking with the camera and walls,
 * attacks and score, the costs of the skill and special, the clip left after drawing an ice slide
 * facing left, and double taps made by key releases. Real key presses are mixed with direct calls
 * and field writes on the canvas.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PlayTest {
    @AfterEach
    void stop() {
        Emu.stop();
    }

    @Test
    void newGameLoadsTheStageAndEntersPlay() {
        GameCanvas c = Emu.newGame();
        assertEquals(6, GameCanvas.gameState);
        assertEquals("卡特镇", GameCanvas.levelName);
        assertEquals(44, c.mapColumns);
        assertNotNull(c.collisionMap);
        // Slot 0 is the hero; the script adds seven more.
        assertEquals(8, GameCanvas.actorCount, "the hero and seven script actors");
        assertEquals(0, GameCanvas.variables[2].value, "var.s ran and start.s chose layout 0");
        assertTrue(GameCanvas.actors[1].visible && !GameCanvas.actors[3].visible, "the wave starts with slots 1-2");
    }

    @Test
    void walkingMovesTheHeroScrollsTheCameraAndWallsStopIt() {
        Emu.newGame();
        Actor hero = GameCanvas.player;
        int x = hero.posX;
        // 1.5 seconds of RIGHT takes the hero past the screen centre, and cameraX goes negative as
        // it follows.
        Emu.hold("RIGHT", 1500);
        assertTrue(hero.posX > x, "walked right");
        assertTrue(GameCanvas.cameraX < 0, "the camera followed past the centre");
        // The first hold takes the hero above y 96, where the start script left him. The second
        // makes sure he has reached the wall: his feet are posY plus collisionBoxOffsetX, and wall
        // rows 0-3 of 16 pixels stop them at 64.
        Emu.hold("UP", 3000);
        assertTrue(hero.posY < 96, "walked up");
        Emu.hold("UP", 1500);
        assertEquals(4 * 16, hero.posY + hero.collisionBoxOffsetX, "the wall rows 0-3 stop the hero's feet");
        // The hero faces right at this point, so a single LEFT only turns him to -1, and the held
        // press after it walks.
        Emu.press("LEFT");
        assertEquals(-1, hero.direction, "a first press turns");
        int x2 = hero.posX;
        Emu.hold("LEFT", 800);
        assertTrue(hero.posX < x2, "a held press walks");
    }

    @Test
    void attacksLowerTheTargetsBarAndRaiseTheScore() {
        Emu.newGame();
        Actor enemy = GameCanvas.actors[1];
        int hp = enemy.health;
        // The loop waits until the enemy is within 50 pixels, then attacks up to four times and
        // stops at the first drop in health.
        Emu.waitFor(() -> enemy.posX - GameCanvas.player.posX < 50, 8000);
        for (int i = 0; i < 4 && enemy.health == hp; i++) {
            Emu.press("SELECT");
        }
        assertTrue(enemy.health < hp, "the enemy's bar went down");
        assertTrue(GameCanvas.player.score > 0, "the score went up");
        assertEquals(enemy.index, GameCanvas.focusIndex, "the HUD shows the last target");
    }

    @Test
    void skillNeedsAFullMagicBarAndEmptiesIt() {
        Emu.newGame();
        Actor hero = GameCanvas.player;
        // The hero starts with a full magic bar, so the first 0 casts the skill and empties it.
        // The second 0, after he is idle again, must not start animation 10.
        Emu.press("0");
        assertEquals(0, hero.magic, "the skill emptied the magic bar");
        Emu.waitFor(() -> hero.animationId == 0, 3000);
        Emu.press("0");
        assertNotEquals(10, hero.animationId, "no skill without a full bar");
        int charges = hero.specialCharges;
        Emu.press("*");
        assertEquals(charges - 1, hero.specialCharges, "the special uses one charge");
        assertTrue(Emu.canvas().iceSlideActive, "and casts the ice slide");
    }

    @Test
    void theIceSlidesFacingLeftLeaveTheClipOpen() {
        GameCanvas c = Emu.newGame();
        Emu.press("LEFT");
        Emu.press("*");
        assertTrue(c.iceSlideActive);
        // Any Graphics works here; after each direct draw the clip must still be the full 176
        // wide.
        Graphics g = Image.createImage(176, 204).getGraphics();
        c.drawIceSlide(g, 1);
        assertEquals(176, g.getClipWidth(), "the hero's slide");
        // Turning boss slot 7 left makes drawBossIce take its left-facing case.
        GameCanvas.actors[7].direction = -1;
        c.drawBossIce(g);
        assertEquals(176, g.getClipWidth(), "the boss's slide");
    }

    @Test
    void twoReleasesOfOneSideMakeADoubleTapAndOfTwoSidesDoNot() {
        GameCanvas c = Emu.newGame();
        // By the messages, -5 is a right release and -2 a left one. Releases of different sides in
        // a row set neither flag, and two left releases set doubleTapLeft.
        c.keyReleased(-5);
        c.keyReleased(-2);
        assertFalse(c.doubleTapLeft || c.doubleTapRight, "right, then left");
        c.keyReleased(-2);
        assertTrue(c.doubleTapLeft, "left twice");
    }
}

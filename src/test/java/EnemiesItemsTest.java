/*
 * Checks enemies and items in the first area: an enemy walks to the hero and hurts him, felled
 * wave actors reveal the next slots, the wave's end loads the boss layout, and a dropped item is
 * collected by attacking it and then used from the bag.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EnemiesItemsTest {
    @AfterEach
    void stop() {
        Emu.stop();
    }

    @Test
    void anEnemyApproachesAndHitsTheHero() {
        Emu.newGame();
        Actor hero = GameCanvas.player;
        Actor enemy = GameCanvas.actors[1];
        // The starting x is kept so a smaller posX later shows the enemy walked left toward the
        // hero.
        int x = enemy.posX;
        assertTrue(Emu.waitFor(() -> hero.health < hero.maxHealth, 20000), "the hero was hit");
        assertTrue(enemy.posX < x, "the enemy walked to the hero");
    }

    @Test
    void theWaveRevealsItsNextActorsAndItsEndWalksOnToTheNextScript() {
        Emu.newGame();
        assertFalse(GameCanvas.actors[3].visible);
        Emu.fell(1);
        Emu.fell(2);
        // Felling slots 1 and 2 reveals slots 3 and 4, but slot 5 stays hidden.
        assertTrue(GameCanvas.actors[3].visible && GameCanvas.actors[4].visible, "slot 2 reveals 3 and 4");
        assertFalse(GameCanvas.actors[5].visible);
        // Slot 1's drop is the first effect, kind 13; the same 13 is the item id found in the bag
        // below.
        assertEquals(13, GameCanvas.effects[0].kind, "slot 1 dropped its item");
        Emu.clearWave();
        assertEquals(1, GameCanvas.variables[2].value, "the exit's event script b1.s chose the boss layout");
        assertEquals(7, GameCanvas.actors[7].type);
    }

    @Test
    void aDroppedItemIsCollectedByAttackingAndUsedFromTheBag() {
        GameCanvas c = Emu.newGame();
        Actor hero = GameCanvas.player;
        Emu.fell(1);
        Effect2 item = GameCanvas.effects[0];
        // Setup: the hero stands 8 pixels left of and 30 above the item's first particle, so a
        // SELECT attack reaches it.
        hero.posX = item.parts[0].x - 8;
        hero.posY = item.parts[0].y - 30;
        Emu.press("SELECT");
        assertEquals(13, GameCanvas.bagItems[0][0]);
        assertEquals(1, GameCanvas.bagItems[0][1], "the red potion went to the bag");
        // 40 health plus the potion's 50 gives the expected 90.
        hero.health = 40;
        Emu.press("#");
        assertTrue(Emu.waitState(116, 2000), "# opens the bag");
        Emu.press("SOFT2");
        assertTrue(Emu.waitState(6, 2000));
        assertEquals(90, hero.health, "the potion restored 50");
        assertEquals(0, GameCanvas.bagItems[0][1]);
    }
}

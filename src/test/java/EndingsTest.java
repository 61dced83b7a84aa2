/*
 * Drives three ways a run ends in the emulator: the hero dies into name entry and the score
 * survives a restart, a boss clears a stage into the next one, and the last boss leads to the
 * credits and name entry. Each test uses Emu's key presses and waits on GameCanvas.gameState. It
 * skips long play by writing fields such as score and health straight into the game.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EndingsTest {
    /**
     * JUnit runs this after failed tests too, so a failing assertion still leaves no MIDlet
     * running for the next test.
     */
    @AfterEach
    void stop() {
        Emu.stop();
    }

    @Test
    void deathLeadsToNameEntryWhoseScoreIsStillThereAfterARestart() {
        // The record files are deleted so the table holds its starting scores; there 350 ranks
        // third and pushes 300 from index 2 to index 3.
        Emu.wipeRecords();
        Emu.newGame();
        Actor hero = GameCanvas.player;
        hero.score = 350;
        // One point of health lets the wave's next hit fell the hero without any play.
        hero.health = 1;
        assertTrue(Emu.waitState(13, 30000), "the hero fell: the closing grid");
        assertTrue(Emu.waitState(40, 5000), "a placing score leads to name entry");
        GameCanvas c = Emu.canvas();
        assertTrue(c.enteringName);
        assertEquals(2, c.entryIndex, "350 ranks third");
        // Traced against the asserts below: two RIGHT presses turn letter 0 into C (2); SOFT2
        // moves on and leaves the next letter at A (0); LEFT wraps that letter from 0 to Z (25);
        // SOFT2 and SOFT1 finish the entry and return to the menu.
        Emu.press("RIGHT");
        Emu.press("RIGHT");
        Emu.press("SOFT2");
        Emu.press("SOFT2");
        Emu.press("LEFT");
        Emu.press("SOFT2");
        Emu.press("SOFT1");
        assertTrue(Emu.waitState(2, 2000));
        Emu.stop();

        // The restart reads the scores back from the file-backed record store that Emu starts
        // with.
        Emu.start();
        Emu.waitState(101, 10000);
        GameCanvas again = Emu.canvas();
        int[] scores = RulesTest.field(again, "scoreValues");
        // highScoreNames is indexed by letter first and table row second, so names[k][2] is letter
        // k of the third row.
        int[][] names = RulesTest.field(again, "highScoreNames");
        assertEquals(350, scores[2]);
        assertEquals(300, scores[3]);
        assertEquals(2, names[0][2], "C");
        assertEquals(0, names[1][2], "A");
        assertEquals(25, names[2][2], "Z");
    }

    @Test
    void aBossEndsTheStageAndTheNextStartsWithFullBars() {
        Emu.newGame();
        Emu.clearWave();
        Emu.killBoss();
        assertEquals(30, GameCanvas.gameState);
        assertEquals(4, GameCanvas.actors[1].animationId, "the other enemies fall");
        assertTrue(Emu.waitState(106, 10000), "stage clear");
        Actor hero = GameCanvas.player;
        // Health is lowered first, so the equality below shows the next stage refilled it.
        hero.health = 10;
        Emu.press("SOFT2");
        assertTrue(Emu.waitState(6, 20000), "the next stage");
        assertEquals("悲伤沼泽", GameCanvas.levelName);
        assertEquals(hero.maxHealth, hero.health, "the bars were refilled");
        assertTrue(hero.magic >= hero.maxMagic);
    }

    @Test
    void theLastBossLeadsToTheEndingAndNameEntry() {
        Emu.newGame();
        for (int stage = 0; stage < 3; stage++) {
            Emu.clearWave();
            // Stage index 1 has the boss that must fall to the jump attack (key 2); the other
            // stages use the skill.
            Emu.killBoss(stage == 1 ? "2" : "0");
            assertTrue(Emu.waitState(106, 10000), "stage clear; the type 8 boss falls to the jump attack");
            if (stage < 2) {
                Emu.press("SOFT2");
                Emu.waitState(6, 20000);
            }
        }
        assertTrue(GameCanvas.gameCompleted, "boss type 9 ends the game");
        // 9000 is set so the score ranks first, which the final entryIndex of 0 relies on.
        GameCanvas.player.score = 9000;
        Emu.press("SOFT2");
        assertTrue(Emu.waitState(109, 3000), "the ending");
        GameCanvas c = Emu.canvas();
        // The credits position is sampled, and after half a second it must be smaller.
        int y = c.scrollTextY;
        Emu.sleep(500);
        assertTrue(c.scrollTextY < y, "the credits rise");
        Emu.press("SOFT1");
        assertTrue(Emu.waitState(40, 2000), "the score is entered");
        assertEquals(0, c.entryIndex);
    }
}

/*
 * Follows startup from the splash screens through the sound question and the title to the main
 * menu, then checks that the menu cursor wraps both ways.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartAndMenuTest {
    @AfterEach
    void stop() {
        Emu.stop();
    }

    @Test
    void startGoesFromSplashThroughSoundQuestionAndTitleToMenu() {
        Emu.start();
        assertTrue(Emu.waitState(101, 10000), "splash /net.png, then /sp.png");
        assertTrue(GameCanvas.textColumns > 0, "the first canvas counts its text columns on its own width");
        assertTrue(Emu.waitState(102, 10000), "sound question");
        // SOFT2 at the sound question turns music on, unlike toMenu's SOFT1, so musicIndex is 1.
        Emu.press("SOFT2");
        assertTrue(Emu.waitState(5, 3000), "title");
        assertEquals(1, GameCanvas.musicIndex);
        Emu.press("5");
        assertTrue(Emu.waitState(2, 3000), "main menu");
    }

    @Test
    void menuMovesWrapsAndOpensTheChosenEntry() {
        Emu.toMenu();
        GameCanvas c = Emu.canvas();
        assertEquals(0, GameCanvas.musicIndex, "left soft turned music off");
        // UP from entry 0 wraps to 5; three DOWN presses then go 5, 0, 1, 2.
        Emu.press("UP");
        assertEquals(5, c.menuIndex, "up from the first entry wraps to exit");
        for (int i = 0; i < 3; i++) {
            Emu.press("DOWN");
        }
        assertEquals(2, c.menuIndex, "down wraps back over the top");
        Emu.press("UP");
        assertEquals(1, c.menuIndex);
        Emu.press("SOFT2");
        assertTrue(Emu.waitState(3, 2000), "entry 1 opens help");
    }
}

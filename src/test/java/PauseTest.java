/*
 * Walks the in-game pause menu: resume, sound, help and quit. After help returns, one more DOWN
 * reaches quit, so the cursor stays on the entry last chosen.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PauseTest {
    @AfterEach
    void stop() {
        Emu.stop();
    }

    @Test
    void pauseMenuResumesTogglesSoundShowsHelpAndQuits() {
        Emu.newGame();
        Emu.press("SOFT1");
        assertTrue(Emu.waitState(11, 2000), "left soft pauses");
        Emu.press("SOFT2");
        assertTrue(Emu.waitState(6, 2000), "resume");
        Emu.press("SOFT1");
        Emu.waitState(11, 2000);
        Emu.press("DOWN");
        Emu.press("SOFT2");
        // Music was off from toMenu, so one toggle makes it 1.
        assertEquals(1, GameCanvas.musicIndex, "sound on");
        Emu.press("DOWN");
        Emu.press("SOFT2");
        assertTrue(Emu.waitState(104, 2000), "help");
        Emu.press("SOFT1");
        assertTrue(Emu.waitState(11, 2000), "back to the pause menu");
        Emu.press("DOWN");
        Emu.press("SOFT2");
        assertTrue(Emu.waitState(2, 3000), "quit returns to the main menu");
        // Quitting clears the player, which shows the stage was freed.
        assertNull(GameCanvas.player, "the stage was freed");
    }
}

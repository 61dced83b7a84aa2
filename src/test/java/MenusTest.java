/*
 * Opens each main menu entry and checks what it shows, and that the left soft key returns to state
 * 2. A last test checks that the exit entry ends the MIDlet. Entries are reached by pressing DOWN
 * from the first entry.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MenusTest {
    @AfterEach
    void stop() {
        Emu.stop();
    }

    /**
     * entry is both the number of DOWN presses and the menu index; state is the gameState the
     * entry must reach within two seconds.
     */
    private static GameCanvas open(int entry, int state) {
        MIDlet m = Emu.toMenu();
        for (int i = 0; i < entry; i++) {
            Emu.press("DOWN");
        }
        Emu.press("SOFT2");
        assertTrue(Emu.waitState(state, 2000), "entry " + entry + " opens state " + state);
        return Emu.canvas();
    }

    @Test
    void helpScrollsAndLeftSoftReturns() {
        GameCanvas c = open(1, 3);
        // Help wraps storyTexts[0] at the screen width less 20, and about wraps storyTexts[1] at
        // less 10, so each line count matches only with those margins.
        assertEquals(GameCanvas.wrapText(GameCanvas.storyTexts[0], GameCanvas.screenWidth - 20).length,
                GameCanvas.textLines.length);
        int top = c.scrollTextY;
        // hold does not wait for the loop to take the key as press does, so DOWN stays down for
        // 400 ms and the text keeps scrolling.
        Emu.hold("DOWN", 400);
        assertTrue(c.scrollTextY < top, "down scrolls the text up");
        Emu.press("SOFT1");
        assertTrue(Emu.waitState(2, 2000));
    }

    @Test
    void aboutShowsTheSecondTextAndReturns() {
        open(4, 44);
        assertEquals(GameCanvas.wrapText(GameCanvas.storyTexts[1], GameCanvas.screenWidth - 10).length,
                GameCanvas.textLines.length);
        Emu.press("SOFT1");
        assertTrue(Emu.waitState(2, 2000));
    }

    @Test
    void soundEntryTogglesMusic() {
        open(2, 103);
        // toMenu answered the sound question with music off, so the toggle starts at 0 and
        // alternates 1, 0.
        assertEquals(0, GameCanvas.musicIndex);
        Emu.press("SOFT2");
        assertEquals(1, GameCanvas.musicIndex);
        Emu.press("SOFT2");
        assertEquals(0, GameCanvas.musicIndex);
        Emu.press("SOFT1");
        assertTrue(Emu.waitState(2, 2000));
    }

    @Test
    void highScoresShowAndLeftSoftLeaves() {
        GameCanvas c = open(3, 40);
        assertFalse(c.enteringName);
        Emu.press("SOFT1");
        assertTrue(Emu.waitState(2, 2000));
    }

    @Test
    void exitEndsTheMidlet() {
        MIDlet m = Emu.toMenu();
        // UP from the first entry wraps to exit, index 5.
        Emu.press("UP");
        Emu.press("SOFT2");
        // destroyed holds once the emulator keeps no context for the MIDlet.
        assertTrue(Emu.waitFor(() -> Emu.destroyed(m), 3000), "the MIDlet ended");
    }
}

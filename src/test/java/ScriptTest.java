/*
 * Tests the script engine: a tile event whose script opens a popup and goes on after it closes,
 * and direct calls to condition, logic, assignment, argument and direction parsing. These calls
 * use the variables var.s defines.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ScriptTest {
    @AfterEach
    void stop() {
        Emu.stop();
    }

    @Test
    void aTileEventRunsItsScriptWhosePopupShowsAndTheScriptGoesOnAfterIt() {
        Emu.newGame();
        Actor hero = GameCanvas.player;
        assertEquals(96, hero.posY, "command 8 walked the hero six tiles down");
        // The hero is placed below the door, and holding UP steps onto its event tile.
        hero.posX = 318;
        hero.posY = 40;
        Emu.hold("UP", 300);
        assertTrue(Emu.waitState(8, 2000), "the door's script e1.s opened a popup");
        // While the popup shows, the script sits in state 4, and variable 2 is still 0 because the
        // lines after the popup have not run.
        assertEquals(4, GameCanvas.scriptState, "the script waits on the popup");
        assertEquals(0, GameCanvas.variables[2].value);
        // SOFT2 pages the popup at most eight times and stops as soon as the state leaves 8.
        for (int i = 0; i < 8 && GameCanvas.gameState == 8; i++) {
            Emu.press("SOFT2");
        }
        assertTrue(Emu.waitFor(() -> GameCanvas.variables[2].value == 3, 2000), "the lines after the popup ran");
        assertEquals(6, GameCanvas.gameState);
        assertTrue(Emu.waitFor(() -> GameCanvas.scriptState == 5, 2000), "and the script ended");
    }

    @Test
    void conditionsAssignmentsAndArguments() {
        GameCanvas c = Emu.newGame();
        // var.s defined st=1, door=0, lay=0, part=1
        assertTrue(c.evaluateCondition("st<2"));
        assertTrue(c.evaluateCondition("st=1"));
        assertFalse(c.evaluateCondition("st>1"));
        assertTrue(c.evaluateCondition("st!0"));
        // The bracket operators are checked on edge values: part]1 holds with part at 1, and
        // door[-1 fails with door at 0.
        assertTrue(c.evaluateCondition("part]1"));
        assertFalse(c.evaluateCondition("door[-1"));
        assertFalse(c.evaluateCondition("st"), "no operator");
        // An unknown name reads as -1, and -1 is below 0.
        assertTrue(c.evaluateCondition("nosuch<0"), "an unknown name reads as -1");
        assertTrue(c.evaluateLogic("st=1 && part=1"));
        assertFalse(c.evaluateLogic("st=2 && part=1"));
        assertTrue(c.evaluateLogic("st=2 || part=1"));

        // Traced: door 7, part 7+3=10, then 10-4=6, 6*2=12, and 12/5=2 by integer division; door
        // becomes 7%4=3, and dividing by zero stores 0.
        c.executeCommand(":door=7");
        c.executeCommand(":part=door+3");
        assertEquals(10, c.getVariableValue("part"));
        c.executeCommand(":part=part-4");
        assertEquals(6, c.getVariableValue("part"));
        c.executeCommand(":part=part*2");
        assertEquals(12, c.getVariableValue("part"));
        c.executeCommand(":part=part/5");
        assertEquals(2, c.getVariableValue("part"));
        c.executeCommand(":door=door%4");
        assertEquals(3, c.getVariableValue("door"));
        c.executeCommand(":door=door/0");
        assertEquals(0, c.getVariableValue("door"), "division by zero stores 0");
        c.executeCommand(":door=part");
        assertEquals(2, c.getVariableValue("door"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> c.executeCommand(":nosuch=1"));

        // getToken counts from 1, so token 2 of "a,b,c," is "b".
        assertEquals("b", GameCanvas.getToken("a,b,c,", 2, ","));
        // getArg keeps the space after the comma; getIntArg trims it and also resolves a
        // variable's name, and door holds 2 at this point.
        assertEquals(" 7", c.getArg("4 5, 7,9", 2));
        assertNull(c.getArg("7", 1), "nothing after the command");
        assertEquals(7, c.getIntArg("4 5, 7,9", 2), "a space after the comma");
        assertEquals(2, c.getIntArg("4 door,1", 1), "a variable's name gives its value");
        c.executeCommand(":door=-1");
        assertEquals(-1, c.getVariableValue("door"), "a negative literal");
        // door holds -1, so -1+3 gives 2, and st (1) is above door.
        c.executeCommand(":part=door+3");
        assertEquals(2, c.getVariableValue("part"), "a variable holding -1 is an operand");
        assertTrue(c.evaluateCondition("st>door"));
        // Text that parseDirection does not know gives 3, the d_l code.
        assertEquals(4, c.parseDirection("u_r"));
        assertEquals(3, c.parseDirection("up"), "unknown text falls back to d_l");
    }
}

/*
 * Tests the canvas's rules without playing through them: high-score insertion, moves against the
 * map edge, blocked tiles and fallen actors, the packed resource archives, animation data, and how
 * Effect2 shots hit actors. field and insert reach private members of GameCanvas through
 * reflection.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RulesTest {
    @AfterEach
    void stop() {
        Emu.stop();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * enteringName is cleared before the call so the caller can see whether this insert set it
     * again; the score array is returned after the insert.
     */
    private static int[] insert(GameCanvas c, int score) throws Exception {
        java.lang.reflect.Field s = GameCanvas.class.getDeclaredField("score");
        s.setAccessible(true);
        s.setInt(c, score);
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("insertHighScore");
        m.setAccessible(true);
        c.enteringName = false;
        m.invoke(c);
        return field(c, "scoreValues");
    }

    @Test
    void highScoresShiftBelowTheNewEntryAndTiesStayBelow() throws Exception {
        // The wiped store gives the default table; start alone is enough because no play is
        // needed.
        Emu.wipeRecords();
        Emu.start();
        GameCanvas c = Emu.canvas();
        int[][] names = field(c, "highScoreNames");
        // A mark of 7 in letter 0 of row 1 shows below that names move with their rows: after 600
        // takes row 0, the mark is in row 2.
        names[0][1] = 7;
        assertArrayEquals(new int[] {600, 500, 400, 300, 200}, insert(c, 600));
        assertEquals(0, c.entryIndex);
        assertEquals(7, names[0][2], "the names moved down with their scores");
        // 450 falls between 500 and 400, takes index 2, and 200 drops off the end.
        assertArrayEquals(new int[] {600, 500, 450, 400, 300}, insert(c, 450));
        assertEquals(2, c.entryIndex);
        // 301 beats 300 for the last place, index 4.
        assertArrayEquals(new int[] {600, 500, 450, 400, 301}, insert(c, 301));
        assertEquals(4, c.entryIndex);
        // A second 301 only ties the last entry, so nothing is inserted and enteringName stays
        // false.
        insert(c, 301);
        assertFalse(c.enteringName, "a tie stays below the older entry");
    }

    @Test
    void movesStopAtTheMapEdgeAndOnBlockedTiles() {
        GameCanvas c = Emu.newGame();
        Actor hero = GameCanvas.player;
        // By the messages, direction 4 at x 2 meets the left edge, 2 at y 24 meets the wall rows,
        // and 1 moves down freely.
        hero.posX = 2;
        hero.moveDirection = 4;
        assertFalse(c.tryMoveActor(hero), "left edge");
        hero.posX = 100;
        hero.posY = 24;
        hero.moveDirection = 2;
        assertFalse(c.tryMoveActor(hero), "the wall rows above");
        hero.moveDirection = 1;
        assertTrue(c.tryMoveActor(hero), "down is free");
        // isTileFree takes a column and then a row; column 44 is past a map 44 columns wide.
        assertFalse(c.isTileFree(5, 2));
        assertTrue(c.isTileFree(5, 8));
        assertFalse(c.isTileFree(44, 8), "past the last column");
        Actor fallen = GameCanvas.actors[1];
        Actor far = GameCanvas.actors[2];
        fallen.health = 0;
        // the fallen actor's box holds the corner of the hero's step down
        fallen.posX = hero.posX - fallen.collisionBoxOffsetX;
        fallen.posY = hero.posY + hero.collisionBoxOffsetX + hero.stepSize - fallen.collisionBoxOffsetY;
        far.posX = hero.posX + 40;
        far.posY = hero.posY + 40;
        c.hitActorId = -1;
        assertTrue(c.tryMoveActor(hero));
        assertEquals(-1, c.hitActorId, "a fallen actor under the hero and one further off are no target");
    }

    @Test
    void packsIndexTheirEntriesAndAnimationsLoad() throws Exception {
        Emu.start();
        PackedResources co = new PackedResources("/co");
        assertTrue(co.loaded);
        // indexOf gives -1 for a name the archive does not hold.
        assertTrue(co.indexOf("/var.s") >= 0);
        assertEquals(-1, co.indexOf("/nosuch.s"));
        // The two text checks pin the exact bounds of var.s: no byte order mark in front and
        // nothing after its last character. Its first and last variables are the ones ScriptTest
        // relies on.
        assertTrue(co.loadString("/var.s").startsWith("? st,1"), "text without its byte order mark");
        assertTrue(co.loadString("/var.s").endsWith("? part,1"), "and nothing after its last character");
        PackedResources trickled = new PackedResources("/nosuch.pak");
        // The wrapper hands back at most one byte per read. Equal text shows readArchive keeps
        // reading until each part is filled instead of trusting a single read.
        trickled.readArchive(new java.io.FilterInputStream(getClass().getResourceAsStream("/co")) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertEquals(co.loadString("/var.s"), trickled.loadString("/var.s"), "a stream that returns a byte a read");
        byte[] map = new PackedResources("/l1.pak").loadBytes("/m1a");
        assertArrayEquals(new byte[] {44, 18, 16, 16}, java.util.Arrays.copyOf(map, 4));
        // A missing archive leaves loaded false instead of throwing.
        assertFalse(new PackedResources("/nosuch.pak").loaded);

        Animation a = new Animation();
        // role.dat holds 20 animations, and animation 12 runs 12 frames.
        a.load(new DataInputStream(getClass().getResourceAsStream("/role.dat")));
        assertEquals(12, a.animationLengths[12], "death passes frame 9");
        assertEquals(20, a.animationLengths.length);
    }

    @Test
    void effectsSpareTheirOwnerStopOrPassAtAHitAndRollWhenDefenseCancels() {
        Emu.newGame();
        Actor target = GameCanvas.actors[1];
        Image img = Image.createImage(10, 10);
        // The last constructor argument is the owner's index; with the target as owner, its health
        // stays at its starting 12.
        Effect2 own = new Effect2(img, target.posX, target.posY + 10, 5, 0, target.index);
        own.checkCollision(target);
        assertEquals(12, target.health, "the owner is not hit");
        // With owner 0 the hit lands, and the drop from 12 to 7 equals the fourth argument, 5.
        Effect2 shot = new Effect2(img, target.posX, target.posY + 10, 5, 0, 0);
        shot.checkCollision(target);
        assertEquals(7, target.health);
        assertTrue(shot.parts[0].done, "kind 0 stops at its first hit");
        Actor other = GameCanvas.actors[2];
        Effect2 wave = new Effect2(img, other.posX, other.posY + 10, 2, 3, 0);
        // Slot 2 starts at 16. The expected range follows the message: 10 from the fourth
        // argument, then a roll of 11 to 20 with kind 3's extra 10, leaves between -14 and -5.
        other.defense = 5;
        wave.checkCollision(other);
        assertTrue(other.health <= 16 - 10 - 11 && other.health >= 16 - 10 - 20, "defense cancels the hit: a roll of 11-20, kind 3 adds 10");
        assertFalse(wave.parts[0].done, "kind 3 passes through");
    }
}

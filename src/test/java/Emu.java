import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real ARPGMIDlet in MicroEmulator's headless mode, with the handset's device descriptor,
 * and presses its buttons through the emulator's own input path.
 */
final class Emu {
    static MIDlet start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "org/microemu/device/default/motorola.xml",
                "--rms", "file", "--appclassloader", "system", "ARPGMIDlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        waitFor(() -> canvas() != null, 5000);
        return midlet;
    }

    static GameCanvas canvas() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
        Displayable d = da == null ? null : da.getCurrent();
        return d instanceof GameCanvas ? (GameCanvas) d : null;
    }

    /**
     * name: UP DOWN LEFT RIGHT SELECT SOFT1 SOFT2 0..9 * #. The button is held until the game loop
     * has taken the press (as a player holds a key until the game reacts), at most two seconds.
     */
    static void press(String name) {
        J2SEButton b = J2SEDeviceButtonsHelper.getButton(ButtonName.getButtonName(name));
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        im.buttonPressed(b, '\0');
        GameCanvas c = canvas();
        if (c != null && waitFor(() -> c.keyPending, 300)) {
            waitFor(() -> !c.keyPending, 2000);
        }
        sleep(100);
        im.buttonReleased(b, '\0');
        sleep(200);
    }

    /** Holds a button down for ms milliseconds. */
    static void hold(String name, long ms) {
        J2SEButton b = J2SEDeviceButtonsHelper.getButton(ButtonName.getButtonName(name));
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        im.buttonPressed(b, '\0');
        sleep(ms);
        im.buttonReleased(b, '\0');
        sleep(200);
    }

    static boolean waitFor(java.util.function.BooleanSupplier c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    static boolean waitState(int state, long ms) {
        return waitFor(() -> GameCanvas.gameState == state, ms);
    }

    static boolean destroyed(MIDlet m) {
        return MIDletBridge.getMIDletContext(m) == null;
    }

    static void wipeRecords() {
        java.io.File[] fs = new java.io.File(Config.getConfigPath(), "suite-null").listFiles();
        if (fs != null) {
            for (java.io.File f : fs) {
                f.delete();
            }
        }
    }

    static void stop() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        if (ma != null) {
            try {
                ma.destroyApp(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        sleep(300);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the MIDlet and answers the sound question with music off, up to the main menu. */
    static MIDlet toMenu() {
        MIDlet m = start();
        waitState(102, 15000);
        press("SOFT1");
        waitState(5, 3000);
        press("5");
        waitState(2, 3000);
        return m;
    }

    /** From the menu: a new game, through the stage name and the intro dialog, into play. */
    static GameCanvas newGame() {
        toMenu();
        press("SOFT2");
        waitState(31, 10000);
        for (int i = 0; i < 8 && GameCanvas.gameState == 31; i++) {
            press("SOFT2");
        }
        waitState(6, 3000);
        return canvas();
    }

    /** Setup shortcut: the actor in slot i falls as a lethal hit makes it fall. */
    static void fell(int i) {
        Actor a = GameCanvas.actors[i];
        a.health = 0;
        a.setAnimation(4);
        waitFor(() -> a.hidden, 4000);
        sleep(100);
    }

    /** Clears the first area's wave and waits for the walk to the exit to load the next script. */
    static void clearWave() {
        for (int i = 1; i <= 6; i++) {
            int slot = i;
            waitFor(() -> GameCanvas.actors[slot].visible, 3000);
            fell(slot);
        }
        waitState(4, 5000);
        waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.actors[7] != null && GameCanvas.actors[7].type >= 7, 30000);
    }

    static void killBoss() {
        killBoss("0");
    }

    /**
     * Reveals the boss of a boss area and lets it come to the hero, then strikes it with the key:
     * 0 the skill, 2 the jump attack. Setup: the boss is left one point of health.
     */
    static void killBoss(String key) {
        for (int i : new int[] {2, 4, 6, 1, 3, 5}) {
            fell(i);
        }
        Actor boss = GameCanvas.actors[7];
        waitFor(() -> boss.visible, 3000);
        boss.health = 1;
        GameCanvas.player.health = 1000;
        Actor hero = GameCanvas.player;
        for (int i = 0; i < 60 && GameCanvas.gameState != 30; i++) {
            int dy = boss.posY + boss.bodyHeight + (boss.type == 9 ? 25 : 0) - hero.posY - hero.bodyHeight;
            if (key.equals("2")) {
                // Setup: the boss waits off until the jump attack reaches its striking frames,
                // then stands idle before the hero.
                waitFor(() -> hero.animationId == 0, 3000);
                boss.posX = hero.posX + 150;
                new Thread(() -> press(key)).start();
                waitFor(() -> hero.animationId == 3 && hero.frameIndex >= 3, 2000);
                boss.posX = hero.posX + 20;
                boss.posY = hero.posY + hero.bodyHeight - boss.bodyHeight - (boss.type == 9 ? 25 : 0);
                boss.setAnimation(0);
                waitState(30, 1500);
            } else if (Math.abs(dy) > 8) {
                hold(dy > 0 ? "DOWN" : "UP", 150);
            } else if (boss.hitX - hero.hitX > 55) {
                hold("RIGHT", 300);
            } else if (waitFor(() -> hero.animationId == 0, 3000)) {
                hero.magic = hero.maxMagic;
                press("0");
                waitState(30, 1500);
            }
        }
    }
}

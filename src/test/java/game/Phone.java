/*
 * Test helpers that boot GameMIDlet, find the current Displayable, poll until a screen shows, and
 * fire commands the way key presses and list picks would. midlet holds the last started MIDlet,
 * and every helper acts on it.
 */
package game;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet in MicroEmulator, headless and in-process (one a test JVM), and works
 * its screens the way a player does.
 */
final class Phone {
    static GameMIDlet midlet;

    /** Starts the MIDlet and waits for its first screen. */
    static GameMIDlet start() throws InterruptedException {
        return start("zh-CN");
    }

    /** Starts the MIDlet on a phone with this locale, or with none when it is null. */
    static GameMIDlet start(String locale) throws InterruptedException {
        // With the system class loader the MIDlet reads Java's own system properties.
        if (locale == null) {
            System.clearProperty("microedition.locale");
        } else {
            System.setProperty("microedition.locale", locale);
        }
        // The system class loader gives the MIDlet the test's own classes, so tests read the same
        // static fields, such as Sound.enabled, that the MIDlet uses.
        Headless.main(new String[] {"--appclassloader", "system", "game.GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // Polls every 20 ms for up to 5 s until the first screen is set; a slow start returns with
        // current() still null.
        for (int i = 0; i < 250 && current() == null; i++) {
            Thread.sleep(20);
        }
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to ms for the screen to be current, and says whether it became so. */
    static boolean waitFor(Displayable screen, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Compares the screen by identity every 20 ms; the final comparison gives false on
        // time-out.
        while (current() != screen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return current() == screen;
    }

    /** Waits up to ms for a screen of this type to be current, and returns it. */
    static Displayable waitFor(Class type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!type.isInstance(current()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // On time-out this returns whatever is current, which may be another type or null.
        return current();
    }

    /** The left soft key opens a canvas's command list; its first event is dropped, so one is sent. */
    static void openList(GameCanvasBase canvas) throws InterruptedException {
        canvas.keyPressed(22);
        if (!waitFor(canvas.menuList, 2000)) {
            throw new AssertionError("the command list did not open");
        }
        canvas.commandAction(List.SELECT_COMMAND, canvas.menuList);
    }

    static String[] rows(List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    /** Picks the row with this label on the canvas's open command list. */
    static void pick(GameCanvasBase canvas, String label) {
        // java.util.List is spelled out because the lcdui List is imported.
        java.util.List<String> rows = java.util.Arrays.asList(rows(canvas.menuList));
        if (!rows.contains(label)) {
            throw new AssertionError(label + " is not among " + rows);
        }
        // Selects the first row with a matching label, then fires SELECT_COMMAND as a real select
        // on the list would.
        canvas.menuList.setSelectedIndex(rows.indexOf(label), true);
        canvas.commandAction(List.SELECT_COMMAND, canvas.menuList);
    }

    /** Presses the soft key with this label on a screen: the screen's listener gets its command. */
    static void press(Displayable screen, String label) throws Exception {
        Vector all = (Vector) call(screen, "getCommands");
        CommandListener listener = (CommandListener) call(screen, "getCommandListener");
        for (int i = 0; i < all.size(); i++) {
            Command cmd = (Command) all.elementAt(i);
            // The first command whose label matches goes straight to the listener, on the test's
            // thread.
            if (cmd.getLabel().equals(label)) {
                listener.commandAction(cmd, screen);
                return;
            }
        }
        throw new AssertionError("no soft key " + label);
    }

    /** The emulator keeps a screen's soft keys and listener package-private. */
    private static Object call(Displayable screen, String name) throws Exception {
        // getDeclaredMethod looks only at Displayable itself, so the method must be declared
        // there, not in a subclass.
        Method method = Displayable.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(screen);
    }
}

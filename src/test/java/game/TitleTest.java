/*
 * Tests run in name order on one MIDlet started with no locale and share one TitleCanvas, each
 * returning to the title or its list for the next. They check the loaded strings and saved
 * settings record, the title's intro and idle timing, the list rows, the help and about forms, and
 * the sound toggle.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start, title, command list, help, about and sound, on one running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    private static TitleCanvas title;

    @BeforeClass
    public static void startPhone() throws Exception {
        // A phone that names no locale gets the bundled /ch.lang.
        Phone.start(null);
        title = (TitleCanvas) Phone.current();
    }

    @Test
    public void a_startLoadsLanguageAndSettingsAndShowsTitle() throws Exception {
        assertEquals("新的游戏", Phone.midlet.getString(10));
        assertEquals("关卡", GameMIDlet.getExtraString(0));
        RecordStore store = RecordStore.openRecordStore("AppData", false);
        // Record 1 of the AppData store holds three settings bytes;
        // f_soundTogglesInBothListsAndIsSaved shows that byte 1 follows the sound switch.
        assertArrayEquals(new byte[] {1, 1, 1}, store.getRecord(1));
        store.closeRecordStore();
        assertTrue(title.running);
        assertTrue(Sound.enabled);
    }

    @Test
    public void b_titleOpensListAfterIdlingOrOnAKey() throws Exception {
        // The intro is blank past three seconds; going back to it from the list starts it again.
        Thread.sleep(3500);
        // Any key here opens the command list.
        title.keyPressed(Canvas.KEY_NUM0);
        assertTrue(Phone.waitFor(title.menuList, 2000));
        // Sends the select that openList also sends after the list opens.
        title.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, title.menuList);
        // The loop prints what a paint throws.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // System.err is swapped for a buffer while going back, and restored in finally even if a
        // check fails.
        System.setErr(new PrintStream(err, true));
        try {
            Phone.press(title.menuList, "返回");
            assertTrue(Phone.waitFor(title, 2000));
            Thread.sleep(500);
        } finally {
            System.setErr(old);
        }
        // MicroEmulator may print its own race between painting the list and emptying it;
        // only a trace through the game counts.
        assertEquals(-1, err.toString().indexOf("at game."));
        // Four seconds of intro, then five of title.
        Thread.sleep(7000);
        // With no key pressed the title stays current, then opens its list by itself within 6 s.
        assertSame(title, Phone.current());
        assertTrue(Phone.waitFor(title.menuList, 6000));
        title.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, title.menuList);
        Phone.press(title.menuList, "返回");
        assertTrue(Phone.waitFor(title, 2000));
        title.keyPressed(Canvas.KEY_NUM0);
        assertTrue(Phone.waitFor(title.menuList, 2000));
    }

    @Test
    public void c_listRowsGoByPriority() throws Exception {
        Phone.openList(title);
        assertArrayEquals(new String[] {"新的游戏", "声音:开", "游戏帮助", "关于游戏", "退出游戏"},
                Phone.rows(title.menuList));
        backToTitle();
    }

    @Test
    public void d_helpOpensAndGoesBack() throws Exception {
        checkForm("游戏帮助", "1号键：向左跳");
    }

    @Test
    public void e_aboutOpensAndGoesBack() throws Exception {
        checkForm("关于游戏", "STUDIO.EXAMPLE");
    }

    /**
     * Opens the row's form, checks its title and a piece of its text, and comes back through the
     * list to the title.
     */
    private void checkForm(String row, String text) throws Exception {
        Phone.openList(title);
        Phone.pick(title, row);
        Form form = (Form) Phone.waitFor(Form.class, 2000);
        assertEquals(row, form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().indexOf(text) >= 0);
        Phone.press(form, "返回");
        // Back from a form returns to the list, not the title, so backToTitle is still needed.
        assertTrue(Phone.waitFor(title.menuList, 2000));
        backToTitle();
    }

    private void backToTitle() throws Exception {
        Phone.press(title.menuList, "返回");
        assertTrue(Phone.waitFor(title, 2000));
    }

    @Test
    public void f_soundTogglesInBothListsAndIsSaved() throws Exception {
        Phone.openList(title);
        // Picking the sound row flips the flag, relabels row 1 in place, and writes byte 1 of the
        // record as 0.
        Phone.pick(title, "声音:开");
        assertEquals("声音:关", title.menuList.getString(1));
        assertFalse(Sound.enabled);
        RecordStore store = RecordStore.openRecordStore("AppData", false);
        assertEquals(0, store.getRecord(1)[1]);
        store.closeRecordStore();

        // The game screen's list says the same.
        Phone.pick(title, "新的游戏");
        GameLevel game = (GameLevel) Phone.waitFor(GameLevel.class, 2000);
        Phone.openList(game);
        // The game's list puts one row ahead of the title's five, and its sound row is already
        // off.
        assertArrayEquals(new String[] {"继续游戏", "新的游戏", "声音:关", "游戏帮助", "关于游戏", "退出游戏"},
                Phone.rows(game.menuList));
    }
}

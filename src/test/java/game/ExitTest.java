/*
 * Opens the title's list, picks the exit row and waits for the emulator to drop the MIDlet.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit on the command list stops the loop and destroys the MIDlet.
 */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        TitleCanvas title = (TitleCanvas) Phone.current();
        Phone.openList(title);
        Phone.pick(title, "退出游戏");
        // Polls up to 100 times at 20 ms, since the exit need not be done when pick returns.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Phone.midlet; i++) {
            Thread.sleep(20);
        }
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(title.running);
    }
}

/*
 * Starts the MIDlet, calls destroyApp(true) from the test thread, and checks the title's running
 * flag and the emulator's current MIDlet right after it returns.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The phone's destroyApp ends the loop and returns, without a second notifyDestroyed.
 */
public class ClosedByPhoneTest {
    @Test(timeout = 5000)
    public void destroyAppEndsTheLoop() throws Exception {
        Phone.start();
        TitleCanvas title = (TitleCanvas) Phone.current();
        Phone.midlet.destroyApp(true);
        assertFalse(title.running);
        assertSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}

/*
 * One static flag; setEnabled and direct reads share it across screens.
 */
package game;

/**
 * The global sound switch. GameCanvasBase plays music only while it is on.
 */
public final class Sound {
    public static boolean enabled = true;

    public static void setEnabled(boolean on) {
        enabled = on;
    }
}

/*
 * The tests share one started MIDlet and one GameLevel in static fields, so each depends on the
 * screen and state the previous one left. They use real key events and sleep so that the MIDlet's
 * own loop runs the game.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, play, the in-game menu, pause and the end of a game on one running MIDlet, each going
 * on from the one before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    private static TitleCanvas title;
    private static GameLevel game;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        title = (TitleCanvas) Phone.current();
    }

    @Test
    public void a_newGameShowsTheFirstLevel() throws Exception {
        Phone.openList(title);
        Phone.pick(title, "新的游戏");
        // Picking the row makes the MIDlet show the game screen; waitFor polls up to 2 s for it.
        game = (GameLevel) Phone.waitFor(GameLevel.class, 2000);
        assertEquals(0, game.level);
        assertEquals(3, game.lives);
        assertArrayEquals(new int[] {5, 0}, game.itemCounts);
        assertTrue(game.isRunning());
    }

    @Test
    public void b_keysWalkAndThrow() throws Exception {
        int x = game.playerX;
        game.keyPressed(Canvas.KEY_NUM6);
        // The MIDlet's own loop moves the player, so the test waits 300 ms of real time.
        Thread.sleep(300);
        game.keyReleased(Canvas.KEY_NUM6);
        assertTrue(game.playerX > x);
        game.keyPressed(Canvas.KEY_NUM5);
        assertEquals(4, game.itemCounts[0]);
    }

    @Test
    public void c_inGameMenuHoldsTheGameUntilBackOrContinue() throws Exception {
        Phone.openList(game);
        assertTrue(game.isSuspended());
        assertEquals("继续游戏", game.menuList.getString(0));
        // Both the soft key and the list's first row return to the game unpaused.
        Phone.press(game.menuList, "返回");
        assertTrue(Phone.waitFor(game, 2000));
        assertFalse(game.isSuspended());

        Phone.openList(game);
        Phone.pick(game, "继续游戏");
        assertTrue(Phone.waitFor(game, 2000));
        Thread.sleep(200);
        assertFalse(game.isSuspended());
    }

    @Test
    public void d_pauseKeyHoldsAndResumes() throws Exception {
        // 21 is the pause key; while paused, a jump key leaves playerY unchanged.
        game.keyPressed(21);
        assertTrue(game.isSuspended());
        int y = game.playerY;
        game.keyPressed(Canvas.KEY_NUM2);
        Thread.sleep(200);
        assertEquals(y, game.playerY);
        game.keyPressed(21);
        assertFalse(game.isSuspended());
    }

    @Test
    public void e_lastLifeLostGoesBackToTheMenuWithoutContinue() throws Exception {
        // Set directly so the next lost life is the last.
        game.lives = 1;
        // Walking right drops the player into the first gap.
        game.keyPressed(Canvas.KEY_NUM6);
        // The screens' hide notices end on the title's command list.
        assertTrue(Phone.waitFor(title.menuList, 6000));
        // The game stops and finishes, and the title's list shows its own first row again.
        assertTrue(game.isFinished());
        assertFalse(game.isRunning());
        assertEquals("新的游戏", title.menuList.getString(0));
    }
}

/*
 * Each test builds its own LevelData maps and plays them through a fresh GameLevel tied to the
 * started MIDlet. It then reads package-private fields such as playerX, lives, itemCounts and
 * guards to check the outcome, with positions compared in thousandths of a pixel.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the game screen, on screens of the test's own that the MIDlet's loop does not drive:
 * keys and fixed steps come from the test.
 */
public class GameLevelTest {
    private static final String FLOOR = "########";

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * The 100 ms run lets the player settle on the floor before the test presses anything.
     */
    private static GameLevel play(String[][] maps) throws Exception {
        LevelData data = new LevelData();
        data.maps = maps;
        GameLevel game = new GameLevel();
        game.setMidlet(Phone.midlet);
        game.loadResources(data);
        game.start();
        run(game, 100);
        return game;
    }

    private static GameLevel play(String row) throws Exception {
        // A blank row above, the given row, and a full floor below, so anything on the given row
        // stands on the floor.
        return play(new String[][] {{"........", row, FLOOR}});
    }

    private static void run(GameLevel game, int ms) {
        // Makes ms / 10 updates of 10 ms each; GameLevel's onUpdate does not read totalTime.
        for (int t = 0; t < ms; t += 10) {
            game.onUpdate(10, t);
        }
    }

    @Test
    public void walkingHoldsUntilKeyUpAndStopsAtBlocks() throws Exception {
        GameLevel game = play("S...#...");
        game.onKeyDown(Canvas.KEY_NUM6, 0);
        run(game, 2000);
        // The wall's left edge is pixel 64, so the 12-pixel box stops with its left at 52.
        assertEquals(64 - 12, game.playerX / 1000);
        game.onKeyUp(0, Canvas.RIGHT);
        game.onKeyDown(0, Canvas.LEFT);
        run(game, 200);
        game.onKeyUp(Canvas.KEY_NUM4, 0);
        int x = game.playerX;
        assertTrue(x < 52000);
        run(game, 200);
        assertEquals(x, game.playerX);
    }

    @Test
    public void jumpsGoUpAndSidewaysOnlyFromStandingAndLandOnBlocks() throws Exception {
        GameLevel game = play("...S....");
        int x = game.playerX;
        int y = game.playerY;
        game.onKeyDown(Canvas.KEY_NUM2, 0);
        run(game, 200);
        assertTrue(game.playerY < y - 30000);
        int high = game.playerY;
        game.onKeyDown(Canvas.KEY_NUM2, 0);
        run(game, 1000);
        // The second press came in the air and was ignored, and a straight jump lands exactly
        // where it started.
        assertEquals(y, game.playerY);
        assertEquals(x, game.playerX);
        assertTrue(high > y - 60000);

        game.onKeyDown(Canvas.KEY_NUM3, 0);
        run(game, 1000);
        assertTrue(game.playerX > x + 30000);
        assertEquals(y, game.playerY);
        game.onKeyDown(Canvas.KEY_NUM1, 0);
        run(game, 1000);
        // Jumps to each side cover the same distance, so jumping back returns exactly to the
        // start.
        assertEquals(x, game.playerX);

        // A step one block high is jumped onto.
        game = play(new String[][] {{"........", "........", ".S..####", FLOOR}});
        y = game.playerY;
        game.onKeyDown(Canvas.KEY_NUM3, 0);
        run(game, 1000);
        // 16000 is one tile: the player ends standing on top of the blocks in row 2.
        assertEquals(y - 16000, game.playerY);
    }

    @Test
    public void aDartRemovesTheFirstGuardItHitsAndStopsAtABlock() throws Exception {
        GameLevel game = play("S..G.G..");
        game.onKeyDown(Canvas.KEY_NUM5, 0);
        assertEquals(4, game.itemCounts[0]);
        run(game, 1000);
        // A single dart removes only one of the two guards and then stops.
        assertEquals(1, game.guards.size());
        assertFalse(game.dartFlying);

        game = play("S.#.G...");
        game.onKeyDown(0, Canvas.FIRE);
        run(game, 1000);
        assertEquals(1, game.guards.size());
        assertFalse(game.dartFlying);
    }

    @Test
    public void pickUpsItemSwitchingAndTheHerb() throws Exception {
        GameLevel game = play("SDH.....");
        game.onKeyDown(Canvas.KEY_NUM6, 0);
        run(game, 1000);
        assertEquals(8, game.itemCounts[0]);
        assertEquals(1, game.itemCounts[1]);
        assertEquals('.', game.map[1][1]);
        // With two items # switches to herbs; eating the only herb gives a fourth life, and a
        // second try with none left changes nothing.
        game.onKeyDown(Canvas.KEY_POUND, 0);
        game.onKeyDown(Canvas.KEY_NUM5, 0);
        assertEquals(4, game.lives);
        assertEquals(0, game.itemCounts[1]);
        game.onKeyDown(Canvas.KEY_NUM5, 0);
        assertEquals(4, game.lives);
        game.onKeyDown(Canvas.KEY_STAR, 0);
        game.onKeyDown(Canvas.KEY_NUM5, 0);
        assertEquals(7, game.itemCounts[0]);
    }

    @Test
    public void aFallOrAGuardCostsALifeAndTheLastEndsTheGame() throws Exception {
        // The gap under column 1 leads off the bottom of the map.
        GameLevel game = play(new String[][] {{"S.......", "#.######"}});
        int x = game.playerX;
        game.onKeyDown(Canvas.KEY_NUM6, 0);
        run(game, 2000);
        assertEquals(2, game.lives);
        // placePlayer clears walk, so after respawning the held key no longer moves the player and
        // only one life is lost.
        assertEquals(x, game.playerX);

        // The guard walks into the player, and then again at the start.
        game = play("G..S....");
        run(game, 1500);
        // Respawning does not move guards, so the guard at the start keeps costing lives until
        // none are left.
        assertEquals(0, game.lives);
        x = game.playerX;
        game.onKeyDown(Canvas.KEY_NUM6, 0);
        run(game, 1500);
        assertFalse(game.isFinished());
        // Once the game is over keys are ignored, and it finishes only after END_TIME has run out.
        assertEquals(x, game.playerX);
        run(game, 500);
        assertTrue(game.isFinished());
        assertFalse(game.isRunning());
    }

    @Test
    public void eightAtTheCaveTakesTheNextLevelAndWinsAtTheLast() throws Exception {
        String[] level = {"S.C.....", FLOOR};
        GameLevel game = play(new String[][] {level, level});
        game.onKeyDown(Canvas.KEY_NUM8, 0);
        assertEquals(0, game.level);
        game.onKeyDown(Canvas.KEY_NUM6, 0);
        // In 550 ms at 60 px/s the player moves 33 pixels, so the box centre reaches pixel 41,
        // inside the cave's column 2.
        run(game, 550);
        game.onKeyDown(Canvas.KEY_NUM8, 0);
        assertEquals(1, game.level);
        assertTrue(game.playerX < 16000);

        game.onKeyDown(Canvas.KEY_NUM6, 0);
        run(game, 550);
        game.onKeyDown(Canvas.KEY_NUM8, 0);
        assertEquals(3, game.lives);
        run(game, 2000);
        assertTrue(game.isFinished());
    }

    @Test
    public void musicStopsWhenSoundGoesOffAndAScreenDrawsWithoutAPlayer() throws Exception {
        GameLevel game = play("S.......");
        Field field = GameCanvasBase.class.getDeclaredField("music");
        field.setAccessible(true);
        Player music = (Player) field.get(game);
        Graphics g = Image.createImage(176, 208).getGraphics();
        game.playMusic();
        assertEquals(Player.STARTED, music.getState());
        // Sound is a global flag, so it is switched back on in finally for the tests that follow.
        Sound.setEnabled(false);
        try {
            game.paint(g);
            assertEquals(Player.PREFETCHED, music.getState());
        } finally {
            Sound.setEnabled(true);
        }
        // A phone that could not make the player.
        field.set(game, null);
        game.paint(g);
    }
}

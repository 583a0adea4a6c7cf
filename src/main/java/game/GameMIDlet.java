/*
 * Sets up the title and game canvases, loads localized strings and drives both canvases from one
 * background thread. The constructor does the whole setup and starts the thread, so startApp and
 * pauseApp have nothing to do. The run loop calls gameLoop on the screen chosen by state, watches
 * for a ready title or a finished game, and switches screens through pendingAction and
 * dispatchPending. requestGame, requestExit and destroyApp steer the loop from outside; an exit
 * stops the current screen, runs cleanup and ends the thread.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    private Display display;
    private GameLevel gameScreen;
    private TitleCanvas titleScreen;
    private boolean firstRun;
    /**
     * Which screen the loop drives: ACTION_MENU for the title, ACTION_GAME for the game.
     */
    private int state;
    private boolean exiting;
    private boolean stopped;
    private boolean newGame;

    private Thread thread;

    private static String[] strings;

    private static final int ACTION_NONE = -1;
    private static final int ACTION_MENU = 0;
    private static final int ACTION_GAME = 1;
    /**
     * Switch queued for the loop thread; requestGame sets it from the command handler, and
     * dispatchPending consumes it.
     */
    private int pendingAction = ACTION_NONE;

    /**
     * Set by destroyApp so that the loop skips notifyDestroyed.
     */
    private boolean quitting;
    private boolean aborted;

    /**
     * Index into the table read from the language resource; an index past its end throws.
     */
    public final String getString(int i) {
        return strings[i];
    }

    /**
     * Entries from index 20 on are reached through this offset, so getExtraString(0) is
     * strings[20].
     */
    public static final String getExtraString(int i) {
        return strings[20 + i];
    }

    public GameMIDlet() {
        String locale;
        firstRun = true;
        state = ACTION_NONE;
        exiting = false;
        stopped = false;
        quitting = false;
        aborted = false;

        InputStream is = null;
        try {
            try {
                // A locale such as "zh-CN" is cut to "zh" and used as the resource name as it
                // stands. A missing property throws here, the catch sets locale to null, and no
                // resource is looked up.
                locale = System.getProperty("microedition.locale");
                if (locale.length() > 2) {
                    locale = locale.substring(0, 2);
                }
            } catch (Exception ex) {
                locale = null;
            }

            // A name without a leading slash is resolved relative to this class's package.
            if (locale != null) {
                is = getClass().getResourceAsStream(locale);
            }

            if (is == null) {
                is = getClass().getResourceAsStream("/ch.lang");
            }

            // The resource holds one signed byte giving the count, then that many readUTF strings,
            // so the table can hold at most 127 entries.
            DataInputStream dis = new DataInputStream(is);
            strings = new String[dis.readByte()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dis.readUTF();
            }

            is.close();

            String helpText = "游戏操作:\n左键：呼出菜单\n右键：暂停\n1号键：向左跳\n3号键：向右跳\n2号键/上方向键：向上跳\n4号键/左方向键：向左移动\n6号键/右方向键：向右移动\n5号键/确定：投掷飞镖\n8号键：在洞穴口按下，可以切换到下一关\n*键/#键：切换道具\n\n\n游戏简介:\n公元2***年，两位考古学家深入秦始皇陵。但是被机关暗算。玩家操作的主角要营救其他队员并逃出皇陵，并探索背后的阴谋。\n\n";

            // Order matters: the title canvas loads first, creating the shared static commands and
            // reading the settings, before the game canvas loads. The game canvas sends its menu
            // choices to the title canvas, which handles commands for both screens.
            display = Display.getDisplay(this);
            titleScreen = new TitleCanvas();
            titleScreen.setMidlet(this);
            titleScreen.setInfoText(helpText);
            titleScreen.loadResources(null);
            titleScreen.setCommandListener(titleScreen);

            LevelData levelData = new LevelData();
            gameScreen = new GameLevel();
            gameScreen.setMidlet(this);
            titleScreen.setGameScreen(gameScreen);
            gameScreen.loadResources(levelData);
            gameScreen.setCommandListener(titleScreen);
            // The second load rebuilds the title's list and vector, with the shared commands
            // already in place.
            titleScreen.loadResources(gameScreen);
            GameCanvasBase.setContinueEnabled(gameScreen.isRunning());
        } catch (Exception ex) {
            ex.printStackTrace();
            notifyDestroyed();
        }

        try {
            quitting = false;
            aborted = false;
            stopped = false;

            // firstRun was set true above, so at this point the title screen is always started and
            // shown.
            if (firstRun) {
                titleScreen.start();
                display.setCurrent(titleScreen);
                pendingAction = ACTION_NONE;
                state = ACTION_MENU;
            } else if (state == ACTION_MENU) {
                titleScreen.resumeGame();
            } else {
                gameScreen.resumeGame();
            }

            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            notifyDestroyed();
        }
    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Setting quitting before exiting and the join lets the loop clean up without calling
        // notifyDestroyed, since the platform is already destroying the MIDlet.
        quitting = true;
        exiting = true;
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Called from the menu handler; the switch happens on the loop thread at its next pass.
     */
    public final void requestGame(boolean newGame) {
        this.newGame = newGame;
        pendingAction = ACTION_GAME;
    }

    /**
     * Leaves the game: a finished game that no longer runs is stopped, and otherwise the game is
     * only suspended so that Continue can resume it. titleScreen.start clears transitionReady;
     * without that, the loop would switch straight back to the game.
     */
    private void showMenu() {
        if (state == ACTION_MENU) {
            return;
        }
        state = ACTION_MENU;
        if (gameScreen.isFinished() && !gameScreen.isRunning()) {
            gameScreen.stopGame();
            GameCanvasBase.setContinueEnabled(gameScreen.isRunning());
        } else if (!gameScreen.isSuspended()) {
            gameScreen.suspend();
            GameCanvasBase.setContinueEnabled(gameScreen.isRunning());
        } else {
            GameCanvasBase.setContinueEnabled(gameScreen.isRunning());
        }
        titleScreen.start();
        titleScreen.resetIdle();
        display.setCurrent(titleScreen);
    }

    private void dispatchPending() {
        int action = pendingAction;
        // Cleared on every call, including when nothing was pending, before the switch, so an
        // action queued meanwhile waits for the next pass.
        pendingAction = ACTION_NONE;
        switch (action) {
            case ACTION_MENU:
                showMenu();
                break;
            case ACTION_GAME:
                startGame();
                break;
        }
    }

    public final void requestExit() {
        exiting = true;
    }

    /**
     * A new game first stops an unfinished earlier game; continuing restarts a finished game or
     * resumes a paused one. Stopping the title raises its idle time, so its idle check no longer
     * opens the menu while the game runs.
     */
    private void startGame() {
        GameCanvasBase.setContinueEnabled(true);
        titleScreen.stopGame();
        state = ACTION_GAME;

        if (newGame) {
            if (!gameScreen.isFinished() && !firstRun) {
                gameScreen.stopGame();
            }
            gameScreen.repaint();
            gameScreen.start();
            display.setCurrent(gameScreen);
        } else {
            if (gameScreen.isFinished()) {
                gameScreen.start();
            } else {
                gameScreen.resumeGame();
            }
            display.setCurrent(gameScreen);
        }
        firstRun = false;
    }

    /**
     * running mirrors gameScreen.isRunning, so continueEnabled is refreshed only when that value
     * changes.
     */
    public final void run() {
        boolean running = gameScreen.isRunning();

        while (!stopped && !aborted) {
            boolean stateChange = false;

            // A ready title or a finished game queues the other screen, unless an action is
            // already queued.
            if (state == ACTION_MENU) {
                titleScreen.gameLoop();
                stateChange = titleScreen.isTransitionReady();
                if (stateChange && pendingAction == ACTION_NONE) {
                    pendingAction = ACTION_GAME;
                }
            } else if (state == ACTION_GAME) {
                gameScreen.gameLoop();
                stateChange = gameScreen.isFinished();
                if (stateChange && pendingAction == ACTION_NONE) {
                    pendingAction = ACTION_MENU;
                }
            }

            if (stateChange || pendingAction != ACTION_NONE) {
                dispatchPending();
            } else if (running != gameScreen.isRunning()) {
                running = gameScreen.isRunning();
                GameCanvasBase.setContinueEnabled(running);
            }

            // Exit is handled after the frame, so the screen the loop was driving is stopped
            // before cleanup.
            if (exiting) {
                if (state == ACTION_MENU) {
                    titleScreen.stopGame();
                } else {
                    gameScreen.stopGame();
                }
                stopped = true;
            }
        }

        // When the loop ended through an exit, both screens clean up; notifyDestroyed is skipped
        // when destroyApp started the exit.
        if (stopped) {
            gameScreen.cleanup();
            titleScreen.cleanup();
            if (!quitting) {
                notifyDestroyed();
            }
        }

        if (aborted) {
            if (state == ACTION_MENU) {
                titleScreen.suspend();
            } else {
                gameScreen.suspend();
            }
        }
    }
}

/*
 * Title screen that also handles the menu commands of both canvases. After an intro timed by
 * idleTime, it draws the title image on each full redraw and opens the menu on any key or after
 * about five seconds idle. Choices arrive through commandAction: new game and continue call
 * requestGame and set transitionReady, which the MIDlet's loop polls. Help and about show a Form,
 * and the sound entries flip the saved flag and refresh both canvases' menus.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleCanvas extends GameCanvasBase {
    /**
     * Redraw the whole title. render clears it after drawing.
     */
    private boolean fullRedraw;
    private Image titleImage;
    private Form infoForm;
    /**
     * The other canvas, whose sound entry must be swapped when the flag changes here.
     */
    private GameCanvasBase gameScreen;
    private String infoText;
    private boolean firstFrame;
    private boolean transitionReady;
    /**
     * The displayable to return to when the info form's back command fires.
     */
    private Displayable previousScreen;
    /**
     * 1 for a new game, 2 for continue, 0 when nothing is chosen.
     */
    private int pendingMode;
    /**
     * Milliseconds of averaged frame time since the last reset; it drives the intro timeline and
     * the automatic menu.
     */
    private int idleTime;
    private Image introImage;
    private int animFrame;
    private int frameTimer;
    private Image moveImage = null;

    public TitleCanvas() {
        fullRedraw = true;
        firstFrame = true;
        idleTime = 0;
    }

    public final void setInfoText(String text) {
        infoText = text;
    }

    public final void setGameScreen(GameCanvasBase gameScreen) {
        this.gameScreen = gameScreen;
    }

    private void beginTransition() {
        // Mode 1 asks for a new game, mode 2 to continue. The loop notices transitionReady.
        midlet.requestGame(pendingMode == 1);
        transitionReady = true;
        pendingMode = 0;
    }

    /**
     * Run when the menu list is backed out of, so the five-second idle count starts over and the
     * menu opens again later.
     */
    public final void resetState() {
        idleTime = 0;
    }

    /**
     * Runs twice for one menu pick: first from the list with its select command, which the
     * superclass forwards, then from that forwarding with the real command and this canvas, which
     * the branches below handle. The nested call runs on the same thread, and synchronized is
     * reentrant, so it does not block.
     */
    public final synchronized void commandAction(Command cmd, Displayable disp) {
        super.commandAction(cmd, disp);
        if (cmd == exitCommand) {
            midlet.requestExit();
        } else if (disp == infoForm && cmd == backCommand) {
            System.out.println("back main menu");//返回主界面
            // The form returns to whatever was current when it opened; the idle count resets only
            // if that was this canvas.
            if (previousScreen == this) {
                idleTime = 0;
            }
            Display.getDisplay(midlet).setCurrent(previousScreen);
            previousScreen = null;
            while (infoForm.size() > 0) {
                infoForm.delete(0);
            }
        } else if (cmd == newGameCommand) {//新的游戏
            System.out.println("new game");
            pendingMode = 1;
            beginTransition();
        } else if (cmd == continueCommand) {//继续游戏
            System.out.println("continue game");
            pendingMode = 2;
            beginTransition();
        } else if (cmd == helpCommand) {//游戏帮助
            infoForm = new Form(midlet.getString(1));
            infoForm.addCommand(backCommand);
            infoForm.setCommandListener(this);
            infoForm.append(infoText);
            Display display = Display.getDisplay(midlet);
            previousScreen = display.getCurrent();
            display.setCurrent(infoForm);
        } else if (cmd == aboutCommand) {
            infoForm = new Form(midlet.getString(11));
            infoForm.addCommand(backCommand);
            infoForm.setCommandListener(this);
            infoForm.append("示例工作室:\nSTUDIO.EXAMPLE\n电话：\n00-0000-00000000\nQQ：\n123456789 987654321\nEmail:\nservice@studio.example");
            Display display = Display.getDisplay(midlet);
            previousScreen = display.getCurrent();
            display.setCurrent(infoForm);
        } else if (cmd == soundOnCommand || cmd == soundOffCommand) {
            // Flips between 0 and 1: 1 + 1 = 2 and 2 % 2 = 0, while 0 + 1 = 1. Both canvases swap
            // their sound entry, then the new flag is applied and written to record 1.
            saveData[1]++;
            saveData[1] %= 2;
            updateCommands();
            gameScreen.updateCommands();
            Sound.setEnabled(saveData[1] == 1);
            saveRecord();
        }
    }

    /**
     * The intro image is optional: if loading fails, both references stay null and the intro is
     * skipped; otherwise both refer to the same image.
     */
    public final void loadResources(Object obj) throws Exception {
        super.loadResources(obj);
        try {
            moveImage = Image.createImage("/move0.png");
            introImage = moveImage;
        } catch (Exception ex) {
            introImage = null;
            moveImage = null;
        }
        infoForm = new Form("");
        infoForm.addCommand(backCommand);
        infoForm.setCommandListener(this);
    }

    /**
     * A missing title image is tolerated, and drawTitle then draws nothing. Clearing pendingMode
     * and transitionReady keeps an old choice from starting the game again.
     */
    public final void start() {
        try {
            if (titleImage == null) {
                titleImage = Image.createImage("/title.png");
            }
        } catch (Exception ex) {
        }
        pendingMode = 0;
        transitionReady = false;
        fullRedraw = true;
        super.start();
    }

    public final void resetIdle() {
        idleTime = 0;
    }

    /**
     * While the intro runs, each frame forces a redraw and ends early; at 4000 ms the intro ends
     * and idleTime starts again from 0.
     */
    public final void onUpdate(int timeStep, int totalTime) {
        try {
            frameTimer += timeStep;
            if (frameTimer > 20) {
                frameTimer = 0;
                animFrame++;
            }
            idleTime += timeStep;
            if (introImage != null) {
                fullRedraw = true;
                if (idleTime >= 4000) {
                    introImage = null;
                    idleTime = 0;
                } else {
                    return;
                }
            }
            // Opens the menu as idleTime reaches 5000: with 20 ms steps and idleTime at 4990, both
            // 4990 + 20 ≥ 5000 and 4990 ≤ 5000 hold, while at 5010 the test fails.
            if (idleTime + timeStep >= 5000 && idleTime <= 5000) {
                showMenu();
            }
            if (firstFrame) {
                firstFrame = false;
            }
            // With no choice pending, each title frame sleeps an extra 10 ms.
            switch (pendingMode) {
                case 1:
                case 2:
                    break;
                default:
                    Thread.sleep(10);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws only when fullRedraw is set, so the title is painted once and left on screen until
     * showNotify, start or the intro asks for it again.
     */
    public final void render(Graphics g) {
        if (fullRedraw) {
            if (Display.getDisplay(midlet).isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.setClip(0, 0, screenWidth, clipHeight);
            g.fillRect(0, 0, screenWidth, clipHeight);
            fullRedraw = false;
            drawTitle(g);
        }
    }

    private void drawTitle(Graphics g) {
        if (titleImage == null) {
            return;
        }
        // Both offsets are 0 while contentWidth and contentHeight equal the screen size.
        int originX = (screenWidth - contentWidth) / 2;
        int originY = (screenHeight - contentHeight) / 2;
        if (introImage != null) {
            // Intro timeline by idle time: under 1000 ms shows moveImage on white, 1000 to 3000 ms
            // shows introImage centred, and from 3000 ms the screen is blank. moveImage is dropped
            // then, so an intro restarted by resetState shows white alone at first.
            if (idleTime >= 3000) {
                moveImage = null;
                if (Display.getDisplay(midlet).isColor()) {
                    g.setColor(0, 0, 0);
                } else {
                    g.setColor(255, 255, 255);
                }
                g.fillRect(0, 0, screenWidth, screenHeight);
                return;
            }
            if (idleTime >= 1000 && idleTime < 3000) {
                int imageX = (screenWidth - introImage.getWidth()) / 2;
                int imageY = (screenHeight - introImage.getHeight()) / 2;
                g.drawImage(introImage, originX + imageX, originY + imageY, Graphics.LEFT | Graphics.TOP);
                return;
            } else {
                g.setClip(0, 0, screenWidth, clipHeight);
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (moveImage != null) {
                    g.drawImage(moveImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                return;
            }
        }
        // Centred on the screen: a 120-pixel-wide image on the 176-pixel screen gets x = 28.
        int titleX = originX + (screenWidth - titleImage.getWidth()) / 2;
        int titleY = originY + (screenHeight - titleImage.getHeight()) / 2;
        g.drawImage(titleImage, titleX, titleY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Any key opens the menu.
     */
    public final void onKeyDown(int keyCode, int gameAction) {
        showMenu();
    }

    public final void showNotify() {
        super.showNotify();
        fullRedraw = true;
    }

    /**
     * The large idleTime ends the intro and keeps the idle check from opening the menu while the
     * game runs.
     */
    public final void stopGame() {
        super.stopGame();
        idleTime = 100000;
        introImage = null;
    }

    public final boolean isTransitionReady() {
        return transitionReady;
    }
}

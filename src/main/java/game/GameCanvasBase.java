/*
 * Shared base for the game's full-screen canvases: it paces frames, stands in for a soft-key menu,
 * plays background music and keeps a three-byte settings record. The owning MIDlet's thread calls
 * gameLoop again and again; each call measures elapsed time, smooths it over five frames, passes
 * it to onUpdate and repaints, while paint clips to clipHeight and calls render only while
 * running. Commands are held in a local vector ordered by priority and shown through menuList by
 * showMenu, and a chosen row is forwarded to the listener given to setCommandListener. The command
 * objects and saveData are static, so every canvas built on this class shares them. loadResources
 * must run after setMidlet and before start, paint or showMenu, since those use the list, vector
 * and image it creates.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameCanvasBase extends GameCanvas implements CommandListener {
    /**
     * True until start or resumeGame runs; while set, gameLoop only sleeps and neither advances
     * time nor repaints.
     */
    private boolean suspended;
    protected GameMIDlet midlet;
    public boolean running;
    /**
     * Five accumulators, one per frame still to be read; each gathers the elapsed time of five
     * frames, so dividing the one being read by five gives a moving average.
     */
    private int[] samples;
    /**
     * The smoothed frame time in milliseconds that onUpdate receives instead of the raw elapsed
     * time.
     */
    private int average;
    private int sampleIndex;
    private int sampleDelta;
    /**
     * Upper bound for one frame's elapsed time; a stall longer than 500 ms counts as 500.
     */
    private int maxStep;
    /**
     * Sum of the clamped frame times since the last start.
     */
    private int totalTime;
    public static Command newGameCommand;
    public static Command continueCommand;
    public static Command helpCommand;
    public static Command exitCommand;
    public static Command backCommand;
    public static Command aboutCommand;
    public static Command soundOnCommand;
    public static Command soundOffCommand;
    /**
     * Record 1 of the store, where index 1 is the sound flag (1 on, 0 off); these defaults apply
     * until loadResources reads the store.
     */
    public static byte[] saveData = {1, 1, 1};
    /**
     * The sound flag that the sound command now in the vector matches; updateCommands compares it
     * with saveData[1] to know when to swap labels.
     */
    public byte soundState;
    /**
     * Decides for every canvas's menu whether continueCommand is listed; updateCommands reads it.
     */
    public static boolean continueEnabled = false;
    public List menuList;
    /**
     * The canvas's own commands, ordered by priority; row i of menuList shows element i, and
     * commandAction depends on that match.
     */
    private Vector commands;
    private Command listBackCommand;
    private Command listOkCommand;
    /**
     * Receives the command picked from menuList; it is kept here rather than registered with the
     * platform.
     */
    private CommandListener listener;
    private Image softKeyImage;
    private long lastTime;
    private int frameCount;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Height of the area that paint lets render draw into; the soft-key image is drawn after the
     * clip is widened to the full screen.
     */
    public static int clipHeight = 208;
    public static int contentWidth = 0;
    public static int contentHeight = 0;
    private Player music = null;
    public static boolean musicRequest = false;

    /**
     * Key codes checked by the key handlers: KEY_MENU opens the menu, KEY_SPECIAL acts as fire,
     * and KEY_PAUSE is dropped on release and repeat.
     */
    private static int KEY_MENU = 22;
    protected static int KEY_PAUSE = 21;
    private static int KEY_SPECIAL = 20;

    /**
     * Sizes are fixed at 176 by 208 rather than read from the canvas, and the canvas stays
     * suspended and not running until start. sampleDelta of 20 makes resetTiming fill the slots as
     * if frames took 20 ms.
     */
    public GameCanvasBase() {
        super(false);
        setFullScreenMode(true);
        screenWidth = 176;
        screenHeight = 208;
        contentWidth = screenWidth;
        contentHeight = 208;
        initSound();
        suspended = true;
        running = false;
        frameCount = 0;
        samples = new int[5];
        average = 20;
        maxStep = 500;
        sampleDelta = 20;
    }

    /**
     * Loads and prefetches the MIDI track once at full volume. A MediaException or IOException is
     * swallowed; if createPlayer is what fails, music stays null and updateMusic and stopMusic do
     * nothing.
     */
    private void initSound() {
        InputStream is = getClass().getResourceAsStream("/sound.mid");
        try {
            music = Manager.createPlayer(is, "audio/midi");
            music.realize();
            music.prefetch();
            VolumeControl vc = (VolumeControl) music.getControl("VolumeControl");
            vc.setLevel(100);
        } catch (MediaException ex) {
        } catch (IOException ex) {
        }
    }

    /**
     * Called once per paint while running: it starts the track when sound is on and requested, and
     * stops it when sound is off or no request came since the last paint.
     */
    private void updateMusic() {
        if (music == null) {
            return;
        }
        if (Sound.enabled) {
            // Music keeps playing only while musicRequest is set again before every paint, because
            // the flag is cleared at the end.
            if (music.getState() != Player.STARTED) {
                if (musicRequest) {
                    playMusic();
                }
            }
        }
        if (!Sound.enabled) {
            if (music.getState() == Player.STARTED) {
                stopMusic();
            }
        }
        if (!musicRequest) {
            if (music.getState() == Player.STARTED) {
                stopMusic();
            }
        }
        musicRequest = false;
    }

    /**
     * A failed start is ignored, so sound problems never interrupt the frame.
     */
    public final void playMusic() {
        if (Sound.enabled) {
            try {
                music.start();
            } catch (Exception ex) {
            }
        }
    }

    public final void stopMusic() {
        try {
            if (music != null) {
                music.stop();
            }
        } catch (Exception ex) {
        }
    }

    public final void setMidlet(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * The list takes its back and OK commands and this canvas as its listener, so list events
     * arrive in commandAction. The static commands, the settings read and the Sound state are set
     * only by the first canvas to load. Later calls, including a second call on the same canvas,
     * build a fresh list and vector but reuse those commands.
     */
    public void loadResources(Object obj) throws Exception {
        listBackCommand = new Command(midlet.getString(5), Command.BACK, 2);
        listOkCommand = new Command(midlet.getString(19), Command.OK, 1);
        menuList = new List("失落王座", List.IMPLICIT);
        menuList.addCommand(listBackCommand);
        menuList.addCommand(listOkCommand);
        menuList.setCommandListener(this);
        commands = new Vector();

        if (newGameCommand == null) {
            try {
                RecordStore recordStore = RecordStore.openRecordStore("AppData", true);
                // An empty store gets the defaults as record 1; otherwise record 1 replaces the
                // defaults. On failure the values already in saveData stay in use.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(saveData, 0, saveData.length);
                } else {
                    saveData = recordStore.getRecord(1);
                }
                recordStore.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Sound.setEnabled(saveData[1] == 1);
            soundState = saveData[1];

            backCommand = new Command(midlet.getString(5), Command.BACK, 2);
            continueCommand = new Command(midlet.getString(0), Command.SCREEN, 1);
            newGameCommand = new Command(midlet.getString(10), Command.SCREEN, 2);
            helpCommand = new Command(midlet.getString(1), Command.SCREEN, 6);
            soundOnCommand = new Command(midlet.getString(14) + midlet.getString(12), Command.SCREEN, 3);
            soundOffCommand = new Command(midlet.getString(14) + midlet.getString(13), Command.SCREEN, 3);
            aboutCommand = new Command(midlet.getString(11), Command.SCREEN, 7);//关于游戏
            exitCommand = new Command(midlet.getString(3), Command.EXIT, 8);//退出
        }

        // Priorities decide the order: continue 1, new game 2, sound 3, help 6, about 7 and exit
        // 8, so the menu reads in that order whatever order the commands are added in.
        addCommand(newGameCommand);
        addCommand(helpCommand);
        // Only the sound command matching the saved flag is listed; both have priority 3, so
        // replaceCommand can swap them in place.
        if (saveData[1] == 1) {
            addCommand(soundOnCommand);
        } else {
            addCommand(soundOffCommand);
        }
        soundState = saveData[1];
        if (aboutCommand != null) {
            addCommand(aboutCommand);
        }
        addCommand(exitCommand);
        // Loaded once per canvas; a missing image throws out of this method.
        if (softKeyImage == null) {
            softKeyImage = Image.createImage("/softkey.png");
        }
    }

    /**
     * Hook drawn on each paint while running, clipped to clipHeight; the base draws nothing.
     */
    public void render(Graphics g) {
    }

    public void onKeyDown(int keyCode, int gameAction) {
    }

    public void onKeyUp(int keyCode, int gameAction) {
    }

    /**
     * Resets timing and lastTime so the first frame is measured from now and not from the previous
     * run.
     */
    public void start() {
        updateCommands();
        running = true;
        suspended = false;
        resetTiming();
        lastTime = System.currentTimeMillis();
    }

    /**
     * The slots are cleared and become {100,80,60,40,20}. Each slot is pre-filled with
     * sampleDelta for the frames still due before it is read.
     */
    private void resetTiming() {
        totalTime = 0;
        sampleIndex = 0;
        samples = new int[samples.length];
        for (int i = samples.length - 1; i >= 0; i--) {
            for (int j = i; j >= 0; j--) {
                samples[j] += sampleDelta;
            }
        }
        // Until real frames arrive, onUpdate sees 20 ms steps.
        average = sampleDelta;
    }

    /**
     * Every slot gains the clamped elapsed time, then the slot at sampleIndex, which has now
     * gathered five frames, is averaged and emptied. Example after resetTiming with 30 ms frames:
     * slot 0 holds 100 + 30 = 130, so average is 26; five frames later it holds 5 × 30 = 150 and
     * average is 30.
     */
    private void advanceTime(int elapsed) {
        if (elapsed > maxStep) {
            elapsed = maxStep;
        }
        totalTime += elapsed;
        for (int i = 0; i < samples.length; i++) {
            samples[i] += elapsed;
        }
        average = samples[sampleIndex] / samples.length;
        samples[sampleIndex] = 0;
        sampleIndex = (sampleIndex + 1) % samples.length;
    }

    /**
     * Only sets the flag; stopping music is left to hideNotify, and resetting lastTime is left to
     * resumeGame.
     */
    public final void suspend() {
        if (!suspended) {
            suspended = true;
        }
    }

    /**
     * lastTime is reset so the paused time is not fed into the next frame; the timing slots keep
     * their values.
     */
    public void resumeGame() {
        suspended = false;
        running = true;
        updateCommands();
        lastTime = System.currentTimeMillis();
    }

    /**
     * Also clears suspended, so gameLoop keeps advancing time and calling onUpdate even though
     * paint no longer calls render.
     */
    public void stopGame() {
        running = false;
        suspended = false;
    }

    public void cleanup() {
    }

    /**
     * Overwrites record 1 without creating the store, so it needs loadResources to have added that
     * record; failures are printed and ignored.
     */
    public final void saveRecord() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("AppData", false);
            recordStore.setRecord(1, saveData, 0, saveData.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hook run once per frame that is not suspended, with the averaged step and the running total.
     */
    public void onUpdate(int elapsed, int totalTime) {
    }

    public final boolean isSuspended() {
        return suspended;
    }

    /**
     * When not running, the clipped area is cleared to black on colour displays and to white on
     * others. The soft-key image is then anchored bottom-right, its bottom edge one pixel above
     * the screen's.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, clipHeight);
        if (running) {
            updateMusic();
            render(g);
        } else {
            if (Display.getDisplay(midlet).isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(softKeyImage, getWidth(), getHeight() - 1, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * KEY_PAUSE is not caught here and reaches onKeyDown with its game action.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == KEY_MENU) {
            showMenu();
            return;
        }
        if (keyCode == KEY_SPECIAL) {
            // The special key is passed on as KEY_NUM5 with game action FIRE.
            onKeyDown(KEY_NUM5, FIRE);
            return;
        }
        onKeyDown(keyCode, getGameAction(keyCode));
    }

    /**
     * Menu and pause keys produce no release event for subclasses.
     */
    protected final void keyReleased(int keyCode) {
        if (keyCode == KEY_MENU) {
            return;
        }
        if (keyCode == KEY_PAUSE) {
            return;
        }
        // Releasing the special key or key -5 reports a fire release.
        if (keyCode == KEY_SPECIAL || keyCode == -5) {
            onKeyUp(KEY_NUM5, FIRE);
            return;
        }
        onKeyUp(keyCode, getGameAction(keyCode));
    }

    /**
     * Repeats reach no hook; subclasses see only presses and releases.
     */
    protected final void keyRepeated(int keyCode) {
        if (keyCode == KEY_MENU) {
            return;
        }
        if (keyCode == KEY_PAUSE) {
            return;
        }
        if (keyCode == KEY_SPECIAL) {
            return;
        }
        getGameAction(keyCode);
    }

    /**
     * Losing the screen pauses a running canvas, stops the music and opens the menu list, so the
     * player comes back to the menu rather than straight into play.
     */
    public void hideNotify() {
        if (running) {
            if (!isSuspended()) {
                suspend();
            }
        }

        stopMusic();
        keyPressed(KEY_MENU);
    }

    /**
     * Only a running, suspended canvas resumes; a stopped one stays stopped.
     */
    public void showNotify() {
        if (running) {
            if (isSuspended()) {
                resumeGame();
            }
        }
    }

    /**
     * Runs one frame per call. Exceptions, including those from onUpdate, are printed and
     * swallowed, so the calling thread survives a bad frame.
     */
    public final void gameLoop() {
        try {
            if (!isSuspended()) {
                long currentTime = System.currentTimeMillis();
                advanceTime((int) (currentTime - lastTime));
                lastTime = currentTime;
                onUpdate(average, totalTime);
                // The repaint is forced at once only while this canvas is on screen; under a list
                // or form the frame still updates, then sleeps 100 ms.
                if (Display.getDisplay(midlet).getCurrent() == this) {
                    repaint();
                    serviceRepaints();
                } else {
                    Thread.sleep(100);
                }
            } else {
                Thread.sleep(100);
            }
            // Frames 1 to 250 yield for 1 ms; the 251st sleeps 50 ms and restarts the count.
            frameCount++;
            if (frameCount > 250) {
                Thread.sleep(50);
                frameCount = 0;
            } else {
                Thread.sleep(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If the saved sound flag changed since the last sync, the sound entry is swapped in place.
     * continueCommand is removed and re-added so that it appears only while continueEnabled is
     * set, and its priority of 1 puts it first.
     */
    public final void updateCommands() {
        if (soundState != saveData[1]) {
            if (soundState == 1) {
                replaceCommand(soundOnCommand, soundOffCommand);
            } else {
                replaceCommand(soundOffCommand, soundOnCommand);
            }
            soundState = saveData[1];
        }
        removeCommand(continueCommand);
        if (continueEnabled) {
            addCommand(continueCommand);
        }
    }

    public static final void setContinueEnabled(boolean enabled) {
        continueEnabled = enabled;
    }

    /**
     * Overrides the platform method without calling it, so commands appear only in the list menu.
     * Duplicates are ignored. A new command goes before the first entry with a larger priority
     * number, so equal priorities keep insertion order.
     */
    public final void addCommand(Command cmd) {
        if (commands.contains(cmd)) {
            return;
        }
        int position = -1;
        for (int i = 0; i < commands.size(); i++) {
            Command existing = (Command) commands.elementAt(i);
            if (existing.getPriority() > cmd.getPriority()) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            commands.addElement(cmd);
        } else {
            commands.insertElementAt(cmd, position);
        }
    }

    /**
     * Keeps the index, so menu rows stay matched to the vector; if oldCmd is absent nothing
     * changes. When the list has rows, the matching row is relabelled too.
     */
    public final void replaceCommand(Command oldCmd, Command newCmd) {
        int index = -1;
        for (int i = 0; i < commands.size(); i++) {
            if (commands.elementAt(i) == oldCmd) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            commands.setElementAt(newCmd, index);
            if (menuList.size() > 0) {
                menuList.set(index, newCmd.getLabel(), null);
            }
        }
    }

    public final void removeCommand(Command cmd) {
        commands.removeElement(cmd);
    }

    /**
     * Stands in for the platform's listener; only commands forwarded from menuList reach it.
     */
    public final void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * Syncs the commands, then rebuilds the rows from the vector in order, so each row index is a
     * vector index.
     */
    public final void showMenu() {
        Display display = Display.getDisplay(midlet);
        if (display.getCurrent() == menuList) {
            return;
        }
        updateCommands();
        while (menuList.size() > 0) {
            menuList.delete(0);
        }
        for (int i = 0; i < commands.size(); i++) {
            Command cmd = (Command) commands.elementAt(i);
            menuList.append(cmd.getLabel(), null);
        }
        display.setCurrent(menuList);
        // The first command event after the list is shown is dropped, and acceptCommand is set
        // back to true.
        acceptCommand = false;
    }
    private boolean acceptCommand = true;

    /**
     * Hook run when the list's back command returns to this canvas.
     */
    public void resetState() {
    }

    /**
     * Handles events from menuList. The forwarded call passes this canvas as the displayable, so
     * the listener sees the real command instead of the list's select command. Any other command
     * is left to overriding methods.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (!acceptCommand) {
            acceptCommand = true;
            return;
        }
        if ((disp == menuList && cmd == List.SELECT_COMMAND) || cmd == listBackCommand || cmd == listOkCommand) {
            // A selection or listOkCommand forwards the command at the selected row.
            // listBackCommand returns to the canvas and empties the list.
            if (cmd != listBackCommand) {
                listener.commandAction((Command) commands.elementAt(menuList.getSelectedIndex()), this);
            } else {
                resetState();
                Display.getDisplay(midlet).setCurrent(this);
                while (menuList.size() > 0) {
                    menuList.delete(0);
                }
            }
        }
    }
}

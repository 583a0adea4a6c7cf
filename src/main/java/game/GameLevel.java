/*
 * Runs one play-through of a tile platformer. loadLevel turns a level's rows into the char map,
 * the start point and the guard list. onUpdate advances the world in slices of at most MAX_STEP
 * ms, and render draws the map, guards, player, dart and status line from the same fields. Each
 * tick moves the player sideways, applies gravity and landing against '#' tiles, collects the item
 * at the box centre, moves guards and the dart, then checks for a fall or a guard touch. Key
 * handlers only set walk, jump or item state for the next tick to read, and once end is called
 * ticks stop while the message counts down.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: get out of the tomb through each level's cave mouth. The map of 16-pixel tiles
 * sits below a 16-pixel status row. Positions are in thousandths of a pixel and speeds in pixels a
 * second, so a step of t ms moves speed * t of those units.
 */
public final class GameLevel extends GameCanvasBase {
    private static final int TILE = 16;
    private static final int TOP = 16;
    private static final int FP = 1000;
    /** The box of the player and of a guard, in pixels. */
    private static final int WIDTH = 12;
    private static final int HEIGHT = 16;
    private static final int WALK_SPEED = 60;
    private static final int GUARD_SPEED = 30;
    private static final int DART_SPEED = 180;
    private static final int JUMP_SPEED = 320;
    private static final int GRAVITY = 900;
    private static final int MAX_FALL = 400;
    /** Longer loop steps are cut into steps of this many ms, so nothing passes through a block. */
    private static final int MAX_STEP = 20;
    private static final int LIVES = 3;
    private static final int DART_BUNDLE = 3;
    /** How long the game-over or escaped message shows before the game finishes, in ms. */
    private static final int END_TIME = 2000;
    private static final int DARTS = 0;
    private static final int HERBS = 1;
    private static final int ITEMS = 2;
    /** Indices for GameMIDlet.getExtraString; an item's name is ITEM_NAME + item. */
    private static final int LEVEL_TEXT = 0;
    private static final int LIVES_TEXT = 1;
    private static final int ITEM_NAME = 2;
    private static final int PAUSED_TEXT = 4;
    private static final int GAME_OVER_TEXT = 5;
    private static final int ESCAPED_TEXT = 6;

    private LevelData levelData;
    /**
     * The current level's tiles, one char per 16-pixel cell: '#' is solid, 'C' the cave mouth, and
     * 'D' and 'H' pickups that tick turns into '.'; the 'S' and 'G' markers are already '.' after
     * loading.
     */
    char[][] map;
    int level;
    int lives;
    int[] itemCounts = new int[ITEMS];
    int item;
    /** Top-left of the player's box within the map. */
    int playerX;
    int playerY;
    private int startX;
    private int startY;
    /** The walk key held: -1 left, 1 right, 0 none. */
    private int walk;
    private int facing = 1;
    /** The side a jump moves to while in the air. */
    private int jumpDir;
    /** Downward speed in thousandths of a pixel a second. */
    private int fallSpeed;
    private boolean onGround;
    /** Each guard is {x, y in pixels, direction}. */
    Vector guards;
    boolean dartFlying;
    /**
     * dartX is in thousandths of a pixel, dartY in whole pixels and fixed for the whole flight.
     */
    private int dartX;
    private int dartY;
    private int dartDir;
    /** The message shown at the end of a game, -1 while it goes on. */
    private int endMessage = -1;
    private int endTime;
    private boolean finished;

    public final void loadResources(Object obj) throws Exception {
        super.loadResources(obj);
        levelData = (LevelData) obj;
    }

    /**
     * A fresh game at the first level.
     */
    public final void start() {
        lives = LIVES;
        itemCounts[DARTS] = 5;
        itemCounts[HERBS] = 0;
        item = DARTS;
        endMessage = -1;
        finished = false;
        loadLevel(0);
        super.start();
    }

    public final boolean isRunning() {
        return running;
    }

    public final boolean isFinished() {
        return finished;
    }

    private void loadLevel(int n) {
        // n must index levelData.maps; lives and items carry over, while map, guards and the start
        // point are rebuilt from the rows.
        String[] rows = levelData.maps[n];
        level = n;
        map = new char[rows.length][];
        guards = new Vector();
        for (int r = 0; r < rows.length; r++) {
            map[r] = rows[r].toCharArray();
            for (int c = 0; c < map[r].length; c++) {
                // Centres the 12-pixel box in its 16-pixel cell: column 3 gives (48 + 2) * 1000 =
                // 50000.
                int x = (c * TILE + (TILE - WIDTH) / 2) * FP;
                if (map[r][c] == 'S') {
                    startX = x;
                    startY = r * TILE * FP;
                    // The marker becomes open floor so it is neither drawn nor collides; if a
                    // level has several, the last one read is the start.
                    map[r][c] = '.';
                } else if (map[r][c] == 'G') {
                    guards.addElement(new int[] {x, r * TILE, 1});
                    map[r][c] = '.';
                }
            }
        }
        placePlayer();
    }

    /**
     * Clears motion and any flying dart but not items, facing or guards, so after a lost life the
     * guards stay where they were; walk is cleared, so a held key must be pressed again.
     */
    private void placePlayer() {
        playerX = startX;
        playerY = startY;
        fallSpeed = 0;
        walk = 0;
        jumpDir = 0;
        onGround = false;
        dartFlying = false;
    }

    /**
     * Play goes on only while no end message shows; once it has shown END_TIME ms the game stops
     * itself.
     */
    public final void onUpdate(int timeStep, int totalTime) {
        if (endMessage >= 0) {
            endTime -= timeStep;
            if (endTime <= 0) {
                finished = true;
                stopGame();
            }
            return;
        }
        musicRequest = true;
        // A 45 ms update runs ticks of 20, 20 and 5 ms; the loop stops early once a tick ends the
        // game, dropping the rest of the time.
        while (timeStep > 0 && endMessage < 0) {
            int step = timeStep < MAX_STEP ? timeStep : MAX_STEP;
            tick(step);
            timeStep -= step;
        }
    }

    private void tick(int step) {
        // On the ground the held walk key moves the player, in the air the jump's side does.
        int dir = onGround ? walk : jumpDir;
        // The sideways move is all or nothing: if the whole step would overlap a block the player
        // stays put, so it can stop short of a wall by less than one step's move.
        if (dir != 0 && !hitsBlock(playerX + dir * WALK_SPEED * step, playerY)) {
            playerX += dir * WALK_SPEED * step;
        }
        // fallSpeed gains 900 px/s each second, 18000 units in a 20 ms step, and is held at
        // 400000, which moves 8 pixels in 20 ms, half a tile.
        fallSpeed = Math.min(fallSpeed + GRAVITY * step, MAX_FALL * FP);
        // Speed is cut to whole pixels a second before the step is applied: 18999 units moves as
        // 18 px/s, 360 thousandths in 20 ms.
        int y = playerY + fallSpeed / FP * step;
        if (hitsBlock(playerX, y)) {
            if (fallSpeed > 0) {
                // Falling into a block snaps the box to stand on its tile: a y of 17 pixels puts
                // the bottom row at 32, in tile row 2, so the box top goes to 32 - 16 = 16.
                playerY = ((y / FP + HEIGHT - 1) / TILE * TILE - HEIGHT) * FP;
            } else {
                // Rising into a block puts the box top just under that tile: a top at 30 pixels,
                // inside tile row 1, moves to 32.
                playerY = (y / FP / TILE + 1) * TILE * FP;
            }
            fallSpeed = 0;
        } else {
            playerY = y;
        }
        // Standing needs a block one pixel below the box while not rising.
        onGround = fallSpeed >= 0 && hitsBlock(playerX, playerY + FP);
        if (onGround) {
            // The fraction is dropped so a standing player's y is a whole pixel however it landed,
            // and landing ends any sideways jump.
            playerY = playerY / FP * FP;
            fallSpeed = 0;
            jumpDir = 0;
        }

        // The pickup test uses the tile at the box's centre pixel, and the same cell is cleared so
        // each pickup is collected once.
        char tile = tileUnderPlayer();
        if (tile == 'D') {
            itemCounts[DARTS] += DART_BUNDLE;
        } else if (tile == 'H') {
            itemCounts[HERBS]++;
        }
        if (tile == 'D' || tile == 'H') {
            map[(playerY / FP + HEIGHT / 2) / TILE][(playerX / FP + WIDTH / 2) / TILE] = '.';
        }

        moveGuards(step);
        if (dartFlying) {
            moveDart(step);
        }
        // Below the map nothing is solid, so the player falls until the box top passes its last
        // row.
        if (playerY / FP >= map.length * TILE || touchesGuard()) {
            loseLife();
        }
    }

    /**
     * A guard turns at a block, at the screen's side and where its floor ends.
     */
    private void moveGuards(int step) {
        for (int i = 0; i < guards.size(); i++) {
            int[] guard = (int[]) guards.elementAt(i);
            int x = guard[0] + guard[2] * GUARD_SPEED * step;
            // The leading pixel column after the move is tested at head, at foot and one pixel
            // below the feet; a turning guard stays put that step.
            int front = guard[2] > 0 ? x / FP + WIDTH - 1 : x / FP;
            if (isBlock(front, guard[1]) || isBlock(front, guard[1] + HEIGHT - 1)
                    || !isBlock(front, guard[1] + HEIGHT)) {
                guard[2] = -guard[2];
            } else {
                guard[0] = x;
            }
        }
    }

    /**
     * The dart stops at a block or the screen's side, or removes the first guard it hits.
     */
    private void moveDart(int step) {
        dartX += dartDir * DART_SPEED * step;
        int x = dartX / FP;
        if (isBlock(x, dartY)) {
            dartFlying = false;
            return;
        }
        // Guards are tried in list order, which is load order, and the loop returns straight after
        // removing one, so no index shifts under it.
        for (int i = 0; i < guards.size(); i++) {
            int[] guard = (int[]) guards.elementAt(i);
            if (x >= guard[0] / FP && x < guard[0] / FP + WIDTH && dartY >= guard[1]
                    && dartY < guard[1] + HEIGHT) {
                guards.removeElementAt(i);
                dartFlying = false;
                return;
            }
        }
    }

    private boolean touchesGuard() {
        for (int i = 0; i < guards.size(); i++) {
            int[] guard = (int[]) guards.elementAt(i);
            // Units follow the guard fields: x differences are in thousandths, so a gap of 11500
            // counts as 11 pixels and touches, while y compares whole pixels.
            if (Math.abs(guard[0] - playerX) / FP < WIDTH && Math.abs(guard[1] - playerY / FP) < HEIGHT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Back to the level's start, or the end of the game with the last life.
     */
    private void loseLife() {
        lives--;
        if (lives > 0) {
            placePlayer();
        } else {
            end(GAME_OVER_TEXT);
        }
    }

    private void end(int message) {
        endMessage = message;
        endTime = END_TIME;
        walk = 0;
    }

    /**
     * The box is at most one tile wide and high, so it spans at most two columns and two rows, and
     * its four corner pixels meet every tile it overlaps.
     */
    private boolean hitsBlock(int x, int y) {
        int left = x / FP;
        int top = y / FP;
        return isBlock(left, top) || isBlock(left + WIDTH - 1, top) || isBlock(left, top + HEIGHT - 1)
                || isBlock(left + WIDTH - 1, top + HEIGHT - 1);
    }

    /**
     * The screen's sides are walls; above and below the map is open.
     */
    private boolean isBlock(int x, int y) {
        // Width comes from the first row, so every row is taken to be that long.
        if (x < 0 || x >= map[0].length * TILE) {
            return true;
        }
        if (y < 0 || y >= map.length * TILE) {
            return false;
        }
        return map[y / TILE][x / TILE] == '#';
    }

    private char tileUnderPlayer() {
        int x = playerX / FP + WIDTH / 2;
        int y = playerY / FP + HEIGHT / 2;
        if (x < 0 || y < 0 || y >= map.length * TILE) {
            return '.';
        }
        return map[y / TILE][x / TILE];
    }

    /**
     * Jumps start only from standing.
     */
    private void jump(int side) {
        if (onGround) {
            // 320 px/s against 900 px/s² rises for about 356 ms and about 57 pixels, between three
            // and four tiles; clearing onGround at once makes a second press before the next tick
            // do nothing.
            fallSpeed = -JUMP_SPEED * FP;
            jumpDir = side;
            onGround = false;
            if (side != 0) {
                facing = side;
            }
        }
    }

    /**
     * 5 throws a dart the way the player faces, one at a time, or eats a herb for a life.
     */
    private void useItem() {
        // A refused use spends nothing: an empty count, or a dart still in flight.
        if (itemCounts[item] == 0 || (item == DARTS && dartFlying)) {
            return;
        }
        itemCounts[item]--;
        if (item == DARTS) {
            dartFlying = true;
            dartDir = facing;
            dartX = playerX + WIDTH / 2 * FP;
            dartY = playerY / FP + HEIGHT / 2;
        } else {
            lives++;
        }
    }

    /**
     * 8 at the cave mouth takes the next level, or ends the game won at the last one.
     */
    private void enterCave() {
        if (tileUnderPlayer() != 'C') {
            return;
        }
        if (level + 1 < levelData.maps.length) {
            loadLevel(level + 1);
        } else {
            end(ESCAPED_TEXT);
        }
    }

    /**
     * The key codes of the help text, and the game actions of the arrow and fire keys. 21 pauses
     * and resumes; other keys do nothing while paused or once the game has ended.
     */
    public final void onKeyDown(int keyCode, int gameAction) {
        if (keyCode == KEY_PAUSE) {
            if (isSuspended()) {
                resumeGame();
            } else {
                suspend();
            }
            repaint();
            return;
        }
        if (isSuspended() || endMessage >= 0) {
            return;
        }
        // keyCode tests come first, then the game action; pressing the other side while one is
        // held simply replaces walk.
        if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            walk = -1;
            facing = -1;
        } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            walk = 1;
            facing = 1;
        } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            // A straight jump sets jumpDir to 0, so a walk key held in the air does not steer it.
            jump(0);
        } else if (keyCode == Canvas.KEY_NUM1) {
            jump(-1);
        } else if (keyCode == Canvas.KEY_NUM3) {
            jump(1);
        } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            useItem();
        } else if (keyCode == Canvas.KEY_NUM8) {
            enterCave();
        } else if (keyCode == Canvas.KEY_STAR) {
            // Adding ITEMS - 1 before the modulo keeps the index non-negative: from 0 it gives 1.
            item = (item + ITEMS - 1) % ITEMS;
        } else if (keyCode == Canvas.KEY_POUND) {
            item = (item + 1) % ITEMS;
        }
    }

    public final void onKeyUp(int keyCode, int gameAction) {
        boolean left = keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT;
        boolean right = keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT;
        // Releasing a side stops the walk only if that side is still the one held, so letting go
        // of left after pressing right keeps walking right.
        if ((left && walk < 0) || (right && walk > 0)) {
            walk = 0;
        }
    }

    public final void render(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, clipHeight);
        for (int r = 0; r < map.length; r++) {
            for (int c = 0; c < map[r].length; c++) {
                int x = c * TILE;
                int y = TOP + r * TILE;
                if (map[r][c] == '#') {
                    g.setColor(120, 100, 70);
                    g.fillRect(x, y, TILE, TILE);
                } else if (map[r][c] == 'C') {
                    g.setColor(70, 40, 20);
                    g.fillRect(x + 1, y + 2, TILE - 2, TILE - 2);
                } else if (map[r][c] == 'D') {
                    g.setColor(200, 200, 220);
                    g.fillRect(x + 3, y + 10, 10, 3);
                } else if (map[r][c] == 'H') {
                    g.setColor(40, 200, 60);
                    g.fillRect(x + 5, y + 8, 6, 8);
                }
            }
        }
        g.setColor(200, 40, 40);
        for (int i = 0; i < guards.size(); i++) {
            int[] guard = (int[]) guards.elementAt(i);
            // Guard x is divided down from thousandths while its y is already pixels; everything
            // on the map is drawn TOP pixels down, below the status row.
            g.fillRect(guard[0] / FP, TOP + guard[1], WIDTH, HEIGHT);
        }
        g.setColor(240, 220, 80);
        g.fillRect(playerX / FP, TOP + playerY / FP, WIDTH, HEIGHT);
        if (dartFlying) {
            g.setColor(255, 255, 255);
            g.fillRect(dartX / FP - 2, TOP + dartY, 5, 2);
        }
        g.setColor(255, 255, 255);
        g.drawString(GameMIDlet.getExtraString(LEVEL_TEXT) + (level + 1) + " " + GameMIDlet.getExtraString(LIVES_TEXT)
                + lives + " " + GameMIDlet.getExtraString(ITEM_NAME + item) + itemCounts[item], 2, 1,
                Graphics.LEFT | Graphics.TOP);
        int message = endMessage >= 0 ? endMessage : isSuspended() ? PAUSED_TEXT : -1;
        if (message >= 0) {
            g.drawString(GameMIDlet.getExtraString(message), screenWidth / 2, clipHeight / 2,
                    Graphics.HCENTER | Graphics.BASELINE);
        }
    }
}

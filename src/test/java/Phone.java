/*
 * Starts MicroEmulator's headless runner once per JVM and then gives every test a freshly started
 * MIDlet on an in-memory record store. restart stops the canvas's own loop thread, so from then on
 * frames only advance when the test calls step and paint through frames or press. The static
 * midlet and game are shared by all tests in the run, while image and screen belong to each test
 * instance. The record helpers all go through game.savedState: saveState fills it, the test edits
 * it, and restoreState loads it back into the running match.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless runner and plays it as a player does: the
 * test, not the loop thread, steps the frames, and each frame paints onto an off-screen Image
 * through a Graphics that also keeps the text drawn.
 */
public abstract class Phone {

    /**
     * Negative device key codes handed straight to keyPressed and keyReleased; ROLL and STAR are
     * the standard pound and star keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SKIP = -6, MENU = -7, CLEAR = -8;
    static final int ROLL = Canvas.KEY_POUND, STAR = Canvas.KEY_STAR;

    /**
     * Static so the emulator is launched only by the first test; later tests reuse it and just
     * call restart.
     */
    static start midlet;
    static GameMenuCanvas game;
    Image image;
    Screen screen;

    @Before
    public void freshStart() throws Exception {
        if (midlet == null) {
            Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "start"});
            // Polls every 20 ms, up to 200 times (about 4 s), because Headless.main returns before
            // the MIDlet and its canvas exist.
            for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof start); i++) {
                Thread.sleep(20);
            }
            midlet = (start) MIDletBridge.getCurrentMIDlet();
            for (int i = 0; i < 200 && !(Display.getDisplay(midlet).getCurrent() instanceof GameMenuCanvas); i++) {
                Thread.sleep(20);
            }
            game = (GameMenuCanvas) Display.getDisplay(midlet).getCurrent();
        }
        // Runs for the first test as well, so every test begins with a wiped store and a stopped
        // loop thread.
        restart(true);
    }

    /** destroyApp, then a new MIDlet started on the same record store (wiped when asked). */
    void restart(boolean wipe) throws Exception {
        // The thread is read before destroyApp so the join below can wait for it to finish before
        // a second MIDlet starts on the same store.
        Thread loop = game == null ? null : game.loop;
        midlet.destroyApp(true);
        if (loop != null) {
            loop.join();
        }
        if (wipe) {
            try {
                // Any exception, including the one thrown when the store does not exist yet, is
                // ignored.
                RecordStore.deleteRecordStore("dice");
            } catch (Exception e) {
                // no record yet
            }
        }
        midlet = new start();
        midlet.startApp();
        // Display.setCurrent can land a little later than startApp returns.
        GameMenuCanvas old = game;
        // Waits until the display holds a different canvas from the previous one, polling every 10
        // ms up to 200 times.
        for (int i = 0; i < 200 && (game == old || game == null); i++) {
            Thread.sleep(10);
            game = (GameMenuCanvas) Display.getDisplay(midlet).getCurrent();
        }
        game.serviceRepaints();
        // The field is nulled before the join, and the join waits until that thread has finished,
        // so afterwards only the test calls step.
        loop = game.loop;
        game.loop = null;
        loop.join();
        image = Image.createImage(game.screenWidth, game.screenHeight);
        // One frame, so that screen and text() already hold something before the first press.
        frames(1);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.step();
            // A new Screen each frame, so text() holds only the last frame's strings while the
            // pixels keep building up on the same image.
            screen = new Screen(image.getGraphics());
            game.paint(screen);
        }
    }

    void press(int... keys) {
        for (int key : keys) {
            // Press and release happen before the frame, so each key is handled by exactly one
            // step of its own.
            game.keyPressed(key);
            game.keyReleased(key);
            frames(1);
        }
    }

    /** Text drawn in the last frame. */
    String text() {
        return screen.text.toString();
    }

    DiceScreen dice() {
        return game.dice;
    }

    /** From the main menu: New game or Hot seat, set-up rows changed by RIGHT presses, Start. */
    void newMatch(boolean hotSeat, int... rightPresses) {
        // DOWN moves from the first menu entry to the second before FIRE.
        if (hotSeat) {
            press(DOWN);
        }
        press(FIRE);
        // rightPresses gives one count per set-up row, e.g. (0, 6) leaves row 0 alone and presses
        // RIGHT six times on row 1, with a DOWN after each row.
        for (int row = 0; row < rightPresses.length; row++) {
            for (int i = 0; i < rightPresses[row]; i++) {
                press(RIGHT);
            }
            press(DOWN);
        }
        // Loops for as long as selectedIndex never reaches 6.
        while (game.selectedIndex != 6) {
            press(DOWN);
        }
        press(FIRE);
        frames(1);
    }

    /** Lets the shaker or the re-roll banner run until the dice lie on the table. */
    void settle() {
        // Stops as soon as state is 11 or 114, or after 300 frames; it returns quietly even if
        // neither state came.
        for (int i = 0; i < 300 && dice().state != 11 && dice().state != 114; i++) {
            frames(1);
        }
    }

    void roll() {
        press(ROLL);
        settle();
    }

    /** The record as DiceScreen writes it for the match on the table. */
    int[] record() {
        dice().saveState();
        // The array handed back is game.savedState itself, so writing into it changes what the
        // next restoreState loads.
        return game.savedState;
    }

    /** Booked score of a table row's slot, -1 when open. */
    int cell(int row, int slot) {
        // Each table row takes 15 record slots from index 100, e.g. cell(2, 12) reads index 142.
        return record()[100 + row * 15 + slot];
    }

    /** Puts values into the record at the index, then has DiceScreen read it back. */
    void edit(int index, int... values) {
        // record() runs first so the copy lands on the current match's state rather than a stale
        // one.
        record();
        System.arraycopy(values, 0, game.savedState, index, values.length);
        dice().restoreState();
    }

    void setDice(int row, int... faces) {
        // Five faces per row from index 200, e.g. row 1 writes indexes 205 to 209.
        edit(200 + row * 5, faces);
    }

    /** Scoreboard row as shown, e.g. "Chance=> 21". */
    String row(int index) {
        return game.items[index];
    }

    /** Plays every turn as it comes (first open row, computers skipped) until the main menu. */
    void playToMenu() {
        // Capped at 5000 passes and stops when screenId is no longer 20.
        for (int i = 0; i < 5000 && game.screenId == 20; i++) {
            DiceScreen dice = dice();
            // Rolls and books on the player's own turns and whenever mode is 13; any other turn in
            // state 11 is skipped.
            if (dice.state == 11 && (dice.myTurn || dice.mode == 13)) {
                press(FIRE, ROLL);
                settle();
                press(CLEAR, FIRE);
            } else if (dice.state == 11) {
                press(SKIP);
            } else if (dice.state == 111 || dice.state == 117 || dice.state == 110 || dice.state == 118) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
    }

    /** Draws onto the Image's Graphics and keeps each string drawn. */
    static final class Screen extends Graphics {
        /**
         * Only the methods overridden below reach this Graphics; any call not overridden here
         * stays with the base class and never reaches the image.
         */
        private final Graphics g;
        final StringBuffer text = new StringBuffer();

        Screen(Graphics g) {
            this.g = g;
        }

        public void drawString(String s, int x, int y, int anchor) {
            // Each string ends with a newline, so tests can match whole entries such as
            // "Statistics\n".
            text.append(s).append('\n');
            g.drawString(s, x, y, anchor);
        }

        public void setClip(int x, int y, int w, int h) {
            g.setClip(x, y, w, h);
        }

        public void clipRect(int x, int y, int w, int h) {
            g.clipRect(x, y, w, h);
        }

        public int getClipX() {
            return g.getClipX();
        }

        public int getClipY() {
            return g.getClipY();
        }

        public int getClipWidth() {
            return g.getClipWidth();
        }

        public int getClipHeight() {
            return g.getClipHeight();
        }

        public void setColor(int rgb) {
            g.setColor(rgb);
        }

        public void setFont(Font font) {
            g.setFont(font);
        }

        public void fillRect(int x, int y, int w, int h) {
            g.fillRect(x, y, w, h);
        }

        public void drawRect(int x, int y, int w, int h) {
            g.drawRect(x, y, w, h);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            g.drawImage(img, x, y, anchor);
        }

        public void translate(int x, int y) {
            g.translate(x, y);
        }
    }
}

/*
 * Runs the program around one 50 ms loop. run calls step, which acts on the key flags that
 * keyPressed sets and clears each one once it has been used; repaint then draws either the menu
 * screens or DiceScreen's table. The menus and DiceScreen's scoreboard share one list: setList
 * sets it, moveCursor moves it and drawList draws it. The in-game menu borrows that list and puts
 * the scoreboard back on Continue. The 300-int savedState is the single saved record: the
 * constructor reads it from the record store and loadMessage writes it back, with achievements at
 * 40 and statistics at 60. Screens change only through setScreen, which drops any pending key
 * presses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas that holds the program: frame loop, keys, text, images, the shared list, the menus
 * and the saved record. Screens: 8 main menu, 9 match set-up, 10 statistics, 19 the in-game menu
 * drawn over the table, 20 the table itself (DiceScreen).
 */
public final class GameMenuCanvas extends Canvas implements Runnable {

    private static final int TABLE_COLOR = 0x0B5D2E;
    private static final int PANEL_COLOR = 0x14325A;
    private static final int BAR_COLOR = 0x000000;
    private static final int TEXT_COLOR = 0xFFFFFF;
    private static final int SELECT_COLOR = 0xFFD200;

    // Set-up rows, labelled by strings 9..14: players, rounds, upper bonus, full house (1: sum of
    // the dice), five of a kind and chance rows. ruleChoice holds the option shown in each row.
    private static final int[][] RULE_OPTIONS = {{2, 3, 4}, {1, 2, 3, 4, 5, 6, 7}, {35, 50}, {0, 1}, {50, 100}, {0, 1, 2}};
    /**
     * Indexes into the RULE_OPTIONS rows. The defaults pick 2 players, 3 rounds, bonus 35, full
     * house 25, five of a kind 50 and 1 in the chance row.
     */
    private int[] ruleChoice = {0, 2, 0, 0, 0, 1};
    /**
     * Set by main-menu action 1 or 2. It picks the set-up title and whether action 8 starts mode
     * 13 or mode 11.
     */
    private boolean hotSeat;

    private MIDlet midlet;
    /**
     * The frame loop runs while this field holds its thread; release sets it to null, which ends
     * the loop after the current frame.
     */
    Thread loop;
    /**
     * Null outside a match. paint uses this to choose between the menu backdrop and the table.
     */
    DiceScreen dice;
    private Random random = new Random();
    private Font normalFont;
    private Font smallFont;
    private String[] strings;
    /**
     * The edge tile for every framed panel. It is null if FR.png is missing, and drawTiledBorder
     * then draws no edges.
     */
    Image frame;

    public boolean paused;
    public boolean exitRequested;
    public int screenWidth;
    public int screenHeight;
    public int lineHeight;
    public int borderSize;
    /**
     * Frames counted by step, frozen on screen 19. InfoPopup measures its slide and its blink from
     * this counter.
     */
    public int tickCounter;
    public int difficulty = 1;
    public int colorTheme = 1;

    /**
     * One-shot flags: keyPressed sets them, whoever acts on them clears them, and setScreen clears
     * them all. The Alt ones come from the number keys 2, 4, 6, 8 and 5.
     */
    public boolean upKey;
    public boolean downKey;
    public boolean leftKey;
    public boolean rightKey;
    public boolean upKeyAlt;
    public boolean downKeyAlt;
    public boolean leftKeyAlt;
    public boolean rightKeyAlt;
    public boolean actionKey;
    public boolean actionKeyAlt;
    public boolean rollKey;
    public boolean backKey;
    public boolean backKeyAlt;
    public boolean extraKey;
    private boolean menuKey;
    /**
     * Held flags: set on press and cleared only by keyReleased, so they stay true while the key is
     * down. setScreen leaves them alone.
     */
    public boolean upPressed;
    public boolean downPressed;
    public boolean upAltPressed;
    public boolean downAltPressed;

    /**
     * String ids of the soft-key labels; -1 draws no label.
     */
    private int softLeft = -1;
    private int softRight = -1;
    private int softMiddle = -1;

    /**
     * The shared list: items are the row texts, selectedIndex indexes into them, and scrollOffset
     * is the first row shown.
     */
    public String[] items;
    public int selectedIndex;
    public int scrollOffset;
    public int visibleRows;
    /**
     * When set, rows of the form label=value are drawn in two parts.
     */
    public boolean twoPartItems;
    /**
     * False until the first setList call; drawList draws nothing before then.
     */
    public boolean listReady;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int listGap;
    private int listFont;
    private int listAnchor;
    private int listInset;
    private int listBorder;
    private int rowHeight;
    private boolean listCentered;
    /**
     * One action per row, parallel to items. It is null for lists whose rows do nothing, such as
     * statistics.
     */
    private int[] listActions;
    // The scoreboard list, kept while the in-game menu uses the list.
    private String[] keptItems;
    /**
     * The scoreboard's geometry in the order setList takes it, followed by its selection and
     * scroll.
     */
    private int[] keptList;

    /**
     * Everything that is saved, written as one record of 300 ints. Slot 18 is set to -1 before the
     * record is read and again before a new set-up match.
     */
    public int[] savedState = new int[300];
    public int[] unlockedFlags = new int[11];
    public int[] scores = new int[10];
    public String playerName;
    /**
     * Names for each table row, filled by startMatch from string 35 on.
     */
    public String[] slotNames = new String[4];
    public int screenId;
    /**
     * String id of the in-game menu title, changed by selectMenu.
     */
    private int menuTitle = 20;

    public GameMenuCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Rows get 2 px of spacing and the soft-key bar 6 px of padding above the font height.
        lineHeight = normalFont.getHeight() + 2;
        borderSize = normalFont.getHeight() + 6;
        loadStrings();
        frame = loadImage("FR");
        // Default for slot 18 when there is no record yet; a stored record overwrites it.
        savedState[18] = -1;
        try {
            RecordStore store = RecordStore.openRecordStore("dice", true);
            if (store.getNumRecords() > 0) {
                // Only record 1 is used, holding the 300 ints in order at 4 bytes each. A short
                // record stops the reads with an exception, keeping the values read so far.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < savedState.length; i++) {
                    savedState[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Copied out after the record is read, so when there is no record every flag and statistic
        // is 0.
        for (int i = 0; i < unlockedFlags.length; i++) {
            unlockedFlags[i] = savedState[40 + i];
        }
        for (int i = 0; i < scores.length; i++) {
            scores[i] = savedState[60 + i];
        }
        playerName = getString(34);
        setScreen(8);
    }

    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Shows this canvas and starts the frame loop. Coming back after an interruption (running
     * false), a match on screen waits in the in-game menu.
     */
    public final void setActive(boolean running) {
        Display.getDisplay(midlet).setCurrent(this);
        if (!running && screenId == 20) {
            setScreen(19);
        }
        // A second call while the loop is running starts no second thread.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public final void release() {
        // Mode 12 is the tutorial, which is never saved.
        if (dice != null && dice.mode != 12) {
            dice.saveState();
        }
        // The loop notices this at its next check and ends; the thread is not interrupted.
        loop = null;
    }

    public final void run() {
        // Each pass is one frame: input, then a repaint that serviceRepaints completes before the
        // 50 ms sleep, so painting never overlaps the next step.
        while (loop == Thread.currentThread()) {
            step();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame's input step of the current screen. */
    final void step() {
        // The in-game menu holds the clock: DiceScreen's computer turns act on exact ticks.
        if (screenId != 19) {
            tickCounter++;
        }
        // The menu soft key is read and cleared first, so one press acts once, whichever screen
        // takes it.
        boolean back = menuKey;
        menuKey = false;
        if (screenId == 20) {
            if (back) {
                setScreen(19);
            } else {
                dice.handleInput();
                // Only the scoreboard takes *: one it left is dropped, not kept for the next card.
                backKeyAlt = false;
            }
            return;
        }
        // On the menus, up and down move the selection before the action under it is looked up.
        moveCursor();
        int action = listActions == null ? -1 : listActions[selectedIndex];
        boolean left = leftKey || leftKeyAlt;
        boolean fire = actionKey || actionKeyAlt;
        boolean change = left || fire || rightKey || rightKeyAlt;
        // Every change key is consumed each frame, even on rows where it does nothing, so a press
        // never carries over to the next frame.
        leftKey = leftKeyAlt = rightKey = rightKeyAlt = actionKey = actionKeyAlt = false;
        // Back acts as Continue on the in-game menu and returns to the main menu from set-up and
        // statistics; the main menu ignores it.
        if (back) {
            if (screenId != 8) {
                selectAction(screenId == 19 ? 0 : 7);
            }
        } else if (screenId == 9 && action > 8 && change) {
            int rule = action - 9;
            int count = RULE_OPTIONS[rule].length;
            // Left steps back with wrap-around by adding count-1. For rounds at choice 2 (3
            // rounds), (2+6)%7=1 gives 2 rounds. Right or fire steps forward, with 6 wrapping to
            // 0.
            ruleChoice[rule] = (ruleChoice[rule] + (left ? count - 1 : 1)) % count;
            items[selectedIndex] = ruleItem(rule);
        } else if (fire) {
            selectAction(action);
        }
    }

    /** Acts on a menu row; the action is the string id of the row's label. */
    private void selectAction(int action) {
        switch (action) {
            case 0:
                if (screenId == 19) {
                    setScreen(20);
                    // The scoreboard comes back with the geometry kept on entering screen 19.
                    // setList resets selection and scroll, so the kept values are restored after
                    // it.
                    setList(keptList[0], keptList[1], keptList[2], keptList[3], keptItems, keptList[4], keptList[5],
                            keptList[6], keptList[7], keptList[8], 111, null, null, false, 0);
                    selectedIndex = keptList[9];
                    scrollOffset = keptList[10];
                } else {
                    // Continue: the match settings come from savedState slots 90 to 96, then
                    // restoreState loads the rest over the new DiceScreen that startMatch created.
                    startMatch(savedState[96], savedState[95], savedState[90], savedState[91], savedState[92] == 1,
                            savedState[93], savedState[94]);
                    dice.restoreState();
                }
                break;
            case 1:
            case 2:
                hotSeat = action == 2;
                setScreen(9);
                break;
            case 3:
                // Tutorial: mode 12, one player, round setting 0 and the default scoring rules.
                startMatch(12, 1, 0, 35, false, 50, 1);
                break;
            case 4:
                setScreen(10);
                break;
            case 5:
                exitRequested = true;
                // release saves an unfinished match and stops the loop before the MIDlet is
                // destroyed.
                release();
                midlet.notifyDestroyed();
                break;
            case 6:
                // The tutorial is not saved; a match is, unless it is over.
                if (dice.mode != 12) {
                    dice.saveState();
                } else {
                    dice.releaseImages();
                }
                setScreen(8);
                break;
            case 7:
                setScreen(8);
                break;
            case 8:
                savedState[18] = -1;
                // A new match uses the rule values now chosen: mode 13 for hot seat, 11 against
                // the computer.
                startMatch(hotSeat ? 13 : 11, rule(0), rule(1), rule(2), rule(3) == 1, rule(4), rule(5));
                break;
            default:
                break;
        }
    }

    private int rule(int row) {
        // Returns the value of a row's current choice, not its index.
        return RULE_OPTIONS[row][ruleChoice[row]];
    }

    private String ruleItem(int row) {
        String value = "" + rule(row);
        // Full house shows string 15 for the sum option and a fixed 25 otherwise. drawList splits
        // the label=value result into two parts.
        if (row == 3) {
            value = rule(3) == 1 ? getString(15) : "25";
        }
        return getString(9 + row) + "=" + value;
    }

    private void startMatch(int mode, int players, int rounds, int bonus, boolean sumFullHouse, int fiveOfAKind,
            int chanceRows) {
        dice = new DiceScreen(this);
        dice.mode = mode;
        dice.playerCount = players;
        dice.roundCount = rounds;
        dice.upperBonus = bonus;
        dice.jokerRule = sumFullHouse;
        dice.yahtzeeScore = fiveOfAKind;
        dice.extraRows = chanceRows;
        // DiceScreen seats two players in table rows 0 and 2, three in 0, 1 and 3: the hot-seat
        // names follow the seats, so the players are numbered 1 to players.
        int name = 35;
        // With two players the loop gives rows 0 to 3 strings 35, 36, 36, 37; with three it gives
        // 35, 36, 37, 37; with four, 35 to 38. Only the seated rows matter.
        for (int row = 0; row < slotNames.length; row++) {
            slotNames[row] = getString(name);
            if (!(players == 2 && row % 2 == 1 || players == 3 && row == 2)) {
                name++;
            }
        }
        // DiceScreen starts in state 104, and the screen switch after it drops any keys still
        // pending.
        dice.setState(104);
        setScreen(20);
    }

    /** Switches screens; every one-shot key still set is dropped. */
    public final void setScreen(int id) {
        screenId = id;
        upKey = downKey = leftKey = rightKey = upKeyAlt = downKeyAlt = leftKeyAlt = rightKeyAlt = false;
        actionKey = actionKeyAlt = rollKey = backKey = backKeyAlt = extraKey = menuKey = false;
        // Set-up and statistics rows are label=value pairs.
        twoPartItems = id == 9 || id == 10;
        int top = lineHeight * 2;
        if (id == 8) {
            // Leaving a match drops the DiceScreen, so paint shows the menu backdrop again.
            dice = null;
            // Action 0, Continue, is offered only when saved slot 5 is 1.
            showList(savedState[5] == 1 ? new int[]{0, 1, 2, 3, 4, 5} : new int[]{1, 2, 3, 4, 5}, null, 0, top);
            // The main menu has no soft-key labels; set-up and statistics label the right one with
            // string 7.
            setSoftKeys(-1, -1, -1, false);
        } else if (id == 9) {
            String[] rows = new String[7];
            for (int i = 0; i < 6; i++) {
                rows[i] = ruleItem(i);
            }
            rows[6] = getString(8);
            showList(new int[]{9, 10, 11, 12, 13, 14, 8}, rows, 0, top);
            setSoftKeys(-1, 7, -1, false);
        } else if (id == 10) {
            // Ten statistics rows, then eleven achievement rows, all in the small font (-1).
            String[] rows = new String[21];
            for (int i = 0; i < 10; i++) {
                rows[i] = getString(23 + i) + "=" + scores[i];
            }
            for (int i = 0; i < 11; i++) {
                // Achievement names are strings 88, 90 ... 98, then 109, 111 ... 117.
                int key = 88 + i * 2;
                // For i=6 the key would be 100; adding 9 makes it 109.
                if (key > 99) {
                    key += 9;
                }
                rows[10 + i] = getString(key) + "=" + getString(unlockedFlags[i] == 1 ? 16 : 17);
            }
            showList(null, rows, -1, top);
            setSoftKeys(-1, 7, -1, false);
        } else if (id == 19) {
            // Must run before showList replaces items and geometry; Continue restores this kept
            // copy.
            keptItems = items;
            keptList = new int[]{listX, listY, listWidth, listHeight, listGap, listFont, listAnchor, listInset,
                    listBorder, selectedIndex, scrollOffset};
            // Only Continue and Main menu, placed under the title drawn at y 8.
            showList(new int[]{0, 6}, null, 0, lineHeight + 12);
        }
    }

    /** A menu list; rows defaults to the labels of the actions. */
    private void showList(int[] actions, String[] rows, int font, int y) {
        if (rows == null) {
            rows = new String[actions.length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = getString(actions[i]);
            }
        }
        // Every menu is centred, three quarters of the screen wide, and reaches down to the
        // soft-key bar. On a 240 px wide screen the list is 180 px wide and starts at x=30.
        setList(screenWidth >> 3, y, screenWidth * 3 / 4, screenHeight - borderSize - y, rows, 6, font, 0, 4, 1,
                screenId, actions, null, true, 0);
    }

    /** Picks the in-game menu's title: 3 play, 1 a result the player won, 2 one a computer won. */
    public final void selectMenu(int menu) {
        menuTitle = menu == 3 ? 20 : 20 + menu;
    }

    /**
     * The last argument is not used.
     */
    public final void setSoftKeys(int left, int right, int middle, boolean reserved) {
        softLeft = left;
        softRight = right;
        softMiddle = middle;
    }

    protected final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(TABLE_COLOR);
        // With no match, the screen is filled with the table colour and titled with string 18 on
        // the main menu, 4 on statistics, and 2 or 1 on set-up.
        if (dice == null) {
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawScreen(g, getString(screenId == 8 ? 18 : screenId == 10 ? 4 : hotSeat ? 2 : 1));
        } else {
            dice.paint(g);
            // At the table DiceScreen paints alone. On screen 19 the menu panel and list are drawn
            // on top of the table it drew.
            if (screenId != 19) {
                return;
            }
            // The panel is 7/8 of the screen wide and tall enough to cover the menu rows plus 8
            // px.
            drawFramedImage(g, frame, screenWidth - (screenWidth >> 3), listY + visibleRows * rowHeight + 8, true);
            drawText(g, getString(menuTitle), screenWidth >> 1, 8, 0, Graphics.TOP | Graphics.HCENTER, 0, 0);
        }
        drawList(g);
    }

    protected final void keyPressed(int keyCode) {
        // Number keys and the raw soft-key codes are matched first and return, so they are never
        // also read as game actions.
        switch (keyCode) {
            case KEY_NUM2:
                upKeyAlt = upAltPressed = true;
                return;
            case KEY_NUM8:
                downKeyAlt = downAltPressed = true;
                return;
            case KEY_NUM4:
                leftKeyAlt = true;
                return;
            case KEY_NUM6:
                rightKeyAlt = true;
                return;
            case KEY_NUM5:
                actionKeyAlt = true;
                return;
            case KEY_POUND:
                rollKey = true;
                return;
            case KEY_STAR:
                backKeyAlt = true;
                return;
            case -6:
                extraKey = true;
                return;
            case -7:
                menuKey = true;
                return;
            case -8:
                backKey = true;
                return;
            default:
                break;
        }
        // Other keys go through the device's game-action mapping; up and down also set their held
        // flags.
        switch (getGameAction(keyCode)) {
            case UP:
                upKey = upPressed = true;
                break;
            case DOWN:
                downKey = downPressed = true;
                break;
            case LEFT:
                leftKey = true;
                break;
            case RIGHT:
                rightKey = true;
                break;
            case FIRE:
                actionKey = true;
                break;
            default:
                break;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Only held flags are cleared here; one-shot flags wait for the frame that uses them.
        if (keyCode == KEY_NUM2) {
            upAltPressed = false;
        } else if (keyCode == KEY_NUM8) {
            downAltPressed = false;
        } else if (getGameAction(keyCode) == UP) {
            upPressed = false;
        } else if (getGameAction(keyCode) == DOWN) {
            downPressed = false;
        }
    }

    protected final void hideNotify() {
        paused = true;
    }

    protected final void showNotify() {
        paused = false;
    }

    public final int randomValue(int n) {
        // Returns 0 to n-1; n must be positive, or nextInt throws.
        return random.nextInt(n);
    }

    private void loadStrings() {
        Vector lines = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream("/strings.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the resource in 1 KB chunks until read returns -1.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            // Lines are split at \n only, and text after the last \n is dropped, so the file must
            // end with a newline. Line k becomes string id k.
            for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
        } catch (Exception e) {
        }
        // If the resource is missing or cannot be read, no line is split and the table is empty.
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    /** Line id of the string table. */
    public final String getString(int id) {
        // Ids past the last line throw an index exception.
        return strings[id];
    }

    /** Writes the record: the achievements and statistics go in at 40 and 60 first. */
    public final void loadMessage() {
        for (int i = 0; i < unlockedFlags.length; i++) {
            savedState[40 + i] = unlockedFlags[i];
        }
        for (int i = 0; i < scores.length; i++) {
            savedState[60 + i] = scores[i];
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // 1200 bytes: 300 ints of 4 bytes each, in the order the constructor reads them back.
            for (int i = 0; i < savedState.length; i++) {
                out.writeInt(savedState[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("dice", true);
            // The first save adds the record, which in a new store gets id 1, the id the
            // constructor and later saves use.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final Image loadImage(String name) {
        try {
            // Returns null when the PNG is missing or cannot be decoded, so callers must accept
            // null.
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public final Image loadImageVariant(String base, String name) {
        Image image = loadImage(name);
        // Tries name first and falls back to base.
        return image != null ? image : loadImage(base);
    }

    private Font font(int font) {
        // Any negative font id means the small font; every other id means the normal one.
        return font < 0 ? smallFont : normalFont;
    }

    public final int measureText(String text, int font) {
        return font(font).stringWidth(text);
    }

    /** Breaks at each \N and between words, so that each line fits width where its words do. */
    public final String[] wrapText(String text, int width, int font) {
        Font f = font(font);
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            // The marker is the two characters backslash and N, not a newline, which is why start
            // skips two.
            int end = text.indexOf("\\N", start);
            String part = text.substring(start, end < 0 ? text.length() : end);
            String line = "";
            int pos = 0;
            while (pos < part.length()) {
                int space = part.indexOf(' ', pos);
                if (space < 0) {
                    space = part.length();
                }
                String word = part.substring(pos, space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word moves to a new line only when the line already has words, so a single
                // word wider than width stays unbroken on its own line.
                if (line.length() > 0 && f.stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                pos = space + 1;
            }
            // Each part adds one line even when empty, so text ending in the marker gives an empty
            // last line.
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Index of the first character not wholly left of the box, for a line drawn offset px right. */
    private int clipStart(String text, int offset, Font f) {
        int i = 0;
        // offset is negative when the line is scrolled left. With 6 px characters and offset -10,
        // the first character ends at -4 and is skipped; the second ends at 2 and is kept, giving
        // 1.
        while (i < text.length() && offset + f.substringWidth(text, 0, i + 1) <= 0) {
            i++;
        }
        return i;
    }

    /** The x, from the line's start, where the part that clipText returns begins. */
    public final int clipOffset(String text, int offset, int font, int anchor) {
        Font f = font(font);
        // In the same example this gives -10 + 6 = -4, where the second character starts. anchor
        // is not used.
        return offset + f.substringWidth(text, 0, clipStart(text, offset, f));
    }

    /** The part of the line that shows: from clipOffset on, as many characters as fit width. */
    public final String clipText(String text, int offset, int font, int anchor, int width) {
        Font f = font(font);
        int start = clipStart(text, offset, f);
        int end = start;
        // Adds characters while their width from start stays within width, so a last, partly
        // visible character is left out.
        while (end < text.length() && f.substringWidth(text, start, end + 1 - start) <= width) {
            end++;
        }
        return text.substring(start, end);
    }

    /**
     * Draws in the text colour; anchor 0 and TOP alone both mean the top left corner. The clip is
     * the whole screen: DiceScreen draws text while its clip still holds the last image it drew.
     */
    public final void drawText(Graphics g, String text, int x, int y, int font, int anchor, int reserved,
            int reserved2) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(TEXT_COLOR);
        g.setFont(font(font));
        // anchor 0 becomes LEFT|TOP, and HCENTER alone becomes HCENTER|TOP.
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
            anchor |= Graphics.TOP;
        }
        g.drawString(text, x, y, anchor);
    }

    /** What every screen has: the title centred at the top, the soft-key bar at the bottom. */
    public final void drawScreen(Graphics g, String title) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (title.length() > 0) {
            drawText(g, title, screenWidth >> 1, 4, 0, Graphics.TOP | Graphics.HCENTER, 0, 0);
        }
        // The bar is borderSize high. Labels sit 2 px below its top: the left one 6 px in, the
        // right one 6 px from the edge.
        int y = screenHeight - borderSize;
        g.setColor(BAR_COLOR);
        g.fillRect(0, y, screenWidth, borderSize);
        if (softLeft >= 0) {
            drawText(g, getString(softLeft), 6, y + 2, 0, 0, 0, 0);
        }
        if (softMiddle >= 0) {
            drawText(g, getString(softMiddle), screenWidth >> 1, y + 2, 0, Graphics.TOP | Graphics.HCENTER, 0, 0);
        }
        if (softRight >= 0) {
            drawText(g, getString(softRight), screenWidth - 6, y + 2, 0, Graphics.TOP | Graphics.RIGHT, 0, 0);
        }
    }

    /** Tiles the image along the four edges of a width x height area at the origin. */
    public static void drawTiledBorder(Graphics g, Image tile, int width, int height) {
        if (tile == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the caller's clip, so tiles running past the right or bottom
        // edge are cut off. The caller's clip is put back at the end.
        g.clipRect(0, 0, width, height);
        int w = tile.getWidth();
        int h = tile.getHeight();
        for (int x = 0; x < width; x += w) {
            // Anchor 20 is TOP|LEFT.
            g.drawImage(tile, x, 0, 20);
            g.drawImage(tile, x, height - h, 20);
        }
        // Side tiles start below the top row and stop before the bottom one. For a 100x40 area
        // with 10x10 tiles, the top and bottom rows sit at y=0 and 30, and the sides at y=10 and
        // 20.
        for (int y = h; y < height - h; y += h) {
            g.drawImage(tile, 0, y, 20);
            g.drawImage(tile, width - w, y, 20);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** A panel width x height centred across the screen from its top, its edges tiled from frame. */
    public final void drawFramedImage(Graphics g, Image frame, int width, int height, boolean fill) {
        // Subtraction binds before the shift, giving (screenWidth - width) / 2. The panel's top is
        // at y 0 of the current translation, so callers translate to place it vertically.
        int x = screenWidth - width >> 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (fill) {
            g.setColor(PANEL_COLOR);
            g.fillRect(x, 0, width, height);
        }
        // Translating lets drawTiledBorder work from its own origin.
        g.translate(x, 0);
        drawTiledBorder(g, frame, width, height);
        g.translate(-x, 0);
    }

    /** A message box centred on the screen, the text wrapped to the width and each line centred. */
    public final void drawCaptionedImage(Graphics g, Image frame, String text, int width) {
        // 8 px margin on each side. Three lines at lineHeight 18 make a 70 px box, placed at y=125
        // on a 320 px screen.
        String[] lines = wrapText(text, width - 16, 0);
        int height = lines.length * lineHeight + 16;
        int y = screenHeight - height >> 1;
        g.translate(0, y);
        drawFramedImage(g, frame, width, height, true);
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], screenWidth >> 1, 8 + i * lineHeight, 0, Graphics.TOP | Graphics.HCENTER, 0, 0);
        }
        g.translate(0, -y);
    }

    /**
     * Replaces the list: rows rowGap apart in the font, text inset from the sides, the selected row
     * framed border px thick. actions are what the rows of a menu do; owner, icons and scrollBar
     * are not used.
     */
    public final void setList(int x, int y, int width, int height, String[] items, int rowGap, int font,
            int anchor, int inset, int border, int owner, int[] actions, Image[] icons, boolean centered,
            int scrollBar) {
        listX = x;
        listY = y;
        listWidth = width;
        listHeight = height;
        listGap = rowGap;
        listFont = font;
        listAnchor = anchor;
        listInset = inset;
        listBorder = border;
        listActions = actions;
        listCentered = centered;
        this.items = items;
        // With a 16 px font and rowGap 6, rows are 22 px high. A 262 px main-menu list fits
        // (262-18)/22=11 rows, capped at its 5 items.
        rowHeight = font(font).getHeight() + rowGap;
        // One line height below the rows stays free: DiceScreen's scoreboard list is given a line
        // more than the panel it draws round it.
        visibleRows = Math.min((height - lineHeight) / rowHeight, items.length);
        // Every call starts at the top row, which is why Continue restores selection and scroll
        // after it.
        selectedIndex = 0;
        scrollOffset = 0;
        listReady = true;
    }

    public final void drawList(Graphics g) {
        if (!listReady) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int row = 0; row < visibleRows; row++) {
            int index = scrollOffset + row;
            int y = listY + row * rowHeight;
            if (index == selectedIndex) {
                g.setColor(SELECT_COLOR);
                // The frame is drawn border times, each 1 px further in.
                for (int b = 0; b < listBorder; b++) {
                    g.drawRect(listX + b, y + b, listWidth - 1 - 2 * b, rowHeight - 1 - 2 * b);
                }
            }
            String text = items[index];
            // Only the first '=' splits the row; the value is right-aligned by measuring its
            // width.
            int split = twoPartItems ? text.indexOf('=') : -1;
            // Half the row gap sits above the text and half below.
            int textY = y + (listGap >> 1);
            if (split >= 0) {
                String value = text.substring(split + 1);
                drawText(g, text.substring(0, split), listX + listInset, textY, listFont, listAnchor, 0, 0);
                drawText(g, value, listX + listWidth - listInset - measureText(value, listFont), textY, listFont,
                        listAnchor, 0, 0);
            } else if (listCentered) {
                drawText(g, text, listX + (listWidth - measureText(text, listFont) >> 1), textY, listFont,
                        listAnchor, 0, 0);
            } else {
                drawText(g, text, listX + listInset, textY, listFont, listAnchor, 0, 0);
            }
        }
    }

    /** Up and down move the selection with wrap-around, by the rules of DiceScreen's left/right. */
    public final void moveCursor() {
        if (upKey || upKeyAlt) {
            upKey = upKeyAlt = false;
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = items.length - 1;
                // Wrapping to the end first sets a scroll that the check below may raise. With 21
                // rows and 10 visible, scroll is 10, then 20-10>=10 raises it to 11, showing rows
                // 11 to 20. With 5 rows all visible, the -1 becomes 0.
                scrollOffset = items.length - 1 - visibleRows;
            }
            // Moving up keeps one row above the selection in view when there is one: selection 5
            // at scroll 5 sets scroll 4.
            if (selectedIndex - scrollOffset <= 0) {
                scrollOffset = selectedIndex - 1;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            if (selectedIndex - scrollOffset >= visibleRows) {
                scrollOffset = selectedIndex - visibleRows + 1;
            }
        }
        if (downKey || downKeyAlt) {
            downKey = downKeyAlt = false;
            selectedIndex++;
            if (selectedIndex >= items.length) {
                selectedIndex = 0;
                scrollOffset = 0;
            }
            // Moving down, the selection settles on the last visible row. With 10 visible,
            // reaching 9 keeps scroll 0, and reaching 10 sets scroll 1.
            if (selectedIndex - scrollOffset >= visibleRows - 1) {
                scrollOffset = selectedIndex - visibleRows + 1;
            }
        }
    }
}

/*
 * Drives the game through the inherited helpers (key presses, frames, restarts) and checks the
 * canvas fields, the on-screen text and the saved int record. Card slots are read from 100 on, 15
 * per table row, and slots 200 to 204 are read as the dice. Each test begins on the main menu, as
 * the first test checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One test a job, played through the MIDlet as the player plays it. */
public class GameJobsTest extends Phone {

    /**
     * Counts the filled slots of one table row's card: 14 slots from 100 + row*15, each filled
     * when not negative. Row 2 reads slots 130 to 143.
     */
    private int booked(int row) {
        int[] record = record();
        int count = 0;
        for (int slot = 0; slot < 14; slot++) {
            if (record[100 + row * 15 + slot] >= 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Copies values from index from up to, but not including, to; part(x, 200, 205) gives five
     * values.
     */
    private int[] part(int[] values, int from, int to) {
        int[] part = new int[to - from];
        System.arraycopy(values, from, part, 0, part.length);
        return part;
    }

    @Test
    public void startsOnTheMainMenu() {
        assertEquals(8, game.screenId);
        assertArrayEquals(new String[]{"New game", "Hot seat", "Tutorial", "Statistics", "Exit"}, game.items);
        assertTrue(text().startsWith("Dice\nNew game\nHot seat\n"));
    }

    @Test
    public void matchAgainstTheComputer() {
        newMatch(false, 0, 5);
        assertEquals(1, dice().roundCount);
        roll();
        int[] first = part(record(), 200, 205);
        for (int i = 0; i < 5; i++) {
            assertTrue(first[i] >= 1 && first[i] <= 6);
        }
        // UP, LEFT and a roll change only the fifth die: the first four stay the same, and
        // scores[9], shown as Dice rolled, counts 5 + 1 = 6.
        press(UP, LEFT);
        roll();
        assertEquals(2, record()[229]);
        assertEquals(6, game.scores[9]);
        assertArrayEquals(part(first, 0, 4), part(record(), 200, 204));

        // * at the table opens nothing, and the next Clear opens the scoreboard; * closes it.
        press(STAR);
        assertEquals(11, dice().state);
        press(CLEAR);
        frames(1);
        assertEquals(111, dice().state);
        press(STAR);
        assertEquals(11, dice().state);
        press(CLEAR);
        assertEquals(111, dice().state);
        press(FIRE);
        // Fire books one slot on the player's card in row 0, which passes the turn.
        assertEquals(1, booked(0));
        assertFalse(dice().myTurn);
        // In a two-player match the computer sits in table row 2, the seat startMatch's names
        // follow.
        assertEquals(0, booked(2));
        // The computer acts on ticks, so the test keeps pressing SKIP until the turn comes back.
        while (!dice().myTurn) {
            press(SKIP);
        }
        assertEquals(1, booked(2));

        playToMenu();
        assertEquals(8, game.screenId);
        assertEquals(1, game.scores[0]);
        assertEquals(1, game.scores[3]);
        assertEquals(1, game.scores[4] + game.scores[5]);
        // Three downs reach Statistics because the finished match left no Continue row.
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(10, game.screenId);
        assertTrue(text().contains("Rounds played\n1\n"));
        assertTrue(text().contains("Matches played\n1\n"));
    }

    @Test
    public void hotSeatMatch() {
        newMatch(true, 0, 5);
        assertTrue(text().contains("Turn: Player 1\n"));
        // Both cards are full but for Chance; the first player has 30 in Sixes.
        edit(100, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0);
        edit(130, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        press(FIRE);
        roll();
        press(CLEAR);
        assertEquals(117, dice().state);
        press(FIRE);
        assertEquals(2, record()[290]);
        assertTrue(text().contains("Turn: Player 2\n"));
        press(FIRE);
        roll();
        press(CLEAR, FIRE);
        assertEquals(118, dice().state);
        assertTrue(text().replace('\n', ' ').contains("Player 1 wins the match!"));
        String shown = "";
        // The box blinks with the tick, so eight frames are collected to catch the text at least
        // once.
        for (int i = 0; i < 8; i++) {
            frames(1);
            shown += text();
        }
        assertTrue(shown.contains("Congratulations!\n"));
        press(FIRE);
        assertTrue(text().contains("Winner: Player 1 "));
        press(FIRE);
        assertEquals(8, game.screenId);
    }

    @Test
    public void tutorial() {
        // Two downs select Tutorial, action 3.
        press(DOWN, DOWN, FIRE);
        frames(1);
        assertTrue(text().contains("Welcome!"));
        press(FIRE, FIRE, FIRE);
        settle();
        assertEquals(114, dice().state);
        assertTrue(text().contains("1 2 3 4 5: a large"));
        press(FIRE);
        assertEquals(115, dice().state);
        assertEquals(12, game.selectedIndex);
        assertEquals("Large straight=> 40", row(12));
        assertEquals("Small straight=> 30", row(11));
        press(UP, FIRE);
        assertTrue(text().replace('\n', ' ').contains("That row scores, but this lesson wants Large straight"));
        assertEquals(115, dice().state);
        press(FIRE, DOWN, FIRE);
        assertEquals(112, dice().state);
        settle();
        assertTrue(text().replace('\n', ' ').contains("A new turn: 1 6 2 4 6."));
    }

    @Test
    public void mainMenuSavesTheMatchAndContinueBringsItBack() throws Exception {
        newMatch(false);
        roll();
        // Slots 90 to 299 must come back unchanged after Continue.
        int[] before = part(record(), 90, 300);
        press(MENU);
        assertEquals(19, game.screenId);
        assertTrue(text().contains("Pause\nContinue\nMain menu\n"));
        press(DOWN, FIRE);
        assertEquals(8, game.screenId);
        restart(false);
        // Continue appears only when saved slot 5 is 1, so this shows the save reached the record.
        assertEquals("Continue", game.items[0]);
        press(FIRE);
        assertEquals(20, game.screenId);
        frames(1);
        assertArrayEquals(before, part(record(), 90, 300));
    }

    @Test
    public void achievementsAndStatisticsSurviveARestart() throws Exception {
        newMatch(false);
        roll();
        setDice(0, 6, 6, 6, 6, 5);
        press(CLEAR);
        // RIGHT steps the scoreboard cursor until it reaches row 14.
        while (game.selectedIndex != 14) {
            press(RIGHT);
        }
        press(FIRE);
        assertTrue(text().contains("Achievement unlocked:"));
        assertTrue(text().contains("Chance of 25+\n"));
        press(FIRE, MENU, DOWN, FIRE);
        restart(false);
        assertEquals(1, game.unlockedFlags[0]);
        assertEquals(5, game.scores[9]);
        // Four downs here, because Continue now heads the main menu.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        // Eleven downs move past the ten statistics rows so that the achievement rows scroll into
        // view.
        for (int i = 0; i < 11; i++) {
            press(DOWN);
        }
        assertTrue(text().contains("Dice rolled\n5\n"));
        assertTrue(text().contains("Chance of 25+\nyes\n"));
        assertTrue(text().contains("Upper bonus\n-\n"));
    }

    @Test
    public void ruleSettingsChangeTheScores() {
        // bonus 50, full house the sum of the dice, five of a kind 100, two Chance rows
        newMatch(false, 0, 0, 1, 1, 1, 1);
        roll();
        setDice(0, 2, 2, 5, 5, 5);
        press(CLEAR);
        // Two Chance rows make the scoreboard 18 rows long.
        assertEquals(18, game.items.length);
        assertEquals("Full house=> 19", row(10));
        assertEquals("Chance=> 19", row(14));
        assertEquals("Chance=> 19", row(15));
        press(CLEAR);
        setDice(0, 5, 5, 5, 5, 5);
        edit(100, 3, 6, 9, 12, 15, 18);
        press(CLEAR);
        assertEquals("Full house=-", row(10));
        assertEquals("Five of a kind=> 100", row(13));
        assertEquals("Bonus=50", row(6));
    }

    @Test
    public void interruptionBringsTheMatchBackInTheInGameMenu() {
        newMatch(false);
        roll();
        game.hideNotify();
        assertTrue(game.paused);
        // startApp brings a match back in the in-game menu, screen 19.
        midlet.startApp();
        assertEquals(19, game.screenId);
        int tick = game.tickCounter;
        // step leaves tickCounter alone on screen 19, so five frames change nothing.
        frames(5);
        assertEquals(tick, game.tickCounter);
        // FIRE on the first row, Continue, returns to the table with the scoreboard restored.
        press(FIRE);
        assertEquals(20, game.screenId);
        assertEquals(11, dice().state);
    }

    /** The rows a text box shows, frame after frame, each change once. */
    private String scroll(MarqueeText box, int ticks) {
        String seen = "";
        String last = null;
        for (int i = 0; i < ticks; i++) {
            // A fresh Screen each tick makes text() hold only this frame's rows.
            screen = new Screen(image.getGraphics());
            box.paint(screen);
            String rows = "[" + text().replace('\n', ' ').trim() + "]";
            if (!rows.equals(last)) {
                seen += rows;
            }
            last = rows;
            box.advance();
        }
        return seen;
    }

    @Test
    public void marqueeTextScrollModes() {
        // Ten lines, split at the two-character \N marker that wrapText breaks on.
        String text = "L0\\NL1\\NL2\\NL3\\NL4\\NL5\\NL6\\NL7\\NL8\\NL9";
        game.tickCounter = 4;
        MarqueeText keys = new MarqueeText(game);
        keys.configure(text, 0, 0, 150, 100, 0, 0, 0, 0);
        assertEquals("[} L0 L1 L2]", scroll(keys, 50));
        // downPressed and upAltPressed are held flags, so they stay set across all the scrolled
        // ticks.
        game.downPressed = true;
        assertTrue(scroll(keys, 100).endsWith("[{ L7 L8 L9]"));
        game.downPressed = false;
        game.upAltPressed = true;
        assertTrue(scroll(keys, 100).endsWith("[} L0 L1 L2]"));
        game.upAltPressed = false;

        MarqueeText bounce = new MarqueeText(game);
        bounce.configure(text, 0, 0, 150, 100, 0, 0, 0, 1);
        String seen = scroll(bounce, 340);
        assertTrue(seen.startsWith("[L0 L1 L2][L1 L2][L1 L2 L3]"));
        assertTrue(seen.indexOf("[L0 L1 L2]", seen.indexOf("[L7 L8 L9]")) > 0);

        MarqueeText rolling = new MarqueeText(game);
        rolling.configure(text, 0, 0, 150, 100, 0, 0, 0, 2);
        seen = scroll(rolling, 130);
        assertTrue(seen.startsWith("[L0 L1 L2][L1 L2 L3]"));
        assertTrue(seen.indexOf("[L7 L8 L9][L8 L9][L9][][L0]") > 0);
        assertFalse(seen.endsWith("[]"));
    }
}

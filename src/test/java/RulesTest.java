/*
 * Checks game rules through the real canvas: scoring of every row, which slot the computer books,
 * when achievements unlock, text wrapping and clipping, and list scrolling. Each test begins from
 * the wiped store set up by freshStart, opens a match by key presses and then writes dice and
 * booked scores straight into the save record. It reads the results back from the scoreboard rows,
 * record cells, unlockedFlags and the text of the last frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules and branches the jobs rest on: scoring, the computer's choices, achievements, text, lists. */
public class RulesTest extends Phone {

    /** The scoreboard rows, Ones to Chance, as shown for these dice before anything is booked. */
    private String scoreboard(int... faces) {
        // The faces go into row 0; the CLEAR before reading brings the scoreboard up for them, and
        // the CLEAR after closes it again for the next call.
        setDice(0, faces);
        press(CLEAR);
        String rows = "";
        for (int i = 0; i < 15; i++) {
            rows += row(i) + ";";
        }
        press(CLEAR);
        return rows;
    }

    @Test
    public void scoringOfEachRow() {
        newMatch(false);
        roll();
        // Five different faces: 1+2+3+4+5 makes Chance 15 and both straights, while Sixes, the
        // kinds and Full house stay empty.
        assertEquals("Ones=> 1;Twos=> 2;Threes=> 3;Fours=> 4;Fives=> 5;Sixes=-;Bonus=0;Total=0;"
                + "Three of a kind=-;Four of a kind=-;Full house=-;Small straight=> 30;Large straight=> 40;"
                + "Five of a kind=-;Chance=> 15;", scoreboard(1, 2, 3, 4, 5));
        assertTrue(scoreboard(2, 3, 4, 5, 5).indexOf("Small straight=> 30;Large straight=-;") > 0);
        assertTrue(scoreboard(1, 3, 4, 5, 6).indexOf("Small straight=> 30;Large straight=-;") > 0);
        assertTrue(scoreboard(1, 2, 3, 5, 6).indexOf("Small straight=-;Large straight=-;") > 0);
        // Three threes and two fives: Three of a kind takes the sum 3+3+3+5+5 = 19, and Full house
        // gives a flat 25.
        assertTrue(scoreboard(3, 3, 3, 5, 5).indexOf("Three of a kind=> 19;Four of a kind=-;Full house=> 25;") > 0);
        assertTrue(scoreboard(6, 6, 6, 6, 2).indexOf("Three of a kind=> 26;Four of a kind=> 26;Full house=-;") > 0);
        assertTrue(scoreboard(4, 4, 4, 4, 4).indexOf("Full house=-;Small straight=-;Large straight=-;"
                + "Five of a kind=> 50;Chance=> 20;") > 0);

        // Upper slots 3+6+9+12+15+18 = 63 earn the 35 bonus, so Total = 98.
        edit(100, 3, 6, 9, 12, 15, 18);
        assertTrue(scoreboard(1, 1, 1, 1, 2).startsWith("Ones=3;Twos=6;Threes=9;Fours=12;Fives=15;Sixes=18;Bonus=35;Total=98;"));
        // Ones drops to 2, the upper sum drops to 62 and the bonus goes away, which places the
        // bonus threshold above 62 and at most 63.
        edit(100, 2);
        assertTrue(scoreboard(1, 1, 1, 1, 2).indexOf("Bonus=0;Total=62;") > 0);
    }

    /** What the computer in row 2 books after its third roll with these dice, as "slot=score". */
    private String computerBooks(int... faces) {
        // All 15 slots of row 2, indexes 130 to 144, are set to -1 so every choice is open.
        int[] open = new int[15];
        for (int i = 0; i < open.length; i++) {
            open[i] = -1;
        }
        edit(130, open);
        // its turn, rolling, third roll next
        edit(221, 0, 1, 2, 2, -1, -1, -1, 0, 2);
        setDice(2, faces);
        // SKIP hands the turn on and two frames let the computer finish; only slots 0 to 13 are
        // read back.
        press(SKIP);
        frames(2);
        String booked = "";
        for (int slot = 0; slot < 14; slot++) {
            if (cell(2, slot) >= 0) {
                booked += slot + "=" + cell(2, slot);
            }
        }
        return booked;
    }

    @Test
    public void computerChoicesAfterItsThirdRoll() {
        newMatch(false);
        roll();
        // Slot numbers here are record slots, not scoreboard lines: 10=40 means slot 10 was booked
        // with 40 points.
        assertEquals("10=40", computerBooks(1, 2, 3, 4, 5));
        assertEquals("8=25", computerBooks(6, 6, 6, 5, 5));
        assertEquals("5=24", computerBooks(6, 6, 6, 6, 2));
        // fives 15 is preferred to a chance of 18 under 23
        assertEquals("4=15", computerBooks(5, 5, 5, 1, 2));
        // 27 or more: the best, later slot on a tie
        assertEquals("12=27", computerBooks(6, 6, 6, 5, 4));
        // Two ones, one two and two threes fit no row above 10 points, and the sum 10 goes to slot
        // 12.
        assertEquals("12=10", computerBooks(1, 1, 2, 3, 3));
    }

    private void book(int index, int... faces) {
        // Dice go into row 0 before CLEAR; index is the scoreboard line that RIGHT moves to, e.g.
        // 14 is Chance and 5 is Sixes.
        edit(221, 1, 0);
        setDice(0, faces);
        press(CLEAR);
        while (game.selectedIndex != index) {
            press(RIGHT);
        }
        press(FIRE);
    }

    @Test
    public void fireOnTheBonusAndTotalLinesBooksNothing() {
        newMatch(false);
        roll();
        press(CLEAR);
        for (int index = 6; index < 8; index++) {
            while (game.selectedIndex != index) {
                press(RIGHT);
            }
            press(FIRE);
            assertEquals(111, dice().state);
            for (int slot = 0; slot < 14; slot++) {
                assertEquals(-1, cell(0, slot));
            }
        }
    }

    @Test
    public void threeOfEachFaceComesWithTheSixUpperRows() throws Exception {
        newMatch(false);
        roll();
        // Fives holds 10 rather than 15, so booking Sixes as 18 still leaves flag 2 at 0.
        edit(100, 3, 6, 9, 12, 10);
        book(5, 6, 6, 6, 1, 2);
        assertEquals(18, cell(0, 5));
        assertEquals(0, game.unlockedFlags[2]);

        restart(true);
        newMatch(false);
        roll();
        // With 15 in Fives every upper row holds three times its face once Sixes gets 18, and flag
        // 2 turns 1.
        edit(100, 3, 6, 9, 12, 15);
        book(5, 6, 6, 6, 1, 2);
        assertEquals(1, game.unlockedFlags[2]);
        assertTrue(text().contains("Three of each\n"));
    }

    /** Ends a two-round match won by the player, a computer having scored this in round one. */
    private void winSecondRound(int computerFirstRound) {
        // Six RIGHT presses on the second set-up row.
        newMatch(false, 0, 6);
        roll();
        edit(160, 200);
        edit(180, computerFirstRound);
        edit(220, 1);
        // Twelve values fill row 0 slots 0 to 11, so the Chance booked below is one of the last
        // open slots; the upper sum 105 is above the bonus threshold.
        edit(100, 5, 10, 15, 20, 25, 30, 0, 0, 0, 0, 0, 0);
        edit(130, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        book(14, 6, 6, 6, 6, 5);
        // FIRE is pressed until state is 110, at most 20 times, and the win message is read from
        // the frame left at that point.
        for (int i = 0; i < 20 && dice().state != 110; i++) {
            press(FIRE);
        }
        assertTrue(text().replace('\n', ' ').contains("You win the match!"));
    }

    @Test
    public void everyRoundWonOnlyWhenNoComputerWonARound() throws Exception {
        // Same ending twice, only with 300 and then 100 written at index 180: flag 6 stays 0 with
        // 300 and turns 1 with 100.
        winSecondRound(300);
        assertEquals(0, game.unlockedFlags[6]);
        restart(true);
        winSecondRound(100);
        assertEquals(1, game.unlockedFlags[6]);
    }

    @Test
    public void theNextRoundOpensWithThePlayersFirstRoll() {
        newMatch(false, 0, 6);
        roll();
        // Zeros fill row 0 slots 0 to 11 and row 2 slots 0 to 12, so a Chance booking is the only
        // scoring left.
        edit(100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        edit(130, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // a chance of 5: no computer total is lower, so the player starts the next round
        book(14, 1, 1, 1, 1, 1);
        for (int i = 0; i < 50 && dice().state != 110; i++) {
            press(SKIP);
        }
        // After the SKIPs reach state 110, FIRE is pressed until the table is back in state 11.
        for (int i = 0; i < 20 && dice().state != 11; i++) {
            press(FIRE);
        }
        assertEquals(1, record()[220]);
        frames(40);
        assertTrue(dice().myTurn);
        roll();
        // After the first roll, index 229 holds 1 and the first die of row 0, at index 200, is no
        // longer 0.
        assertEquals(1, record()[229]);
        assertTrue(record()[200] > 0);
    }

    @Test
    public void wrapAndClipLongAndEmptyText() {
        assertArrayEquals(new String[]{""}, game.wrapText("", 100, 0));
        // The literal holds backslash-N markers: each one breaks the line, so two in a row leave
        // an empty line.
        assertArrayEquals(new String[]{"a", "", "b c"}, game.wrapText("a\\N\\Nb c", 100, 0));
        String text = "the quick brown fox jumps over the lazy dog";
        // The width is exactly that of the first three words, so the first line must be just
        // those, and joining all lines with single spaces must give back the whole text.
        int width = game.measureText("the quick brown", 0);
        String[] lines = game.wrapText(text, width, 0);
        assertEquals("the quick brown", lines[0]);
        String joined = lines[0];
        for (int i = 1; i < lines.length; i++) {
            assertTrue(game.measureText(lines[i], 0) <= width);
            joined += " " + lines[i];
        }
        assertEquals(text, joined);

        assertEquals("", game.clipText("", 0, 0, 0, 50));
        assertEquals(0, game.clipOffset("", 0, 0, 0));
        String shown = game.clipText(text, 0, 0, 0, width);
        assertEquals("the quick brown", shown.trim());
        // One more character than the clipped text would overflow the width, so clipText keeps as
        // much as fits.
        assertTrue(game.measureText(text.substring(0, shown.length() + 1), 0) > width);
        int left = game.measureText("the ", 0);
        // Shifting left by the width of "the " drops the first word entirely and gives offset 0;
        // one pixel less shows the leading space and gives a negative offset.
        assertTrue(game.clipText(text, -left, 0, 0, width).startsWith("quick"));
        assertEquals(0, game.clipOffset(text, -left, 0, 0));
        assertTrue(game.clipText(text, 1 - left, 0, 0, width).startsWith(" quick"));
        assertTrue(game.clipOffset(text, 1 - left, 0, 0) < 0);
    }

    @Test
    public void listsWrapAroundAndKeepTheSelectionInView() {
        // UP from entry 0 wraps to 4 and DOWN wraps back to 0; three DOWNs and FIRE then open
        // screen 10, whose list is longer than visibleRows.
        press(UP);
        assertEquals(4, game.selectedIndex);
        press(DOWN);
        assertEquals(0, game.selectedIndex);
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(10, game.screenId);
        assertTrue(game.visibleRows < game.items.length);
        for (int i = 0; i < game.items.length; i++) {
            int selected = game.selectedIndex;
            assertEquals(i, selected);
            // On every step the selection must sit inside the scroll window, and the window must
            // not run past the end of the list.
            assertTrue(game.scrollOffset <= selected && selected < game.scrollOffset + game.visibleRows);
            assertTrue(game.scrollOffset + game.visibleRows <= game.items.length);
            String item = game.items[selected];
            // Only the label before '=' is checked, since the list's drawn text is matched up to
            // that point.
            assertTrue(text().contains(item.substring(0, item.indexOf('=')) + "\n"));
            press(DOWN);
        }
        // A full pass of DOWNs wraps to 0 and scrolls back to the top; UP then jumps to the last
        // entry.
        assertEquals(0, game.selectedIndex);
        assertTrue(text().startsWith("Statistics\nBack\nRounds played\n"));
        press(UP);
        assertEquals(game.items.length - 1, game.selectedIndex);
        assertTrue(text().contains("All achievements\n"));
    }
}

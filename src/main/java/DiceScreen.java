/*
 * Runs a dice-category game screen on the MIDP lcdui API with four seats: row 0 of every per-seat
 * table is the bottom seat worked by the keypad, and rows 1 to 3 sit left, top and right, played
 * by advanceRoll or, in mode 13, by the keypad in turn. The host calls handleInput each frame and
 * paint to draw; both drive a numeric state machine through setState, and the roll animations
 * change state from inside paint. Faces, booked scores and round totals live in int tables where
 * -1 means empty. saveState and restoreState copy them to fixed game.savedState offsets once
 * setState(104) has allocated them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State codes used here: 104 allocates tables and loads images, 11 is the table with dice, 111 and
 * 117 show a scorecard to book from, 110 and 118 show round results, 112 and 113 play the roll
 * animations, and 114 to 116 run the scripted sequence of mode 12.
 */
public final class DiceScreen {

    /**
     * Host canvas. It supplies screen size, strings, images, random values, the list widget and
     * the saved-state array, and exposes each key as a boolean that this class clears once it has
     * acted on it.
     */
    private GameMenuCanvas game;
    /**
     * Current state code. Only setState writes it, and both handleInput and paint branch on it.
     */
    public int state;
    /**
     * State held before the latest setState; case 11 reads it to tell whether it follows a round
     * result (110, 118) or setup (104).
     */
    private int prevState;
    private int width;
    private int height;
    /**
     * Seats in use, handled for 2, 3 and 4. Two seats use rows 0 and 2, three use rows 0, 1 and 3,
     * and four use every row; each loop over players repeats this mapping.
     */
    public int playerCount;
    /**
     * Shows the per-round result table in states 110 and 118, and the script text in mode 12.
     */
    private MarqueeText messageBox;
    /**
     * Shows the leader line, with the top name and total, above the result table.
     */
    private MarqueeText scoreBox;
    /**
     * Strip of six faces stacked vertically, one die wide; its width becomes cellSize.
     */
    private Image dieImage;
    /**
     * Frame image of the bottom and top seats; frameVImage is the side seats' frame.
     */
    private Image frameHImage;
    private Image frameVImage;
    private Image pointerImage;
    /**
     * Holds two buttons stacked in halves: paint shows the top half at the left cursor stop and
     * the bottom half at the right one.
     */
    private Image headerImage;
    /**
     * Grid of tumbling dice with six rows, one per face, and one column per pose; its height
     * divided by six gives dieSpacing.
     */
    private Image dieSelectImage;
    /**
     * Banner that slides down at the start of a re-roll; dicAnimImage and hacAnimImage are the
     * vertical frame strips played in states 113 and 112.
     */
    private Image bannerImage;
    private Image dicAnimImage;
    private Image hacAnimImage;
    /**
     * Backing image for captions and the scorecard panel; frameAltImage is tiled as the screen
     * border.
     */
    private Image frameImage;
    private Image frameAltImage;
    /**
     * What one row's dice would score in each category, filled by scoreCategories; -1 marks a
     * category the dice do not qualify for. Index 14 stays -1.
     */
    private int[] categoryScores;
    /**
     * Booked scores per row. Columns 0 to 5 count faces one to six, columns 6 to 11 + extraRows
     * are the lower categories, and column 14 holds the total from updateRowTotals; -1 marks an
     * open category.
     */
    private int[][] scoreTable;
    /**
     * Total of each row at the end of each round, indexed by roundIndex, with -1 for rounds not
     * played. With seven columns, roundIndex must stay below 7.
     */
    private int[][] roundScores;
    /**
     * Five faces per row: 1 to 6, or -1 for a die not rolled yet or picked to re-roll.
     */
    private int[][] diceFaces;
    /**
     * Top-left corner of each seat's frame: 0 bottom, 1 left, 2 top, 3 right.
     */
    private int[][] anchorPoints;
    /**
     * Per die in the centre: x, y, pose column of dieSelectImage, and the face to draw, where 0
     * hides a die that was kept rather than re-rolled.
     */
    private int[][] diePlacement;
    /**
     * Turns on the centre dice once the first roll animation has finished; nothing here sets it
     * back to false.
     */
    private boolean drawDice = false;
    /**
     * Index into slotPositions: 0 is the left button, 1 to 5 are the dice and 6 is the right
     * button, which rolls.
     */
    private int cursorSlot = 0;
    /**
     * Cursor stops for the bottom seat: the pointer's x and y, plus a lifted flag at [2]. On stops
     * 1 to 5 the flag marks the die for re-rolling and raises it by cellSize.
     */
    private int[][] slotPositions;
    /**
     * Dice of the computer row being played, as x, y and a flag at [2] that holdDie sets for dice
     * to re-roll.
     */
    private int[][] dieCoords;
    /**
     * Die size in pixels. Setup replaces it with the die image width.
     */
    private int cellSize = 20;
    /**
     * Size of one tumbling-die sprite and the step between centre dice. Setup sets it from
     * dieSelectImage, or to 14 without that image.
     */
    private int dieSpacing = 10;
    /**
     * Rolls made in the current turn. The limit is three, after which only booking is left.
     */
    private int rollCount = 0;
    /**
     * True while the keypad drives the bottom seat in state 11; false while computer rows play.
     */
    public boolean myTurn = false;
    /**
     * True while a computer row is between its first roll and the booking of a category.
     */
    private boolean rolling = false;
    /**
     * Set by the extra key during computer turns so the waits between steps are skipped. It is
     * cleared when the turn returns to the keypad and at round end.
     */
    private boolean autoHold = false;
    /**
     * Three steps of a computer roll cycle: decide, clear the marked dice, roll them. A value of
     * -1 waits for its tick, 1 runs at once, and 0 has run this cycle.
     */
    private int[] holdFlags = {-1, -1, -1};
    private int currentRow;
    /**
     * Frames counted between computer turns; at 30 the next seat starts.
     */
    private int idleTicks = 0;
    /**
     * Seat that finished last. The idle branch of handleInput picks the next computer row from it,
     * and 0 means the bottom seat has just booked.
     */
    private int pendingRow;
    /**
     * Row whose card the scorecard shows; a category can only be booked on the row allowed to
     * book.
     */
    private int focusRow;
    /**
     * Result choice for the round screens. While rounds remain it is the row with the highest
     * round total; at game end it is the winner plus 10, so both 0 and 10 stand for the bottom
     * seat.
     */
    private int selectedSlot;
    private int roundIndex = 0;
    /**
     * Row with the lowest positive total in the last round; case 11 and saveState let that row
     * open the next round.
     */
    private int bestRow;
    /**
     * When true, a caption covers the table and the next action key only dismisses it; states 11,
     * 110, 114, 117 and 118 read it.
     */
    private boolean repaintNeeded = false;
    /**
     * Game variant: 12 runs the scripted sequence, 13 gives every seat to the keypad in turn, and
     * any other value plays rows 1 to 3 by advanceRoll.
     */
    public int mode;
    /**
     * Rule settings read in restoreState: rounds per game, points added once the upper section
     * reaches 63, whether a full house scores its dice sum instead of 25, the score for five
     * alike, and how many lower categories follow the first six.
     */
    int roundCount;
    int upperBonus;
    boolean jokerRule;
    int yahtzeeScore;
    int extraRows;
    /**
     * Outputs of updateRowTotals for the last row it summed: the upper total including bonus, the
     * bonus alone, and the lower total.
     */
    private int upperSum;
    private int upperBonusValue;
    private int lowerSum;
    /**
     * Names for the computer seats: three consecutive lines of a wrapped text, picked by
     * loadMessage.
     */
    private String[] rowLabels = {"", "", ""};
    /**
     * Index of the first of those lines, stored in savedState[18] so a resumed game keeps the same
     * names.
     */
    private int randomOffset;
    /**
     * Set by paint once the current animation has played out; the next paint then moves to the
     * following state.
     */
    private boolean frameDone;
    /**
     * Tick at which the player cut the shake short; it is added into every later rollDie result.
     */
    private int rollOffset;
    /**
     * Jittered position of the shake animation. It is kept across paints so it changes only every
     * third tick.
     */
    private int animX;
    private int animY;
    /**
     * Popup shown over a round result when the bottom seat leads (state 110) and after every mode
     * 13 result; hasPopup says whether it is live.
     */
    private InfoPopup popup;
    private boolean hasPopup;
    /**
     * Achievement flags raised since the last notice. Paint lists them, and they are cleared when
     * the notice is dismissed.
     */
    private boolean[] achieved;
    /**
     * True while an achievement notice waits for the action key.
     */
    public boolean achievementPending = false;
    /**
     * Progress counters of the scripted mode. stage counts finished steps, messageIndex picks
     * string 147 + messageIndex, and patternIndex picks the next scripted dice.
     */
    private int stage = 0;
    private int messageIndex = 0;
    private int patternIndex = 0;
    /**
     * Category the current scripted step requires; paint sets it alongside the dice pattern.
     */
    private int targetSlot = 0;
    /**
     * Which hint the scripted scorecard shows: 0 none, 1 the category is already filled, 2 the
     * chosen category would score, 3 it would not.
     */
    private int hintMode = 0;
    /**
     * Dice template for state 116, whose -1 entries are lifted for re-rolling.
     */
    private int[] patternFaces;
    /**
     * Seat whose turn it is in mode 13.
     */
    private int activeRow = 0;
    /**
     * Names and totals in seat order relative to activeRow, as advanceRow fills them: index 0 is
     * the active seat at the bottom, then left, top and right.
     */
    private String[] rowNames = {"", "", "", ""};
    private int[] rowTotals = {0, 0, 0, 0};

    /**
     * Only copies the host and the screen size. Every table stays null until setState(104)
     * allocates it, so restoreState and paint need that call first.
     */
    public DiceScreen(GameMenuCanvas game) {
        this.game = game;
        width = game.screenWidth;
        height = game.screenHeight;
    }

    /**
     * Returns a face from 1 to 6. The random draw is seeded with a constant plus the tick counter
     * and rollCount; the counter then advances by 3 so successive calls in the same loop pass
     * different seeds. rollOffset shifts the result by the tick at which the player stopped the
     * shake. E.g. a value of 10 with rollOffset 5 gives (15 % 6) + 1 = 4.
     */
    private int rollDie() {
        int value = game.randomValue(2107 + game.tickCounter + rollCount);
        game.tickCounter += 3;
        return ((value + rollOffset) % 6) + 1;
    }

    /**
     * Draws one frame of a vertical strip holding frameCount equal frames: it clips to one frame's
     * height and shifts the image up by frame times that height. The frame is tick modulo (end -
     * start), plus start, so a one-frame range always shows start and the range 0 to 2 alternates.
     * E.g. a 120-pixel strip with frameCount 6 has 20-pixel frames, and frame 3 draws the image at
     * y - 60.
     */
    private void drawFrame(Graphics g, Image source, int x, int y, int start, int end,
            int frameCount, int tick, boolean loop, boolean center) {
        int frame = tick % (end - start) + start;
        if (frame < end) {
            g.setClip(x, y, source.getWidth(), source.getHeight() / frameCount);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the image's top-left corner.
            g.drawImage(source, x, y - source.getHeight() / frameCount * frame, 20);
        }
    }

    /**
     * Fills categoryScores with what row's five dice would score in each category. All 15 entries
     * are reset to -1 first, so a row with any unrolled die yields no options. Counts per face
     * drive everything: e.g. 3,3,3,5,5 gives threes 9, fives 10, three alike 19, full house 25 (19
     * under jokerRule) and 19 for both sum categories, while four alike, the straights and five
     * alike stay -1.
     */
    private void scoreCategories(int row) {
        for (int i = 0; i < 15; i++) {
            categoryScores[i] = -1;
        }
        if (diceFaces[row][0] > 0 && diceFaces[row][1] > 0 && diceFaces[row][2] > 0
                && diceFaces[row][3] > 0 && diceFaces[row][4] > 0) {
            int[] counts = new int[6];
            for (int i = 0; i < 6; i++) {
                counts[i] = 0;
            }
            for (int i = 0; i < 5; i++) {
                if (diceFaces[row][i] > 0) {
                    counts[diceFaces[row][i] - 1]++;
                }
            }
            // Upper section: face value times count. An entry stays -1 when that face is absent,
            // so the scorecard shows - and booking it gives 0.
            if (counts[0] > 0) {
                categoryScores[0] = counts[0];
            }
            if (counts[1] > 0) {
                categoryScores[1] = 2 * counts[1];
            }
            if (counts[2] > 0) {
                categoryScores[2] = 3 * counts[2];
            }
            if (counts[3] > 0) {
                categoryScores[3] = 4 * counts[3];
            }
            if (counts[4] > 0) {
                categoryScores[4] = 5 * counts[4];
            }
            if (counts[5] > 0) {
                categoryScores[5] = 6 * counts[5];
            }
            // Three alike and four alike score the sum of all five dice. The loops only test
            // whether some count reaches 3 or 4, so five alike qualifies for both.
            for (int i = 0; i < 6; i++) {
                if (counts[i] >= 3) {
                    categoryScores[6] = counts[0] + 2 * counts[1] + 3 * counts[2] + 4 * counts[3] + 5 * counts[4] + 6 * counts[5];
                }
            }
            for (int i = 0; i < 6; i++) {
                if (counts[i] >= 4) {
                    categoryScores[7] = counts[0] + 2 * counts[1] + 3 * counts[2] + 4 * counts[3] + 5 * counts[4] + 6 * counts[5];
                }
            }
            // A full house needs one face exactly three times and another exactly twice, so five
            // alike does not qualify.
            int hasThree = 0;
            int hasPair = 0;
            for (int i = 0; i < 6; i++) {
                if (counts[i] == 3) {
                    hasThree = 1;
                }
                if (counts[i] == 2) {
                    hasPair = 1;
                }
            }
            // Under jokerRule the full house is worth the dice sum, e.g. 19 for 3,3,3,5,5;
            // otherwise it is a flat 25.
            if (hasPair != 0 && hasThree != 0) {
                if (jokerRule) {
                    int sum = 0;
                    for (int i = 0; i < 6; i++) {
                        if (counts[i] > 0) {
                            sum += (i + 1) * counts[i];
                        }
                    }
                    categoryScores[8] = sum;
                } else {
                    categoryScores[8] = 25;
                }
            }
            // Four consecutive faces in the window 1-4, 2-5 or 3-6 give the 30-point category. The
            // fifth die is free, so 1,2,3,4,6 also counts.
            if (counts[0] > 0 && counts[1] > 0 && counts[2] > 0 && counts[3] > 0) {
                categoryScores[9] = 30;
            }
            if (counts[1] > 0 && counts[2] > 0 && counts[3] > 0 && counts[4] > 0) {
                categoryScores[9] = 30;
            }
            if (counts[2] > 0 && counts[3] > 0 && counts[4] > 0 && counts[5] > 0) {
                categoryScores[9] = 30;
            }
            // Five consecutive faces, 1-5 or 2-6, give 40. Such a roll also passes the four-face
            // test above, so index 9 is set as well.
            if (counts[0] > 0 && counts[1] > 0 && counts[2] > 0 && counts[3] > 0 && counts[4] > 0) {
                categoryScores[10] = 40;
            }
            if (counts[1] > 0 && counts[2] > 0 && counts[3] > 0 && counts[4] > 0 && counts[5] > 0) {
                categoryScores[10] = 40;
            }
            // Five alike scores the configured yahtzeeScore rather than a fixed value.
            for (int i = 0; i < 6; i++) {
                if (counts[i] == 5) {
                    categoryScores[11] = yahtzeeScore;
                }
            }
            // Entries 12 and 13 both take the plain dice sum, so any full roll offers them;
            // extraRows decides whether they are on the card.
            categoryScores[12] = 0;
            for (int i = 0; i < 6; i++) {
                categoryScores[12] += (i + 1) * counts[i];
            }
            categoryScores[13] = 0;
            for (int i = 0; i < 6; i++) {
                categoryScores[13] += (i + 1) * counts[i];
            }
        }
    }

    /**
     * Draws one face from dieImage by clipping a square at (x, y) and shifting the strip up by
     * (face - 1) squares; e.g. face 4 with 20-pixel dice draws the strip at y - 60. Faces outside
     * 1 to 6, including the -1 placeholder, draw nothing.
     */
    private void drawDieFace(Graphics g, int x, int y, int face) {
        if (dieImage != null) {
            int size = dieImage.getWidth();
            if (face > 0 && face < 7) {
                g.setClip(x, y, size, size);
                g.drawImage(dieImage, x, y - (face - 1) * size, 20);
            }
        }
    }

    /**
     * Draws one seat's dice. In mode 13 every call draws the active seat at the bottom cursor
     * stops, and row 0 is drawn there in the other modes. Rows 1 to 3 use dieCoords, which
     * setupRow lays out for the computer row in play. Faces of -1 draw nothing, and the idle
     * branch of handleInput clears every row before each computer turn.
     */
    private void drawDiceRow(Graphics g, int row) {
        if (mode == 13) {
            for (int i = 0; i < 5; i++) {
                // A stop's x is the die centre minus half the pointer width, so adding that half
                // back and subtracting half a cell recovers the die's left edge. The y value
                // likewise lands 2 pixels inside the bottom frame, the same inset setupRow uses.
                drawDieFace(g, slotPositions[i + 1][0] - (cellSize >> 1) + (pointerImage.getWidth() >> 1),
                        slotPositions[i + 1][1] - (cellSize >> 1) + 2, diceFaces[activeRow][i]);
            }
        } else if (row == 0) {
            for (int i = 0; i < 5; i++) {
                drawDieFace(g, slotPositions[i + 1][0] - (cellSize >> 1) + (pointerImage.getWidth() >> 1),
                        slotPositions[i + 1][1] - (cellSize >> 1) + 2, diceFaces[0][i]);
            }
        } else {
            for (int i = 0; i < 5; i++) {
                drawDieFace(g, dieCoords[i][0], dieCoords[i][1], diceFaces[row][i]);
            }
        }
    }

    /**
     * Starts a computer turn for row. It lays out dieCoords along that seat's frame at a (cellSize
     * + 1) step, rolls every empty face at once, and restarts the tick counter that the three
     * steps in handleInput compare against. Row 2 runs along the top frame, and rows 1 and 3 run
     * down the side frames. E.g. with 20-pixel dice the offsets are 2, 23, 44, 65 and 86.
     */
    private void setupRow(int row) {
        rollCount = 0;
        if (row == 2) {
            for (int i = 0; i < 5; i++) {
                dieCoords[i][0] = anchorPoints[row][0] + 2 + (cellSize + 1) * i;
                dieCoords[i][1] = anchorPoints[row][1] + 2;
                dieCoords[i][2] = 0;
            }
        }
        if (row == 1 || row == 3) {
            for (int i = 0; i < 5; i++) {
                dieCoords[i][0] = anchorPoints[row][0] + 2;
                dieCoords[i][1] = anchorPoints[row][1] + 2 + (cellSize + 1) * i;
                dieCoords[i][2] = 0;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (diceFaces[row][i] == -1) {
                diceFaces[row][i] = rollDie();
            }
        }
        game.tickCounter = 0;
        rolling = true;
        currentRow = row;
    }

    // Computer turn step: returns false once a category is booked, true after marking dice to re-roll
    private boolean advanceRoll() {
        rollCount++;
        scoreCategories(currentRow);
        // Checked first on every roll: indices 11, 10, 9 and 8 (five alike, 40-point straight,
        // 30-point straight, full house) are booked as soon as the dice make them and the slot is
        // open. The 30-point straight (i == 2) is taken early only once the 40-point slot is
        // filled, so a four-run keeps rolling for five.
        for (int i = 0; i < 4; i++) {
            if (categoryScores[11 - i] > 0 && scoreTable[currentRow][11 - i] < 0 && i != 2
                    || i == 2 && scoreTable[currentRow][10] >= 0 && scoreTable[currentRow][9] < 0
                    && categoryScores[11 - i] > 0) {
                scoreTable[currentRow][11 - i] = categoryScores[11 - i];
                return false;
            }
        }
        // Third roll, so something must be booked. Fours, fives and sixes come first when at least
        // four dice show them, since i + 1 << 2 parses as (i + 1) * 4: 16, 20 and 24.
        if (rollCount == 3) {
            int[] picks = new int[15];
            for (int i = 3; i < 6; i++) {
                if (categoryScores[i] >= i + 1 << 2 && scoreTable[currentRow][i] < 0) {
                    scoreTable[currentRow][i] = categoryScores[i];
                    return false;
                }
            }
            // Builds candidate scores. An upper category counts only with at least three of its
            // face (ones 3, twos 6 ...), a lower one with any positive score, and each must be
            // open. The >= comparison lets a later index win a tie.
            int bestIdx = -1;
            int bestScore = 0;
            for (int i = 0; i < 12 + extraRows; i++) {
                picks[i] = -1;
                if (i < 6 && categoryScores[i] >= (i + 1) * 3 && scoreTable[currentRow][i] < 0) {
                    picks[i] = categoryScores[i];
                } else if (i >= 6 && categoryScores[i] > 0 && scoreTable[currentRow][i] < 0) {
                    picks[i] = categoryScores[i];
                }
                if (picks[i] >= bestScore) {
                    bestScore = picks[i];
                    bestIdx = i;
                }
            }
            // Below 23 points, the first qualifying upper category is preferred to the best lower
            // one. E.g. with 2,2,2,5,6 and everything open, the candidates are twos 6, three alike
            // 17 and sums 17; the best is 17, below 23, so twos are booked with 6. At 23 or more
            // the best candidate is booked.
            if (bestIdx > -1 && scoreTable[currentRow][bestIdx] < 0) {
                if (bestScore < 23) {
                    for (int i = 0; i < 6; i++) {
                        if (picks[i] > 0) {
                            scoreTable[currentRow][i] = picks[i];
                            return false;
                        }
                    }
                    scoreTable[currentRow][bestIdx] = categoryScores[bestIdx];
                    return false;
                }
                scoreTable[currentRow][bestIdx] = categoryScores[bestIdx];
                return false;
            }
            // With no candidate, ones, twos or threes are taken if any die shows that face, even
            // with fewer than three.
            for (int i = 0; i < 3; i++) {
                if (scoreTable[currentRow][i] < 0 && categoryScores[i] > 0) {
                    scoreTable[currentRow][i] = categoryScores[i];
                    return false;
                }
            }
            // Last resort: the highest-numbered open category is filled, with 0 when the dice do
            // not make it.
            for (int i = 0; i < 12 + extraRows; i++) {
                if (scoreTable[currentRow][11 + extraRows - i] < 0) {
                    scoreTable[currentRow][11 + extraRows - i] = categoryScores[11 + extraRows - i] > 0
                            ? categoryScores[11 + extraRows - i] : 0;
                    return false;
                }
            }
            return false;
        }
        // Rolls one and two: choose dice to re-roll. hasTriple is set by any face shown three or
        // more times, and longestEnd ends up as the highest face shown at least twice, or 0.
        int[] counts = new int[6];
        int hasTriple = 0;
        int longestEnd = 0;
        int lowestFace = 0;
        for (int i = 0; i < 5; i++) {
            if (diceFaces[currentRow][i] > 0) {
                counts[diceFaces[currentRow][i] - 1]++;
            }
        }
        for (int i = 0; i < 6; i++) {
            if (counts[i] > 2) {
                hasTriple = 1;
            }
            if (counts[i] > 1) {
                longestEnd = i + 1;
            }
        }
        // open counts open upper categories, openTotal counts all open ones, and sumScored adds
        // the upper points already booked.
        int open = 0;
        int openTotal = 0;
        int sumScored = 0;
        for (int i = 0; i < 12 + extraRows; i++) {
            if (scoreTable[currentRow][i] < 0) {
                openTotal++;
                if (i < 6) {
                    open++;
                }
            } else if (i < 6) {
                sumScored += scoreTable[currentRow][i];
            }
        }
        // Chases the upper section only while its 63-point threshold is unmet, no face shows three
        // times, and enough upper slots are open for how far the card has progressed. E.g. 8 open
        // categories with 3 of them upper qualifies, while a fresh card of 12 or more open
        // categories never does.
        if (sumScored < 63 && hasTriple == 0
                && (openTotal < 11 && open > 4 || openTotal < 9 && open > 2
                || openTotal < 5 && open > 1 || openTotal < 3 && open > 0)) {
            // Targets the highest open upper face and marks every die not showing it; kept counts
            // those dice. When no die shows the target face on the second roll and a pair exists,
            // the dice not matching the highest pair are marked instead. E.g. with sixes open,
            // 1,2,2,4,5 on roll 2 has no six, so 1, 4 and 5 are re-rolled to build on the twos.
            for (int i = 5; i > -1; i--) {
                if (scoreTable[currentRow][i] < 0) {
                    int kept = 0;
                    for (int d = 0; d < 5; d++) {
                        if (diceFaces[currentRow][d] != i + 1) {
                            kept++;
                        }
                    }
                    if (rollCount == 2 && kept == 5 && longestEnd > 0) {
                        for (int d = 0; d < 5; d++) {
                            if (diceFaces[currentRow][d] != longestEnd) {
                                holdDie(d);
                            }
                        }
                    } else {
                        for (int d = 0; d < 5; d++) {
                            if (diceFaces[currentRow][d] != i + 1) {
                                holdDie(d);
                            }
                        }
                    }
                    return true;
                }
            }
        }
        // With no three alike and the 40-point straight open, looks for four faces of a five-run.
        // The used flags keep exactly one die per needed face, and duplicates and outsiders are
        // marked. E.g. 2,3,3,4,5 matches the run 2-5, so the second 3 is re-rolled.
        if (hasTriple == 0 && scoreTable[currentRow][10] < 0) {
            boolean[] used = new boolean[6];
            for (int s = 0; s < 3; s++) {
                if (counts[s + 0] > 0 && counts[s + 1] > 0 && counts[s + 2] > 0 && counts[s + 3] > 0) {
                    for (int v = 0; v < 6; v++) {
                        used[v] = false;
                    }
                    for (int d = 0; d < 5; d++) {
                        if (diceFaces[currentRow][d] == s + 1 && !used[s + 0]) {
                            used[s + 0] = true;
                        } else if (diceFaces[currentRow][d] == s + 2 && !used[s + 1]) {
                            used[s + 1] = true;
                        } else if (diceFaces[currentRow][d] == s + 3 && !used[s + 2]) {
                            used[s + 2] = true;
                        } else if (diceFaces[currentRow][d] == s + 4 && !used[s + 3]) {
                            used[s + 3] = true;
                        } else {
                            holdDie(d);
                        }
                    }
                    return true;
                }
            }
            // Run missing its fourth face, for runs starting at 1 or 2. E.g. 1,2,3,5,5 keeps 1, 2,
            // 3 and one 5, and re-rolls the other 5.
            for (int s = 0; s < 2; s++) {
                if (counts[s + 0] > 0 && counts[s + 1] > 0 && counts[s + 2] > 0 && counts[s + 4] > 0) {
                    for (int v = 0; v < 6; v++) {
                        used[v] = false;
                    }
                    for (int d = 0; d < 5; d++) {
                        if (diceFaces[currentRow][d] == s + 1 && !used[s + 0]) {
                            used[s + 0] = true;
                        } else if (diceFaces[currentRow][d] == s + 2 && !used[s + 1]) {
                            used[s + 1] = true;
                        } else if (diceFaces[currentRow][d] == s + 3 && !used[s + 2]) {
                            used[s + 2] = true;
                        } else if (diceFaces[currentRow][d] == s + 5 && !used[s + 4]) {
                            used[s + 4] = true;
                        } else {
                            holdDie(d);
                        }
                    }
                    return true;
                }
            }
            // Run missing its third face, e.g. 1,2,4,5 or 2,3,5,6.
            for (int s = 0; s < 2; s++) {
                if (counts[s + 0] > 0 && counts[s + 1] > 0 && counts[s + 3] > 0 && counts[s + 4] > 0) {
                    for (int v = 0; v < 6; v++) {
                        used[v] = false;
                    }
                    for (int d = 0; d < 5; d++) {
                        if (diceFaces[currentRow][d] == s + 1 && !used[s + 0]) {
                            used[s + 0] = true;
                        } else if (diceFaces[currentRow][d] == s + 2 && !used[s + 1]) {
                            used[s + 1] = true;
                        } else if (diceFaces[currentRow][d] == s + 4 && !used[s + 3]) {
                            used[s + 3] = true;
                        } else if (diceFaces[currentRow][d] == s + 5 && !used[s + 4]) {
                            used[s + 4] = true;
                        } else {
                            holdDie(d);
                        }
                    }
                    return true;
                }
            }
            // Run missing its second face, e.g. 1,3,4,5 or 2,4,5,6.
            for (int s = 0; s < 2; s++) {
                if (counts[s + 0] > 0 && counts[s + 2] > 0 && counts[s + 3] > 0 && counts[s + 4] > 0) {
                    for (int v = 0; v < 6; v++) {
                        used[v] = false;
                    }
                    for (int d = 0; d < 5; d++) {
                        if (diceFaces[currentRow][d] == s + 1 && !used[s + 0]) {
                            used[s + 0] = true;
                        } else if (diceFaces[currentRow][d] == s + 3 && !used[s + 2]) {
                            used[s + 2] = true;
                        } else if (diceFaces[currentRow][d] == s + 4 && !used[s + 3]) {
                            used[s + 3] = true;
                        } else if (diceFaces[currentRow][d] == s + 5 && !used[s + 4]) {
                            used[s + 4] = true;
                        } else {
                            holdDie(d);
                        }
                    }
                    return true;
                }
            }
        }
        // With the 30-point straight open and no three alike, keeps three faces toward a four-run:
        // three in a row (1-2-3 up to 4-5-6), then a gap after two faces (1,2,4 up to 3,4,6), then
        // a gap after one face (1,3,4 up to 3,5,6). Every other die is marked.
        if (hasTriple == 0 && scoreTable[currentRow][9] < 0) {
            boolean[] used = new boolean[6];
            for (int s = 0; s < 4; s++) {
                if (counts[s + 0] > 0 && counts[s + 1] > 0 && counts[s + 2] > 0) {
                    for (int v = 0; v < 6; v++) {
                        used[v] = false;
                    }
                    for (int d = 0; d < 5; d++) {
                        if (diceFaces[currentRow][d] == s + 1 && !used[s + 0]) {
                            used[s + 0] = true;
                        } else if (diceFaces[currentRow][d] == s + 2 && !used[s + 1]) {
                            used[s + 1] = true;
                        } else if (diceFaces[currentRow][d] == s + 3 && !used[s + 2]) {
                            used[s + 2] = true;
                        } else {
                            holdDie(d);
                        }
                    }
                    return true;
                }
            }
            for (int s = 0; s < 3; s++) {
                if (counts[s + 0] > 0 && counts[s + 1] > 0 && counts[s + 3] > 0) {
                    for (int v = 0; v < 6; v++) {
                        used[v] = false;
                    }
                    for (int d = 0; d < 5; d++) {
                        if (diceFaces[currentRow][d] == s + 1 && !used[s + 0]) {
                            used[s + 0] = true;
                        } else if (diceFaces[currentRow][d] == s + 2 && !used[s + 1]) {
                            used[s + 1] = true;
                        } else if (diceFaces[currentRow][d] == s + 4 && !used[s + 3]) {
                            used[s + 3] = true;
                        } else {
                            holdDie(d);
                        }
                    }
                    return true;
                }
            }
            for (int s = 0; s < 3; s++) {
                if (counts[s + 0] > 0 && counts[s + 2] > 0 && counts[s + 3] > 0) {
                    for (int v = 0; v < 6; v++) {
                        used[v] = false;
                    }
                    for (int d = 0; d < 5; d++) {
                        if (diceFaces[currentRow][d] == s + 1 && !used[s + 0]) {
                            used[s + 0] = true;
                        } else if (diceFaces[currentRow][d] == s + 3 && !used[s + 2]) {
                            used[s + 2] = true;
                        } else if (diceFaces[currentRow][d] == s + 4 && !used[s + 3]) {
                            used[s + 3] = true;
                        } else {
                            holdDie(d);
                        }
                    }
                    return true;
                }
            }
        }
        // Fallback: every die whose face appears only once is marked and counted in lowestFace, so
        // pairs and triples are kept.
        for (int f = 0; f < 6; f++) {
            if (counts[f] == 1) {
                for (int d = 0; d < 5; d++) {
                    if (diceFaces[currentRow][d] == f + 1) {
                        holdDie(d);
                        lowestFace++;
                    }
                }
            }
        }
        // With at most one single and the full house already booked with points, the lowest pair
        // is dropped too. E.g. 1,3,3,5,5 re-rolls the 1, and also the 3s if the full house already
        // holds a score above 0.
        if ((lowestFace == 0 || lowestFace == 1) && scoreTable[currentRow][8] > 0) {
            for (int f = 0; f < 6; f++) {
                if (counts[f] == 2) {
                    for (int d = 0; d < 5; d++) {
                        if (diceFaces[currentRow][d] == f + 1) {
                            holdDie(d);
                        }
                    }
                    return true;
                }
            }
        }
        // Nothing is marked yet, e.g. a full house after that category was filled with 0. One die
        // picked by game.randomValue(123) % 5 is re-rolled so the turn still moves on.
        if (lowestFace == 0) {
            holdDie(game.randomValue(123) % 5);
        }
        return true;
    }

    /**
     * Marks die index of the current computer row for re-rolling and slides it one cell toward the
     * table's centre: right for the left seat, down for the top seat, left for the right seat.
     * Indexes outside 0 to 4 are ignored. The second step in handleInput undoes the shift when it
     * clears the face.
     */
    private void holdDie(int index) {
        if (index >= 0 && index < 5) {
            dieCoords[index][2] = 1;
            if (currentRow == 1) {
                dieCoords[index][0] += cellSize;
            }
            if (currentRow == 2) {
                dieCoords[index][1] += cellSize;
            }
            if (currentRow == 3) {
                dieCoords[index][0] -= cellSize;
            }
        }
    }

    /**
     * True only when no seat in play has an open category among columns 0 to 11 + extraRows;
     * column 14, the total, is not checked. Player indices map to rows as in playerCount, e.g. the
     * second of two players is row 2. The method returns false at the first -1 it finds.
     */
    private boolean allRowsFilled() {
        for (int row = 0; row < playerCount; row++) {
            for (int col = 0; col < 12 + extraRows; col++) {
                int rowIndex;
                if (playerCount == 2 && row == 1) {
                    rowIndex = 2;
                } else if (playerCount == 3 && row == 2) {
                    rowIndex = 3;
                } else {
                    rowIndex = row;
                }
                if (scoreTable[rowIndex][col] == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Recomputes one row's totals from its booked entries, skipping -1 open cells, and writes the
     * sum into column 14. refreshScoreboard and the achievement checks read the shared fields it
     * sets right after, so it must run for that row first. E.g. upper entries of 65 with
     * upperBonus 35 give upperSum 100, and a lower total of 120 then makes column 14 equal 220.
     */
    private void updateRowTotals(int row) {
        int upper = 0;
        for (int i = 0; i < 6; i++) {
            if (scoreTable[row][i] > 0) {
                upper += scoreTable[row][i];
            }
        }
        upperSum = upper;
        upperBonusValue = upperSum >= 63 ? upperBonus : 0;
        upperSum += upperBonusValue;
        int lower = 0;
        // Lower categories occupy columns 6 up to 11 + extraRows, so extraRows must stay at most 2
        // to end short of column 14, which holds the total.
        for (int i = 0; i < 6 + extraRows; i++) {
            if (scoreTable[row][i + 6] > 0) {
                lower += scoreTable[row][i + 6];
            }
        }
        lowerSum = lower;
        scoreTable[row][14] = upperSum + lowerSum;
    }

    /**
     * Gives every empty die of the bottom seat (or of the active seat in mode 13) a face and a
     * centre position. The face is copied into diePlacement so paint draws the tumbling sprite,
     * and its pose column is random; dice that already hold a face keep their earlier placement.
     * An even draw from game.randomValue(13) packs the dice in two columns (i % 2) and three rows
     * (i % 3). An odd draw puts dice 0 and 1 in one line and dice 2 to 4 in a line one step lower.
     */
    private void layoutDice() {
        int firstRow = 0;
        if (mode == 13) {
            firstRow = activeRow;
        }
        int seed = game.randomValue(13);
        for (int i = 0; i < 5; i++) {
            if (diceFaces[firstRow][i] == -1) {
                diceFaces[firstRow][i] = rollDie();
                diePlacement[i][3] = diceFaces[firstRow][i];
                diePlacement[i][2] = game.randomValue(123);
                if (seed % 2 == 0) {
                    diePlacement[i][0] = (width >> 1) - dieSpacing + dieSpacing * (i % 2)
                            + (i == 1 ? 1 : 0) + (i == 4 ? -1 : 0) + (i == 2 ? 1 : 0);
                    diePlacement[i][1] = -11 + (height - game.borderSize >> 1) - dieSpacing
                            + (dieSpacing + 1) * (i % 3);
                } else {
                    diePlacement[i][0] = (width >> 1) - dieSpacing + dieSpacing * i
                            - (i > 1 ? dieSpacing * 5 / 2 : 0);
                    diePlacement[i][1] = -8 + (height - game.borderSize >> 1) - dieSpacing
                            + (i > 1 ? dieSpacing : 0) + (i != 0 && i != 1 ? 0 : -1) + (i == 3 ? 1 : 0);
                }
            }
        }
    }

    /**
     * Loads the dice template for the current patternIndex: -1 marks a die to re-roll, and a face
     * keeps that value. In state 115 it writes straight into the bottom seat's faces, clearing
     * dice for the next scripted roll; otherwise it fills patternFaces, which state 116 reads to
     * decide which dice to lift. An index above 33 leaves all entries 0.
     */
    private void loadPatternFaces() {
        int[] values = new int[5];
        switch (patternIndex) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 8:
            case 11:
            case 13:
            case 16:
            case 19:
            case 22:
            case 25:
            case 28:
            case 31:
                values = new int[]{-1, -1, -1, -1, -1};
                break;
            case 2:
                values = new int[]{-1, 6, -1, -1, 6};
                break;
            case 3:
                values = new int[]{-1, 6, -1, -1, 6};
                break;
            case 6:
                values = new int[]{1, -1, -1, -1, -1};
                break;
            case 7:
                values = new int[]{1, 1, -1, 5, 5};
                break;
            case 9:
                values = new int[]{2, 2, 2, -1, -1};
                break;
            case 10:
                values = new int[]{2, 2, 2, 2, -1};
                break;
            case 12:
                values = new int[]{-1, -1, -1, 6, 6};
                break;
            case 14:
                values = new int[]{5, -1, -1, 5, -1};
                break;
            case 15:
                values = new int[]{5, -1, -1, 5, -1};
                break;
            case 17:
                values = new int[]{-1, 4, -1, -1, 4};
                break;
            case 18:
                values = new int[]{-1, 4, -1, -1, 4};
                break;
            case 20:
                values = new int[]{-1, 5, -1, 5, 5};
                break;
            case 21:
                values = new int[]{-1, 5, -1, 5, 5};
                break;
            case 23:
                values = new int[]{-1, 3, -1, 3, -1};
                break;
            case 24:
                values = new int[]{-1, 3, 3, 3, -1};
                break;
            case 26:
                values = new int[]{6, -1, -1, 6, 6};
                break;
            case 27:
                values = new int[]{6, -1, -1, 6, 6};
                break;
            case 29:
                values = new int[]{-1, -1, 5, -1, -1};
                break;
            case 30:
                values = new int[]{-1, 5, 5, -1, -1};
                break;
            case 32:
                values = new int[]{-1, 1, -1, -1, 1};
                break;
            case 33:
                values = new int[]{1, 1, 1, -1, 1};
                break;
            default:
                break;
        }
        int[] source = values;
        // Assigning the row array itself means the loop below writes into diceFaces[0] directly.
        int[] target = state == 115 ? diceFaces[0] : patternFaces;
        for (int i = 0; i < 5; i++) {
            if (i < source.length) {
                target[i] = source[i];
            }
        }
    }

    /**
     * Lays out script string 147 + messageIndex in messageBox.
     */
    private void showRollCount() {
        String text = "" + game.getString(147 + messageIndex);
        messageBox.layout(text);
    }

    /**
     * Passes the turn in mode 13 when advance is true, stepping activeRow through the seats in
     * play: 0 and 2 for two seats, 0, 1, 3 for three, and 0 to 3 for four. It then refills
     * rowNames and rowTotals so index k holds seat (activeRow + k) & 3, with a total still at -1
     * shown as 0.
     */
    private void advanceRow(boolean advance) {
        if (advance) {
            if (playerCount == 2) {
                if (activeRow == 0) {
                    activeRow = 2;
                } else {
                    activeRow = 0;
                }
            }
            if (playerCount == 3) {
                activeRow++;
                if (activeRow == 2) {
                    activeRow = 3;
                }
                if (activeRow == 4) {
                    activeRow = 0;
                }
            }
            if (playerCount == 4) {
                activeRow++;
                if (activeRow == 4) {
                    activeRow = 0;
                }
            }
        }
        // a + k & 3 parses as (a + k) & 3, which wraps seat numbers; e.g. activeRow 3 puts seat 0
        // at index 1.
        rowNames[0] = game.slotNames[activeRow];
        rowTotals[0] = scoreTable[activeRow][14] > -1 ? scoreTable[activeRow][14] : 0;
        rowNames[1] = game.slotNames[activeRow + 1 & 3];
        rowTotals[1] = scoreTable[activeRow + 1 & 3][14] > -1 ? scoreTable[activeRow + 1 & 3][14] : 0;
        rowNames[2] = game.slotNames[activeRow + 2 & 3];
        rowTotals[2] = scoreTable[activeRow + 2 & 3][14] > -1 ? scoreTable[activeRow + 2 & 3][14] : 0;
        rowNames[3] = game.slotNames[activeRow + 3 & 3];
        rowTotals[3] = scoreTable[activeRow + 3 & 3][14] > -1 ? scoreTable[activeRow + 3 & 3][14] : 0;
        // With three seats, row 2 is empty, so the index that would land on it takes (activeRow +
        // 2) & 3 instead: activeRow 1 shows seat 3 on the left, and activeRow 3 shows seat 1 on
        // the right. Paint does not draw index 2 for three seats.
        if (playerCount == 3 && activeRow == 1) {
            rowNames[1] = game.slotNames[activeRow + 2 & 3];
            rowTotals[1] = scoreTable[activeRow + 2 & 3][14] > -1 ? scoreTable[activeRow + 2 & 3][14] : 0;
        }
        if (playerCount == 3 && activeRow == 3) {
            rowNames[3] = game.slotNames[activeRow + 2 & 3];
            rowTotals[3] = scoreTable[activeRow + 2 & 3][14] > -1 ? scoreTable[activeRow + 2 & 3][14] : 0;
        }
    }

    /**
     * Picks the computer seats' names. It wraps string 216 to 200 pixels and takes three
     * consecutive lines from a random start, or from the start saved in savedState[18] when that
     * is not -1. The random start lies in 0 to lines.length - 4, so the text must wrap into at
     * least four lines; e.g. ten lines allow starts 0 to 6.
     */
    private void loadMessage() {
        String[] lines = game.wrapText(game.getString(216), 200, 0);
        if (game.savedState[18] == -1) {
            randomOffset = game.randomValue(937) % (lines.length - 3);
            for (int i = 0; i < 3; i++) {
                rowLabels[i] = lines[randomOffset + i];
            }
        } else {
            randomOffset = game.savedState[18];
            for (int i = 0; i < 3; i++) {
                rowLabels[i] = lines[randomOffset + i];
            }
        }
    }

    /**
     * Builds the scorecard list for focusRow through game.setList. On the row that may book (row
     * 0, or activeRow in mode 13), open categories show what the current dice would score as > n,
     * or - if nothing, and the selection jumps to the first category with a score, else the first
     * open one. Other rows only show booked values or -. The list holds six upper lines, bonus,
     * upper total, the lower categories, lower total and grand total: 16 + extraRows lines.
     */
    private void refreshScoreboard() {
        int row = 0;
        if (mode != 13 && focusRow == 0 || mode == 13 && focusRow == activeRow) {
            if (mode == 13) {
                row = activeRow;
            }
            updateRowTotals(row);
            scoreCategories(row);
            int firstSelectable = -1;
            int firstFree = -1;
            int entry = 0;
            String[] lines = new String[16 + extraRows];
            int li = 0;
            // In the upper section the list index equals the category index. Lower category i sits
            // at index i + 8, after the bonus and upper-total lines, which is why firstFree and
            // firstSelectable add 8.
            for (int i = 0; i < 6; i++) {
                lines[li] = "" + game.getString(120 + i) + "=";
                if (scoreTable[row][i] < 0) {
                    lines[li] = "" + lines[li] + (categoryScores[i] < 0 ? "-" : "> " + categoryScores[i]);
                    if (firstFree == -1) {
                        firstFree = i;
                    }
                    if (firstSelectable == -1 && categoryScores[i] >= 0) {
                        firstSelectable = i;
                    }
                } else {
                    lines[li] = "" + lines[li] + "" + scoreTable[row][i];
                }
                li++;
            }
            lines[li++] = "" + game.getString(126) + "=" + upperBonusValue;
            lines[li++] = "" + game.getString(127) + "=" + upperSum;
            for (int i = 0; i < 6 + extraRows; i++) {
                // Lower labels are strings from 128 on; index 7 reuses the label of index 6.
                lines[li] = "" + game.getString(128 + (i == 7 ? 6 : i)) + "=";
                if (scoreTable[row][i + 6] < 0) {
                    lines[li] = "" + lines[li] + (categoryScores[i + 6] < 0 ? "-" : "> " + categoryScores[i + 6]);
                    if (firstFree == -1) {
                        firstFree = i + 8;
                    }
                    if (firstSelectable == -1 && categoryScores[i + 6] >= 0) {
                        firstSelectable = i + 8;
                    }
                } else {
                    lines[li] = "" + lines[li] + "" + scoreTable[row][i + 6];
                }
                li++;
            }
            lines[li++] = "" + game.getString(127) + "=" + lowerSum;
            lines[li] = "" + game.getString(135) + "=" + scoreTable[row][14];
            game.listReady = false;
            game.setList(width / 12, game.lineHeight << 1, (width << 1) / 3,
                    (height << 1) / 3 - game.lineHeight, lines, 2, 0, 0, 4, 1, 111, null, null, false, 1);
            // Before the first roll every entry is -1, so firstSelectable stays -1 and the first
            // open category is selected. The index is then clamped to the list and, if it lies
            // below the view, scrolled up to the last visible row.
            if (firstFree > -1) {
                if (firstSelectable > 0) {
                    game.selectedIndex = firstSelectable;
                } else {
                    game.selectedIndex = firstFree;
                }
                if (game.selectedIndex >= game.items.length) {
                    game.selectedIndex = game.items.length - 1;
                }
                if (game.selectedIndex - game.scrollOffset >= game.visibleRows) {
                    game.scrollOffset = game.selectedIndex - game.visibleRows + 1;
                }
            }
            return;
        }
        // Any other row is read-only. Totals are refreshed for it, but categoryScores is left as
        // it was, and booking elsewhere requires the row that may book.
        updateRowTotals(focusRow);
        String[] lines = new String[16 + extraRows];
        int li = 0;
        for (int i = 0; i < 6; i++) {
            lines[li] = "" + game.getString(120 + i) + "=";
            if (scoreTable[focusRow][i] < 0) {
                lines[li] = "" + lines[li] + "-";
            } else {
                lines[li] = "" + lines[li] + "" + scoreTable[focusRow][i];
            }
            li++;
        }
        lines[li++] = "" + game.getString(126) + "=" + upperBonusValue;
        lines[li++] = "" + game.getString(127) + "=" + upperSum;
        for (int i = 0; i < 6 + extraRows; i++) {
            lines[li] = "" + game.getString(128 + (i == 7 ? 6 : i)) + "=";
            if (scoreTable[focusRow][i + 6] < 0) {
                lines[li] = "" + lines[li] + "-";
            } else {
                lines[li] = "" + lines[li] + "" + scoreTable[focusRow][i + 6];
            }
            li++;
        }
        lines[li++] = "" + game.getString(127) + "=" + lowerSum;
        lines[li] = "" + game.getString(135) + "=" + scoreTable[focusRow][14];
        game.listReady = false;
        game.setList(width / 12, game.lineHeight << 1, (width << 1) / 3,
                (height << 1) / 3 - game.lineHeight, lines, 2, 0, 0, 4, 1, 111, null, null, false, 1);
    }

    /**
     * Drops every image reference. Paint uses several of them without a null check, so
     * setState(104) has to reload them before the next paint.
     */
    public final void releaseImages() {
        dieImage = null;
        frameHImage = null;
        frameVImage = null;
        pointerImage = null;
        headerImage = null;
        dieSelectImage = null;
        bannerImage = null;
        dicAnimImage = null;
        hacAnimImage = null;
        frameImage = null;
        frameAltImage = null;
    }

    /**
     * Switches to state next after running its entry work. prevState holds the old state during
     * the switch, which case 11 relies on, and is set again at the end.
     */
    public final void setState(int next) {
        prevState = state;
        switch (next) {
            // Back at the table: host menu 3 is selected, and rescoring row 0 prepares
            // categoryScores for the scorecard.
            case 11:
                game.selectMenu(3);
                frameDone = false;
                scoreCategories(0);
                // After a round result, the row with the lowest positive total (bestRow) opens the
                // next round. pendingRow is set to the seat before it, mapped into the seat
                // numbering of the idle branch in handleInput, so that branch starts bestRow next.
                // E.g. with three seats and bestRow 3, pendingRow becomes 1 and setupRow(3)
                // follows.
                if (prevState == 110 && mode != 13) {
                    if (bestRow == 0) {
                        myTurn = true;
                    } else {
                        myTurn = false;
                        pendingRow = bestRow - 1;
                        if (playerCount == 2 && pendingRow == 1) {
                            pendingRow = 0;
                        }
                        if (playerCount == 3 && pendingRow == 2) {
                            pendingRow = 1;
                        }
                    }
                }
                // Mode 13 resumes with bestRow's seat after a round result (118), or with seat 0
                // after setup, and raises the caption naming whose turn it is.
                if (mode == 13 && (prevState == 104 || prevState == 118)) {
                    if (prevState == 118) {
                        activeRow = bestRow;
                    }
                    advanceRow(false);
                    repaintNeeded = true;
                }
                break;
            // Starts a game. It creates the text boxes, fills every table with -1 and resets turn
            // state. It loads images, picking dice in the variant for game.difficulty and frames
            // for game.colorTheme and falling back to the base image when a variant is missing,
            // then derives the layout from their sizes.
            case 104:
                messageBox = new MarqueeText(game);
                scoreBox = new MarqueeText(game);
                roundIndex = 0;
                rollCount = 0;
                if (hasPopup) {
                    hasPopup = false;
                    popup = null;
                }
                categoryScores = new int[15];
                for (int i = 0; i < 15; i++) {
                    categoryScores[i] = -1;
                }
                scoreTable = new int[4][15];
                for (int r = 0; r < 4; r++) {
                    for (int c = 0; c < 15; c++) {
                        scoreTable[r][c] = -1;
                    }
                }
                roundScores = new int[4][7];
                for (int r = 0; r < 4; r++) {
                    for (int c = 0; c < 7; c++) {
                        roundScores[r][c] = -1;
                    }
                }
                achieved = new boolean[15];
                achievementPending = false;
                diceFaces = new int[4][5];
                for (int r = 0; r < 4; r++) {
                    for (int c = 0; c < 5; c++) {
                        diceFaces[r][c] = -1;
                    }
                }
                dieCoords = new int[5][3];
                for (int r = 0; r < 5; r++) {
                    for (int c = 0; c < 3; c++) {
                        dieCoords[r][c] = -1;
                    }
                }
                game.tickCounter = 0;
                myTurn = true;
                rolling = false;
                currentRow = 0;
                pendingRow = 0;
                holdFlags[0] = -1;
                holdFlags[1] = -1;
                holdFlags[2] = -1;
                activeRow = 0;
                DiceScreen self = this;
                self.frameImage = self.game.loadImage("FR");
                self.frameAltImage = self.game.loadImage("FR1");
                self.pointerImage = self.game.loadImage("PPH");
                self.headerImage = self.game.loadImage("ICT");
                self.dieImage = self.game.loadImageVariant("D1", "D" + self.game.difficulty);
                self.dieSelectImage = self.game.loadImageVariant("DS1", "DS" + self.game.difficulty);
                if (self.dieImage == null) {
                    self.dieImage = self.game.loadImage("D1");
                }
                if (self.dieSelectImage == null) {
                    self.dieSelectImage = self.game.loadImage("DS1");
                }
                self.frameHImage = self.game.loadImageVariant("FH1", "FH" + self.game.colorTheme);
                self.frameVImage = self.game.loadImageVariant("FV1", "FV" + self.game.colorTheme);
                if (self.frameHImage == null) {
                    self.frameHImage = self.game.loadImage("FH1");
                }
                if (self.frameVImage == null) {
                    self.frameVImage = self.game.loadImage("FV1");
                }
                self.bannerImage = self.game.loadImage("GH");
                self.dicAnimImage = self.game.loadImage("DIC");
                self.hacAnimImage = self.game.loadImage("HAC");
                loadMessage();
                // cellSize follows the die image width; dieSpacing is one row of the six-row
                // tumbling grid.
                if (dieImage != null) {
                    cellSize = dieImage.getWidth();
                } else {
                    cellSize = 20;
                }
                if (dieSelectImage != null) {
                    dieSpacing = dieSelectImage.getHeight() / 6;
                } else {
                    dieSpacing = 14;
                }
                anchorPoints = new int[4][2];
                // Seat frames: bottom centred above the border, top centred 10 pixels from the
                // top, and the sides 10 pixels in, centred in the space above the border. Shifts
                // bind after subtraction, so width - w >> 1 is (width - w) / 2, the centring
                // offset.
                if (frameHImage != null && frameVImage != null) {
                    anchorPoints[0][0] = width - frameHImage.getWidth() >> 1;
                    anchorPoints[0][1] = height - frameHImage.getHeight() - game.borderSize;
                    anchorPoints[1][0] = 10;
                    anchorPoints[1][1] = height - game.borderSize - frameVImage.getHeight() >> 1;
                    anchorPoints[2][0] = width - frameHImage.getWidth() >> 1;
                    anchorPoints[2][1] = 10;
                    anchorPoints[3][0] = width - frameVImage.getWidth() - 10;
                    anchorPoints[3][1] = height - game.borderSize - frameVImage.getHeight() >> 1;
                    // Screens under 170 pixels high get 5-pixel margins instead of 10.
                    if (height < 170) {
                        anchorPoints[1][0] = 5;
                        anchorPoints[2][1] = 5;
                        anchorPoints[3][0] = width - frameVImage.getWidth() - 5;
                    }
                } else {
                    // Without frame images, each frame is sized as five cells plus 8 pixels of
                    // padding.
                    anchorPoints[0][0] = width - 5 * cellSize - 8 >> 1;
                    anchorPoints[0][1] = height - cellSize - game.borderSize;
                    anchorPoints[1][0] = 10;
                    anchorPoints[1][1] = height - game.borderSize - 5 * cellSize - 8 >> 1;
                    anchorPoints[2][0] = width - 5 * cellSize - 8 >> 1;
                    anchorPoints[2][1] = 10;
                    anchorPoints[3][0] = width - cellSize - 10;
                    anchorPoints[3][1] = height - game.borderSize - 5 * cellSize - 8 >> 1;
                    if (height < 170) {
                        anchorPoints[1][0] = 5;
                        anchorPoints[2][1] = 5;
                        anchorPoints[3][0] = width - cellSize - 5;
                    }
                }
                // Seven cursor stops along the bottom seat; the cursor starts on stop 6, the roll
                // button.
                slotPositions = new int[7][3];
                cursorSlot = 6;
                // (anchor x - header width) / 2 centres the left button in the gap left of the
                // bottom frame; stop 6 mirrors it on the right.
                int startX = anchorPoints[0][0] - headerImage.getWidth() >> 1;
                slotPositions[0][0] = startX + (headerImage.getWidth() >> 1) - (pointerImage.getWidth() >> 1);
                slotPositions[0][1] = anchorPoints[0][1];
                slotPositions[0][2] = 0;
                // Stops 1 to 5 are centred horizontally on each die at the (cellSize + 1) step
                // that setupRow also uses, half a cell below the frame top.
                for (int i = 1; i < 6; i++) {
                    slotPositions[i][0] = anchorPoints[0][0] + 2 + (cellSize + 1) * (i - 1)
                            + (cellSize >> 1) - (pointerImage.getWidth() >> 1);
                    slotPositions[i][1] = anchorPoints[0][1] + (cellSize >> 1);
                    slotPositions[0][2] = 0;
                }
                slotPositions[6][0] = width - (headerImage.getWidth() >> 1) - startX - (pointerImage.getWidth() >> 1);
                slotPositions[6][1] = anchorPoints[0][1];
                slotPositions[0][2] = 0;
                diePlacement = new int[5][4];
                // Mode 13 fills rowNames and rowTotals for seat 0; mode 12 rewinds the script.
                if (mode == 13) {
                    advanceRow(false);
                    activeRow = 0;
                }
                if (mode == 12) {
                    messageIndex = 0;
                    stage = 0;
                    patternIndex = 0;
                    patternFaces = new int[5];
                }
                game.setSoftKeys(-1, 19, -1, false);
                break;
            // Round over with computer seats. It stops any computer turn, records each row's total
            // for this round, finds the leading row (the first one wins a tie) and bestRow,
            // updates statistics and achievements, and prepares the result table and popup.
            case 110:
                game.tickCounter = 0;
                idleTicks = 0;
                autoHold = false;
                for (int i = 0; i < holdFlags.length; i++) {
                    holdFlags[i] = -1;
                }
                myTurn = false;
                rollCount = 0;
                rolling = false;
                int topIdx = 0;
                int topValue = 0;
                int bestValue = 10000;
                // The loop covers all four rows even when fewer seats play; unused rows record -1
                // and never lead.
                for (int r = 0; r < 4; r++) {
                    roundScores[r][roundIndex] = scoreTable[r][14];
                    if (roundScores[r][roundIndex] > topValue) {
                        topValue = roundScores[r][roundIndex];
                        topIdx = r;
                    }
                    if (roundScores[r][roundIndex] > 0 && roundScores[r][roundIndex] < bestValue) {
                        bestValue = roundScores[r][roundIndex];
                        bestRow = r;
                    }
                }
                // Recomputes the bottom seat's totals so upperBonusValue reflects its card.
                updateRowTotals(0);
                if (upperBonusValue > 0) {
                    game.scores[8]++;
                }
                roundIndex++;
                Object placeholder = null;
                String line1 = "";
                String header1 = "" + game.getString(74) + "\\N";
                String line2 = line1;
                // Builds two parallel texts for messageBox. One is a column of labels (heading,
                // round n for each round, total); the other holds per-player values, with =
                // between players, \N between lines and - for rounds not played.
                for (int p = 0; p < playerCount; p++) {
                    line2 = "" + line2 + "" + (p + 1) + ".";
                    if (p < playerCount - 1) {
                        line2 = "" + line2 + "=";
                    }
                }
                String header2 = "" + line2 + "\\N";
                for (int r = 0; r < roundCount; r++) {
                    header1 = "" + header1 + "" + game.getString(75) + " " + (r + 1) + "\\N";
                    for (int p = 0; p < playerCount; p++) {
                        int displayRow;
                        // Player index to row, as in playerCount.
                        if (playerCount == 2 && p == 1) {
                            displayRow = 2;
                        } else if (playerCount == 3 && p == 2) {
                            displayRow = 3;
                        } else {
                            displayRow = p;
                        }
                        header2 = "" + header2 + "" + (roundScores[displayRow][r] < 0 ? "-" : "" + roundScores[displayRow][r]);
                        if (p < playerCount - 1) {
                            header2 = "" + header2 + "=";
                        }
                    }
                    header2 = "" + header2 + "\\N";
                }
                int finalTotal = 0;
                int finalIdx = 0;
                String tableHead = "" + header1 + game.getString(127) + "\\N";
                String tableBody = header2;
                // Game totals per player. finalIdx keeps the first player with the highest total,
                // as a player index used with rowLabels.
                for (int p = 0; p < playerCount; p++) {
                    int total = 0;
                    int displayRow;
                    if (playerCount == 2 && p == 1) {
                        displayRow = 2;
                    } else if (playerCount == 3 && p == 2) {
                        displayRow = 3;
                    } else {
                        displayRow = p;
                    }
                    for (int r = 0; r < roundCount; r++) {
                        total += roundScores[displayRow][r] < 0 ? 0 : roundScores[displayRow][r];
                    }
                    tableBody = "" + tableBody + "" + total;
                    if (total > finalTotal) {
                        finalTotal = total;
                        finalIdx = p;
                    }
                    if (p < playerCount - 1) {
                        tableBody = "" + tableBody + "=";
                    }
                }
                String scoreText = "" + tableBody + "\\N";
                messageBox.configureWithColumns(tableHead, width / 16, 10 + (game.lineHeight << 2),
                        width * 5 / 16, (height << 1) / 3 - (10 + (game.lineHeight << 2)), 16, -1, 0, 0,
                        playerCount, width * 10 / 16, scoreText);
                // Player index 0 is named by game.playerName; the others take rowLabels[finalIdx -
                // 1].
                String scoreLine = "" + game.getString(76) + " "
                        + (finalIdx == 0 ? game.playerName : rowLabels[finalIdx - 1]) + "  " + finalTotal;
                scoreBox.configure(scoreLine, width / 12, 10, width * 10 / 12, game.lineHeight * 9 / 2, 16, 0, 1, 0);
                repaintNeeded = true;
                // selectedSlot picks the caption: the round's leader while rounds remain,
                // otherwise the game winner plus 10. The popup opens only when the bottom seat
                // leads the round or wins the game.
                if (roundIndex < roundCount) {
                    selectedSlot = topIdx;
                } else {
                    selectedSlot = finalIdx + 10;
                }
                if (selectedSlot == 0 || selectedSlot == 10) {
                    game.selectMenu(1);
                    popup = new InfoPopup(game);
                    popup.open();
                    hasPopup = true;
                } else {
                    game.selectMenu(2);
                }
                // Clears every seat's dice for the next round.
                for (int r = 0; r < 4; r++) {
                    for (int c = 0; c < 5; c++) {
                        diceFaces[r][c] = -1;
                    }
                }
                // Achievement 4: the bottom seat leads the round without the upper bonus. Each
                // achievement is granted once, while its unlockedFlags entry is still 0.
                if (game.unlockedFlags[4] == 0 && topIdx == 0) {
                    updateRowTotals(0);
                    if (upperBonusValue == 0) {
                        achievementPending = true;
                        achieved[4] = true;
                        game.unlockedFlags[4] = 1;
                    }
                }
                // Achievement 6: the bottom seat wins a game of more than one round, and no row
                // out-scored it in any round.
                if (game.unlockedFlags[6] == 0 && selectedSlot == 10) {
                    boolean champion = true;
                    if (roundCount == 1) {
                        champion = false;
                    }
                    for (int r = 0; r < roundCount; r++) {
                        for (int p = 1; p < 4; p++) {
                            if (roundScores[0][r] < roundScores[p][r]) {
                                champion = false;
                            }
                        }
                    }
                    if (champion) {
                        achievementPending = true;
                        achieved[6] = true;
                        game.unlockedFlags[6] = 1;
                    }
                }
                // Achievement 10 follows once 0 to 9 are all unlocked.
                if (game.unlockedFlags[10] == 0 && game.unlockedFlags[0] == 1 && game.unlockedFlags[1] == 1
                        && game.unlockedFlags[2] == 1 && game.unlockedFlags[3] == 1 && game.unlockedFlags[4] == 1
                        && game.unlockedFlags[5] == 1 && game.unlockedFlags[6] == 1 && game.unlockedFlags[7] == 1
                        && game.unlockedFlags[8] == 1 && game.unlockedFlags[9] == 1) {
                    achievementPending = true;
                    achieved[10] = true;
                    game.unlockedFlags[10] = 1;
                }
                // scores[0] counts round results, [1] and [2] split them by whether the bottom
                // seat led, and [3] to [5] count finished games, split the same way.
                game.scores[0]++;
                if (selectedSlot == 0 || selectedSlot == 10) {
                    game.scores[1]++;
                } else {
                    game.scores[2]++;
                }
                if (selectedSlot > 9) {
                    game.scores[3]++;
                    if (selectedSlot == 10) {
                        game.scores[4]++;
                    } else {
                        game.scores[5]++;
                    }
                }
                // scores[6] keeps the bottom seat's best round total, and scores[7] a running mean
                // over scores[0] results that already counts this one; e.g. a mean of 150 over 3
                // with a new 190 gives (150 * 3 + 190) / 4 = 160. A stored 0 is taken as no mean
                // yet.
                int lastRound = roundIndex - 1;
                if (roundScores[0][roundIndex - 1] > game.scores[6]) {
                    game.scores[6] = roundScores[0][lastRound];
                }
                if (game.scores[7] == 0) {
                    game.scores[7] = roundScores[0][lastRound];
                } else {
                    game.scores[7] = (game.scores[7] * (game.scores[0] - 1) + roundScores[0][lastRound]) / game.scores[0];
                }
                break;
            // Scorecard for the bottom seat; refreshScoreboard also preselects a category.
            case 111:
                focusRow = 0;
                refreshScoreboard();
                break;
            // Both animation states restart the tick counter and clear frameDone so paint plays
            // them from the first frame.
            case 112:
                game.tickCounter = 0;
                frameDone = false;
                break;
            case 113:
                game.tickCounter = 0;
                frameDone = false;
                break;
            // Script message screen. The first message is laid out here only when messageIndex is
            // 0; later ones come from showRollCount.
            case 114:
                game.selectMenu(3);
                frameDone = false;
                repaintNeeded = true;
                String text1 = "";
                if (messageIndex == 0) {
                    text1 = "" + text1 + game.getString(147);
                    messageBox.configure(text1, width >> 4, 10, width - (width >> 3),
                            (height << 1) / 3 - game.lineHeight, 16, 0, 1, 0);
                }
                break;
            case 115:
                cursorSlot = 0;
                focusRow = 0;
                hintMode = 0;
                refreshScoreboard();
                if (targetSlot > 5) {
                    game.selectedIndex = targetSlot + 2;
                } else {
                    game.selectedIndex = targetSlot;
                }
                if (game.selectedIndex - game.scrollOffset >= game.visibleRows - 1) {
                    game.scrollOffset = game.selectedIndex - game.visibleRows + 1;
                }
                break;
            // The auto-lift sweep of state 116 starts at stop 0.
            case 116:
                game.tickCounter = 0;
                cursorSlot = 0;
                break;
            // Mode 13 scorecard on the active seat. The caption flag is cleared so the card can be
            // used at once.
            case 117:
                repaintNeeded = false;
                focusRow = activeRow;
                refreshScoreboard();
                break;
            // Round over in mode 13. It builds the same table as 110, but finalIdx3 holds the row
            // itself, so the winner is named from game.slotNames, and the popup always opens. No
            // statistics or achievements are updated here.
            case 118:
                int topIdx2 = 0;
                int topValue2 = 0;
                int bestValue2 = 10000;
                for (int r = 0; r < 4; r++) {
                    roundScores[r][roundIndex] = scoreTable[r][14];
                    if (roundScores[r][roundIndex] > topValue2) {
                        topValue2 = roundScores[r][roundIndex];
                        topIdx2 = r;
                    }
                    if (roundScores[r][roundIndex] > 0 && roundScores[r][roundIndex] < bestValue2) {
                        bestValue2 = roundScores[r][roundIndex];
                        bestRow = r;
                    }
                }
                roundIndex++;
                int topIdx3 = 0;
                String line1_3 = "";
                String header1_3 = "" + game.getString(74) + "\\N";
                for (int p = 0; p < playerCount; p++) {
                    line1_3 = "" + line1_3 + "" + (p + 1) + ".";
                    if (p < playerCount - 1) {
                        line1_3 = "" + line1_3 + "=";
                    }
                }
                String header2_3 = "" + line1_3 + "\\N";
                for (int r = 0; r < roundCount; r++) {
                    header1_3 = "" + header1_3 + "" + game.getString(75) + " " + (r + 1) + "\\N";
                    for (int p = 0; p < playerCount; p++) {
                        int displayRow;
                        if (playerCount == 2 && p == 1) {
                            displayRow = 2;
                        } else if (playerCount == 3 && p == 2) {
                            displayRow = 3;
                        } else {
                            displayRow = p;
                        }
                        header2_3 = "" + header2_3 + "" + (roundScores[displayRow][r] < 0 ? "-" : "" + roundScores[displayRow][r]);
                        if (p < playerCount - 1) {
                            header2_3 = "" + header2_3 + "=";
                        }
                    }
                    header2_3 = "" + header2_3 + "\\N";
                }
                int finalTotal3 = 0;
                int finalIdx3 = 0;
                String tableHead3 = "" + header1_3 + game.getString(127) + "\\N";
                String tableBody3 = header2_3;
                for (int p = 0; p < playerCount; p++) {
                    int total = 0;
                    int displayRow;
                    if (playerCount == 2 && p == 1) {
                        displayRow = 2;
                    } else if (playerCount == 3 && p == 2) {
                        displayRow = 3;
                    } else {
                        displayRow = p;
                    }
                    for (int r = 0; r < roundCount; r++) {
                        total += roundScores[displayRow][r] < 0 ? 0 : roundScores[displayRow][r];
                    }
                    tableBody3 = "" + tableBody3 + "" + total;
                    if (total > finalTotal3) {
                        finalTotal3 = total;
                        finalIdx3 = displayRow;
                    }
                    if (p < playerCount - 1) {
                        tableBody3 = "" + tableBody3 + "=";
                    }
                }
                String scoreText3 = "" + tableBody3 + "\\N";
                messageBox.configureWithColumns(tableHead3, width / 16, 10 + (game.lineHeight << 2),
                        width * 5 / 16, (height << 1) / 3 - (10 + (game.lineHeight << 2)), 16, -1, 0, 0,
                        playerCount, width * 10 / 16, scoreText3);
                String scoreLine3 = "" + game.getString(76) + " " + game.slotNames[finalIdx3] + "  " + finalTotal3;
                scoreBox.configure(scoreLine3, width / 12, 10, width * 10 / 12, game.lineHeight * 9 / 2, 16, 0, 1, 0);
                repaintNeeded = true;
                if (roundIndex < roundCount) {
                    selectedSlot = topIdx2;
                } else {
                    selectedSlot = finalIdx3 + 10;
                }
                game.selectMenu(1);
                popup = new InfoPopup(game);
                popup.open();
                hasPopup = true;
                break;
            default:
                break;
        }
        prevState = state;
        state = next;
    }

    /**
     * Runs once per frame from the host. It reads the key flags for the current state, clears each
     * one it consumes so a press acts only once, and calls setState for transitions. States 112
     * and 113 leave their transitions to paint.
     */
    public final void handleInput() {
        // Setup done: mode 12 starts with its messages, the other modes at the table.
        if (state == 104) {
            if (mode == 12) {
                setState(114);
            } else {
                setState(11);
            }
        } else if (state == 11) {

            if (myTurn) {
                int activeIdx = 0;
                if (mode == 13) {
                    activeIdx = activeRow;
                }
                // After the third roll only the scorecard is left, so the cursor moves to stop 0.
                if (rollCount == 3) {
                    cursorSlot = 0;
                }
                // A pending caption swallows the action key, so dismissing it does not also roll
                // or lift a die.
                if (repaintNeeded && (game.actionKey || game.actionKeyAlt)) {
                    game.actionKeyAlt = false;
                    game.actionKey = false;
                    repaintNeeded = false;
                }
                if (game.backKey) {
                    game.backKey = false;
                    if (mode == 13) {
                        setState(117);
                    } else {
                        setState(111);
                    }
                }
                // Roll, from the roll key or action on stop 6. The first roll of a turn (all faces
                // -1) goes straight to the shake (112). A re-roll needs at least one lifted die
                // and plays the banner first (113). The faces themselves are drawn when the
                // animation ends.
                if (mode == 13 && (game.rollKey || cursorSlot == 6 && (game.actionKey || game.actionKeyAlt))) {
                    game.rollKey = false;
                    game.actionKeyAlt = false;
                    game.actionKey = false;
                    if (rollCount < 3) {
                        if (diceFaces[activeRow][0] == -1 && diceFaces[activeRow][1] == -1 && diceFaces[activeRow][2] == -1
                                && diceFaces[activeRow][3] == -1 && diceFaces[activeRow][4] == -1) {
                            rollCount++;
                            game.tickCounter = 0;
                            setState(112);
                        } else if (slotPositions[1][2] == 1 || slotPositions[2][2] == 1 || slotPositions[3][2] == 1
                                || slotPositions[4][2] == 1 || slotPositions[5][2] == 1) {
                            // Lifted dice are cleared and lowered back into line. Kept dice get
                            // face 0 in diePlacement so their old centre sprite disappears, while
                            // their face stays at the bottom stops.
                            for (int i = 0; i < 5; i++) {
                                if (slotPositions[i + 1][2] == 1) {
                                    diceFaces[activeRow][i] = -1;
                                    slotPositions[i + 1][2] = 0;
                                    slotPositions[i + 1][1] += cellSize;
                                } else {
                                    diePlacement[i][3] = 0;
                                }
                            }
                            rollCount++;
                            game.tickCounter = 0;
                            if (rollCount > 2) {
                                cursorSlot = 0;
                            }
                            setState(113);
                        }
                    }
                }
                // Same roll handling for the bottom seat in the other modes, which also adds to
                // scores[9]: 5 for a first roll and 1 per re-rolled die.
                if (mode != 13 && (game.rollKey || cursorSlot == 6 && (game.actionKey || game.actionKeyAlt))) {
                    game.rollKey = false;
                    game.actionKeyAlt = false;
                    game.actionKey = false;
                    if (rollCount < 3) {
                        if (diceFaces[0][0] == -1 && diceFaces[0][1] == -1 && diceFaces[0][2] == -1
                                && diceFaces[0][3] == -1 && diceFaces[0][4] == -1) {
                            rollCount++;
                            game.tickCounter = 0;
                            game.scores[9] += 5;
                            setState(112);
                        } else if (slotPositions[1][2] == 1 || slotPositions[2][2] == 1 || slotPositions[3][2] == 1
                                || slotPositions[4][2] == 1 || slotPositions[5][2] == 1) {
                            for (int i = 0; i < 5; i++) {
                                if (slotPositions[i + 1][2] == 1) {
                                    diceFaces[0][i] = -1;
                                    slotPositions[i + 1][2] = 0;
                                    slotPositions[i + 1][1] += cellSize;
                                    game.scores[9]++;
                                } else {
                                    diePlacement[i][3] = 0;
                                }
                            }
                            rollCount++;
                            game.tickCounter = 0;
                            if (rollCount > 2) {
                                cursorSlot = 0;
                            }
                            setState(113);
                        }
                    }
                }
                // Up and down move the cursor only while rolls remain. While any die is still
                // unrolled, both jump between stops 0 and 6, skipping the dice; otherwise they
                // step one stop and wrap from 0 to 6 and back.
                if (game.upKey || game.upKeyAlt) {
                    game.upKeyAlt = false;
                    game.upKey = false;
                    if (rollCount < 3) {
                        if (cursorSlot > 0 && (diceFaces[activeIdx][0] == -1 || diceFaces[activeIdx][1] == -1
                                || diceFaces[activeIdx][2] == -1 || diceFaces[activeIdx][3] == -1
                                || diceFaces[activeIdx][4] == -1)) {
                            cursorSlot = 0;
                        } else {
                            cursorSlot--;
                        }
                        if (cursorSlot < 0) {
                            cursorSlot = 6;
                        }
                    }
                }
                if (game.downKey || game.downKeyAlt) {
                    game.downKeyAlt = false;
                    game.downKey = false;
                    if (rollCount < 3) {
                        if (cursorSlot < 6 && (diceFaces[activeIdx][0] == -1 || diceFaces[activeIdx][1] == -1
                                || diceFaces[activeIdx][2] == -1 || diceFaces[activeIdx][3] == -1
                                || diceFaces[activeIdx][4] == -1)) {
                            cursorSlot = 6;
                        } else {
                            cursorSlot++;
                        }
                        if (cursorSlot > 6) {
                            cursorSlot = 0;
                        }
                    }
                }
                // Left lifts the die under the cursor, marking it for re-roll and drawing it a
                // cell higher; right lowers it again. Both need a roll left and a die stop.
                if (game.leftKey || game.leftKeyAlt) {
                    game.leftKeyAlt = false;
                    game.leftKey = false;
                    if (rollCount < 3 && slotPositions[cursorSlot][2] == 0 && cursorSlot > 0 && cursorSlot < 6) {
                        slotPositions[cursorSlot][1] -= cellSize;
                        slotPositions[cursorSlot][2] = 1;
                    }
                }
                if (game.rightKey || game.rightKeyAlt) {
                    game.rightKeyAlt = false;
                    game.rightKey = false;
                    if (rollCount < 3 && slotPositions[cursorSlot][2] == 1 && cursorSlot > 0 && cursorSlot < 6) {
                        slotPositions[cursorSlot][1] += cellSize;
                        slotPositions[cursorSlot][2] = 0;
                    }
                }
                // Action toggles the lift on a die stop, and on stop 0 opens the scorecard.
                if (game.actionKey || game.actionKeyAlt) {
                    game.actionKeyAlt = false;
                    game.actionKey = false;
                    if (cursorSlot > 0 && cursorSlot < 6) {
                        if (rollCount < 3 && slotPositions[cursorSlot][2] == 0) {
                            slotPositions[cursorSlot][1] -= cellSize;
                            slotPositions[cursorSlot][2] = 1;
                        } else if (rollCount < 3 && slotPositions[cursorSlot][2] == 1) {
                            slotPositions[cursorSlot][1] += cellSize;
                            slotPositions[cursorSlot][2] = 0;
                        }
                    }
                    if (cursorSlot == 0) {
                        if (mode == 13) {
                            setState(117);
                        } else {
                            setState(111);
                        }
                    }
                }
            } else {
                // Computer seat mid-turn. Three steps fire at ticks 30, 60 and 90 of the tick
                // counter, or at once when autoHold has turned the waiting flags to 1.
                if (rolling) {
                    if (autoHold) {
                        for (int i = 0; i < holdFlags.length; i++) {
                            if (holdFlags[i] == -1) {
                                holdFlags[i] = 1;
                            }
                        }
                    }
                    // Step 1 decides: advanceRoll either books a category, ending the turn, or
                    // marks dice. The row's total is updated, and a full table ends the round.
                    if (holdFlags[0] == -1 && game.tickCounter == 30 || holdFlags[0] == 1) {
                        rolling = advanceRoll();
                        updateRowTotals(currentRow);
                        if (allRowsFilled()) {
                            setState(110);
                        }
                        holdFlags[0] = 0;
                    }
                    // Step 2 clears each marked face to -1 and moves the die back, reversing the
                    // shift holdDie applied.
                    if (rolling && (holdFlags[1] == -1 && game.tickCounter == 60 || holdFlags[1] == 1)) {
                        for (int i = 0; i < 5; i++) {
                            if (dieCoords[i][2] == 1) {
                                diceFaces[currentRow][i] = -1;
                                dieCoords[i][2] = 0;
                                if (currentRow == 1) {
                                    dieCoords[i][0] -= cellSize;
                                }
                                if (currentRow == 2) {
                                    dieCoords[i][1] -= cellSize;
                                }
                                if (currentRow == 3) {
                                    dieCoords[i][0] += cellSize;
                                }
                            }
                        }
                        holdFlags[1] = 0;
                    }
                    // Step 3 rolls the cleared faces, restarts the tick counter and resets all
                    // three flags to -1 for the next cycle.
                    if (rolling && (holdFlags[2] == -1 && game.tickCounter == 90 || holdFlags[2] == 1)) {
                        for (int i = 0; i < 5; i++) {
                            if (diceFaces[currentRow][i] == -1) {
                                diceFaces[currentRow][i] = rollDie();
                            }
                        }
                        game.tickCounter = 0;
                        holdFlags[2] = 0;
                        if (allRowsFilled()) {
                            setState(110);
                        }
                        for (int i = 0; i < holdFlags.length; i++) {
                            holdFlags[i] = -1;
                        }
                    }
                    // The extra key switches on autoHold, which the idle branch below also
                    // honours.
                    if (game.extraKey) {
                        game.extraKey = false;
                        autoHold = true;
                    }
                } else {
                    // Between computer turns: after 30 frames, or at once under autoHold, all dice
                    // are cleared and the seat after pendingRow plays. After the last computer
                    // seat, the keypad gets the turn back with a fresh roll count.
                    idleTicks++;
                    game.setSoftKeys(46, 19, -1, false);
                    if (idleTicks == 30 || autoHold) {
                        for (int r = 0; r < 4; r++) {
                            for (int c = 0; c < 5; c++) {
                                diceFaces[r][c] = -1;
                            }
                        }
                        if (allRowsFilled()) {
                            setState(110);
                        }
                        // Seat order after the bottom seat: 2 for two seats, 1 then 3 for three
                        // seats, and 1, 2, 3 for four.
                        if (playerCount == 2 && pendingRow == 0) {
                            setupRow(2);
                            pendingRow = 2;
                        } else if (playerCount == 3 && pendingRow == 0) {
                            setupRow(1);
                            pendingRow = 1;
                        } else if (playerCount == 3 && pendingRow == 1) {
                            setupRow(3);
                            pendingRow = 3;
                        } else if (playerCount == 4 && pendingRow == 0) {
                            setupRow(1);
                            pendingRow = 1;
                        } else if (playerCount == 4 && pendingRow == 1) {
                            setupRow(2);
                            pendingRow = 2;
                        } else if (playerCount == 4 && pendingRow == 2) {
                            setupRow(3);
                            pendingRow = 3;
                        } else if (playerCount == 2 && pendingRow == 2 || playerCount == 3 && pendingRow == 3 || playerCount == 4 && pendingRow == 3) {
                            rollCount = 0;
                            autoHold = false;
                            for (int i = 0; i < holdFlags.length; i++) {
                                holdFlags[i] = -1;
                            }
                            myTurn = true;
                            game.setSoftKeys(-1, 19, -1, false);
                        }
                        idleTicks = 0;
                    }
                    if (game.extraKey) {
                        game.extraKey = false;
                        autoHold = true;
                    }
                }
            }
        } else if (state == 114) {
            // Script messages: each action advances messageIndex. In stage 0 the third press
            // starts the first scripted roll. After that, the listed indices send the player to
            // the scorecard to book (state 115), and any other index loads the next dice template
            // and lets state 116 lift and re-roll. From index 37 the screen is left for host
            // screen 8.
            if (game.actionKey || game.actionKeyAlt) {
                game.actionKeyAlt = game.actionKey = false;
                if (stage == 0) {
                    messageIndex++;
                    showRollCount();
                    if (messageIndex > 2) {
                        stage++;
                        repaintNeeded = false;
                        setState(112);
                    }
                } else if (stage >= 1 && stage < 15 && messageIndex < 37) {
                    messageIndex++;
                    showRollCount();
                    if (messageIndex == 4 || messageIndex == 7 || messageIndex == 8 || messageIndex == 11
                            || messageIndex == 14 || messageIndex == 16 || messageIndex == 19
                            || messageIndex == 22 || messageIndex == 25 || messageIndex == 28
                            || messageIndex == 31 || messageIndex == 34 || messageIndex == 37) {
                        stage++;
                        setState(115);
                    } else {
                        patternIndex++;
                        repaintNeeded = false;
                        loadPatternFaces();
                        setState(116);
                    }
                } else if (messageIndex >= 37) {
                    releaseImages();
                    game.setScreen(8);
                }
            }
            // The message box advances every frame.
            messageBox.advance();
        } else if (state == 115) {
            // While a hint is shown, the action key only closes it.
            if (hintMode > 0) {
                if (game.actionKey || game.actionKeyAlt) {
                    game.actionKeyAlt = game.actionKey = false;
                    hintMode = 0;
                }
            } else {
                if (game.leftKey || game.leftKeyAlt) {
                    game.leftKeyAlt = game.leftKey = false;
                    game.selectedIndex--;
                    if (game.selectedIndex < 0) {
                        game.selectedIndex = game.items.length - 1;
                        game.scrollOffset = game.items.length - 1 - game.visibleRows;
                    }
                    if (game.selectedIndex - game.scrollOffset <= 0) {
                        game.scrollOffset = game.selectedIndex - 1;
                        if (game.scrollOffset < 0) {
                            game.scrollOffset = 0;
                        }
                    }
                    if (game.selectedIndex - game.scrollOffset >= game.visibleRows) {
                        game.scrollOffset = game.selectedIndex - game.visibleRows + 1;
                    }
                }
                if (game.rightKey || game.rightKeyAlt) {
                    game.rightKeyAlt = game.rightKey = false;
                    game.selectedIndex++;
                    if (game.selectedIndex >= game.items.length) {
                        game.selectedIndex = 0;
                        game.scrollOffset = 0;
                    }
                    if (game.selectedIndex - game.scrollOffset >= game.visibleRows - 1) {
                        game.scrollOffset = game.selectedIndex - game.visibleRows + 1;
                    }
                }
                if ((game.actionKey || game.actionKeyAlt) && focusRow == 0) {
                    game.actionKey = game.actionKeyAlt = false;
                    int slot = -1;
                    if (game.selectedIndex >= 6 && game.selectedIndex <= 7) {
                        slot = -1;
                    } else {
                        slot = game.selectedIndex;
                        if (slot > 7) {
                            slot -= 2;
                        }
                    }
                    if (slot > -1 && slot < 12 + extraRows) {
                        if (slot == targetSlot) {
                            scoreTable[0][slot] = categoryScores[slot] < 0 ? 0 : categoryScores[slot];
                            updateRowTotals(0);
                            cursorSlot = 6;
                            patternIndex++;
                            repaintNeeded = false;
                            loadPatternFaces();
                            // After the last required booking, with messageIndex at 37, the
                            // closing message is shown instead of another roll.
                            if (messageIndex < 37) {
                                setState(112);
                            } else {
                                setState(114);
                            }
                        } else if (scoreTable[0][slot] > -1) {
                            hintMode = 1;
                        } else if (categoryScores[slot] > 0) {
                            hintMode = 2;
                        } else {
                            hintMode = 3;
                        }
                    }
                }
            }
            game.moveCursor();
        } else if (state == 116) {
            // Auto-lift sweep: once every 7 ticks the cursor either lifts the die at its stop, if
            // the template has -1 there, or moves one stop on. At stop 6 it re-rolls the lifted
            // dice as a keypad roll does and plays the banner (113).
            if (game.tickCounter % 7 == 5) {
                if (cursorSlot - 1 < 5 && cursorSlot - 1 >= 0 && patternFaces[cursorSlot - 1] == -1
                        && slotPositions[cursorSlot][2] == 0) {
                    slotPositions[cursorSlot][1] -= cellSize;
                    slotPositions[cursorSlot][2] = 1;
                } else {
                    cursorSlot++;
                }
                if (cursorSlot == 6) {
                    for (int i = 0; i < 5; i++) {
                        if (slotPositions[i + 1][2] == 1) {
                            diceFaces[0][i] = -1;
                            slotPositions[i + 1][2] = 0;
                            slotPositions[i + 1][1] += cellSize;
                        } else {
                            diePlacement[i][3] = 0;
                        }
                    }
                    game.tickCounter = 0;
                    if (rollCount > 2) {
                        cursorSlot = 0;
                    }
                    setState(113);
                }
                if (cursorSlot > 6) {
                    cursorSlot = 6;
                }
            }
        } else if (state == 117) {
            // Mode 13 scorecard. While the caption is up, action returns to the table; the caption
            // is raised after each booking to name the next seat.
            if (repaintNeeded) {
                if (game.actionKey || game.actionKeyAlt) {
                    game.actionKeyAlt = game.actionKey = false;
                    repaintNeeded = false;
                    setState(11);
                }
            } else {
                // Up and down step focusRow through the seats in play, skipping the empty row: two
                // seats use 0 and 2, three seats use 0, 1 and 3. E.g. with two seats, down from 0
                // reaches 1, which becomes 2, and down from 2 wraps to 0.
                if (game.upKey || game.upKeyAlt) {
                    game.upKeyAlt = game.upKey = false;
                    focusRow--;
                    if (playerCount == 2 && focusRow == 1) {
                        focusRow = 0;
                    }
                    if (playerCount == 3 && focusRow == 2) {
                        focusRow = 1;
                    }
                    if (focusRow < 0) {
                        if (playerCount == 2) {
                            focusRow = 2;
                        } else {
                            focusRow = 3;
                        }
                    }
                    refreshScoreboard();
                }
                if (game.downKey || game.downKeyAlt) {
                    game.downKeyAlt = game.downKey = false;
                    focusRow++;
                    if (playerCount == 2 && focusRow == 1) {
                        focusRow = 2;
                    }
                    if (playerCount == 2 && focusRow == 3) {
                        focusRow = 0;
                    }
                    if (playerCount == 3 && focusRow == 2) {
                        focusRow = 3;
                    }
                    if (focusRow > 3) {
                        focusRow = 0;
                    }
                    refreshScoreboard();
                }
                if (game.leftKey || game.leftKeyAlt) {
                    game.leftKeyAlt = game.leftKey = false;
                    game.selectedIndex--;
                    if (game.selectedIndex < 0) {
                        game.selectedIndex = game.items.length - 1;
                        game.scrollOffset = game.items.length - 1 - game.visibleRows;
                    }
                    if (game.selectedIndex - game.scrollOffset <= 0) {
                        game.scrollOffset = game.selectedIndex - 1;
                        if (game.scrollOffset < 0) {
                            game.scrollOffset = 0;
                        }
                    }
                    if (game.selectedIndex - game.scrollOffset >= game.visibleRows) {
                        game.scrollOffset = game.selectedIndex - game.visibleRows + 1;
                    }
                }
                if (game.rightKey || game.rightKeyAlt) {
                    game.rightKeyAlt = game.rightKey = false;
                    game.selectedIndex++;
                    if (game.selectedIndex >= game.items.length) {
                        game.selectedIndex = 0;
                        game.scrollOffset = 0;
                    }
                    if (game.selectedIndex - game.scrollOffset >= game.visibleRows - 1) {
                        game.scrollOffset = game.selectedIndex - game.visibleRows + 1;
                    }
                }
                // Booking is allowed only on the active seat's own card, for an open category,
                // after the first roll.
                if ((game.actionKey || game.actionKeyAlt) && focusRow == activeRow) {
                    game.actionKey = game.actionKeyAlt = false;
                    int slot = -1;
                    if (game.selectedIndex >= 6 && game.selectedIndex <= 7) {
                        slot = -1;
                    } else {
                        slot = game.selectedIndex;
                        if (slot > 7) {
                            slot -= 2;
                        }
                    }
                    if (slot > -1 && slot < 12 + extraRows && scoreTable[activeRow][slot] < 0 && diceFaces[activeRow][0] > 0) {
                        // Books the computed score or 0, lowers any lifted dice, clears the faces
                        // and passes the turn. A full table ends the round (118); otherwise the
                        // caption names the next seat.
                        scoreTable[activeRow][slot] = categoryScores[slot] < 0 ? 0 : categoryScores[slot];
                        rollCount = 0;
                        for (int i = 1; i < 6; i++) {
                            if (slotPositions[i][2] == 1) {
                                slotPositions[i][2] = 0;
                                slotPositions[i][1] += cellSize;
                            }
                        }
                        for (int i = 0; i < 5; i++) {
                            diceFaces[activeRow][i] = -1;
                        }
                        updateRowTotals(activeRow);
                        advanceRow(true);
                        if (allRowsFilled()) {
                            setState(118);
                        } else {
                            repaintNeeded = true;
                        }
                        cursorSlot = 6;
                    }
                }
                game.moveCursor();
                // Back returns to the table without booking.
                if (game.backKeyAlt || game.backKey) {
                    game.backKey = game.backKeyAlt = false;
                    setState(11);
                    return;
                }
            }
        } else if (state == 112) {
            // Action during the shake records the tick as rollOffset, which shifts every face
            // rollDie produces, and jumps to tick 81 so the animation skips to its settling
            // frames.
            if ((game.actionKey || game.actionKeyAlt) && game.tickCounter < 80) {
                game.actionKeyAlt = game.actionKey = false;
                rollOffset = game.tickCounter;
                game.tickCounter = 81;
            }
        } else if (state == 113) {
            // No input while the banner plays; paint moves on to 112.
            return;
        } else if (state == 111) {
            int slot = 0;
            // Bottom seat's scorecard. While an achievement notice is up, action closes it, then
            // ends the round if the table is full or otherwise hands the turn to the computer
            // seats.
            if (achievementPending) {
                if (game.actionKey || game.actionKeyAlt) {
                    game.actionKey = game.actionKeyAlt = false;
                    for (int i = 0; i < achieved.length; i++) {
                        achieved[i] = false;
                    }
                    achievementPending = false;
                    if (allRowsFilled()) {
                        setState(110);
                    } else {
                        myTurn = false;
                        game.setSoftKeys(46, 19, -1, false);
                        setState(11);
                    }
                    return;
                }
            } else {
                // Row browsing and list movement work as on the mode 13 scorecard above.
                if (game.upKey || game.upKeyAlt) {
                    game.upKeyAlt = game.upKey = false;
                    focusRow--;
                    if (playerCount == 2 && focusRow == 1) {
                        focusRow = 0;
                    }
                    if (playerCount == 3 && focusRow == 2) {
                        focusRow = 1;
                    }
                    if (focusRow < 0) {
                        if (playerCount == 2) {
                            focusRow = 2;
                        } else {
                            focusRow = 3;
                        }
                    }
                    refreshScoreboard();
                }
                if (game.downKey || game.downKeyAlt) {
                    game.downKeyAlt = game.downKey = false;
                    focusRow++;
                    if (playerCount == 2 && focusRow == 1) {
                        focusRow = 2;
                    }
                    if (playerCount == 2 && focusRow == 3) {
                        focusRow = 0;
                    }
                    if (playerCount == 3 && focusRow == 2) {
                        focusRow = 3;
                    }
                    if (focusRow > 3) {
                        focusRow = 0;
                    }
                    refreshScoreboard();
                }
                if (game.leftKey || game.leftKeyAlt) {
                    game.leftKeyAlt = game.leftKey = false;
                    game.selectedIndex--;
                    if (game.selectedIndex < 0) {
                        game.selectedIndex = game.items.length - 1;
                        game.scrollOffset = game.items.length - 1 - game.visibleRows;
                    }
                    if (game.selectedIndex - game.scrollOffset <= 0) {
                        game.scrollOffset = game.selectedIndex - 1;
                        if (game.scrollOffset < 0) {
                            game.scrollOffset = 0;
                        }
                    }
                    if (game.selectedIndex - game.scrollOffset >= game.visibleRows) {
                        game.scrollOffset = game.selectedIndex - game.visibleRows + 1;
                    }
                }
                if (game.rightKey || game.rightKeyAlt) {
                    game.rightKeyAlt = game.rightKey = false;
                    game.selectedIndex++;
                    if (game.selectedIndex >= game.items.length) {
                        game.selectedIndex = 0;
                        game.scrollOffset = 0;
                    }
                    if (game.selectedIndex - game.scrollOffset >= game.visibleRows - 1) {
                        game.scrollOffset = game.selectedIndex - game.visibleRows + 1;
                    }
                }
                // Books on the bottom seat's card only, for an open category after the first roll;
                // the list line maps to a category as in state 115.
                if ((game.actionKey || game.actionKeyAlt) && focusRow == 0) {
                    game.actionKey = game.actionKeyAlt = false;
                    slot = game.selectedIndex >= 6 && game.selectedIndex <= 7 ? -1 : game.selectedIndex;
                    if (slot > 7) {
                        slot -= 2;
                    }
                    if (slot > -1 && slot < 12 + extraRows && scoreTable[0][slot] < 0 && diceFaces[0][0] > 0) {
                        scoreTable[0][slot] = categoryScores[slot] < 0 ? 0 : categoryScores[slot];
                        for (int i = 0; i < 5; i++) {
                            diceFaces[0][i] = -1;
                        }
                        rollCount = 0;
                        for (int i = 1; i < 6; i++) {
                            if (slotPositions[i][2] == 1) {
                                slotPositions[i][2] = 0;
                                slotPositions[i][1] += cellSize;
                            }
                        }
                        updateRowTotals(0);
                        // idleTicks 0 and pendingRow 0 make the first computer seat start 30
                        // frames after the turn passes.
                        idleTicks = 0;
                        pendingRow = 0;
                        cursorSlot = 6;
                        // Achievements checked after each booking: 0 for 25 or more in category 12
                        // or 13, and 1 for an upper bonus above 10.
                        if (game.unlockedFlags[0] == 0 && slot > 11 && slot < 14 && scoreTable[0][slot] >= 25) {
                            achievementPending = true;
                            achieved[0] = true;
                            game.unlockedFlags[0] = 1;
                        }
                        if (game.unlockedFlags[1] == 0 && upperBonusValue > 10) {
                            achievementPending = true;
                            achieved[1] = true;
                            game.unlockedFlags[1] = 1;
                        }
                        // Achievement 2 needs every upper category at three of its face or better
                        // (ones 3, twos 6 ... sixes 18). Open cells hold -1 and fail the test.
                        boolean allDiceAboveThree = true;
                        for (int i = 0; i < 6; i++) {
                            if (scoreTable[0][i] < (i + 1) * 3) {
                                allDiceAboveThree = false;
                            }
                        }
                        if (game.unlockedFlags[2] == 0 && allDiceAboveThree) {
                            achievementPending = true;
                            achieved[2] = true;
                            game.unlockedFlags[2] = 1;
                        }
                        // Achievement 3 needs every lower category filled with more than 0;
                        // achievement 5 needs both conditions.
                        boolean lowerSectionFilled = true;
                        for (int i = 6; i < 12 + extraRows; i++) {
                            if (scoreTable[0][i] < 1) {
                                lowerSectionFilled = false;
                            }
                        }
                        if (game.unlockedFlags[3] == 0 && lowerSectionFilled) {
                            achievementPending = true;
                            achieved[3] = true;
                            game.unlockedFlags[3] = 1;
                        }
                        if (game.unlockedFlags[5] == 0 && allDiceAboveThree && lowerSectionFilled) {
                            achievementPending = true;
                            achieved[5] = true;
                            game.unlockedFlags[5] = 1;
                        }
                        // Total thresholds on a full card: 375 grants 9 and also sets the flags of
                        // 8 and 7 without listing them, 240 grants 8 and sets 7, and 160 grants 7.
                        // Only the first matching branch runs.
                        boolean allFilled = true;
                        for (int i = 0; i < 12 + extraRows; i++) {
                            if (scoreTable[0][i] < 0) {
                                allFilled = false;
                            }
                        }
                        if (game.unlockedFlags[9] == 0 && allFilled && scoreTable[0][14] >= 375) {
                            achievementPending = true;
                            achieved[9] = true;
                            game.unlockedFlags[9] = 1;
                            game.unlockedFlags[8] = 1;
                            game.unlockedFlags[7] = 1;
                        } else if (game.unlockedFlags[8] == 0 && allFilled && scoreTable[0][14] >= 240) {
                            achievementPending = true;
                            achieved[8] = true;
                            game.unlockedFlags[8] = 1;
                            game.unlockedFlags[7] = 1;
                        } else if (game.unlockedFlags[7] == 0 && allFilled && scoreTable[0][14] >= 160) {
                            achievementPending = true;
                            achieved[7] = true;
                            game.unlockedFlags[7] = 1;
                        }
                        // Without a notice the turn moves on at once; with one, the notice branch
                        // above finishes it on the next action.
                        if (!achievementPending) {
                            if (allRowsFilled()) {
                                setState(110);
                            } else {
                                myTurn = false;
                                game.setSoftKeys(46, 19, -1, false);
                                setState(11);
                            }
                        }
                    }
                }
                game.moveCursor();
                if (game.backKeyAlt || game.backKey) {
                    game.backKey = game.backKeyAlt = false;
                    setState(11);
                }
            }
        } else if (state == 110 || state == 118) {
            // Round result. The first action closes the caption and the next closes the
            // achievement notice. A further one clears the score cards and starts the next round,
            // or, after the last round, releases images, sets saved-game slots 5, 17 and 18 and
            // leaves for host screen 8.
            messageBox.advance();
            scoreBox.advance();
            if (game.actionKey || game.actionKeyAlt) {
                game.actionKey = game.actionKeyAlt = false;
                if (repaintNeeded) {
                    repaintNeeded = false;
                    return;
                }
                if (achievementPending) {
                    for (int i = 0; i < achieved.length; i++) {
                        achieved[i] = false;
                    }
                    achievementPending = false;
                    return;
                }
                hasPopup = false;
                popup = null;
                for (int r = 0; r < 4; r++) {
                    for (int c = 0; c < 15; c++) {
                        scoreTable[r][c] = -1;
                    }
                }
                if (roundIndex < roundCount) {
                    setState(11);
                } else {
                    releaseImages();
                    game.savedState[5] = 0;
                    game.savedState[17] = 0;
                    game.savedState[18] = -1;
                    game.loadMessage();
                    game.setScreen(8);
                }
            }
        }
    }

    /**
     * Reloads a saved game from fixed offsets of game.savedState, the reverse of saveState. It
     * writes into existing arrays and reads their lengths, so setState(104) must have run first.
     * Offsets: 18 names; 90 to 96 rules and seats; 100 the 4 × 15 score cards; 160 round totals in
     * rows of 10; 200 the 4 × 5 faces; 220 to 229 turn state; 230 the 5 × 3 computer dice; 290 the
     * mode 13 seat.
     */
    public final void restoreState() {
        randomOffset = game.savedState[18];
        playerCount = game.savedState[95];
        mode = game.savedState[96];
        roundCount = game.savedState[90];
        upperBonus = game.savedState[91];
        jokerRule = game.savedState[92] == 1;
        yahtzeeScore = game.savedState[93];
        extraRows = game.savedState[94];
        int flatIdx = 0;
        // Score cards are flattened at 15 per row, so row r, column c sits at 100 + 15r + c.
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < scoreTable[0].length; c++) {
                scoreTable[r][c] = game.savedState[100 + flatIdx];
                flatIdx++;
            }
        }
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < roundScores[0].length; c++) {
                roundScores[r][c] = game.savedState[160 + r * 10 + c];
            }
        }
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < diceFaces[0].length; c++) {
                diceFaces[r][c] = game.savedState[200 + r * 5 + c];
            }
        }
        roundIndex = game.savedState[220];
        myTurn = game.savedState[221] == 1;
        rolling = game.savedState[222] == 1;
        currentRow = game.savedState[223];
        pendingRow = game.savedState[224];
        for (int i = 0; i < 3; i++) {
            holdFlags[i] = game.savedState[225 + i];
        }
        rollCount = game.savedState[229];
        flatIdx = 0;
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 3; c++) {
                dieCoords[r][c] = game.savedState[230 + flatIdx];
                flatIdx++;
            }
        }
        if (mode == 13) {
            activeRow = game.savedState[290];
        }
        // A restored computer turn gets the soft keys used during computer play.
        if (rolling) {
            game.setSoftKeys(46, 19, -1, false);
        }
    }

    /**
     * Saves the game into game.savedState after settling transient states. During a roll animation
     * the dice are laid out and rolled now, so no -1 placeholders are stored. A pending
     * achievement notice is dropped and myTurn cleared. A shown round result clears the cards and
     * sets who opens the next round, as case 11 does. A finished game is ended instead of saved.
     */
    public final void saveState() {
        if (state == 113 || state == 112) {
            layoutDice();
        } else if (state == 111 && achievementPending) {
            for (int i = 0; i < achieved.length; i++) {
                achieved[i] = false;
            }
            achievementPending = false;
            myTurn = false;
        } else if (state == 110) {
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < 15; c++) {
                    scoreTable[r][c] = -1;
                }
            }
            if (bestRow == 0) {
                myTurn = true;
            } else {
                myTurn = false;
                pendingRow = bestRow - 1;
                if (playerCount == 2 && pendingRow == 1) {
                    pendingRow = 0;
                }
                if (playerCount == 3 && pendingRow == 2) {
                    pendingRow = 1;
                }
            }
        }
        if (roundIndex >= roundCount) {
            releaseImages();
            game.savedState[5] = 0;
            game.savedState[17] = 0;
            game.savedState[18] = -1;
            game.loadMessage();
            game.setScreen(8);
        } else {
            // savedState[5] is 1 here and 0 once a game ends. The unlock flags and statistics are
            // copied to 40 and 60 onward.
            game.savedState[5] = 1;
            game.savedState[18] = randomOffset;
            for (int i = 0; i < game.unlockedFlags.length; i++) {
                game.savedState[40 + i] = game.unlockedFlags[i];
            }
            for (int i = 0; i < game.scores.length; i++) {
                game.savedState[60 + i] = game.scores[i];
            }
            game.savedState[95] = playerCount;
            game.savedState[96] = mode;
            game.savedState[90] = roundCount;
            game.savedState[91] = upperBonus;
            game.savedState[92] = jokerRule ? 1 : 0;
            game.savedState[93] = yahtzeeScore;
            game.savedState[94] = extraRows;
            // Same offsets as restoreState.
            int flatIdx = 0;
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < scoreTable[0].length; c++) {
                    game.savedState[100 + flatIdx] = scoreTable[r][c];
                    flatIdx++;
                }
            }
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < roundScores[0].length; c++) {
                    game.savedState[160 + r * 10 + c] = roundScores[r][c];
                }
            }
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < diceFaces[0].length; c++) {
                    game.savedState[200 + r * 5 + c] = diceFaces[r][c];
                }
            }
            game.savedState[220] = roundIndex;
            game.savedState[221] = myTurn ? 1 : 0;
            game.savedState[222] = rolling ? 1 : 0;
            game.savedState[223] = currentRow;
            game.savedState[224] = pendingRow;
            for (int i = 0; i < 3; i++) {
                game.savedState[225 + i] = holdFlags[i];
            }
            game.savedState[229] = rollCount;
            flatIdx = 0;
            for (int r = 0; r < 5; r++) {
                for (int c = 0; c < 3; c++) {
                    game.savedState[230 + flatIdx] = dieCoords[r][c];
                    flatIdx++;
                }
            }
            if (mode == 13) {
                game.savedState[290] = activeRow;
            }
            game.loadMessage();
        }
    }

    /**
     * Draws the screen each frame and also advances the animations. State 112 ends by filling the
     * dice and moving to 11 (or to 114 in mode 12), and state 113 ends by moving to 112, so these
     * transitions depend on paint being called.
     */
    public final void paint(Graphics g) {
        g.fillRect(0, 0, width, height);
        game.drawScreen(g, "");
        GameMenuCanvas.drawTiledBorder(g, frameAltImage, width, height);
        // Every state after setup shares the table layer below; the overlays for each state
        // follow.
        if (state == 11 || state == 110 || state == 114 || state == 115 || state == 116
                || state == 112 || state == 113 || state == 111 || state == 117 || state == 118) {
            int headerX;
            int offsetX;
            int offsetY;
            g.setClip(0, 0, width, height);
            // Seat frames: the bottom one always, the top one for two or four seats, and the sides
            // for three or four.
            if (frameHImage != null && frameVImage != null) {
                g.drawImage(frameHImage, anchorPoints[0][0], anchorPoints[0][1], 20);
                if (playerCount == 2 || playerCount == 4) {
                    g.drawImage(frameHImage, anchorPoints[2][0], anchorPoints[2][1], 20);
                }
                if (playerCount == 3 || playerCount == 4) {
                    g.drawImage(frameVImage, anchorPoints[1][0], anchorPoints[1][1], 20);
                    g.drawImage(frameVImage, anchorPoints[3][0], anchorPoints[3][1], 20);
                }
            }
            // Left and right buttons: the left one shows the top half of headerImage, and the
            // right one shows the bottom half, drawn half an image higher within the same clip.
            if (headerImage != null && pointerImage != null) {
                headerX = slotPositions[0][0] + (pointerImage.getWidth() >> 1) - (headerImage.getWidth() >> 1);
                g.setClip(headerX, height - game.borderSize - (headerImage.getHeight() >> 1),
                        headerImage.getWidth(), headerImage.getHeight() >> 1);
                g.drawImage(headerImage, headerX, height - game.borderSize - (headerImage.getHeight() >> 1), 20);
                headerX = slotPositions[6][0] + (pointerImage.getWidth() >> 1) - (headerImage.getWidth() >> 1);
                g.setClip(headerX, height - game.borderSize - (headerImage.getHeight() >> 1),
                        headerImage.getWidth(), headerImage.getHeight() >> 1);
                g.drawImage(headerImage, headerX, height - game.borderSize - headerImage.getHeight(), 20);
            }
            // Centre dice of the bottom (or active) seat as tumbling sprites, using row face - 1
            // and column diePlacement[i][2] modulo the column count of dieSelectImage. A face
            // entry of 0 skips kept dice, whose faces still show at the bottom stops. E.g. a 120 ×
            // 90 grid has 15-pixel cells and 8 columns, so pose 37 uses column 5.
            if (drawDice) {
                int faceRow = 0;
                if (mode == 13) {
                    faceRow = activeRow;
                }
                for (int i = 0; i < 5; i++) {
                    if (diceFaces[faceRow][i] > 0 && diceFaces[faceRow][i] < 7) {
                        offsetX = diePlacement[i][0];
                        offsetY = diePlacement[i][1];
                        Image selectImg = dieSelectImage;
                        int faceValue = diePlacement[i][3];
                        int frame = diePlacement[i][2];
                        int shown = faceValue;
                        Image image = selectImg;
                        int drawY = offsetY;
                        int drawX = offsetX;
                        Graphics g2 = g;
                        DiceScreen self = this;
                        if (image != null) {
                            int size = image.getHeight() / 6;
                            int column = frame % (image.getWidth() / size);
                            if (column < 0 && column >= image.getWidth() / size) {
                                column = 1;
                            }
                            if (shown > 0 && shown < 7) {
                                g2.setClip(drawX, drawY, size, size);
                                g2.drawImage(image, drawX - column * size, drawY - (shown - 1) * size, 20);
                            }
                        }
                    }
                }
            }
            // Text anchors: leftY just below the top frame, leftX just right of the left frame,
            // and rightX at the right frame's left edge, used to place the totals beside each
            // seat.
            int leftY;
            if (frameHImage != null) {
                leftY = anchorPoints[2][1] + frameHImage.getHeight();
            } else {
                leftY = anchorPoints[2][1] + cellSize;
            }
            int leftX;
            int rightX;
            if (frameVImage != null) {
                leftX = anchorPoints[1][0] + frameVImage.getWidth();
                rightX = anchorPoints[3][0];
            } else {
                leftX = anchorPoints[1][0] + cellSize + 3;
                rightX = anchorPoints[3][0];
            }
            // Totals beside each seat in the computer modes, hidden on the scorecard and script
            // screens; a total still at -1 shows as 0.
            if (mode != 13 && state != 111 && state != 114 && state != 115) {
                if (playerCount == 2) {
                    game.drawText(g, scoreTable[2][14] < 0 ? "0" : "" + scoreTable[2][14],
                            (width >> 1) - (game.measureText(scoreTable[2][14] < 0 ? "0"
                            : "" + scoreTable[2][14], 0) >> 1),
                            leftY + (game.lineHeight >> 2), 0, 16, 0, 0);
                } else if (playerCount == 3) {
                    game.drawText(g, scoreTable[1][14] < 0 ? "0" : "" + scoreTable[1][14],
                            leftX,
                            height - game.borderSize >> 1, 0, 16, 0, 0);
                    game.drawText(g, scoreTable[3][14] < 0 ? "0" : "" + scoreTable[3][14],
                            rightX
                                    - game.measureText(scoreTable[3][14] < 0 ? "0" : "" + scoreTable[3][14], 0),
                            height - game.borderSize >> 1, 0, 16, 0, 0);
                } else if (playerCount == 4) {
                    game.drawText(g, scoreTable[1][14] < 0 ? "0" : "" + scoreTable[1][14],
                            leftX,
                            height - game.borderSize >> 1, 0, 16, 0, 0);
                    game.drawText(g, scoreTable[2][14] < 0 ? "0" : "" + scoreTable[2][14],
                            (width >> 1) - (game.measureText(scoreTable[2][14] < 0 ? "0"
                            : "" + scoreTable[2][14], 0) >> 1),
                            leftY + (game.lineHeight >> 2), 0, 16, 0, 0);
                    game.drawText(g, scoreTable[3][14] < 0 ? "0" : "" + scoreTable[3][14],
                            rightX
                                    - game.measureText(scoreTable[3][14] < 0 ? "0" : "" + scoreTable[3][14], 0),
                            height - game.borderSize >> 1, 0, 16, 0, 0);
                }
                game.drawText(g, scoreTable[0][14] < 0 ? "0" : "" + scoreTable[0][14],
                        (width >> 1) - (game.measureText(scoreTable[0][14] < 0 ? "0"
                        : "" + scoreTable[0][14], 0) >> 1),
                        anchorPoints[0][1] - cellSize - game.lineHeight, 0, 16, 0, 0);
            }
            // Mode 13 uses the seat-relative rowTotals: index 0 at the bottom, 1 left, 2 top, 3
            // right.
            if (mode == 13) {
                if (playerCount == 2 || playerCount == 4) {
                    game.drawText(g, "" + rowTotals[2],
                            (width >> 1) - (game.measureText("" + rowTotals[2], 0) >> 1),
                            leftY + (game.lineHeight >> 2), 0, 16, 0, 0);
                }
                if (playerCount == 3 || playerCount == 4) {
                    game.drawText(g, "" + rowTotals[1],
                            leftX,
                            (height - game.borderSize >> 1) + (game.lineHeight >> 2), 0, 16, 0, 0);
                    game.drawText(g, "" + rowTotals[3],
                            rightX - game.measureText("" + rowTotals[3], 0),
                            (height - game.borderSize >> 1) + (game.lineHeight >> 2), 0, 16, 0, 0);
                }
                game.drawText(g, "" + rowTotals[0],
                        (width >> 1) - (game.measureText("" + rowTotals[0], 0) >> 1),
                        anchorPoints[0][1] - cellSize - game.lineHeight, 0, 16, 0, 0);
            }
            // Dice at the seats: row 0 (or the active seat in mode 13) at the cursor stops, and
            // rows 1 to 3 at dieCoords.
            drawDiceRow(g, 0);
            drawDiceRow(g, 1);
            drawDiceRow(g, 2);
            drawDiceRow(g, 3);
            g.setClip(0, 0, width, height);
            // The pointer is drawn only on the keypad's turn and not during the roll animations.
            if (myTurn && state != 112 && state != 113) {
                g.drawImage(pointerImage, slotPositions[cursorSlot][0], slotPositions[cursorSlot][1], 20);
            }
            // Shake animation. Until tick 80 the first two frames alternate every three ticks at a
            // jittered position; then frames 2, 3, 5 and 4 hold for 4, 4, 24 and 8 ticks, and at
            // tick 120 it is done. Without the image it ends at once.
            if (state == 112) {
                if (!frameDone) {
                    if (hacAnimImage != null) {
                        offsetX = width - hacAnimImage.getWidth() >> 1;
                        offsetY = (height - hacAnimImage.getHeight() / 6 >> 1) - 8;
                        int tick = game.tickCounter;
                        int y0 = offsetY;
                        int x0 = offsetX;
                        Graphics g2 = g;
                        DiceScreen self = this;
                        // animX and animY below 10 count as unset and start at the base position.
                        if (animX < 10) {
                            self.animX = x0;
                        }
                        if (self.animY < 10) {
                            self.animY = y0;
                        }
                        boolean done;
                        if (tick < 80) {
                            if (tick % 3 == 0) {
                                self.animX = x0 + self.game.randomValue(5);
                                self.animY = y0 + self.game.randomValue(10);
                            }
                            self.drawFrame(g2, self.hacAnimImage, self.animX, self.animY, 0, 2, 6, tick / 3, true, true);
                            done = false;
                        } else if (tick < 84) {
                            self.drawFrame(g2, self.hacAnimImage, x0, y0, 2, 3, 6, tick, true, true);
                            done = false;
                        } else if (tick < 88) {
                            self.drawFrame(g2, self.hacAnimImage, x0, y0, 3, 4, 6, tick, true, true);
                            done = false;
                        } else if (tick < 112) {
                            self.drawFrame(g2, self.hacAnimImage, x0, y0, 5, 6, 6, tick, true, true);
                            done = false;
                        } else if (tick < 120) {
                            self.drawFrame(g2, self.hacAnimImage, x0, y0, 4, 5, 6, tick, true, true);
                            done = false;
                        } else {
                            done = true;
                        }
                        frameDone = done;
                    } else {
                        frameDone = true;
                    }
                } else if (mode == 12) {
                    DiceScreen self = this;
                    int[] values = new int[5];
                    switch (self.patternIndex) {
                        case 0:
                            values = new int[]{1, 2, 3, 4, 5};
                            self.targetSlot = 10;
                            break;
                        case 1:
                            values = new int[]{1, 6, 2, 4, 6};
                            break;
                        case 2:
                            values = new int[]{2, 6, 3, 5, 6};
                            break;
                        case 3:
                            values = new int[]{1, 6, 4, 6, 6};
                            self.targetSlot = 5;
                            break;
                        case 4:
                            values = new int[]{1, 2, 3, 4, 5};
                            self.targetSlot = 9;
                            break;
                        case 5:
                            values = new int[]{1, 2, 4, 5, 6};
                            break;
                        case 6:
                            values = new int[]{1, 1, 6, 5, 5};
                            break;
                        case 7:
                            values = new int[]{1, 1, 4, 5, 5};
                            self.targetSlot = 0;
                            break;
                        case 8:
                            values = new int[]{2, 2, 2, 4, 5};
                            break;
                        case 9:
                            values = new int[]{2, 2, 2, 2, 5};
                            break;
                        case 10:
                            values = new int[]{2, 2, 2, 2, 6};
                            self.targetSlot = 1;
                            break;
                        case 11:
                            values = new int[]{1, 4, 2, 6, 6};
                            break;
                        case 12:
                            values = new int[]{6, 1, 1, 6, 6};
                            self.targetSlot = 8;
                            break;
                        case 13:
                            values = new int[]{5, 2, 2, 5, 6};
                            break;
                        case 14:
                            values = new int[]{5, 1, 2, 5, 3};
                            break;
                        case 15:
                            values = new int[]{5, 6, 4, 5, 6};
                            self.targetSlot = 12;
                            break;
                        case 16:
                            values = new int[]{1, 4, 1, 5, 4};
                            break;
                        case 17:
                            values = new int[]{5, 4, 2, 6, 4};
                            break;
                        case 18:
                            values = new int[]{2, 4, 4, 3, 4};
                            self.targetSlot = 3;
                            break;
                        case 19:
                            values = new int[]{3, 5, 1, 5, 5};
                            break;
                        case 20:
                            values = new int[]{1, 5, 2, 5, 5};
                            break;
                        case 21:
                            values = new int[]{6, 5, 5, 5, 5};
                            self.targetSlot = 7;
                            break;
                        case 22:
                            values = new int[]{2, 3, 5, 3, 6};
                            break;
                        case 23:
                            values = new int[]{1, 3, 3, 3, 4};
                            break;
                        case 24:
                            values = new int[]{2, 3, 3, 3, 3};
                            self.targetSlot = 2;
                            break;
                        case 25:
                            values = new int[]{6, 3, 4, 6, 6};
                            break;
                        case 26:
                            values = new int[]{6, 2, 3, 6, 6};
                            break;
                        case 27:
                            values = new int[]{6, 5, 4, 6, 6};
                            self.targetSlot = 6;
                            break;
                        case 28:
                            values = new int[]{2, 3, 5, 3, 2};
                            break;
                        case 29:
                            values = new int[]{2, 5, 5, 6, 4};
                            break;
                        case 30:
                            values = new int[]{6, 5, 5, 5, 4};
                            self.targetSlot = 4;
                            break;
                        case 31:
                            values = new int[]{6, 1, 5, 2, 1};
                            break;
                        case 32:
                            values = new int[]{1, 1, 1, 5, 1};
                            break;
                        case 33:
                            values = new int[]{1, 1, 1, 1, 1};
                            self.targetSlot = 11;
                            break;
                        default:
                            break;
                    }
                    int[] source = values;
                    DiceScreen self2 = self;
                    int rollSeed = self2.game.randomValue(13);
                    for (int i = 0; i < 5; i++) {
                        if (self2.diceFaces[0][i] == -1 && i < source.length) {
                            self2.diceFaces[0][i] = source[i];
                            self2.diePlacement[i][3] = self2.diceFaces[0][i];
                            self2.diePlacement[i][2] = self2.game.randomValue(123);
                            if (rollSeed % 2 == 0) {
                                self2.diePlacement[i][0] = (self2.width >> 1) - self2.dieSpacing + self2.dieSpacing * (i % 2)
                                        + (i == 1 ? 1 : 0) + (i == 4 ? -1 : 0) + (i == 2 ? 1 : 0);
                                self2.diePlacement[i][1] = -11 + (self2.height - self2.game.borderSize >> 1)
                                        - self2.dieSpacing + (self2.dieSpacing + 1) * (i % 3);
                            } else {
                                self2.diePlacement[i][0] = (self2.width >> 1) - self2.dieSpacing + self2.dieSpacing * i
                                        - (i > 1 ? self2.dieSpacing * 5 / 2 : 0);
                                self2.diePlacement[i][1] = -8 + (self2.height - self2.game.borderSize >> 1)
                                        - self2.dieSpacing + (i > 1 ? self2.dieSpacing : 0) + (i != 0 && i != 1 ? 0 : -1)
                                        + (i == 3 ? 1 : 0);
                            }
                        } else if (i < source.length) {
                            self2.diceFaces[0][i] = source[i];
                        }
                    }
                    drawDice = true;
                    repaintNeeded = true;
                    // Moves on to the message screen with its box shown.
                    setState(114);
                } else {
                    // Any other mode rolls the empty dice now, so their faces depend on the
                    // rollOffset captured during the shake, and returns to the table.
                    layoutDice();
                    drawDice = true;
                    setState(11);
                }
            }
            // Re-roll banner: it slides down 6 pixels per tick for 8 ticks, then three strip
            // frames play for 8, 8 and 16 ticks at its final height; at tick 40 the shake (112)
            // follows.
            if (state == 113) {
                if (!frameDone) {
                    if (bannerImage != null && dicAnimImage != null) {
                        offsetX = width - bannerImage.getWidth() >> 1;
                        offsetY = height - game.borderSize - bannerImage.getHeight() >> 1;
                        int tick = game.tickCounter;
                        int y0 = offsetY;
                        int x0 = offsetX;
                        Graphics g2 = g;
                        DiceScreen self = this;
                        boolean done;
                        if (tick < 8) {
                            self.animX = x0;
                            self.animY = y0 + tick * 6;
                            g2.setClip(0, 0, self.width, self.height);
                            g2.drawImage(self.bannerImage, self.animX, self.animY, 20);
                            done = false;
                        } else if (tick < 16) {
                            self.drawFrame(g2, self.dicAnimImage, x0, self.animY, 0, 1, 3, tick, true, true);
                            done = false;
                        } else if (tick < 24) {
                            self.drawFrame(g2, self.dicAnimImage, x0, self.animY, 1, 2, 3, tick, true, true);
                            done = false;
                        } else if (tick < 40) {
                            self.drawFrame(g2, self.dicAnimImage, x0, self.animY, 2, 3, 3, tick, true, true);
                            done = false;
                        } else {
                            done = true;
                        }
                        frameDone = done;
                    } else {
                        frameDone = true;
                    }
                } else {
                    drawDice = true;
                    setState(112);
                }
            }
            // Mode 13 caption naming the seat whose turn starts.
            if (mode == 13 && (state == 11 || state == 117) && repaintNeeded) {
                String head = "" + game.getString(205);
                String line = "" + head + " " + rowNames[0];
                String full = "" + line + "\\N\\N" + game.getString(82);
                game.drawCaptionedImage(g, frameImage, full, width - width / 10);
            }
            // Scorecard overlay in states 111, 115 and 117, unless the host shows screen 19. An
            // achievement notice takes precedence, and in state 117 a raised caption hides the
            // card.
            if (game.screenId != 19 && (state == 111 || state == 115 || state == 117)) {
                if (achievementPending) {
                    String notes = "" + game.getString(47) + " \\N";
                    for (int i = 0; i < achieved.length; i++) {
                        if (achieved[i]) {
                            int key;
                            // Achievement i names string 88 + 2i, shifted by 9 once it passes 99:
                            // e.g. i = 3 uses 94 and i = 6 uses 109.
                            if ((key = 88 + i * 2) > 99) {
                                key += 9;
                            }
                            notes = "" + notes + game.getString(key) + "\\N";
                        }
                    }
                    String notesFull = "" + notes + "\\N" + game.getString(82);
                    game.drawCaptionedImage(g, frameImage, notesFull, width - width / 10);
                } else if (!repaintNeeded || state != 117) {
                    game.drawFramedImage(g, frameImage, width - width / 16, (height << 1) / 3 + (frameImage.getHeight() >> 1), true);
                    Object placeholder = null;
                    String label;
                    // Card title: the slot name in mode 13, the player's name for row 0, and
                    // otherwise a computer name. Row 2 with two seats and row 3 with three seats
                    // map back to the first and second names, matching player order.
                    if (mode == 13) {
                        label = game.slotNames[focusRow];
                    } else if (focusRow == 0) {
                        label = game.playerName;
                    } else {
                        label = rowLabels[focusRow - 1];
                        if (playerCount == 2 && focusRow == 2) {
                            label = rowLabels[0];
                        }
                        if (playerCount == 3 && focusRow == 3) {
                            label = rowLabels[1];
                        }
                    }
                    game.drawText(g, label, (width >> 1) - (game.measureText(label, 0) >> 1), game.lineHeight, 0, 0, 0, 0);
                    // Arrows around the title in the two states where up and down switch rows.
                    if (state == 111 || state == 117) {
                        game.drawText(g, "<", (width - game.measureText(label, 0) >> 1) - 10 - game.measureText("<", 0), game.lineHeight, 0, 0, 0, 0);
                        game.drawText(g, ">", (width + game.measureText(label, 0) >> 1) + 10, game.lineHeight, 0, 0, 0, 0);
                    }
                    game.twoPartItems = true;
                    game.drawList(g);
                    game.twoPartItems = false;
                    // Hint text is string 194 + hintMode. Hints 2 and 3 append the target
                    // category's label, using the same label index as the list (e.g. target 10
                    // gives string 132).
                    if (hintMode > 0) {
                        String hint = game.getString(194 + hintMode);
                        if (hintMode > 1) {
                            hint = "" + hint + " " + game.getString(120 + targetSlot + (targetSlot > 5 ? 2 : 0));
                        }
                        String hintFull = "" + hint + "\\N\\N" + game.getString(82);
                        game.drawCaptionedImage(g, frameImage, hintFull, width - width / 10);
                    }
                }
            }
            if (hasPopup && popup != null) {
                popup.paint(g, true);
            }
            // Round results overlay: the caption first, then the achievement notice, then the
            // result table with a prompt.
            if (state == 110 || state == 118) {
                String empty = "";
                if (repaintNeeded) {
                    String text;
                    // Caption text. In mode 13 it is the slot name plus string 206 for a round or
                    // 207 for the game; otherwise strings 186 to 189 cover a round led by the
                    // bottom seat, a round led by another seat, a game won by the bottom seat, and
                    // a game won by another.
                    if (mode == 13) {
                        text = "" + empty + "" + game.slotNames[selectedSlot > 9 ? selectedSlot - 10 : selectedSlot] + " ";
                        if (selectedSlot < 10) {
                            text = "" + text + "" + game.getString(206);
                        } else {
                            text = "" + text + "" + game.getString(207);
                        }
                    } else if (selectedSlot < 10) {
                        if (selectedSlot == 0) {
                            text = "" + empty + game.getString(186);
                        } else {
                            text = "" + empty + game.getString(187);
                        }
                    } else if (selectedSlot == 10) {
                        text = "" + empty + game.getString(188);
                    } else {
                        text = "" + empty + game.getString(189);
                    }
                    String textFull = "" + text + "\\N \\N" + game.getString(82);
                    game.drawCaptionedImage(g, frameImage, textFull, width - (width >> 3));
                } else if (achievementPending) {
                    String notes = "" + game.getString(47) + " \\N";
                    for (int i = 0; i < achieved.length; i++) {
                        if (achieved[i]) {
                            int key;
                            if ((key = 88 + i * 2) > 99) {
                                key += 9;
                            }
                            notes = "" + notes + game.getString(key) + "\\N";
                        }
                    }
                    String notesFull = "" + notes + "\\N" + game.getString(82);
                    game.drawCaptionedImage(g, frameImage, notesFull, width - width / 10);
                } else {
                    game.drawFramedImage(g, frameImage, width - (width >> 4), (height << 1) / 3 + (frameImage.getHeight() >> 1), true);
                    messageBox.paint(g);
                    scoreBox.paint(g);
                    game.drawText(g, game.getString(82), width - game.measureText(game.getString(82), 0) >> 1, (height << 1) / 3, 0, 16, 0, 0);
                }
            }
            // Script message box, with the prompt string 82 visible for 4 of every 8 ticks.
            if (state == 114 && repaintNeeded) {
                game.drawFramedImage(g, frameImage, width - (width >> 4), (height << 1) / 3 + (frameImage.getHeight() >> 1), true);
                messageBox.paint(g);
                if ((game.tickCounter & 7) > 3) {
                    game.drawText(g, game.getString(82), width - game.measureText(game.getString(82), 0) >> 1, (height << 1) / 3, 0, 0, 0, 0);
                }
            }
        }
    }
}

/*
 * Draws a framed congratulation line, string 33, three quarters of the screen wide, just above the
 * soft-key bar. open must be called first, since the slide is measured from the tick it stores. At
 * that tick rise is 6, so the box starts 24 px below its resting place.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The congratulation box that DiceScreen shows under a won result: it slides up into the lower
 * third of the screen, between the results panel and the soft-key bar.
 */
public final class InfoPopup {

    private GameMenuCanvas game;
    private int openedAt;

    public InfoPopup(GameMenuCanvas game) {
        this.game = game;
    }

    public final void open() {
        openedAt = game.tickCounter;
    }

    public final void paint(Graphics g, boolean blink) {
        int height = game.lineHeight + 12;
        // Rises 4 px a tick over its first 6 ticks.
        int rise = 6 - (game.tickCounter - openedAt);
        int y = game.screenHeight - game.borderSize - height - 4 + (rise > 0 ? rise * 4 : 0);
        g.translate(0, y);
        game.drawFramedImage(g, game.frame, game.screenWidth * 3 / 4, height, true);
        // With blink set, the text shows on ticks whose value mod 8 is 4 to 7, half of each 8-tick
        // cycle.
        if (!blink || (game.tickCounter & 7) > 3) {
            String line = game.getString(33);
            game.drawText(g, line, game.screenWidth - game.measureText(line, 0) >> 1, 6, 0, 0, 0, 0);
        }
        g.translate(0, -y);
    }
}

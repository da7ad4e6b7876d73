/*
 * Runs one GameMenuCanvas as the MIDlet: startApp activates it, deactivates it while paused, or
 * exits when it has requested an exit.
 */
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet
{
	private GameMenuCanvas app = new GameMenuCanvas();

	public start() {
		app.setMidlet(this);
	}

	public void startApp() {
		if (!app.paused) {
			app.setMidlet(this);

			if (app.exitRequested) {
				notifyDestroyed();
				return;
			}

			app.setActive(true);
		}
		else {
			app.setActive(false);
		}
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {
		app.release();
	}
}

/*
 * MIDlet entry point that, on first start, creates one RaceCanvas, shows it and runs it on its own
 * thread. Later starts only show the canvas again and resume it. Pause forwards to the canvas, and
 * destroy stops its loop before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class IMARACE2 extends MIDlet {
	static IMARACE2 instance;
	static RaceCanvas gameCanvas = null;
	static Display display = null;

	public IMARACE2() {
		instance = this;
	}

	public final void startApp() {
		if (display == null)
			display = Display.getDisplay(this);
		if (gameCanvas == null) {
			gameCanvas = new RaceCanvas();
			display.setCurrent(gameCanvas);
			new Thread(gameCanvas).start();
		} else {
			display.setCurrent(gameCanvas);
			RaceCanvas.resumeGame();
		}
	}

	public final void pauseApp() {
		RaceCanvas.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		if (gameCanvas != null)
			RaceCanvas.stopLoop();
		notifyDestroyed();
	}
}

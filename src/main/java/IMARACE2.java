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
		if (this.display == null)
			this.display = Display.getDisplay(this);
		if (gameCanvas == null) {
			gameCanvas = new RaceCanvas();
			this.display.setCurrent(gameCanvas);
			Thread localThread = new Thread(gameCanvas);
			localThread.start();
		} else {
			this.display.setCurrent(gameCanvas);
			RaceCanvas.resumeGame();
		}
	}

	public final void pauseApp() {
		RaceCanvas.pauseGame();
	}

	public final void destroyApp(boolean paramBoolean) {
		if (gameCanvas != null)
			RaceCanvas.stopLoop();
		notifyDestroyed();
	}
}

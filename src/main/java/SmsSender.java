/*
 * Sends a text message on a background thread and retries it once per second until
 * RaceCanvas.phase2 becomes 4 (done) or 5 (error). The message and URL sit in static fields, so a
 * second send overwrites them. A successful finish updates game state according to
 * RaceCanvas.prefLevel.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
	static String url = "";
	static String message = "";
	private static boolean running = false;

	public static void send(String mes, String urlStr) {
		message = mes;
		url = urlStr;
		Thread thread = new Thread(new SmsSender());
		// Set before the thread starts so that run does not see false and exit without sending.
		running = true;
		thread.start();
	}

	private static void sendOnce() {
		MessageConnection ms = null;
		try {
			ms = (MessageConnection) Connector.open(url);
			TextMessage tm = null;
			tm = (TextMessage) ms.newMessage(MessageConnection.TEXT_MESSAGE);
			tm.setPayloadText(message);
			ms.send(tm);
			// Each delivered message lowers the count; phase 4 is reached only at zero, so a count
			// of 3 means three sends, one per second.
			RaceCanvas.saveVersion--;
			ms.close();
			if (RaceCanvas.saveVersion <= 0)
				RaceCanvas.phase2 = 4;
		} catch (NumberFormatException e) {
			if (RaceCanvas.saveVersion <= 0)
				RaceCanvas.phase2 = 4;
		} catch (Exception e) {
			RaceCanvas.dataStr = new StringBuffer().append(RaceCanvas.dataStr).append(e.getMessage()).append(e.toString()).toString();
			RaceCanvas.phase2 = 5;
		}
		if (RaceCanvas.phase2 == 4) {
			running = false;
			// Restored to 1 so that the next send needs a single delivery.
			RaceCanvas.saveVersion = 1;

			if (RaceCanvas.prefLevel == 0) {

				RaceCanvas.raceGrade++;
				RaceCanvas.syncRecord(true);
				return;
			} else if (RaceCanvas.prefLevel == 1) {

				RaceCanvas.smsDone = true;
				return;
			}
		} else if (RaceCanvas.phase2 == 5)
			running = false;
	}

	public final void run() {
		while (running)
			try {
				sendOnce();
				Thread.sleep(1000L);
			} catch (Exception localException) {
			}
	}
}

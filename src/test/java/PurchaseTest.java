/*
 * Drives the purchase screen through the shared Phone helper and checks what a nitro purchase and
 * a grade purchase change in the running game. outOfNitro or the grade menu row brings up scene
 * 40. confirm then taps, polls phase2 until it reaches 4 or more, and returns it, and each test
 * matches that phase to the outcome. The paid tests register Sms for sms URLs before the flow and
 * unregister it in finally. The failing test depends on no such registration being active.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

// Purchases by SMS, and the record. The emulator's own sms connection opens
// nothing, so a purchase fails; the paid branch goes through this test's own connection.
public class PurchaseTest {
	@BeforeClass
	public static void start() throws Exception {
		// Runs once before the class; all tests then share one running game, so each test first
		// puts the game into the scene it needs.
		Phone.start();
	}

	// an sms connection that takes every message
	static final class Sms implements ConnectorDelegate, MessageConnection, TextMessage {
		/**
		 * One entry per send, in send order, made of the opened URL and the payload joined by a
		 * space.
		 */
		Vector<String> sent = new Vector<String>();
		String url, text;

		public Connection open(String name) {
			// Only the last URL opened is kept, so a second open before send would change the
			// address recorded.
			url = name;
			return this;
		}

		public Connection open(String name, int mode) {
			// The mode and timeout arguments are ignored; every overload ends in the one-argument
			// open.
			return open(name);
		}

		public Connection open(String name, int mode, boolean timeouts) {
			return open(name);
		}

		public DataInputStream openDataInputStream(String name) {
			return null;
		}

		public DataOutputStream openDataOutputStream(String name) {
			return null;
		}

		public InputStream openInputStream(String name) {
			return null;
		}

		public OutputStream openOutputStream(String name) {
			return null;
		}

		public Message newMessage(String type) {
			// Whatever type is asked for, the caller gets this object, so its setPayloadText fills
			// the text field read by send.
			return this;
		}

		public Message newMessage(String type, String address) {
			return this;
		}

		public int numberOfSegments(Message m) {
			// One segment whatever the payload length.
			return 1;
		}

		public Message receive() {
			return null;
		}

		public void send(Message m) {
			// When m came from newMessage it is this object, so the text recorded is the one the
			// game set with setPayloadText.
			sent.add(url + " " + ((TextMessage) m).getPayloadText());
		}

		public void setMessageListener(MessageListener l) {
		}

		public void close() {
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String data) {
			text = data;
		}

		public String getAddress() {
			// setAddress below does nothing, so the address stays the URL passed to open.
			return url;
		}

		public void setAddress(String address) {
		}

		public Date getTimestamp() {
			return null;
		}
	}

	// confirms on the purchase screen and waits for the answer
	static int confirm() throws Exception {
		// Tapping 5 on the offer screen confirms it, and a second tap 5 leaves the answer; the
		// tests read scene 1 or 0 after that.
		assertEquals(40, Phone.num("scene"));
		Phone.tap(5);
		// At most 100 rounds of a 50 ms sleep plus one frame, about 5 s of sleep, ending early
		// once phase2 reaches 4.
		for (int i = 0; i < 100 && Phone.num("phase2") < 4; i++) {
			Thread.sleep(50);
			Phone.frames(1);
		}
		// Read before the closing tap, so the returned phase is the answer itself: 4 after a send
		// that went through, 5 when it failed.
		int phase = Phone.num("phase2");
		Phone.tap(5);
		return phase;
	}

	static Object outOfNitro() throws Exception {
		// After 10 frames of racing, trackEnd (the nitro left, as RaceTest shows) is emptied, so
		// the nitro key 5 opens the offer in scene 40 instead of boosting. prefLevel 1 is the
		// nitro offer; the grade offer reads 0.
		Object car = Phone.race(0);
		Phone.frames(10);
		Phone.set("trackEnd", 0);
		Phone.tap(5);
		Phone.frames(1);
		assertEquals(40, Phone.num("scene"));
		assertEquals(1, Phone.num("prefLevel"));
		return car;
	}

	@Test
	public void nitroPurchaseFailsHereAndTheRaceGoesOn() throws Exception {
		Object car = outOfNitro();
		// Tap 1 backs out to the race with phase2 still 0, and tap 5 then reopens the offer for
		// confirm.
		Phone.tap(1);
		assertEquals("back without sending", 1, Phone.num("scene"));
		assertEquals(0, Phone.num("phase2"));
		Phone.tap(5);
		Phone.frames(1);
		// With no Sms registered the answer phase is 5. dataStr then holds text, the race resumes
		// with flagEI false, and five frames later the car is still moving.
		assertEquals(5, confirm());
		assertTrue(((String) Phone.get("dataStr")).length() > 0);
		assertEquals(1, Phone.num("scene"));
		assertFalse((Boolean) Phone.get("flagEI"));
		Phone.frames(5);
		assertTrue(Phone.num(car, "speed") > 0);
	}

	@Test
	public void paidNitroNoLongerRunsOut() throws Exception {
		Sms sms = new Sms();
		// The finally block unregisters the handler even when an assertion fails, so it never
		// reaches another test.
		ImplFactory.registerGCF("sms", sms);
		try {
			Object car = outOfNitro();
			assertEquals(4, confirm());
			// Exactly one message went out, with the URL and payload the game builds.
			assertEquals("[sms://10665123 52945601199106]", sms.sent.toString());
			assertEquals(1, Phone.num("scene"));
			// With nitro paid for, the key boosts to gear 2 and trackEnd stays equal to trackLen
			// instead of being drawn down.
			Phone.tap(5);
			assertEquals(2, Phone.num(car, "gear"));
			assertEquals(Phone.num("trackLen"), Phone.num("trackEnd"));
		} finally {
			ImplFactory.unregistedGCF("sms", sms);
		}
	}

	@Test
	public void paidGradeRisesAndIsSaved() throws Exception {
		Sms sms = new Sms();
		ImplFactory.registerGCF("sms", sms);
		try {
			// From the first screen, row 7 plus tap 5 opens the grade offer, which prefLevel 0
			// marks.
			Phone.call("setScene", 0);
			Phone.frames(1);
			int grade = Phone.num("raceGrade");
			Phone.set("menuRow", 7);
			Phone.tap(5);
			assertEquals(0, Phone.num("prefLevel"));
			assertEquals(4, confirm());
			assertEquals(0, Phone.num("scene"));
			assertEquals(grade + 1, Phone.num("raceGrade"));
			// raceGrade is cleared and the record read back with syncRecord(false); getting grade
			// + 1 again shows the new grade was stored.
			Phone.set("raceGrade", 0);
			Phone.call("syncRecord", false);
			assertEquals(grade + 1, Phone.num("raceGrade"));
		} finally {
			ImplFactory.unregistedGCF("sms", sms);
		}
	}
}

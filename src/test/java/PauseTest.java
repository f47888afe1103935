/*
 * Drives the MIDlet's lifecycle calls against the running loop: pausing must freeze the player's
 * car, resuming must move it on in the race scene, and destroying must stop the loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The phone pauses, resumes and ends the MIDlet; here the game loop itself runs.
public class PauseTest {
	/**
	 * Segment times 1024 plus offset, which grows as the car drives within the first lap.
	 */
	static int position(Object car) throws Exception {
		return Phone.num(car, "segPos") * 1024 + Phone.num(car, "offset");
	}

	@Test
	public void pauseKeepsTheRaceAndResumeGoesOn() throws Exception {
		Phone.start();
		Object car = Phone.race(0);
		Phone.call(Phone.midlet, "startApp");
		Thread.sleep(600);
		Phone.call(Phone.midlet, "pauseApp");
		Thread.sleep(200);
		int paused = position(car);
		assertTrue("the loop drove the car", paused > 0);
		Thread.sleep(500);
		assertEquals(paused, position(car));
		Phone.call(Phone.midlet, "startApp");
		Thread.sleep(500);
		assertEquals(1, Phone.num("scene"));
		assertTrue(position(car) > paused);
		Phone.call(Phone.midlet, "destroyApp", true);
		assertFalse((Boolean) Phone.get("running"));
	}
}

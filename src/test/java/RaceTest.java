/*
 * Checks the start menu and the race physics through Phone. Menu taps pick mode, car and part, and
 * row 8 starts the race. In the race, held keys and particular track segments change the player
 * car's fields. Phone.race and Phone.place put the player car at a given segment, lateral offset
 * and speed, so each check starts from a known state rather than from the previous test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

// The first screen, driving on the track and nitro.
public class RaceTest {
	/**
	 * The speed treated as 200 km/h in the car's internal units; 150000 and 100000 below are lower
	 * speeds in the same units.
	 */
	static final int KMH200 = 227555;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void firstScreenChoicesStartTheRace() throws Exception {
		// Before any input, the canvas held in IMARACE2.gameCanvas must be what the display shows.
		assertSame(Phone.field(Phone.type("IMARACE2"), "gameCanvas").get(null), Display.getDisplay((MIDlet) Phone.midlet).getCurrent());
		Phone.call("setScene", 0);
		Phone.frames(1);
		// Starting from row 0, these five taps of 4 and 2 leave raceMode and carIndex at 1 and the
		// first part selector of carSheet at 1.
		Phone.set("menuRow", 0);
		Phone.tap(4);
		Phone.tap(2);
		Phone.tap(4);
		Phone.tap(2);
		Phone.tap(4);
		assertEquals(1, Phone.num("raceMode"));
		assertEquals(1, Phone.num("carIndex"));
		assertEquals(1, ((int[]) Phone.get(Phone.get("carSheet"), "frameSelectors"))[0]);
		// Row 8 with tap 5 starts the race in scene 1; the player's steerLimit is then 1100 and
		// the rival is still inactive.
		Phone.set("menuRow", 8);
		Phone.tap(5);
		assertEquals(1, Phone.num("scene"));
		assertEquals(1100, Phone.num(Phone.player(), "steerLimit"));
		assertFalse((Boolean) Phone.get(Phone.get("rivalCar"), "active"));
	}

	@Test
	public void accelerateSteerAndBrake() throws Exception {
		// After 30 frames from the start the speed is above 50000, the car has left segment 0 and
		// the HUD text ends in km/h.
		Object car = Phone.race(0);
		Phone.frames(30);
		int speed = Phone.num(car, "speed");
		assertTrue(speed > 50000 && Phone.num(car, "segPos") > 0);
		assertTrue(((String) Phone.get("speedText")).endsWith("km/h"));
		int lateral = Phone.num(car, "lateral");
		// Holding key 3 for 8 frames lowers lateral by more than 50.
		Phone.press(3);
		Phone.frames(8);
		Phone.release(3);
		assertTrue(Phone.num(car, "lateral") < lateral - 50);
		// While key 2 is held the gear is 0 and speed falls; one frame after release the gear is
		// back at 1.
		Phone.press(2);
		Phone.frames(8);
		assertEquals(0, Phone.num(car, "gear"));
		assertTrue(Phone.num(car, "speed") < speed);
		Phone.release(2);
		Phone.frames(1);
		assertEquals(1, Phone.num(car, "gear"));
	}

	@Test
	public void theTrackPushesThrowsSlowsAndBounces() throws Exception {
		Phone.race(0);
		// The curve at segment 22 pushes lateral above 100 within 20 frames at this speed.
		Object car = Phone.place(22, 0, KMH200);
		Phone.frames(20);
		assertTrue("a curve pushes the car out", Phone.num(car, "lateral") > 100);

		Phone.place(45, 200, KMH200);
		// The peak of airTime is kept frame by frame, so a short jump is still caught after it
		// ends.
		int air = 0;
		for (int i = 0; i < 30; i++, Phone.frames(1))
			air = Math.max(air, Phone.num(car, "airTime"));
		assertTrue("a crest throws the car", air > 20);

		// At lateral 750 the car reaches edgeState 2 and drops below 150000 within 40 frames.
		Phone.place(5, 750, KMH200);
		Phone.frames(40);
		assertEquals(2, Phone.num(car, "edgeState"));
		assertTrue("off the road slows", Phone.num(car, "speed") < 150000);

		Phone.place(102, 400, 150000);
		// Steering into the wall at segment 102 for 15 frames: steer going negative at some point
		// shows the push back, and lateral stays under 600.
		Phone.press(4);
		int steer = 0;
		for (int i = 0; i < 15; i++, Phone.frames(1))
			steer = Math.min(steer, Phone.num(car, "steer"));
		Phone.release(4);
		assertTrue("a wall bounces the car back", steer < 0 && Phone.num(car, "lateral") < 600);

		// The same offset of -400 gives a nonzero edgeState at segment 121 and 0 at segment 99, so
		// the narrowing comes from the segment.
		Phone.place(121, -400, 100000);
		Phone.frames(1);
		assertTrue("a closed lane narrows the road", Phone.num(car, "edgeState") > 0);
		Phone.place(99, -400, 100000);
		Phone.frames(1);
		assertEquals(0, Phone.num(car, "edgeState"));
	}

	@Test
	public void nitroShiftsUpWhileItLasts() throws Exception {
		// The first nitro tap gives gear 2 with trackEnd at 2048 and nitroText N2. A tap on 1
		// gives gear 3 and lowers trackEnd to 1024.
		Object car = Phone.race(0);
		Phone.frames(20);
		Phone.tap(5);
		assertEquals(2, Phone.num(car, "gear"));
		assertEquals(2048, Phone.num("trackEnd"));
		assertEquals("the HUD shows it fall", "N2", Phone.get("nitroText"));
		Phone.tap(1);
		assertEquals(3, Phone.num(car, "gear"));
		assertEquals(1024, Phone.num("trackEnd"));
		// 105 frames later the boost is over and the gear is back at 1.
		Phone.frames(105);
		assertEquals("the boost ends", 1, Phone.num(car, "gear"));
		// With slowMo on and its timer set, tap 5 does not shift; slowMo is switched off again at
		// the end.
		Phone.set("slowMo", true);
		Phone.set("slowTimer", 100000);
		Phone.tap(5);
		assertEquals("no boost in slow motion", 1, Phone.num(car, "gear"));
		Phone.set("slowMo", false);
	}
}

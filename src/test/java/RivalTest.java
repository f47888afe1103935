/*
 * Checks the rival car, places, race modes, the race end and the wreck pause through Phone.
 * rivalStats reads Racer's static rival table, whose first column the tests treat as health.
 * untilScene plays frames with an upper bound, so a wrong state fails an assertion instead of
 * hanging. Several tests stage a pass or a crash by writing straight into rival fields and into
 * the table. The table is static, so those edits remain for later tests in the run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Rivals, places, modes and the results; the crash and the wreck pause.
public class RivalTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	static int[][] rivalStats() throws Exception {
		// get(null) reads the static field, and the array returned is the table itself, so writes
		// through it change the game.
		return (int[][]) Phone.field(Phone.type("Racer"), "rivalStats").get(null);
	}

	// plays until the scene comes, at most so many frames
	static void untilScene(int scene, int most) throws Exception {
		// Stops as soon as the scene matches; if it never does within most frames, the assertion
		// fails.
		for (int i = 0; i < most && Phone.num("scene") != scene; i++)
			Phone.frames(1);
		assertEquals(scene, Phone.num("scene"));
	}

	@Test
	public void overtakingTheRivalImprovesThePlace() throws Exception {
		Object car = Phone.race(0);
		assertEquals(3, Phone.num("rivalPlace"));
		// lateral is pinned at 400 each frame, and up to 600 frames are allowed for the move from
		// place 3 to place 2.
		for (int i = 0; i < 600 && Phone.num("rivalPlace") == 3; i++) {
			Phone.set(car, "lateral", 400);
			Phone.frames(1);
		}
		assertEquals(2, Phone.num("rivalPlace"));
	}

	@Test
	public void thePlaceFollowsWhoIsAhead() throws Exception {
		Object car = Phone.race(0);
		Object rival = Phone.get("rivalCar");
		Phone.place(50, 400, 0);
		// With the player stopped, follow at -300 puts the rival behind, giving place 2; at 600 it
		// is ahead again, giving place 3.
		Phone.call(rival, "follow", car, -300);
		Phone.frames(1);
		assertEquals("passed the rival of place 2", 2, Phone.num("rivalPlace"));
		Phone.call(rival, "follow", car, 600);
		Phone.frames(1);
		assertEquals("passed by it", 3, Phone.num("rivalPlace"));
		// race(3) is the duel mode: row 0 of the table holds 40 and carCount is 1.
		Phone.race(3);
		assertEquals("a duel is one rival with health 40", 40, rivalStats()[0][0]);
		assertEquals(1, Phone.num("carCount"));
	}

	@Test
	public void aKnockedOutOpponentIsWreckedAndSkipped() throws Exception {
		Object car = Phone.race(2);
		Object rival = Phone.get("rivalCar");
		// The current rival, index 2, gets health 3, so one hit ends it; rival 1 is set to 0 so
		// the test can see it skipped afterwards.
		rivalStats()[2][0] = 3;
		rivalStats()[1][0] = 0;
		Phone.place(50, 0, 150000);
		Phone.call(rival, "follow", car, 200);
		Phone.set(rival, "lateral", 150);
		// Each prev field gets its current counterpart, e.g. prevSegLap from segLap, so the
		// rival's previous and current positions match for the coming frame.
		for (String f : new String[] { "SegLap", "SegPos", "Offset", "Lateral" })
			Phone.set(rival, "prev" + f, Phone.get(rival, Character.toLowerCase(f.charAt(0)) + f.substring(1)));
		Phone.frames(1);
		assertTrue((Boolean) Phone.get(rival, "crashing"));
		assertTrue("its wreck slows time", (Boolean) Phone.get("slowMo"));
		// Waits up to 400 frames for the rival index to leave 2. The wreck then shows health 0,
		// and the next rival is index 0, not the knocked-out 1.
		for (int i = 0; i < 400 && Phone.num(rival, "rivalIndex") == 2; i++)
			Phone.frames(1);
		assertEquals(0, rivalStats()[2][0]);
		assertEquals("the next one met is another, not a knocked-out one", 0, Phone.num(rival, "rivalIndex"));
	}

	@Test
	public void aLaneClosedOnOneStretchIsOpenOnTheNext() throws Exception {
		Phone.race(0);
		Object rival = Phone.get("rivalCar");
		// At segment 124 switchLane lands on lateral 1, and at segment 60 on 0; rivalIndex is
		// reset before each call so both runs start alike.
		Phone.place(124, 200, 0);
		Phone.set(rival, "rivalIndex", 0);
		Phone.call(rival, "switchLane", false);
		assertEquals("road works close the left lane", 1, Phone.num(rival, "lateral"));
		Phone.place(60, 200, 0);
		Phone.set(rival, "rivalIndex", 0);
		Phone.call(rival, "switchLane", false);
		assertEquals(0, Phone.num(rival, "lateral"));
	}

	@Test
	public void theLastLapEndsTheRaceWithResults() throws Exception {
		Object car = Phone.race(0);
		// reset(1, 196, 0, 0) at speed 200000 puts the car where the race ends within the 200
		// frames untilScene allows.
		Phone.call(car, "reset", 1, 196, 0, 0);
		Phone.set(car, "speed", 200000);
		// Known starting values make the sums exact: for place p, raceCash becomes 100 +
		// rankCash[p] and resultCash rankCash[p] + 30. If rankCash[p] were 50, that gives 150 and
		// 80.
		Phone.set("raceCash", 100);
		((int[]) Phone.get("statScores"))[13] = 30;
		untilScene(2, 200);
		assertTrue((Boolean) Phone.get("raceEnded"));
		int place = Phone.num("rivalPlace");
		int[] rankCash = (int[]) Phone.get("rankCash");
		assertEquals(100 + rankCash[place], Phone.num("raceCash"));
		assertEquals(rankCash[place] + 30, Phone.num("resultCash"));
		// Tap 5 leaves the results for scene 0, and the record read back restores the new cash
		// after raceCash is cleared.
		Phone.tap(5);
		assertEquals(0, Phone.num("scene"));
		Phone.set("raceCash", 0);
		Phone.call("syncRecord", false);
		assertEquals("the cash is kept in the record", 100 + rankCash[place], Phone.num("raceCash"));
	}

	@Test
	public void aWreckPausesAndTheRaceGoesOnFromWhereItStopped() throws Exception {
		Phone.race(1);
		// At segment 156, lateral 700 is a deadly edge, and the crash also sets shakeTime. Scene
		// 39 is the pause; segPos taken there must be unchanged back in scene 1, with lateral at
		// 200 and graceTimer running.
		Object car = Phone.place(156, 700, 150000);
		for (int i = 0; i < 30 && !(Boolean) Phone.get(car, "crashing"); i++)
			Phone.frames(1);
		assertTrue("a deadly edge wrecks the car", (Boolean) Phone.get(car, "crashing"));
		assertTrue("the view shakes", Phone.num("shakeTime") > 0);
		untilScene(39, 300);
		int seg = Phone.num(car, "segPos");
		untilScene(1, 200);
		assertFalse((Boolean) Phone.get(car, "crashing"));
		assertEquals(seg, Phone.num(car, "segPos"));
		assertEquals(200, Phone.num(car, "lateral"));
		assertTrue(Phone.num("graceTimer") > 0);
		// An oncoming car at the player's own lateral, the head-on case in TrafficTest, leaves the
		// car whole while graceTimer runs.
		TrafficTest.car(2, 700, 200, -20000);
		Phone.frames(3);
		assertFalse("no wreck again at once", (Boolean) Phone.get(car, "crashing"));
	}
}

/*
 * Checks traffic cars, pickups and track events through Phone. car stages a traffic car relative
 * to the player: it sets follow, lateral, bonusType, speed and targetSpeed, marks the car active
 * and runs updateTraffic once. RivalTest reuses it too. Other tests write into the shared
 * spriteType and roadSpriteX arrays to place pickups and event codes before driving the player
 * over them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Traffic and pickups, and the track events that start them.
public class TrafficTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	static Object traffic(int i) throws Exception {
		return ((Object[]) Phone.get("traffic"))[i];
	}

	// puts a traffic car on the road: dist ahead of the player at lateral lat, speed < 0 oncoming
	static Object car(int i, int dist, int lat, int speed) throws Exception {
		Object t = traffic(i);
		Phone.call(t, "follow", Phone.player(), dist);
		Phone.set(t, "lateral", lat);
		// bonusType also gets lat, the value the lane check in trafficComesBothWaysInItsLanes
		// reads.
		Phone.set(t, "bonusType", lat);
		Phone.set(t, "speed", speed);
		Phone.set(t, "targetSpeed", speed);
		Phone.set(t, "active", true);
		Phone.call(t, "updateTraffic", 0);
		return t;
	}

	@Test
	public void trafficComesBothWaysInItsLanes() throws Exception {
		Object car = Phone.race(1);
		// graceTimer at 1 << 30 keeps the player from being wrecked while traffic passes.
		Phone.set("graceTimer", 1 << 30);
		while (Phone.num(car, "segPos") < 5)
			Phone.frames(1);
		assertTrue((Boolean) Phone.get("trafficOn"));
		// By segment 5 traffic is on with spawnInterval 3000.
		assertEquals(3000, Phone.num("spawnInterval"));
		boolean ahead = false, oncoming = false;
		// Up to 1000 frames, ending once a car of each direction has been seen in its lane.
		for (int n = 0; n < 1000 && !(ahead && oncoming); n++) {
			Phone.frames(1);
			for (int i = 0; i < 6; i++) {
				Object t = traffic(i);
				if ((Boolean) Phone.get(t, "active")) {
					// (bonusType + 450) / 300 gives the lane: -300 gives 0 and 300 gives 2.
					// Oncoming cars must be in lanes below 2, and cars going the player's way in 2
					// or above.
					int lane = (Phone.num(t, "bonusType") + 450) / 300;
					if (Phone.num(t, "targetSpeed") < 0)
						oncoming |= lane < 2;
					else
						ahead |= lane >= 2;
				}
			}
		}
		assertTrue(ahead && oncoming);
	}

	@Test
	public void aSideHitPushesAndAHeadOnHitWrecks() throws Exception {
		Phone.race(1);
		// A car 100 ahead at lateral 300, at the player's speed, clips the player at 150. Steer
		// goes negative and its crashTimer starts, but there is no wreck. Twenty frames later an
		// oncoming car at the player's lateral wrecks it within 3 frames.
		Object car = Phone.place(10, 150, 150000);
		Object t = car(1, 100, 300, 150000);
		Phone.frames(1);
		assertTrue(Phone.num(car, "steer") < 0 && Phone.num(t, "crashTimer") > 0);
		assertFalse((Boolean) Phone.get(car, "crashing"));
		Phone.frames(20);
		car(2, 700, Phone.num(car, "lateral"), -20000);
		Phone.frames(3);
		assertTrue((Boolean) Phone.get(car, "crashing"));
	}

	@Test
	public void pickupsGiveBonusNitroAndCash() throws Exception {
		Phone.race(1);
		// Five pickup kinds go into every second spriteType entry from 101 to 109, all at
		// roadSpriteX 200, the lateral the player is placed at.
		short[] types = (short[]) Phone.get("spriteType");
		short[] xs = (short[]) Phone.get("roadSpriteX");
		int[] kinds = { 1, 3, 0, 2, 4 };
		for (int i = 0; i < 5; i++) {
			types[101 + 2 * i] = (short) kinds[i];
			xs[101 + 2 * i] = 200;
		}
		Object car = Phone.place(100, 200, 150000);
		// Zeroed first so the totals are exact. trackEnd is refilled to trackLen, raceCash ends at
		// 2 × 200 + 2 × 50 + 150 = 650, and statScores[13] at 200 + 50 + 150 = 400. The entries
		// for kinds 3 and 0 end as -4096.
		Phone.set("trackEnd", 0);
		Phone.set("raceGrade", 1);
		Phone.set("raceCash", 0);
		Phone.set("bonusTimer", 30 * 4096);
		while (Phone.num(car, "segPos") < 132)
			Phone.frames(1);
		Phone.frames(20);
		assertEquals(Phone.num("trackLen"), Phone.num("trackEnd"));
		assertEquals(2 * 200 + 2 * 50 + 150, Phone.num("raceCash"));
		assertEquals(200 + 50 + 150, ((int[]) Phone.get("statScores"))[13]);
		assertEquals(-4096, types[103]);
		assertEquals(-4096, types[105]);
	}

	@Test
	public void eachTrackEventReachesItsHandler() throws Exception {
		Phone.race(1);
		short[] types = (short[]) Phone.get("spriteType");
		// Entries 1 to 19 are all set to -4096 first, so only the codes written next differ from
		// it.
		for (int i = 1; i < 20; i++)
			types[i] = -4096;
		types[2] = (short) 0x9005;
		types[4] = (short) 0xb002;
		types[6] = (short) 0x9fff;
		types[8] = 0x3000;
		types[10] = 0x3800;
		// Driving from segment 0 at 100000, each code is checked once the car is past it. By
		// segment 3 traffic starts with spawnInterval 5000, and by 5 fadeTarget is 0x202050. By 9
		// traffic is off, with neither a wreck nor a pickup from the obstacle, and before 11 an
		// obstacle wrecks the car.
		Object car = Phone.place(0, 200, 100000);
		while (Phone.num(car, "segPos") < 3)
			Phone.frames(1);
		assertTrue((Boolean) Phone.get("trafficOn"));
		assertEquals(5000, Phone.num("spawnInterval"));
		while (Phone.num(car, "segPos") < 5)
			Phone.frames(1);
		assertEquals(0x202050, Phone.num("fadeTarget"));
		while (Phone.num(car, "segPos") < 9)
			Phone.frames(1);
		assertFalse((Boolean) Phone.get("trafficOn"));
		assertFalse("an obstacle on the other side", (Boolean) Phone.get(car, "crashing"));
		for (Object p : (Object[]) Phone.get("pickups"))
			assertFalse("no pickup from an obstacle", (Boolean) Phone.get(p, "active"));
		while (Phone.num(car, "segPos") < 11 && !(Boolean) Phone.get(car, "crashing"))
			Phone.frames(1);
		assertTrue("an obstacle in the car's way", (Boolean) Phone.get(car, "crashing"));
		// A 0x8000 code at entry 16, reached again from segment 14, brings a stop that leaves the
		// car crashing.
		types[16] = (short) 0x8000;
		Phone.place(14, 200, 100000);
		while (Phone.num(car, "segPos") < 17)
			Phone.frames(1);
		assertTrue("a stop", (Boolean) Phone.get(car, "crashing"));
	}
}

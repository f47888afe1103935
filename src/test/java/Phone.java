import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the built MIDlet suite in MicroEmulator's Headless runner (one per test class: surefire
// forks a JVM for each) and reaches the game's state there. The game loop is paused, so a test
// plays frame by frame through RaceCanvas.update, as the loop does.
final class Phone {
	static Object midlet;
	static ClassLoader loader;

	static void start() throws Exception {
		Headless.main(new String[] { "--appclasspath", System.getProperty("suite.jar", "target/imarace2.jar"), "IMARACE2" });
		// Waits up to 10 s (200 x 50 ms) for the MIDlet.
		for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++)
			Thread.sleep(50);
		// RaceCanvas is reached through the suite's class loader, since the emulator loads the
		// game apart from the test classes.
		loader = midlet.getClass().getClassLoader();
		while (!Boolean.TRUE.equals(get("running")))
			Thread.sleep(50);
		// Once the constructor has finished, the loop is paused so only the test advances frames;
		// the sleep lets a frame in progress end.
		call("pauseGame");
		Thread.sleep(200);
	}

	static Class<?> type(String name) throws Exception {
		return loader.loadClass(name);
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		return field(type("RaceCanvas"), name).get(null);
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static int num(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	static void set(String name, Object v) throws Exception {
		field(type("RaceCanvas"), name).set(null, v);
	}

	static void set(Object o, String name, Object v) throws Exception {
		field(o.getClass(), name).set(o, v);
	}

	static Object invoke(Class<?> c, Object o, String name, Object... args) throws Exception {
		for (Method m : c.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(name);
	}

	static Object call(String name, Object... args) throws Exception {
		return invoke(type("RaceCanvas"), null, name, args);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		return invoke(o.getClass(), o, name, args);
	}

	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++)
			call("update", 205);
	}

	static void press(int key) throws Exception {
		((boolean[]) get("keyHit"))[key] = true;
		((boolean[]) get("keyDown"))[key] = true;
	}

	static void release(int key) throws Exception {
		((boolean[]) get("keyDown"))[key] = false;
	}

	// a key pressed and let go, then a frame to see it
	static void tap(int key) throws Exception {
		press(key);
		frames(1);
		release(key);
		frames(1);
	}

	static Object player() throws Exception {
		return get("playerCar");
	}

	// a new race of the mode, from the first screen as the menu starts one
	static Object race(int mode) throws Exception {
		call("setScene", 0);
		// One frame enters the title first, because its clearKeys would otherwise wipe the press.
		frames(1);
		set("raceMode", mode);
		set("menuRow", 8);
		// The first frame sees FIRE on row 8 and saves; the second enters RACE from TITLE, which
		// starts the race.
		tap(5);
		return player();
	}

	// puts the player's car on segment seg of the first lap at lateral lat and speed
	static Object place(int seg, int lat, int speed) throws Exception {
		Object p = player();
		call(p, "reset", 0, seg, 0, 0);
		set(p, "lateral", lat);
		set(p, "speed", speed);
		return p;
	}
}

/*
 * Drives the whole game on one off-screen 208×208 image that paint only copies to the display. The
 * constructor loads track, car and animation data and the saved record, and run turns wall time
 * into ticks of 1/4096 second for update. Every field is static, and the animation tables are
 * written into Racer's static fields. Scene changes are deferred: setScene only records nextScene,
 * and at the top of the next update enterScene clears keys and does that scene's setup before the
 * scene's logic and drawing run. A race frame goes updateRace, buildSlices, road bands far to
 * near, sprites sorted by scale, then the HUD.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class RaceCanvas extends Canvas implements Runnable {
	// scenes
	static final int TITLE = 0;
	static final int RACE = 1;
	static final int RESULTS = 2;
	static final int BACK_ON_ROAD = 35;
	static final int WRECKED = 39;
	static final int PURCHASE = 40;

	static final String SMS_URL = "sms://10665123";
	static final String[] MODE_NAMES = { "Race", "Traffic run", "Knock-out", "Duel", "Long race" };
	/**
	 * Opponents per mode, indexed like MODE_NAMES; startRace copies it into carCount.
	 */
	static final int[] MODE_CARS = { 3, 1, 3, 1, 3 };
	/**
	 * Laps per mode; startRace stores the value minus one as lastLap, the last zero-based lap
	 * index.
	 */
	static final int[] MODE_LAPS = { 2, 2, 2, 2, 3 };
	/**
	 * startFade picks from these by index modulo the length, so any non-negative n is valid.
	 */
	static final int[] SKY = { 0x60a0f0, 0xd07050, 0x202050 };

	// loop
	static boolean running;
	static boolean paused;
	/**
	 * Time of the previous loop pass in milliseconds; resumeGame also resets it so the first frame
	 * back does not count the paused time.
	 */
	static long lastTime;
	static Random random = new Random();

	// scenes and keys
	static int scene = -1;
	/**
	 * update compares this with scene at the start of each frame, so several setScene calls in one
	 * frame leave only the last.
	 */
	static int nextScene = TITLE;
	/**
	 * Scene that WRECKED moves to once endTimer runs out, set through setSceneArg.
	 */
	static int sceneArg;
	static int returnScene;
	/**
	 * Shared countdown: WRECKED counts it down, and after the finish updateRace counts it up to
	 * three seconds before the results.
	 */
	static int endTimer;
	/**
	 * Per key: 1 on the frame a press is seen, 2 while still held, -1 on the first frame after it
	 * is let go, and 0 otherwise; slot 0 collects unmapped keys and is never advanced.
	 */
	static int[] keyPrev = new int[6];
	static boolean[] keyDown = new boolean[6];
	/**
	 * Set on the event thread and consumed by update, so a press and release between two frames is
	 * still seen as one press.
	 */
	static boolean[] keyHit = new boolean[6];
	static int menuRow;

	// drawing
	static Image screen;
	static Graphics gfx;
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static int[] box = new int[4];
	/**
	 * Unscaled frame pixels for drawRotated, so a frame's width times height may not exceed 128 ×
	 * 128.
	 */
	static int[] pixels = new int[128 * 128];
	/**
	 * Scaled output for drawRotated, which refuses any result over 300 pixels on a side.
	 */
	static int[] scaled = new int[300 * 300];
	/**
	 * Sort buffer for one frame's sprites; drawRace fills at most 1 + 6 + 32 = 39 entries.
	 */
	static Racer[] drawOrder = new Racer[40];

	// track
	static int[] pakHeaders;
	/**
	 * All per-segment tables are sized by the segment count in pakHeaders[18].
	 */
	static int[] segmentDelta;
	static int[] segmentY;
	static int[] segmentFlags;
	static int[] segmentMarks;
	static short[] spriteType;
	static short[] trackEvents;
	static short[] roadSpriteX;
	static short[][] obstacleLines;
	static byte laneCount;
	static int laneWidth;
	static int laneStart;
	static int laneMask;
	static int visibleLanes;
	/**
	 * One full turn in 2048 steps, scaled by 4096: entry 512 is 4096 and entry 1024 is 0.
	 */
	static int[] sinTable = new int[2048];

	// view
	static final int SLICES = 48;
	/**
	 * How far, in units of 1/1024 segment, the camera sits behind the player's car.
	 */
	static final int CAM_DIST = 640;
	static final int CAM_HEIGHT = 340;
	/**
	 * Per-slice camera-space start point and slope; the extra entry is the far edge of the last
	 * slice. Slopes are scaled so that slope × depth >> 12 gives the change over a depth of up to
	 * 1024.
	 */
	static int[] sliceX = new int[SLICES + 1];
	static int[] sliceY = new int[SLICES + 1];
	static int[] sliceZ = new int[SLICES + 1];
	static int[] sliceDx = new int[SLICES + 1];
	static int[] sliceDy = new int[SLICES + 1];
	static int[] sliceDz = new int[SLICES + 1];
	/**
	 * Perspective scale used by projectX and projectY; updateView eases it between 205, 180 and
	 * 165 by gear.
	 */
	static int focalLength = 205;
	static int horizonY = 80;
	static int shiftX;
	static int shiftY;
	// Racer.drawBody's view offset: the shake moves the whole view (gfx.translate), so it stays 0
	static int camX;
	static int camY;
	static int finishFlag;
	/**
	 * Camera position from buildSlices as a segment count over all laps and an offset 0 to 1023
	 * within it; camSeg is -1 while the car is within 640 units of the start.
	 */
	static int camSeg;
	static int camOff;
	/**
	 * While positive, updateView eases focalLength toward the gear's target, reaching it as this
	 * runs out; at 0 the zoom stays put.
	 */
	static int zoomTimer;
	static int shakeTime;
	static int shakeTotal;
	static int shakeDx;
	static int shakeDy;
	static int shakeAmount;
	/**
	 * Ticks between sign flips of the shake; 200 ticks is about 49 ms.
	 */
	static int shakeDecay = 200;
	static int shakeX;
	static int shakeY;
	static int skyColor = SKY[0];
	static int fadeTarget = SKY[0];

	// sheets and drawing Racers
	static SpriteSheet carSheet;
	static SpriteSheet partsSheet;
	static SpriteSheet fxSheet;
	static SpriteSheet uiSheet;
	static SpriteSheet shadowSheet;
	static SpriteSheet objectSheet;
	static Racer fxSprite;
	static Racer uiSprite;
	static Racer shadowSprite;
	static Racer objects;

	// cars
	static Racer[] cars;
	static int carIndex;
	static int[] carTables;
	static int[] partTables;
	static byte[] exhaustOffsets;
	static Racer playerCar;
	static Racer rivalCar;
	static Racer bonusSprite;
	static Racer[] traffic;
	static Racer[] pickups;

	// race state
	static int raceMode;
	static int carCount;
	static int lastLap;
	static boolean raceEnded;
	static int raceFlags;
	/**
	 * Player's zero-based place, used as an index into rankCash at the results; startRace puts it
	 * last (carCount), or at 0 in mode 1.
	 */
	static int rivalPlace;
	/**
	 * Opponent index and side seen by updatePlace on the previous frame; -1 means none yet.
	 */
	static int seenRival = -1;
	static int seenSide;
	/**
	 * Gauge amount left, drawn against trackLen; startRace sets both to 3 × 1024, shown as N3.
	 */
	static int trackEnd;
	static int trackLen;
	static boolean flagEI;
	static boolean slowMo;
	static int slowTimer;
	static int graceTimer;
	static int bonusTimer;
	static int bonusFlash;
	static int flicker;
	/**
	 * Bits asking drawHud to rebuild texts (0x10000 speed, 0x80000 nitro, 0x40 cash) plus bit 2,
	 * which updateRace pays as a bonus; drawHud clears them all every frame, so each is acted on
	 * once.
	 */
	static int eventBits;
	static boolean notRacing;
	static boolean trafficOn;
	static boolean trackTraffic;
	static int spawnInterval;
	static int spawnTimer;
	static int raceCash;
	/**
	 * Cash for places 0 to 3, and at index 5 the amount per bonus.
	 */
	static int[] rankCash = { 600, 400, 250, 100, 50, 150, 200 };
	/**
	 * Entry 13 holds the bonus cash earned this race, added to the results figure.
	 */
	static int[] statScores = new int[16];
	static int raceGrade;
	static int resultPlace;
	static int resultCash;
	static String speedText = "";
	static String cashText = "";
	static String nitroText = "";

	// purchase
	static int prefLevel;
	static String smsBody = "";
	static int saveVersion = 1;
	/**
	 * Purchase step: 0 awaits FIRE, 1 follows the send, 4 shows success and 5 failure with
	 * dataStr; drawPurchase treats any other value as still sending.
	 */
	static int phase2;
	static String dataStr = "";
	static boolean smsDone;
	/**
	 * Exception texts from loading and the record store build up here, and drawHud prints them
	 * under the top bar.
	 */
	static String statusText = "";

	/**
	 * Everything loads before running is set, so anything waiting on running sees a ready canvas.
	 * The three data loads share one try, so a failure in the track also skips the cars and
	 * animations, with the error kept in statusText. syncRecord(false) runs before buildCar so the
	 * restored selectors are in carSheet when the player's sheet is built.
	 */
	public RaceCanvas() {
		setFullScreenMode(true);
		for (int i = 0; i < 2048; i++)
			sinTable[i] = (int) (Math.sin(i * Math.PI / 1024) * 4096);
		screen = Image.createImage(208, 208);
		gfx = screen.getGraphics();
		try {
			loadTrack();
			loadCars();
			loadAnimations();
		} catch (Exception e) {
			statusText = new StringBuffer().append(statusText).append(e.toString()).toString();
		}
		carSheet = loadSheet("/car.spr");
		partsSheet = loadSheet("/parts.spr");
		fxSheet = loadSheet("/fx.spr");
		uiSheet = loadSheet("/ui.spr");
		shadowSheet = loadSheet("/shadow.spr");
		objectSheet = loadSheet("/objects.spr");
		carSheet.overlayEnabled = true;
		objectSheet.cacheEnabled = true;
		uiSheet.buildFrames(0, 0);
		shadowSheet.buildFrames(0, 0);
		fxSprite = new Racer(-1, 2, -1, fxSheet, false);
		uiSprite = new Racer(-1, 3, 0, uiSheet, true);
		shadowSprite = new Racer(-1, 4, -1, shadowSheet, false);
		objects = new Racer(-1, 5, -1, objectSheet, false);
		syncRecord(false);
		buildCar();
		running = true;
	}

	private static SpriteSheet loadSheet(String name) {
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(name);
		return sheet;
	}

	/**
	 * Reads track.bin in a fixed order: a byte count of header shorts, five lane values, eight
	 * bytes per segment for pakHeaders[18] segments, then the obstacle lines, each a length byte
	 * and that many shorts. spriteType is only allocated here; startRace fills it. A short file
	 * throws EOFException, which the constructor records.
	 */
	private final void loadTrack() throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/track.bin"));
		pakHeaders = new int[in.readUnsignedByte()];
		for (int i = 0; i < pakHeaders.length; i++)
			pakHeaders[i] = in.readShort();
		laneCount = in.readByte();
		laneWidth = in.readShort();
		laneStart = in.readShort();
		laneMask = in.readUnsignedByte();
		visibleLanes = in.readUnsignedByte();
		int n = pakHeaders[18];
		segmentDelta = new int[n];
		segmentY = new int[n];
		segmentFlags = new int[n];
		segmentMarks = new int[n];
		trackEvents = new short[n];
		spriteType = new short[n];
		roadSpriteX = new short[n];
		for (int i = 0; i < n; i++) {
			segmentDelta[i] = in.readByte();
			segmentY[i] = in.readByte();
			segmentFlags[i] = in.readUnsignedByte();
			segmentMarks[i] = in.readUnsignedByte();
			trackEvents[i] = in.readShort();
			roadSpriteX[i] = in.readShort();
		}
		obstacleLines = new short[in.readUnsignedByte()][];
		for (int i = 0; i < obstacleLines.length; i++) {
			obstacleLines[i] = new short[in.readUnsignedByte()];
			for (int j = 0; j < obstacleLines[i].length; j++)
				obstacleLines[i][j] = in.readShort();
		}
		in.close();
	}

	/**
	 * Reads cars.bin: a count, then per car the drag and top speed, four gear speeds, a counted
	 * list of curve speeds, twelve stats, the steer limit, two table numbers and 35 exhaust bytes
	 * placed at 35 × index. These Racers have no sheet and only hold data that copyFrom puts into
	 * racing cars; startRace needs at least three, as traffic copies entry 2.
	 */
	private final void loadCars() throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/cars.bin"));
		int n = in.readUnsignedByte();
		cars = new Racer[n];
		carTables = new int[n];
		partTables = new int[n];
		exhaustOffsets = new byte[35 * n];
		for (int i = 0; i < n; i++) {
			Racer car = cars[i] = new Racer(0, 0, -1, -1, null, false);
			car.drag = in.readInt();
			car.topSpeed = in.readInt();
			for (int j = 0; j < 4; j++)
				car.gearSpeeds[j] = in.readInt();
			car.curveSpeeds = new int[in.readUnsignedByte()];
			for (int j = 0; j < car.curveSpeeds.length; j++)
				car.curveSpeeds[j] = in.readInt();
			car.stats = new short[12];
			for (int j = 0; j < 12; j++)
				car.stats[j] = in.readShort();
			car.steerLimit = in.readInt();
			carTables[i] = in.readUnsignedByte();
			partTables[i] = in.readUnsignedByte();
			in.readFully(exhaustOffsets, 35 * i, 35);
		}
		in.close();
	}

	/**
	 * Reads /anim0.bin to /anim5.bin into Racer's static tables, seven length-prefixed arrays per
	 * file in the order below.
	 */
	private final void loadAnimations() throws Exception {
		int n = 6;
		Racer.frameOffsets = new short[n][];
		Racer.frameMeta = new byte[n][];
		Racer.frameData = new byte[n][];
		Racer.frameStarts = new short[n][];
		Racer.frameCols = new byte[n][];
		Racer.frameRows = new byte[n][];
		Racer.frameOffsetXY = new byte[n][];
		for (int i = 0; i < n; i++) {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/anim").append(i).append(".bin").toString()));
			Racer.frameOffsets[i] = readShorts(in);
			Racer.frameMeta[i] = readBytes(in);
			Racer.frameData[i] = readBytes(in);
			Racer.frameStarts[i] = readShorts(in);
			Racer.frameCols[i] = readBytes(in);
			Racer.frameRows[i] = readBytes(in);
			Racer.frameOffsetXY[i] = readBytes(in);
			in.close();
		}
	}

	/**
	 * A signed 16-bit count, then that many shorts; a count of 0 gives an empty array.
	 */
	private static short[] readShorts(DataInputStream in) throws Exception {
		short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; i++)
			values[i] = in.readShort();
		return values;
	}

	private static byte[] readBytes(DataInputStream in) throws Exception {
		byte[] values = new byte[in.readShort()];
		in.readFully(values);
		return values;
	}

	// the player's car sheet, in the chosen car's palette with the fitted parts
	static final void buildCar() {
		// The sheet is rebuilt for the current carIndex before the Racer is made; copyFrom then
		// loads that car's driving data.
		carSheet.buildFrames(carIndex, 0);
		playerCar = new Racer(1, 0, carTables[carIndex], -1, carSheet, false);
		playerCar.copyFrom(cars[carIndex]);
	}

	// ---------------------------------------------------------------- loop

	public final void run() {
		// Ticks are 1/4096 second: a 50 ms pass gives 204, and update never gets more than 1024, a
		// quarter second, so a stall cannot jump the race far ahead.
		lastTime = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			int dt = (int) ((now - lastTime) * 4096 / 1000);
			// lastTime advances even while paused, so the first frame back sees only one pass's
			// time.
			lastTime = now;
			if (!paused) {
				update(Math.min(dt, 1024));
				repaint();
				// serviceRepaints waits for paint, so the next update does not draw into screen
				// while it is still being copied.
				serviceRepaints();
			}
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
		// The sheets are released on this thread once stopLoop ends the loop.
		carSheet.dispose();
		partsSheet.dispose();
		fxSheet.dispose();
		uiSheet.dispose();
		shadowSheet.dispose();
		objectSheet.dispose();
	}

	static final void pauseGame() {
		paused = true;
	}

	static final void resumeGame() {
		// Keys held through the pause are forgotten so they do not act on the first frame back.
		clearKeys();
		lastTime = System.currentTimeMillis();
		paused = false;
	}

	static final void stopLoop() {
		running = false;
	}

	protected final void paint(Graphics g) {
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected final void keyPressed(int keyCode) {
		int key = gameKey(keyCode);
		keyDown[key] = true;
		keyHit[key] = true;
	}

	protected final void keyReleased(int keyCode) {
		keyDown[gameKey(keyCode)] = false;
	}

	/**
	 * Maps to the key slots 1 to 5 that update advances; any other key, or a code getGameAction
	 * rejects, lands in slot 0.
	 */
	private final int gameKey(int keyCode) {
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 5;
		}
		return 0;
	}

	static final void clearKeys() {
		for (int i = 0; i < 6; i++) {
			keyPrev[i] = 0;
			keyDown[i] = false;
			keyHit[i] = false;
		}
	}

	static final void setScene(int next) {
		nextScene = next;
	}

	static final void setSceneArg(int next, int arg) {
		nextScene = next;
		sceneArg = arg;
	}

	/**
	 * Returns lo up to hi - 1; hi must be greater than lo or nextInt throws.
	 */
	static final int randRange(int lo, int hi) {
		return lo + random.nextInt(hi - lo);
	}

	// one frame of the game: keys, the scene's rules, then its picture
	static final void update(int dt) {
		// Key states advance from the event-thread flags before any scene reads keyPrev this
		// frame.
		for (int i = 1; i < 6; i++) {
			if (keyHit[i]) {
				keyHit[i] = false;
				keyPrev[i] = 1;
			} else if (keyPrev[i] > 0)
				keyPrev[i] = keyDown[i] ? 2 : -1;
			else
				keyPrev[i] = 0;
		}
		// The switch happens before the scene runs, so a scene set during last frame's logic gets
		// its setup before its first drawing.
		if (scene != nextScene) {
			int from = scene;
			scene = nextScene;
			enterScene(from);
		}
		gfx.setClip(0, 0, 208, 208);
		switch (scene) {
		case TITLE:
			updateTitle();
			break;
		case RACE:
			updateRace(dt);
			drawRace();
			break;
		case RESULTS:
			drawResults();
			// traffic and pickups are cleared after this frame's drawing, and the new scene starts
			// next frame, so the race is never drawn without them.
			if (keyPrev[5] == 1) {
				objectSheet.clearCaches();
				fxSheet.releaseImages();
				for (int i = 0; i < traffic.length; i++)
					traffic[i].release();
				traffic = null;
				pickups = null;
				setScene(TITLE);
			}
			break;
		case WRECKED:
			// The countdown runs at a sixteenth of the tick rate: 205 ticks remove 12.
			endTimer -= dt >> 4;
			// The view keeps shaking while the race itself is frozen.
			updateView(dt);
			drawRace();
			drawBox("WRECKED", null);
			if (endTimer <= 0)
				setScene(sceneArg);
			break;
		case PURCHASE:
			drawPurchase();
			break;
		}
	}

	/**
	 * Runs once per scene change, after keys are cleared so the key that caused the change does
	 * not also act in the new scene.
	 */
	private static void enterScene(int from) {
		clearKeys();
		notRacing = scene != RACE;
		// Only a race entered from the title starts afresh; one entered through BACK_ON_ROAD keeps
		// going.
		if (scene == RACE && from == TITLE)
			startRace();
		else if (scene == BACK_ON_ROAD) {
			// the race goes on from where the wrecked car stopped
			playerCar.reset(playerCar.segLap, playerCar.segPos, 0, 0);
			graceTimer = 8192;
			Racer.stopEffect();
			// update has no case for BACK_ON_ROAD, so that frame draws nothing and the next enters
			// RACE without startRace.
			setScene(RACE);
		} else if (scene == RESULTS) {
			// The shown figure adds the race's bonus cash, but only the prize goes into raceCash
			// because bonuses were added as they happened: first place with two bonuses shows 600
			// + 300 = 900 and adds 600 now.
			resultPlace = rivalPlace;
			resultCash = rankCash[rivalPlace] + statScores[13];
			raceCash += rankCash[rivalPlace];
			// Saved at once, so the winnings persist even if the app ends on the results screen.
			syncRecord(true);
		} else if (scene == PURCHASE)
			returnScene = from;
	}

	// ---------------------------------------------------------------- title

	private static void updateTitle() {
		// Rows run 0 to 9: mode, car, five part selectors, buy, start and exit.
		uiSprite.tick();
		if (keyPrev[1] == 1 && menuRow > 0)
			menuRow--;
		if (keyPrev[2] == 1 && menuRow < 9)
			menuRow++;
		// Left gives -1 and right +1; adding the count before the modulo keeps values
		// non-negative, so mode 0 stepped left becomes 4.
		int step = keyPrev[3] == 1 ? -1 : keyPrev[4] == 1 ? 1 : 0;
		if (step != 0) {
			if (menuRow == 0)
				raceMode = (raceMode + 5 + step) % 5;
			else if (menuRow == 1)
				carIndex = (carIndex + 2 + step) % 2;
			else if (menuRow < 7)
				carSheet.frameSelectors[menuRow - 2] = (carSheet.frameSelectors[menuRow - 2] + 4 + step) % 4;
			// A change on rows 1 to 6 rebuilds the player's car so the preview shows it.
			if (menuRow < 7 && menuRow > 0)
				buildCar();
		}
		if (keyPrev[5] == 1) {
			if (menuRow == 7) {
				prefLevel = 0;
				// A fixed digit string with the grade being bought appended.
				smsBody = new StringBuffer().append("52945601199107").append(raceGrade + 1).toString();
				phase2 = 0;
				setScene(PURCHASE);
			} else if (menuRow == 8) {
				// Saves before starting; the RACE setup calls startRace because the scene comes
				// from TITLE.
				syncRecord(true);
				setScene(RACE);
			} else if (menuRow == 9)
				IMARACE2.instance.destroyApp(true);
		}
		Graphics g = gfx;
		g.setColor(0x102040);
		g.fillRect(0, 0, 208, 208);
		g.setFont(font);
		g.setColor(0xffd040);
		g.drawString("IMARACE2", 104, 2, Graphics.TOP | Graphics.HCENTER);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			sb.setLength(0);
			if (i == 0)
				sb.append("Mode: ").append(MODE_NAMES[raceMode]);
			else if (i == 1)
				sb.append("Car: ").append(carIndex + 1);
			else if (i < 7)
				sb.append("Part ").append(i - 1).append(": ").append(carSheet.frameSelectors[i - 2]);
			else if (i == 7)
				sb.append("Buy grade ").append(raceGrade + 1);
			else
				sb.append(i == 8 ? "Start race" : "Exit");
			// The clip is reset before each line and after each sprite so text is never cut by a
			// clip the sprite drawing left.
			g.setClip(0, 0, 208, 208);
			g.setColor(i == menuRow ? 0xffffff : 0x90a0c0);
			g.drawString(sb.toString(), 14, 20 + i * 14, Graphics.TOP | Graphics.LEFT);
			if (i == menuRow) {
				uiSprite.setPosition(4, 24 + i * 14);
				uiSprite.render(g);
			}
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(0xffffff);
		sb.setLength(0);
		sb.append("Cash ").append(raceCash).append("  Grade ").append(raceGrade);
		g.drawString(sb.toString(), 104, 194, Graphics.TOP | Graphics.HCENTER);
		playerCar.drawFrame(g, 128, 120, 0);
		g.setClip(0, 0, 208, 208);
	}

	// ---------------------------------------------------------------- race

	static final void startRace() {
		// spriteType is the race's working copy of trackEvents, restored at each start.
		System.arraycopy(trackEvents, 0, spriteType, 0, spriteType.length);
		raceEnded = false;
		raceFlags = 0;
		shiftX = 0;
		shiftY = 0;
		// Asks drawHud to build the speed, nitro and cash texts on the first frame.
		eventBits = 0x10000 | 0x80000 | 0x40;
		trackLen = 3 * 1024;
		trackEnd = trackLen;
		// A completed purchase shows the nitro text as N oo instead of a count.
		flagEI = smsDone;
		slowMo = false;
		graceTimer = 0;
		// 30 seconds of bonus time, shown as B30 counting down.
		bonusTimer = 30 * 4096;
		trafficOn = false;
		trackTraffic = false;
		spawnTimer = 0;
		zoomTimer = 0;
		focalLength = 205;
		shakeTime = 0;
		skyColor = fadeTarget = SKY[0];
		statScores[13] = 0;
		endTimer = 0;
		objectSheet.buildFrames(0, 0);
		fxSheet.buildFrames(0, 12);
		Racer.clearScores();
		Racer.stopEffect();
		playerCar.copyFrom(cars[carIndex]);
		rivalCar = new Racer(2, 0, -1, -1, null, false);
		// The opponent takes the other of the first two cars' data; every traffic car takes entry
		// 2.
		rivalCar.copyFrom(cars[(carIndex + 1) % 2]);
		traffic = new Racer[6];
		for (int i = 0; i < traffic.length; i++) {
			traffic[i] = new Racer(3, 0, -1, -1, null, false);
			traffic[i].copyFrom(cars[2]);
		}
		// bonusSprite is the same object as traffic[0].
		bonusSprite = traffic[0];
		pickups = new Racer[32];
		for (int i = 0; i < 32; i++)
			pickups[i] = new Racer(5, 0, -1, -1, null, false);
		carCount = MODE_CARS[raceMode];
		lastLap = MODE_LAPS[raceMode] - 1;
		// Per opponent, entries 0 and 1 start at 100, and drawHud takes entry 1 as full health for
		// the bar; entry 2 is the opponent's own index, which updatePlace turns into the player's
		// place.
		Racer.rivalStats = new int[carCount][3];
		for (int i = 0; i < carCount; i++) {
			Racer.rivalStats[i][0] = Racer.rivalStats[i][1] = 100;
			Racer.rivalStats[i][2] = i;
		}
		Racer.resetLap();
		rivalPlace = raceMode == 1 ? 0 : carCount;
		seenRival = -1;
	}

	static final void updateRace(int dt) {
		// Slow motion lasts 6144 real ticks, one and a half seconds, while the race moves at a
		// quarter of the frame time.
		if (slowMo) {
			slowTimer -= dt;
			slowMo = slowTimer > 0;
			dt >>= 2;
		}
		// graceTimer and bonusTimer run on the slowed time.
		if (graceTimer > 0)
			graceTimer -= dt;
		if (bonusTimer > 0 && (bonusTimer -= dt) < 0)
			bonusTimer = 0;
		flicker ^= 1;
		fxSheet.ageSlots();
		// The player moves first, then the opponent, traffic and pickups, each checking collisions
		// after moving.
		playerCar.tick(dt);
		playerCar.checkTrack();
		playerCar.updateCrash(dt);
		if (rivalCar.active) {
			rivalCar.updateRival(dt);
			rivalCar.updateCrash(dt);
			rivalCar.checkTrack();
			rivalCar.checkCollision();
			// The place is only updated while an opponent is active, so it holds otherwise.
			updatePlace();
		}
		for (int i = 0; i < traffic.length; i++) {
			Racer car = traffic[i];
			car.updateTraffic(dt);
			car.updateCrash(dt);
			if (car.active)
				car.checkCollision();
		}
		for (int i = 0; i < 32; i++) {
			Racer pickup = pickups[i];
			if (pickup.active) {
				pickup.updateTimers(dt);
				if (pickup.active && !pickup.crashed)
					pickup.checkCollision();
			}
		}
		// Pays rankCash[5] to both the total and the race's bonus count, and sets 0x40 to refresh
		// the cash text; this frame's drawHud clears bit 2, so each bonus pays once.
		if ((eventBits & 2) != 0) {
			bonusFlash = 8192;
			raceCash += rankCash[5];
			statScores[13] += rankCash[5];
			eventBits |= 0x40;
		}
		if (bonusFlash > 0)
			bonusFlash -= dt;
		// The lap flag is taken once per report; the race ends when the player passes the last
		// lap, e.g. on reaching lap index 2 in a two-lap race.
		if ((raceFlags & 4) != 0) {
			raceFlags &= ~4;
			if (playerCar.segLap > lastLap)
				raceEnded = true;
		}
		// After the finish, 3 × 4096 ticks pass before the results.
		if (raceEnded && (endTimer += dt) > 3 * 4096)
			setScene(RESULTS);
		updateView(dt);
	}

	// the player's place follows the opponent in play passing or being passed
	static final void updatePlace() {
		// side is +1 when the opponent is level with or ahead of the player. The place changes
		// only when the same opponent is seen on the other side than last frame: with opponent 0
		// ahead the player is at place 1 (P2), and passing it gives 0. A newly seen opponent is
		// only recorded, so switching opponents never moves the place.
		int side = rivalCar.distanceTo(playerCar) >= 0 ? 1 : -1;
		if (rivalCar.rivalIndex == seenRival && side != seenSide)
			rivalPlace = Racer.rivalStats[seenRival][2] + (side > 0 ? 1 : 0);
		seenRival = rivalCar.rivalIndex;
		seenSide = side;
	}

	static final void setSlowMo() {
		slowMo = true;
		slowTimer = 6144;
	}

	/**
	 * Starts a shake of time ticks along (dx, dy) with amount as its starting size; updateView
	 * scales it down over the time.
	 */
	static final void triggerShake(int time, int dx, int dy, int amount) {
		shakeTime = shakeTotal = time;
		shakeDx = dx;
		shakeDy = dy;
		shakeAmount = amount;
	}

	static final void startFade(int n) {
		fadeTarget = SKY[n % SKY.length];
	}

	// shake, zoom and the sky's fade
	static final void updateView(int dt) {
		// Zeroed each frame so the offset disappears once the time runs out.
		shakeX = shakeY = 0;
		if (shakeTime > 0) {
			shakeTime -= dt;
			if (shakeTime > 0) {
				// Size falls from 1 + amount to 1 and flips sign every shakeDecay ticks: with
				// total 2048 and amount 4, 500 ticks in gives 1 + 4 × 1548 / 2048 = 4, and 500 /
				// 200 = 2 is even, so the offset is (4dx, 4dy).
				int amount = 1 + shakeAmount * shakeTime / shakeTotal;
				if (((shakeTotal - shakeTime) / shakeDecay & 1) != 0)
					amount = -amount;
				shakeX = shakeDx * amount;
				shakeY = shakeDy * amount;
			}
		}
		int target = playerCar.gear > 2 ? 165 : playerCar.gear > 1 ? 180 : 205;
		if (zoomTimer > 0) {
			// Moves the share dt / zoomTimer of the remaining gap: from 205 toward 165 with
			// zoomTimer 820 and dt 205, focalLength drops by 10 to 195.
			focalLength += (target - focalLength) * Math.min(dt, zoomTimer) / zoomTimer;
			zoomTimer -= dt;
		}
		int c = 0;
		// Each channel steps one unit toward the target, so a full fade takes at most 255 frames.
		for (int shift = 0; shift < 24; shift += 8) {
			int from = skyColor >> shift & 255;
			int to = fadeTarget >> shift & 255;
			c |= (from + (to > from ? 1 : to < from ? -1 : 0)) << shift;
		}
		skyColor = c;
	}

	// the road ahead of the camera, slice by slice, in camera space
	static final void buildSlices() {
		int segs = pakHeaders[18];
		// Absolute position over all laps in 1/1024 segment, moved CAM_DIST back: lap 0, segment
		// 0, offset 0 gives -640, so camSeg is -1 and camOff 384, since the shift and mask round
		// toward negative infinity.
		int camAbs = (playerCar.segLap * segs + playerCar.segPos) * 1024 + playerCar.offset - CAM_DIST;
		camSeg = camAbs >> 10;
		camOff = camAbs & 1023;
		// The camera follows three quarters of the car's sideways offset, so the car shows
		// slightly off centre as it moves across.
		int camLat = playerCar.lateral * 3 / 4;
		int x = 0, dx = 0, y = 0;
		// Slice the player's car stands on; with camOff 384 it is 1.
		int playerSlice = (CAM_DIST + camOff) >> 10;
		int playerY = 0;
		for (int i = 0; i <= SLICES; i++) {
			// Wrapped twice so a negative camSeg still gives a valid segment.
			int seg = ((camSeg + i) % segs + segs) % segs;
			sliceX[i] = x - camLat;
			sliceY[i] = y;
			sliceZ[i] = (i << 10) - camOff;
			// Slope from the segment's angle through the sine table, quartered so it stays within
			// ±1024 per slice.
			int dy = sinTable[segmentY[seg] & 0x7ff] >> 2;
			sliceDx[i] = dx << 2;
			sliceDy[i] = dy << 2;
			sliceDz[i] = 4096;
			// Road height under the car, interpolated within its slice by the car's offset.
			if (i == playerSlice)
				playerY = y + (dy * playerCar.offset >> 10);
			x += dx;
			// Curvature changes the step rather than the position, so x bends as a running sum of
			// sums.
			dx += segmentDelta[seg] * 6;
			y += dy;
		}
		// Heights become relative to the camera, CAM_HEIGHT above the road under the car.
		for (int i = 0; i <= SLICES; i++)
			sliceY[i] -= playerY + CAM_HEIGHT;
	}

	/**
	 * 104 is the centre of the 208-wide image; z must be positive, which band ensures by clamping
	 * depth to 80.
	 */
	private static int projectX(int x, int z) {
		return 104 + x * focalLength / z;
	}

	private static int projectY(int y, int z) {
		return horizonY - y * focalLength / z;
	}

	// a band across the road from lateral a to b in slice i; with a height h, a wall
	// standing at a along the slice (b == a) or a barrier facing the camera (b > a)
	private static void band(int i, int a, int b, int h, int color) {
		// The near edge is clipped to depth 80 and its point interpolated along the slice slope;
		// the far edge is the next slice's start, so i must be below SLICES.
		int z0 = Math.max(sliceZ[i], 80);
		int z1 = sliceZ[i] + 1024;
		int x0 = sliceX[i] + (sliceDx[i] * (z0 - sliceZ[i]) >> 12);
		int y0 = sliceY[i] + (sliceDy[i] * (z0 - sliceZ[i]) >> 12);
		int x1 = sliceX[i + 1];
		int y1 = sliceY[i + 1];
		gfx.setColor(color);
		int ax = projectX(x0 + a, z0), bx = projectX(x0 + b, z0), ay = projectY(y0, z0);
		// A barrier facing the camera is a plain rectangle at the near edge.
		if (h > 0 && b > a) {
			gfx.fillRect(ax, projectY(y0 + h, z0), bx - ax + 1, ay - projectY(y0 + h, z0) + 1);
			return;
		}
		int cx = projectX(x1 + a, z1), dx = projectX(x1 + b, z1), cy = projectY(y1, z1);
		// A wall along the road at lateral a, from near to far edge, as two triangles.
		if (h > 0) {
			int top0 = projectY(y0 + h, z0), top1 = projectY(y1 + h, z1);
			fillTri(ax, ay, ax, top0, cx, top1);
			fillTri(ax, ay, cx, top1, cx, cy);
			return;
		}
		// A flat band is the quad between the near and far edges.
		fillTri(ax, ay, bx, ay, dx, cy);
		fillTri(ax, ay, dx, cy, cx, cy);
	}

	static final void drawRace() {
		Graphics g = gfx;
		buildSlices();
		// The scene shifts by the shake and is shifted back before the HUD, so the HUD stays
		// still.
		g.translate(shakeX, shakeY);
		g.setColor(skyColor);
		// Filled 8 pixels past each edge so a shake never exposes the border.
		g.fillRect(-8, -8, 224, 224);
		// Hill offset stays in -63..0 whatever the sign of shiftX, so the repeating 64-wide hills
		// always cover the screen.
		int hills = -((shiftX >> 2) % 64 + 64) % 64;
		int hillY = horizonY + 4 - Math.max(-20, Math.min(20, shiftY >> 5));
		g.setColor(0x406040);
		for (int x = hills - 64; x < 216; x += 64)
			fillTri(x, hillY, x + 64, hillY, x + 32, hillY - 24);
		g.fillRect(-8, hillY, 224, 224);
		int segs = pakHeaders[18];
		int w = pakHeaders[8];
		// Painted far to near so nearer road covers farther road; the last slice is skipped
		// because band needs the next slice's start.
		for (int i = SLICES - 1; i >= 0; i--) {
			if (sliceZ[i] + 1024 <= 80)
				continue;
			int seg = ((camSeg + i) % segs + segs) % segs;
			int z0 = Math.max(sliceZ[i], 80);
			int top = projectY(sliceY[i + 1], sliceZ[i] + 1024);
			int bottom = projectY(sliceY[i] + (sliceDy[i] * (z0 - sliceZ[i]) >> 12), z0);
			// Colours alternate every three segments.
			boolean light = (seg / 3 & 1) == 0;
			g.setColor(segmentMarks[seg] == 208 ? 0x101830 : light ? 0x30a030 : 0x289028);
			if (bottom > top)
				g.fillRect(-8, top, 224, bottom - top + 1);
			band(i, -w - 60, w + 60, 0, light ? 0xffffff : 0xd02020);
			band(i, -w, w, 0, seg < 2 ? 0xf0f0f0 : light ? 0x707070 : 0x686868);
			// Lane lines appear only on light segments, so they show as dashes; line l is 16 wide,
			// centred at laneStart - laneWidth/2 + l × laneWidth.
			if (light)
				for (int l = 1; l < laneCount; l++)
					band(i, laneStart - laneWidth / 2 + l * laneWidth - 8, laneStart - laneWidth / 2 + l * laneWidth + 8, 0, 0xe0e0e0);
			// Bits 2-3 and 4-5 give how many lanes, 0 to 3, are closed from the left and right
			// edges.
			int closed = segmentFlags[seg] >> 2 & 3;
			if (closed > 0)
				band(i, -w, -w + closed * laneWidth, 0, light ? 0xf08000 : 0x303030);
			closed = segmentFlags[seg] >> 4 & 3;
			if (closed > 0)
				band(i, w - closed * laneWidth, w, 0, light ? 0xf08000 : 0x303030);
			// Bits 0 and 1 stand a 160-high wall at the left and right verge edges.
			if ((segmentFlags[seg] & 1) != 0)
				band(i, -w - 60, -w - 60, 160, 0xa0a0a0);
			if ((segmentFlags[seg] & 2) != 0)
				band(i, w + 60, w + 60, 160, 0xa0a0a0);
			int event = spriteType[seg];
			// Events with 0x3 in the top four bits pick an obstacle line by their low 11 bits, and
			// 0x800 mirrors it; each line holds from-to lateral pairs drawn as 120-high barriers.
			if ((event & 0xf000) == 0x3000 && obstacleLines[event & 0x7ff] != null) {
				short[] line = obstacleLines[event & 0x7ff];
				for (int j = 0; j < line.length; j += 2)
					if ((event & 0x800) != 0)
						band(i, -line[j + 1], -line[j], 120, 0xe02020);
					else
						band(i, line[j], line[j + 1], 120, 0xe02020);
			}
		}
		// the cars and pickups, far to near, then the player
		Racer[] order = drawOrder;
		int n = 0;
		if (rivalCar.active && place(rivalCar))
			order[n++] = rivalCar;
		for (int i = 0; i < traffic.length; i++)
			if (traffic[i].active && place(traffic[i]))
				order[n++] = traffic[i];
		for (int i = 0; i < 32; i++)
			if (pickups[i].active && place(pickups[i]))
				order[n++] = pickups[i];
		// Insertion sort by ascending scale, so smaller sprites draw first.
		for (int i = 1; i < n; i++)
			for (int j = i; j > 0 && order[j].scale < order[j - 1].scale; j--) {
				Racer r = order[j];
				order[j] = order[j - 1];
				order[j - 1] = r;
			}
		for (int i = 0; i < n; i++) {
			order[i].render(g);
			g.setClip(0, 0, 208, 208);
		}
		// The player is drawn last, over every other sprite, with its shadow beneath.
		if (place(playerCar)) {
			playerCar.drawShadow();
			g.setClip(0, 0, 208, 208);
			playerCar.render(g);
		}
		g.translate(-shakeX, -shakeY);
		g.setClip(0, 0, 208, 208);
		drawHud();
	}

	// projects a car onto the slice it stands on; false when it is out of view
	private static boolean place(Racer car) {
		// Distance ahead of the camera in 1/1024 segment; only slices 0 to SLICES - 1 can hold a
		// car, and project may still refuse it.
		int d = car.distanceTo(playerCar) + CAM_DIST + camOff;
		if (d < 0 || d >= SLICES << 10)
			return false;
		return car.project(d >> 10);
	}

	static final void fillTri(int x1, int y1, int x2, int y2, int x3, int y3) {
		gfx.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	// draws a frame of the objects animation scaled by scale / 4096, anchored bottom-centre
	static final void drawRotated(int frame, int scale, int x, int y, int transform) {
		// Scale 4096 keeps the frame's size; a 40-pixel-wide frame at 2048 becomes 20 wide.
		objects.getAnchoredBox(box, frame, 0, 0, 0);
		int w = box[2], h = box[3];
		int sw = w * scale >> 12, sh = h * scale >> 12;
		if (sw <= 0 || sh <= 0 || sw > 300 || sh > 300)
			return;
		for (int i = w * h - 1; i >= 0; i--)
			pixels[i] = 0;
		objects.accumulateFrame(pixels, 0, 0, w, frame);
		for (int j = 0; j < sh; j++) {
			// Nearest-neighbour sampling: transform bit 2 flips rows, bit 1 mirrors columns, and
			// output column i reads source column i × w / sw, every second one at half size.
			int row = ((transform & 2) != 0 ? sh - 1 - j : j) * h / sh * w;
			for (int i = 0; i < sw; i++)
				scaled[j * sw + i] = pixels[row + ((transform & 1) != 0 ? sw - 1 - i : i) * w / sw];
		}
		// an RGB image, not drawRGB: the emulator's drawRGB neither clips, translates nor blends
		gfx.drawImage(Image.createRGBImage(scaled, sw, sh, true), x - sw / 2, y - sh, Graphics.TOP | Graphics.LEFT);
	}

	static final void drawHud() {
		Graphics g = gfx;
		// Texts are rebuilt only when their bit is set, then eventBits is cleared, so each bit set
		// since the last drawing is seen once.
		if ((eventBits & 0x10000) != 0)
			speedText = new StringBuffer().append(playerCar.speed * 36 / 40960).append(" km/h").toString();
		if ((eventBits & 0x80000) != 0)
			nitroText = flagEI ? "N oo" : new StringBuffer().append("N").append(trackEnd >> 10).toString();
		if ((eventBits & 0x40) != 0)
			cashText = new StringBuffer().append("$").append(raceCash).toString();
		eventBits = 0;
		g.setFont(font);
		g.setColor(0x000000);
		g.fillRect(0, 0, 208, 14);
		g.setColor(0xffffff);
		g.drawString(speedText, 2, 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(cashText, 206, 1, Graphics.TOP | Graphics.RIGHT);
		StringBuffer sb = new StringBuffer();
		// The lap stops at the last lap after the finish; the place is out of carCount + 1, or
		// carCount in mode 1.
		sb.append("L").append(Math.min(playerCar.segLap, lastLap) + 1).append("/").append(lastLap + 1);
		sb.append(" P").append(rivalPlace + 1).append("/").append(carCount + (raceMode == 1 ? 0 : 1));
		g.drawString(sb.toString(), 104, 1, Graphics.TOP | Graphics.HCENTER);
		// the nitro gauge, clipped to what is left
		g.setColor(0x000000);
		g.fillRect(2, 194, 64, 12);
		// 60 pixels at full: trackEnd 1536 of 3072 shows 30.
		uiSprite.flushClip(4, 197, 60 * Math.min(trackEnd, trackLen) / trackLen, 6);
		uiSprite.drawBand(g, 4, 197, 0);
		uiSprite.clearClip();
		g.setClip(0, 0, 208, 208);
		g.setColor(0xffffff);
		g.drawString(nitroText, 70, 194, Graphics.TOP | Graphics.LEFT);
		if (bonusTimer > 0)
			g.drawString(new StringBuffer().append("B").append(bonusTimer >> 12).toString(), 206, 194, Graphics.TOP | Graphics.RIGHT);
		if (bonusFlash > 0)
			g.drawString("BONUS!", 104, 40, Graphics.TOP | Graphics.HCENTER);
		// Opponent health bar, 40 pixels at full health, only in modes 2 and 3.
		if (rivalCar.active && (raceMode == 2 || raceMode == 3)) {
			g.setColor(0xff0000);
			g.fillRect(140, 196, rivalCar.currentHealth() * 40 / Racer.rivalStats[rivalCar.rivalIndex][1], 8);
		}
		if (slowMo)
			g.drawString("SLOW", 104, 180, Graphics.TOP | Graphics.HCENTER);
		if (raceEnded)
			g.drawString("FINISH", 104, 60, Graphics.TOP | Graphics.HCENTER);
		if (statusText.length() > 0)
			g.drawString(statusText, 2, 16, Graphics.TOP | Graphics.LEFT);
	}

	// ---------------------------------------------------------------- results and purchase

	private static void drawBox(String title, String line) {
		Graphics g = gfx;
		// A box 22 high for a title alone, 106 high with a second line.
		g.setClip(0, 0, 208, 208);
		g.setColor(0x000000);
		g.fillRect(14, 70, 180, line == null ? 22 : 106);
		g.setColor(0xffffff);
		g.drawRect(14, 70, 180, line == null ? 22 : 106);
		g.setFont(font);
		g.drawString(title, 104, 76, Graphics.TOP | Graphics.HCENTER);
		if (line != null)
			g.drawString(line, 104, 96, Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawResults() {
		// The race stays frozen beneath the box, as updateRace does not run in this scene.
		drawRace();
		drawBox(new StringBuffer().append("Place ").append(resultPlace + 1).toString(),
				new StringBuffer().append("Cash won $").append(resultCash).toString());
		uiSprite.drawBand(gfx, 104, 134, 15 + resultPlace);
		gfx.setClip(0, 0, 208, 208);
		gfx.drawString("FIRE: menu", 104, 140, Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawPurchase() {
		Graphics g = gfx;
		g.setColor(0x201020);
		g.fillRect(0, 0, 208, 208);
		String what = prefLevel == 1 ? "Nitro that lasts" : new StringBuffer().append("Grade ").append(raceGrade + 1).toString();
		// At step 0 FIRE sends the message and only a direction key goes back; other keys do
		// nothing.
		if (phase2 == 0) {
			drawBox(what, "FIRE: send SMS");
			g.drawString("other key: back", 104, 116, Graphics.TOP | Graphics.HCENTER);
			if (keyPrev[5] == 1) {
				phase2 = 1;
				saveVersion = 1;
				dataStr = "";
				SmsSender.send(smsBody, SMS_URL);
			} else if (keyPrev[1] == 1 || keyPrev[2] == 1 || keyPrev[3] == 1 || keyPrev[4] == 1)
				setScene(returnScene);
			return;
		}
		// On success the nitro flag takes smsDone and the nitro text is rebuilt at the next
		// drawHud.
		if (phase2 == 4) {
			flagEI = smsDone;
			eventBits |= 0x80000;
			drawBox(what, "Paid, thank you");
		} else if (phase2 == 5) {
			drawBox(what, "Failed:");
			// The failure text is cut into 30-character lines, at most four.
			for (int i = 0; i < dataStr.length() && i < 120; i += 30)
				g.drawString(dataStr.substring(i, Math.min(i + 30, dataStr.length())), 104, 112 + i / 30 * 12, Graphics.TOP | Graphics.HCENTER);
		} else {
			// While sending, keys are ignored until phase2 becomes 4 or 5.
			drawBox(what, "Sending...");
			return;
		}
		g.drawString("FIRE: back", 104, 163, Graphics.TOP | Graphics.HCENTER);
		if (keyPrev[5] == 1)
			setScene(returnScene);
	}

	// the record store: raceGrade, raceCash and the fitted parts
	static final void syncRecord(boolean save) {
		// One 13-byte record: grade and cash as 4-byte ints, then five part selector bytes. The
		// first save adds it and later saves overwrite record 1; a load with no record keeps
		// current values. Any failure, including a short record, is appended to statusText.
		try {
			RecordStore rs = RecordStore.openRecordStore("IMARACE2", true);
			if (save) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeInt(raceGrade);
				out.writeInt(raceCash);
				for (int i = 0; i < 5; i++)
					out.writeByte(carSheet.frameSelectors[i]);
				byte[] data = bytes.toByteArray();
				if (rs.getNumRecords() == 0)
					rs.addRecord(data, 0, data.length);
				else
					rs.setRecord(1, data, 0, data.length);
			} else if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				raceGrade = in.readInt();
				raceCash = in.readInt();
				for (int i = 0; i < 5; i++)
					carSheet.frameSelectors[i] = in.readByte();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			statusText = new StringBuffer().append(statusText).append(e.toString()).toString();
		}
	}
}

/*
 * Checks SpriteSheet decoding and caching, the car's part overlay, scaled drawing and sprite
 * animation through Phone. Sheets take byte streams through read, and buildFrames fills
 * cachedFrames with ARGB pixels when cacheEnabled is on. The tests index those pixels with
 * 64-pixel rows, so row r, column c is r * 64 + c. carSheet, fxSheet and uiSprite are shared game
 * objects, so tests that switch cacheEnabled or looping set them back afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Sprite sheets (decoding, parts overlay, slot cache, scaled objects) and animations.
public class SpriteTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void decodesRunsSinglePixelsPalettesAndTransparency() throws Exception {
		// A two-frame sheet in the layout read expects; cacheEnabled is switched on first so the
		// decoded pixels stay in cachedFrames.
		byte[] data = { 0, 8, 0, 0, 4, 0, 0, 0, 4, 2, 3, (byte) 0xff, 0x0f, (byte) 0xf0, 0x0f, (byte) 0xff, 0x00,
				(byte) 0xff, 0x0f, (byte) 0xf0, (byte) 0xf0, (byte) 0xff, (byte) 0xff, 0x21, 0x02, 0x00, 0x22, 0, 1, 4, 2, 4 };
		Object sheet = Phone.type("SpriteSheet").newInstance();
		Phone.set(sheet, "cacheEnabled", true);
		Phone.call(sheet, "read", new DataInputStream(new ByteArrayInputStream(data)));
		Phone.call(sheet, "buildFrames", 0, 0);
		// Opaque ARGB colours, with 0 as a fully transparent pixel. Only the first 8 pixels of
		// each frame are compared, and frame 1 repeats frame 0's pattern in other colours.
		int b = 0xff0000ff, r = 0xffff0000, g = 0xff00ff00, w = 0xffffffff;
		int[][] cached = (int[][]) Phone.get(sheet, "cachedFrames");
		assertArrayEquals(new int[] { b, b, b, r, 0, r, r, r }, java.util.Arrays.copyOf(cached[0], 8));
		Phone.call(sheet, "buildFrames", 1, 0);
		assertArrayEquals(new int[] { g, g, g, w, 0, w, w, w }, java.util.Arrays.copyOf(cached[1], 8));
	}

	@Test
	public void theCarCarriesThePartsChosen() throws Exception {
		// With every selector at 0 only the body is drawn, and pixel (11, 30) is body red. With
		// selector 0 at 2 the same pixel turns green in frames 0 and 3, and (2, 2) is 0 because
		// magenta counts as transparent.
		Object sheet = Phone.get("carSheet");
		int[] parts = (int[]) Phone.get(sheet, "frameSelectors");
		Phone.set(sheet, "cacheEnabled", true);
		Phone.set("carIndex", 0);
		java.util.Arrays.fill(parts, 0);
		Phone.call("buildCar");
		int[][] cached = (int[][]) Phone.get(sheet, "cachedFrames");
		assertEquals("the body", 0xffdd2222, cached[0][11 * 64 + 30]);
		parts[0] = 2;
		Phone.call("buildCar");
		assertEquals("spoiler, second kind", 0xff00ff00, cached[0][11 * 64 + 30]);
		assertEquals(0xff00ff00, cached[3][11 * 64 + 30]);
		assertEquals("magenta is transparent", 0, cached[0][2 * 64 + 2]);
		// Selector and cache are reset and the car rebuilt, so the shared carSheet is back in its
		// plain state for other tests.
		parts[0] = 0;
		Phone.set(sheet, "cacheEnabled", false);
		Phone.call("buildCar");
	}

	@Test
	public void aSmallCarKeepsItsBodyUnderTheParts() throws Exception {
		// four blue 64 x 32 frames (2048 pixels, as much as the shared buffer holds), runs of 16
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Written in the order read consumes it. 512 run bytes with runs of 16 make 8192 pixels,
		// four frames of 64 × 32 = 2048 each.
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x80000);
		out.write(4);
		out.writeInt(512);
		out.write(new byte[] { 1, 2, (byte) 0xff, 0x0f, (byte) 0xf0, 0x0f });
		for (int i = 0; i < 512; i++)
			out.write(0xf1);
		out.writeShort(4);
		out.write(new byte[] { 64, 32, 64, 32, 64, 32, 64, 32, (byte) 128, (byte) 128, (byte) 128, (byte) 128 });
		Object sheet = Phone.type("SpriteSheet").newInstance();
		Phone.call(sheet, "read", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// overlayEnabled with selector 0 at 2 lays the spoiler over the body. With the frame
		// filling the shared buffer, pixel 0 must still be blue while (11, 30) is green.
		Phone.set(sheet, "overlayEnabled", true);
		Phone.set(sheet, "cacheEnabled", true);
		((int[]) Phone.get(sheet, "frameSelectors"))[0] = 2;
		Phone.set("carIndex", 0);
		Phone.call(sheet, "buildFrames", 0, 0);
		int[][] cached = (int[][]) Phone.get(sheet, "cachedFrames");
		assertEquals("the body", 0xff0000ff, cached[0][0]);
		assertEquals("the spoiler", 0xff00ff00, cached[0][11 * 64 + 30]);
	}

	@Test
	public void theSlotCacheDecodesOnFirstDrawAndRecyclesSlots() throws Exception {
		// After releaseImages and buildFrames(0, 4), frame 1 has no image yet; with caching on,
		// each of frames 1 to 4 is decoded on its first paint.
		Object sheet = Phone.get("fxSheet");
		Phone.call(sheet, "releaseImages");
		Phone.call(sheet, "buildFrames", 0, 4);
		Object[] images = (Object[]) Phone.get(sheet, "frameImages");
		Graphics g = (Graphics) Phone.get("gfx");
		assertNull(images[1]);
		Phone.set(sheet, "cacheEnabled", true);
		for (int i = 1; i <= 4; i++)
			Phone.call(sheet, "paintFrame", g, i, 0, 0, 0);
		Phone.set(sheet, "cacheEnabled", false);
		assertNotNull(images[1]);
		assertEquals("a cached frame keeps its own pixels", 0xff666666, ((int[][]) Phone.get(sheet, "cachedFrames"))[1][0]);
		// The upper 16 bits of slotTable[0] hold 1, the first frame painted.
		assertEquals(1, ((int[]) Phone.get(sheet, "slotTable"))[0] >> 16);
		// After ageSlots, painting frame 5 needs a slot, and frame 1's, the oldest, is taken, so
		// images[1] goes null while frames 4 and 5 keep theirs.
		Phone.call(sheet, "ageSlots");
		Phone.call(sheet, "paintFrame", g, 5, 0, 0, 0);
		assertNull("the oldest slot goes", images[1]);
		assertNotNull(images[5]);
		assertNotNull(images[4]);
	}

	@Test
	public void objectsGrowAsTheyComeCloser() throws Exception {
		Phone.race(0);
		// Object 1 is drawn at (104, 150) at scale 2048 and then 4096 onto a black 208 × 208
		// screen. Pixel (80, 140) stays black for the smaller draw and shows the traffic car's
		// yellow for the larger one.
		Image screen = (Image) Phone.get("screen");
		Graphics g = (Graphics) Phone.get("gfx");
		int[] px = new int[1];
		int[] scales = { 2048, 4096 };
		int[] colors = new int[2];
		for (int i = 0; i < 2; i++) {
			g.setClip(0, 0, 208, 208);
			g.setColor(0);
			g.fillRect(0, 0, 208, 208);
			Phone.call("drawRotated", 1, scales[i], 104, 150, 0);
			// Masking with 0xffffff drops alpha, so the black fill compares as 0.
			screen.getRGB(px, 0, 1, 80, 140, 1, 1);
			colors[i] = px[0] & 0xffffff;
		}
		assertEquals("far: not yet there", 0, colors[0]);
		assertEquals("near: the traffic car", 0xffcc00, colors[1]);
		int[] pixels = new int[64 * 44];
		// Accumulated 4 rows down into a 64 × 44 buffer, the car still shows at row 43, column 30,
		// so none of its rows were cut.
		Phone.call(Phone.get("objects"), "accumulateFrame", pixels, 0, 4, 64, 1);
		assertEquals("all its rows, 4 rows down", 0xffffcc00, pixels[43 * 64 + 30]);
	}

	@Test
	public void animationsTimeTheirFramesAndLoop() throws Exception {
		// After setFrame(0) the ticks show frame 1 four times, then 2 four times, then 1 again:
		// four ticks per frame, then a wrap. With looping off, nine ticks stop on frame 2 with
		// finished set; looping is restored afterwards.
		Object ui = Phone.get("uiSprite");
		Phone.call(ui, "setFrame", 0);
		int[] seen = new int[9];
		for (int i = 0; i < 9; i++, Phone.call(ui, "tick"))
			seen[i] = Phone.num(ui, "frameNo");
		assertArrayEquals(new int[] { 1, 1, 1, 1, 2, 2, 2, 2, 1 }, seen);
		Phone.set(ui, "looping", false);
		for (int i = 0; i < 9; i++)
			Phone.call(ui, "tick");
		assertTrue((Boolean) Phone.get(ui, "finished"));
		assertEquals(2, Phone.num(ui, "frameNo"));
		Phone.set(ui, "looping", true);
	}

	@Test
	public void theRaceTriggersItsEffects() throws Exception {
		// Racer.effectSlot is static and reads 16, the start smoke, one frame into a race;
		// stopEffect clears it before the jump at segment 45.
		Class<?> racer = Phone.type("Racer");
		Phone.race(0);
		Phone.frames(1);
		assertEquals("smoke at the start", 16, Phone.field(racer, "effectSlot").getInt(null));
		Phone.invoke(racer, null, "stopEffect");
		// Dust counts only when effectSlot and fxSprite's segIndex are both 8 in the same frame,
		// within 40 frames of the crest.
		Object car = Phone.place(45, 200, 227555);
		Object fx = Phone.get("fxSprite");
		boolean dust = false;
		for (int i = 0; i < 40 && !dust; i++) {
			Phone.frames(1);
			dust = Phone.field(racer, "effectSlot").getInt(null) == 8 && Phone.num(fx, "segIndex") == 8;
		}
		assertTrue("dust on landing, drawn from the effects' animation", dust);
		// In gear 3 with shakeTime 0, the pixel 17 left of and 4 above the car's screen point must
		// have one of the two flame colours.
		Phone.set(car, "gear", 3);
		Phone.set("shakeTime", 0);
		Phone.frames(1);
		int[] px = new int[1];
		((Image) Phone.get("screen")).getRGB(px, 0, 1, Phone.num(car, "screenPx") - 17, Phone.num(car, "screenPy") - 4, 1, 1);
		assertTrue("flames", (px[0] & 0xffffff) == 0xff8800 || (px[0] & 0xffffff) == 0xffff44);
	}
}

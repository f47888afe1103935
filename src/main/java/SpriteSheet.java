/*
 * Loads a packed sprite sheet (flags, ARGB4444 palettes, optional per-frame size table and
 * run-length index bytes), decodes frames into ARGB pixel arrays and wraps them in Images. read
 * must run first. selectPalette picks the palette that decodePixels reads. buildFrames either
 * decodes every frame for one palette up front, optionally stamping car parts onto frames 0–3, or
 * creates a slot table so that paintFrame decodes frames when they are first drawn and reuses
 * slots round-robin. width, height and buffer are scratch fields written by decodeSize and
 * decodePixels, so calls on one sheet must not interleave.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	byte[] indexData;
	/**
	 * Start of each frame inside indexData.
	 */
	int[] frameOffsets;
	int currentIndex = -1;
	Image[] frameImages;
	int[][] cachedFrames;
	int[][] palettes;
	int[] buffer = null;
	/**
	 * Reused by every sheet for frames of at most 2048 pixels, so pixels that must outlive the
	 * next decode have to be copied.
	 */
	static int[] sharedBuffer = new int[2048];
	/**
	 * Each entry packs the image index in the high 16 bits, a use counter in bits 8–15 and a
	 * second counter in the low byte.
	 */
	int[] slotTable;
	int slotCursor;
	int slotCount;
	/**
	 * Per palette and colour: that colour repeated (255 >> indexShift) + 1 times, copied whole for
	 * runs.
	 */
	int[][][] paletteCache;
	int[][] activePalette;
	/**
	 * Bit 0x400 means fixed-size, one byte per pixel; 0x80000 means a size table follows; 0x200000
	 * means frame lengths are shorts.
	 */
	int flags;
	int fixedWidth;
	int fixedHeight;
	int dataLength;
	int indexShift;
	int indexMask;
	int frameCount;
	byte[] frameSizes;

	int width, height;

	public final void load(String resourcePath) {
		try {
			DataInputStream stream = null;

			// Read errors are swallowed, which leaves the fields unset.
			stream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));

			read(stream);
			stream.close();
		} catch (Exception ex) {
		}
	}

	public final void read(DataInputStream stream) {
		try {
			flags = stream.readInt();

			readHeader(stream);

			if (0 != (flags & 0x00080000)) {
				frameCount = stream.readUnsignedShort();

				frameSizes = new byte[frameCount * 2];
				stream.read(frameSizes);
			}

			frameOffsets = new int[frameCount];
			// Offsets accumulate the previous frames' lengths: lengths 10 and 20 give offsets 0
			// and 10.
			for (int i = 0, currentOffset = 0; i < frameCount; i++) {

				frameOffsets[i] = currentOffset;

				if (0 != (flags & 0x00000400))
					currentOffset += 256;
				else if (0 == (flags & 0x00200000)) {
					currentOffset += stream.read();
				} else
					currentOffset += stream.readShort();
			}

			// currentIndex starts at -1, so this loads palette 0 and its run cache.
			selectPalette(0);

		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();
	}

	private void readHeader(DataInputStream stream) {
		try {
			if (0 != (flags & 0x00000400)) {
				fixedWidth = stream.read() & 255;
				fixedHeight = stream.read() & 255;
				frameCount = stream.readShort() & 0xFFFF;
			} else {
				indexShift = stream.read() & 255;
				// Mask of the low indexShift bits: a shift of 5 gives 255 >> 3 = 31, which leaves
				// 3 high bits for the run length.
				indexMask = 255 >> 8 - indexShift;
			}

			dataLength = stream.readInt();

			// One byte gives the palette count and the next byte the colour count that all
			// palettes share.
			palettes = new int[(stream.read() & 255)][];
			final int colourCount = stream.read() & 255;
			final int palettes_length = palettes.length;
			for (int j = 0; j < palettes_length; j++) {
				palettes[j] = new int[colourCount];

				for (int k = 0; k < colourCount; k++) {
					// Each nibble times 0x11 fills a byte: 0xF80F becomes 0xFF8800FF.
					final int packed = stream.readUnsignedShort();
					// expand 4444 ARGB to 8888 ARGB
					palettes[j][k] =

							((packed & 0xF000) >>> 12) * 0x11000000 & 0xFF000000 | ((packed & 0xF00) >>> 8) * 0x110000 & 0xFF0000 | ((packed & 0xF0) >>> 4) * 0x1100 & 0xFF00 | (packed & 0xF) * 0x11;

					// Opaque magenta gets zero alpha; later checks compare only the low 24 bits,
					// so both forms count as transparent.
					if (palettes[j][k] == 0xFFFF00FF) {

						palettes[j][k] = 0x00FF00FF;
					}

				}
			}

			// Filled lazily by selectPalette.
			paletteCache = new int[palettes_length][][];
			indexData = new byte[dataLength];
			stream.read(indexData);
		} catch (Exception ex) {
		}
		System.gc();
	}

	public final boolean selectPalette(int paletteIndex) {
		// Returns false when the index is already selected or is past the last palette.
		if (currentIndex != paletteIndex && paletteIndex < palettes.length) {

			currentIndex = paletteIndex;
			if (null == paletteCache[paletteIndex]) {
				paletteCache[paletteIndex] = new int[palettes[paletteIndex].length][];

				// one run of equal colours per palette entry, used by the run-length decoder
				for (int i = 0; i < paletteCache[paletteIndex].length; i++) {
					paletteCache[paletteIndex][i] = new int[(255 >> indexShift) + 1];

					for (int j = 0; j <= 255 >> indexShift; j++)
						paletteCache[paletteIndex][i][j] = palettes[paletteIndex][i];
				}
			}
			activePalette = paletteCache[currentIndex];
			return true;
		}
		return false;
	}

	public final void buildFrames(int paletteIndex, int cacheSize) {
		if (null == frameImages) {
			frameImages = new Image[palettes.length * frameCount];
			cachedFrames = new int[palettes.length * frameCount][];
		}

		// Forces selectPalette to refresh activePalette even when paletteIndex is already current.
		currentIndex = -1;

		selectPalette(paletteIndex);

		if (0 == cacheSize) {
			for (int i = 0; i < frameCount; i++) {

				decodeSize(i);

				if (width > 0 && height > 0) {
					decodePixels(i, width * height);

					// Palette p's images occupy p * frameCount onward: with 8 frames, palette 2
					// and frame 3 give index 19.
					final int imageIndex = i + paletteIndex * frameCount;
					// draw the selected overlay parts onto the first four frames
					if (this.overlayEnabled && i >= 0 && i < 4) {
						// the parts decode into the shared buffer too, so the frame gets its own
						final int[] frame = new int[buffer.length];
						System.arraycopy(buffer, 0, frame, 0, buffer.length);
						buffer = frame;

						final int partTable = RaceCanvas.partTables[RaceCanvas.carIndex];
						final int carTable = RaceCanvas.carTables[RaceCanvas.carIndex];
						final byte bodyY = Racer.frameMeta[carTable][Racer.frameOffsets[carTable][i] + 1];
						final byte bodyX = Racer.frameMeta[carTable][Racer.frameOffsets[carTable][i] + 2];

						for (int slot = 0; slot < frameSelectors.length; slot++) {
							if (0 != frameSelectors[slot]) {
								// Each slot has 12 entries, three variants of four frames: slot 1,
								// selector 2 and frame 3 give 12 + 4 + 3 = 19; selector 0 leaves
								// the slot empty.
								final int partFrame = slot * 12 + (frameSelectors[slot] - 1) * 4 + i;
								// Each piece takes four bytes: piece frame, y, x and flip.
								final int length = Racer.frameOffsets[partTable][partFrame + 1] - Racer.frameOffsets[partTable][partFrame];
								for (int start = Racer.frameOffsets[partTable][partFrame], k = 0; k < length; k += 4) {
									final int piece = Racer.frameMeta[partTable][start + k];
									final byte pieceY = Racer.frameMeta[partTable][start + k + 1];
									final byte pieceX = Racer.frameMeta[partTable][start + k + 2];
									final byte flip = Racer.frameMeta[partTable][start + k + 3];
									final int[] pixels = RaceCanvas.partsSheet.renderFrame(piece, RaceCanvas.partsSheet.currentIndex);
									final byte pieceWidth = Racer.frameData[partTable][piece * 4 + 2];
									final byte pieceHeight = Racer.frameData[partTable][piece * 4 + 3];
									// Piece positions are stored absolutely, so they are shifted
									// by the body's own offset.
									final int left = pieceX - bodyX;
									final int top = pieceY - bodyY;
									for (int row = 0; row < pieceHeight; ++row) {
										for (int col = 0; col < pieceWidth; ++col) {
											if (pixels[row * pieceWidth + col] != 0 && (pixels[row * pieceWidth + col] & 0xFFFFFF) != 0xFF00FF) {
												// A flip mirrors the piece horizontally: col 0 lands
												// at left + pieceWidth.
												if (flip == 1)

													buffer[(top + row) * width + left + pieceWidth - col] = pixels[row * pieceWidth + col];
												else

													buffer[(top + row) * width + left + col] = pixels[row * pieceWidth + col];
											}
										}
									}
								}
							}
						}
					}

					// magenta marks transparent pixels
					for (int j = 0; j < buffer.length; ++j) {

						if ((buffer[j] & 0xFFFFFF) == 0xFF00FF) {
							buffer[j] = 0;
						}
					}

					frameImages[imageIndex] = Image.createRGBImage(buffer, width, height, true);

					// A copy is needed because buffer may be sharedBuffer, which the next decode
					// overwrites.
					if (cacheEnabled) {
						cachedFrames[imageIndex] = new int[buffer.length];
						System.arraycopy(buffer, 0, cachedFrames[imageIndex], 0, buffer.length);
					}
				}
			}
		} else {
			// Nothing is decoded here; paintFrame fills up to cacheSize slots on demand.
			slotCount = cacheSize;

			slotTable = new int[cacheSize];
		}
	}

	/**
	 * Edits only paletteCache, which run pixels read; single pixels and fixed-size frames read
	 * palettes, so they keep the old colour.
	 */
	public final void replacePaletteColor(int targetColor, int newColor) {
		for (int i = 0; i < paletteCache.length; i++) {
			for (int j = 0; j < paletteCache[i].length; j++) {
				for (int k = 0; k < paletteCache[i][j].length; k++) {
					if (paletteCache[i][j][k] == targetColor)

						paletteCache[i][j][k] = newColor;
				}
			}
		}
	}

	/**
	 * Returns the scratch buffer, possibly sharedBuffer, so the caller must use it before any
	 * sheet decodes again; returns null for an empty frame.
	 */
	private int[] renderFrame(int frameIndex, int paletteIndex) {

		currentIndex = -1;
		selectPalette(paletteIndex);

		decodeSize(frameIndex);

		if (width > 0 && height > 0) {
			decodePixels(frameIndex, width * height);

			return buffer;
		}
		return null;
	}

	/**
	 * Drops images and slot bookkeeping but keeps decoded data and palettes.
	 */
	public final void releaseImages() {
		if (null != frameImages) {

			for (int i = 0; i < frameImages.length; i++) {
				frameImages[i] = null;
			}

			frameImages = null;
		}

		slotTable = null;
	}

	/**
	 * Keeps the arrays but empties them, so images are rebuilt when next needed.
	 */
	public final void clearCaches() {
		if (null != frameImages) {

			for (int i = 0; i < frameImages.length; i++) {
				frameImages[i] = null;
			}
		}

		if (null != slotTable) {

			for (int i = 0; i < slotTable.length; i++) {
				slotTable[i] = 0;
			}
		}

		if (null != cachedFrames) {

			for (int i = 0; i < cachedFrames.length; i++) {
				cachedFrames[i] = null;
			}
		}
	}

	/**
	 * After this the sheet needs read again before use.
	 */
	public final void dispose() {
		indexData = null;
		frameOffsets = null;
		palettes = null;
		currentIndex = -1;
		paletteCache = null;
		activePalette = null;
		releaseImages();
		frameSizes = null;
	}

	/**
	 * Results go into the width and height fields that the caller reads next.
	 */
	private void decodeSize(int frameIndex) {
		if (0 != (flags & 0x00000400)) {
			width = fixedWidth;
			height = fixedHeight;
			return;
		}

		frameIndex *= 2;

		width = (frameSizes[frameIndex] & 255);
		height = (frameSizes[frameIndex + 1] & 255);
	}

	/**
	 * Reads the size table directly, so it needs flag 0x80000.
	 */
	public final int getWidth(int frameIndex) {

		return frameSizes[frameIndex * 2] & 255;
	}

	public final int getHeight(int frameIndex) {

		return frameSizes[frameIndex * 2 + 1] & 255;
	}

	/**
	 * With shift 5, byte 0x43 gives run 2 and index 3, so three pixels of colour 3; bytes below 32
	 * give one pixel.
	 */
	private void decodePixels(int frameIndex, int totalPixels) {
		int i = 0;
		if (totalPixels > 2048)
			buffer = new int[totalPixels];
		else
			buffer = sharedBuffer;

		final int[] palette = palettes[currentIndex];
		int run;
		// each byte holds a run length in the high bits and a palette index in the low bits
		for (int j = frameOffsets[frameIndex]; i < totalPixels;) {
			// Fixed-size frames are uncompressed and use the full 8-bit index.
			if (0 != (flags & 0x00000400)) {
				buffer[i++] = palette[indexData[j++] & 255];
			} else if (((run = (indexData[j] & 255) >> indexShift) == 0)) {

				buffer[i++] = palette[indexData[j++] & indexMask];
			} else {
				System.arraycopy(activePalette[indexData[j++] & indexMask], 0, buffer, i, ++run);
				i += run;
			}
		}
	}

	public final void paintFrame(Graphics graphics, int frameIndex, int screenX, int screenY, int transform) {
		// Silently draws nothing for an out-of-range frame or before any palette is selected.
		if (frameIndex >= frameCount || currentIndex < 0) {

			return;
		}

		decodeSize(frameIndex);

		if (width > 0 && height > 0) {

			final int imageIndex = frameIndex + frameCount * currentIndex;
			if (null == frameImages[imageIndex]) {

				// slot entries hold the image index in the high 16 bits and use counters in the low bytes
				if (slotTable != null) {
					// Slots are reused round-robin, and the image recorded in the reused slot is
					// dropped.
					if (slotTable[slotCursor] >= 0) {
						frameImages[slotTable[slotCursor] >> 16] = null;
					}
					// 256 sets the use counter to 1 and the low counter to 0.
					slotTable[slotCursor] = (imageIndex << 16) + 256;
					slotCursor = (slotCursor + 1) % slotCount;
					// The modulo turns the image index back into a frame index.
					decodePixels(imageIndex % frameCount, width * height);
					try {
						frameImages[imageIndex] = Image.createRGBImage(buffer, width, height, true);
					} catch (Exception ex) {
						RaceCanvas.statusText = new StringBuffer().append(RaceCanvas.statusText).append("createRGBImage").toString();
					}

					if (cacheEnabled) {
						cachedFrames[imageIndex] = new int[buffer.length];
						System.arraycopy(buffer, 0, cachedFrames[imageIndex], 0, buffer.length);
					}
				} else {
					touchSlot(imageIndex);
				}
			}
			graphics.drawRegion(frameImages[imageIndex], 0, 0, width, height, transform, screenX, screenY, 20);

			// Lets a large per-frame allocation be collected; sharedBuffer stays reachable through
			// the static field.
			buffer = null;
		}
	}

	/**
	 * Drops a slot's image when its low counter is more than five times its use counter (12 and 2
	 * give 6); otherwise resets both counters to 1.
	 */
	public final void ageSlots() {
		for (int i = 0; i < slotCount; i++) {
			if (0 != slotTable[i]) {

				final int n = slotTable[i] & 255;
				final int n2 = slotTable[i] >> 8 & 255;

				if (n / n2 > 5) {

					frameImages[slotTable[i] >> 16] = null;
					if (slotTable != null) {

						slotTable[i] = 0;
					}
				} else if (slotTable != null) {

					slotTable[i] = (slotTable[i] & 0xFFFF0000) + 257;
				}
			}
		}
	}

	/**
	 * One entry per part slot: nonzero picks a variant, 0 leaves the slot empty.
	 */
	int frameSelectors[] = new int[5];
	boolean overlayEnabled = false;
	boolean cacheEnabled = false;

	/**
	 * Bumps the use counter of the slot that holds this image; at 0xFF it resets both counters to
	 * 1 so that no carry reaches the image-index bits: 0x0003FF00 becomes 0x00030101.
	 */
	private void touchSlot(int frame) {
		for (int i = 0; i < slotCount; i++) {
			if (slotTable != null && slotTable[i] >> 16 == frame) {

				if (0xFF00 == (slotTable[i] & 0xFF00)) {
					slotTable[i] = (slotTable[i] & 0xFFFF0000) + 257;

					return;
				}

				slotTable[i] += 256;
				return;
			}
		}
	}
}

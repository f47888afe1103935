import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	byte[] indexData;
	int[] frameOffsets;
	int currentIndex = -1;
	Image[] frameImages;
	int[][] cachedFrames;
	int[][] palettes;
	int[] buffer = null;
	static int[] sharedBuffer = new int[2048];
	int[] slotTable;
	int slotCursor;
	int slotCount;
	int[][][] paletteCache;
	int[][] activePalette;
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
			for (int i = 0, currentOffset = 0; i < frameCount; i++) {

				frameOffsets[i] = currentOffset;

				if (0 != (flags & 0x00000400))
					currentOffset += 256;
				else if (0 == (flags & 0x00200000)) {
					currentOffset += stream.read();
				} else
					currentOffset += stream.readShort();
			}

			selectPalette(0);

		} catch (Exception e) {
			final Exception e4 = e;

			e4.printStackTrace();
		}

		System.gc();
	}

	private void readHeader(DataInputStream stream) {
		try {
			if (0 != (flags & 0x00000400)) {
				fixedWidth = stream.read() & 255;
				fixedHeight = stream.read() & 255;
				frameCount = stream.readShort() & 65535;
			} else {
				indexShift = stream.read() & 255;
				indexMask = 255 >> 8 - indexShift;
			}

			dataLength = stream.readInt();

			palettes = new int[(stream.read() & 255)][];
			final int n = stream.read() & 255;
			final int palettes_length = palettes.length;
			for (int j = 0; j < palettes_length; j++) {
				palettes[j] = new int[n];

				for (int k = 0; k < n; k++) {
					final int n2 = stream.readUnsignedShort();
					// expand 4444 ARGB to 8888 ARGB
					palettes[j][k] =

							((n2 & 61440) >>> 12) * 285212672 & 0xFF000000 | ((n2 & 3840) >>> 8) * 1114112 & 0xFF0000 | ((n2 & 240) >>> 4) * 4352 & 0xFF00 | (n2 & 15) * 17;

					if (palettes[j][k] == -65281) {

						palettes[j][k] = 16711935;
					}

				}
			}

			paletteCache = new int[palettes_length][][];
			indexData = new byte[dataLength];
			stream.read(indexData);
		} catch (Exception ex) {
		}
		System.gc();
	}

	public final boolean selectPalette(int firstImageIndex) {
		if (currentIndex != firstImageIndex && firstImageIndex < palettes.length) {

			currentIndex = firstImageIndex;
			if (null == paletteCache[firstImageIndex]) {
				paletteCache[firstImageIndex] = new int[palettes[firstImageIndex].length][];

				// one run of equal colours per palette entry, used by the run-length decoder
				for (int i = 0; i < paletteCache[firstImageIndex].length; i++) {
					paletteCache[firstImageIndex][i] = new int[(255 >> indexShift) + 1];

					for (int j = 0; j <= 255 >> indexShift; j++)
						paletteCache[firstImageIndex][i][j] = palettes[firstImageIndex][i];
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

		currentIndex = -1;

		selectPalette(paletteIndex);

		if (0 == cacheSize) {
			for (int i = 0; i < frameCount; i++) {

				final int n = i;
				decodeSize(n);

				if (width > 0 && height > 0) {
					decodePixels(n, width * height);

					final int n2 = i + paletteIndex * frameCount;
					byte b;
					byte b2;
					// draw the selected overlay parts onto the first four frames
					if (this.overlayEnabled && i >= 0 && i < 4) {
						// the parts decode into the shared buffer too, so the frame gets its own
						final int[] frame = new int[buffer.length];
						System.arraycopy(buffer, 0, frame, 0, buffer.length);
						buffer = frame;

						final int n3 = RaceCanvas.enemySlots[RaceCanvas.carIndex];
						final int n5 = RaceCanvas.playerSlots[RaceCanvas.carIndex];
						b = Racer.frameMeta[n5][Racer.frameOffsets[n5][i] + 1];
						b2 = Racer.frameMeta[n5][Racer.frameOffsets[n5][i] + 2];

						for (int n6 = 0; n6 < frameSelectors.length; n6++) {
							if (0 != frameSelectors[n6]) {
								final int n7 = n6 * 12 + (frameSelectors[n6] - 1) * 4 + i;
								final int n8 = Racer.frameOffsets[n3][n7 + 1] - Racer.frameOffsets[n3][n7];
								for (int n9 = Racer.frameOffsets[n3][n7], n10 = 0; n10 < n8; n10 += 4) {
									final int n11 = Racer.frameMeta[n3][n9 + n10];
									final byte b3 = Racer.frameMeta[n3][n9 + n10 + 1];
									final byte b4 = Racer.frameMeta[n3][n9 + n10 + 2];
									final byte b5 = Racer.frameMeta[n3][n9 + n10 + 3];
									final int[] array = RaceCanvas.gridRes.renderFrame((byte) n11, RaceCanvas.gridRes.currentIndex);
									final byte b6 = Racer.frameData[n3][n11 * 4 + 2];
									final byte b7 = Racer.frameData[n3][n11 * 4 + 3];
									final int n12 = b4 - b2;
									final int n13 = b3 - b;
									for (int n14 = 0; n14 < b7; ++n14) {
										for (int n15 = 0; n15 < b6; ++n15) {
											if (array[n14 * b6 + n15] != 0 && (array[n14 * b6 + n15] & 0xFFFFFF) != 0xFF00FF) {
												if (b5 == 1)

													buffer[(n13 + n14) * width + n12 + b6 - n15] = array[n14 * b6 + n15];
												else

													buffer[(n13 + n14) * width + n12 + n15] = array[n14 * b6 + n15];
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

					frameImages[n2] = Image.createRGBImage(buffer, width, height, true);

					if (cacheEnabled) {
						cachedFrames[n2] = new int[buffer.length];
						System.arraycopy(buffer, 0, cachedFrames[n2], 0, buffer.length);
					}
				}
			}
		} else {
			slotCount = cacheSize;

			slotTable = new int[cacheSize];
		}
	}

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

	private int[] renderFrame(int frameIndex, int paletteIndex) {

		currentIndex = -1;
		selectPalette(paletteIndex);

		final int n = frameIndex;

		decodeSize(n);

		if (width > 0 && height > 0) {
			decodePixels(n, width * height);

			return buffer;
		}
		return null;
	}

	public final void releaseImages() {
		if (null != frameImages) {

			for (int i = 0; i < frameImages.length; i++) {
				frameImages[i] = null;
			}

			frameImages = null;
		}

		slotTable = null;
	}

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

	public final void dispose() {
		indexData = null;
		frameOffsets = null;
		palettes = (int[][]) null;
		currentIndex = -1;
		paletteCache = (int[][][]) null;
		activePalette = (int[][]) null;
		releaseImages();
		frameSizes = null;
	}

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

	public final int getWidth(int frameIndex) {

		return frameSizes[frameIndex * 2] & 255;
	}

	public final int getHeight(int frameIndex) {

		return frameSizes[frameIndex * 2 + 1] & 255;
	}

	private void decodePixels(int frameIndex, int totalPixels) {
		int i = 0;
		if (totalPixels > 2048)
			buffer = new int[totalPixels];
		else
			buffer = sharedBuffer;

		final int[] array = palettes[currentIndex];
		int n5;
		// each byte holds a run length in the high bits and a palette index in the low bits
		for (int j = frameOffsets[frameIndex]; i < totalPixels;) {
			if (0 != (flags & 0x00000400)) {
				buffer[i++] = array[indexData[j++] & 255];
			} else if (((n5 = (indexData[j] & 255) >> indexShift) == 0)) {

				buffer[i++] = array[indexData[j++] & indexMask];
			} else {
				System.arraycopy(activePalette[indexData[j++] & indexMask], 0, buffer, i, ++n5);
				i += n5;
			}
		}
	}

	public final void paintFrame(Graphics graphics, int imageIndex, int screenX, int screenY, int transform) {
		if (imageIndex >= frameCount || currentIndex < 0) {

			return;
		}

		decodeSize(imageIndex);

		if (width > 0 && height > 0) {

			final int n = imageIndex + frameCount * currentIndex;
			if (null == frameImages[n]) {

				// slot entries hold the image index in the high 16 bits and use counters in the low bytes
				if (slotTable != null) {
					if (slotTable[slotCursor] >= 0) {
						frameImages[slotTable[slotCursor] >> 16] = null;
					}
					slotTable[slotCursor] = n << 16;
					final int[] array2 = slotTable;
					final int cursor = slotCursor;
					array2[cursor] += 256;
					slotCursor = (slotCursor + 1) % slotCount;
					final int n3 = n % frameCount;
					final int n4 = width * height;
					decodePixels(n3, n4);
					try {
						frameImages[n] = Image.createRGBImage(buffer, width, height, true);
					} catch (Exception ex) {
						RaceCanvas.statusText = new StringBuffer().append(RaceCanvas.statusText).append("createRGBImage").toString();
					}

					if (cacheEnabled) {
						cachedFrames[n] = new int[buffer.length];
						System.arraycopy(buffer, 0, cachedFrames[n], 0, buffer.length);
					}
				} else {
					touchSlot(n);
				}
			}
			graphics.drawRegion(frameImages[n], 0, 0, width, height, transform, screenX, screenY, 20);

			buffer = null;
		}
	}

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

	int frameSelectors[] = new int[5];
	boolean overlayEnabled = false;
	boolean cacheEnabled = false;

	private void touchSlot(int frame) {
		for (int i = 0; i < slotCount; i++) {
			if (slotTable != null && slotTable[i] >> 16 == frame) {

				if (65280 == (slotTable[i] & 0xFF00)) {
					slotTable[i] = (slotTable[i] & 0xFFFF0000) + 257;

					return;
				}

				final int[] array = slotTable;
				array[i] += 256;
				return;
			}
		}
	}
}

/*
 * Reads a packed resource of images and shows them on a 128x128 off-screen canvas with
 * step-by-step transitions, zoom and pan. The resource holds an int, an unsigned short image
 * count, an offset table, then the image data. initialize reads the header. run(), on its own
 * thread, decodes images 2 to 6 into GameCanvas fields and copies every slide into one byte
 * buffer, pausing on busy. runTransition is called repeatedly: its first call prepares the pattern
 * and decodes the next slide, each later call draws one step, and a step routine signals
 * completion by setting state to -1.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageTransitions implements Runnable
{
	/**
	 * Left by initialize just past the header, then consumed by run() and set to null once every
	 * image is read.
	 */
	public static DataInputStream resourceStream;
	
	/**
	 * Eight of the ten flags are true, which makes effectCount 8; slotCount is the full length,
	 * 10, and sizes the 20-entry stripe array in prepareEffect.
	 */
	public static final boolean[] slotFlags =  new boolean[] { false, false, true, true, true, true, true, true, true, true };
	public static final byte slotCount = (byte)slotFlags.length;
	/**
	 * Pattern used by prepareEffect outside slideshow stage 3, and the value runTransition checks
	 * when deciding whether to release the effect arrays.
	 */
	public static byte variant = 1;
	public static final byte effectCount;
	static
	{
		byte count = 0;
		for (int i = 0; i < slotFlags.length; i++)
		{
			if (slotFlags[i] == true)
			{
				count++;
			}
		}

		effectCount = count;
	}
	
	/**
	 * Half of effectCount rounded up: (8 - 1) / 2 + 1 = 4.
	 */
	public static final byte groupSize = (byte)((effectCount - 1) / 2 + 1);
	public static final byte[] groupSizes;
	static
	{
		groupSizes = new byte[2];
		for (int i = 0; i < 1; i++)
		{
			groupSizes[i] = groupSize;
		}

		// The second group takes the remainder: 8 - 1 * 4 = 4.
		groupSizes[1] = (byte)(effectCount - 1 * groupSize);
	}
	
	/**
	 * With groupSize 4 this is 4*14 + 6 + 3*3 = 71 pixels, and panelOffset centres it on 128
	 * pixels as (128 - 71) >> 1 = 28.
	 */
	public static final int panelWidth = (groupSize * 14 + 6 + (groupSize - 1) * 3);
	public static final int panelOffset = (128 - panelWidth) >> 1;
	
	// Cell coordinates (x, y pairs) of a 5x5 grid in spiral order, used by the ring effect
	public static final byte[] ringPositions = new byte[] 
	{
			0, 0, 1, 0, 2, 0,
			3, 0, 4, 0, 4, 1,
			4, 2, 4, 3, 4, 4,
			3, 4, 2, 4, 1, 4,
			0, 4, 0, 3, 0, 2,
			0, 1, 1, 1, 2, 1,
			3, 1, 3, 2, 3, 3,
			2, 3, 1, 3, 1, 2, 
			2, 2
	};
	
	/**
	 * First advance wraps to slide 1 whenever there are fewer than 124 slides, since both 126 and
	 * 124 exceed imageTotal - 7.
	 */
	public static byte imageIndex = 125;
	/**
	 * Visible region of the current image in 16.16 fixed point; 8388608 is 1 << 23, i.e. 128 <<
	 * 16, the full 128-pixel side, matching the 1 << 23 bounds in zoomView.
	 */
	public static long viewX = 0;
	public static long viewY = 0;
	public static long viewWidth = 8388608L;
	public static long viewHeight = 8388608L;
	public static boolean initialized = false;
	/**
	 * -1 means idle; 0 runs the effect backward, 1 and 2 forward, 3 zooms in and 4 zooms out, as
	 * dispatched in runTransition.
	 */
	public static byte state = -1;
	public static int wipeProgress = 0;
	public static int stripProgress = 0;
	public static Image currentImage;
	/**
	 * canvasImage holds what is shown; frameImage is scratch space for slides and scaling, and is
	 * only created at the end of run().
	 */
	public static Image canvasImage;
	public static Image frameImage;
	public static Graphics canvasGraphics;
	public static Graphics frameGraphics;
	/**
	 * After run() holds every slide back to back; loadImage and readImage also store single images
	 * in this same field.
	 */
	public static byte[] imageBytes;
	public static int fileVersion;
	public static int imageTotal; 
	/**
	 * imageTotal + 1 start offsets, so image i spans offsets[i] to offsets[i + 1]; entries 0 to 6
	 * are not slides and slides begin at entry 7.
	 */
	public static int[] imageOffsets;
	public static byte loadedCount;
	public static byte slideCount;
	/**
	 * Starts true, so the loader in run() waits for another thread to clear it before its first
	 * read; setting it true again pauses loading before the next image.
	 */
	public static boolean busy = true;
	public static ImageTransitions instance;
	
	/**
	 * previousPattern lets stage 3 avoid repeating the last pattern.
	 */
	private static int currentPattern;
	private static int previousPattern;
	public static boolean[][] gridFilled; // 4x4 grid occupancy used by the random piece effect
	public static boolean[] usedSlots;    // which slots are exhausted
	public static byte[] slotLevels;      // current growth level for each slot
	public static short[] sliderPositions;// per-row slide offsets
	public static Random random = new Random();
	/**
	 * Counts pieces, finished columns or the ring index, depending on the active pattern.
	 */
	public static short progress;         // generic progress counter
	
	// Selects a random integer in [minValue, maxValue]
	public static int randomInRange(int minValue, int maxValue)
	{
		if (minValue >= maxValue)
		{
			return minValue;
		}
		
		// Masking the sign bit keeps the remainder non-negative; for (0, 3) it is taken mod 4,
		// giving 0 to 3.
		return minValue + ((random.nextInt() & 0x7FFFFFFF) % (maxValue - minValue + 1));
	}
	
	// Finds a free cell for the given slot without overlapping existing pieces
	public static final int findFreeCell(int startRow, int col)
	{
		if (usedSlots[col])
		{
			return -1;
		}
		
		for (int row = startRow; row < 4; row++)
		{
			if (!gridFilled[row][col])
			{
				return row;
			}
		}
		
		for (int row = 0; row < startRow; row++)
		{
			if (!gridFilled[row][col])
			{
				return row;
			}
		}
		
		usedSlots[col] = true;
		return -1;
	}
	
	// Horizontal wipe reveal, toward middle or edges
	public static final void wipeHorizontal(boolean outward)
	{
		// The step that reaches 128 only draws; the next call ends the effect. 11-pixel steps give
		// 11*11 = 121 then 7, twelve drawing calls.
		if (wipeProgress >= 128)
		{
			state = -1;
			return;
		}
		
		int step = Math.min(11, 128 - wipeProgress);
		wipeProgress += step;
		
		if (!outward)
		{
			// Inward: two strips of wipeProgress/2 pixels grow from the left and right edges
			// toward the centre.
			int half = wipeProgress >> 1;
			int mirror = 128 - half;
			
			canvasGraphics.setClip(0, 0, half, 128);
			canvasGraphics.drawImage(currentImage, 0, 0, 0);
			canvasGraphics.setClip(mirror, 0, half, 128);
			canvasGraphics.drawImage(currentImage, 0, 0, 0);
		}
		else
		{
			// Outward: one strip of width wipeProgress centred on the canvas; 11 pixels start at
			// (128 - 11) >> 1 = 58.
			int start = (128 - wipeProgress) >> 1;
			
			canvasGraphics.setClip(start, 0, wipeProgress, 128);
			canvasGraphics.drawImage(currentImage, 0, 0, 0);
		}
		
		if (wipeProgress >= 128)
		{
			canvasGraphics.drawImage(currentImage, 0, 0, 0);
		}
	}
	
	// Vertical strip reveal
	public static final void wipeVertical(boolean outward)
	{
		if (stripProgress >= 128)
		{
			state = -1;
			return;
		}
		
		// 13-pixel steps reach 128 after nine steps (117) and one of 11.
		int step = Math.min(13, 128 - stripProgress);
		stripProgress += step;
		
		if (outward)
		{
			// Band of height stripProgress centred on row 64.
			int top = 64 - (stripProgress >> 1);
			
			canvasGraphics.setClip(0, top, 128, stripProgress);
			canvasGraphics.drawImage(currentImage, 0, 0, 0);
		}
		else
		{
			int half = stripProgress >> 1;
			int mirror = 128 - half;
			
			canvasGraphics.setClip(0, 0, 128, half);
			canvasGraphics.drawImage(currentImage, 0, 0, 0);
			canvasGraphics.setClip(0, mirror, 128, half);
			canvasGraphics.drawImage(currentImage, 0, 0, 0);
		}
		
		if (stripProgress >= 128)
		{
			// Clip is widened before the final draw so the whole image lands, not just the last
			// band.
			canvasGraphics.setClip(0, 0, 128, 128);
			canvasGraphics.drawImage(currentImage, 0, 0, 0);
		}
	}
	
	// Slide the image horizontally over the canvas
	public static final boolean slideImage(boolean toRight)
	{
		// The 9-pixel step is not capped, so progress runs 9, 18, ..., 126, 135 and the 16th call
		// ends the effect.
		if (wipeProgress >= 128)
		{
			state = -1;
			return false;
		}
		
		wipeProgress += 9;
		GameCanvas.resetClip(frameGraphics);
		
		// The previous frame, held in canvasImage, is shifted 9 pixels left and the new image
		// follows it in from the right edge; returning true makes drawEffect copy frameImage onto
		// the canvas.
		if (toRight)
		{
			int origin = 128 - wipeProgress;
			frameGraphics.drawImage(canvasImage, -9, 0, 0);
			frameGraphics.drawImage(currentImage, origin, 0, 0);
		}
		else
		{
			// Old frame shifts right while the new image is revealed from the left edge, clipped
			// to its visible wipeProgress columns.
			frameGraphics.drawImage(canvasImage, 9, 0, 0);
			frameGraphics.setClip(0, 0, wipeProgress, 128);
			frameGraphics.drawImage(currentImage, wipeProgress - 128, 0, 0);
		}
		
		if (wipeProgress >= 128)
		{
			// Once complete the image is drawn straight onto the canvas, and false stops
			// drawEffect from copying the frame over it.
			canvasGraphics.drawImage(currentImage, 0, 0, 0);
			return false;
		}
		
		GameCanvas.resetClip(frameGraphics);
		return true;
	}
	
	// Drops a 36x36 piece at a random free position in a 4x4 grid
	public static final void placeRandomPiece()
	{
		// Sixteen cells, one per call; the call after the last piece ends the effect.
		if (progress >= 16)
		{
			state = -1;
			return;
		}
		
		int startRow = randomInRange(0, 3);
		int startCol = randomInRange(0, 3);
		int row = -1;
		int col = -1;
		
		// Columns are tried from a random start and wrap around, so while fewer than 16 pieces are
		// placed a free cell is found.
		for (int k = startCol; k < 4; k++)
		{
			row = findFreeCell(startRow, k);
			if (row >= 0)
			{
				col = k;
				break;
			}
		}
		
		if (col == -1)
		{
			for (int k = 0; k < startCol; k++)
			{
				row = findFreeCell(startRow, k);
				if (row >= 0)
				{
					col = k;
					break;
				}
			}
		}
		
		if (col >= 0)
		{
			gridFilled[row][col] = true;
			progress++;
			// Here row supplies the x coordinate and col the y, each cell 36 pixels.
			canvasGraphics.setClip(row * 36, col * 36, 36, 36);
			canvasGraphics.drawImage(currentImage, 0, 0, 0);
		}
	}
	
	// Vertical bars growing downward from the top edge
	public static final void growBars()
	{
		// Thirteen 10-pixel columns, each filled by nine 15-pixel pieces, five pieces per call
		// until every column is full.
		if (progress >= 13)
		{
			state = -1;
			return;
		}
		
		// The progress < 13 guard leaves at least one unfinished column, so one of the two scans
		// finds a slot and slot is never -1 below.
		for (int n = 0; n < 5 && progress < 13; n++)
		{
			int start = randomInRange(0, 12);
			int slot = -1;
			
			for (int k = start; k < 13; k++)
			{
				if (!usedSlots[k])
				{
					slotLevels[k]++;
					slot = k;
					break;
				}
			}
			
			if (slot == -1)
			{
				for (int k = 0; k < start; k++)
				{
					if (!usedSlots[k])
					{
						slotLevels[k]++;
						slot = k;
						break;
					}
				}
			}
			
			// Level n covers rows (n - 1)*15 to n*15 of its column.
			canvasGraphics.setClip(slot * 10, (slotLevels[slot] - 1) * 15, 10, 15);
			canvasGraphics.drawImage(currentImage, 0, 0, 0);
			
			if (slotLevels[slot] >= 9)
			{
				usedSlots[slot] = true;
				progress++;
			}
		}
	}
	
	// Horizontal strips sliding in from the left or right at different speeds
	public static final void slideRowBands(boolean fromRight)
	{
		// Row 0 has the slowest speed, 15, so it reaches 128 last (capped at the 9th step);
		// checking it alone ends the effect only after every row is full.
		if (sliderPositions[0] >= 128)
		{
			state = -1;
			return;
		}
		
		if (fromRight)
		{
			for (int row = 0; row < 13; row++)
			{
				// slotLevels here holds per-row speeds set in prepareEffect case 8.
				sliderPositions[row] += slotLevels[row];
				
				if (sliderPositions[row] > 128)
				{
					sliderPositions[row] = 128;
				}
				
				// The band is anchored to the right edge and the image drawn at the same x, so its
				// left edge slides in.
				canvasGraphics.setClip(128 - sliderPositions[row], row * 10, sliderPositions[row], 10);
				canvasGraphics.drawImage(currentImage, 128 - sliderPositions[row], 0, 0);
			}
		}
		else
		{
			for (int row = 0; row < 13; row++)
			{
				sliderPositions[row] += slotLevels[row];
				
				if (sliderPositions[row] > 128)
				{
					sliderPositions[row] = 128;
				}
				
				canvasGraphics.setClip(0, row * 10, sliderPositions[row], 10);
				canvasGraphics.drawImage(currentImage, sliderPositions[row] - 128, 0, 0);
			}
		}
	}
	
	// Short stripes sliding in a single direction
	public static final void slideStripes(boolean fromRight)
	{
		// Index 0 has the most negative start offset, so it is the last stripe to reach 128.
		if (sliderPositions[0] >= 128)
		{
			state = -1;
			return;
		}
		
		if (fromRight)
		{
			// Twenty 7-pixel stripes each advance 10 pixels per call; stripes still negative have
			// not started.
			for (int s = 0; s < 20; s++)
			{
				sliderPositions[s] += 10;
				if (sliderPositions[s] > 128)
				{
					sliderPositions[s] = 128;
				}
				
				canvasGraphics.setClip(128 - sliderPositions[s], s * 7, sliderPositions[s], 7);
				canvasGraphics.drawImage(currentImage, 128 - sliderPositions[s], 0, 0);
			}
		}
		else
		{
			for (int s = 0; s < 20; s++)
			{
				sliderPositions[s] += 10;
				if (sliderPositions[s] > 128)
				{
					sliderPositions[s] = 128;
				}
				
				canvasGraphics.setClip(0, s * 7, sliderPositions[s], 7);
				canvasGraphics.drawImage(currentImage, sliderPositions[s] - 128, 0, 0);
			}
		}
	}
	
	// Progresses along the ring of tiles drawing the image
	public static final void moveAlongRing(boolean forward)
	{
		// 25 cells stored as 50 bytes; progress indexes an x and is valid from 0 to 48.
		if (progress > ringPositions.length - 2 || progress < 0)
		{
			state = -1;
			return;
		}
		
		byte x = ringPositions[progress];
		byte y = ringPositions[progress + 1];
		
		// Backward (state 0) starts at cell 0,0 and walks the spiral inward; forward starts at the
		// centre, index 48, and walks outward. Either way 25 calls draw all cells and the next
		// ends the effect.
		if (!forward)
		{
			progress += 2;
		}
		else
		{
			progress -= 2;
		}
		
		// Cells are 26 pixels, so the 5x5 grid spans 130.
		canvasGraphics.setClip(x * 26, y * 26, 26, 26);
		canvasGraphics.drawImage(currentImage, 0, 0, 0);
		GameCanvas.resetClip(canvasGraphics);
	}
	
	// Chooses the effect pattern (randomly in stage 3) and prepares its state
	public static final void prepareEffect()
	{
		// State 0 is backward; states 1 and 2 are forward.
		boolean forward = state != 0;
		
		previousPattern = currentPattern;
		currentPattern = variant;
		
		// Picks a random pattern in 1..effectCount that differs from the last. This needs effectCount
		// of at least 2, or the loop never ends.
		if (GameCanvas.slideshowStage == 3)
		{
			currentPattern = previousPattern;
			while (previousPattern == currentPattern)
			{
				currentPattern = randomInRange(1, effectCount);
			}
		}
		
		// The pattern is mapped by GameCanvas.findIndex and shifted by one to the case labels used
		// here and in drawEffect.
		switch (1 + GameCanvas.findIndex(currentPattern))
		{
		case 1:
			wipeProgress = 0;
			break;
		case 2:
			stripProgress = 0;
			break;
		// Horizontal wipe reveal
		case 3:
			wipeProgress = 0;
			break;
		// Vertical wipe reveal
		case 4:
			stripProgress = 0;
			break;
		// Full width slide
		case 5:
			wipeProgress = 0;
			break;
		// Random pieces within a grid
		case 6:
			gridFilled = new boolean[4][4];
			usedSlots = new boolean[4];
			progress = 0;
			break;
		// Bars growing from the top
		case 7:
			slotLevels = new byte[13];
			usedSlots = new boolean[13];
			progress = 0;
			break;
		// Row bands with increasing speeds
		case 8:
		{
			slotLevels = new byte[13];
			sliderPositions = new short[13];
			
			// Speeds rise by one per row: 15, 16, ..., 27.
			slotLevels[0] = 15;
			for (int i = 1; i < 13; i++)
			{
				slotLevels[i] = (byte)(slotLevels[i - 1] + 1);
			}
		}
			break;
		// Stripes with curved start offsets
		case 9:
		{
			// calculate slide position
			sliderPositions = new short[slotCount << 1];
			
			for (int i = 0; i < slotCount; i++)
			{
				// The radicand 49 * (100 - i * i) falls from 4900 at i = 0 to 931 at i = 9;
				// indexes slotCount - 1 - i and slotCount + i get the same value, mirroring the
				// curve about the middle.
				int value = GameCanvas.sqrt(7 * 7 * 100 - 7 * 7 * i * i);
				sliderPositions[slotCount - 1 - i] = (short)value;
				sliderPositions[slotCount + i] = (short)value;
			}
			
			// Subtracting the middle value leaves the centre stripes at 0 and outer stripes
			// negative, so they start later.
			progress = sliderPositions[slotCount];
			for (int i = 0; i < slotCount << 1; i++)
			{
				sliderPositions[i] -= progress;
			}
		}
			break;
		// Ring 
		case 10:
		{
			if (!forward)
			{
				progress = 0;
			}
			else
			{
				progress = (short)(ringPositions.length - 2);
			}
		}
			break;
		}
		
		// Clip is cleared, the view reset to the full image and the next or previous slide decoded
		// before the first step draws it.
		GameCanvas.resetClip(canvasGraphics);
		resetView();
		advanceImage(forward);
		initialized = true;
	}
	
	// Loads the next/previous image out of the in-memory image data
	public static final void advanceImage(boolean forward)
	{
		try
		{
			// Cleared first so a failed decode leaves currentImage null rather than the previous
			// slide.
			currentImage = null;
			if (forward)
			{
				imageIndex++;
			}
			else
			{
				imageIndex--;
			}
			
			// Slides are numbered 1 to imageTotal - 7 and wrap at both ends. Slide k lies in
			// imageBytes from imageOffsets[k + 6] - imageOffsets[7] for imageOffsets[k + 7] -
			// imageOffsets[k + 6] bytes, since the buffer starts at entry 7.
			if (imageIndex > imageTotal - 7)
			{
				imageIndex = 1;
			}
			else if (imageIndex < 1)
			{
				imageIndex = (byte)(imageTotal - 7);
			}
			
			// read current image
			currentImage = Image.createImage(imageBytes, imageOffsets[imageIndex - 1 + 7] - imageOffsets[7], imageOffsets[imageIndex + 7] - imageOffsets[imageIndex - 1 + 7]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Advances the active effect by one step and cleans up once it finishes
	public static final void runTransition()
	{
		if (state < 0)
		{
			return;
		}
		
		// Effects 0 to 2 prepare once, on the first step; zoom states 3 and 4 keep the current
		// image and view.
		if (!initialized && state < 3)
		{
			prepareEffect();
		}
		switch (state)
		{
		case 0:
			drawEffect(false);
			break;
		case 1:
			drawEffect(true);
			break;
		case 2:
			drawEffect(true);
			break;
		case 3:
			zoomView(true);
			break;
		case 4:
			zoomView(false);
			break;
		}
		
		// A step routine ended the effect; arrays are released only when variant's mapped position
		// is at most 6, and initialized is cleared so the next transition prepares again.
		if (state < 0)
		{
			if (1 + GameCanvas.findIndex(variant) <= 6)
			{
				gridFilled = null;
				usedSlots = null;
				slotLevels = null;
				sliderPositions = null;
			}
			
			initialized = false;
			
			GameCanvas.requestRedraw();
			System.gc();
		}
	}
	
	/**
	 * Runs one step of the current pattern. Only the full slide, and positions 1 and 2, which have
	 * no step routine, leave draw true, so frameImage is copied to the canvas for them.
	 */
	public static final void drawEffect(boolean isForward)
	{
		boolean draw = true;
		switch (1 + GameCanvas.findIndex(currentPattern))
		{
		case 3:
			wipeHorizontal(isForward);
			draw = false;
			break;
		case 4:
			wipeVertical(isForward);
			draw = false;
			break;
		case 5:
			draw = slideImage(isForward);
			break;
		case 6:
			placeRandomPiece();
			draw = false;
			break;
		case 7:
			growBars();
			draw = false;
			break;
		case 8:
			slideRowBands(isForward);
			draw = false;
			break;
		case 9:
			slideStripes(isForward);
			draw = false;
			break;
		case 10:
			moveAlongRing(isForward);
			draw = false;
			break;
		}
		
		if (draw)
		{
			canvasGraphics.drawImage(frameImage, 0, 0, 0);
		}
		
		GameCanvas.dirty = true;
	}
	
	// Scales a 16.16 fixed-point source region onto the canvas, column by column then row by row
	public static final void drawSlices(Image img, long srcX, long srcY, long srcWidth, long srcHeight, int dstWidth, int dstHeight, int dstX, int dstY)
	{
		// Integer pixel parts of the source rectangle; the fractions are dropped.
		int x = (int)(srcX >> 16);
		int y = (int)(srcY >> 16);
		int w = (int)(srcWidth >> 16);
		int h = (int)(srcHeight >> 16);
		
		GameCanvas.resetClip(frameGraphics);
		GameCanvas.resetClip(canvasGraphics);
		
		// slice to strip
		int cx = (w << 16) / dstWidth;
		// cx is the source width per destination column in 16.16, and starting acc at cx / 2
		// samples column centres. Full view: w = 128, cx = 65536, so column i copies source column
		// x + i; after one zoom-in w = 102 gives cx = 52224, about 0.8 source columns per screen
		// column.
		long acc = cx / 2;
		for (int i = 0; i < dstWidth; i++)
		{
			frameGraphics.setClip(i, 0, 1, h);
			// Clipped to one column, the image is offset so source column x + (acc >> 16) lands at
			// column i, with source row y at the top.
			frameGraphics.drawImage(img, (int)(i - (acc >> 16) - x), -y, Graphics.TOP | Graphics.LEFT);
			
			acc += cx;
		}
		
		// slice to view 
		int cy = (h << 16) / dstHeight;
		// Second pass stretches rows: canvas row i shows frame row acc >> 16, with acc growing by
		// cy, the source height per destination row.
		acc = 0;
		for (int i = dstY; i < dstHeight + dstY; i++)
		{
			canvasGraphics.setClip(dstX, i, dstWidth, 1);
			canvasGraphics.drawImage(frameImage, dstX, (int)(i - (acc >> 16)), Graphics.TOP | Graphics.LEFT);
			
			acc += cy;
		}
	}
	
	/**
	 * Pans the view by 20 screen pixels' worth of source: -2 up, 2 down, 1 right, -1 left. The
	 * canvas is scrolled and only the newly exposed strip is rescaled with drawSlices.
	 */
	public static final void startSlideTransition(int direction)
	{
		long sx = 0, sy = 0, sw, sh;
		int tx = 0, ty = 0, tw, th;
		
		if (Math.abs(direction) == 2)
		{
			// After one zoom-in viewHeight is 6710887, so the step is 1048576 (16 pixels) and th =
			// 134217728 / 6710887 + 1 = 19 + 1 = 20 screen rows.
			long acc = 20 * viewHeight / 128;
			long off;
			if (direction == -2)
			{
				off = Math.min(acc, viewY);
				// Pans under one source pixel are ignored; the full view has viewY 0, so it cannot
				// pan up.
				if ((off >> 16) < 1)
				{
					return;
				}
				
				sy = viewY - off;
				viewY -= off;
			}
			else
			{
				off = Math.min(acc, (1 << 23) - (viewY + viewHeight));
				// Moving down needs at least two pixels of room below the view.
				if ((off >> 16) < 2)
				{
					return;
				}
				
				sy = viewY + viewHeight;
				viewY += off;
			}
			
			sh = off;
			sx = viewX;
			sw = viewWidth;
			
			tw = 128;
			th = (int)((off * 128 / viewHeight) + 1);
		}
		else
		{
			long acc = 20 * viewWidth / 128;
			long off;
			if (direction == 1)
			{
				off = Math.min(acc, (1 << 23) - (viewX + viewWidth));
				if ((off >> 16) < 1)
				{
					return;
				}
				
				sx = viewX + viewWidth;
				viewX += off;
			}
			else
			{
				off = Math.min(acc, viewX);
				if ((off >> 16) < 1)
				{
					return;
				}
				
				sx = viewX - off;
				viewX -= off;
			}
			
			sw = off;
			sy = viewY;
			sh = viewHeight;
			
			tw = (int)((off * 128 / viewWidth) + 1);
			th = 128;
		}
		
		canvasGraphics.setClip(0, 0, 128, 128);
		frameGraphics.setClip(0, 0, 128, 128);
		// The canvas is copied into frameImage, then drawn back offset by the strip size; the new
		// strip goes at the top for -2, bottom for 2, right for 1 and left for -1.
		if (direction == -2)
		{
			frameGraphics.drawImage(canvasImage, 0, 0, 0);
			canvasGraphics.drawImage(frameImage, 0, th, 0);
		}
		else if (direction == 2)
		{
			frameGraphics.drawImage(canvasImage, 0, 0, 0);
			canvasGraphics.drawImage(frameImage, 0, -th, 0);
			// Strip starts one row higher and is one row taller, covering the bottom edge.
			ty = 128 - th - 1;
			th += 1;
		}
		else if (direction == 1)
		{
			frameGraphics.drawImage(canvasImage, 0, 0, 0);
			canvasGraphics.drawImage(frameImage, -tw, 0, 0);
			tx = 128 - tw;
		}
		else
		{
			frameGraphics.drawImage(canvasImage, 0, 0, 0);
			canvasGraphics.drawImage(frameImage, tw, 0, 0);
		}
		
		GameCanvas.resetClip(canvasGraphics);
		drawSlices(currentImage, sx, sy, sw, sh, tw, th, tx, ty);
		System.gc();
		GameCanvas.dirty = true;
	}
	
	public static final void zoomView(boolean isIn)
	{
		// Steps are 20 percent of the current size, so one zoom-in and one zoom-out do not restore
		// it (0.8 * 1.2 = 0.96).
		long dx = 20 * viewWidth / 100;
		long dy = 20 * viewHeight / 100;
		
		long nw, nh;
		
		if (isIn)
		{
			nw = viewWidth - dx;
			nh = viewHeight - dy;
			
			// Refused once a pan step (20/128 of the view) would be under 4 source pixels, i.e. a
			// side below about 25.6 pixels; from the full view 20 * 102.4 / 128 = 16.
			if ((20 * nw / 128) >> 16 >= 4 && (20 * nh / 128) >> 16 >= 4)
			{
				// Half the shrink is added to each origin to keep the zoom centred, then the view
				// is pulled back inside the image.
				viewX += dx >> 1;
				viewY += dy >> 1;
				viewWidth = nw;
				viewHeight = nh;
				
				if (viewX + viewWidth > 1 << 23)
					viewX = (1 << 23) - viewWidth;
				if (viewY + viewHeight > 1 << 23)
					viewY = (1 << 23) - viewHeight;
			}
		}
		else
		{
			// Grows around the centre, then clamps the far edge, sizes above full, and a negative
			// origin.
			viewX -= dx >> 1;
			viewY -= dy >> 1;
			viewWidth += dx;
			viewHeight += dy;
			
			if (viewX + viewWidth > 1 << 23)
				viewX = (1 << 23) - viewWidth;
			if (viewY + viewHeight > 1 << 23)
				viewY = (1 << 23) - viewHeight;
			if (viewWidth > 1 << 23)
			{
				viewX = 0;
				viewWidth = 1 << 23;
			}
			if (viewHeight > 1 << 23)
			{
				viewY = 0;
				viewHeight = 1 << 23;
			}
			if (viewX < 0)
				viewX = 0;
			if (viewY < 0)
				viewY = 0;
		}
		
		// One row more than the canvas is scaled, and the zoom finishes in a single step.
		drawSlices(currentImage, viewX, viewY, viewWidth, viewHeight, 128, 128 + 1, 0, 0);
		canvasGraphics.drawImage(frameImage, 0, 0, 0);
		
		state = -1;
		
		GameCanvas.dirty = true;
		System.gc();
	}
	
	public static final void resetView()
	{
		viewX = 0;
		viewY = 0;
		viewWidth = 8388608L;
		viewHeight = 8388608L;
	}
	
	/**
	 * Must run before run(): reads the header so imageOffsets is known and leaves resourceStream
	 * at the first image for run() to continue from.
	 */
	public static final void initialize()
	{
		instance = new ImageTransitions();
		canvasImage = Image.createImage(128, 128);
		canvasGraphics = canvasImage.getGraphics();
		
		resourceStream = openResourceStream();
		try
		{
			fileVersion = resourceStream.readInt();
			imageTotal = resourceStream.readUnsignedShort();
			
			imageOffsets = new int[imageTotal + 1];
			for (int i = 0; i < imageOffsets.length; i++)
			{
				imageOffsets[i] = resourceStream.readInt();
			}
			
			slideCount = (byte)(imageTotal - 7);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens its own stream, skips the 6 header bytes, 4 per offset entry and every earlier image,
	 * then reads and decodes one image.
	 */
	public static final Image loadImage(int index)
	{
		try
		{
			DataInputStream dis = openResourceStream();
			int skip = 6 + 4 * imageOffsets.length;
			
			for (int i = 0; i < index; i++)
			{
				skip += imageOffsets[i + 1] - imageOffsets[i];
			}
			
			dis.skipBytes(skip);
			imageBytes = new byte[imageOffsets[index + 1] - imageOffsets[index]];
			dis.readFully(imageBytes);
			dis.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return Image.createImage(imageBytes, 0, imageBytes.length);
	}
	
	/**
	 * The stream must already be positioned at the start of image index.
	 */
	public static final Image readImage(int index, DataInputStream dis)
	{
		try
		{
			imageBytes = new byte[imageOffsets[index + 1] - imageOffsets[index]];
			dis.readFully(imageBytes);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return Image.createImage(imageBytes, 0, imageBytes.length);
	}
	
	public static final DataInputStream openResourceStream()
	{
		// Looked up through the MIDlet's class, so SlideMidlet.instance must be set first.
		InputStream inputStream = SlideMidlet.instance.getClass().getResourceAsStream("/files");
		return new DataInputStream(inputStream);
	}
	
	/**
	 * Continues from where initialize left resourceStream, skipping images 0 and 1. Each image
	 * waits on busy and raises loadedCount by one.
	 */
	public void run()
	{
		int skip = 0;
		for (int k = 0; k < 2; k++)
		{
			skip += imageOffsets[k + 1] - imageOffsets[k];
		}
		
		try
		{
			resourceStream.skipBytes(skip);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		waitWhileBusy();
		
		GameCanvas.titleIcon = readImage(2, resourceStream);
		busy = false;
		loadedCount++;
		
		waitWhileBusy();
		
		GameCanvas.cursorIcon = readImage(3, resourceStream);
		busy = false;
		loadedCount++;
		
		waitWhileBusy();
		
		GameCanvas.menuBackground = readImage(4, resourceStream);
		busy = false;
		loadedCount++;
		
		waitWhileBusy();
		
		GameCanvas.pieceImage = readImage(5, resourceStream);
		busy = false;
		loadedCount++;
		
		waitWhileBusy();
		
		GameCanvas.arrowImage = readImage(6, resourceStream);
		busy = false;
		loadedCount++;
		
		imageBytes = null;
		// Sized for all slides, entries 7 to imageTotal; each slide is read at its offset relative
		// to entry 7.
		imageBytes = new byte[imageOffsets[imageTotal] - imageOffsets[7]];
		
		int index = 7;
		try
		{
			while (index < slideCount + 7)
			{
				waitWhileBusy();
				
				resourceStream.readFully(imageBytes, imageOffsets[index] - imageOffsets[7], imageOffsets[index + 1] - imageOffsets[index]);
				busy = false;
				loadedCount++;
				index++;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		resourceStream = null;
		
		frameImage = Image.createImage(128, 128);
		frameGraphics = frameImage.getGraphics();
	}
	
	/**
	 * Polls every 20 ms until busy is false.
	 */
	public static final void waitWhileBusy()
	{
		while (busy)
		{
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}

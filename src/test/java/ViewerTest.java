/*
 * Exercises the viewer's menu through Phone key presses: slot 0 goes back a slide, 1 runs the
 * slideshow, 2 goes on, 3 and 4 zoom in and out, 5 opens free view and 6 opens the effect chooser.
 * One MIDlet is opened once before all tests and shared, so each test inherits the slide, zoom and
 * chosen effect left by tests run before it. Results are read from fields of GameCanvas and
 * ImageTransitions and from pixels of the 128 by 128 buffer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 to 10 in one running viewer; each test starts and ends with the menu bar at rest. */
public class ViewerTest
{
	/**
	 * Width and height of the whole picture in view units: 128 pixels of PIXEL each.
	 */
	private static final long FULL = 1 << 23;
	/**
	 * One pixel in view units, 2 to the 16th, so FULL / PIXEL is 128.
	 */
	private static final long PIXEL = 1 << 16;
	// Colours of the arrow columns (down, up, right, left) and of the effect pieces in the resource
	private static final int[] ARROWS = { 0x00A000, 0xA00000, 0x0000A0, 0xA0A000 };
	private static final int[] PIECES = { 0x282828, 0x505050, 0xE63C3C, 0xE69628, 0xE6E63C, 0x3CC83C, 0x3CC8C8, 0x3C64E6, 0xA050E6, 0xE650B4 };
	private static final int POPUP = 13908992;

	@BeforeClass
	public static void openViewer()
	{
		Phone.openViewer();
	}

	private static int screen(int x, int y)
	{
		return Phone.pixel(GameCanvas.buffer, x, y);
	}

	private static int slideColour()
	{
		// imageIndex counts from 1, so slide 1 maps to SLIDES[0].
		return Phone.SLIDES[ImageTransitions.imageIndex - 1];
	}

	@Test
	public void leftAndRightMoveTheCursorOverTheSevenSlotsAndWrap()
	{
		Phone.select(0);
		assertEquals(Phone.CURSOR, screen(GameCanvas.slotX[0] + 12, 114));
		// LEFT from slot 0 wraps to slot 6, and RIGHT from 6 wraps back to 0; the cursor colour is
		// read 12 pixels into a slot on row 114.
		Phone.press(Phone.LEFT);
		Phone.awaitMenu();
		assertEquals(6, GameCanvas.selectedItem);
		assertEquals(Phone.CURSOR, screen(GameCanvas.slotX[6] + 12, 114));
		assertEquals(Phone.MENU, screen(GameCanvas.slotX[0] + 12, 114));
		Phone.press(Phone.RIGHT);
		Phone.awaitMenu();
		assertEquals(0, GameCanvas.selectedItem);
		Phone.press(Phone.RIGHT);
		Phone.awaitMenu();
		assertEquals(1, GameCanvas.selectedItem);
	}

	@Test
	public void previousGoesBackASlideAndFromTheFirstToTheLast()
	{
		// Steps to slide 2 first, so the second Previous must cross from slide 1 to slide 6.
		while (ImageTransitions.imageIndex != 2)
		{
			Phone.run(2);
		}
		Phone.run(0);
		Phone.assertSlide(1);
		Phone.run(0);
		Phone.assertSlide(6);
		Phone.run(0);
		Phone.assertSlide(5);
	}

	@Test
	public void nextGoesOnASlideAndFromTheLastToTheFirst()
	{
		while (ImageTransitions.imageIndex != 5)
		{
			Phone.run(0);
		}
		Phone.run(2);
		Phone.assertSlide(6);
		Phone.run(2);
		Phone.assertSlide(1);
		Phone.run(2);
		Phone.assertSlide(2);
	}

	@Test
	public void everyEffectEndsOnTheWholeNewSlideForwardsAndBackwards()
	{
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Anything printed to standard error during the effects, such as a stack trace, fails the
		// final check; the finally block restores the stream even when an assertion throws first.
		System.setErr(new PrintStream(printed, true));
		try
		{
			for (int effect = 1; effect <= 8; effect++)
			{
				Phone.chooseEffect(effect);
				int slide = ImageTransitions.imageIndex;
				Phone.run(2);
				// The expected next slide wraps: slide 6 gives 6 % 6 + 1 = 1, and slide 3 gives 4.
				Phone.assertSlide(slide % 6 + 1);
				Phone.run(0);
				Phone.assertSlide(slide);
			}
		}
		finally
		{
			System.setErr(err);
		}
		assertEquals("", printed.toString());
	}

	@Test
	public void zoomInAndOutStepByAFifthAboutTheCentre()
	{
		Phone.run(3);
		// Zooming in scales the width and height to 4/5 of FULL and keeps the centre at FULL / 2;
		// the tolerance of 2 covers rounding in the division.
		assertEquals(FULL * 4 / 5, ImageTransitions.viewWidth, 2);
		assertEquals(FULL * 4 / 5, ImageTransitions.viewHeight, 2);
		assertEquals(FULL / 2, ImageTransitions.viewX + ImageTransitions.viewWidth / 2, 2);
		assertEquals(FULL / 2, ImageTransitions.viewY + ImageTransitions.viewHeight / 2, 2);
		Phone.assertSlide(ImageTransitions.imageIndex);
		Phone.run(4);
		// Zooming out grows the width by a fifth of itself, so in then out gives 4/5 × 6/5 = 24/25
		// of FULL rather than FULL; the next zoom out is capped at FULL with viewX back at 0.
		assertEquals(FULL * 24 / 25, ImageTransitions.viewWidth, 2);
		assertEquals(FULL / 2, ImageTransitions.viewX + ImageTransitions.viewWidth / 2, 2);
		Phone.run(4);
		assertEquals(FULL, ImageTransitions.viewWidth);
		assertEquals(0, ImageTransitions.viewX);
	}

	@Test
	public void freeViewShowsTheWaysTheZoomedViewCanMoveAndPansWhileADirectionIsHeld()
	{
		Phone.run(3);
		Phone.run(5);
		// A view zoomed about the centre can move in all four directions, so an arrow shows near
		// each edge: right at (124, 64), down at (64, 124), up at (64, 4) and left at (4, 64).
		Phone.await("the arrows", () -> screen(124, 64) == ARROWS[2]);
		assertEquals(ARROWS[0], screen(64, 124));
		assertEquals(ARROWS[1], screen(64, 4));
		assertEquals(ARROWS[3], screen(4, 64));

		Phone.hold(Phone.RIGHT);
		// Holding RIGHT pans until less than one pixel is left between the view's right edge and
		// the picture's.
		Phone.await("the right edge", () -> FULL - (ImageTransitions.viewX + ImageTransitions.viewWidth) < PIXEL);
		Phone.release(Phone.RIGHT);
		// At the right edge the right arrow gives way to the slide, while the left arrow stays.
		Phone.await("no right arrow", () -> screen(124, 64) == slideColour());
		assertEquals(ARROWS[3], screen(4, 64));
		Phone.assertSlide(ImageTransitions.imageIndex);

		Phone.press(Phone.FIRE);
		Phone.awaitMenu();
		assertEquals(Phone.MENU, screen(2, 120));
		// Two zoom outs take the width from 4/5 back to FULL, undoing the zoom in above.
		Phone.run(4);
		Phone.run(4);
	}

	@Test
	public void effectChooserMovesOverBothRowsAndKeepsOrRestoresTheChoice()
	{
		Phone.chooseEffect(1);
		Phone.run(6);
		// The chooser opens with the choice at 1 after the reset above.
		assertEquals(POPUP, screen(ImageTransitions.panelOffset + 2, 55));
		for (int i = 0; i < 3; i++)
		{
			Phone.press(Phone.RIGHT);
		}
		assertEquals(4, ImageTransitions.variant);
		Phone.press(Phone.UP);
		assertEquals(4, ImageTransitions.variant);
		// The choices form a 4 by 2 grid, with 1 to 4 above 5 to 8. DOWN adds 4 and UP subtracts
		// 4, and a move off an edge leaves the choice as it is, as 4 with UP and 8 with RIGHT
		// show.
		Phone.press(Phone.DOWN);
		assertEquals(8, ImageTransitions.variant);
		Phone.press(Phone.RIGHT);
		assertEquals(8, ImageTransitions.variant);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.DOWN);
		assertEquals(7, ImageTransitions.variant);
		Phone.press(Phone.UP);
		assertEquals(3, ImageTransitions.variant);
		Phone.press(Phone.FIRE);
		Phone.awaitMenu();
		assertEquals(3, ImageTransitions.variant);
		// The menu slot shows the kept choice: variant 3 is drawn in PIECES[4] and variant 7,
		// below, in PIECES[8].
		assertEquals(PIECES[4], screen(GameCanvas.slotX[6] + 6, 120));

		Phone.run(6);
		Phone.press(Phone.LEFT);
		// SOFT_RIGHT closes the chooser and restores the kept 3, though LEFT had moved the choice
		// to 2.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitMenu();
		assertEquals(3, ImageTransitions.variant);

		Phone.run(6);
		Phone.press(Phone.DOWN);
		// SOFT_LEFT keeps the moved choice as FIRE does: DOWN from 3 gives 7.
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitMenu();
		assertEquals(7, ImageTransitions.variant);
		assertEquals(PIECES[8], screen(GameCanvas.slotX[6] + 6, 120));
	}

	@Test
	public void slideshowBringsASlideEveryFourSecondsUntilAKeyStopsIt()
	{
		int slide = ImageTransitions.imageIndex;
		long start = System.currentTimeMillis();
		Phone.run(1);
		// Starting the slideshow hides the menu bar at once.
		assertTrue(screen(2, 120) != Phone.MENU);
		Phone.await("a new slide", () -> ImageTransitions.imageIndex != slide);
		// The first new slide must come no sooner than four seconds after the slot was run.
		assertTrue(System.currentTimeMillis() - start >= 4000);
		Phone.awaitMenu();
		Phone.assertSlide(slide % 6 + 1);

		Phone.press(Phone.FIRE);
		Phone.awaitMenu();
		assertEquals(0, GameCanvas.slideshowStage);
		assertEquals(Phone.MENU, screen(2, 120));
	}

	@Test
	public void leftSoftKeySlidesTheMenuBarOutAndBackIn()
	{
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitMenu();
		assertEquals(slideColour(), screen(2, 120));
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitMenu();
		assertEquals(Phone.MENU, screen(2, 120));
	}

	@Test
	public void zoomStopsAtItsLimitsAndKeepsAPannedViewInsideThePicture()
	{
		long width;
		do
		{
			width = ImageTransitions.viewWidth;
			Phone.run(3);
		}
		while (ImageTransitions.viewWidth != width);
		// Zooming in repeats until the width stops changing. At that limit, 20/128 of the width is
		// still at least 4 pixels, but one more step of 4/5 would fall below it, so the width lies
		// between 25.6 and 32 pixels.
		assertTrue(width * 20 / 128 >= 4 * PIXEL);
		assertTrue(width * 4 / 5 * 20 / 128 < 4 * PIXEL);

		Phone.run(5);
		Phone.hold(Phone.RIGHT);
		Phone.await("the right edge", () -> FULL - (ImageTransitions.viewX + ImageTransitions.viewWidth) < PIXEL);
		Phone.release(Phone.RIGHT);
		Phone.hold(Phone.DOWN);
		Phone.await("the bottom edge", () -> FULL - (ImageTransitions.viewY + ImageTransitions.viewHeight) < 2 * PIXEL);
		Phone.release(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.awaitMenu();

		while (ImageTransitions.viewWidth < FULL)
		{
			Phone.run(4);
			// After each zoom-out step the panned view must stay inside 0 to FULL on both axes.
			assertTrue(ImageTransitions.viewX >= 0 && ImageTransitions.viewX + ImageTransitions.viewWidth <= FULL);
			assertTrue(ImageTransitions.viewY >= 0 && ImageTransitions.viewY + ImageTransitions.viewHeight <= FULL);
		}
		assertEquals(FULL, ImageTransitions.viewHeight);
		// Both offsets are at least 0, so a sum of 0 means the full view sits at the origin.
		assertEquals(0, ImageTransitions.viewX + ImageTransitions.viewY);
	}

	@Test
	public void freeViewOfTheWholePictureShowsNoArrowsAndDoesNotPan()
	{
		Phone.run(5);
		for (int key : new int[] { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT })
		{
			Phone.hold(key);
			// Each direction is held for 50 ms, long enough for a pan to move, yet the
			// whole-picture view must stay at the origin.
			Phone.pause(50);
			Phone.release(key);
		}
		assertEquals(0, ImageTransitions.viewX + ImageTransitions.viewY);
		assertEquals(FULL, ImageTransitions.viewWidth);
		assertEquals(slideColour(), screen(124, 64));
		assertEquals(slideColour(), screen(64, 4));
		Phone.press(Phone.FIRE);
		Phone.awaitMenu();
	}

	@Test
	public void effectsMapToTheirStripFramesAndStripesStartOnACircle()
	{
		for (int effect = 0; effect <= 8; effect++)
		{
			// Effects 0 and 1 both map to frame 2, and each other effect up to 8 maps to its
			// number plus one; 9 falls outside and gives 0.
			assertEquals(Math.max(2, effect + 1), GameCanvas.findIndex(effect));
		}
		assertEquals(0, GameCanvas.findIndex(9));
		assertEquals(0, GameCanvas.sqrt(0));
		for (int i = 0; i < 10; i++)
		{
			// The values 4900 - 49·i² are y² for x = 7i on a circle of radius 70; for example, i =
			// 6 gives 3136, whose root 56 must be matched within 1.
			assertEquals(Math.sqrt(4900 - 49 * i * i), GameCanvas.sqrt(4900 - 49 * i * i), 1);
		}
	}
}

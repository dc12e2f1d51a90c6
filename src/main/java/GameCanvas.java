/*
 * Drives a 128×128 picture viewer on a MIDP canvas. A background thread repaints without pause,
 * and each paint renders one frame into an off-screen buffer through renderFrame. renderFrame
 * steps through a phase machine: show the first picture, build the menu bar, wait 2.5 s, start the
 * ImageTransitions loader thread, show a progress bar, then wait for a key before entering
 * interactive phase 6. In phase 6 each frame advances the slideshow or free-view stages, runs the
 * transition, updates the sliding menu bar, and redraws the canvas picture, direction arrows, menu
 * bar and effect popup as the dirty flags require. Key handlers only change static state, which is
 * shared with ImageTransitions, and renderFrame acts on it in the next frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static int lastKeyCode;
    // Off-screen buffer that every frame is drawn into
    public static Image buffer = Image.createImage(128, 128);
    /**
     * Helper methods leave narrow clips on this context, so paint resets the clip before every
     * frame.
     */
    public static Graphics bufferGraphics = buffer.getGraphics();
    /**
     * phase runs 1 to 6. A nonzero nextPhase is applied at the start of the next renderFrame, and
     * that frame does nothing else.
     */
    public static byte phase = 1;
    public static byte nextPhase = 0;
    // X positions of the menu bar slots
    public static final short[] slotX = new short[]{15, 29, 43, 57, 71, 85, 99};
    /**
     * While set, the canvas is redrawn every frame even if dirty is clear, so a held free-view
     * direction keeps animating.
     */
    public static boolean moving = false;
    public static Image menuBackground;
    public static Image cursorIcon;
    public static Image titleIcon;
    public static Image pieceImage;
    public static Image arrowImage;
    private static Image menuBar;
    private static Image popupImage;
    private static Graphics menuGraphics;
    /**
     * Index into slotX, kept in 0..6 by wrapping in keyPressed.
     */
    public static byte selectedItem = 1;
    public static boolean cursorIdle = true;
    /**
     * dirty asks for a canvas redraw, and menuDirty asks for the menu bar to be rebuilt and
     * redrawn. Both are cleared together after the bar is drawn. Cursor moves are ignored while
     * dirty is set.
     */
    public static boolean dirty = true;
    public static boolean menuDirty = true;
    public static GameCanvas instance;
    /**
     * Slide direction of the menu bar: 1 moves it down out of view, -1 moves it back up, 0 stops
     * it. menuY is 112 when the bar is fully shown.
     */
    private static byte slideSpeed = 0;
    private static short menuY = 112;
    /**
     * Stage 0 is idle, 1 starts the slideshow, 2 waits for the menu to slide away, 3 runs it, 4
     * stops it. freeViewStage uses the same numbering.
     */
    public static byte slideshowStage = 0;
    private static long stageStartTime;
    private static long phaseStartTime;
    private static boolean cancelRequested = false;
    private static byte freeViewStage = 0;
    /**
     * Held free-view direction: -2 up, -1 left, 1 right, 2 down, 0 none.
     */
    private static byte pendingDirection;
    private static boolean popupOpen;
    private static byte savedVariant;

    /**
     * instance is set before the thread starts because toGameAction calls through it. Image 0 is
     * loaded first so that phase 1 has a picture to draw.
     */
    public GameCanvas() {
        instance = this;
        ImageTransitions.initialize();
        ImageTransitions.currentImage = ImageTransitions.loadImage(0);
        new Thread(this).start();
    }

    /**
     * The buffer goes at (1,1) inside a one-pixel black frame. drawRect with size 129 outlines
     * pixels 0 through 129 around it.
     */
    public void paint(Graphics graphics) {
        resetClip(bufferGraphics);
        renderFrame(bufferGraphics);
        graphics.setColor(0);
        graphics.drawRect(0, 0, 129, 129);

        graphics.drawImage(buffer, 1, 1, 0);
    }

    public void renderFrame(Graphics graphics) {
        try {
            if (nextPhase > 0) {
                // Entering phase 6 advances to the next picture and paints it into the canvas
                // image, so the first interactive frame already has content.
                if (nextPhase == 6) {
                    dirty = true;
                    ImageTransitions.advanceImage(true);
                    ImageTransitions.canvasGraphics.drawImage(ImageTransitions.currentImage, 0, 0, 0);
                }

                phase = nextPhase;
                nextPhase = 0;
            } else if (phase == 1) {
                graphics.drawImage(ImageTransitions.currentImage, 0, 0, 0);
                // The time stamp starts the 2500 ms wait checked in phase 3.
                phaseStartTime = System.currentTimeMillis();
                nextPhase = 2;
            } else if (phase == 2) {
                menuBar = Image.createImage(128, 16);
                menuGraphics = menuBar.getGraphics();
                nextPhase = 3;
            } else if (phase == 3) {
                if (System.currentTimeMillis() - phaseStartTime > 2500L) {
                    ImageTransitions.currentImage = ImageTransitions.loadImage(1);
                    graphics.drawImage(ImageTransitions.currentImage, 0, 0, 0);
                    (new Thread(ImageTransitions.instance)).start();
                    nextPhase = 4;
                }
            } else if (phase == 4) {
                // Loading progress bar
                graphics.setColor(255);
                // Bar width is 128·loadedCount/(imageTotal−3) in integer math. With imageTotal 13
                // and loadedCount 5 it is 64 px. Wider values are cut off by the 128 px clip.
                graphics.fillRect(0, 124, 128 * ImageTransitions.loadedCount / (ImageTransitions.imageTotal - 3), 4);
                ImageTransitions.busy = false;
                // The phase ends at imageTotal−2 loaded images, one step past a full bar.
                if (ImageTransitions.loadedCount >= ImageTransitions.imageTotal - 2) {
                    nextPhase = 5;
                }
            } else if (phase == 5) {
                // The picture is redrawn each frame until keyPressed sets nextPhase to 6.
                graphics.drawImage(ImageTransitions.currentImage, 0, 0, 0);
            } else if (phase == 6) {
                if (slideshowStage > 0) {
                    updateSlideshow();
                } else if (freeViewStage > 0) {
                    updateFreeView();
                }

                // No transition step runs in a frame where the menu bar is being rebuilt.
                if (!menuDirty) {
                    ImageTransitions.runTransition();
                }

                // While a slideshow or free view is in its running stage, the menu bar is neither
                // rebuilt nor slid.
                if (slideshowStage != 3 && freeViewStage != 3) {
                    updateMenu();
                }

                // This reads as (!popupOpen && dirty) || moving. With the popup open, the canvas
                // is redrawn only while a direction is held.
                if (!popupOpen && dirty || moving) {
                    graphics.drawImage(ImageTransitions.canvasImage, 0, 0, 0);
                    // The view rectangle is stored in 16.16 fixed point, so shifting by 16 gives
                    // whole pixels. One is added to the width and height.
                    int viewX = (int)(ImageTransitions.viewX >> 16);
                    int viewY = (int)(ImageTransitions.viewY >> 16);
                    int viewWidth = (int)(1L + (ImageTransitions.viewWidth >> 16));
                    int viewHeight = (int)(1L + (ImageTransitions.viewHeight >> 16));
                    if (freeViewStage == 3) {
                        // Each pending direction maps to the arrow frame index used for that side:
                        // up 1, down 0, left 3, right 2. drawDirectionArrow then shows that arrow
                        // in its highlighted frame.
                        int highlighted = -1;
                        if (pendingDirection != 0) {
                            if (pendingDirection == -2) {
                                highlighted = 1;
                            } else if (pendingDirection == 2) {
                                highlighted = 0;
                            } else if (pendingDirection == -1) {
                                highlighted = 3;
                            } else if (pendingDirection == 1) {
                                highlighted = 2;
                            }

                            moving = true;
                        } else {
                            moving = false;
                        }

                        // An arrow appears only on a side the view can still move toward. For
                        // example, viewY 100 with a stored height of 26 gives 100+27+1 = 128,
                        // which is not below 128, so no down arrow is shown.
                        boolean showUp = viewY > 0;
                        boolean showLeft = viewX > 0;
                        boolean showDown = viewY + viewHeight + 1 < 128;
                        boolean showRight = viewX + viewWidth + 1 < 128;
                        if (showUp) {
                            drawDirectionArrow(graphics, 1, highlighted, 60, 0);
                        }

                        if (showDown) {
                            drawDirectionArrow(graphics, 0, highlighted, 60, 120);
                        }

                        if (showLeft) {
                            drawDirectionArrow(graphics, 3, highlighted, 0, 60);
                        }

                        if (showRight) {
                            drawDirectionArrow(graphics, 2, highlighted, 120, 60);
                        }
                    }

                    // Redrawing the canvas paints over the menu bar, so the bar must be drawn
                    // again in this frame.
                    menuDirty = true;
                }

                if (menuDirty) {
                    drawMenuBar(graphics);
                    menuDirty = false;
                    dirty = false;
                }

                if (popupOpen) {
                    drawPopup(graphics);
                }

                // The clip is restored before the black line is drawn across row 127.
                resetClip(graphics);
                graphics.setColor(0);
                graphics.drawLine(0, 127, 128, 127);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When menuDirty is set, this rebuilds the menu bar image: background, cursor frame clipped to
     * the selected slot, title icon, and chosen effect icon. It then advances the slide. It uses
     * menuBar's graphics, which exist only after phase 2.
     */
    public static final void updateMenu() {
        if (menuDirty) {
            try {
                resetClip(menuGraphics);
                menuGraphics.drawImage(menuBackground, 0, 0, 0);
                // cursorIcon holds two 14 px frames. The clip shows one slot, and shifting left by
                // 14 selects the second frame while cursorIdle is set.
                int cursorX = cursorIdle ? slotX[selectedItem] - 14 : slotX[selectedItem];
                menuGraphics.setClip(slotX[selectedItem], 1, 14, 14);
                menuGraphics.drawImage(cursorIcon, cursorX, 1, 0);
                resetClip(menuGraphics);
                menuGraphics.drawImage(titleIcon, 19, 3, 0);
                drawChosenEffect(menuGraphics);
                resetClip(menuGraphics);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (slideSpeed != 0) {
            // The bar moves 2 px per frame. Sliding out from 112, it stops once past 128, which is
            // 130 after nine frames. Sliding in, it clamps at 112.
            menuY += 2 * slideSpeed;
            if (slideSpeed > 0 && menuY > 128) {
                slideSpeed = 0;
            }

            if (slideSpeed < 0 && menuY < 112) {
                menuY = 112;
                slideSpeed = 0;
            }

            // Moving the bar uncovers canvas pixels, so the canvas is redrawn.
            dirty = true;
        }

    }

    public static final void drawMenuBar(Graphics graphics) {
        try {
            // Once the bar is below 128, nothing is drawn.
            if (menuY < 128) {
                graphics.drawImage(menuBar, 0, menuY, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        // Any key in phase 5 enters the interactive phase.
        if (phase == 5) {
            nextPhase = 6;
        } else if (phase == 6) {
            if (slideshowStage == 3) {
                // While a transition runs, any key only flags the slideshow for cancelling.
                // Otherwise it stops it at once. Either way the key does nothing else.
                if (ImageTransitions.state >= 0) {
                    cancelRequested = true;
                } else {
                    menuDirty = true;
                    slideshowStage = 4;
                }

                return;
            }

            // Keys are dropped while a transition state is active, the menu is sliding, or the
            // slideshow is in stage 2 or 5.
            if (ImageTransitions.state >= 0 || slideSpeed != 0 || slideshowStage == 2 || slideshowStage == 5) {
                return;
            }

            int action = toGameAction(keyCode);
            if (freeViewStage == 3) {
                // Only one direction is taken at a time. keyReleased clears it, and updateFreeView
                // repeats it every frame while it is held.
                if (pendingDirection == 0) {
                    switch(action) {
                    case UP:
                        pendingDirection = -2;
                        return;
                    case LEFT:
                        pendingDirection = -1;
                        return;
                    case RIGHT:
                        pendingDirection = 1;
                        return;
                    case DOWN:
                        pendingDirection = 2;
                        return;
                    case FIRE:
                    case 200:
                    case 201:
                        freeViewStage = 4;
                        cursorIdle = true;
                        menuDirty = true;
                        return;
                    }
                }
            } else if (popupOpen) {
                switch(action) {
                case UP:
                    // The popup is a grid of 1-based variants in two rows. UP and DOWN move by a
                    // whole row only when that stays within 1..effectCount. LEFT and RIGHT step by
                    // one, clamped to that range.
                    if (ImageTransitions.variant > ImageTransitions.groupSizes[0]) {
                        ImageTransitions.variant -= ImageTransitions.groupSizes[0];
                        if (ImageTransitions.variant < 1) {
                            ImageTransitions.variant = 1;
                        }
                    }
                    break;
                case LEFT:
                    --ImageTransitions.variant;
                    if (ImageTransitions.variant < 1) {
                        ImageTransitions.variant = 1;
                    }
                    break;
                case RIGHT:
                    ++ImageTransitions.variant;
                    if (ImageTransitions.variant > ImageTransitions.effectCount) {
                        ImageTransitions.variant = ImageTransitions.effectCount;
                    }
                    break;
                case DOWN:
                    // A downward move applies only if a whole row fits. With groupSizes[0] = 5 and
                    // effectCount = 8, variant 3 becomes 8, but variant 4 stays.
                    if (ImageTransitions.variant <= ImageTransitions.effectCount - ImageTransitions.groupSizes[0]) {
                        ImageTransitions.variant += ImageTransitions.groupSizes[0];
                        if (ImageTransitions.variant > ImageTransitions.effectCount) {
                            ImageTransitions.variant = ImageTransitions.effectCount;
                        }
                    }
                    break;
                case FIRE:
                case 200:
                case 201:
                    popupOpen = false;
                    cursorIdle = true;
                    menuDirty = true;
                    dirty = true;
                    // Cancel restores the variant chosen before the popup opened
                    if (action == 201) {
                        ImageTransitions.variant = savedVariant;
                    }

                    popupImage = null;
                }
            } else {
                // Soft key -1 hides the menu bar if it rests at 112, and otherwise slides it back
                // in. Soft key -4 exits the MIDlet.
                if (keyCode == -1) {
                    if (menuY == 112) {
                        slideSpeed = 1;
                    } else {
                        slideSpeed = -1;
                    }

                    return;
                }

                if (keyCode == -4) {
                    SlideMidlet.instance.notifyDestroyed();
                    return;
                }

                switch(action) {
                case LEFT:
                    if (!dirty) {
                        cursorIdle = true;
                        // The cursor wraps: left from slot 0 goes to 6, and right from 6 goes to
                        // 0.
                        --selectedItem;
                        if (selectedItem < 0) {
                            selectedItem = 6;
                        }

                        menuDirty = true;
                    }
                    break;
                case RIGHT:
                    if (!dirty) {
                        cursorIdle = true;
                        ++selectedItem;
                        if (selectedItem >= 7) {
                            selectedItem = 0;
                        }

                        menuDirty = true;
                    }
                    break;
                case FIRE:
                    // FIRE acts on the selected slot. Slot 1 starts the slideshow, slots 2 to 4
                    // start that transition state directly, slot 5 enters free view, and slot 6
                    // opens the effect popup. Slot 0 only marks the menu for a rebuild.
                    if (selectedItem == 1) {
                        slideshowStage = 1;
                        cancelRequested = false;
                        cursorIdle = false;
                        slideSpeed = 1;
                    } else if (selectedItem <= 4) {
                        ImageTransitions.state = selectedItem;
                        cursorIdle = false;
                    } else if (selectedItem == 5) {
                        freeViewStage = 1;
                        cancelRequested = false;
                        cursorIdle = false;
                        slideSpeed = 1;
                    } else if (selectedItem == 6) {
                        buildPopup();
                        popupOpen = true;
                        cursorIdle = false;
                        // The current variant is kept so a cancel from the popup can restore it.
                        savedVariant = ImageTransitions.variant;
                    }

                    menuDirty = true;
                }
            }

        }
    }

    public void keyReleased(int keyCode) {
        if (freeViewStage == 3) {
            // Releasing any key clears the held direction, so free-view movement stops.
            pendingDirection = 0;
        }

    }

    public static final void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Marks the menu bar for a rebuild with the idle cursor frame.
     */
    public static final void requestRedraw() {
        menuDirty = true;
        cursorIdle = true;
    }

    /**
     * Stage 1 slides the menu away and stamps the time. Stage 2 waits for the slide to finish.
     * Stage 3 sets transition state 1 every 4000 ms and moves to stage 4 once a cancel is flagged.
     * Stage 4 slides the menu back and returns to idle.
     */
    public static final void updateSlideshow() {
        if (slideshowStage == 1) {
            slideSpeed = 1;
            slideshowStage = 2;
            stageStartTime = System.currentTimeMillis();
        } else if (slideshowStage == 2 && slideSpeed == 0) {
            slideshowStage = 3;
        } else if (slideshowStage == 3) {
            if (System.currentTimeMillis() - stageStartTime >= 4000L) {
                ImageTransitions.state = 1;
                stageStartTime = System.currentTimeMillis();
            }

            if (cancelRequested) {
                menuDirty = true;
                slideshowStage = 4;
            }
        } else if (slideshowStage == 4) {
            slideSpeed = -1;
            slideshowStage = 0;
        }

    }

    /**
     * Free-view sequence, the same shape as updateSlideshow. In 3 the held direction starts a slide
     * transition on every frame.
     */
    public static final void updateFreeView() {
        if (freeViewStage == 1) {
            slideSpeed = 1;
            freeViewStage = 2;
        } else if (freeViewStage == 2 && slideSpeed == 0) {
            freeViewStage = 3;
            dirty = true;
        } else if (freeViewStage == 3) {
            if (pendingDirection != 0) {
                // The slide starts again every frame for as long as the direction is held.
                ImageTransitions.startSlideTransition(pendingDirection);
            }

            if (cancelRequested) {
                menuDirty = true;
                freeViewStage = 4;
            }
        } else if (freeViewStage == 4) {
            slideSpeed = -1;
            freeViewStage = 0;
            // Leaving free view also resets the slideshow stage to idle.
            slideshowStage = 0;
        }

    }

    public static final void buildPopup() {
        // The panel image is one pixel wider than its rounded box. It is filled with the canvas
        // area under the popup, at (panelOffset, 37), so the corners blend into the picture.
        popupImage = Image.createImage(ImageTransitions.panelWidth + 1, 38);
        Graphics graphics = popupImage.getGraphics();
        graphics.drawImage(ImageTransitions.canvasImage, -ImageTransitions.panelOffset, -37, 0);
        graphics.setColor(13908992);
        graphics.fillRoundRect(0, 0, ImageTransitions.panelWidth - 1, 36, 10, 10);
        graphics.setColor(9644288);
        graphics.drawRoundRect(0, 0, ImageTransitions.panelWidth - 1, 36, 10, 10);
        graphics.setColor(16777215);

        for(int row = 0; row < 2; ++row) {
            byte count = ImageTransitions.groupSizes[row];
            // Each row is centered by half the width of its missing icons. With groupSize 5 and a
            // row of 3, the offset is (2·14)>>1 = 14 px. Icons sit 17 px apart, and effect numbers
            // run on from row to row starting at 1.
            int offset = (ImageTransitions.groupSize - count) * 14 >> 1;

            for(int column = 0; column < count; ++column) {
                drawEffectIcon(graphics, column + ImageTransitions.groupSize * row + 1, 3 + 17 * column + offset, 3 + row * 17);
            }
        }

    }

    /**
     * Finds the selected variant's cell with the same layout as buildPopup. It draws the cursor's
     * second frame clipped to that cell, then draws the icon on top. With groupSize 5, variant 7
     * gives column 1 and row 1.
     */
    public static final void drawPopup(Graphics graphics) {
        resetClip(graphics);
        graphics.drawImage(popupImage, ImageTransitions.panelOffset, 37, 0);
        graphics.setColor(16777215);
        int column = (ImageTransitions.variant - 1) % ImageTransitions.groupSize;
        int row = (ImageTransitions.variant - 1) / ImageTransitions.groupSize;
        byte count = ImageTransitions.groupSizes[row];
        int offset = (ImageTransitions.groupSize - count) * 14 >> 1;
        int x = ImageTransitions.panelOffset + 3 + 17 * column + offset;
        int y = 40 + row * 17;
        graphics.setClip(x, y, 14, 14);
        graphics.drawImage(cursorIcon, x - 14, y, 0);
        drawEffectIcon(graphics, column + ImageTransitions.groupSize * row + 1, x, y);
    }

    // Integer square root by a fixed number of Newton iterations
    public static int sqrt(int value) {
        // Starting from (value+1)/2, a zero estimate returns early so the loop never divides by
        // zero. For value 10 the steps are 5, then 3, then 3.
        int estimate = value + 1 >> 1;
        if (estimate == 0) {
            return 0;
        }

        for(int i = 0; i < 8; ++i) {
            estimate = estimate + value / estimate >> 1;
        }

        return estimate;
    }

    // Index of the n-th set slot flag (1-based), or 0 if there is none
    public static final byte findIndex(int n) {
        int found = 0;
        byte index = 0;

        for(int i = 0; i < ImageTransitions.slotCount; ++i) {
            if (ImageTransitions.slotFlags[i] && ++found >= n) {
                index = (byte)i;
                break;
            }
        }

        return index;
    }

    // Soft keys -1 and -4 map to the pseudo actions 200 and 201
    public static final int toGameAction(int keyCode) {
        if (keyCode == -1) {
            return 200;
        } else {
            return keyCode == -4 ? 201 : instance.getGameAction(keyCode);
        }
    }

    /**
     * pieceImage is a strip of 10 px icons. Clipping a 10×10 window and shifting the strip left by
     * 10·index shows one icon. Index 3 shifts it by 30 px.
     */
    public static final void drawEffectIcon(Graphics graphics, int number, int x, int y) {
        byte index = findIndex(number);
        graphics.setClip(x + 2, y + 2, 10, 10);
        graphics.drawImage(pieceImage, x - 10 * index + 2, y + 2, 0);
    }

    public static final void drawChosenEffect(Graphics graphics) {
        // The chosen variant's icon is drawn in the last menu slot, at x = 99.
        drawEffectIcon(graphics, ImageTransitions.variant, slotX[slotX.length - 1], 1);
    }

    public static final void drawDirectionArrow(Graphics graphics, int direction, int highlighted, int x, int y) {
        // arrowImage holds 8 px frames, one per direction across, with the highlighted frames in a
        // row 8 px lower.
        int frameY = highlighted == direction ? 8 : 0;
        graphics.setClip(x, y, 8, 8);
        graphics.drawImage(arrowImage, x - 8 * direction, y - frameY, 0);
    }

    /**
     * serviceRepaints blocks until paint returns, so each pass renders exactly one frame, with no
     * delay between frames.
     */
    public void run() {
        while(true) {
            repaint();
            serviceRepaints();
        }
    }

    protected void showNotify() {
        super.showNotify();
        // Whenever the canvas is shown again, the canvas and menu bar are fully redrawn.
        dirty = true;
        menuDirty = true;
    }

    protected void hideNotify() {
        super.hideNotify();
    }
}

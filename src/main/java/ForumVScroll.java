/*
 * Draws a vertical scroll bar with an arrow box at each end and a proportional thumb between them,
 * and turns mouse presses and drags into a new percentage position. The size and pos fields are
 * percentages; paint turns them into pixel geometry (y1, thumbHeight, freeHeight), which the mouse
 * handlers then read and move. recalc turns the moved y1 back into pos. A paint must therefore
 * come before clicks have a valid geometry to act on. After each change, the owning Forum updates
 * this bar and repaints its message view or its tree view, chosen by the isMsg flag.
 */
import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

// -----------------------------------------------------------------------------
// Vertical Scroll Bar
// -----------------------------------------------------------------------------
public final class ForumVScroll extends Canvas implements ImageObserver {

// Drawing variables.
//

    public  Image       imgOffScreen;
    private Graphics    gOffScreen;
    /**
     * Canvas size that the offscreen image was built for; update rebuilds the buffer when the
     * current size differs.
     */
    private int         wOld, hOld;
    /**
     * Percentage of the content that is visible; at 100 or more no thumb is drawn and clicks are
     * ignored.
     */
    public  double      size;
    /**
     * Thumb offset as a percentage (0 to 100) of the free track above it.
     */
    public  double      pos;
    /**
     * Percentage of the free track that one arrow click moves the thumb.
     */
    public  double      arrowInc;
    /**
     * Top pixel of the thumb, set by paint and then moved directly by the mouse handlers.
     */
    public  int         y1;
    private int         trackHeight;
    private int         thumbHeight;
    /**
     * Track pixels not covered by the thumb; pos maps onto this range.
     */
    private int         freeHeight;
    private int         dragStartY;
    /**
     * Positive only while a thumb drag is in progress; mouseDrag ignores motion otherwise.
     */
    private int         dragStartMouseY;
    private int[]       polyx = new int[3];
    private int[]       polyy = new int[3];
    private boolean     fIsMsg;
    private Forum       Applet;

    /**
     * Draws a bevel: colLine1 on the outer bottom and right edges, colLine2 on the outer top and
     * left, and the two shades one pixel inside.
     */
    private void paintRect(Graphics g, int x, int y, int w, int h) {

        g.setColor(Applet.colLine1);
        g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
        g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);

        g.setColor(Applet.colLine2);
        g.drawLine(x, y, x, y + h - 1);
        g.drawLine(x, y, x + w - 2, y);

        g.setColor(Applet.colShade1);
        g.drawLine(x + 2, y + h - 2, x + w - 2, y + h - 2);
        g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);

        g.setColor(Applet.colShade2);
        g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
        g.drawLine(x + 1, y + 1, x + w - 3, y + 1);

    }

    public ForumVScroll(Forum forum, double newSize, double newPos, double newArrowInc, boolean isMsg) {
        this.Applet = forum;
        this.size = newSize;
        this.pos = newPos;
        this.arrowInc = newArrowInc;
        this.fIsMsg = isMsg;
        this.dragStartMouseY = 0;
    }

    // ------------------------------------------
    // Does the actual painting/drawing.
    // ------------------------------------------
    public void paint(Graphics g) {

        int w = size().width;
        int h = size().height;
        g.setColor(Applet.colBgScroll);
        g.fillRect(0, 0, w, h);

        g.setColor(Applet.colFgScroll);
        g.fillRect(0, 0, w, w);
        g.fillRect(0, h - w, w, w);

        // Paint up arrow at the top.
        //
        paintRect(g, 0, 0, w, w);
        g.setColor(Applet.colArrow);
        polyx[0] = 4;
        // Triangle inset 4 px from each side; for w=16 the base sits at y=10 from x=4 to 12, and
        // the tip is at (8, 6).
        polyy[0] = w / 2 + (w - 8) / 4;
        polyx[1] = w - 4;
        polyy[1] = polyy[0];
        polyx[2] = 4 + (w - 8) / 2;
        polyy[2] = w / 2 - (w - 8) / 4;
        g.fillPolygon(polyx, polyy, 3);

        // Paint down arrow at the bottom.
        //
        paintRect(g, 0, h - w, w, w);
        g.setColor(Applet.colArrow);
        polyx[0] = 4;
        polyy[0] = h - w + w / 2 - (w - 8) / 4;
        polyx[1] = w - 4;
        polyy[1] = polyy[0];
        polyx[2] = 4 + (w - 8) / 2;
        polyy[2] = h - w + w / 2 + (w - 8) / 4;
        g.fillPolygon(polyx, polyy, 3);

        // Paint the middle drag bar.
        //
        trackHeight = h - 2 * w;
        // Example: h=200 and w=16 give a track of 168; size 25 gives a thumb of 42 and free space
        // of 126; pos 50 gives y1 = 16 + 63 = 79.
        thumbHeight = (int)(trackHeight * size / 100.0);
        freeHeight = trackHeight - thumbHeight;
        y1 = w + (int)(freeHeight * pos / 100.0);
        if (size < 100.0) {
            g.setColor(Applet.colFgScroll);
            g.fillRect(0, y1, w, thumbHeight);
            paintRect(g, 0, y1, w, thumbHeight);
        }

    }

    // ------------------------------------------
    // Just repaint, with new values in place.
    // ------------------------------------------
    public void setValues(double newSize, double newPos, double newArrowInc) {
        this.size = newSize;
        this.pos = newPos;
        this.arrowInc = newArrowInc;
        // Only the fields change here; the pixel geometry is recomputed on the next paint.
        Applet.ForumUpdate(this);
    }

    // ------------------------------------------
    // Uses double buffering to update.
    // ------------------------------------------
    public void update(Graphics g) {

        int w = size().width;
        int h = size().height;
        // The buffer is reused across repaints and rebuilt only when it is missing or the canvas
        // has been resized.
        if (imgOffScreen == null || w != wOld || h != hOld)  {
            imgOffScreen = Applet.ForumCreateImage(w, h);
            gOffScreen = imgOffScreen.getGraphics();
            hOld = h;
            wOld = w;
        }

        // paint all of the stuff for the scroll bar into the offscreen image
        paint(gOffScreen);

        // draw the accumulated buffers onto the screen
        Applet.ForumDrawImage(g, imgOffScreen, 0, 0, this);

    }

    // ---------------------------------------------------
    // If mouse is clicked on arrows or track, adjust this object;
    // if mouse is clicked on thumb, drag it.
    //
    // Flags are:
    //     dragStartMouseY = zero unless we clicked on the thumb;
    //     non-zero if we are starting a thumb drag.
    // ---------------------------------------------------
    public boolean mouseDown(Event evt, int x, int y) {

        // When everything fits, the thumb is hidden and clicks are swallowed, and no drag may
        // go on from an earlier press.
        if (size >= 100.0) {
            dragStartMouseY = 0;
            return true;
        }

        int     w = size().width;
        int     h = size().height;

        dragStartMouseY = 0;
        // Bounds are strict, so a click exactly on a boundary pixel matches no branch and changes
        // nothing.
        if (y > y1 && y < y1 + thumbHeight) {
            dragStartY = y1;
            dragStartMouseY = y;
        }
        else if (y < w) {
            // Arrow step in pixels; for example free 126 and arrowInc 10 give 12 px.
            y1 -= (int)(freeHeight * arrowInc / 100.0);
            recalc();
        }
        else if (y > h - w) {
            y1 += (int)(freeHeight * arrowInc / 100.0);
            recalc();
        }
        else if (y > w && y < y1) {
            // A click in the track pages by one thumb height.
            y1 -= thumbHeight;
            recalc();
        }
        else if (y > y1 + thumbHeight && y < h - w) {
            y1 += thumbHeight;
            recalc();
        }

        return true;

    }

    public boolean mouseDrag(Event evt, int x, int y) {
        if (dragStartMouseY <= 0) {
            return true;
        }
        // Moves the thumb by the mouse's travel since the press; a press at 90 with y1 79, dragged
        // to 100, gives y1 = 90.
        y1 = dragStartY + (y - dragStartMouseY);
        recalc();
        return true;
    }

    private void recalc() {

        int     w = size().width;

        // Clamps y1 into the range from w to w + freeHeight before converting it back.
        if (y1 < w) {
            y1 = w;
        }
        if (y1 >= w + freeHeight) {
            y1 = w + freeHeight;
        }
        // Example: y1=79, w=16 and freeHeight=126 give pos = 63 * 100 / 126 = 50.
        pos = (y1 - w) * 100.0 / freeHeight;
        if (pos < 0.0) {
            pos = 0.0;
        }
        if (pos > 100.0) {
            pos = 100.0;
        }
        Applet.ForumUpdate(this);
        // Repaints the content view this bar scrolls, so it reads the new pos.
        if (fIsMsg) {
            Applet.message.repaint();
        } else {
            Applet.tree.repaint();
        }

    }

}

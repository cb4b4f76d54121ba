/*
 * Draws a horizontal scrollbar and handles its mouse input. Its state is kept as percentages: size
 * is the visible share, pos is the thumb position from 0 to 100, and arrowInc is the step for an
 * arrow click. paint turns these into pixel fields (x1, thumbWidth, freeWidth). The mouse handlers
 * move x1 in pixels, and recalc turns x1 back into pos. Clicks rely on the pixel fields from the
 * last paint, so paint must run before input makes sense. After each change, recalc asks Applet to
 * update this bar and repaints the message or tree view.
 */
import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

public final class ForumHScroll extends Canvas implements ImageObserver
{
	/**
	 * Off-screen buffer for update, created again whenever the width or height differs from
	 * wOld/hOld.
	 */
	public Image	imgOffScreen;
	private Graphics gOffScreen;

	private int	wOld;
	private int	hOld;

	/**
	 * At 100 or more, size hides the thumb and mouseDown ignores presses; recalc clamps pos to
	 * 0..100.
	 */
	public double	size;
	public double	pos;
	public double	arrowInc;
	/**
	 * Left pixel edge of the thumb: set from pos in paint, moved by the mouse handlers, and turned
	 * back into pos by recalc.
	 */
	public int		x1;
	private int		trackWidth;
	private int		thumbWidth;
	private int		freeWidth;
	private int		dragStartX;
	private int		dragStartMouseX;

	private int[]	polyx = new int[3];
	private int[]	polyy = new int[3];

	/**
	 * Chooses the view that recalc repaints: message when true, tree when false.
	 */
	private boolean	fIsMsg;

    private Forum Applet;

    /**
     * Draws a two-ring frame: outer ring in colLine1 on the bottom and right and colLine2 on the
     * top and left, then an inner ring one pixel in with colShade1 and colShade2.
     */
    private void paintRect( Graphics g, int x, int y, int w, int h)
	{
		g.setColor( Applet.colLine1 );
		g.drawLine( x+1, y+h-1, x+w-1, y+h-1 );
		g.drawLine( x+w-1, y+1, x+w-1, y+h-1 );

		g.setColor( Applet.colLine2 );
		g.drawLine( x  , y  , x  , y+h-1 );
		g.drawLine( x  , y  , x+w-1, y );

		g.setColor( Applet.colShade1 );
		g.drawLine( x+2, y+h-1-1, x+w-1-1, y+h-1-1 );
		g.drawLine( x+w-1-1, y+2, x+w-1-1, y+h-1-1 );

		g.setColor( Applet.colShade2 );
		g.drawLine( x+1, y+1, x+1, y+h-1-1 );
		g.drawLine( x+1, y+1, x+w-1-1, y+1 );
	}

    public ForumHScroll(Forum Applet, double size, double pos, double arrowInc, boolean fIsMsg )
    {
        super();
        this.Applet   = Applet;
		this.size     = size;
		this.pos      = pos;
		this.arrowInc = arrowInc;
		this.fIsMsg   = fIsMsg;

		dragStartMouseX = 0;
    }

    public void paint( Graphics g )
	{
		int w = size().width;
		int h = size().height;
		// From here w is the width less one height, so the background covers w+h and the right
		// button box starts at w-h.
		w -= h;

		g.setColor( Applet.colBgScroll );
		g.fillRect( 0, 0, w+h, h );

		g.setColor( Applet.colFgScroll );
		g.fillRect( 0, 0, h, h );
		g.fillRect( w-h, 0, h, h );

		paintRect( g, 0, 0, h, h );

		g.setColor( Applet.colArrow );
		// The two base points share x at h/2+(h-8)/4 and the tip is at h/2-(h-8)/4, halfway down;
		// for h 16 that gives base x 10 with y from 4 to 12, and tip (6, 8).
		polyx[0] = h/2+(h-8)/4; polyy[0] = 4;
		polyx[1] = polyx[0];	polyy[1] = h-4;
		polyx[2] = h/2-(h-8)/4;	polyy[2] = 4+(h-8)/2;
		g.fillPolygon( polyx, polyy, 3 );

		paintRect( g, w-h, 0, h, h );

		g.setColor( Applet.colArrow );
		// Mirrors the left triangle inside the box at w-h, so the tip points right.
		polyx[0] = w-h + h/2-(h-8)/4; polyy[0] = 4;
		polyx[1] = polyx[0]; 		polyy[1] = h-4;
		polyx[2] = w-h + h/2+(h-8)/4; polyy[2] = 4+(h-8)/2;
		g.fillPolygon( polyx, polyy, 3 );

		// Track, thumb and free travel in pixels, e.g. width 200, h 16: w 184, trackWidth 152;
		// size 25 gives thumbWidth 38, freeWidth 114; pos 50 gives x1 = 16+57 = 73.
		trackWidth = w-2*h;
		thumbWidth = (int)( trackWidth * size / 100.0 );
		freeWidth = trackWidth - thumbWidth;
		x1  = h + (int)( freeWidth * pos / 100.0 );

		if( size < 100.0 )
		{
			g.setColor( Applet.colFgScroll);
			g.fillRect(  x1, 0, thumbWidth, h );
			paintRect( g, x1, 0, thumbWidth, h );
		}
	}

	/**
	 * Only stores the percentages; the pixel fields are worked out again on the next paint.
	 */
	public void setValues( double size, double pos, double arrowInc)
	{
		this.size     = size;
		this.pos      = pos;
		this.arrowInc = arrowInc;
		Applet.ForumUpdate( this );
	}

	/**
	 * Draws the whole bar into the buffer and copies it out in one step, without clearing first.
	 */
	public void update( Graphics g )
    {
		int w = size().width;
		int h = size().height;

		if((imgOffScreen == null)
		||(w != wOld )
		||(h != hOld ))
		{
			imgOffScreen = Applet.ForumCreateImage(w, h);
			gOffScreen   = imgOffScreen.getGraphics();
			hOld         = h;
			wOld         = w;
		}

		paint( gOffScreen );
		Applet.ForumDrawImage( g, imgOffScreen, 0, 0, this );
    }

    public boolean mouseDown( Event e, int x, int y )
    {
		// When everything fits, no drag may go on from an earlier press.
		if( size >= 100.0 )
		{
			dragStartMouseX = 0;
			return true;
		}

		int w = size().width;
		int h = size().height;
		w -= h;

		// dragStartMouseX stays 0 unless the press lands on the thumb, so mouseDrag moves nothing
		// otherwise.
		dragStartMouseX = 0;
		// The bounds are strict, so a press exactly on a thumb edge falls through to the track
		// tests.
		if( x > x1 && x < x1 + thumbWidth )
		{
			dragStartX = x1;
			dragStartMouseX = x;
		}
		else if( x < h )
		{
			// The arrow step is a share of the free travel: freeWidth 114 with arrowInc 10 moves
			// 11 pixels.
			x1 -= (int)( freeWidth * arrowInc / 100.0 );
			recalc();
		}
		else if( x > w-h && x < w )
		{
			x1 += (int)( freeWidth * arrowInc / 100.0 );
			recalc();
		}
		else if( x > h && x < x1 )
		{
			// A press on the track beside the thumb pages by one thumb width.
			x1 -= thumbWidth;
			recalc();
		}
		else if( x > x1 + thumbWidth && x < w-h )
		{
			x1 += thumbWidth;
			recalc();
		}

		return true;
    }

    public boolean mouseDrag( Event e, int x, int y )
    {
    	// dragStartMouseX <= 0 means the drag did not start on the thumb.
    	if( dragStartMouseX <= 0 ) return true;

		// Measured from the drag start rather than the last event, so no rounding builds up: start
		// x1 73 with the mouse moving from 80 to 95 gives x1 88.
		x1 = dragStartX + (x - dragStartMouseX);
		recalc();
		return true;
    }

    /**
     * Clamps x1 to h..h+freeWidth, then maps it back to a percentage: with h 16, freeWidth 114 and
     * x1 73, pos = 57*100/114 = 50.
     */
    private void recalc()
    {
		int h = size().height;

		if( x1 < h   ) x1 = h;
		if( x1 >= h+freeWidth ) x1 = h+freeWidth;
		pos = (x1-h)*100.0 / freeWidth;
		if( pos < 0.0 ) pos = 0.0;
		if( pos > 100.0 ) pos = 100.0;

		Applet.ForumUpdate( this );

		if( fIsMsg )
			Applet.message.repaint();
		else
			Applet.tree.repaint();
    }
}

/*
 * Draws an icon toolbar and turns clicks on it into forum dialogs or a tree reload. The
 * constructor loads GIFs from images/ under the code base and blocks until they load; the update
 * and delete images load only when fIsAdmin. If any exception occurs, the constructor returns
 * early and the images not yet loaded stay null. paint picks the enabled or disabled images
 * depending on whether the tree has a selected item, and draws a frame and tooltip for the hovered
 * button. mouseMove sets that button in iSelected, and mouseDown uses the same hit boxes to fill
 * Applet.dialog or reload the tree. Both ignore input while the tree or message is loading or a
 * dialog is open.
 */
import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.net.URL;


public final class ForumIconbar extends Canvas implements ImageObserver
{
	private Image		imgOffScreen;
	private Graphics	gOffScreen;

	private int			wOld;
	private int			hOld;

    private Forum Applet;

    public  MediaTracker tracker;

	private Image		imgNew;
	private Image		imgReply;
	private Image		imgReplyDisabled;
	private Image		imgUpdate;
	private Image		imgUpdateDisabled;
	private Image		imgDelete;
	private Image		imgDeleteDisabled;
	private Image		imgReload;

	/**
	 * Hovered button number, 1 to 5, as set by mouseMove, or -1 for none; paint draws the frame
	 * and tooltip only for values above 0.
	 */
	private int			iSelected = -1;

    /**
     * Clears the hover state when the pointer leaves, and repaints only if something was hovered.
     */
    public boolean mouseExit( Event e, int x, int y )
    {
		if( iSelected != -1 )
		{
			iSelected = -1;
			repaint();
		}
		return true;
    }

    public ForumIconbar(Forum Applet)
    {
        super();

        this.Applet = Applet;

  		// Tracker IDs run from 0 to 7, with IDs 3 to 6 registered only for admins.
  		tracker = new MediaTracker( this );
        try
		{
			URL url = new URL( Applet.getCodeBase(), "images/ForumNew.gif");
			imgNew  = Applet.getImage( url );
  			tracker.addImage( imgNew, 0 );

			url   = new URL( Applet.getCodeBase(), "images/ForumReply.gif");
			imgReply  = Applet.getImage( url );
  			tracker.addImage( imgReply, 1 );

			url   = new URL( Applet.getCodeBase(), "images/ForumReplyDisabled.gif");
			imgReplyDisabled  = Applet.getImage( url );
  			tracker.addImage( imgReplyDisabled, 2 );

			if( Applet.fIsAdmin )
			{
				url   = new URL( Applet.getCodeBase(), "images/ForumUpdate.gif");
				imgUpdate  = Applet.getImage( url );
	  			tracker.addImage( imgUpdate, 3 );

				url   = new URL( Applet.getCodeBase(), "images/ForumUpdateDisabled.gif");
				imgUpdateDisabled  = Applet.getImage( url );
	  			tracker.addImage( imgUpdateDisabled, 4 );

				url   = new URL( Applet.getCodeBase(), "images/ForumDelete.gif");
				imgDelete  = Applet.getImage( url );
	  			tracker.addImage( imgDelete, 5 );

				url   = new URL( Applet.getCodeBase(), "images/ForumDeleteDisabled.gif");
				imgDeleteDisabled  = Applet.getImage( url );
	  			tracker.addImage( imgDeleteDisabled, 6 );
			}

			url = new URL( Applet.getCodeBase(), "images/ForumReload.gif");
			imgReload = Applet.getImage( url );
  			tracker.addImage( imgReload, 7 );

			// Blocks until every registered image has finished or failed; an interrupt or a bad
			// URL lands in the catch below.
			tracker.waitForAll();
        }
        catch( Exception e ) {	return; }
    }

    public void paint( Graphics g )
    {
		int w = size().width;
		int h = size().height;

		g.setColor( Applet.colFgIconbar );
		g.fillRect( 0, 0, w, h);

		// Icons sit at fixed x positions 8, 48, 108, 168 and 208 with y 2; the mouse handlers test
		// 24-pixel squares starting at these points.
		Applet.ForumDrawImage( g, imgNew, 8, 2, this );

		// Uses the same selection test that mouseDown applies before acting on this button.
		if( Applet.tree.itemSelected != null )
			Applet.ForumDrawImage( g, imgReply, 48, 2, this );
		else
			Applet.ForumDrawImage( g, imgReplyDisabled, 48, 2, this );

		Applet.ForumDrawImage( g, imgReload, 108, 2, this );

		if( Applet.fIsAdmin )
		{
			if( Applet.tree.itemSelected != null )
			{
				Applet.ForumDrawImage( g, imgUpdate, 168, 2, this );
				Applet.ForumDrawImage( g, imgDelete, 208, 2, this );
			}
			else
			{
				Applet.ForumDrawImage( g, imgUpdateDisabled, 168, 2, this );
				Applet.ForumDrawImage( g, imgDeleteDisabled, 208, 2, this );
			}
		}

		// Frame x is two pixels left of the icon and 28 wide; the tooltip starts at x+24, e.g.
		// reply: frame 46..74, tip box at 68.
		if( iSelected > 0 )
		{
			String s = "";
			int x = 0;
			// Each x is the frame's left edge, two pixels left of its icon; the strings are the
			// tooltip texts.
			switch( iSelected )
			{
			case 1: x = 6;
				s = "\u65b0\u3057\u3044\u30b9\u30ec\u30c3\u30c9\u3092\u4f5c\u6210\u3057\u307e\u3059";
				break;
			case 2: x = 46;
				s = "\u3053\u306e\u30e1\u30c3\u30bb\u30fc\u30b8\u306b\u8fd4\u4fe1\u3057\u307e\u3059";
				break;
			case 3: x = 106;
				s = "\u5168\u3066\u306e\u60c5\u5831\u30c7\u30fc\u30bf\u3092\u30ea\u30ed\u30fc\u30c9\u3057\u307e\u3059";
				break;
			case 4: x = 166;
				s = "\u6587\u66f8\u3092\u4fee\u6b63\u3057\u307e\u3059";
				break;
			case 5: x = 206;
				s = "\u60c5\u5831\u30c7\u30fc\u30bf\u306e\u524a\u9664";
				break;
			}

			g.setColor( Applet.colShade2 );
			g.drawLine( x, 0, x+27, 0 );
			g.drawLine( x, 0, x, h-2 );
			g.setColor( Applet.colShade1 );
			g.drawLine( x+28, 0, x+28, h-1 );
			g.drawLine( x, h-1, x+28, h-1 );

			// The tooltip box is textWidth+6 wide and 13 high; the first fill, offset one pixel
			// right and up, forms a shade behind the outlined box.
			int textWidth = Applet.FMHelp.stringWidth(s);
			x += 24;
			g.setColor( Applet.colShade1 );
			g.fillRoundRect( x-1, 1, textWidth+6, 13, 10, 10 );
			g.setColor( Applet.colHelpBg );
			g.fillRoundRect( x-2, 2, textWidth+6, 13, 10, 10 );
			g.setColor( Applet.colMsg );
			g.drawRoundRect( x-2, 2, textWidth+6, 13, 10, 10 );

			g.setFont( Applet.fontHelp );
			g.drawString( s, x+1, 12 );
		}
    }

    /**
     * Uses the same double-buffer pattern as the scrollbar: the buffer is created again only when
     * the size changes.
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
		// Hover and clicks are ignored while the tree or message is loading or a dialog is open.
		if(!Applet.tree.fLoading
		&& !Applet.message.fLoading
		&& !Applet.fDialogOpen)
		{
			// First button: opens the dialog with no parent, choice 3, empty text and iFunction 1.
			if(x>=8&&x<=32&&y>=2&&y<=26
			&& !Applet.tree.fError && !Applet.message.fError )
			{
				Applet.dialog.setParent(null);
				Applet.dialog.cMessage.select(3);
				Applet.dialog.strMsgType = "";
				Applet.dialog.tMessage.setText("");
				Applet.dialog.bOk.setLabel("Ok");
				Applet.dialog.iFunction = 1;
				Applet.showDialog("");
				iSelected = -1;
				repaint();
			}

			if( x>=48 && x<=72 && y>=2 && y<=26
			&& !Applet.tree.fError && !Applet.message.fError
			&& Applet.tree.itemSelected != null )
			{
				// quote every line of the original message with "> "
				String str = "> " + Applet.tree.itemSelected.msg;
				// Each newline gets "> " after it, and iPos++ moves past the inserted newline: ">
				// a\nb" finds iPos 3, becomes "> a\n> b", and the next search from 4 returns -1,
				// ending the loop.
				int iPos = 0;
				while( iPos >= 0 )
				{
					iPos = str.indexOf( '\n', iPos );
					if( iPos != -1 )
					{
						str = str.substring(0,iPos)+"\n> "+str.substring(iPos+1);
						iPos++;
					}
				}

				Applet.dialog.setParent(Applet.tree.itemSelected);
				Applet.dialog.cMessage.select(1);
				Applet.dialog.strMsgType = "Answer";
				Applet.dialog.bOk.setLabel("Ok");
				Applet.dialog.tMessage.setText( str );
				Applet.dialog.iFunction = 2;
				// Adds "Re: " only when the title doesn't already start with "Re:", so "Hello"
				// becomes "Re: Hello" while "Re: Hello" stays as it is.
				if( Applet.tree.itemSelected.text.length() >= 3
				&& Applet.tree.itemSelected.text.substring(0,3).equals("Re:") )
					Applet.showDialog(Applet.tree.itemSelected.text);
				else
					Applet.showDialog("Re: "+Applet.tree.itemSelected.text);
				iSelected = -1;
				repaint();
			}

			// Reload skips the error and selection checks, so it still works after tree or message
			// has set fError.
			if( x>=108 && x<=132 && y>=2 && y<=26)
			{
				Applet.tree.reloadTree();
				iSelected = -1;
				repaint();
			}

			// Admin edit: fills every dialog field from the selected item, with iFunction 3.
			if( x>=168 && x<=192 && y>=2 && y<=26
			&& !Applet.tree.fError && !Applet.message.fError
			&& Applet.tree.itemSelected != null
			&& Applet.fIsAdmin )
			{
				Applet.dialog.setParent(Applet.tree.itemSelected);
				Applet.dialog.cMessage.select(1);
				Applet.dialog.strMsgType = "Answer";
				Applet.dialog.bOk.setLabel("\u6587\u66f8\u4fee\u6b63");
				Applet.dialog.tName.setText( Applet.tree.itemSelected.name );
				Applet.dialog.tEMail.setText( Applet.tree.itemSelected.email );
				Applet.dialog.tURL.setText( Applet.tree.itemSelected.url );
				Applet.dialog.tMessage.setText( Applet.tree.itemSelected.msg );
				Applet.dialog.iFunction = 3;
				Applet.showDialog(Applet.tree.itemSelected.text);
				iSelected = -1;
				repaint();
			}

			// Admin delete: fills the same fields as edit but uses iFunction 4 and the label
			// "Delete".
			if( x>=208 && x<=232 && y>=2 && y<=26
			&& !Applet.tree.fError && !Applet.message.fError
			&& Applet.tree.itemSelected != null
			&& Applet.fIsAdmin )
			{
				Applet.dialog.setParent(Applet.tree.itemSelected);
				Applet.dialog.cMessage.select(1);
				Applet.dialog.strMsgType = "Answer";
				Applet.dialog.bOk.setLabel("Delete");
				Applet.dialog.tName.setText( Applet.tree.itemSelected.name );
				Applet.dialog.tEMail.setText( Applet.tree.itemSelected.email );
				Applet.dialog.tURL.setText( Applet.tree.itemSelected.url );
				Applet.dialog.tMessage.setText( Applet.tree.itemSelected.msg );
				Applet.dialog.iFunction = 4;
				Applet.showDialog(Applet.tree.itemSelected.text);
				iSelected = -1;
				repaint();
			}
		}
		return true;
    }

    /**
     * Uses the same hit boxes and conditions as mouseDown, and repaints only when the hovered
     * button changes, so moving within one icon draws nothing.
     */
    public boolean mouseMove( Event e, int x, int y )
    {
		if(!Applet.tree.fLoading
		&& !Applet.message.fLoading
		&& !Applet.fDialogOpen)
		{
			int iOld = iSelected;
			if(x>=8&&x<=32&&y>=2&&y<=26
			&& !Applet.tree.fError && !Applet.message.fError )
				iSelected = 1;

			else if( x>=48 && x<=72 && y>=2 && y<=26
			&& !Applet.tree.fError && !Applet.message.fError
			&& Applet.tree.itemSelected != null )
				iSelected = 2;

			else if( x>=108 && x<=132 && y>=2 && y<=26)
				iSelected = 3;

			else if( x>=168 && x<=192 && y>=2 && y<=26
			&& !Applet.tree.fError && !Applet.message.fError
			&& Applet.tree.itemSelected != null
			&& Applet.fIsAdmin )
				iSelected = 4;

			else if( x>=208 && x<=232 && y>=2 && y<=26
			&& !Applet.tree.fError && !Applet.message.fError
			&& Applet.tree.itemSelected != null
			&& Applet.fIsAdmin )
				iSelected = 5;

			else iSelected = -1;
			if( iSelected != iOld ) repaint();
		}
		return true;
    }
};

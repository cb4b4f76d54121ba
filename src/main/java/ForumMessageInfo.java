/*
 * Draws the header bar above a message with the selected item's title and author and two buttons
 * for e-mailing the author and opening the author's homepage. Each button shows a disabled image
 * when the item has no such URL. paint works out the button positions x1 and x2 from the current
 * width, and mouseMove and mouseDown hit-test against those values, so they rely on a paint having
 * run first. mouseMove records which button is hovered in iSelected, and paint then draws a frame
 * and a help bubble for that button.
 */
import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.net.URL;

//
// class ForumMessageInfo
// UI class
//

public final class ForumMessageInfo extends Canvas
			implements ImageObserver
{
	public Image imgOffScreen;
	private Graphics gOffScreen; // offscreen stuff
	private int wOld;
	private int hOld;
	/**
	 * Hovered button: 1 for e-mail, 2 for homepage, -1 for none.
	 */
	private int iSelected = -1;
	
	private Forum Applet;
	public MediaTracker tracker;
	private Image imgEMail, imgURL, imgEMailDisabled, imgURLDisabled;

	/**
	 * Left edges of the homepage (x1) and e-mail (x2) buttons, updated on each paint.
	 */
	private int x1,x2;
	
	//
	//
	// UI
	//
	public ForumMessageInfo(Forum Applet)
	{
		this.Applet = Applet;
		
		// try to load buttons
		tracker = new MediaTracker(this);
		// Waits for all four button images at construction; a bad URL or an interrupted wait is
		// ignored and the images stay as loaded so far.
		try {
			URL url;
			url = new URL(Applet.getCodeBase(),"images/ForumEMail.gif");
			imgEMail = Applet.getImage(url);
			tracker.addImage(imgEMail,0);
			url = new URL(Applet.getCodeBase(),"images/ForumURL.gif");
			imgURL = Applet.getImage(url);
			tracker.addImage(imgURL,1);
			url = new URL(Applet.getCodeBase(),"images/ForumEMailDisabled.gif");
			imgEMailDisabled = Applet.getImage(url);
			tracker.addImage(imgEMailDisabled,1);
			url = new URL(Applet.getCodeBase(),"images/ForumURLDisabled.gif");
			imgURLDisabled = Applet.getImage(url);
			tracker.addImage(imgURLDisabled,1);
			tracker.waitForAll();
		} catch (Exception ex) {
		}
	}

	public void paint(Graphics g )
	{
		int ww=size().width, hh=size().height, i=ww;

		// draw
		g.setColor(Applet.colFgIconbar);
		g.fillRect(0,0,ww,hh);
		g.setColor(Applet.colShade1);
		g.drawLine(0,hh-1,ww-1,hh-1);

		// draw info
		g.setFont(Applet.fontMsg);
		g.setColor(Applet.colTreeText);
		g.drawString("Title",8,15);
		g.drawString("Author",8,31);

		// Labels are placed right to left, e.g. with width 400 and "WebPage" 50 pixels wide, that
		// label starts at 400-40-50 = 310.
		i -= 40 + Applet.FMMsg.stringWidth("WebPage");
		g.drawString("WebPage",i,31);

		i -= 6 + 42 + Applet.FMMsg.stringWidth("E-Mail");
		g.drawString("E-Mail",i,31);

		// draw infotext
		if ( Applet.tree.itemSelected != null )
			g.drawString(Applet.tree.itemSelected.name,60,31);
		g.setFont(Applet.fontTree);
		if ( Applet.tree.itemSelected != null )
			g.drawString(Applet.tree.itemSelected.text,60,15);

		// spot URL Button
		x1 = ww - 32 - 2;
		if ( Applet.tree.itemSelected != null && Applet.tree.itemSelected.urlHomepage != null )
			Applet.ForumDrawImage(g,imgURL,x1,7,this);
		else
			Applet.ForumDrawImage(g,imgURLDisabled,x1,7,this);
		
		// spot MAIL Button
		x2 = x1 - 6 - 42 - Applet.FMMsg.stringWidth("WebPage");
		if ( Applet.tree.itemSelected != null && Applet.tree.itemSelected.urlEMail != null )
			Applet.ForumDrawImage(g,imgEMail,x2,7,this);
		else
			Applet.ForumDrawImage(g,imgEMailDisabled,x2,7,this);

		// help
		if ( iSelected > 0 )
		{
			// The help text and frame position depend on which button is hovered; the frame starts
			// 2 pixels left of that button.
			String s = "";
			switch (iSelected) {
			case 1:
				i = x2 - 2;
				s = "Send email to author";
				break;
			case 2:
				i = x1 - 2;
				s = "Open author's homepage";
				break;
			}
			// frame around the selected button
			g.setColor(Applet.colShade2);
			// A 28-pixel frame with shade2 on the top and left and shade1 on the right and bottom.
			g.drawLine(i,0,i+27,0);
			g.drawLine(i,0,i,hh-3);
			g.setColor(Applet.colShade1);
			g.drawLine(i+28,0,i+28,hh-2);
			g.drawLine(i,hh-2,i+28,hh-2);

			// The bubble is shifted left by the help text's width so it ends near the button.
			i -= ( Applet.FMHelp.stringWidth(s) );

			g.setColor(Applet.colShade1);
			// A shade1 rounded box one pixel to the right serves as a shadow under the filled and
			// outlined bubble.
			g.fillRoundRect(i-1,1,Applet.FMHelp.stringWidth(s)+6,13,10,10);
			g.setColor(Applet.colHelpBg);
			g.fillRoundRect(i-2,2,Applet.FMHelp.stringWidth(s)+6,13,10,10);
			g.setColor(Applet.colMsg);
			g.drawRoundRect(i-2,2,Applet.FMHelp.stringWidth(s)+6,13,10,10);

			g.setFont(Applet.fontHelp);
			g.drawString(s,i+1,12);
		}
	}
 	public boolean mouseExit(Event evt,int x,int y)
	{
		if ( iSelected != -1 )
		{
			iSelected = -1;
			this.repaint();
		}
		return true;
	}
	

	public void update(Graphics g)
	{
		int ww,hh;
		
		// update image
		ww = size().width;
		hh = size().height;
		if ( imgOffScreen == null || ww != wOld || hh != hOld ) {
			imgOffScreen = Applet.ForumCreateImage(ww,hh);
			gOffScreen = imgOffScreen.getGraphics();
			hOld = hh;
			wOld = ww;
		}
		paint(gOffScreen);
	     Applet.ForumDrawImage(g,imgOffScreen,0,0,this);
	}
	public boolean mouseDown(Event evt,int x,int y)
	{
		// A button responds only inside a 24-pixel-wide area from y 2 to 36, and only when the
		// selected item has that URL.
		if (x>=x2&&x<=x2+24&&y>=2&&y<=36&&Applet.tree.itemSelected!=null&&Applet.tree.itemSelected.urlEMail!=null)
			Applet.getAppletContext().showDocument(Applet.tree.itemSelected.urlEMail,"Forum");
		else if (x>=x1&&x<=x1+24&&y>=2&&y<=36&&Applet.tree.itemSelected!=null&&Applet.tree.itemSelected.urlHomepage!=null)
			Applet.getAppletContext().showDocument(Applet.tree.itemSelected.urlHomepage,"Forum");
		return true;
	}
	// mouse handling
	public boolean mouseMove(Event evt,int x,int y)
	{
		int prevSelected = iSelected;
		if (x>=x2&&x<=x2+24&&y>=2&&y<=36&&Applet.tree.itemSelected!=null&&Applet.tree.itemSelected.urlEMail!=null)
			iSelected=1;
		else if (x>=x1&&x<=x1+24&&y>=2&&y<=36&&Applet.tree.itemSelected!=null&&Applet.tree.itemSelected.urlHomepage!=null)
			iSelected=2;
		else
			iSelected=-1;
		// Repaints only when the hovered button changes, which shows or hides the help bubble.
		if ( iSelected != prevSelected )
			this.repaint();
		return true;
	}

}

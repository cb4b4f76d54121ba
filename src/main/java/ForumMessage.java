/*
 * Shows the selected forum message in a scrollable, double-buffered canvas and turns any web or
 * e-mail address in it into a clickable link. loadMessage fetches the text from the server's CGI
 * script, stores it on the current item and then calls paintMessage, which renders the whole
 * message into an image sized to fit it and records each link's box. paint draws a slice of that
 * image chosen by the scrollbars, update buffers the result, and the mouse handlers hit-test the
 * stored boxes. setItem must be called before loadMessage, because it supplies the id being
 * requested.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

//
// class ForumMessage
// UI class, displays messages
// 

public final class ForumMessage extends Canvas
			implements ImageObserver
{
	/**
	 * Buffer sized to the visible canvas; update recreates it whenever the canvas size differs
	 * from wOld/hOld.
	 */
	public Image imgOffScreen;
	private Graphics gOffScreen;
	
	/**
	 * Image of the whole message, at least canvas-sized, rebuilt by each paintMessage call.
	 */
	private Image imgMsg;
	private Graphics gMsg;
	
	private int wOld, hOld;
	/**
	 * Full size of the rendered message in pixels, which paint uses to turn scrollbar positions
	 * into offsets.
	 */
	public int wMsg, hMsg;
	/**
	 * Offsets of the message image inside the canvas; they are zero or negative, and mouseMove
	 * subtracts them to get message coordinates.
	 */
	private int xOff, yOff;
	
	private Forum Applet;
	public boolean fLoading, fError;
	public String strError;
	/**
	 * Link boxes found by the last paintMessage call, in message-image coordinates; only links
	 * whose URL is non-null are kept.
	 */
	public Vector links;
	/**
	 * Link under the mouse pointer, or null; paint underlines it and mouseDown opens it.
	 */
	public ForumLink activeLink;
	
	private ForumTreeItem item;

	//
	// load the message of the current item from the server (up to 3 tries)
	//
	public final int loadMessage()
	{
		// Each attempt sets fRetry to false first, and any failure sets it back to true, so the
		// loop ends on the first clean attempt or after three tries.
		int nTry = 0;
		boolean fRetry = true;

		// Shows the loading screen and clears the message image and scrollbars before the network
		// request.
		setLoading(true);
		paintMessage("");
		Applet.hscrollMsg.setValues(100.0,0.0,100.0);
		Applet.vscrollMsg.setValues(100.0,0.0,100.0);
		Applet.hscrollMsg.repaint();
		Applet.vscrollMsg.repaint();

		while ( ++nTry <= 3 && fRetry ) {
			fRetry = false;
			try {
				boolean fBegin = false;
				String strMsg = "";
				// The request is codebase plus cginame with query parameters NAME, ACTION=GETMSG
				// and ID taken from the current item.
				URL url = new URL(Applet.getCodeBase(),
						Applet.cginame+"?NAME="+Applet.name+"&ACTION=GETMSG&ID="+item.id);
				if ( url != null ) {
					URLConnection urlconnection = url.openConnection();
					if ( urlconnection != null ) {
						urlconnection.setUseCaches(false);
						DataInputStream datainputstream = new DataInputStream(urlconnection.getInputStream());
						if ( datainputstream != null ) {
							String strLine;
							while ( (strLine = datainputstream.readLine()) != null ) {
								// skip everything before the message start marker
								if ( !fBegin ) {
									if ( strLine.indexOf("--begin message--") != -1 )
										fBegin = true;
									continue;
								}
								// Lines of zero or one character are skipped, so charAt(0) and
								// substring(1) below always have text to work on.
								if ( strLine.length() <= 1 )
									continue;
								if ( strLine.charAt(0) != '=' ) {
									// ':' marks a line of message text
									if ( strLine.charAt(0) == ':' )
										strMsg = strMsg + Applet.decodeLine(strLine.substring(1));
									continue;
								}
								// '=' marks an error reported by the server
								fRetry = true;
								// Keeps the server's error text without the leading '=' and stops
								// reading this attempt.
								strError = strLine.substring(1);
								paintMessage("");
								repaint();
								break;
							}
							datainputstream.close();
							datainputstream = null;
						}
						urlconnection = null;
					}
					// Stored on the item even after an error line, so it may hold only the text
					// read before the error.
					item.msg = strMsg;
				} else {
					fRetry = true;
					strError = "communication error (invalid CGI script address)";
				}
			} catch (IOException ioexception) {
				System.out.println(ioexception.toString());
				fRetry = true;
				strError = "communication error ("+ioexception.toString()+")";
			} catch (Exception exception) {
				System.out.println(exception.toString());
				fRetry = true;
				strError = "internal error ("+exception.toString()+")";
			}
			// Called after every attempt, including a successful one.
			Applet.wait(250);
		}

		// fError is set only when the last attempt still failed; otherwise the previous error text
		// is cleared.
		if ( fRetry ) {
			fError = true;
			paintMessage("");
			repaint();
		} else {
			strError = "";
		}
		setLoading(false);
		// The tree renders the loaded text only on success; on failure this canvas shows the error
		// screen instead.
		if ( !fError )
			Applet.tree.showMessage(item);
		return 0;
	}

	//
	//
	// UI
	//
	public void setItem(ForumTreeItem item)
	{
		this.item = item;
	}
	public void setLoading(boolean fLoading)
	{
		this.fLoading = fLoading;
		// Starting a load clears any earlier error so paint shows the loading text and not a stale
		// error.
		if (this.fLoading)
			this.fError = false;
		this.Applet.messageInfo.repaint();
		this.Applet.ForumUpdate(this);

	}
	public ForumMessage(Forum Applet)
	{
		this.Applet = Applet;
		xOff = 0; yOff = 0;
		links = new Vector();
		fLoading = false;
		fError = false;
		strError = "";
	}

	public void paint(Graphics g)
	{
		int ww,hh;

		ww = size().width;
		hh = size().height;
		
		// The loading and error screens take precedence over the message image and are centred,
		// with the error detail 14 pixels below the heading.
		if (fLoading) {
			g.setColor(Applet.colMsgBg);
			g.fillRect(0,0,ww,hh);
			g.setColor(Applet.colMsg);
			g.setFont(Applet.fontMsg);
		 	g.drawString("Loading message ...",(ww-Applet.FMMsg.stringWidth("Loading message ..."))/2,hh/2);
		 	return;	
		}
		if (fError) {
			g.setColor(Applet.colMsgBg);
			g.fillRect(0,0,ww,hh);
			g.setColor(Color.red);
			g.setFont(Applet.fontMsg);
		 	g.drawString("Error",(ww-Applet.FMMsg.stringWidth("Error"))/2,hh/2);
		 	g.drawString(strError,(ww-Applet.FMMsg.stringWidth(strError))/2,hh/2+14);
		 	return;
		}
		// Maps the scrollbar position to an offset, e.g. a 500-pixel-wide message in a 300-pixel
		// canvas at position 50 gives (500-300) * -50/100 = -100.
		xOff = (int)((wMsg-size().width) * -Applet.hscrollMsg.pos / 100.0);
		yOff = (int)((hMsg-size().height) * -Applet.vscrollMsg.pos / 100.0);
		Applet.ForumDrawImage(g,imgMsg,xOff,yOff,this);
		
		if ( activeLink != null )
		{
			g.setColor(Applet.colLink);
			// Underlines the active link one pixel above the bottom of its box, shifted by the
			// same offsets as the image.
			g.drawLine(activeLink.x1+xOff,activeLink.y2+yOff-1,activeLink.x2+xOff,activeLink.y2+yOff-1);
		}
	}

	public void paintMessage(String s)
	{
		int y,x,xx,yy;
		int lnkStart,lnkEnd,len,atPos,atIdx,dotIdx;
		char ch;
		String sTmp,strLink,strTmp;
		boolean fFound;
		ForumLink forumlink;

		xx = 0;
		yy = 0;
		hMsg = 0;
		wMsg = 0;

		// make space and calculate dimensions
		links.removeAllElements();
		// retrieve dimensions
		while (yy != -1) {
			yy = s.indexOf('\n',xx);
			if (yy != -1) {
				// get substring
				sTmp = s.substring(xx,yy);
				xx = yy+1;
			} else {
				sTmp = s.substring(xx);
			}

			// First pass measures every newline-separated line plus 4 pixels of padding on each
			// side; an empty string still counts as one line.
			wMsg = Math.max(wMsg,Applet.FMMsg.stringWidth(sTmp)+4+4);
			hMsg += Applet.FMMsg.getHeight();
			
		}

		// Adds 4 pixels of padding top and bottom, e.g. two lines of height 15 give 38, and the
		// image is then widened and heightened to at least the canvas size.
		hMsg += 4+4;
		wMsg = Math.max(size().width,wMsg);
		hMsg = Math.max(size().height,hMsg);
		
		// create offscreen buffer
		imgMsg = Applet.ForumCreateImage(wMsg,hMsg);
		// Releases the graphics context of the previous message image before taking one for the
		// new image.
		if (gMsg != null) gMsg.dispose();
		gMsg = imgMsg.getGraphics();

		// fill background
		gMsg.setColor(Applet.colMsgBg);
		gMsg.fillRect(0,0,wMsg,hMsg);
		gMsg.setColor(Applet.colMsg);
		gMsg.setFont(Applet.fontMsg);

		// draw message
		xx = 0;
		yy = 0;
		x = 4;
		// The first baseline sits 4 pixels down plus the font's max ascent, and each later line
		// moves down one font height.
		y = 4 + Applet.FMMsg.getMaxAscent();
		while (yy != -1) {
			yy = s.indexOf('\n',xx);
			if (yy != -1) {
				// get substring
				sTmp = s.substring(xx,yy);
				xx = yy+1;
			} else {
				sTmp = s.substring(xx);
			}
			
			// look for links
			strTmp = sTmp.toLowerCase();
			
			// Links are searched in a lower-case copy so case does not matter, but the text and
			// the positions are taken from the original line.
			lnkStart = strTmp.indexOf("http://");
			while ( lnkStart >= 0 ) {
				// A link runs to the next space, or to the end of the line if there is none.
				lnkEnd = strTmp.indexOf(' ',lnkStart);
				if ( lnkEnd <= lnkStart ) {
					strLink = sTmp.substring(lnkStart);
					lnkEnd = strTmp.length();
				}
				else
					strLink = sTmp.substring(lnkStart,lnkEnd);

				// clean link (cut punctuation)
				len = strLink.length();
				ch = strLink.charAt(len-1);
				while ( len>5 && ",.;-_#'+*!\"§$%&()=?<>|\\".indexOf(ch)!=-1 )
				{
					--len;
					--lnkEnd;
					ch = strLink.charAt(len-1);
				}
				strLink = sTmp.substring(lnkStart,lnkEnd);

				// create new link and fill into vector
				forumlink = new ForumLink();
				forumlink.strLink = strLink;
				forumlink.link = Applet.getURL(strLink);
				// The box spans the pixel width of the text before the link and the text up to its
				// end, plus the 4-pixel margin, and runs from ascent to descent around the
				// baseline.
				forumlink.x1 = Applet.FMMsg.stringWidth(sTmp.substring(0,lnkStart)) + 4;
				forumlink.x2 = Applet.FMMsg.stringWidth(sTmp.substring(0,lnkEnd)) + 4;
				forumlink.y1 = y-Applet.FMMsg.getAscent();
				forumlink.y2 = y+Applet.FMMsg.getDescent();
				forumlink.y = y;
				if ( forumlink.link != null ) links.addElement(forumlink);
				lnkStart = strTmp.indexOf("http://",lnkStart+1);
			}
			
			// look for e-mail address
			atPos = strTmp.indexOf("@");
			while ( atPos >= 0 ) {
				// go to start
				fFound = true;
				// Walks back from just before the '@' to the nearest space or to the line start.
				lnkStart = Math.max(atPos-1,0);
				// Walks back to the space before the address or to the line start. That space and
				// leading punctuation are then skipped, stopping at the '@'.
				while ( strTmp.charAt(lnkStart)!=' ' && lnkStart>0 )
					--lnkStart;
				ch = strTmp.charAt(lnkStart);
				// Skips the space and any leading punctuation found there, never moving past the
				// '@'.
				while ( lnkStart < atPos ) {
					if ( " ,.;-_#'+*!\"§$%&()=?<>|\\".indexOf(ch)==-1 ) break;
					++lnkStart;
					ch = strTmp.charAt(lnkStart);
				}

				// go to end
				lnkEnd = strTmp.indexOf(' ',atPos);
				// Like web links, the address ends at the first space after the '@' or at the end
				// of the line.
				if ( lnkEnd <= atPos ) {
					strLink = sTmp.substring(lnkStart);
					lnkEnd = strTmp.length();
				}
				else
					strLink = sTmp.substring(lnkStart,lnkEnd);
				
				// clean link (cut punctuation)
				len = strLink.length();
				ch = strLink.charAt(len-1);
				while ( len>5 && ",.;-_#'+*!\"§$%&()=?<>|\\".indexOf(ch)!=-1 )
				{
					--len;
					--lnkEnd;
					ch = strLink.charAt(len-1);
				}
				strLink = sTmp.substring(lnkStart,lnkEnd);
				
				// search for @ --- check for . after @
				atIdx = strLink.indexOf('@');
				dotIdx = strLink.indexOf('.',atIdx+1);
				if ( atIdx >= dotIdx )
					fFound = false;
				
				if ( fFound )
				{
					// create new link
					forumlink = new ForumLink();
					forumlink.strLink = strLink;
					forumlink.link = Applet.getURL("mailto:"+strLink);
					forumlink.x1 = Applet.FMMsg.stringWidth(sTmp.substring(0,lnkStart)) + 4;
					forumlink.x2 = Applet.FMMsg.stringWidth(sTmp.substring(0,lnkEnd)) + 4;
					forumlink.y1 = y-Applet.FMMsg.getAscent();
					forumlink.y2 = y+Applet.FMMsg.getDescent();
					forumlink.y = y;
					if ( forumlink.link != null ) links.addElement(forumlink);
				}
				// Each '@' in the line starts its own search, so the same address text can be
				// checked more than once.
				atPos = strTmp.indexOf("@",atPos+1);
			}
			
			gMsg.drawString(sTmp,x,y);
			y += Applet.FMMsg.getHeight();
			
		}
		
		// draw links
		gMsg.setColor(Applet.colLink);
		// Draws every link again in the link colour over the plain text, at the same position as
		// the line.
		for (xx=0;xx<links.size();xx++)
		{
			forumlink = (ForumLink) links.elementAt(xx);
			gMsg.drawString(forumlink.strLink,forumlink.x1,forumlink.y);
		}
	}
	public void update(Graphics g)
	{
		int ww,hh;
		
		// update image
		ww = size().width;
		hh = size().height;
		// The buffer is reallocated only when the canvas size changes, and paint then fills all of
		// it.
		if ( imgOffScreen == null || ww != wOld || hh != hOld ) {
			imgOffScreen = Applet.ForumCreateImage(ww,hh);
			gOffScreen = imgOffScreen.getGraphics();
			hOld = hh;
			wOld = ww;
		}
		paint(gOffScreen);
	     Applet.ForumDrawImage(g,imgOffScreen,0,0,this);
	}
	// mouse handling
	public boolean mouseDown(Event evt,int x,int y)
	{
		// The link opens in the browser frame named "Forum" through the applet context.
		if ( activeLink != null )
			Applet.getAppletContext().showDocument(activeLink.link,"Forum");
		return true;
	}
	public boolean mouseExit(Event evt,int x,int y)
	{
		if ( activeLink != null ) {
			activeLink = null;
			this.repaint();
		}
		return true;
	}
	public boolean mouseMove(Event evt,int x,int y)
	{
		boolean fFound=false;
		ForumLink prevactivelink = activeLink;
		int i=0;

		while ( !fFound && i < links.size() ) {
			ForumLink link = (ForumLink)links.elementAt(i);
			// Hit-tests in message coordinates; the first matching box wins, and a repaint happens
			// only when the active link changes.
			if ( x - xOff >= link.x1 && x - xOff <= link.x2 && y - yOff >= link.y1 && y - yOff <= link.y2 ) {
				fFound = true;
				activeLink = link;
				if ( prevactivelink != activeLink ) this.repaint();
			}
			i++;
		}
		
		// Leaving every box clears the highlight, and a repaint happens only if a link was active.
		if (!fFound) {
			activeLink = null;
			if (prevactivelink != null)
				this.repaint();
		}
		
		return true;
	}

}

/*
 * Lays out and drives a forum viewer applet. init measures fonts, loads three icons, reads
 * parameters, and places the icon bar, tree, message view and their scrollbars at fixed offsets
 * sized from the applet height. start resets the tree state and launches a background thread whose
 * run loop polls fLoadTree every 200 ms, then reloads the tree and the selected message. update
 * double-buffers paint through an offscreen image sized to the applet. showDialog and removeDialog
 * swap the tree and message components for the dialog and back; while the dialog is open, paint
 * draws those components' last offscreen images in their places.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class Forum extends Applet implements Runnable, ImageObserver {

	/**
	 * Worker thread that runs run. stop sets it to null, which ends the run loop, and start
	 * creates a new one only when it is null.
	 */
	private Thread t;

    /**
     * Buffer that update paints into. It is recreated whenever the applet size differs from
     * wOld/hOld.
     */
    public Image imgOffScreen;

	private Graphics gOffScreen;

	public String domain;

	public String name;

	public String cginame;

	/**
	 * Entry limit from the maxentries parameter, or 200 when that parameter is absent. checkName
	 * overwrites it when it finds a count.
	 */
	public int maxentries;

	public Color colBg = new Color(191,191,191);
	public Color colFgIconbar = new Color(191,191,191);
	public Color colBgScroll = new Color(232,232,232);
	public Color colFgScroll = new Color(191,191,191);
	public Color colLine1 = new Color(0,0,0);
	public Color colLine2 = new Color(223,223,223);
	public Color colShade1 = new Color(127,127,127);
	public Color colShade2 = new Color(255,255,255);
	public Color colArrow = new Color(0,0,0);

	public Color colMsg = new Color(0,0,0);
	public Color colLink = new Color(0,0,223);
	public Color colMsgBg = new Color(255,255,255);
	
	public Color colTreeBg = new Color(255,255,255);
	public Color colTreeText = new Color(0,0,0);
	public Color colTreeRev = new Color(255,255,255);
	public Color colTreeLine = new Color(0,0,0);
	public Color colTreePlus = new Color(0,0,0);
	
	public Color colHelpBg = new Color(255,255,184);

	public Font fontMsg = new Font("Dialog", Font.PLAIN, 12);
	public Font fontTree = new Font("Dialog", Font.BOLD, 12);
	public Font fontHelp = new Font("Dialog", Font.PLAIN, 10);
	public FontMetrics FMMsg;
	public FontMetrics FMTree;
	public FontMetrics FMHelp;

	public ForumIconbar iconbar;
	public ForumTree tree;
	public ForumHScroll hscrollTree;
	public ForumVScroll vscrollTree;
	public ForumMessageInfo messageInfo;
	public ForumMessage message;
	public ForumHScroll hscrollMsg;
	public ForumVScroll vscrollMsg;
	public ForumDialog dialog;

	public ForumTreeItem TreeAnchor;

	public MediaTracker tracker;

	/**
	 * Size the offscreen buffer was last built for, compared in update to decide whether to
	 * rebuild it.
	 */
	private int wOld;
	
	private int hOld;

	/**
	 * Vertical layout in pixels: the icon bar starts at 4 and is 32 high, so the tree box starts
	 * at 40. hTree, yMsg and hMsg here are only defaults that init recomputes from the applet
	 * height.
	 */
	public int yIB = 4;
	public int hIB = 32;
	public int hMI = 38;
	public int yTree = yIB + hIB + 4;
	public int hTree = 186;
	public int yMsg = yTree + hTree + 4;
	public int hMsg = 246;
	public int xOff = 4;

	public Image imgQuestion;
	public Image imgAnswer;
	public Image imgInfo;

 	/**
 	 * True between showDialog and removeDialog; paint then draws the removed components from their
 	 * own buffers.
 	 */
 	public boolean fDialogOpen = false;

	/**
	 * Read by run: set it true to make the worker reload the tree on its next 200 ms poll.
	 */
	public boolean fLoadTree = true;

	/**
	 * fLicense gates both paint and the adding of components in init; init sets it true.
	 */
	public boolean fLicense;
	public boolean fIsAdmin;

	// Runs the applet as a program, ForumStub standing in for the browser
	public static void main(String[] args) throws IOException {
		Forum forum = new Forum();
		forum.setStub(new ForumStub(args));
		Frame frame = new Frame("Forum");
		frame.add("Center", forum);
		frame.resize(640, 560);
		// init needs the applet's size and peer, and must run before the first paint
		frame.addNotify();
		frame.validate();
		forum.init();
		frame.show();
		forum.start();
		frame.addWindowListener(new ForumIconbarWindowListener(forum.iconbar));
	}

	public void stop() {
		if (t != null) {
			t.stop();
			t = null;
		}
		System.gc();
	}

	/**
	 * dialog.iFunction must be set before the call, because it chooses the fields. Below 3 clears
	 * name, e-mail and URL; 3 and up adds the password field; exactly 4 adds the delete-tree
	 * checkbox and makes every text field read-only; any other value adds the message label and
	 * checkbox. removeDialog undoes this with the same tests, so iFunction must not change while
	 * the dialog is open.
	 */
	public void showDialog(String strTitle) {
		dialog.tTitle.setText(strTitle);
		if (dialog.iFunction < 3) {
			dialog.tName.setText("");
			dialog.tEMail.setText("");
			dialog.tURL.setText("");
		} else {
			dialog.tPwd.setText("");
			dialog.add(dialog.lPwd);
			dialog.add(dialog.tPwd);
		}
		if (dialog.iFunction == 4) {
			dialog.add(dialog.cDelTree);
			dialog.cDelTree.setState(false);
			dialog.tTitle.setEditable(false);
			dialog.tName.setEditable(false);
			dialog.tEMail.setEditable(false);
			dialog.tURL.setEditable(false);
			dialog.tMessage.setEditable(false);
		} else {
			dialog.add(dialog.lMessage);
			dialog.add(dialog.cMessage);
		}
		// The tree, message and scrollbars come out so the dialog can occupy their area; the icon
		// bar stays.
		remove(tree);
		remove(vscrollTree);
		remove(hscrollTree);
		remove(messageInfo);
		remove(message);
		remove(vscrollMsg);
		remove(hscrollMsg);
		add(dialog);
 		// Carets go to the start so each field shows its text from the first character.
 		dialog.tTitle.setCaretPosition(0);
 		dialog.tName.setCaretPosition(0);
 		dialog.tEMail.setCaretPosition(0);
 		dialog.tURL.setCaretPosition(0);
		dialog.tMessage.setCaretPosition(0);
	 	fDialogOpen = true;
		wait(100);
		repaint();
		dialog.repaint();
	}

	public void removeDialog() {
		// Reverses what showDialog did, using the same iFunction tests.
		remove(dialog);
		// the next dialog starts with Ok disabled, as the first one did
		dialog.bOk.disable();
		if (dialog.iFunction >= 3) {
			dialog.remove(dialog.lPwd);
			dialog.remove(dialog.tPwd);
		}
		if (dialog.iFunction == 4) {
			dialog.remove(dialog.cDelTree);
			dialog.tTitle.setEditable(true);
			dialog.tName.setEditable(true);
			dialog.tEMail.setEditable(true);
			dialog.tURL.setEditable(true);
			dialog.tMessage.setEditable(true);
		} else {
			dialog.remove(dialog.lMessage);
			dialog.remove(dialog.cMessage);
		}
		// Re-added components are repainted one by one, since they were out of the hierarchy while
		// the dialog was open.
		add(tree);
		add(vscrollTree);
		add(hscrollTree);
		add(messageInfo);
		add(message);
		add(vscrollMsg);
		add(hscrollMsg);
	 	fDialogOpen = false;
	 	repaint();
		vscrollTree.repaint();
		hscrollTree.repaint();
		tree.repaint();
		vscrollMsg.repaint();
		hscrollMsg.repaint();
		messageInfo.repaint();
		message.repaint();
	}

	// Paint
	public void paint(Graphics g) {
		int w = size().width;
		int h = size().height;

		// With fLicense false, only the error text is drawn, centred horizontally using FMTree,
		// and the boxes are skipped.
		if (!fLicense) {
			g.setColor(colTreeBg);
			g.fillRect(0, 0, w, h);
			g.setColor(Color.red);
			g.setFont(fontTree);
			g.drawString("Error", (w - FMTree.stringWidth("Error"))/2, h / 2);
			g.drawString("no license", (w - FMTree.stringWidth("no license"))/2, h / 2 + 16);
			return;
		}

		// Background
		g.setColor(colBg);
		g.fillRect(0, 0, w, h);

		// iBox
		g.setColor(colShade1);
		g.drawRect(xOff, yIB, w - xOff - xOff - 2, hIB - 2);
		g.setColor(colShade2);
		g.drawLine(xOff, yIB + hIB - 1, w - xOff - 1, yIB + hIB - 1);
		g.drawLine(xOff + 1, yIB + 1, w - xOff - 3, yIB + 1);
		g.drawLine(xOff + 1, yIB + 1, xOff + 1, yIB + hIB - 3);
		g.drawLine(w - xOff - 1, yIB, w - xOff - 1, yIB + hIB - 1);

		// Tree 
		g.setColor(colLine1);
		g.drawLine(xOff, yTree, w - xOff - 1, yTree);
		g.drawLine(xOff, yTree, xOff, yTree + hTree - 1);
		g.setColor(colShade1);
		g.drawLine(xOff + 1, yTree + 1, w - xOff - 2, yTree + 1);
		g.drawLine(xOff + 1, yTree + 1, xOff + 1, yTree + hTree - 2);
		g.setColor(colLine2);
		g.drawLine(xOff, yTree + hTree - 1, w - xOff - 1, yTree + hTree - 1);
		g.drawLine(w - xOff - 1, yTree, w - xOff - 1, yTree + hTree - 1);
		g.setColor(colShade2);
		g.drawLine(xOff + 1, yTree + hTree - 2, w - xOff - 2, yTree + hTree - 2);
		g.drawLine(w - xOff - 2, yTree + 1, w - xOff - 2, yTree + hTree - 2);
		
		// Message
		g.setColor(colLine1);
		g.drawLine(xOff, yMsg, w - xOff - 1, yMsg);
		g.drawLine(xOff, yMsg, xOff, yMsg + hMsg - 1);
		g.setColor(colShade1);
		g.drawLine(xOff + 1, yMsg + 1, w - xOff - 2, yMsg + 1);
		g.drawLine(xOff + 1, yMsg + 1, xOff + 1, yMsg + hMsg - 2);
		g.setColor(colLine2);
		g.drawLine(xOff, yMsg + hMsg - 1, w - xOff - 1, yMsg + hMsg - 1);
		g.drawLine(w - xOff - 1, yMsg, w - xOff - 1, yMsg + hMsg - 1);
		g.setColor(colShade2);
		g.drawLine(xOff + 1, yMsg + hMsg - 2, w - xOff - 2, yMsg + hMsg - 2);
		g.drawLine(w - xOff - 2, yMsg + 1, w - xOff - 2, yMsg + hMsg - 2);
		
		// The child components are not in the applet while the dialog is open, so their last
		// offscreen images are drawn here at the positions init gave them. Each image gets its own
		// clip so it cannot spill past its slot. For a width of 600, the tree image is clipped to
		// 600-4-4-21 = 571 pixels, leaving the scrollbar column free.
		if (fDialogOpen) {
			Graphics gtemp;
			gtemp = g.create();
			gtemp.clipRect(xOff + 2, yTree + 2, size().width - xOff - xOff - 21, hTree - 21);
			ForumDrawImage(gtemp, tree.imgOffScreen, xOff + 2, yTree + 2, this);
			gtemp.dispose();

			gtemp = g.create();
			gtemp.clipRect(xOff + 2, yMsg + 2, size().width - xOff - xOff - 5, hMI);
			ForumDrawImage(gtemp, messageInfo.imgOffScreen, xOff + 2, yMsg + 2, this);
			gtemp.dispose();

			gtemp = g.create();
			gtemp.clipRect(xOff + 2, yMsg + hMI + 2, size().width - xOff - xOff - 21, hMsg - hMI - 21);
			ForumDrawImage(gtemp, message.imgOffScreen, xOff + 2, yMsg + hMI + 2, this);
			gtemp.dispose();

			gtemp = g.create();
			gtemp.clipRect(xOff + 2, yTree + hTree - 19, size().width - xOff - xOff - 5, 16);
			ForumDrawImage(gtemp, hscrollTree.imgOffScreen, xOff + 2, yTree + hTree - 19, this);
			gtemp.dispose();

			gtemp = g.create();
			gtemp.clipRect(size().width - xOff - 19, yTree + 2, 16, hTree - 21);
			ForumDrawImage(gtemp, vscrollTree.imgOffScreen, size().width - xOff - 19, yTree + 2, this);
			gtemp.dispose();

			gtemp = g.create();
			gtemp.clipRect(xOff + 2, yMsg + hMsg - 19, size().width - xOff - xOff - 5, 16);
			ForumDrawImage(gtemp, hscrollMsg.imgOffScreen, xOff + 2, yMsg + hMsg - 19, this);
			gtemp.dispose();

			gtemp = g.create();
			gtemp.clipRect(size().width - xOff - 19, yMsg + hMI + 2, 16, hMsg - hMI - 21);
			ForumDrawImage(gtemp, vscrollMsg.imgOffScreen, size().width - xOff - 19, yMsg + hMI + 2, this);
			gtemp.dispose();

		}
		
	}

	/**
	 * Sleeps ms milliseconds; an interrupt simply ends the sleep early.
	 */
	public void wait(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	} 

	/**
	 * Looks up strName and, on a match, stores its count in maxentries. After domain, the text
	 * between the next '|' and the next ',' is searched for ";name:count;". Example: strNames
	 * "host|;forum:50;," with domain "host" and strName "forum" gives sub ";forum:50;", i5 6 and
	 * i6 9, so maxentries becomes 50 and the method returns true. Matching ignores case, and a
	 * count that does not parse makes parseInt throw.
	 */
	private final boolean checkName(String strNames, String strName) {
		boolean fFound = false;

		int i1 = strNames.toLowerCase().indexOf(domain);
		if (i1 != -1) {
			int i2 = strNames.indexOf("|", i1 + 1);
			int i3 = strNames.indexOf(",", i1 + 1);
			// Both delimiters must follow the domain, and substring needs the ',' to come after
			// the '|'.
			if (i2 != -1 && i3 != -1) {
				String sub = strNames.toLowerCase().substring(i2 + 1, i3);
				int i4 = sub.indexOf(";" + strName.toLowerCase() + ":");
				if (i4 != -1) {
					int i5 = sub.indexOf(":", i4 + 1);
					int i6 = sub.indexOf(";", i4 + 1);
					if (i5 != -1 && i6 != -1) {
						String strCount = sub.substring(i5 + 1, i6);
						fFound = true;
						maxentries = Integer.parseInt(strCount);
					}
				}
			}
		}
		return fFound;
	}

	/**
	 * Creates an offscreen image and blocks until it is ready. If prepareImage does not report it
	 * complete, checkImage is polled every millisecond until ALLBITS, ERROR or ABORT is set, so
	 * the image is returned even when it failed.
	 */
	public Image ForumCreateImage(int w, int h) {
		Image Result;

		Result = createImage(w, h);
		if (!prepareImage(Result, this)) {
			// wait until the image is complete, failed or aborted
			while ((checkImage(Result, this) & (ALLBITS | ERROR | ABORT)) == 0) {
				wait(1);
			}
		}
		return Result;
	}

	/**
	 * Replaces the default update so the screen is never cleared first. paint draws into
	 * imgOffScreen, and a single drawImage copies the result.
	 */
	public void update(Graphics g) {
		int w = size().width;
		int h = size().height;

		if (imgOffScreen == null || w != wOld || h != hOld) {
			imgOffScreen = ForumCreateImage(w, h);
			gOffScreen = imgOffScreen.getGraphics();
			hOld = h;
			wOld = w;
		}

		paint(gOffScreen);
  		ForumDrawImage(g, imgOffScreen, 0, 0, this);
	}

	// Paints a component at once through its update, then frees the Graphics it took
	public void ForumUpdate(Component c) {
		Graphics g = c.getGraphics();
		c.update(g);
		// getGraphics can return null for a component without a peer, so dispose is guarded.
		if (g != null)
			g.dispose();
	}

	/**
	 * Null Graphics or a null image makes this a no-op. The toolkit sync flushes the drawing to
	 * the display at once.
	 */
	public void ForumDrawImage(Graphics g, Image img, int x, int y, ImageObserver io) {
		if (g == null || img == null)
			return;
		g.drawImage(img, x, y, io);
		 getToolkit().sync();
	}

	/**
	 * Each start clears TreeAnchor and sets fLoadTree, so the worker reloads the tree from
	 * scratch, and every child is repainted. A thread is created only when none exists, so
	 * repeated starts never run two loops.
	 */
	public void start() {
	    TreeAnchor = null;
	    fLoadTree = true;
	    validate();
		iconbar.repaint();
		vscrollTree.repaint();
		hscrollTree.repaint();
		tree.repaint();
		vscrollMsg.repaint();
		hscrollMsg.repaint();
		messageInfo.repaint();
		message.repaint();
		if (t == null) {
			t = new Thread(this);
			t.start();
		}
	}

	public String getAppletInfo() {
		return "";
	}

	/**
	 * strURL is tried as an absolute URL first. If that is malformed, it is resolved against the
	 * document base, so "x.html" becomes a sibling of the page. The result is null when both
	 * attempts fail.
	 */
	public final URL getURL(String strURL) {
		URL url = null;
		boolean fValidURL = true;
		
		try {
			url = new URL(strURL);
		} catch (MalformedURLException e) {
			fValidURL = false;
		}
		if (!fValidURL) {
			try {
				url = new URL(getDocumentBase(), strURL);
			} catch (MalformedURLException e) {
				url = null;	
			}
		}
		return url;
	}

	/**
	 * Returns the value of one hex digit in either case, so 'b' gives 11; any other character
	 * gives 0.
	 */
	private int hex2dec(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		} else if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		} else if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		} else {
			return 0;
		}
	}

	// Reloads the tree whenever requested
	public void run() {
		// Loops until stop nulls t. iSelected is set to -1 before loadTree, so a value other than
		// -1 afterwards means loadTree chose an item, whose message is then loaded.
		while (t != null) {
			if (fLoadTree) {
				tree.iSelected = -1;
				tree.loadTree();
				fLoadTree = false;
				if (tree.iSelected != -1) {
					tree.loadMessage(tree.itemSelected);
				}
			}
			wait(200);
		}
	}

	public void init() {
		super.init();
		this.fLoadTree = true;
		// The icons get tracker IDs 0 to 2, and waitForAll blocks until each has loaded or failed.
		// Any exception is swallowed, so init continues.
		tracker = new MediaTracker(this);
		
		FMMsg = getFontMetrics(fontMsg);
		FMTree = getFontMetrics(fontTree);
		FMHelp = getFontMetrics(fontHelp);
		try {
			URL Url = new URL(getCodeBase(), "images/ForumQuestion.gif");
			imgQuestion = getImage(Url);
			tracker.addImage(imgQuestion, 0);
		
			Url = new URL(getCodeBase(), "images/ForumAnswer.gif");
			imgAnswer = getImage(Url);
			tracker.addImage(imgAnswer, 1);
		
			Url = new URL(getCodeBase(), "images/ForumInfo.gif");
			imgInfo = getImage(Url);
			tracker.addImage(imgInfo, 2);
		
			tracker.waitForAll();
		} catch (Exception e) {}

		// domain is the lowercased document base up to its first '/'. When that '/' sits at index
		// 0 or is absent, the whole string is kept.
		domain = getDocumentBase().toExternalForm().toLowerCase();

		int pos = domain.indexOf("/", 0);
		if (pos > 0) {
			domain = domain.substring(0, pos);
		}

		fLicense = true;

		if (fLicense) {	
			String strAdmin;
			strAdmin = getParameter("isadmin");
			// The check is case-sensitive: only exactly "YES" grants admin.
			if (strAdmin != null && strAdmin.equals("YES")) {
				fIsAdmin = true;
			}

 		    cginame = getParameter("cginame");
 		    if (cginame == null) cginame = "Forum.pl";

			String strMaxEntries = getParameter("maxentries");
			if (strMaxEntries == null) {
				maxentries = 200;
			} else {
				// A non-numeric parameter makes parseInt throw out of init.
				maxentries = Integer.parseInt(strMaxEntries);
			}
			name = getParameter("name");
			if (name == null) name = "forum";

			String strBaseURL = getCodeBase().toExternalForm().toLowerCase();
			pos = strBaseURL.indexOf("/", 0);
			if (pos > 0) {
				strBaseURL = strBaseURL.substring(0, pos);
			}
		}

		// With no layout manager, every child is placed by the resize and move calls below.
		setLayout(null);

		// The tree box takes 40 percent of the height, and the message box takes the rest minus a
		// 4-pixel margin. For height 500: hTree 200, yMsg 40+200+4 = 244, hMsg 500-244-4 = 252.
		hTree = (int) (0.40 * size().height);
		yMsg = yTree + hTree + 4;

		hMsg = size().height - yMsg - 4;

		iconbar = new ForumIconbar(this);
		tree = new ForumTree(this);
		hscrollTree = new ForumHScroll(this, 100, 50, 10, false);
		vscrollTree = new ForumVScroll(this, 100, 50, 10, false);
		messageInfo = new ForumMessageInfo(this);
		message = new ForumMessage(this);
		hscrollMsg = new ForumHScroll(this, 100, 50, 10, true);
		vscrollMsg = new ForumVScroll(this, 100, 50, 10, true);
		dialog = new ForumDialog(this, size().width - xOff - xOff - 48, size().height - hIB - 48);

		iconbar.resize(size().width - xOff - xOff - 4, hIB - 4);
		iconbar.move(xOff + 2, yIB + 2);
		// The tree and message views are 20 pixels narrower and shorter than their boxes, leaving
		// 16-pixel strips for the scrollbars at the right and bottom.
		tree.resize(size().width - xOff - xOff - 20, hTree - 20);
		tree.move(xOff + 2, yTree + 2);
		hscrollTree.resize(size().width - xOff - xOff - 4, 16);
		hscrollTree.move(xOff + 2, yTree + hTree - 18);
		vscrollTree.resize(16, hTree - 20);
		vscrollTree.move(size().width - xOff - 18, yTree + 2);
		messageInfo.resize(size().width - xOff - xOff - 4, hMI);
		messageInfo.move(xOff + 2, yMsg + 2);
		message.resize(size().width - xOff - xOff - 20, hMsg - hMI - 20);
		message.move(xOff + 2, yMsg + hMI + 2);
		hscrollMsg.resize(size().width - xOff - xOff - 4, 16);
		hscrollMsg.move(xOff + 2, yMsg + hMsg - 18);
		vscrollMsg.resize(16, hMsg - hMI - 20);
		vscrollMsg.move(size().width - xOff - 18, yMsg + hMI + 2);
		dialog.resize(size().width - xOff - xOff - 48, size().height - hIB - 48);
		dialog.move(xOff + 16, hIB + 16);

		if (fLicense) {
			add(iconbar);
			add(tree);
			add(vscrollTree);
			add(hscrollTree);
			add(messageInfo);
			add(message);
			add(vscrollMsg);
			add(hscrollMsg);
		}

		hscrollTree.setValues(100, 0, 100);
		vscrollTree.setValues(100, 0, 100);
		message.paintMessage("");
		hscrollMsg.setValues(100, 0, 100);
		vscrollMsg.setValues(100, 0, 100);
	}

	/**
	 * Decodes URL-style text: '+' becomes a space, '%' plus two hex digits becomes one byte, and
	 * other characters keep their low byte. Each escape shrinks three characters to one, so the
	 * buffer length is the string length minus twice the '%' count. "x%2Fy+z" has 7 characters and
	 * one '%', which gives 5 bytes. Every '%' must be followed by two hex digits, or substring or
	 * parseInt throws. The bytes become a String in the platform default charset.
	 */
	public String decodeLine(String sLine) {
		int cnt = 0;
		int slen = sLine.length();
		for (int pos = 0; pos < slen; pos++) {
			if (sLine.charAt(pos) == '%') {
				cnt++;
			}
		}

		byte[] q = new byte[slen-cnt*2];
		int i = 0;
		for (int pos = 0; pos < q.length; pos++) {
			if (sLine.charAt(i) != '%') {
				if (sLine.charAt(i) == '+') {
					q[pos] = (byte) ' ';
				} else {
					q[pos] = (byte) sLine.charAt(i);
				} 
				i++;
			} else {
				String hex = sLine.substring(i+1, i+3);
				int result = Integer.parseInt(hex, 16);
				q[pos] = (byte) result;
				i += 3;
			}
		}

		return new String(q);

	}

}

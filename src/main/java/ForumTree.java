/*
 * Shows a forum's threaded list of messages on a canvas, lets the user expand threads and select
 * entries, and fetches the list from a server script. loadTree reads the lines that follow a
 * "--begin tree--" marker, parseLine turns each one into a ForumTreeItem linked into the applet's
 * TreeAnchor tree, and setItemTitles then measures each entry's width. updateTree runs paintTree
 * twice: first with fsize set, to measure wTree and hTree, then to draw into an image of that
 * size; it then sets the tree scrollbars. paint and update copy that image to the screen at
 * offsets taken from the scrollbar positions, and mouseClicked tests clicks against the rectangles
 * paintTree stored on each item. The selection, the scroll offsets and the layout cursor (level,
 * xOffset, y) are shared between these methods, and paintTree resets the cursor only when it
 * starts at the root.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

//******************************************************************************

public final class ForumTree extends Canvas implements ImageObserver
{
        
     // =================================================================================================
     // CONSTANTS
     // =================================================================================================

     final static int TYPE_QUESTION      = 2;
     /**
      * Type codes read from the third field of a tree line in parseLine; each one picks the icon
      * for the entry, and a line without that field keeps TYPE_INFO.
      */
     final static int TYPE_ANSWER        = 1;
     final static int TYPE_INFO          = 3;

     
     // =================================================================================================
     // MEMBER VARIBLES
     // =================================================================================================

     public Image          imgOffScreen;
     /**
      * Graphics of the back buffer used by update(); it is recreated together with imgOffScreen
      * whenever the canvas size differs from wOld and hOld.
      */
     private Graphics      gOffScreen;

     /**
      * Holds the whole laid-out tree at wTree by hTree pixels; updateTree rebuilds it and paint
      * copies it shifted by xOff and yOff.
      */
     public Image          imgTree;
     public Graphics       gTree;
     
     /**
      * Canvas size at the moment the back buffer was last created.
      */
     private int           wOld;
     private int           hOld;
     
     /**
      * Tree size measured by the sizing pass of paintTree, never smaller than the canvas.
      */
     public int            wTree;
     public int            hTree;

     /**
      * Scroll offsets, zero or negative, recalculated in paint from the scrollbar positions;
      * mouseClicked adds them to the stored item rectangles so they match screen coordinates.
      */
     private int           xOff;
     private int           yOff;

     private Forum         Applet;
     
     /**
      * Layout cursor shared across recursive paintTree calls: level is the nesting depth, xOffset
      * the current left edge, and y the top of the next row.
      */
     private int           level;
     /**
      * Added to a parent row's left edge to indent its children.
      */
     private int           xIndent = 15;
     private int           xOffset;

     private int           y;

     /**
      * mouseClicked clears the old entry's isSelected flag before it sets the new one.
      */
     public ForumTreeItem  itemSelected;
     /**
      * Id of the selection saved by reloadTree, or -1 for none; parseLine marks the newly read
      * item with this id as selected.
      */
     public int            iSelected;

     /**
      * While set, paint shows a loading notice and mouseDown ignores clicks; fError makes paint
      * show strError instead of the tree.
      */
     public boolean        fLoading;
     public boolean        fError;
     public String         strError;

     
     // =================================================================================================
     // PUBLIC METHODS
     // =================================================================================================
     
     public final void setItemTitles(ForumTreeItem item)
     {
     	
     	// Walks each sibling list and recurses into every child list, expanded or not, so every
     	// item has twidth before layout.
     	while (item != null) {
     	
     		String str;
     		
     		  // Titel
            
 				if (item.subitems == 0) {
 	     			
 					// Builds the same suffix that paintTree draws after the title, so the measured
 					// width matches the drawn text; the bracketed reply count appears only when
 					// there are replies.
 					str = " (" + item.name + ") - " + item.date;
 	     		} else {
 	     			
 					str = " (" + item.name + ") [" + item.subitems + "] - " + item.date;
 				}
 				
     		// Feldbreite berechnen
     		
     		item.twidth = Applet.FMTree.stringWidth(item.text) + Applet.FMMsg.stringWidth(str);

     		if (item.child != null) {

	     		setItemTitles(item.child);
	     	}
	     	
            item = item.next;
     	}
     }
          

     /**
      * Hands the item to the message view and then starts its load, the same pair of calls a click
      * on an entry without text uses.
      */
     public void loadMessage(ForumTreeItem item)
     {
     	
     	Applet.message.setItem(item);
     	Applet.message.loadMessage();
     }
     
     
     /**
      * Must run after any change to items, expansion or selection, so that the tree image, the hit
      * rectangles and the scrollbars agree.
      */
     public void updateTree()
     {
     	
     	double hdiff;
     	double vdiff;
     	
     	// Sizing pass: with fsize true nothing is drawn, so g may be null, and only wTree, hTree
     	// and the item rectangles are set.
     	paintTree(null, Applet.TreeAnchor, 0, true);
    
        // A new image is made on every call because wTree and hTree may have changed.
        imgTree  = Applet.ForumCreateImage(wTree, hTree);
        if (gTree != null) gTree.dispose();
        gTree    = imgTree.getGraphics();

        // Drawing pass over the same tree, which writes the same rectangles again.
        paintTree(gTree, Applet.TreeAnchor, 0, false);

        hdiff = 0.0;        
        vdiff = 0.0;

        if (wTree > size().width) {
        	
       		// Turns the current negative offset back into a percent of the overflow; e.g. wTree
       		// 500, width 300 and xOff -50 give 50 * 100 / 200 = 25.
       		hdiff = -xOff * 100.0 / (wTree - size().width);
       	}
        
        if (hTree > size().height) {

        	vdiff = -yOff * 100.0 / (hTree - size().height);
        }
        
	    // Clamped to 0..100 because a wider canvas or a smaller tree can push the old offset out
	    // of range.
	    if (hdiff < 0) hdiff = 0;
	    if (hdiff > 100) hdiff = 100;

	    if (vdiff < 0) vdiff = 0;
	    if (vdiff > 100) vdiff = 100;

	    if (wTree > size().width) {
     			
      		// Visible share, position and step, all in percent; a step of 1000 / overflow is about
      		// ten pixels. E.g. wTree 500 and width 300 give a visible share of 60 and a step of 5,
      		// which is 10 of the 200 hidden pixels.
      		Applet.hscrollTree.setValues(size().width * 100.0 / wTree, hdiff, Math.min(100.0, 1000.0 / (wTree - size().width)));
       	} else {
      		
      		// The tree fits, so the bar shows everything at position zero.
      		Applet.hscrollTree.setValues(100.0, 0.0, 100.0);
      	}

	    if (hTree > size().height) {
     			
      		Applet.vscrollTree.setValues(size().height * 100.0 / hTree, vdiff, Math.min(100.0, 1000.0 / (hTree - size().height)));
       	} else {
       		
      		Applet.vscrollTree.setValues(100.0, 0.0, 100.0);
     	}
     }

     
     /**
      * Searches one sibling list depth-first in screen order and handles the first hit; returns
      * true when an expand box or a title was hit, so callers stop searching.
      */
     public final boolean mouseClicked(int xd, int yd, ForumTreeItem item)
     {
     	
     	boolean b;
     	
     	b = false;

     	while (item != null) {

     		  // Plus-Symbol geklickt?
     		
     		if (item.child != null) {
     			
		     	// Texty1 > 0 only once the row has been laid out; the stored expand box is shifted
		     	// by the scroll offsets before the comparison.
		     	if (item.Texty1 > 0 && yd >= item.Symboly1 + yOff && yd <= item.Symboly2 + yOff && xd >= item.Symbolx1 + xOff && xd <= item.Symbolx2 + xOff) {

		     		// If the selected entry lies anywhere below this item, the selection moves to
		     		// this item before the toggle, so it cannot stay hidden in a collapsed thread.
		     		b = subitemSelected(item.child);

		     		if (b) {
		     		
			     		  // Alten auswählten Eintrag freigeben
		     			
			     		if (itemSelected != null) itemSelected.isSelected = false;
			     		
			     		  // Neuen Eintrag auswählen
	
			     		item.isSelected = true;
			     		itemSelected    = item;
	
			     		updateTree();
			     		Applet.ForumUpdate(this);
	
	            		Applet.iconbar.repaint();
	            		Applet.messageInfo.repaint();
	            		    
	            		if (item.msg != null && item.msg.length() > 0) {
	            	 
	                		showMessage(item);
	                	} else {
	                	
	                		Applet.message.setItem(item);
	                		Applet.message.loadMessage();
	                	}
	            	}
		     		
		     		// The toggle comes after any change to the selection; the redraw then shows or
		     		// hides the children.
		     		item.isExpanded = !item.isExpanded;
		     		
			     	updateTree();
			     	Applet.ForumUpdate(this);

			     	return true;
		     	}
		     	}

	     	  // Text geklickt?
  	     	
	     	if (yd >= item.Texty1 + yOff && yd <= item.Texty2 + yOff && xd >= item.Textx1 + xOff && xd <= item.Textx2 + xOff) {
	     	     		
	     		  // Alten auswählten Eintrag freigeben
	     		
	     		if (itemSelected != null) itemSelected.isSelected = false;
	     		
	     		  // Neuen Eintrag auswählen
	
	     		item.isSelected = true;
	     		itemSelected    = item;
	
	     		updateTree();
	     		Applet.ForumUpdate(this);
	
        		Applet.iconbar.repaint();
        		Applet.messageInfo.repaint();
        		    
        		// An entry whose text is already loaded is shown directly; otherwise the message
        		// view is told to fetch it.
        		if (item.msg != null && item.msg.length() > 0) {
        	 
            		showMessage(item);
            	} else {
            	
            		Applet.message.setItem(item);
            		Applet.message.loadMessage();
            	}

        		return true;
	     	}
	     	
	     	// Only expanded children are searched, which matches what paintTree drew.
	     	if (item.child != null && item.isExpanded) {
	     		
	     		b = mouseClicked(xd, yd, item.child);
	     		if (b) return true;
	     	}
	     	
	     	item = item.next;
	     }
     	
     	return false;
     }
     
     
     /**
      * Depth-first search over the siblings and all their descendants, expanded or not; returns
      * the first item with the id, or null.
      */
     private final ForumTreeItem findItem(ForumTreeItem tree, int id)
     {
     
     	ForumTreeItem item;
     	
     	item = tree;
     	
     	while (item != null) {
     		
     		if (item.id == id) {
     			
     			return item;
     		}
     		
     		if (item.child != null) {
     			
     			tree = findItem(item.child, id);
     			if (tree != null) return tree;
     		}
       		
     		item = item.next;
     	}
     	
     	return null;
     }

     
     // =================================================================================================
     // CONSTRUCTOR
     // =================================================================================================
     
     public ForumTree(Forum _applet)
     {

        // Starts unscrolled, with no loading or error state; the tree stays empty until loadTree
        // runs.
        Applet          = _applet;
        xOff            = 0;
        yOff            = 0;

        fLoading        = false;
        fError          = false;
        strError        = "";
     }

     
     // =================================================================================================
     // REDRAW
     // =================================================================================================
     
	 public void paint(Graphics g)
     {
		
	    int w;
	    int h;
	    	 
		w = size().width;
		h = size().height;
	    
        // The loading and error screens cover the whole canvas and return before the tree image is
        // drawn.
        if (fLoading) {
        	
        	g.setColor(Applet.colMsgBg);
        	g.fillRect(0, 0, w, h);
        	
        	g.setColor(Applet.colMsg);
        	g.setFont(Applet.fontMsg);

        	g.drawString("Loading ...", (w - Applet.FMMsg.stringWidth("Loading ...")) / 2, h / 2);
        	return;
        } 
        
        if (fError) {
        	
        	g.setColor(Applet.colMsgBg);
        	g.fillRect(0, 0, w, h);
        	
        	g.setColor(Color.red);
        	g.setFont(Applet.fontMsg);

        	g.drawString("Error", (w - Applet.FMMsg.stringWidth("Error")) / 2, h / 2);
        	// A second line, 14 pixels lower, shows the detail kept in strError.
        	g.drawString(strError, (w - Applet.FMMsg.stringWidth(strError)) / 2, h / 2 + 14);
        	return;
        }
        
        // Scrollbar positions are percents of the overflow; e.g. wTree 500, width 300 and pos 25
        // give (int)(200 * -25 / 100.0) = -50, shifting the image 50 pixels left.
        xOff = (int) ((wTree - size().width) * -Applet.hscrollTree.pos / 100.0);
        yOff = (int) ((hTree - size().height) * -Applet.vscrollTree.pos / 100.0);

        Applet.ForumDrawImage(g, imgTree, xOff, yOff, this);
     }
     
     
     /**
      * Clears the message view and resets all four scrollbars, then remembers the selected id
      * before the tree is replaced.
      */
     public final void reloadTree()
     {
     	
     	Applet.message.fError = false;
     	Applet.message.paintMessage("");
     	
       	Applet.hscrollMsg.setValues(100, 0, 100);
       	Applet.vscrollMsg.setValues(100, 0, 100);
       	
       	Applet.message.repaint();
       	
     	Applet.hscrollMsg.repaint();
     	Applet.vscrollMsg.repaint();

       	Applet.hscrollTree.setValues(100, 0, 100);
       	Applet.vscrollTree.setValues(100, 0, 100);
       	
     	Applet.hscrollTree.repaint();
     	Applet.vscrollTree.repaint();
     	
     	if (itemSelected != null) {
     		
     		// Only the id is kept because loadTree builds new items; parseLine reassigns
     		// itemSelected when a line with this id arrives.
     		iSelected = itemSelected.id;
     	} else iSelected = -1;
     	
     	// Drops the old tree so loadTree starts from an empty root list.
     	Applet.TreeAnchor = null;
     	loadTree();

     	// The reselected item is new and holds no text yet: load it, as a click would.
     	if (itemSelected != null && itemSelected.msg == null) loadMessage(itemSelected);
     }
     
     
     /**
      * Reads the tree synchronously and returns 0 in every case; the outcome is left in fError and
      * strError, and Applet.wait(250) runs after every attempt, the last one included.
      */
     public final int loadTree()
     {
        
        URL url;
        URLConnection urlcon;
        DataInputStream is;
        String  l;
        boolean fReading;
        boolean fFailed;
        
        int i;
        
        i = 0;

        fFailed  = true;
        // Stays set until the end of this method, so the loading notice stays up and clicks are
        // ignored the whole time.
        fLoading = true;
        
        Applet.ForumUpdate(this);
        
          // Bis zu drei Versuche
        
        while (++i <= 3 && fFailed) {

        	// There are up to three attempts. Each one starts as a success until something sets
        	// fFailed, and from an empty tree, so a retry does not add the items read before again.
        	fFailed  = false;
        	Applet.TreeAnchor = null;

            try {
            	
                 fReading = false;
                 
                 // The request is built from the applet's code base, the script name and the forum
                 // name, and asks for the whole tree.
                 url = new URL(Applet.getCodeBase(), Applet.cginame + "?NAME=" + Applet.name + "&ACTION=GETTREE");
                 
                 if (url != null) {
                 	
	                 urlcon = url.openConnection();
	                 
	                 if (urlcon != null) {
	                 	
	                 	// Caching is turned off so that each attempt reads the current tree from
	                 	// the server.
	                 	urlcon.setUseCaches(false);
	                 	is = new DataInputStream(urlcon.getInputStream());
	                 	
	                 	if (is != null) {
	                 	
		                 	while ((l = is.readLine()) != null) {
		                 		
		                 		if (!fReading) {
		                 		
		                 			// Every line up to and including the marker is ignored;
		                 			// parsing starts with the next line.
		                 			if (l.indexOf("--begin tree--") != -1) fReading = true;
		                 			continue;
		                 		}

								// A line that starts with '=' and has more text is a server error;
								// the rest becomes strError and this attempt stops, which leads to
								// another attempt.
								if (l.length() > 1 && l.charAt(0) == '=') {
		                 			
									fFailed  = true;
		                 			strError = l.substring(1);
		                 			
									updateTree();
									
		                 			break;
		                 		}
		    	     			
		                 		// Any other line after the marker goes to parseLine; a malformed
		                 		// number there throws and is reported below as an internal error.
		                 		this.parseLine(l);
		                    }
		                    
		                    is.close();
		                    is = null;
	                 	}
	                 	
	                 	urlcon = null;
	                 }
                 } else {
                 	
					fFailed  = true;
                 	strError = "communication error (invalid CGI script address)";
                 }
            } catch (IOException e) {
                
              	System.out.println(e.toString());
              	
              	fFailed  = true;
            	strError = "communication error (" + e.toString() + ")";
              	                	
            } catch(Exception e) {
            	
            	System.out.println(e.toString());

            	fFailed  = true;
            	strError = "internal error (" + e.toString() + ")";
            }
            
            Applet.wait(250);
        }
        
        // After the loop, fFailed reflects only the last attempt.
        if (fFailed) {
        	
        	fError = true;
        } else {

        	// Widths are measured only after all lines are read, because parseLine leaves twidth
        	// unset.
        	setItemTitles(Applet.TreeAnchor);

        	strError = "";
        	fError   = false;
        }
        
        fLoading = false;
        
        // Final layout with fLoading cleared, so the tree or the error replaces the notice.
        updateTree();
        Applet.ForumUpdate(this);
        
        return 0;
     }
     
     
     /**
      * Sets Imagex1 to -1 in every subtree; paintTree sets it again for each row it lays out, so
      * items under collapsed parents keep -1.
      */
     private void initImagePos(ForumTreeItem item)
     {
     	
     	while (item != null) {
     		
     		item.Imagex1 = -1;
     		
     		if (item.child != null) {
     			
     			initImagePos(item.child);
     		}
     		
     		item = item.next;
     	}
     }
     
     
     /**
      * Renders an already loaded text in the message view and sizes its scrollbars with both
      * positions at zero; an item without text is left alone.
      */
     public void showMessage(ForumTreeItem item)
     {

     	  // Nachricht vorhanden?
     
     	if (item.msg == null) return;

   		Applet.message.paintMessage(item.msg);

   		  // Scrollbars refreshen

   		if (Applet.message.wMsg > Applet.message.size().width) {

   			// Same percent scheme as the tree bars: the visible share, position 0, and a step of
   			// about ten pixels.
   			Applet.hscrollMsg.setValues(Applet.message.size().width * 100.0 / Applet.message.wMsg, 0, Math.min(100, 1000.0 / (Applet.message.wMsg - Applet.message.size().width)));
   		} else Applet.hscrollMsg.setValues(100, 0, 100);

   		if (Applet.message.hMsg > Applet.message.size().height) {

   			Applet.vscrollMsg.setValues(Applet.message.size().height * 100.0 / Applet.message.hMsg, 0, Math.min(100, 1000.0 / (Applet.message.hMsg - Applet.message.size().height)));
   		} else Applet.vscrollMsg.setValues(100, 0, 100);

   		Applet.message.repaint();
     }
   	
     
	 /**
	  * Double buffering: paint draws into an image the size of the canvas, which is then copied in
	  * one step, and that buffer is recreated only when the size changes.
	  */
	 public void update(Graphics g)
     {
		
	    int w;
	    int h;
	    	 
		w = size().width;
		h = size().height;
	    
        if (imgOffScreen == null || w != wOld || h != hOld) {
        	
        	imgOffScreen = Applet.ForumCreateImage(w, h);
        	gOffScreen   = imgOffScreen.getGraphics();
        
        	hOld = h;
            wOld = w;
        }

       	paint(gOffScreen);
        
        Applet.ForumDrawImage(g, imgOffScreen, 0, 0, this);
     }
     
     
     /**
      * True when any item in this sibling list or in any subtree below it, expanded or not, has
      * isSelected; the search stops at the first match.
      */
     public final boolean subitemSelected(ForumTreeItem item)
     {

     	boolean b;
     	
     	b = false;

     	while (item != null) {

     		if (item.isSelected) {

     			b = true;
     			break;
     		}
     		
    		if (item.child != null) {
			     			
    			b = subitemSelected(item.child);
    		}
	     		
	    	if (b) break;
	    	
	     	item = item.next;
	     }

     	return b;
     }
  
  
     // =================================================================================================
     // EVENTS
     // =================================================================================================
  
     public boolean mouseDown(Event evt, int x, int y)
     {
     	
     	// Clicks while loading are ignored because TreeAnchor is being rebuilt; the event counts
     	// as handled either way.
     	if (! fLoading) {
     	
     		mouseClicked(x, y, Applet.TreeAnchor);
     	}

        return true;
     }
     
          
     //**********************************************************************************************************************
     // paintTree()
     //======================================================================================================================
     
     public final void paintTree(Graphics g, ForumTreeItem item, int xline, boolean fsize)
     {
     
        int  _xOffset;
        int  _y;
        int  h;
        int  low;
 
        int  y1;
        int  y2;
        int  y3;
        
        int  a;
        int  asc;
        
        boolean fRoot = false;
        
        Font        fo = Applet.fontTree;
        FontMetrics fm = Applet.FMTree;
        Color       co = Applet.colTreeText;

        // A call that starts at the root resets the cursor and, in the sizing pass, the tree size;
        // recursive calls for child lists go on from the shared xOffset and y.
        if (item == Applet.TreeAnchor) {
        	
    		fRoot   = true;
    		
        	level   = 0;
            xOffset = 4;
            y       = 4;

        	if (fsize) {
        		
        		// Sizing starts from the same 4-pixel margin as the first row.
        		wTree = 4;
        		hTree = 4;
        	}
        		
        	  // Bildposition initialisieren

         	initImagePos(item);

         	  // Hintergrund
         	
        	if (! fsize) {
        		
	            // Fills the whole image so that areas without rows are cleared.
	            g.setColor(Applet.colTreeBg);
	            g.fillRect(0,0,wTree,hTree);
        	}
         }

        // Each sibling starts from the list's left edge; xOffset moves right while a row is laid
        // out and is reset after it.
        _xOffset = xOffset;
        a        = 0;
        
        while (item != null) {
        	
	        _y    = y;

            asc     = fm.getAscent();
            // Row height is the font ascent, at least 8 for the expand box, raised to the icon
            // height; e.g. ascent 11 with a 16-pixel icon gives h = 16.
            h       = asc;
	        if (h < 8) h = 8;
	        
	        if (item.isSelected) {
	        	
	        	if (item.imageOpen != null) {
	        		
	        		a = item.imgOpenHeight;
	        		if (a > h) h = a;
	        	} else
		        if (item.image != null) {
		        
		       		a = item.imgHeight;
		       		if (a > h) h = a;
		        }
	        } else {
	        	
	       		if (item.image != null) {
	       			
		       		a = item.imgHeight;
		       		if (a > h) h = a;
			    }
	        }
	        
	          //-------------------------------
	          //"-" zeichnen
	          //-------------------------------

        	y2 = _y + (h - asc) / 2 + fm.getAscent();
	        // y2 is the text baseline centred in the row, y3 sits one pixel below the centred
	        // 8-pixel box, and y1 is the top of the centred icon; e.g. _y 4, h 16, ascent 11 and
	        // icon 16 give y2 = 17, y3 = 17 and y1 = 5.
	        y3 = _y + h - (h - 8) / 2 + 1;
	        y1 = _y + (h - a) / 2 + 1;

            // The next row starts below the row height, descent, leading and one pixel; the sizing
            // pass grows hTree to this bottom.
            low = _y + h + fm.getDescent() + fm.getLeading() + 1;
            
            if (fsize && low > hTree) hTree = low;
            
	        if (item.child != null) {
                
	        	// The stored box is 12 pixels wide and 8 high, wider than the drawn 8 by 8 square,
	        	// so clicks just to its right still toggle.
	        	item.Symbolx1 = xOffset + 1;
	        	item.Symboly1 = y3 - 8;
	        	
            	item.Symbolx2 = item.Symbolx1 + 8 + 4;
            	item.Symboly2 = item.Symboly1 + 8;
            	
                if (! fsize) {
                	
    	            g.setColor(Applet.colTreeLine);
            		g.drawRect(item.Symbolx1,item.Symboly1,8,8);
    	    
    	            g.setColor(Applet.colTreePlus);
    	                
            		// The horizontal bar is always drawn; the vertical bar is added only while
            		// collapsed, which makes a plus.
            		g.drawLine(xOffset + 3,y3 - 4,xOffset + 7,y3 - 4);                      // -
                                
                    if (! item.isExpanded) {
                    	
                        g.drawLine(xOffset + 1 + 4,y3 - 2,xOffset + 1 + 4,y3 - 8 + 2); // |
                    }
                }
                
                xOffset += 11;

                xline = y3 - 8 - 2;
            } else {

            	xOffset += 7;
                xline = y3 - 4;
            }

	          //-------------------------------
	          //Bild zeichnen
	          //-------------------------------
            
	        xOffset = _xOffset + 8 + 8;

            // The hit rectangle starts at the icon, so clicking the icon also selects the entry.
            item.Textx1 = xOffset;
            
            if (low > 0) {
  	          
                // The icon goes at the text start, using imageOpen for a selected item when it is
                // set, and the text moves right by the icon width plus 6.
                item.Imagex1 = xOffset;
                item.Imagey1 = y1;
                
                if (item.isSelected) {
                	
                	if (item.imageOpen != null) {
                		
    	            	if (! fsize) Applet.ForumDrawImage(g, item.imageOpen, xOffset, y1, Applet);
       	            	xOffset += item.imgOpenWidth + 6;
                	} else
   		            if (item.image != null) {
   		            	
    	            	if (! fsize) Applet.ForumDrawImage(g, item.image, xOffset, y1, Applet);
       	            	xOffset += item.imgWidth + 6;
   	                }
                } else {
                	
	                if (item.image != null) {
	                	
    	            	if (! fsize) Applet.ForumDrawImage(g, item.image, xOffset, y1, Applet);
       	            	xOffset += item.imgWidth + 6;
	                }
                }
            }
            
	          //-------------------------------
	          //Text zeichnen
	          //-------------------------------

            item.Texty1 = y2 - fm.getAscent() - 1;
            
            // The hit rectangle spans the icon and the measured title, and vertically the text
            // height plus a pixel above and below.
            item.Textx2 = xOffset + item.twidth + 2;
            item.Texty2 = item.Texty1 + asc + fm.getDescent() + 2;
            
            // wTree grows to the right end of the widest row.
            if (fsize && xOffset + item.twidth + 2 > wTree) wTree = xOffset + item.twidth + 2;
            
            if (low > 0 && ! fsize) {
            
                if (item.isSelected) {
                		              		
                	g.setColor(co);
    	            // A selected title is drawn reversed: a box filled in the text colour, then
    	            // the text in colTreeRev.
    	            g.fillRect(xOffset - 1,item.Texty1,item.twidth + 3,item.Texty2 - item.Texty1);
    	            
    	            g.setColor(Applet.colTreeRev);
    	        } else g.setColor(co);
                	
                g.setFont(fo);
                
                g.drawString(item.text,xOffset + 1,y2);
                
                String str;
                
   				if (item.subitems == 0) {
	     			
   					str = " (" + item.name + ") - " + item.date;
	     		} else {
	     			
   					str = " (" + item.name + ") [" + item.subitems + "] - " + item.date;
   				}
   				
                g.setFont(Applet.fontMsg);
                
                // The suffix is drawn in the message font right after the title, matching the
                // width setItemTitles added to twidth.
                g.drawString(str, xOffset + 1 + Applet.FMTree.stringWidth(item.text), y2);
            }
                
	          //-------------------------------
	          //Untereinträge zeichnen
	          //-------------------------------
            
            y = low;

            // Children are laid out right after their parent row and indented by xIndent; a
            // collapsed subtree takes no space.
            if (item.child != null) {
            	
            	if (item.isExpanded) {

		            xOffset = _xOffset + xIndent;

		            level++;	

		            paintTree(g, item.child, y3 - 4, fsize);

		            level--;
            	}
            }

     		// Restores the left edge so the next sibling lines up with this one.
     		xOffset = _xOffset;
	        
            item = item.next;
        }

        if (fsize && fRoot) {
            
        	  // Baum größer machen für sicheres Scrollen
        	
            hTree += 4;
            // Adds a 4-pixel margin and then raises the size to at least the canvas, so the
            // overflow used in paint is never negative.
            wTree += 4;
            
       		wTree = Math.max(size().width, wTree);
       		hTree = Math.max(size().height, hTree);
        }
     }

   
     /**
      * Fields are separated by '|' in this order: id, parent id, type, title, name, email,
      * homepage and date, then the message, which runs to the end of the line and may contain '|'.
      * Returns -1 when the separators run out before the date, otherwise 0.
      */
     public final int parseLine(String l)
     {
     	
     	ForumTreeItem item;
     	ForumTreeItem item2;
     	ForumTreeItem item3;
     	
     	String l2;
     	
     	int   i;
     	int   i2;
     	
     	int    parentId;
     	int    type;

        l = Applet.decodeLine(l);
        
     	i        = 0;
     	parentId = -1;
     	// Defaults for the leading fields when they are absent.
     	type     = TYPE_INFO;
     	i2       = l.indexOf('|');
     	
     	if (i2 == -1) return -1;
      	
     	item = new ForumTreeItem();
     	
     	// A field is read only while another separator follows; e.g. "5|-1|2|Hi|Ann|||d|text"
     	// gives id 5, a root item, a question, an empty email and homepage, date "d" and message
     	// "text".
     	if (i2 > 0) {
     		
     		item.id = Integer.parseInt(l.substring(i,i2));
     		i       = i2 + 1;
     		i2      = l.indexOf('|',i);
     	}
     	
     	if (i2 > 0) {
     		
     		parentId = Integer.parseInt(l.substring(i,i2));
     		i        = i2 + 1;
     		i2       = l.indexOf('|',i);
     	}
     	
     	if (i2 > 0) {
     		
     		type = Integer.parseInt(l.substring(i,i2));
     		i    = i2 + 1;
     		i2   = l.indexOf('|',i);
     	}
     	
     	if (i2 > 0) {
     		
     		item.text = l.substring(i,i2);
     		i         = i2 + 1;
     		i2        = l.indexOf('|',i);
     	}

     	if (i2 > 0) {
     		
     		item.name = l.substring(i,i2);
     		i         = i2 + 1;
     		i2        = l.indexOf('|',i);
     	}

     	if (i2 > 0) {
     		
     		item.email = l.substring(i,i2);
     		i          = i2 + 1;
     		i2         = l.indexOf('|',i);
     	}

     	if (i2 > 0) {
     		
     		item.url = l.substring(i,i2);
     		i        = i2 + 1;
     		i2       = l.indexOf('|',i);
     	}

     	  // Zeile unvollständig
     	
     	if (i2 <= 0) return -1;

     	item.date  = l.substring(i,i2);

     	i     = i2 + 1;
     	i2    = l.indexOf('|',i);

     	l2 = l.substring(i);
     	
     	// An empty message leaves msg null, so a click fetches the text through the message view
     	// instead of showing it.
     	if (l2.length() > 0) item.msg  = l2;
     	
	    switch (type) {
	    
	    // Each known type gives the closed and the open icon the same image.
	    case TYPE_QUESTION:  item.image = Applet.imgQuestion;
	    					 item.imageOpen = Applet.imgQuestion;
	                         break;
	    case TYPE_ANSWER:    item.image = Applet.imgAnswer;
	    				 	 item.imageOpen = Applet.imgAnswer;
	                         break;
	    case TYPE_INFO:      item.image = Applet.imgInfo;
	    				 	 item.imageOpen = Applet.imgInfo;
	                         break;
	    }
	    
	    // Eintrag ausgewählt?
	    
	    if (iSelected != -1 && iSelected == item.id) {
	    	
	    	// Restores the selection saved by reloadTree onto the new item with the same id.
	    	item.isSelected = true;
	    	itemSelected    = item;
	    }
	    
	    	// Bildgröße
	    
	    item.imgWidth      = item.image.getWidth(Applet);
	    // Image.getWidth and getHeight return -1 while the size is not yet known, with the applet
	    // as observer.
	    item.imgHeight     = item.image.getHeight(Applet);

	    item.imgOpenWidth  = item.imageOpen.getWidth(Applet);
	    item.imgOpenHeight = item.imageOpen.getHeight(Applet);
	    
	    	// URL's erzeugen
	    
        if (item.email.length() > 0) {
        	
			// Links are built only for fields that are not empty.
			item.urlEMail  = Applet.getURL("mailto:" + item.email);
		}
						            
        if (item.url.length() > 0) item.urlHomepage = Applet.getURL(item.url);

	    	// Eintrag in Baum einfügen
	    
	    item.child  = null;
	    	
	    // Roots are pushed onto the front of the list, so they appear in reverse reading order.
	    if (parentId == -1) {
	    	
	    	item.parent  = null;
	    	
	    	item.next    = Applet.TreeAnchor;

	    	item.level   = 1;
	    	
	    	Applet.TreeAnchor  = item;
	    } else {

		    	// Parent-Eintrag suchen
		    
		    item2 = findItem(Applet.TreeAnchor, parentId);
		    
		    // Each ancestor's reply count grows by one and level becomes the depth, with roots at
		    // 1; if the parent is not in the tree yet, the item is never linked, so parents must
		    // come before their replies.
		    if (item2 != null) {
		    	
		    	item3 = item2;
		    	
		    	item3.subitems = item3.subitems + 1;
		    	
		    	item.level = 2;

		    	while (item3.parent != null) {

		    		  // Nur wenn Parent gefunden wurde
		    		
		    		item.level++;
		    		item3.parent.subitems = item3.parent.subitems + 1;

		    		item3 = item3.parent;		    	
		    	}
		    	
		    	item.parent = item2;

		    	if (item2.child == null) {
			    		
		    		item2.child = item;
		    	} else {
		    		
		    		// Replies are also prepended, so siblings end up in reverse reading order.
		    		item.next     = item2.child;
		    		item2.child   = item;
		    	}
				    	
		    	return 0;
		    }
	    }
     	
	    return 0;
     }
}

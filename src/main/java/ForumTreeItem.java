/*
 * One node of the forum tree: sibling, child and parent links, the entry data parseLine reads from
 * a tree line, and the rectangles paintTree writes for hit testing.
 */
import java.awt.Image;
import java.net.URL;

//******************************************************************************

public final class ForumTreeItem
{
	
	  // ID
	
	public int           id;
	
	/**
	 * Siblings form a singly linked list; child is the head of the reply list, and parent is null
	 * for roots.
	 */
	public ForumTreeItem next;
	public int           level;
		
	public ForumTreeItem child;
	public ForumTreeItem parent;

	public boolean       isSelected;
	public boolean       isExpanded;
		
      // Item spezifische Daten
	
    public String text;
    public String name;
    public String email;
    public URL    urlEMail;
    
    public String url;
    public URL    urlHomepage;
    
    public String date;
    public String msg;
 				
    public int twidth;
    /**
     * Counts all replies below this item at any depth; parseLine adds one to every ancestor as
     * each reply is linked.
     */
    public int subitems;

  // Graphics
	
    public String imageName;
    public String imageOpenName;
    
    public int imageIndex;
    public int imageOpenIndex;

    public Image image;
	public Image imageOpen;
 
	public Image imageLoad;
	public Image imageOpenLoad;
 
    /**
     * Expand box, icon and title positions in tree-image coordinates, before scrolling; Imagex1 is
     * -1 for a row not laid out in the last pass.
     */
    public int Symbolx1;
    public int Symboly1;
    public int Symbolx2;
    public int Symboly2;

    public int Imagex1;
    public int Imagey1;

    public int Textx1;
    public int Texty1;
    public int Textx2;
    public int Texty2;

    public int imgWidth;
    public int imgHeight;

    public int imgOpenWidth;
    public int imgOpenHeight;

    
    // =================================================================================================
    // CONSTRUCTOR
    // =================================================================================================
     
	public ForumTreeItem()
	{	

	}
}

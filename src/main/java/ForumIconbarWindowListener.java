/*
 * Ends the whole JVM with exit status 0 when the window is closing.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ForumIconbarWindowListener extends WindowAdapter
{
	ForumIconbarWindowListener(ForumIconbar iconbar)
	{
		super();
	}

	public void windowClosing(WindowEvent e)
	{
		System.exit(0);
	}
}

/*
 * Mutable holder pairing a link string and URL with five integer coordinates.
 */
import java.net.URL;

public final class ForumLink
{
    public String strLink;
    public URL    link;
    public int    y;
    public int    x1;
    public int    y1;
    public int    x2;
    public int    y2;
}

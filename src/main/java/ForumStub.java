import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

// Stands in for the browser when Forum runs as a program: it hands the applet the
// parameters of Forum.properties, each overridden by a name=value argument, and the
// code base; showDocument prints the URL, as there is no browser to show it.
public class ForumStub implements AppletStub, AppletContext {

	private Properties params = new Properties();

	private URL codeBase;

	public ForumStub(String[] args) throws IOException {
		InputStream in = ForumStub.class.getResourceAsStream("/Forum.properties");
		params.load(in);
		in.close();
		for (int i = 0; i < args.length; i++) {
			int pos = args[i].indexOf('=');
			if (pos > 0) {
				params.put(args[i].substring(0, pos), args[i].substring(pos + 1));
			}
		}
		codeBase = new URL(params.getProperty("codebase"));
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return params.getProperty(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return null;
	}

	public void showDocument(URL url) {
		System.out.println("showDocument " + url);
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + " " + target);
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}
}

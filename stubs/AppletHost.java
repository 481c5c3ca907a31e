/*
 * Stand-in for the web browser that hosts the applet: no browser or applet
 * viewer runs applets any more. It shows the applet in a Frame and does the
 * host's part of AppletStub and AppletContext, and no more.
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The page that holds the applet, and the browser that shows it.
 */

public class AppletHost implements AppletStub, AppletContext
{
	// the <param> tags of the page
	private final Map<String, String> params = new HashMap<String, String>();
	// the folder (or jar) from which the applet and its resources are loaded
	private final URL base;

	private AppletHost(String[] args) throws MalformedURLException
	{
		for (String arg : args) {
			int i = arg.indexOf('=');
			params.put(arg.substring(0, i), arg.substring(i + 1));
		}
		base = new URL(Mahjongg.class.getResource("Mahjongg.class"), ".");
	}

	/**
	 * Starts the game.
	 * @param args the page's parameters, each as <code>name=value</code>.
	 */
	public static void main(String[] args) throws Exception
	{
		start(args);
	}

	/**
	 * Shows a new applet of 640 x 480 in a Frame and starts it as a browser does.
	 * @param args the page's parameters, each as <code>name=value</code>.
	 * @return the started applet.
	 */
	public static Mahjongg start(String[] args) throws Exception
	{
		final Mahjongg applet = new Mahjongg();
		applet.setStub(new AppletHost(args));
		applet.setPreferredSize(new Dimension(640, 480));

		Frame frame = new Frame("Mahjongg");
		frame.add(applet);
		frame.pack();
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		// init needs the applet's peer, and must end before the applet paints
		applet.setVisible(false);
		frame.setVisible(true);
		applet.init();
		applet.setVisible(true);
		applet.start();
		applet.requestFocus();
		return applet;
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return base;
	}

	public URL getCodeBase()
	{
		return base;
	}

	public String getParameter(String name)
	{
		return params.get(name);
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int width, int height)
	{
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	/**
	 * Prints the page that a browser would open.
	 */
	public void showDocument(URL url, String target)
	{
		System.out.println("showDocument " + url + " " + target);
	}

	public void showDocument(URL url)
	{
	}

	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	public Applet getApplet(String name)
	{
		return null;
	}

	public Enumeration<Applet> getApplets()
	{
		return null;
	}

	public void showStatus(String status)
	{
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return null;
	}
}

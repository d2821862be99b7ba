package de.braretro.coto.CotoGps;

import de.braretro.coto.CotoGps.Util.ResImageIcon;

import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * The help window; one instance shows the HTML page of a topic from the resources res/help/.
 */
public class CotoHtmlViewer extends JFrame
{
	/**
	 * There is one window for the whole program; every menu bar's Help item reuses it.
	 */
	private static CotoHtmlViewer viewer = null;

	JEditorPane pane;

	private CotoHtmlViewer()
	{
		super(Main.PRG + " Help");
		pane = new JEditorPane();
		pane.setEditable(false);
		getContentPane().add(new JScrollPane(pane));
		setIconImage(new ResImageIcon("res/icon.gif").getImage());
		setSize(480, 400);
	}

	public static CotoHtmlViewer getHtmlViewer()
	{
		// The window is created on the first request and reused afterwards. No lock guards this
		// check.
		if (viewer == null)
			viewer = new CotoHtmlViewer();
		return viewer;
	}

	/**
	 * Shows the page of topic (General, Marker, Track, Map or Log) and brings the window to the
	 * front.
	 */
	public void showHelp(String topic)
	{
		URL url = getClass().getClassLoader().getResource("res/help/" + topic + ".html");
		try
		{
			pane.setPage(url);
		}
		catch (IOException e)
		{
			// A failure is shown as text in the pane rather than a dialog, so the window still
			// opens.
			pane.setText("No help for " + topic + ": " + e);
		}
		setVisible(true);
		toFront();
	}
}

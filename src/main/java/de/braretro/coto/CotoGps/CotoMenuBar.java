package de.braretro.coto.CotoGps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Menu bar of a panel; done() appends the Help menu that opens the help page of the panel's topic.
 */
public class CotoMenuBar extends JMenuBar implements ActionListener
{
	String topic;

	/**
	 * The topic is both the item label and the page name, res/help/<topic>.html.
	 */
	public CotoMenuBar(String topic)
	{
		super();
		this.topic = topic;
	}

	/**
	 * Called after the panel has added its own menus, so Help comes last.
	 */
	public void done()
	{
		JMenu help = new JMenu("Help");
		JMenuItem item = new JMenuItem(topic + " Help...");
		item.addActionListener(this);
		help.add(item);
		add(help);
	}

	public void actionPerformed(ActionEvent e)
	{
		// All bars share the single viewer, so asking for help from another panel replaces the
		// page shown.
		CotoHtmlViewer.getHtmlViewer().showHelp(topic);
	}
}

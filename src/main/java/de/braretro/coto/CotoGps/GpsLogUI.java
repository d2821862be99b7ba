/*
 * Shows the NMEA sentences of a log database as read-only monospaced text. The File menu's load
 * item opens a file chooser, reads the chosen file through CotoGpsLogDB and replaces the text with
 * its log. The text is only replaced after the read succeeds, so a failed load keeps what was
 * shown before and reports the exception's message in an error dialog over the frame.
 */
package de.braretro.coto.CotoGps;

import de.braretro.coto.CotoGps.Log.CotoGpsLogDB;
import de.braretro.coto.CotoGps.Util.CotoFileChooser;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Swing class to view the NMEA sentences of a log database.
 */
public class GpsLogUI extends CotoPanel implements ActionListener {

	static final String loadCmd = "loadCmd";

	JFrame    frame;
	JTextArea text;

	public GpsLogUI(JFrame aFrame) {
		super();
		this.frame = aFrame;

		setLayout(new BorderLayout());

		CotoMenuBar menu = new CotoMenuBar("Log");
		JMenu menuFile = new JMenu("File");
		menu.add(menuFile);
		// The File menu is already in the bar, so done() appends Help after it; items added to
		// menuFile below still show.
		menu.done();

		JMenuItem jmi = new JMenuItem("Load LogDB...");
		jmi.setActionCommand(loadCmd);
		jmi.addActionListener(this);
		menuFile.add(jmi);

		text = new JTextArea();
		text.setEditable(false);
		text.setFont(new Font("Monospaced", Font.PLAIN, 12));

		add(menu, BorderLayout.NORTH);
		add(new JScrollPane(text), BorderLayout.CENTER);
	}

	public void actionPerformed(ActionEvent aEvent) {
		if (aEvent.getActionCommand().equals(loadCmd)) {
			JFileChooser fc = new CotoFileChooser("LOAD_"+getTitle(), "LOGG");
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				try {
					CotoGpsLogDB logdb = new CotoGpsLogDB(fc.getSelectedFile().getAbsolutePath());
					logdb.read();
					text.setText(logdb.getLog());
					// Puts the caret back at the start so the scroll pane shows the first sentence
					// instead of the end of the inserted text.
					text.setCaretPosition(0);
				} catch (CotoGpsException cex) {
					JOptionPane.showMessageDialog(frame, cex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Becomes the main window's caption when this panel is shown, and the suffix of the chooser
	 * key "LOAD_" + title.
	 */
	public String getTitle() {
		return Main.PRG + " Log";
	}
}

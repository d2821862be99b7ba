package de.braretro.coto.CotoGps;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Base of the panels shown in the centre of Main. A panel with unsaved changes asks before it is
 * stopped.
 */
public class CotoPanel extends JPanel
{
	/**
	 * Subclasses set this flag, and here only onStop reads it.
	 */
	private boolean data_changed = false;

	public void setDataChanged(boolean changed)
	{
		data_changed = changed;
	}

	/**
	 * Returns true when the panel may stop: nothing is unsaved, or the user agreed to discard the
	 * changes.
	 */
	public boolean onStop()
	{
		if (!data_changed)
			return true;
		// Closing the dialog counts like No, since only YES_OPTION lets the panel stop.
		int i = JOptionPane.showConfirmDialog(this, "Discard unsaved changes?", getTitle(),
				JOptionPane.YES_NO_OPTION);
		return i == JOptionPane.YES_OPTION;
	}

	public String getTitle()
	{
		return Main.PRG;
	}
}

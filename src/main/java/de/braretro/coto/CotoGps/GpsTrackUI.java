/*
 * Loads a track database file chosen by the user, draws its points in a TrackPanel and keeps a
 * separate TrackExtra window and a column of sliders in step with it. Every command from menus and
 * the rotate check box goes through actionPerformed, which passes any command beginning with
 * "expCmd" to doExport and handles the rest itself. The track-dependent menu items are disabled
 * together until a load succeeds and disabled together again on Reset. The 3D sliders follow the
 * is_3d flag set by toggle3D, and the tool items follow is_extra_active set by toggleExtra. The
 * panel hands itself to TrackExtra, and the ITrackerUI methods move the focus or delete a point,
 * so they need a track to be loaded first.
 */
package de.braretro.coto.CotoGps;

import de.braretro.coto.CotoGps.Track.CotoGpsTrackDB;
import de.braretro.coto.CotoGps.Track.Exporter.GPXExporter;
import de.braretro.coto.CotoGps.Track.Exporter.IGCExporter;
import de.braretro.coto.CotoGps.Track.Exporter.KMZExporter;
import de.braretro.coto.CotoGps.Track.Exporter.TOPExporter;
import de.braretro.coto.CotoGps.Track.ITrackExporter;
import de.braretro.coto.CotoGps.Track.TrackPoint;
import de.braretro.coto.CotoGps.Util.CotoFileChooser;
import de.braretro.coto.CotoGps.Util.ResImageIcon;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Swing class to view and edit GPS track data.
 */
public class GpsTrackUI extends CotoPanel implements ITrackerUI, ActionListener,
																														 ChangeListener, MenuListener,
																														 WindowListener {
	
	/**
	 * Action command strings shared by the menu items, the check box and the dispatch in
	 * actionPerformed.
	 */
	static final String loadCmd     = "loadCmd";
	static final String renameCmd   = "renameCmd";
	static final String printCmd    = "printCmd";
	static final String threeCmd    = "threeCmd";
	static final String corrCmd     = "corrCmd";
	static final String rotateCmd   = "rotateCmd";
	static final String extraCmd    = "extraCmd";
	static final String expCmd      = "expCmd";
	static final String resetCmd    = "resetCmd";
	
	/**
	 * Tool commands whose menu items are enabled only while the extra window is shown.
	 */
	static final String cmdMaxSpd  = "cmdMaxSpd";
	static final String cmdMinAlt  = "cmdMinAlt";
	static final String cmdMaxAlt  = "cmdMaxAlt";
	
	// Fake export command for .coto database format
	static final String expCmdCOTO = "expCmdCOTO";
	/**
	 * actionPerformed sends every command that starts with "expCmd" to doExport, so new export
	 * commands must keep that prefix and other commands must not use it.
	 */
	static final String expCmdGPX  = "expCmdGPX";
	static final String expCmdIGC  = "expCmdIGC";
	static final String expCmdKMZ  = "expCmdKMZ";
	static final String expCmdTOP  = "expCmdTOP";
	
	static final int EXPORT_GPX = 1;
	static final int EXPORT_IGC = 2;
	static final int EXPORT_KMZ = 3;
	static final int EXPORT_TOP = 4;
	static final int EXPORT_WHATEVER = 5;

	/**
	 * Owner of the dialogs, and the window the extra window is placed beside.
	 */
	JFrame     frame;
	TrackPanel track       = null;
	TrackExtra extra       = null;
	/**
	 * Null until a load succeeds and again after Reset.
	 */
	CotoGpsTrackDB trackdb = null;

	JSlider    zvp_slider  = null;
	JSlider    zoom_slider = null;
	JSlider    x_slider    = null;
	JSlider    y_slider    = null;
	JSlider    z_slider    = null;
	JCheckBox  cb          = null;
	/**
	 * is_3d is changed only through toggle3D, and is_extra_active only through toggleExtra, so the
	 * slider and menu states stay matched to them.
	 */
	boolean    is_3d = false;
	boolean    is_extra_active = false;

	/**
	 * Enabled together after a successful load and disabled together by Reset.
	 */
	JMenuItem  mi_print  = null;
	JMenuItem  mi_rename = null;
	JMenuItem  mi_save   = null;
	JMenuItem  mi_3d     = null;
	JMenuItem  mi_cd     = null;
	JMenuItem  mi_extra  = null;
	JMenuItem  mi_gpx    = null;
	JMenuItem  mi_igc    = null;
	JMenuItem  mi_kml    = null;
	JMenuItem  mi_top50  = null;
	JMenuItem  mi_reset  = null;

	// Some tools
	JMenuItem tl_maxspeed = null;
	JMenuItem tl_minalt   = null;
	JMenuItem tl_maxalt   = null;

	/**
	 * Builds the menus with every track-dependent item disabled, then the sliders, which stay
	 * disabled until the 3D view is switched on.
	 */
	public GpsTrackUI(JFrame aFrame) {
		super();
		this.frame = aFrame;

		setLayout(new BorderLayout());

		CotoMenuBar menu  = new CotoMenuBar("Track");

		JMenu menuFile = new JMenu("File");
		menu.add(menuFile);
		menuFile.addMenuListener(this);
		
		JMenu menuTools = new JMenu("Tools");
		menu.add(menuTools);
		menuTools.addMenuListener(this);
		
		menu.done();
		
		JMenuItem jmi = new JMenuItem("Load TrackDB...");
		jmi.setActionCommand(loadCmd);
		jmi.addActionListener(this);
		menuFile.add(jmi);

		mi_rename = new JMenuItem("Rename...");
		mi_rename.setActionCommand(renameCmd);
		mi_rename.addActionListener(this);
		mi_rename.setEnabled(false);
		menuFile.add(mi_rename);

		mi_print = new JMenuItem("Print...");
		mi_print.setActionCommand(printCmd);
		mi_print.addActionListener(this);
		mi_print.setEnabled(false);
		menuFile.add(mi_print);

		mi_save = new JMenuItem("Save");
		// Save uses an "expCmd" command so it reaches doExport, which writes the database back
		// instead of exporting.
		mi_save.setActionCommand(expCmdCOTO);
		mi_save.addActionListener(this);
		mi_save.setEnabled(false);
		menuFile.add(mi_save);

		menuFile.add(new JSeparator());

		mi_3d = new JMenuItem("3D");
		mi_3d.setActionCommand(threeCmd);
		mi_3d.addActionListener(this);
		mi_3d.setEnabled(false);
		menuFile.add(mi_3d);
		
		mi_cd = new JMenuItem("Correct Data");
		mi_cd.setActionCommand(corrCmd);
		mi_cd.addActionListener(this);
		mi_cd.setEnabled(false);
		menuFile.add(mi_cd);
		
		mi_extra = new JMenuItem("Extra...");
		mi_extra.setActionCommand(extraCmd);
		mi_extra.addActionListener(this);
		mi_extra.setEnabled(false);
		menuFile.add(mi_extra);
		
		menuFile.add(new JSeparator());
    
		mi_gpx = new JMenuItem("Export as GPX");
		mi_gpx.setActionCommand(expCmdGPX);
		mi_gpx.addActionListener(this);
		mi_gpx.setEnabled(false);
		menuFile.add(mi_gpx);

		mi_igc = new JMenuItem("Export as IGC");
		mi_igc.setActionCommand(expCmdIGC);
		mi_igc.addActionListener(this);
		mi_igc.setEnabled(false);
		menuFile.add(mi_igc);

		mi_kml = new JMenuItem("Export as KMZ (Google Earth)");
		mi_kml.setActionCommand(expCmdKMZ);
		mi_kml.addActionListener(this);
		mi_kml.setEnabled(false);
		menuFile.add(mi_kml);

		mi_top50 = new JMenuItem("Export as TOP50 Overlay");
		mi_top50.setActionCommand(expCmdTOP);
		mi_top50.addActionListener(this);
		mi_top50.setEnabled(false);
		menuFile.add(mi_top50);

		menuFile.add(new JSeparator());

		mi_reset = new JMenuItem("Reset");
		mi_reset.setActionCommand(resetCmd);
		mi_reset.addActionListener(this);
		mi_reset.setEnabled(false);
		menuFile.add(mi_reset);

		tl_maxspeed = new JMenuItem("Show Max. Speed Point");
		tl_maxspeed.setActionCommand(cmdMaxSpd);
		tl_maxspeed.addActionListener(this);
		tl_maxspeed.setEnabled(false);
		menuTools.add(tl_maxspeed);

		tl_minalt = new JMenuItem("Show Min. Alt. Point");
		tl_minalt.setActionCommand(cmdMinAlt);
		tl_minalt.addActionListener(this);
		tl_minalt.setEnabled(false);
		menuTools.add(tl_minalt);

		tl_maxalt = new JMenuItem("Show Max. Alt. Point");
		tl_maxalt.setActionCommand(cmdMaxAlt);
		tl_maxalt.addActionListener(this);
		tl_maxalt.setEnabled(false);
		menuTools.add(tl_maxalt);


		//
		// Construct sliders panel
		//

		track = new TrackPanel();

		JPanel zoom_panel = new JPanel();
		zoom_panel.setLayout(new BoxLayout(zoom_panel, BoxLayout.Y_AXIS));

		// Range 0..3000; changing the value fires stateChanged, which passes it to the track
		// panel.
		zvp_slider = new JSlider(JSlider.VERTICAL, 0, 3000, 0);
		zvp_slider.addChangeListener(this);
		zvp_slider.setToolTipText("Perspective");
		zvp_slider.setEnabled(false);
		zoom_panel.add(zvp_slider);

		zoom_slider = new JSlider(JSlider.VERTICAL, 0, 3000, 0);
		zoom_slider.addChangeListener(this);
		zoom_slider.setToolTipText("Zoom");
		zoom_slider.setEnabled(false);
		zoom_panel.add(zoom_slider);

		// Checked means the 3D view rotates; unchecking it pauses rotation and enables the X, Y
		// and Z sliders.
		cb = new JCheckBox("", true);
		cb.addActionListener(this);
		cb.setActionCommand(rotateCmd);
		cb.setToolTipText("Rotate");
		cb.setEnabled(false);
		zoom_panel.add(cb);

		JPanel pos_panel = new JPanel();
		pos_panel.setLayout(new BoxLayout(pos_panel, BoxLayout.Y_AXIS));

		// Range 0..255; enabled only while rotation is paused in the 3D view.
		x_slider = new JSlider(JSlider.VERTICAL, 0, 255, 0);
		x_slider.addChangeListener(this);
		x_slider.setToolTipText("X");
		x_slider.setEnabled(false);
		pos_panel.add(x_slider);

		y_slider = new JSlider(JSlider.VERTICAL, 0, 255, 0);
		y_slider.addChangeListener(this);
		y_slider.setToolTipText("Y");
		y_slider.setEnabled(false);
		pos_panel.add(y_slider);

		z_slider = new JSlider(JSlider.VERTICAL, 0, 255, 0);
		z_slider.addChangeListener(this);
		z_slider.setToolTipText("Z");
		z_slider.setEnabled(false);
		pos_panel.add(z_slider);

		JPanel slider_panel = new JPanel();
		slider_panel.setLayout(new BoxLayout(slider_panel, BoxLayout.X_AXIS));
		slider_panel.add(zoom_panel);
		slider_panel.add(pos_panel);

		add(menu, BorderLayout.NORTH);
		add(slider_panel, BorderLayout.EAST);
		add(track, BorderLayout.CENTER);

		// Created once and kept hidden until toggleExtra shows it; the window listener sends a
		// close of that window through toggleExtra.
		extra = new TrackExtra(this);
		extra.addWindowListener(this);
	}


	/**
	 * Save TrackPoints to other file format.
	 */
	public void doExport(String aCMD) {
		ITrackExporter tex = null;

		// Without a loaded track nothing can be saved or exported.
		if (trackdb == null) {
			JOptionPane.showMessageDialog(frame, "No track loaded", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Writes back to the database file that was loaded, with no file chooser, and clears the
		// changed flag only when the write succeeds.
		if (aCMD.equals(expCmdCOTO)) {
			try {
				trackdb.write();
				setDataChanged(false);
				return;
			} catch (CotoGpsException cex) {
				JOptionPane.showMessageDialog(frame, cex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		else if (aCMD.equals(expCmdGPX)) {
			tex = new GPXExporter();
		} else if (aCMD.equals(expCmdIGC)) {
			tex = new IGCExporter();
		} else if (aCMD.equals(expCmdKMZ)) {
			tex = new KMZExporter();
		} else if (aCMD.equals(expCmdTOP)) {
			tex = new TOPExporter();
		}
		

		// aCMD must be one of the five "expCmd" constants here, as tex is set only for the four
		// exporters.
		JFileChooser fc = new CotoFileChooser("SAVE_"+getTitle());
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File   f = fc.getSelectedFile();
			String p = f.getAbsolutePath();

			// The exporter's extension is appended unless the path already ends with it, ignoring
			// case; with extension "gpx", "/tmp/Flight.GPX" is kept and "/tmp/Flight" becomes
			// "/tmp/Flight.gpx".
			String ext = "."+tex.getFileExtension().toLowerCase();
			if (!p.toLowerCase().endsWith(ext)) {
				p = p + ext;
			}

			f = new File(p);
			if (f.exists()) {
				// Only an explicit No stops the export; closing the dialog returns CLOSED_OPTION,
				// so the file is written.
				if (JOptionPane.showConfirmDialog(frame,
						"Overwrite existing file?", "File exists",
						JOptionPane.YES_NO_OPTION) ==  JOptionPane.NO_OPTION) {
					return;
				}
			}

			try {
				// Any exporter failure is shown in a dialog; the changed flag is not touched by
				// exports.
				tex.export(p, trackdb);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(frame, ex.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/* (non-Javadoc)
	 * @see de.braretro.coto.CotoGps.ITrackerUI#setTrackerPosition(int)
	 */
	public void setTrackerPosition(int aPosition) {
		TrackPoint p;
		Vector v = trackdb.getTrackPoints();

		// The position is clamped to 0..size-1. For example, with 10 points, 12 becomes 9 and -3
		// becomes 0. An empty track has no point to show.
		if (v.size() == 0) {
			return;
		}
		if (aPosition >= v.size()) {
			aPosition = v.size() - 1;
		}
		if (aPosition < 0) {
			aPosition = 0;
		}

		// The extra window gets the point itself, while the track panel only gets its index to
		// highlight.
		p = (TrackPoint) v.elementAt(aPosition);
		extra.setTrackPoint(p);
		track.setFocusPoint(aPosition);
	}

	/* (non-Javadoc)
	 * @see de.braretro.coto.CotoGps.ITrackerUI#deleteTrackerPosition(int)
	 */
	public void deleteTrackerPosition(int aPos) {
		// s is the size before the deletion; the position is clamped to 0..s-1 as in
		// setTrackerPosition.
		Vector v = trackdb.getTrackPoints();
		int s = v.size();

		if (aPos >= s) {
			aPos = s - 1;
		}
		if (aPos < 0) {
			aPos = 0;
		}

		trackdb.deleteTrackPoint(aPos);

		// After deleting the last point the focus moves to the new last index; with 5 points,
		// deleting index 4 gives focus 3, and deleting index 2 keeps focus 2, which is now the
		// following point.
		if (aPos >= s-1) {
			aPos = s - 2;
		}
		extra.setCount(v.size(), aPos);
		// With a single point, s is 1 and aPos becomes -1, so only the count and a repaint are
		// updated and no point is shown.
		if (aPos >= 0) {
			extra.setTrackPoint((TrackPoint) v.elementAt(aPos));
			extra.updateStats(trackdb.getTrackLength(), trackdb.getTrackArea());
			track.setTrackPoints(v);
			track.setFocusPoint(aPos);
		}
		track.repaint();
		setDataChanged(true);
	}

	/* (non-Javadoc)
	 * @see de.braretro.coto.CotoGps.ITrackerUI#setTrackConnectLines(boolean)
	 */
	public void setTrackConnectLines(boolean aFlag) {
		track.setLinesConnected(aFlag);
	}

	/* (non-Javadoc)
	 * @see de.braretro.coto.CotoGps.ITrackerUI#isTrackConnectedLines()
	 */
	public boolean isTrackConnectedLines() {
		return track.isLinesConnected();
	}

	/** MenuItems action handling.
	 * 
	 * @param aEvent ActionEvent
	 */
	public void actionPerformed(ActionEvent aEvent) {
		String cmd = aEvent.getActionCommand();

		// Covers Save as well as the four exports, through the shared prefix.
		if (cmd.startsWith("expCmd")) {
			doExport(cmd);
			
		}else if (cmd.equals(loadCmd)) {
			// Leaves the 3D view before a new track can replace the one shown.
			toggle3D(false);
			JFileChooser fc = new CotoFileChooser("LOAD_"+getTitle(), "TRCK");
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File   f = fc.getSelectedFile();
				String p = f.getAbsolutePath();

				try {
					// The database is read into a local first and only assigned after read
					// succeeds.
					CotoGpsTrackDB db = new CotoGpsTrackDB(p);
					db.read();
					trackdb = db;

					// Show loaded track information
					track.setTrackPoints(trackdb.getTrackPoints());
					track.setTrackname(trackdb.getName());
					track.repaint();
					// Unlike deleteTrackerPosition, this passes only the point count and no
					// position.
					extra.setCount(trackdb.getTrackPoints().size());
					extra.updateStats(trackdb.getTrackLength(), trackdb.getTrackArea());
					mi_save.setEnabled(true);
					mi_print.setEnabled(true);
					mi_3d.setEnabled(true);
					mi_cd.setEnabled(true);
					mi_rename.setEnabled(true);
					mi_extra.setEnabled(true);
					mi_gpx.setEnabled(true);
					mi_igc.setEnabled(true);
					mi_kml.setEnabled(true);
					mi_top50.setEnabled(true);
					mi_reset.setEnabled(true);
					// A freshly loaded track counts as unmodified.
					setDataChanged(false);
				} catch (CotoGpsException cex) {
					// A failed read keeps the track loaded before, if any, with its view and menus.
					JOptionPane.showMessageDialog(frame, cex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else if (cmd.equals(renameCmd)) {
			// The dialog is prefilled with the current name; Cancel returns null.
			String nm = (String) JOptionPane.showInputDialog(this,
					"Enter a new name:", "Track Name", JOptionPane.QUESTION_MESSAGE,
					null, null, track.getTrackname());
			// Cancel, an empty name or the unchanged name leave the track untouched; the item is
			// enabled only after a load, so trackdb is set here.
			if (!(nm == null || nm.length() <= 0 || trackdb.getName().equals(nm))) {
				trackdb.setName(nm);
				track.setTrackname(trackdb.getName());
				track.repaint();
				setDataChanged(true);
			}
		}
		else if (cmd.equals(printCmd)) {
			PrintJob pj = Toolkit.getDefaultToolkit().getPrintJob(frame, getTitle(), null);
			// null when the print dialog is cancelled or no printer is found
			if (pj != null) {
				track.print(pj);
				pj.end();
			}
		}
		else if (cmd.equals(threeCmd)) {
			toggle3D(!is_3d);
		}
		else if (cmd.equals(corrCmd)) {
			if (trackdb != null) {
				trackdb.correctData();
				extra.updateStats(trackdb.getTrackLength(), trackdb.getTrackArea());
				track.repaint();
				setDataChanged(true);
			}
		}
		else if (cmd.equals(extraCmd)) {
			toggleExtra();
		}
		else if (cmd.equals(rotateCmd)) {
			// pause is true when the check box is cleared, the opposite of its selected state.
			boolean pause = !cb.isSelected();

			track.setPause(pause);

			// Enable/Disable slider then pause changes too
			x_slider.setEnabled(pause);
			y_slider.setEnabled(pause);
			z_slider.setEnabled(pause);
			// The sliders take the track's current center so they start from the view as it was
			// paused; each setValue also fires stateChanged, which writes that same value back.
			if (pause) {
				x_slider.setValue(track.getCX());
				y_slider.setValue(track.getCY());
				z_slider.setValue(track.getCZ());
			}
		}
		else if (cmd.equals(resetCmd)) {
			// Only run if really stopped
			if (!onStop()) {
				return;
			}

			setDataChanged(false);
			toggle3D(false);
			if (is_extra_active) {
				toggleExtra();
			}
			
			mi_print.setEnabled(false);
			mi_save.setEnabled(false);
			mi_3d.setEnabled(false);
			mi_cd.setEnabled(false);
			mi_rename.setEnabled(false);
			mi_extra.setEnabled(false);
			mi_gpx.setEnabled(false);
			mi_igc.setEnabled(false);
			mi_kml.setEnabled(false);
			mi_top50.setEnabled(false);
			mi_reset.setEnabled(false);

			// If the extra window was open, toggleExtra above has already disabled the tool items.
			track.reset();
			trackdb = null;		// Delete reference to DB
			track.repaint();
		}
		// ---------- Statistics / Tools
		else if (cmd.equals(cmdMaxSpd)) {
			// The found index goes to the extra window, not to the track panel directly.
			extra.setPosition(trackdb.getMaxSpeedIndex());
		}
		else if (cmd.equals(cmdMinAlt)) {
			extra.setPosition(trackdb.getMinAltIndex());
		}
		else if (cmd.equals(cmdMaxAlt)) {
			extra.setPosition(trackdb.getMaxAltIndex());
		}
	}

	/** Handle slider changes */
	public void stateChanged(ChangeEvent aEvent) {
		// Each slider maps to one track setter; the setValue calls in toggle3D and the rotate
		// branch also arrive here.
		Object o = aEvent.getSource();

		if (o == zvp_slider) {
			track.setZVP(zvp_slider.getValue());
		}
		if (o == zoom_slider) {
			track.setZOOM(zoom_slider.getValue());
		}
		if (o == x_slider) {
			track.setCX(x_slider.getValue());
		}
		if (o == y_slider) {
			track.setCY(y_slider.getValue());
		}
		if (o == z_slider) {
			track.setCZ(z_slider.getValue());
		}
	}
  
	/**
	 * Toggle 3D view.
	 */
	private void toggle3D(boolean aFlag) {
		// Callers pass the target state: load and Reset pass false, the 3D item passes the inverse
		// of is_3d.
		is_3d = aFlag;

		zvp_slider.setEnabled(is_3d);
		zoom_slider.setEnabled(is_3d);
		cb.setEnabled(is_3d);
		
		if (is_3d) {
			track.set3D(true);

			// Polls every 25 ms until the track panel reports ready, so the ZVP and zoom values
			// read below come from the 3D view just switched on; interruptions are ignored.
			while (!track.isReady()) {
				try {
					Thread.sleep(25);
				} catch (Exception ex) {
				}
			}
    
			zvp_slider.setValue(track.getZVP());
			zoom_slider.setValue(track.getZOOM());
		} else {
			track.set3D(false);

			// The X, Y and Z sliders are only for a paused 3D view, so they are switched off
			// whatever the check box says.
			x_slider.setEnabled(false);
			y_slider.setEnabled(false);
			z_slider.setEnabled(false);
      
			// Setting 0 fires stateChanged, so the track's ZVP and zoom are reset to 0 as well.
			zvp_slider.setValue(0);
			zoom_slider.setValue(0);

			track.repaint();
		}
	}

	/** Toggle extra flag and show/hide the extra window */
	public void toggleExtra() {
		is_extra_active = !is_extra_active;
		// Every toggle clears the highlighted point with -1.
		track.setFocusPoint(-1);
		
		if (is_extra_active) {
			// Places the extra window at the main frame's right edge, level with its top; a frame
			// at x 100 and 640 wide puts it at x 740.
			Rectangle r = frame.getBounds();
			r.x += r.width;
			
			Point p = new Point(r.x, r.y);
			extra.setLocation(p);
			// Needs a loaded track; the Extra item is enabled only after a load.
			extra.updateStats(trackdb.getTrackLength(), trackdb.getTrackArea());
		}
		
		// Enable/Disable menu items
		tl_maxspeed.setEnabled(is_extra_active);
		tl_minalt.setEnabled(is_extra_active);
		tl_maxalt.setEnabled(is_extra_active);

		extra.setVisible(is_extra_active);
	}
  
	/**
	 * Used as the frame title, the print job title and in the file chooser keys "LOAD_" and
	 * "SAVE_".
	 */
	public String getTitle() {
		return "cotoGPS Desktop Track";
	}


	/** Stop rotation while menu is traversed */
	@Override
	public void menuSelected(MenuEvent e) {
		// Rotation is paused while a menu is open, but only if the 3D view is active and rotating;
		// when the check box is cleared the pause state is left as it is.
		if (is_3d && cb.isSelected()) {
			track.setPause(true);
		}
	}

	@Override
	public void menuDeselected(MenuEvent e) {
		// Resumes the rotation paused in menuSelected under the same condition.
		if (is_3d && cb.isSelected()) {
			track.setPause(false);
		}
	}

	@Override
	public void menuCanceled(MenuEvent e) {
		if (is_3d && cb.isSelected()) {
			track.setPause(false);
		}
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	/**
	 * Only windowClosing does work; the other window events are ignored.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		// Closing the window with its own close control goes through toggleExtra too, so the flag,
		// the focus and the tool menu items are reset as by the menu.
		if (is_extra_active) {
			toggleExtra();
		}
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Runs the panel on its own in a 640 by 480 frame that ends the program when closed.
	 */
	public static void main(String[] args) {
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// create an image icon
		ResImageIcon ii = new ResImageIcon("res/icon.gif");
		f.setIconImage(ii.getImage());
		
		GpsTrackUI pp = new GpsTrackUI(f);
		f.setTitle(pp.getTitle());
		f.getContentPane()
		.add(pp);
		f.setSize(640, 480);
		f.setVisible(true);
	}
}

/*
 * Turns an image file into a map database. Loading reads the image with ImageIO, shows it in a
 * scrollable label and sets the lower-right pixel fields to the image's last pixel. Saving passes
 * the image, its size and two reference points, each a pixel x/y plus latitude and longitude in
 * radians from the MCoordFields, to CotoGpsMapDB and writes it. Save stays disabled until a load
 * succeeds, so doSave always has an image; load and save errors both end in an error dialog over
 * the frame.
 */
package de.braretro.coto.CotoGps;

import de.braretro.coto.CotoGps.Map.CotoGpsMapDB;
import de.braretro.coto.CotoGps.Util.Coord;
import de.braretro.coto.CotoGps.Util.CotoFileChooser;
import de.braretro.coto.CotoGps.Util.MCoordField;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Swing class to turn an image into a map database. Two reference points tie pixels of the image
 * to latitude and longitude.
 */
public class GpsMapUI extends CotoPanel implements ActionListener {

	static final String loadCmd = "loadCmd";
	static final String saveCmd = "saveCmd";

	JFrame        frame;
	BufferedImage image = null;
	JLabel        view;
	/**
	 * Disabled until the first successful load, because doSave uses image without checking it for
	 * null.
	 */
	JMenuItem     mi_save;

	// upper left reference point
	JTextField    tf_ulx, tf_uly;
	MCoordField   tf_ullat, tf_ullon;
	// lower right reference point
	JTextField    tf_lrx, tf_lry;
	MCoordField   tf_lrlat, tf_lrlon;

	public GpsMapUI(JFrame aFrame) {
		super();
		this.frame = aFrame;

		setLayout(new BorderLayout());

		CotoMenuBar menu = new CotoMenuBar("Map");
		JMenu menuFile = new JMenu("File");
		menu.add(menuFile);
		menu.done();

		JMenuItem jmi = new JMenuItem("Load Image...");
		jmi.setActionCommand(loadCmd);
		jmi.addActionListener(this);
		menuFile.add(jmi);

		mi_save = new JMenuItem("Save MapDB...");
		mi_save.setActionCommand(saveCmd);
		mi_save.addActionListener(this);
		mi_save.setEnabled(false);
		menuFile.add(mi_save);

		view = new JLabel("[no image loaded]", JLabel.CENTER);

		// Pixel fields hold plain text; doSave parses them with Integer.parseInt, so non-numeric
		// text throws NumberFormatException and ends in the error dialog.
		tf_ulx = new JTextField("0");
		tf_uly = new JTextField("0");
		tf_ullat = new MCoordField(Coord.LAT);
		tf_ullon = new MCoordField(Coord.LON);
		tf_lrx = new JTextField("0");
		tf_lry = new JTextField("0");
		tf_lrlat = new MCoordField(Coord.LAT);
		tf_lrlon = new MCoordField(Coord.LON);

		JPanel points = new JPanel(new GridLayout(1, 2));
		points.add(makePointPanel("Upper left", tf_ulx, tf_uly, tf_ullat, tf_ullon));
		points.add(makePointPanel("Lower right", tf_lrx, tf_lry, tf_lrlat, tf_lrlon));

		add(menu, BorderLayout.NORTH);
		add(new JScrollPane(view), BorderLayout.CENTER);
		add(points, BorderLayout.SOUTH);
	}

	private JPanel makePointPanel(String title, JTextField x, JTextField y,
			MCoordField lat, MCoordField lon) {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title));

		JPanel xy = new JPanel(new GridLayout(1, 4));
		xy.add(new JLabel("x", JLabel.CENTER));
		xy.add(x);
		xy.add(new JLabel("y", JLabel.CENTER));
		xy.add(y);
		p.add(xy);
		// Each coordinate field starts at zero radians until the user enters a value.
		lat.setRad(0.0);
		p.add(lat);
		lon.setRad(0.0);
		p.add(lon);
		return p;
	}

	public void actionPerformed(ActionEvent aEvent) {
		String cmd = aEvent.getActionCommand();

		if (cmd.equals(loadCmd)) {
			JFileChooser fc = new CotoFileChooser("LOAD_"+getTitle());
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				try {
					// ImageIO reads the whole image, so its size is known at once.
					BufferedImage img = ImageIO.read(fc.getSelectedFile());
					// ImageIO.read returns null when no installed reader accepts the file; raising
					// IOException sends this case to the same dialog, for example "Not an image:
					// pom.xml".
					if (img == null) {
						throw new IOException("Not an image: " + fc.getSelectedFile().getName());
					}
					// Assigned only after the null check, so a failed load keeps the earlier image
					// and fields.
					image = img;
					view.setText(null);
					view.setIcon(new ImageIcon(image));
					tf_ulx.setText("0");
					tf_uly.setText("0");
					// The lower-right point defaults to the last pixel: a 150×100 image gives x
					// 149 and y 99, while upper left goes back to 0,0.
					tf_lrx.setText("" + (image.getWidth() - 1));
					tf_lry.setText("" + (image.getHeight() - 1));
					mi_save.setEnabled(true);
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(frame, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else if (cmd.equals(saveCmd)) {
			doSave();
		}
	}

	/**
	 * Writes the image and its reference points as a map database.
	 */
	private void doSave() {
		JFileChooser fc = new CotoFileChooser("SAVE_"+getTitle());
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			String p = fc.getSelectedFile().getAbsolutePath();
			// Adds the extension when it is missing, compared case-insensitively: "street" becomes
			// "street.pdb", while "MAP.PDB" stays as it is.
			if (!p.toLowerCase().endsWith(".pdb")) {
				p = p + ".pdb";
			}

			// The existence check uses the name after the extension is added, so choosing "street"
			// still finds an existing "street.pdb".
			if (new File(p).exists()) {
				if (JOptionPane.showConfirmDialog(frame,
						"Overwrite existing file?", "File exists",
						JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
					return;
				}
			}

			try {
				CotoGpsMapDB mapdb = new CotoGpsMapDB(frame, p, image);
				// Argument order is image width and height, then upper-left x, y, lat, lon, then
				// lower-right x, y, lat, lon; the header record stores them in this order.
				mapdb.setLatLon(image.getWidth(), image.getHeight(),
						Integer.parseInt(tf_ulx.getText().trim()),
						Integer.parseInt(tf_uly.getText().trim()),
						tf_ullat.getRad(), tf_ullon.getRad(),
						Integer.parseInt(tf_lrx.getText().trim()),
						Integer.parseInt(tf_lry.getText().trim()),
						tf_lrlat.getRad(), tf_lrlon.getRad());
				String name = new File(p).getName();
				// Drops the last four characters, the ".pdb" ensured above, so "street.pdb" gives
				// the database name "street".
				mapdb.setName(name.substring(0, name.length() - 4));
				mapdb.write();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(frame, ex.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public String getTitle() {
		return Main.PRG + " Map";
	}
}

/*
 * Runs the track panel GpsTrackUI in a real JFrame as a user would. Before each test, open()
 * writes a six-point Palm track database with TestDB and builds the frame on the event thread;
 * after each test, close() turns 3D off and disposes the extra window and the frame. load() opens
 * the file through the panel's own load command and file chooser. Commands go through
 * actionPerformed, either by cmd on the event thread or through Gui.run with one answer for each
 * dialog they open. Checks of dist, arc, x and y need Correct Data (corrCmd) to have run first.
 */
package de.braretro.coto.CotoGps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.braretro.coto.CotoGps.PalmDB.PalmDatabase;
import de.braretro.coto.CotoGps.Track.CotoGpsTrackDB;
import de.braretro.coto.CotoGps.Track.TrackPoint;
import de.braretro.coto.CotoGps.Util.Calculations;
import de.braretro.coto.CotoGps.Util.PalmFileFilter;
import de.braretro.coto.CotoGps.Util.ThreeD;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.DebugGraphics;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The track panel as a user runs it: load, edit, view, export, print, reset.
 */
public class TrackTest {

    /**
     * Points keep latitude and longitude in radians, so expected values are converted with DEG, as
     * in 9.05 * DEG.
     */
    static final double DEG = Math.PI / 180;
    /**
     * Time of the first point in Unix seconds; point i is taken at T0 + 60 * i, one minute apart.
     */
    static final long T0 = 1754000000L;
    /** lat, lon east, altitude, speed of a six point walk */
    static final double[][] WALK = {{48.5200, 9.0500, 320, 3.0}, {48.5210, 9.0520, 324, 4.5},
        {48.5225, 9.0535, 331, 6.2}, {48.5240, 9.0560, 345, 5.1}, {48.5230, 9.0590, 338, 2.4},
        {48.5205, 9.0575, 318, 1.0}};

    JFrame frame;
    GpsTrackUI ui;
    File dir = new File("target/track");
    File walk = new File(dir, "walk.pdb");

    /**
     * Builds one 64-byte track record, big-endian as DataOutputStream writes it: six doubles, four
     * shorts, two bytes, the speed as a short and the time as an int. The values 12, 18, 22, 7 and
     * 3 are the same for every point.
     */
    static byte[] point(double lat, double lonEast, int alt, double speed, long time) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Longitude is written with its sign flipped, so 9.05 east becomes a negative radian
        // value; the reader flips it back, as pt(0).lon == 9.05 * DEG in loadShowsTheTrack shows.
        for (double d : new double[] {lat * DEG, -lonEast * DEG, 0, 0, 0, 0}) out.writeDouble(d);
        out.writeShort(alt);
        out.writeShort(12);
        out.writeShort(18);
        out.writeShort(22);
        out.writeByte(7);
        out.writeByte(3);
        // Speed is stored in tenths, so 4.5 becomes 45; the cast truncates, and the loader divides
        // by 10 again.
        out.writeShort((int) (speed * 10));
        // T0 + 2082844800 = 3836844800 exceeds Integer.MAX_VALUE, so the cast keeps the low 32
        // bits (-458122496). The reader must treat them as unsigned and take the offset off to
        // match pt(0).date.
        out.writeInt((int) (time + 2082844800L));
        return b.toByteArray();
    }

    @Before
    public void open() throws Exception {
        dir.mkdirs();
        byte[][] recs = new byte[WALK.length][];
        for (int i = 0; i < WALK.length; i++)
            recs[i] = point(WALK[i][0], WALK[i][1], (int) WALK[i][2], WALK[i][3], T0 + 60 * i);
        // The constructor already wrote the file under the name "test"; this second write stores
        // the track name that load() shows.
        TestDB db = new TestDB(walk, "TRCK", "coGP", recs);
        db.setName("Evening walk");
        db.write();
        Gui.edt(() -> {
            frame = new JFrame();
            ui = new GpsTrackUI(frame);
            frame.getContentPane().add(ui);
            frame.setSize(640, 480);
            frame.setVisible(true);
        });
    }

    @After
    public void close() throws Exception {
        Gui.edt(() -> {
            ui.track.set3D(false);
            ui.extra.dispose();
            frame.dispose();
        });
    }

    void cmd(String c) throws Exception {
        Gui.edt(() -> ui.actionPerformed(new ActionEvent(this, 0, c)));
    }

    void load() throws Exception {
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsTrackUI.loadCmd)), Gui.choose(walk));
    }

    void export(String c, File f) throws Exception {
        f.delete();
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, c)), Gui.choose(f));
    }

    TrackPoint pt(int i) {
        return (TrackPoint) ui.trackdb.getTrackPoints().get(i);
    }

    @Test
    public void loadShowsTheTrack() throws Exception {
        load();
        assertEquals("Evening walk", ui.track.getTrackname());
        assertEquals(6, ui.track.pts.size());
        assertEquals(9.05 * DEG, pt(0).lon, 1e-9);
        assertEquals(3.0, pt(0).speed, 1e-9);
        assertEquals(new Date(T0 * 1000), pt(0).date);
        assertTrue(ui.mi_save.isEnabled() && ui.mi_extra.isEnabled() && ui.mi_top50.isEnabled());
        // The slider runs over point indices, so six points give a maximum of 5.
        assertEquals(5, ui.extra.slider.getMaximum());

        // the chooser's filter lets go of each file it reads, a Palm database or not
        File text = new File(dir, "notes.txt");
        new FileOutputStream(text).close();
        assertFalse(new PalmFileFilter("TRCK").accept(text));
        assertTrue(new PalmFileFilter("TRCK").accept(walk));
        assertFalse(Gui.isOpen(text) || Gui.isOpen(walk));
    }

    @Test
    public void loadRefusesOtherTypes() throws Exception {
        load();
        File log = new File(dir, "log.pdb");
        // With no data arguments this writes an empty database of type LOGG, which the load
        // command must refuse.
        new TestDB(log, "LOGG", "coGP");
        String[] msg = new String[1];
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsTrackUI.loadCmd)),
                Gui.choose(log), Gui.message(msg));
        assertEquals("Not a cotoGPS TrackDB!", msg[0]);
        // the track loaded before stays, and the menus still act on it
        assertEquals("Evening walk", ui.trackdb.getName());
        cmd(GpsTrackUI.extraCmd);
        assertTrue(ui.extra.isVisible());
    }

    @Test
    public void renameAndSaveWriteTheFileInPlace() throws Exception {
        load();
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsTrackUI.renameCmd)), d -> {
            Gui.find(d, JTextField.class, null).setText("Morning walk");
            Gui.click("OK").accept(d);
        });
        assertEquals("Morning walk", ui.track.getTrackname());
        // Correct Data fills x and the other derived fields. expCmdCOTO then writes back to
        // walk.pdb, the file that was loaded, and the reread below shows that the name and every
        // field of every point survive, x exactly.
        cmd(GpsTrackUI.corrCmd);
        cmd(GpsTrackUI.expCmdCOTO);

        CotoGpsTrackDB again = new CotoGpsTrackDB(walk.getPath());
        again.read();
        assertEquals("Morning walk", again.getName());
        assertEquals(6, again.getTrackPoints().size());
        for (int i = 0; i < 6; i++) {
            TrackPoint a = (TrackPoint) again.getTrackPoints().get(i);
            assertEquals(pt(i).lat, a.lat, 0);
            assertEquals(pt(i).lon, a.lon, 0);
            assertEquals(pt(i).x, a.x, 0);
            assertEquals(pt(i).alt, a.alt);
            assertEquals(pt(i).speed, a.speed, 1e-9);
            assertEquals(pt(i).date, a.date);
        }
        // saved, so a reset asks nothing
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsTrackUI.resetCmd)));
        assertNull(ui.trackdb);
    }

    @Test
    public void correctDataComputesDistanceCourseAndOffsets() throws Exception {
        load();
        cmd(GpsTrackUI.corrCmd);
        // Correct Data makes the first point the origin: x and dist are 0.
        assertEquals(0, pt(0).x, 0);
        assertEquals(0, pt(0).dist, 0);
        // Each later point gets dist and arc from Calculations between it and the point before.
        double dist = Calculations.getDist(pt(0).lat, pt(0).lon, pt(1).lat, pt(1).lon);
        double arc = Calculations.getCourse(pt(0).lat, pt(0).lon, pt(1).lat, pt(1).lon);
        assertEquals(dist, pt(1).dist, 1e-9);
        assertEquals(arc, pt(1).arc, 1e-9);
        // Offsets add up step by step: x grows by dist * cos(arc) and y by dist * sin(arc), so
        // pt(1).x equals dist * cos(arc) because pt(0).x is 0.
        assertEquals(dist * Math.cos(arc), pt(1).x, 1e-9);
        assertEquals(pt(1).y + pt(2).dist * Math.sin(pt(2).arc), pt(2).y, 1e-9);
        // dist counts thousandths of a nautical mile, 1.852 m each
        assertEquals(187, dist * 1.852, 5);
    }

    @Test
    public void threeDSlidersAndMouseDragWhilePaused() throws Exception {
        load();
        // Turning 3D on enables the viewpoint and zoom sliders and the checkbox cb; the x, y and z
        // sliders stay disabled until cb is clicked.
        cmd(GpsTrackUI.threeCmd);
        assertTrue(ui.zvp_slider.isEnabled() && ui.zoom_slider.isEnabled() && ui.cb.isEnabled());
        assertFalse(ui.x_slider.isEnabled());
        Gui.edt(() -> ui.zvp_slider.setValue(1234));
        Gui.edt(() -> ui.zoom_slider.setValue(2222));
        assertEquals(1234, ui.track.getZVP());
        assertEquals(2222, ui.track.getZOOM());

        Gui.edt(() -> ui.cb.doClick());
        assertTrue(ui.x_slider.isEnabled());
        Gui.edt(() -> ui.x_slider.setValue(40));
        Gui.edt(() -> ui.y_slider.setValue(50));
        Gui.edt(() -> ui.z_slider.setValue(60));
        assertEquals(40, ui.track.getCX());
        assertEquals(50, ui.track.getCY());
        assertEquals(60, ui.track.getCZ());

        Gui.edt(() -> {
            // A drag from (100, 100) to (110, 120) moves 10 pixels right and 20 down. CX drops by
            // the vertical 20 and CY by the horizontal 10, one unit per pixel.
            ui.track.dispatchEvent(new MouseEvent(ui.track, MouseEvent.MOUSE_PRESSED, 0,
                    MouseEvent.BUTTON1_DOWN_MASK, 100, 100, 1, false, MouseEvent.BUTTON1));
            ui.track.dispatchEvent(new MouseEvent(ui.track, MouseEvent.MOUSE_DRAGGED, 0,
                    MouseEvent.BUTTON1_DOWN_MASK, 110, 120, 0, false, MouseEvent.BUTTON1));
        });
        assertEquals(40 - 20, ui.track.getCX());
        assertEquals(50 - 10, ui.track.getCY());

        cmd(GpsTrackUI.threeCmd);
        assertFalse(ui.zvp_slider.isEnabled());
    }

    AbstractButton extraButton(String text) {
        return Gui.find(ui.extra.getContentPane(), AbstractButton.class, text);
    }

    @Test
    public void threeDDrawsAFlatTrack() {
        // Two points at (0, 0) and (1000, 1000), both at 320 m, are inserted; one tick runs and
        // the view is drawn into a 300 by 300 image.
        ThreeD view = new ThreeD(2, 300, 300);
        for (int x : new int[] {0, 1000}) {
            TrackPoint p = new TrackPoint();
            p.x = p.y = x;
            p.alt = 320;
            view.insert(p);
        }
        view.doTick(false);
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        view.draw(img.getGraphics(), -1, false);
        int red = 0;
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 300; y++)
                if (img.getRGB(x, y) == java.awt.Color.RED.getRGB()) red++;
        // More than 100 pure red pixels means the segment between the two points was drawn across
        // the image, not left out.
        assertTrue("red pixels: " + red, red > 100);
    }

    @Test
    public void extraStepsDeletesAndConnects() throws Exception {
        load();
        cmd(GpsTrackUI.extraCmd);
        // Correct Data updates the open window
        cmd(GpsTrackUI.corrCmd);
        assertTrue(ui.extra.isVisible());
        // Focus starts on the first point. "<" moves it to index 1 and ">" back to 0, and the text
        // area shows the focused point's toString.
        assertEquals(0, ui.track.focus);
        Gui.edt(() -> extraButton("<").doClick());
        assertEquals(1, ui.track.focus);
        assertEquals(pt(1).toString(), ui.extra.text.getText());
        Gui.edt(() -> extraButton(">").doClick());
        assertEquals(0, ui.track.focus);

        double length = ui.trackdb.getTrackLength();
        assertEquals("Length: " + (int) length + " m", ui.extra.lengthl.getText());
        // Position 5 focuses the last point, which delete removes. Five points remain, the slider
        // maximum and the focus drop to 4, and the length and its label shrink, with the label
        // truncated to whole metres.
        Gui.edt(() -> ui.extra.setPosition(5));
        Gui.edt(() -> extraButton("delete").doClick());
        assertEquals(5, ui.trackdb.getTrackPoints().size());
        assertEquals(5, ui.track.pts.size());
        assertEquals(4, ui.extra.slider.getMaximum());
        assertEquals(4, ui.track.focus);
        assertTrue(ui.trackdb.getTrackLength() < length);
        assertEquals("Length: " + (int) ui.trackdb.getTrackLength() + " m", ui.extra.lengthl.getText());

        Gui.edt(() -> extraButton("Connect Points").doClick());
        assertFalse(ui.track.isLinesConnected());

        // Tools: the fastest point is the third, the highest the fourth, the lowest the fifth now
        cmd(GpsTrackUI.cmdMaxSpd);
        // Speeds left are 3.0, 4.5, 6.2, 5.1 and 2.4, so the fastest is index 2; the altitudes
        // 320, 324, 331, 345 and 338 put the highest at index 3.
        assertEquals(2, ui.track.focus);
        cmd(GpsTrackUI.cmdMaxAlt);
        assertEquals(3, ui.track.focus);
        cmd(GpsTrackUI.cmdMinAlt);
        // With the 318 m point deleted, the lowest altitude left is 320 m at index 0.
        assertEquals(0, ui.track.focus);

        cmd(GpsTrackUI.extraCmd);
        assertFalse(ui.extra.isVisible());

        // closed by its own close control, the tools go off too
        cmd(GpsTrackUI.extraCmd);
        // Closing the window through a WINDOW_CLOSING event also disables the tools menu items.
        Gui.edt(() -> ui.extra.dispatchEvent(new WindowEvent(ui.extra, WindowEvent.WINDOW_CLOSING)));
        assertFalse(ui.extra.isVisible() || ui.tl_maxspeed.isEnabled() || ui.tl_maxalt.isEnabled());
    }

    @Test
    public void extraDeletesEveryPointAndTheNextLoadStartsAtTheFirst() throws Exception {
        load();
        cmd(GpsTrackUI.extraCmd);
        for (int i = 0; i < 6; i++)
            Gui.edt(() -> extraButton("delete").doClick());
        assertEquals(0, ui.trackdb.getTrackPoints().size());
        // the emptied track is a change, so a reset asks first
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsTrackUI.resetCmd)), Gui.click("No"));

        // Answering No kept the emptied track. Loading the unsaved file again starts the slider at
        // 0, and ">" cannot move below it.
        load();
        assertEquals(0, ui.extra.slider.getMinimum());
        Gui.edt(() -> extraButton(">").doClick());
        assertEquals(0, ui.extra.slider.getValue());
    }

    @Test
    public void scaleBarLabelGivesTheLengthOfTheBar() throws Exception {
        Vector v = new Vector();
        for (int x : new int[] {0, 1000}) {
            TrackPoint p = new TrackPoint();
            p.x = x;
            v.add(p);
        }
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // With LOG_OPTION, DebugGraphics writes each drawing call, drawn strings included, to the
        // log stream set here, so the scale label can be searched for in that text.
        DebugGraphics.setLogStream(new PrintStream(log, true));
        DebugGraphics g = new DebugGraphics(new BufferedImage(315, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
        g.setDebugOptions(DebugGraphics.LOG_OPTION);
        // The points are set straight on the view without loading a file; only x varies, from 0 to
        // 1000.
        ui.track.setTrackPoints(v);
        // 1000 units of 1.852 m over the 300 pixel side; the bar runs from 15 to 315/3-15 = 90,
        // 75 pixels, 250 units
        ui.track.do2D(g, new Dimension(315, 300), 0);
        // 250 units times 1.852 m gives the label 463.0 m.
        assertTrue(log.toString(), log.toString().contains("\"463.0 m\""));
    }

    @Test
    public void trackStatistics() {
        CotoGpsTrackDB db = new CotoGpsTrackDB("none");
        // Four points on a 10 by 10 square of x and y units, each with dist 10 and a date 100 s
        // after the one before; the path "none" is never read.
        int[] alts = {-5, -2, -9, -1};
        double[] speeds = {1, 7, 3, 7};
        double[][] xy = {{0, 0}, {10, 0}, {10, 10}, {0, 10}};
        for (int i = 0; i < 4; i++) {
            TrackPoint p = new TrackPoint();
            p.alt = alts[i];
            p.speed = speeds[i];
            p.x = xy[i][0];
            p.y = xy[i][1];
            p.dist = 10;
            p.date = new Date(i * 100000L);
            db.addPoint(p);
        }
        // All four dist values count, the first included: 4 × 10 = 40 units, or 74.08 m.
        assertEquals(40 * 1.852, db.getTrackLength(), 1e-9);
        // The 10 by 10 square spans 100 square units, each 1.852 × 1.852 square metres.
        assertEquals(100 * 1.852 * 1.852, db.getTrackArea(), 1e-9);
        assertEquals(7, db.getMaxSpeed(), 0);
        // Speed 7 occurs at indices 1 and 3; the first is reported.
        assertEquals(1, db.getMaxSpeedIndex());
        assertEquals(-9, db.getMinAlt());
        assertEquals(2, db.getMinAltIndex());
        assertEquals(-1, db.getMaxAlt());
        assertEquals(3, db.getMaxAltIndex());
        // 74.08 m over the 300 s from the first date to the last.
        assertEquals(40 * 1.852 / 300, db.getAvgSpeed(), 1e-9);

        // Deleting the last point removes one dist of 10 and the altitude -1, so the highest
        // altitude left is -2.
        db.deleteTrackPoint(3);
        assertEquals(30 * 1.852, db.getTrackLength(), 1e-9);
        assertEquals(-2, db.getMaxAlt());
    }

    @Test
    public void gpxAndKmzExportsHoldEveryPoint() throws Exception {
        load();
        File gpx = new File(dir, "walk.gpx");
        export(GpsTrackUI.expCmdGPX, gpx);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx);
        assertEquals("Evening walk", doc.getElementsByTagName("name").item(0).getTextContent());
        assertEquals(6, doc.getElementsByTagName("trkpt").getLength());
        Element p = (Element) doc.getElementsByTagName("trkpt").item(1);
        assertEquals("48.521", p.getAttribute("lat"));
        assertEquals("9.052", p.getAttribute("lon"));
        assertEquals("324", p.getElementsByTagName("ele").item(0).getTextContent());
        assertEquals("3d", p.getElementsByTagName("fix").item(0).getTextContent());
        // the order of the GPX 1.0 schema
        String order = "";
        for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) order += n.getNodeName() + " ";
        assertEquals("ele time speed fix sat hdop vdop pdop ", order);
        assertFalse(Gui.isOpen(gpx));
        Element bounds = (Element) doc.getElementsByTagName("bounds").item(0);
        // The largest longitude of the walk, 9.0590, appears as 9.059 in the bounds, just as
        // 48.5210 appears as 48.521 above.
        assertEquals("9.059", bounds.getAttribute("maxlon"));

        File kmz = new File(dir, "walk.kmz");
        export(GpsTrackUI.expCmdKMZ, kmz);
        ZipInputStream zin = new ZipInputStream(new FileInputStream(kmz));
        // The KMZ is a zip whose first entry is doc.kml, parsed straight from the zip stream; its
        // coordinates text holds one tuple per line.
        assertEquals("doc.kml", zin.getNextEntry().getName());
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zin);
        String[] coords = doc.getElementsByTagName("coordinates").item(0).getTextContent().trim().split("\n");
        assertEquals(6, coords.length);
        // lon,lat,alt with no space inside a tuple; toDD truncates to six decimals
        assertTrue(coords[0], coords[0].trim().startsWith("9.05,48.519999,"));
    }

    @Test
    public void igcExportWritesOneFixAPoint() throws Exception {
        load();
        File igc = new File(dir, "walk.igc");
        export(GpsTrackUI.expCmdIGC, igc);
        BufferedReader r = new BufferedReader(new FileReader(igc));
        // The A line comes first and the date header second, ahead of any B record.
        assertEquals("AXXX000", r.readLine());
        assertEquals("HFDTE310725", r.readLine());
        String line;
        int fixes = 0;
        String first = null;
        while ((line = r.readLine()) != null)
            if (line.startsWith("B")) {
                if (first == null) first = line;
                fixes++;
            }
        r.close();
        assertEquals(6, fixes);
        // In the IGC B record layout: time of day; latitude 48°31.199' N, since 0.519999° × 60 =
        // 31.19994 minutes, cut to three decimals; longitude 9°03.000' E; validity A; then 320 m
        // twice, as five-digit pressure and GPS altitudes.
        assertEquals("B2213204831199N00903000EA0032000320", first);
    }

    @Test
    public void top50ExportUsesTheChosenMap() throws Exception {
        load();
        File ovl = new File(dir, "walk.ovl");
        ovl.delete();
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsTrackUI.expCmdTOP)),
                Gui.choose(ovl), d -> {
                    // The map dialog's list has TOP50 Bayern at index 1, which the overlay records
                    // as MapName=BY.
                    JList list = Gui.find(d, JList.class, null);
                    assertEquals("TOP50 Bayern", list.getModel().getElementAt(1));
                    list.setSelectedIndex(1);
                    Gui.click("OK").accept(d);
                });
        BufferedReader r = new BufferedReader(new FileReader(ovl));
        StringBuilder b = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) b.append(line).append('\n');
        r.close();
        assertTrue(b.toString().contains("MapName=BY\n"));
        // Punkte gives the point count, followed by each point's XKoord (longitude) and YKoord
        // (latitude) in degrees, numbered from 0.
        assertTrue(b.toString().contains("Punkte=6\nXKoord0=9.05\nYKoord0=48.519999\n"));
    }

    @Test
    public void printDrawsTheTrackOnThePage() throws Exception {
        load();
        final BufferedImage page = new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB);
        Graphics g = page.getGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 595, 842);
        // A print job that hands out the graphics of a 595 by 842 image at 72 per inch, an A4
        // page, so print can be called without a printer.
        PrintJob pj = new PrintJob() {
            public Graphics getGraphics() {
                return page.getGraphics();
            }
            public Dimension getPageDimension() {
                return new Dimension(595, 842);
            }
            public int getPageResolution() {
                return 72;
            }
            public boolean lastPageFirst() {
                return false;
            }
            public void end() {
            }
        };
        // cancelled, or no printer: getPrintJob gives no job
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsTrackUI.printCmd)), d -> {
            AbstractButton cancel = Gui.find(d, AbstractButton.class, "Cancel");
            (cancel != null ? cancel : Gui.find(d, AbstractButton.class, "OK")).doClick();
        });
        cmd(GpsTrackUI.corrCmd);
        Gui.edt(() -> ui.track.print(pj));
        int black = 0, outside = 0;
        for (int x = 0; x < 595; x++)
            for (int y = 0; y < 842; y++)
                if (page.getRGB(x, y) != 0xffffffff) {
                    // The 42 comes from 2 cm at 72 pixels per inch, about 57 pixels, less the 15.
                    black++;
                    // 2 cm margins, less the 15 pixel circle around the start
                    if (x < 42 || y < 42 || x >= 595 - 42 || y >= 842 - 42) outside++;
                }
        // Over 500 non-white pixels, none of them in the margins, means the track was drawn inside
        // the page area.
        assertTrue(black > 500);
        assertEquals(0, outside);
    }

    @Test
    public void resetAsksFirstWhenChanged() throws Exception {
        load();
        // Correct Data marks the track as changed, so reset asks before clearing.
        cmd(GpsTrackUI.corrCmd);
        // No keeps the track and its menus; Yes clears the database and the view's points and
        // disables save and reset.
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsTrackUI.resetCmd)), Gui.click("No"));
        assertTrue(ui.trackdb != null && ui.mi_save.isEnabled());
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsTrackUI.resetCmd)), Gui.click("Yes"));
        assertNull(ui.trackdb);
        assertNull(ui.track.pts);
        assertFalse(ui.mi_save.isEnabled() || ui.mi_reset.isEnabled());
    }
}

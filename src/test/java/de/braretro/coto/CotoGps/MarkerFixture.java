/*
 * Base for the marker panel tests: before each test it builds a GpsMarkerUI in a visible 640×480
 * JFrame through Gui.edt, and afterwards it disposes of the frame. Its helpers run imports through
 * the panel's commands, wait for the list to fill, read markers and their category names back, and
 * write input files under target/marker. Positions are in radians with longitude stored
 * east-negative, which assertMarker and the callers of markerDB rely on.
 */
package de.braretro.coto.CotoGps;

import static org.junit.Assert.assertEquals;

import de.braretro.coto.CotoGps.Marker.Exporter.CotoGpsExporter;
import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;

/**
 * Test helper: a marker panel in a frame, with the steps its tests share.
 */
public abstract class MarkerFixture {

    /**
     * Degrees to radians; for example 48.5 * DEG ≈ 0.8465.
     */
    static final double DEG = Math.PI / 180;

    JFrame frame;
    GpsMarkerUI ui;
    File dir = new File("target/marker");

    @Before
    public void open() throws Exception {
        // Created before any test writes or exports into it.
        dir.mkdirs();
        Gui.edt(() -> {
            frame = new JFrame();
            ui = new GpsMarkerUI(frame);
            frame.getContentPane().add(ui);
            frame.setSize(640, 480);
            frame.setVisible(true);
        });
    }

    @After
    public void close() throws Exception {
        Gui.edt(() -> frame.dispose());
    }

    /**
     * Writes text as UTF-8, replacing any earlier file of that name.
     */
    File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** Imports through the menu command; the file chooser gets file, later dialogs the answers. */
    @SafeVarargs
    final void importFile(String cmd, File file, java.util.function.Consumer<javax.swing.JDialog>... answers)
            throws Exception {
        // The file chooser gets file, and the dialogs that follow, such as a category question or
        // an error message, get answers in order.
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, cmd)), Gui.choose(file));
        Gui.answer(answers);
    }

    void waitMarkers(int n) throws Exception {
        // Counts all markers, not the filtered view, and waits for exactly n.
        Gui.waitFor(() -> ui.lmodel.getData().size() == n);
    }

    MarkerPoint marker(int i) {
        return (MarkerPoint) ui.lmodel.getData().get(i);
    }

    /**
     * lonEast is in degrees east and is negated to match the stored sign: 9.05 expects -9.05 *
     * DEG.
     */
    void assertMarker(int i, String name, double lat, double lonEast) {
        MarkerPoint m = marker(i);
        assertEquals(name, m.name);
        assertEquals(lat * DEG, m.lat, 1e-6);
        assertEquals(-lonEast * DEG, m.lon, 1e-6);
    }

    String category(MarkerPoint m) {
        // Looks the name up in the panel's current block, so it needs a block that holds the
        // marker's id.
        return ui.aib.getCategoryById(m.category_id).getName();
    }

    /**
     * Writes the markers with the block aib as a cotoGPS database and returns f, so it can be
     * passed straight to importFile.
     */
    static File markerDB(File f, PalmAppInfoBlock aib, MarkerPoint... m) throws Exception {
        Vector v = new Vector();
        for (MarkerPoint p : m) v.add(p);
        new CotoGpsExporter().export(f.getPath(), v, aib);
        return f;
    }
}

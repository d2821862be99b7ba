/*
 * Runs each export command of the panel against a small marker set and checks the written file. It
 * does so either by reading the file back with the importer of the same format or by parsing it
 * directly, as with the CSV lines and the KML inside the KMZ zip. twoMarkers supplies the set, an
 * imported Bridge and a "*new*" marker added through addCmd, and export answers the file chooser
 * and requires the file to exist. The last two tests cover markers made before any import and a
 * full save-and-reload round trip through a second fixture.
 */
package de.braretro.coto.CotoGps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.braretro.coto.CotoGps.Marker.IMarkerImporter;
import de.braretro.coto.CotoGps.Marker.Importer.CotoGpsImporter;
import de.braretro.coto.CotoGps.Marker.Importer.GPXImporter;
import de.braretro.coto.CotoGps.Marker.Importer.TomTomImporter;
import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each export as the marker panel runs it, read back by the matching import or a reader of that
 * format.
 */
public class MarkerExportTest extends MarkerFixture {

    /**
     * Deletes the target first so that no overwrite question comes up; the exists check shows the
     * export wrote a file.
     */
    void export(String cmd, File f) throws Exception {
        f.delete();
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, cmd)), Gui.choose(f));
        assertTrue(f.exists());
    }

    /** Two markers, one in a category of the adopted block, one added by hand. */
    void twoMarkers() throws Exception {
        // In a fresh block, category id 2 is "Travel", which the CSV and KMZ checks expect for
        // Bridge.
        PalmAppInfoBlock aib = new PalmAppInfoBlock();
        importFile(GpsMarkerUI.impCmdCOTO, markerDB(new File(dir, "two.pdb"), aib,
                new MarkerPoint("Bridge", "old", 2, 48.5 * DEG, -9.05 * DEG)));
        waitMarkers(1);
        // The second marker comes from addCmd, named "*new*" and in Unfiled.
        Gui.edt(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.addCmd)));
    }

    /**
     * Reads f with the given importer outside the panel and returns the importer, whose
     * getMarkerPoints and getAppInfo the callers inspect.
     */
    IMarkerImporter readBack(IMarkerImporter imp, File f) throws Exception {
        imp.setFilename(f.getPath());
        imp.doImport(null);
        return imp;
    }

    /**
     * Compares names and radian positions with the panel's markers, index by index, with a
     * tolerance of 1e-6; descriptions and categories are not compared.
     */
    void assertSame(Vector back) {
        assertEquals(2, back.size());
        for (int i = 0; i < 2; i++) {
            MarkerPoint b = (MarkerPoint) back.get(i);
            assertEquals(marker(i).name, b.name);
            assertEquals(marker(i).lat, b.lat, 1e-6);
            assertEquals(marker(i).lon, b.lon, 1e-6);
        }
    }

    @Test
    public void gpxExportReadsBack() throws Exception {
        twoMarkers();
        File f = new File(dir, "out.gpx");
        export(GpsMarkerUI.expCmdGPX, f);
        assertSame(readBack(new GPXImporter("wpt"), f).getMarkerPoints());
    }

    @Test
    public void ov2ExportReadsBack() throws Exception {
        twoMarkers();
        File f = new File(dir, "out.ov2");
        export(GpsMarkerUI.expCmdTomTom, f);
        Vector back = readBack(new TomTomImporter(), f).getMarkerPoints();
        // Only the first point is checked field by field.
        assertEquals(2, back.size());
        assertEquals("Bridge", ((MarkerPoint) back.get(0)).name);
        // TomTom keeps five decimals of a degree
        assertEquals(48.5 * DEG, ((MarkerPoint) back.get(0)).lat, 1e-6);
        assertEquals(-9.05 * DEG, ((MarkerPoint) back.get(0)).lon, 1e-6);
    }

    @Test
    public void csvExportWritesOneRowAMarker() throws Exception {
        twoMarkers();
        File f = new File(dir, "out.csv");
        export(GpsMarkerUI.expCmdCSV, f);
        BufferedReader r = new BufferedReader(new FileReader(f));
        // The header row has tab-separated, quoted column names.
        assertTrue(r.readLine().startsWith("\"Name\"\t\"Description\"\t\"Category\""));
        // Splitting on tabs gives seven quoted fields per marker.
        String[] row = r.readLine().split("\t");
        assertEquals(7, row.length);
        assertEquals("\"Bridge\"", row[0]);
        assertEquals("\"old\"", row[1]);
        assertEquals("\"Travel\"", row[2]);
        // 48.5 degrees is written as 48 degrees and 0.5 × 60 = 30 minutes; the stored -9.05 is 9
        // degrees and 3 minutes east.
        assertEquals("\"N 048\u00b030.0000'\"", row[3]);
        assertEquals("\"E 009\u00b003.0000'\"", row[4]);
        // Column 5 holds the stored latitude in radians at full precision, so 1e-12 is enough.
        assertEquals(marker(0).lat, Double.parseDouble(row[5].replace("\"", "")), 1e-12);
        row = r.readLine().split("\t");
        assertEquals(7, row.length);
        assertEquals("\"*new*\"", row[0]);
        assertEquals("\"Unfiled\"", row[2]);
        r.close();
    }

    @Test
    public void kmzExportHoldsOnePlacemarkAMarker() throws Exception {
        twoMarkers();
        File f = new File(dir, "out.kmz");
        export(GpsMarkerUI.expCmdKMZ, f);
        ZipInputStream zin = new ZipInputStream(new FileInputStream(f));
        // doc.kml is the first zip entry, and the parser reads its content straight from the
        // stream.
        assertEquals("doc.kml", zin.getNextEntry().getName());
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zin);
        assertEquals(2, doc.getElementsByTagName("Placemark").getLength());
        for (int i = 0; i < 2; i++) {
            Element p = (Element) doc.getElementsByTagName("Placemark").item(i);
            // Placemarks are looked up by name, so their order in the file is not relied on.
            if (p.getElementsByTagName("name").item(0).getTextContent().equals("Bridge")) {
                // Coordinates are written in degrees as lon,lat,altitude, with the stored
                // east-negative -9.05 as 9.05.
                assertEquals("9.05,48.5,0", p.getElementsByTagName("coordinates").item(0).getTextContent());
                // The name of the Placemark's parent element is the marker's category.
                assertEquals("Travel", ((Element) p.getParentNode()).getElementsByTagName("name")
                        .item(0).getTextContent());
            }
        }
    }

    @Test
    public void markersAddedByHandExportBeforeAnyImport() throws Exception {
        // two markers, the second in a category made in the editor before any import
        Gui.edt(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.addCmd)));
        // Two added markers; the category editor then creates "Parks" before any import has set up
        // a block.
        Gui.edt(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.addCmd)));
        Gui.run(() -> ui.tf_cat.setSelectedIndex(ui.tf_cat.getItemCount() - 1),
                Gui.click("New"), MarkerEditTest.type("Parks"), Gui.click("OK"));
        // Gives the second marker the Parks category by finding that combo entry by its text.
        Gui.edt(() -> {
            ui.list.setSelectedIndex(1);
            for (int i = 0; i < ui.tf_cat.getItemCount(); i++)
                if (ui.tf_cat.getItemAt(i).toString().equals("Parks")) ui.tf_cat.setSelectedIndex(i);
        });
        File f = new File(dir, "new.gpx");
        export(GpsMarkerUI.expCmdGPX, f);
        Vector back = readBack(new GPXImporter("wpt"), f).getMarkerPoints();
        // GPX carries the category as a "Type:" line after the description, which is empty here.
        assertEquals("*new*", ((MarkerPoint) back.get(0)).name);
        assertEquals("\nType: \"Unfiled\"", ((MarkerPoint) back.get(0)).descr);
        assertEquals("\nType: \"Parks\"", ((MarkerPoint) back.get(1)).descr);
        f = new File(dir, "new.pdb");
        // The cotoGPS database stores Parks in its own block, found there by the marker's saved
        // id.
        export(GpsMarkerUI.expCmdCOTO, f);
        IMarkerImporter saved = readBack(new CotoGpsImporter(), f);
        MarkerPoint parks = (MarkerPoint) saved.getMarkerPoints().get(1);
        assertEquals("Parks", saved.getAppInfo().getCategoryById(parks.category_id).getName());

        // the first import still adopts the categories of its source
        PalmAppInfoBlock aib = new PalmAppInfoBlock();
        // The fresh block gives Bridges id 6, which the marker below uses.
        aib.addCategory("Bridges");
        importFile(GpsMarkerUI.impCmdCOTO, markerDB(new File(dir, "cat.pdb"), aib,
                new MarkerPoint("Bridge", "", 6, 0, 0)));
        waitMarkers(3);
        assertEquals("Bridges", category(marker(2)));
    }

    @Test
    public void saveThenImportKeepsEverything() throws Exception {
        PalmAppInfoBlock aib = new PalmAppInfoBlock();
        aib.addCategory("Bridges");
        // The ids are 6 (Bridges), 2 and 0; sorting by name gives the order Bridge, Hut, Lake.
        importFile(GpsMarkerUI.impCmdCOTO, markerDB(new File(dir, "in.pdb"), aib,
                new MarkerPoint("Bridge", "old stones", 6, 48.5 * DEG, -9.05 * DEG),
                new MarkerPoint("Lake", "", 2, -33.5 * DEG, 70.25 * DEG),
                new MarkerPoint("Hut", "wood", 0, 47 * DEG, -11 * DEG)));
        waitMarkers(3);
        Gui.edt(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.sortAlphaCmd)));
        // a renamed category sorts last in the file
        Gui.run(() -> ui.tf_cat.setSelectedIndex(ui.tf_cat.getItemCount() - 1), MarkerEditTest.select("Bridges"),
                Gui.click("Rename"), MarkerEditTest.type("Zoo"), Gui.click("OK"));
        // Category names are taken after the rename, to compare after saving and after reloading.
        String[] cats = {category(marker(0)), category(marker(1)), category(marker(2))};
        File f = new File(dir, "saved.pdb");
        export(GpsMarkerUI.expCmdCOTO, f);
        // the panel's markers keep their categories, and nothing is left unsaved
        for (int i = 0; i < 3; i++) assertEquals(cats[i], category(marker(i)));
        // Saving again over the same file asks before overwriting, and "Yes" allows it.
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.expCmdCOTO)), Gui.choose(f),
                Gui.click("Yes"));

        // An anonymous subclass, because the fixture is abstract; open and close are called by
        // hand, since JUnit manages only this test's own fixture.
        MarkerFixture other = new MarkerFixture() { };
        other.open();
        try {
            other.importFile(GpsMarkerUI.impCmdCOTO, f);
            other.waitMarkers(3);
            for (int i = 0; i < 3; i++) {
                MarkerPoint m = other.marker(i);
                // Compares by equals, index by index, so the reload must keep the saved order.
                assertEquals(marker(i), m);
                assertEquals(cats[i], other.category(m));
            }
        } finally {
            other.close();
        }
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.resetCmd)));
    }
}

/*
 * Feeds each importer of the panel a small hand-built file and runs it through the menu command,
 * the chooser and the dialogs, then checks names, radian positions and the descriptions built from
 * the file. Text formats are written with write, binary records are assembled with
 * DataOutputStream, and Palm databases are wrapped by TestDB. Refusals are covered as well: the
 * message text is captured and the list is checked to be unchanged. A first cotoGPS import adopts
 * the file's categories without asking, and later imports answer a category dialog.
 */
package de.braretro.coto.CotoGps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;
import de.braretro.coto.CotoGps.Util.MComboBox;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.awt.event.ActionEvent;

import javax.swing.JTextField;

import org.junit.Test;

/**
 * Each import as the marker panel runs it: menu command, file chooser, worker, importDone.
 */
public class MarkerImportTest extends MarkerFixture {

    @Test
    public void markerDBAdoptsItsCategoriesAndLaterImportsAskForOne() throws Exception {
        // The block gives Bridges id 6, which Bridge uses; Lake's id 2 is "Travel".
        PalmAppInfoBlock aib = new PalmAppInfoBlock();
        aib.addCategory("Bridges");
        File pdb = markerDB(new File(dir, "own.pdb"), aib,
                new MarkerPoint("Bridge", "old", 6, 48.5 * DEG, -9.05 * DEG),
                new MarkerPoint("Lake", "", 2, 48.6 * DEG, -9.1 * DEG));

        // The first import passes no answers, since it asks nothing.
        importFile(GpsMarkerUI.impCmdCOTO, pdb);
        waitMarkers(2);
        assertMarker(0, "Bridge", 48.5, 9.05);
        assertEquals("old", marker(0).descr);
        assertEquals("Bridges", category(marker(0)));
        assertEquals("Travel", category(marker(1)));

        // The semicolon fields are name, description, an ignored field, latitude and longitude.
        File csv = write("one.csv", "Tower;high;x;48.7;9.2\n");
        // This later import asks for a category through an MComboBox, here set to Bridges.
        importFile(GpsMarkerUI.impCmdCSV, csv, d -> {
            Gui.find(d, MComboBox.class, null).setCategoryId(ui.aib.getCategoryByName("Bridges").getId());
            Gui.click("OK").accept(d);
        });
        waitMarkers(3);
        assertEquals("Bridges", category(marker(2)));
    }

    @Test
    public void palmImportsRefuseOtherFiles() throws Exception {
        String[] msg = new String[1];
        // Plain text is no Palm database, so reading runs out early and the message reports the
        // EOFException.
        importFile(GpsMarkerUI.impCmdCOTO, write("text.pdb", "this is not a Palm database\n"),
                Gui.message(msg));
        assertEquals("exception: java.io.EOFException", msg[0]);

        File track = new File(dir, "track.pdb");
        // One database that each of the three Palm importers refuses with its own message; msg[0]
        // is overwritten each time.
        new TestDB(track, "TRCK", "coGP");
        importFile(GpsMarkerUI.impCmdCOTO, track, Gui.message(msg));
        assertEquals("Not a cotoGPS MarkerDB!", msg[0]);
        importFile(GpsMarkerUI.impCmdCetus, track, Gui.message(msg));
        assertEquals("Not a CetusGPS database", msg[0]);
        importFile(GpsMarkerUI.impCmdGeoniche, track, Gui.message(msg));
        assertEquals("Not a GeoNiche database", msg[0]);
        // None of the refusals added a marker.
        assertEquals(0, ui.lmodel.getSize());
    }

    @Test
    public void locGivesIdAsNameAndTextAsDescription() throws Exception {
        File loc = write("a.loc", "<?xml version=\"1.0\"?><loc><waypoint>"
                + "<name id=\"GC12\"><![CDATA[Mill &amp; Pond]]></name><coord lat=\"48.53\" lon=\"9.04\"/>"
                + "<type>Geocache</type><link>http://example.org/GC12</link></waypoint></loc>");
        // a category made before the first import is kept and offered for it
        Gui.run(() -> ui.tf_cat.setSelectedIndex(ui.tf_cat.getItemCount() - 1),
                Gui.click("New"), MarkerEditTest.type("Caches"), Gui.click("OK"));
        importFile(GpsMarkerUI.impCmdLOC, loc, d -> {
            // Id 6 is "Caches", the category just made in the editor.
            Gui.find(d, MComboBox.class, null).setCategoryId(6);
            Gui.click("OK").accept(d);
        });
        waitMarkers(1);
        assertEquals("Caches", category(marker(0)));
        assertMarker(0, "GC12", 48.53, 9.04);
        // The CDATA text "Mill &amp; Pond" ends up as "Mill & Pond", so the importer decodes the
        // entity itself; the link and type follow as extra lines.
        assertEquals("Mill & Pond\nLink: http://example.org/GC12\nType: \"Geocache\"", marker(0).descr);
    }

    @Test
    public void gpxNamesUnnamedPointsAndDropsBrokenOnes() throws Exception {
        File gpx = write("a.gpx", "<?xml version=\"1.0\"?><gpx>"
                + "<wpt lat=\"48.52\" lon=\"9.06\"><name>Square</name><desc>Town hall</desc><type>Cache</type></wpt>"
                + "<wpt lat=\"oops\" lon=\"1.0\"><name>Broken</name></wpt>"
                + "<wpt lat=\"-33.5\" lon=\"-70.25\"></wpt>"
                + "<wpt lat=\"48.6\" lon=\"9.1\"><name>Mill &amp; Pond</name></wpt></gpx>");
        // One OK for the category dialog; of the four points, the one with latitude "oops" is
        // dropped, which leaves three.
        importFile(GpsMarkerUI.impCmdGPX, gpx, Gui.click("OK"));
        waitMarkers(3);
        assertMarker(0, "Square", 48.52, 9.06);
        // desc is prefixed with "desc: ", and the type comes after an empty line.
        assertEquals("desc: Town hall\n\nType: \"Cache\"", marker(0).descr);
        assertMarker(1, "Marker 1", -33.5, -70.25);
        // text around an entity reference comes in several pieces
        assertEquals("Mill & Pond", marker(2).name);
    }

    @Test
    public void csvKeepsQuotedSemicolonsAndRefusesShortLines() throws Exception {
        // The quoted description keeps its semicolon.
        File csv = write("a.csv", "Square;\"Town hall; fountain\";x;48.52;9.06\nHarbour;Ships;x;-33.85;151.2\n");
        importFile(GpsMarkerUI.impCmdCSV, csv, Gui.click("OK"));
        waitMarkers(2);
        assertMarker(0, "Square", 48.52, 9.06);
        assertEquals("Town hall; fountain", marker(0).descr);
        assertMarker(1, "Harbour", -33.85, 151.2);

        String[] msg = new String[1];
        // A line with only two fields makes the whole file refused, and the earlier markers stay.
        importFile(GpsMarkerUI.impCmdCSV, write("bad.csv", "Only a name;and a description\n"),
                Gui.message(msg));
        assertEquals("Uncompatible CSV file", msg[0]);
        assertEquals(2, ui.lmodel.getData().size());
    }

    /**
     * A record header is a type byte and then a little-endian int size; DataOutputStream writes
     * big-endian, hence reverseBytes.
     */
    static void ov2(DataOutputStream out, int type, int size) throws IOException {
        out.writeByte(type);
        out.writeInt(Integer.reverseBytes(size));
    }

    @Test
    public void tomTomReadsPoisAndSkipsOtherRecords() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The size counts the header: 1 + 4 + 16 = 21, and 1 + 4 + 4 + 4 + 5 ("Fuel\0") = 18.
        ov2(out, 1, 21);
        out.write(new byte[16]);
        ov2(out, 2, 14 + 4);
        // Longitude comes first, then latitude, each in hundred-thousandths of a degree: 905760 is
        // 9.0576.
        out.writeInt(Integer.reverseBytes(905760));
        out.writeInt(Integer.reverseBytes(4852160));
        out.writeBytes("Fuel\0");
        File f = new File(dir, "a.ov2");
        FileOutputStream fo = new FileOutputStream(f);
        fo.write(b.toByteArray());
        fo.close();

        importFile(GpsMarkerUI.impCmdTomTom, f, Gui.click("OK"));
        waitMarkers(1);
        // The type 1 record was skipped, so the only marker is Fuel.
        assertMarker(0, "Fuel", 48.5216, 9.0576);
    }

    /**
     * Builds one big-endian waypoint record, followed by NUL-terminated strings.
     */
    static byte[] cetus(int lat, int lon, int altCm, String strings) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(0);
        out.writeInt(lat);
        out.writeInt(lon);
        out.writeInt(altCm);
        out.writeShort(2024);
        out.write(new byte[] {5, 17, 9, 30, 0});
        out.write(new byte[31]);
        out.writeShort(255);
        out.write(new byte[5 + 7]);
        out.writeBytes(strings);
        return b.toByteArray();
    }

    @Test
    public void cetusBuildsDescriptionFromDatesAltitudeAndNotes() throws Exception {
        File f = new File(dir, "cetus.pdb");
        // 485216000 is 48.5216 degrees; 34150 cm becomes "342 m"; the strings give the name, the
        // description and the notes.
        new TestDB(f, "CWpt", "cGPS", cetus(485216000, 90576000, 34150, "One\0Bridge\0torch\0"));
        importFile(GpsMarkerUI.impCmdCetus, f, Gui.click("OK"));
        waitMarkers(1);
        assertMarker(0, "One", 48.5216, 9.0576);
        assertEquals("Bridge\n\ncreated: 2024-05-17 09:30:00\naltitude: 342 m\n\nnotes:\ntorch",
                marker(0).descr);
    }

    /**
     * Builds one binary target: degree as a short and minutes as an int for each axis, then the
     * value shown as a 305 m altitude, then two dates as minute, hour, day, month, year, and
     * finally the name at offset 63.
     */
    static byte[] niche(int lat, int latMin, int lon, int lonMin, String name) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(lat);
        out.writeInt(latMin);
        out.writeShort(lon);
        out.writeInt(lonMin);
        out.writeInt(1000);
        out.write(new byte[4]);
        for (int v : new int[] {5, 14, 3, 6, 2023}) out.writeShort(v);
        out.write(new byte[4]);
        for (int v : new int[] {45, 10, 9, 9, 2024}) out.writeShort(v);
        out.write(new byte[63 - b.size()]);
        out.writeBytes(name + "\0");
        return b.toByteArray();
    }

    @Test
    public void geoNicheReadsBinaryAndTextTargets() throws Exception {
        File bin = new File(dir, "niche-bin.pdb");
        new TestDB(bin, "DATA", "GeoN", niche(41, 50000000, 350, 50000000, "North"));
        importFile(GpsMarkerUI.impCmdGeoniche, bin, Gui.click("OK"));
        waitMarkers(1);
        // 89-41 = 48 degrees and 60-30 minutes north; 350 degrees 30 minutes east is 9.5 west
        assertMarker(0, "North", 48.5, -9.5);
        assertEquals("altitude: 305 m\ncreated: 2023-06-03 14:05\nlast visit: 2024-09-09 10:45",
                marker(0).descr);

        // A text database: a leading record, then one comma-separated Target record for each
        // marker, with the description as the last field.
        File asc = new File(dir, "niche-asc.pdb");
        new TestDB(asc, "PEND", "GeoN", "68000NV4Q2\0".getBytes(),
                "Target,1,Bench,x,x,48.52,9.06,1120,2023-06-03,14:05,,,,,,,,Under it\0".getBytes(),
                "Target,1,Seat,x,x,48.53,9.07,1120,2023-06-03,14:05,,,,,,,,\0".getBytes());
        importFile(GpsMarkerUI.impCmdGeoniche, asc, Gui.click("OK"));
        // The one binary marker plus two text ones makes three.
        waitMarkers(3);
        assertMarker(1, "Bench", 48.52, 9.06);
        assertEquals("Under it\n\naltitude: 341 m\ncreated: 2023-06-03 14:05", marker(1).descr);
        // the description is optional
        assertEquals("altitude: 341 m\ncreated: 2023-06-03 14:05", marker(2).descr);

        // The same targets without the leading record are refused.
        new TestDB(asc, "PEND", "GeoN",
                "Target,1,Bench,x,x,48.52,9.06,1120,2023-06-03,14:05,,,,,,,,Under it\0".getBytes());
        String[] msg = new String[1];
        importFile(GpsMarkerUI.impCmdGeoniche, asc, Gui.message(msg));
        assertEquals("Not a GeoNiche Targets database", msg[0]);
    }

    @Test
    public void generateAddsRandomMarkersAndCancelAddsNone() throws Exception {
        // The first dialog asks how many markers to make (3); the second OK answers the category
        // dialog.
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.impCmdRandom)),
                d -> {
                    Gui.find(d, JTextField.class, null).setText("3");
                    Gui.click("OK").accept(d);
                }, Gui.click("OK"));
        waitMarkers(3);
        assertEquals("GMarker 3", marker(2).name);
        // Latitude is in radians, so it lies within ±π/2.
        assertTrue(Math.abs(marker(2).lat) <= Math.PI / 2);

        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.impCmdRandom)),
                Gui.click("Cancel"));
        // Gives a cancelled generate time to add markers if it were going to, before the count is
        // checked.
        Thread.sleep(300);
        assertEquals(3, ui.lmodel.getData().size());
    }
}

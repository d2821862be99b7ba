/*
 * Drives the OpenCaching import of the marker panel against OcServer.java, which runs as a child
 * JVM. startServer writes the server's cache file, launches the server on a free loopback port and
 * points the JVM's HTTP proxy properties at it; stopServer undoes both. Each test fires the import
 * command through importOc and answers each dialog the import opens with the next Consumer, in
 * order. It then waits for the marker list and checks names, positions, description text and the
 * stored last-update preference.
 */
package de.braretro.coto.CotoGps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.braretro.coto.CotoGps.Marker.Importer.OpenCachingImporter;
import de.braretro.coto.CotoGps.Util.Prefs;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Import OpenCaching against the stand-in server of stubs/opencaching, reached through the JVM's
 * proxy settings as the README shows.
 */
public class OpenCachingTest extends MarkerFixture {

    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Three caches, their descriptions and two logs, in OcServer's '|' format. The third cache
        // lies far from the first two, and only the second has a lastmodified at or after the
        // value that lastUpdateAndDistanceNarrowTheQuery stores, so each server filter drops a
        // known set.
        File data = new File("target/oc/caches.txt");
        data.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(data);
        out.write(("cache|1|Oak|alice|48.5216|9.0576|Traditional|Available|Germany|small|DE,EN|2|1.5"
                + "|2.5|1|GC1||OC1|2024-05-01|2024-05-02 10:00:00|2025-06-01 10:00:00\n"
                + "cache|2|Walls|bert|48.5190|9.0530|Multi|Available|Germany|regular|DE|3|2|4|2|||OC2"
                + "|2024-07-15|2024-07-16 09:30:00|2025-09-20 08:15:00\n"
                + "cache|3|Bridge|carla|52.52|13.405|Traditional|Available|Germany|micro|EN|1.5|1|0.5"
                + "|0.5|||OC3|2023-03-03|2023-03-04 12:00:00|2024-01-10 16:45:00\n"
                + "desc|1|DE|1|<p>Alter <b>Baum</b></p>|Unter der Wurzel\n"
                + "desc|1|EN|0|Old tree|Under the root\n"
                + "desc|2|DE|0|Vier Stationen|\n"
                + "desc|3|EN|0|Small box|\n"
                + "log|1|dora|Found it|2025-06-03|2025-06-03 18:00:00|Nice tree\n"
                + "log|1|emil|Didn't find it|2025-05-20|2025-05-20 11:00:00|Too busy\n").getBytes("UTF-8"));
        out.close();

        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        // Runs the server source file with the launcher of the running JVM, and sends its output
        // and errors to target/oc/server.log; port 0 above let the system pick a free number,
        // released again for the child to bind.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/opencaching/OcServer.java", "" + port, data.getPath()).redirectErrorStream(true)
                .redirectOutput(new File("target/oc/server.log")).start();
        // Tries a TCP connect every 200 ms for up to 60 s until the server listens; past the
        // deadline the last IOException fails the whole class.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Answers the options dialog: which entry of "changes since", and which boxes are checked. */
    static Consumer<JDialog> options(final int since, final boolean logs, final boolean byDistance) {
        return d -> {
            // Index 0 fetches every cache, while index 1 narrows the query by the stored
            // OC_UPDATE, as the two tests show; descriptions are requested in every call.
            Gui.find(d, JComboBox.class, null).setSelectedIndex(since);
            Gui.find(d, AbstractButton.class, "Get Cache Description").setSelected(true);
            Gui.find(d, AbstractButton.class, "Get Cache Logs").setSelected(logs);
            Gui.find(d, AbstractButton.class, "Get by distance").setSelected(byDistance);
            Gui.click("OK").accept(d);
        };
    }

    @SafeVarargs
    final void importOc(Consumer<JDialog>... answers) throws Exception {
        Gui.run(() -> ui.actionPerformed(new ActionEvent(this, 0, GpsMarkerUI.impCmdOC)));
        Gui.answer(answers);
    }

    @Test
    public void importBringsDescriptionsHintsAndLogs() throws Exception {
        importOc(options(0, true, false), Gui.click("OK"), Gui.click("OK"));
        waitMarkers(3);
        assertMarker(0, "Oak", 48.5216, 9.0576);
        String d = marker(0).descr;
        // Header lines come first, then the description with its HTML tags removed, the hint, and
        // a LOGS block giving the count and one '--' section per log.
        assertTrue(d, d.startsWith("cachename: Oak\nowner: alice\ntype: Traditional"));
        // DE comes first among languages of equal priority
        assertTrue(d, d.contains("\n\ndescription:\n\nAlter Baum\n\nhint:\nHagre qre Jhemry\n\nLOGS (2):\n"
                + "--\nlog by \"emil\"\nstatus: Didn't find it\nfound: 2025-05-20\n"));
        assertTrue(d, d.endsWith("found: 2025-06-03\ncreated: 2025-06-03 18:00:00\n\nNice tree\n"));
        // The offset 13 is the length of "description:\n". Cache 3 has no hint and no logs, so its
        // text ends right after the description.
        assertEquals("Small box", marker(2).descr.substring(marker(2).descr.indexOf("description:\n") + 13));
        // After an import, OC_UPDATE holds 14 digits, the yyyyMMddHHmmss form the server compares
        // against modifiedsince.
        assertTrue(Prefs.getProperty(OpenCachingImporter.OC_UPDATE).matches("\\d{14}"));
    }

    @Test
    public void lastUpdateAndDistanceNarrowTheQuery() throws Exception {
        // This cutoff drops caches 1 and 3, whose lastmodified values are older, and keeps only
        // Walls.
        Prefs.setProperty(OpenCachingImporter.OC_UPDATE, "20250801000000");
        importOc(options(1, false, false), Gui.click("OK"));
        waitMarkers(1);
        assertEquals("Walls", marker(0).name);

        // Within 5 km of 48.52, 9.05 lie caches 1 and 2, both under 1 km away; cache 3 is hundreds
        // of km off.
        Prefs.setProperty(OpenCachingImporter.OC_LAT, "48.52");
        Prefs.setProperty(OpenCachingImporter.OC_LON, "9.05");
        Prefs.setProperty(OpenCachingImporter.OC_DIST, "5");
        importOc(options(0, false, true), Gui.click("OK"), Gui.click("OK"));
        waitMarkers(3);
        // Walls from the first import is still at index 0, so the new Oak and Walls are appended
        // at indices 1 and 2, duplicate included.
        assertEquals("Oak", marker(1).name);
        assertEquals("Walls", marker(2).name);

        String[] msg = new String[1];
        // Cancel on the options dialog ends the import with a message and leaves the three markers
        // as they were.
        importOc(Gui.click("Cancel"), Gui.message(msg));
        assertEquals("Import canceled!", msg[0]);
        assertEquals(3, ui.lmodel.getData().size());
    }
}

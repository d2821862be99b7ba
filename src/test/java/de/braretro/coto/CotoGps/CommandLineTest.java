/*
 * Checks the command-line entry points. The main methods of the marker, track and log database
 * classes must print databases built by test fixtures, and UrlFetcher must download a URL into a
 * directory. Printed output is captured by swapping System.out for a buffer. UrlFetcher runs as a
 * separate JVM from target/classes against an HttpServer on a free loopback port, and one fetch
 * also runs in-process to check a chunked response.
 */
package de.braretro.coto.CotoGps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.braretro.coto.CotoGps.Log.CotoGpsLogDB;
import de.braretro.coto.CotoGps.Marker.CotoGpsMarkerDB;
import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;
import de.braretro.coto.CotoGps.PalmDB.PalmDatabase;
import de.braretro.coto.CotoGps.Track.CotoGpsTrackDB;
import de.braretro.coto.CotoGps.Util.UrlFetcher;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The command-line tools: print a database, fetch a URL.
 */
public class CommandLineTest {

    /**
     * Shared output directory under target; each test creates it itself because the tests can run
     * in any order.
     */
    File dir = new File("target/cli");

    /**
     * Shadows the application's Main inside this class, so lambdas that throw checked exceptions
     * can be passed to out().
     */
    interface Main {
        void run() throws Exception;
    }

    static String out(Main m) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer at once.
        System.setOut(new PrintStream(b, true));
        try {
            m.run();
        } finally {
            // Restored in finally so that a main method that throws does not leave later tests
            // printing into a dead buffer.
            System.setOut(old);
        }
        return b.toString();
    }

    @Test
    public void markerDBPrintsItsMarkers() throws Exception {
        dir.mkdirs();
        // 0.8468 rad is about 48.518°, or 48° 31.1', which is why the latitude line starts with "N
        // 048°31.".
        final File f = MarkerFixture.markerDB(new File(dir, "m.pdb"), new PalmAppInfoBlock(),
                new MarkerPoint("Castle", "hill", 2, 0.8468, -0.158));
        String s = out(() -> CotoGpsMarkerDB.main(new String[] {f.getPath()}));
        assertTrue(s, s.contains("name : Castle"));
        assertTrue(s, s.contains("lat  : N 048\u00b031."));
        assertTrue(s, s.contains("descr: \"hill\""));
        assertTrue(s, s.contains("category: Travel (id: 5)"));
    }

    @Test
    public void trackDBPrintsItsPoints() throws Exception {
        dir.mkdirs();
        final File f = new File(dir, "t.pdb");
        new TestDB(f, "TRCK", "coGP", TrackTest.point(48.52, 9.05, 320, 3, TrackTest.T0),
                TrackTest.point(48.53, 9.06, 330, 4, TrackTest.T0 + 60));
        String s = out(() -> CotoGpsTrackDB.main(new String[] {f.getPath()}));
        assertTrue(s, s.contains("type            : TRCK"));
        assertTrue(s, s.contains("alt        : 330"));
        assertTrue(s, s.contains("Length: 0.0"));
    }

    @Test
    public void logDBPrintsItsSentences() throws Exception {
        dir.mkdirs();
        final File f = new File(dir, "l.pdb");
        // Each record is one NUL-terminated sentence; the expected output ends with one endl per
        // sentence plus one more.
        new TestDB(f, "LOGG", "coGP", "$GPGGA,1*47\0".getBytes(), "$GPRMC,2*6A\0".getBytes());
        String s = out(() -> CotoGpsLogDB.main(new String[] {f.getPath()}));
        assertTrue(s, s.endsWith("$GPGGA,1*47" + PalmDatabase.endl + "$GPRMC,2*6A" + PalmDatabase.endl + PalmDatabase.endl));
    }

    /** Runs UrlFetcher as its own process, which must end by itself; returns what it printed. */
    static String fetch(String url, File into) throws Exception {
        // Uses the running JVM's java binary; merging stderr into stdout makes failure messages
        // part of the returned string.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                "target/classes", UrlFetcher.class.getName(), url, into.getPath(), "Fetching")
                .redirectErrorStream(true).start();
        // Waits up to 20 seconds; a process that is still running is killed so it cannot outlive
        // the test.
        if (!p.waitFor(20, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("UrlFetcher did not end");
        }
        return new String(p.getInputStream().readAllBytes());
    }

    @Test
    public void urlFetcherStoresTheUrlInTheDirectory() throws Exception {
        final File into = new File(dir, "fetched");
        into.mkdirs();
        // Removes the file from an earlier run, so the content check below sees this run's
        // download.
        new File(into, "caches.zip").delete();
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpHandler send = ex -> {
            byte[] body = "zipped caches".getBytes();
            // 0 sends it in chunks, with no length
            ex.sendResponseHeaders(200, ex.getRequestURI().getPath().contains("chunked") ? 0 : body.length);
            OutputStream o = ex.getResponseBody();
            o.write(body);
            o.close();
        };
        server.createContext("/data/caches.zip", send);
        server.createContext("/data/chunked.zip", send);
        server.start();
        try {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data/";
            assertEquals("Done fetching." + PalmDatabase.endl, fetch(url + "caches.zip", into));
            assertEquals("zipped caches", new String(Files.readAllBytes(new File(into, "caches.zip").toPath())));
            // An unregistered path gets a 404 from HttpServer, which HttpURLConnection reports as
            // FileNotFoundException.
            String s = fetch(url + "none.zip", into);
            assertTrue(s, s.startsWith("Failed to fetch URL: java.io.FileNotFoundException"));

            UrlFetcher chunked = new UrlFetcher(new URL(url + "chunked.zip"), into.getPath(), "Fetching");
            assertTrue(chunked.fetch(null));
            // Even without a Content-Length, the length afterwards equals the 13 bytes received.
            assertEquals(13, chunked.getLength());
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means no wait for
            // open exchanges.
            server.stop(0);
        }
    }
}

/*
 * Stand-in for the OpenCaching.de XML export (xml/ocxml11.php), which cannot be reached here.
 * It is not that server: a small HTTP server on loopback that builds a zipped oc11xml document
 * from its own data file of caches, with only the elements and attributes the program reads.
 *
 * It honours modifiedsince (yyyyMMddHHmmss against each cache's lastmodified), cachedesc and
 * cachelog (1 or 0), and lat/lon/distance (degrees, km) when they are given. The data file is
 * read again for every request.
 *
 * usage: java stubs/opencaching/OcServer.java PORT [DATAFILE]
 *        (DATAFILE defaults to stubs/opencaching/caches.txt; the program reaches the server
 *        through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OcServer implements HttpHandler {

    File data;

    OcServer(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File data = new File(args.length > 1 ? args[1] : "stubs/opencaching/caches.txt");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new OcServer(data));
        server.start();
        System.out.println("OpenCaching stand-in on 127.0.0.1:" + port + " serving " + data);
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/xml/ocxml11.php")) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Map query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] xml = build(query).getBytes("UTF-8");

            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            ZipOutputStream zout = new ZipOutputStream(zip);
            zout.putNextEntry(new ZipEntry("ocxml11.xml"));
            zout.write(xml);
            zout.closeEntry();
            zout.close();

            byte[] body = zip.toByteArray();
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
            System.out.println("answered " + ex.getRequestURI().getRawQuery());
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    static Map parseQuery(String q) throws IOException {
        Map m = new HashMap();
        if (q == null) return m;
        String[] parts = q.split("&");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0)
                m.put(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    /**
     * Data file lines, '|' separated, '#' starts a comment:
     *   cache|id|name|owner|lat|lon|type|status|country|size|languages|difficulty|terrain|
     *         waylength|needtime|gccom|nccom|oc|datehidden|datecreated|lastmodified
     *   desc|cacheid|language|html (1 or 0)|description|hint
     *   log|cacheid|user|logtype|date|datecreated|text
     */
    String build(Map q) throws IOException {
        String since = (String) q.get("modifiedsince");
        boolean descs = "1".equals(q.get("cachedesc"));
        boolean logs = "1".equals(q.get("cachelog"));
        String lat = (String) q.get("lat");
        String lon = (String) q.get("lon");
        String dist = (String) q.get("distance");

        StringBuffer caches = new StringBuffer();
        StringBuffer rest = new StringBuffer();
        Set sent = new HashSet();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(data), "UTF-8"));
        String line;
        while ((line = r.readLine()) != null) {
            if (line.trim().length() == 0 || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("cache")) {
                if (since != null && digits(f[20]).compareTo(since) < 0) continue;
                if (lat != null && lon != null && dist != null
                        && km(Double.parseDouble(lat), Double.parseDouble(lon),
                              Double.parseDouble(f[4]), Double.parseDouble(f[5]))
                           > Double.parseDouble(dist)) continue;
                sent.add(f[1]);
                caches.append("<cache>\n")
                    .append(" <id id=\"").append(esc(f[1])).append("\"/>\n")
                    .append(el("name", f[2])).append(el("userid", f[3]))
                    .append(el("longitude", f[5])).append(el("latitude", f[4]))
                    .append(el("type", f[6])).append(el("status", f[7]))
                    .append(el("country", f[8])).append(el("size", f[9]))
                    .append(el("desclanguages", f[10])).append(el("difficulty", f[11]))
                    .append(el("terrain", f[12]))
                    .append(" <rating waylength=\"").append(esc(f[13]))
                    .append("\" needtime=\"").append(esc(f[14])).append("\"/>\n")
                    .append(" <waypoints gccom=\"").append(esc(f[15])).append("\" nccom=\"")
                    .append(esc(f[16])).append("\" oc=\"").append(esc(f[17])).append("\"/>\n")
                    .append(el("datehidden", f[18])).append(el("datecreated", f[19]))
                    .append(el("lastmodified", f[20]))
                    .append("</cache>\n");
            } else if (f[0].equals("desc") && descs && sent.contains(f[1])) {
                rest.append("<cachedesc>\n")
                    .append(" <cacheid id=\"").append(esc(f[1])).append("\"/>\n")
                    .append(" <language id=\"").append(esc(f[2])).append("\"/>\n")
                    .append(" <desc html=\"").append(esc(f[3])).append("\">").append(esc(f[4]))
                    .append("</desc>\n")
                    .append(el("hint", f[5]))
                    .append("</cachedesc>\n");
            } else if (f[0].equals("log") && logs && sent.contains(f[1])) {
                rest.append("<cachelog>\n")
                    .append(" <cacheid id=\"").append(esc(f[1])).append("\"/>\n")
                    .append(el("userid", f[2])).append(el("logtype", f[3]))
                    .append(el("date", f[4])).append(el("datecreated", f[5]))
                    .append(el("text", f[6]))
                    .append("</cachelog>\n");
            }
        }
        r.close();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<oc11xml version=\"1.1\">\n"
            + caches + rest + "</oc11xml>\n";
    }

    /** "2025-06-01 10:00:00" gives "20250601100000". */
    static String digits(String date) {
        return date.replaceAll("[^0-9]", "");
    }

    /** Great circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
            + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    static String el(String name, String text) {
        return " <" + name + ">" + esc(text) + "</" + name + ">\n";
    }

    static String esc(String s) {
        return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
            .replaceAll("\"", "&quot;");
    }
}

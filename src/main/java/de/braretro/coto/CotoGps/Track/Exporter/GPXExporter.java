/*
 * Writes a track as a GPX 1.0 XML file. export calls parse to build a DOM tree in the doc field,
 * then writes that tree, indented, to the output file. parse adds the track name, its modification
 * time, a bounds box from one MinMax pass over the points, and a trk holding the single trkseg
 * from handleTrack with one trkpt per point. Coordinates pass through Calculations.toDD and
 * timestamps through getTime in UTC. doc is rebuilt on each export and is what toString reads, so
 * it reflects the last exported track.
 */
package de.braretro.coto.CotoGps.Track.Exporter;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.Track.CotoGpsTrackDB;
import de.braretro.coto.CotoGps.Track.ITrackExporter;
import de.braretro.coto.CotoGps.Track.TrackPoint;
import de.braretro.coto.CotoGps.Util.Calculations;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GPXExporter implements ITrackExporter {

    /**
     * Replaced on every call to parse; handleTrack and toString read it, so handleTrack only works
     * after parse has created the document.
     */
    Document doc;

    public GPXExporter() {
    }

    public String getFileExtension() {
        return "gpx";
    }

    public void export(String outputFileName, CotoGpsTrackDB trackdb) throws CotoGpsException {
        // build document
        try {
            // build dom object structure
            parse(trackdb);

            // The serializer is created before the output file is opened, so a transformer setup
            // failure never creates or truncates the file.
            Transformer serializer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            FileOutputStream out = new FileOutputStream(outputFileName);
            StreamResult result = new StreamResult(out);
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            try {
                serializer.transform(source, result);
            } finally {
                // Closing in finally releases the file even when transform throws; that exception
                // still reaches the outer catch.
                out.close();
            }
        } catch (Exception x) {
            x.printStackTrace();
            // Any Exception, whether from the parser, transformer or file I/O, is printed and
            // rethrown as a CotoGpsException carrying the original's text.
            throw new CotoGpsException("export exception: " + x);
        }
    }


    /**
     * Root children are appended in the order name, time, bounds, trk; the time is the track's
     * modification date, not a point's time.
     */
    private void parse(CotoGpsTrackDB trackdb) throws Exception {
        // create document object
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // create root element
        Element root = doc.createElement("gpx");
        root.setAttribute("version", "1.0");
        root.setAttribute("creator", "cotoGPS - http://tracks.example/projects/");
        root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.setAttribute("xmlns", "http://www.topografix.com/GPX/1/0");
        root.setAttribute("xsi:schemaLocation", "http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd");
        doc.appendChild(root);

        // add name element
        root.appendChild(createNode(doc, "name", trackdb.getName()));

        // add time element
        root.appendChild(createNode(doc, "time", getTime(trackdb.getModificationDate())));

        // add min max container
        MinMax minmax = new MinMax(trackdb);
        Element trkbounds = doc.createElement("bounds");
        // MinMax getters already apply Calculations.toDD; concatenating with "" writes the default
        // double text with no rounding.
        trkbounds.setAttribute("minlat", "" + minmax.getMinLat());
        trkbounds.setAttribute("minlon", "" + minmax.getMinLon());
        trkbounds.setAttribute("maxlat", "" + minmax.getMaxLat());
        trkbounds.setAttribute("maxlon", "" + minmax.getMaxLon());
        root.appendChild(trkbounds);

        // add track element
        Element trk = doc.createElement("trk");
        // All points end up in this one trkseg, in Vector order; the trk element gets no name of
        // its own.
        trk.appendChild(handleTrack(trackdb));
        root.appendChild(trk);
    }

    /**
     * Keeps the extremes of the raw lon (x) and lat (y) values; conversion happens only in the
     * getters. With no points all four stay zero before conversion.
     */
    class MinMax {
        double max_x, max_y, min_x, min_y;

        public MinMax(CotoGpsTrackDB trackdb) {
            max_x = max_y = min_x = min_y = 0;
            boolean first = true;
            // find min/max values
            Vector points = trackdb.getTrackPoints();
            for (Enumeration e = points.elements(); e.hasMoreElements();) {
                TrackPoint p = (TrackPoint) e.nextElement();
                // The first point seeds all four values so the zero start never takes part in min
                // or max; for lons 0.3, 0.1, 0.2 this gives min_x 0.1 and max_x 0.3.
                if (first == true) {
                    min_x = max_x = p.lon;
                    min_y = max_y = p.lat;
                    first = false;
                } else {
                    min_x = Math.min(p.lon, min_x);
                    max_x = Math.max(p.lon, max_x);

                    min_y = Math.min(p.lat, min_y);
                    max_y = Math.max(p.lat, max_y);
                }
            }
        }

        public double getMinLat() {
            return Calculations.toDD(min_y);
        }

        public double getMinLon() {
            return Calculations.toDD(min_x);
        }

        public double getMaxLat() {
            return Calculations.toDD(max_y);
        }

        public double getMaxLon() {
            return Calculations.toDD(max_x);
        }
    }

    /**
     * Convert/format Date to a GPX compatible String
     */
    public static String getTime(Date date) {
        // A UTC calendar makes every field below UTC, matching the Z suffix on the result.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);

        StringBuffer sbtime = new StringBuffer();
        sbtime.append(cal.get(Calendar.YEAR)).append('-');
        // Calendar.MONTH is zero-based, so March reads 2 and is written as 03.
        int month = cal.get(Calendar.MONTH) + 1;
        if (month < 10) sbtime.append("0");
        sbtime.append(month).append('-');
        int day = cal.get(Calendar.DAY_OF_MONTH);
        if (day < 10) sbtime.append('0');
        sbtime.append(day).append('T');
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (hour < 10) sbtime.append('0');
        sbtime.append(hour).append(':');
        int min = cal.get(Calendar.MINUTE);
        if (min < 10) sbtime.append('0');
        sbtime.append(min).append(':');
        int sec = cal.get(Calendar.SECOND);
        if (sec < 10) sbtime.append('0');
        // Each field below 10 gets one leading zero, so 5 March 2007 at 9:04:07 UTC gives
        // 2007-03-05T09:04:07Z.
        sbtime.append(sec).append('Z');
        return sbtime.toString();
    }

    /**
     * Builds one trkseg. Each trkpt holds ele, time, speed, fix, sat, hdop, vdop and pdop in that
     * order, the order of the GPX 1.0 schema.
     */
    private Element handleTrack(CotoGpsTrackDB trackdb) {
        // Fix text follows from fix_quality: 1 gives none, 3 gives 3d, 4 gives dgps and 5 gives
        // pps.
        Element trkseg = doc.createElement("trkseg");

        Vector points = trackdb.getTrackPoints();
        for (Enumeration e = points.elements(); e.hasMoreElements();) {
            TrackPoint p = (TrackPoint) e.nextElement();

            Element trkpt = doc.createElement("trkpt");
            trkpt.setAttribute("lat", "" + Calculations.toDD(p.lat));
            trkpt.setAttribute("lon", "" + Calculations.toDD(p.lon));

            trkpt.appendChild(createNode(doc, "ele", "" + p.alt));
            trkpt.appendChild(createNode(doc, "time", getTime(p.date)));
            // Elevation and speed are written as stored, with no unit conversion.
            trkpt.appendChild(createNode(doc, "speed", "" + p.speed));

            // fix: quality below 2 gives none, 4 gives dgps, above 4 gives pps, and 2 or 3 give 2d
            // or 3d.
            if (p.fix_quality < 2)
                trkpt.appendChild(createNode(doc, "fix", "none"));
            else if (p.fix_quality == 4)
                trkpt.appendChild(createNode(doc, "fix", "dgps"));
            else if (p.fix_quality > 4)
                trkpt.appendChild(createNode(doc, "fix", "pps"));
            else
                trkpt.appendChild(createNode(doc, "fix", "" + p.fix_quality + "d"));

            // satellites
            trkpt.appendChild(createNode(doc, "sat", "" + p.sat_tracked));

            // Dilution values go out through string concatenation, unrounded.
            trkpt.appendChild(createNode(doc, "hdop", "" + p.hdop));
            trkpt.appendChild(createNode(doc, "vdop", "" + p.vdop));
            trkpt.appendChild(createNode(doc, "pdop", "" + p.pdop));

            // add trkpt container to trkseg
            trkseg.appendChild(trkpt);
        }

        return trkseg;
    }

    /**
     * Static so it works for any Document; the value becomes one text node, and the serializer
     * escapes characters such as & and < in it.
     */
    public static Element createNode(Document doc, String element, String value) {
        Element elem = doc.createElement(element);
        Node node = doc.createTextNode(value);
        elem.appendChild(node);
        return elem;
    }

    /**
     * Empty string until the first export has built doc.
     */
    public String toString() {
        return (doc != null) ? doc.getDocumentElement().toString() : "";
    }
}

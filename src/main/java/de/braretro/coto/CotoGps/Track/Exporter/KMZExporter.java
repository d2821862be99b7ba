/*
 * Writes a track as a KMZ file: a zip archive with a single deflated entry named doc.kml. parse
 * builds a KML DOM in the doc field with one Placemark holding the track name, a LookAt at the
 * first point, line and polygon styles, and a LineString whose coordinates text handleTrack builds
 * from every point. export then serializes that tree, indented, straight into the zip entry.
 * createNode, handleTrack and toString all use the doc field, so they depend on parse having run.
 */
package de.braretro.coto.CotoGps.Track.Exporter;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.Track.CotoGpsTrackDB;
import de.braretro.coto.CotoGps.Track.ITrackExporter;
import de.braretro.coto.CotoGps.Track.TrackPoint;
import de.braretro.coto.CotoGps.Util.Calculations;

import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KMZExporter implements ITrackExporter {
    Document doc;

    public KMZExporter() {
    }

    public String getFileExtension() {
        return "kmz";
    }

    public void export(String outputFileName, CotoGpsTrackDB trackdb) throws CotoGpsException {
        // build document
        try {
            // build dom object structure
            parse(trackdb);

            Transformer serializer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            FileOutputStream fos = new FileOutputStream(outputFileName);
            ZipOutputStream zos = new ZipOutputStream(fos);
            // Deflate at the highest level trades export time for a smaller archive.
            zos.setMethod(ZipOutputStream.DEFLATED); // Compression
            zos.setLevel(Deflater.BEST_COMPRESSION);
            try {
                // The entry must be open before transform writes, so the serialized KML lands
                // inside doc.kml.
                zos.putNextEntry(new ZipEntry("doc.kml"));
                StreamResult result = new StreamResult(zos);
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                serializer.transform(source, result);
                zos.closeEntry();
                // Closing the zip stream finishes the entry data and writes the archive's central
                // directory, without which the file cannot be opened as a zip.
                zos.close();
            } finally {
                // Closing a FileOutputStream that the zip stream has already closed has no effect;
                // this close matters when transform throws first.
                fos.close();
            }
        } catch (Exception x) {
            x.printStackTrace();
            throw new CotoGpsException("export exception: " + x);
        }
    }

    /**
     * Wraps its own failures in CotoGpsException, which export then wraps again.
     */
    private void parse(CotoGpsTrackDB trackdb) throws CotoGpsException {
        try {
            // create document object
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // create root element
            Element root = doc.createElement("kml");
            root.setAttribute("xmlns", "http://earth.google.com/kml/2.0");
            root.setAttribute("creator", "cotoGPS http://tracks.example/projects/");
            doc.appendChild(root);

            // create placemark
            Element placemark = doc.createElement("Placemark");
            placemark.appendChild(createNode("name", trackdb.getName()));
            placemark.appendChild(createNode("description", "cotoGPS imported track"));
            // appendChild returns the placemark itself, so container is the Placemark until it is
            // reassigned to the LineString below.
            Node container = root.appendChild(placemark);

            // create lookat
            Element lookat = doc.createElement("LookAt");
            // An empty track makes firstElement throw NoSuchElementException, which ends up as a
            // CotoGpsException and no file is written.
            TrackPoint p = (TrackPoint) trackdb.getTrackPoints().firstElement();
            lookat.appendChild(createNode("latitude", "" + Calculations.toDD(p.lat)));
            lookat.appendChild(createNode("longitude", "" + Calculations.toDD(p.lon)));
            lookat.appendChild(createNode("tilt", "0"));
            lookat.appendChild(createNode("heading", "0"));
            container.appendChild(lookat);

            // create gps track display options
            container.appendChild(createNode("visibility", "1"));
            container.appendChild(createNode("open", "0"));

            // style container
            Element style = doc.createElement("Style");

            // create linestyle
            Element linestyle = doc.createElement("LineStyle");
            // add line color
            linestyle.appendChild(createNode("color", "ff00ffff"));
            // add to style
            style.appendChild(linestyle);

            // create polystyle
            Element polystyle = doc.createElement("PolyStyle");
            // add polycolor
            polystyle.appendChild(createNode("color", "7f00ff00"));
            // KML colours are hex in alpha, blue, green, red order.
            style.appendChild(polystyle);

            // add style to placemark
            container.appendChild(style);

            // create line string
            container = container.appendChild(doc.createElement("LineString"));
            container.appendChild(createNode("extrude", "0"));
            container.appendChild(createNode("tessellate", "1"));
            // With clampToGround, KML viewers draw the line on the terrain, so the altitudes in
            // the coordinates do not set its height.
            container.appendChild(createNode("altitudeMode", "clampToGround"));
            // create track coordinate list
            container.appendChild(handleTrack(trackdb));
        } catch (Exception x) {
            x.printStackTrace();
            throw new CotoGpsException("Exception: " + x);
        }
    }

    private Element handleTrack(CotoGpsTrackDB trackdb) {
        StringBuffer sb = new StringBuffer();

        Vector points = trackdb.getTrackPoints();
        for (Enumeration e = points.elements(); e.hasMoreElements();) {
            TrackPoint p = (TrackPoint) e.nextElement();
            // KML lists longitude before latitude: one lon,lat,alt tuple per line, with no space
            // inside it.
            sb.append(Calculations.toDD(p.lon)).append(",");
            sb.append(Calculations.toDD(p.lat)).append(",");
            // Altitude is written as stored, in metres as KML expects.
            sb.append(p.alt).append('\n');
        }

        // All tuples go into one text node, each ending in a newline, including the last.
        return createNode("coordinates", sb.toString());
    }

    /**
     * Instance method that uses the doc field, unlike the static helper in GPXExporter.
     */
    Element createNode(String element, String value) {
        Element elem = doc.createElement(element);
        Node node = doc.createTextNode(value);
        elem.appendChild(node);
        return elem;
    }

    /**
     * Empty string until parse has built doc.
     */
    public String toString() {
        return (doc != null) ? doc.getDocumentElement().toString() : "";
    }
}

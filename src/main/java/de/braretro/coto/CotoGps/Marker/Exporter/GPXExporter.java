/*
 * Turns a vector of MarkerPoint objects into a GPX 1.0 XML file. export first calls parse, which
 * builds a fresh DOM document in the doc field with a gpx root, a name, the current time and one
 * wpt element per marker. createNode reads that same field, so it only works after parse has run.
 * The finished document is then serialized with indentation to the target file.
 */
package de.braretro.coto.CotoGps.Marker.Exporter;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.Marker.IMarkerExporter;
import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.Category;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;
import de.braretro.coto.CotoGps.Util.Calculations;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports marker to a GPX file.
 * 
 */
public class GPXExporter implements IMarkerExporter {

	/**
	 * Set anew by each parse call and read by createNode, so two concurrent exports on one
	 * instance would share it.
	 */
	Document doc;

	/**
	 * {@inheritDoc}
	 */
	public String getFileExtension() {
		return "gpx";
	}

	/**
	 * {@inheritDoc}
	 */
	public void export(final String filename, final Vector m,
			final PalmAppInfoBlock ab) throws Exception {
		try {
			// Must run before the transform, since it is what fills doc.
			parse(m, ab);

			final Transformer tf = TransformerFactory.newInstance()
					.newTransformer();
			final DOMSource domSource = new DOMSource(doc);

			final FileOutputStream fos = new FileOutputStream(filename);
			final StreamResult result = new StreamResult(fos);
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			// Closing in finally releases the file even when the transform fails; the outer catch
			// then reports that failure.
			try {
				tf.transform(domSource, result);
			} finally {
				fos.close();
			}
		} catch (final Exception e) {
			// Any failure, from building the document or from writing, is printed and rethrown as
			// a CotoGpsException whose message holds the original exception's text.
			e.printStackTrace();
			throw new CotoGpsException("export exception: " + e);
		}

	}

	/**
	 * Parse the marker to a XML document.
	 */
	private void parse(final Vector m, final PalmAppInfoBlock ab)
			throws Exception {
		final DocumentBuilder doc_builder = DocumentBuilderFactory
				.newInstance().newDocumentBuilder();
		doc = doc_builder.newDocument();

		final Element gpx = doc.createElement("gpx");
		gpx.setAttribute("version", "1.0");
		gpx.setAttribute("creator", "cotoGPS - http://project.example/gps/");
		// The namespace declarations are set as ordinary attributes, so they appear as written on
		// the root element.
		gpx.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		gpx.setAttribute("xmlns", "http://www.topografix.com/GPX/1/0");
		gpx.setAttribute("xsi:schemaLocation", "http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd");

		doc.appendChild(gpx);

		gpx.appendChild(createNode("name", "cotoGPS Marker"));
		// The timestamp text comes from the track exporter's getTime, so marker and track files
		// share one time format.
		gpx.appendChild(createNode("time", de.braretro.coto.CotoGps.Track.Exporter.GPXExporter
				.getTime(new Date())));

		final Enumeration e = m.elements();
		while (e.hasMoreElements()) {
			final MarkerPoint mm = (MarkerPoint) e.nextElement();
			final Category c = ab.getCategoryById(mm.category_id);

			final Element wpt = doc.createElement("wpt");

			wpt.setAttribute("lat", "" + Calculations.toDD(mm.lat));
			// The stored longitude is negated before conversion, so the written lon has the
			// opposite sign to the stored value, while latitude keeps its sign.
			wpt.setAttribute("lon", "" + Calculations.toDD(-mm.lon));
			wpt.appendChild(createNode("name", mm.name));

			// A null or empty description gives no desc element at all.
			if (mm.descr != null && mm.descr.length() > 0)
				wpt.appendChild(createNode("desc", mm.descr));
			// Ids with no category, such as -1 of a marker added by hand, are written as Unfiled,
			// as the KMZ export does.
			wpt.appendChild(createNode("type", c != null ? c.getName() : "Unfiled"));

			gpx.appendChild(wpt);
		}
	}

	/**
	 * Delegate to
	 * {@link de.braretro.coto.CotoGps.Track.Exporter.GPXExporter#createNode(Document, String, String)}
	 */
	public Element createNode(final String name, final String value) {
		// Uses the doc field, so it must not be called before parse has created the document.
		return de.braretro.coto.CotoGps.Track.Exporter.GPXExporter.createNode(doc,
				name, value);
	}

}

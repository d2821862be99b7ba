/*
 * Builds a KML document of the markers grouped into one folder per category, and stores it as the
 * single entry doc.kml of a deflate-compressed zip archive. export collects markers in a Hashtable
 * keyed by the category id as text. It then walks the keys, naming each folder after the category
 * found in the info block, or Unfiled when none is found, and adds one Placemark per marker with a
 * LookAt and a Point. createNode makes each text-only element.
 */
package de.braretro.coto.CotoGps.Marker.Exporter;

import de.braretro.coto.CotoGps.Marker.IMarkerExporter;
import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.Category;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;
import de.braretro.coto.CotoGps.Util.Calculations;

import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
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

public class KMZExporter implements IMarkerExporter {

	public String getFileExtension() {
		return "kmz";
	}

	public void export(String filename, Vector marker, PalmAppInfoBlock ab)
			throws Exception {
		Document doc = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();

		Element kml = doc.createElement("kml");
		kml.setAttribute("xmlns", "http://earth.google.com/kml/2.0");
		kml.setAttribute("creator", "cotoGPS http://project.example/gps/");
		doc.appendChild(kml);

		Element d = doc.createElement("Document");
		d.appendChild(createNode(doc, "name", "cotoGPS Marker"));

		d = (Element) kml.appendChild(d);

		// group the marker by category id
		Hashtable h = new Hashtable();
		Enumeration e = marker.elements();
		while (e.hasMoreElements()) {
			MarkerPoint m = (MarkerPoint) e.nextElement();
			// The key is the id's decimal text, so 3 becomes "3"; it is parsed back with
			// Integer.parseInt when the folders are built.
			String cidx = m.category_id + "";
			Vector l = (Vector) h.get(cidx);
			if (l == null) {
				l = new Vector();
				h.put(cidx, l);
			}

			l.add(m);
		}

		// Folder order follows the Hashtable key enumeration, not the input order, while markers
		// inside one folder keep their input order.
		e = h.keys();
		while (e.hasMoreElements()) {
			String cs = (String) e.nextElement();
			Category c = ab.getCategoryById(Integer.parseInt(cs));
			String cn = "Unfiled";
			if (c != null)
				cn = c.getName();
			Vector v = (Vector) h.get(cs);
			Element f = doc.createElement("Folder");
			f.appendChild(createNode(doc, "name", cn));
			f.appendChild(createNode(doc, "open", "0"));
			// appendChild returns the node it added, so f stays the same folder that is now
			// attached to the document.
			f = (Element) d.appendChild(f);
			Enumeration e2 = v.elements();
			while (e2.hasMoreElements()) {
				MarkerPoint m = (MarkerPoint) e2.nextElement();
				String mlat = Calculations.toDD(m.lat) + "";
				// As in the GPX export, the stored longitude is negated before conversion, so its
				// sign is flipped in the output.
				String mlon = Calculations.toDD(-1 * m.lon) + "";

				Element pl = doc.createElement("Placemark");
				pl.appendChild(createNode(doc, "name", m.name));
				pl.appendChild(createNode(doc, "description", m.descr));

				Element la = doc.createElement("LookAt");
				la.appendChild(createNode(doc, "latitude", mlat));
				la.appendChild(createNode(doc, "longitude", mlon));
				pl.appendChild(la);

				pl.appendChild(createNode(doc, "styleUrl", "#khStyle553"));

				Element p = doc.createElement("Point");
				// KML coordinates list longitude first, then latitude, then altitude fixed at 0;
				// for example lat 52.5 and lon 13.4 give "13.4,52.5,0".
				p.appendChild(createNode(doc, "coordinates", mlon + "," + mlat
						+ "," + "0"));

				pl.appendChild(p);
				f.appendChild(pl);
			}
		}

		Transformer tf = TransformerFactory.newInstance().newTransformer();
		DOMSource domSource = new DOMSource(doc);

		FileOutputStream fos = new FileOutputStream(filename);
		ZipOutputStream zipout = new ZipOutputStream(fos);
		zipout.setMethod(ZipOutputStream.DEFLATED);
		zipout.setLevel(Deflater.BEST_COMPRESSION);
		// The entry has to be opened before anything is written; the transformer then streams the
		// XML straight into it.
		zipout.putNextEntry(new ZipEntry("doc.kml"));

		StreamResult result = new StreamResult(zipout);
		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		tf.transform(domSource, result);

		// closeEntry ends doc.kml, then close writes the zip directory and closes the file stream
		// beneath it.
		zipout.closeEntry();
		zipout.close();
	}

	/**
	 * Returns an element with the given name that holds value as its only text child; every leaf
	 * element in this export is made here.
	 */
	static Element createNode(Document doc, String name, String value) {
		Element el = doc.createElement(name);
		el.appendChild(doc.createTextNode(value));
		return el;
	}
}

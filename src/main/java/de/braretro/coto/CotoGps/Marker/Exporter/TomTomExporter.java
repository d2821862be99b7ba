/*
 * Writes each marker as one simple POI record into a binary file: a type byte, three 32-bit
 * integers filled through the importer's writeIntelInt32 (record length, x, y), the name's bytes
 * and a zero byte.
 */
package de.braretro.coto.CotoGps.Marker.Exporter;

import de.braretro.coto.CotoGps.Marker.IMarkerExporter;
import de.braretro.coto.CotoGps.Marker.Importer.TomTomImporter;
import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class TomTomExporter implements IMarkerExporter {

	public String getFileExtension() {
		return "ov2";
	}

	public void export(String filename, Vector marker, PalmAppInfoBlock ab)
			throws Exception {
		FileOutputStream fos = new FileOutputStream(filename);
		DataOutputStream dos = new DataOutputStream(fos);

		// One four-byte buffer is reused; each writeIntelInt32 call overwrites it before it is
		// written.
		byte[] buffer = new byte[4];
		Enumeration e = marker.elements();
		while (e.hasMoreElements()) {
			MarkerPoint m = (MarkerPoint) e.nextElement();

			dos.writeByte(TomTomImporter.TYPE_SIMPLEPOI);

			// The length counts the whole record: 1 type byte, 12 integer bytes, the name and its
			// terminator, so the name "Home" gives 18.
			int len = 14 + m.name.length();
			// Radians become degrees times 100000, cut toward zero; lon = PI/4 gives 4500000,
			// negated here to -4500000.
			int x = -1 * (int) (180 * 100000 * m.lon / Math.PI);
			int y = (int) (180 * 100000 * m.lat / Math.PI);

			TomTomImporter.writeIntelInt32(buffer, len);
			dos.write(buffer);
			TomTomImporter.writeIntelInt32(buffer, x);
			dos.write(buffer);
			TomTomImporter.writeIntelInt32(buffer, y);
			dos.write(buffer);

			dos.writeBytes(m.name);
			dos.writeByte(0);
		}

		dos.close();
	}

}

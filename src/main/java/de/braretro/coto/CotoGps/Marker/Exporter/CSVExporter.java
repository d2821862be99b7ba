package de.braretro.coto.CotoGps.Marker.Exporter;

import de.braretro.coto.CotoGps.Marker.IMarkerExporter;
import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.Category;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;
import de.braretro.coto.CotoGps.Util.Coord;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

public class CSVExporter implements IMarkerExporter {

	public String getFileExtension() {
		return "csv";
	}

	public void export(String filename, Vector marker, PalmAppInfoBlock ab)
			throws Exception {
		FileOutputStream fos = new FileOutputStream(filename);
		PrintStream ps = new PrintStream(fos);

		// Tab-separated header. Each row below must keep this column order: degrees first, then
		// radians.
		ps.println("\"Name\"\t\"Description\"\t\"Category\"\t\"Latitude (Degrees)\"\t\"Longitude(Degrees)\"\t\"Latitude (Radian)\"\t\"Longitude (Radian)\"");
		
		Enumeration e = marker.elements();
		while (e.hasMoreElements()) {
			MarkerPoint m = (MarkerPoint) e.nextElement();
			Category c = ab.getCategoryById(m.category_id);
			// Ids with no category are written as Unfiled, as the KMZ export does.
			// Every field is quoted. Degree columns come from Coord.getPos (1 for latitude, 2 for
			// longitude), radian columns are the stored values.
			ps
					.println("\"" + m.name + "\"" + "\t" + "\"" + m.descr
							+ "\"" + "\t" + "\"" + (c != null ? c.getName() : "Unfiled") + "\""
							+ "\t\"" + Coord.getPos(m.lat, Coord.LAT)
							+ "\"\t\"" + Coord.getPos(m.lon, Coord.LON)
							+ "\"\t\"" + m.lat + "\"" + "\t" + "\"" + m.lon
							+ "\"");
		}

		// Closing the PrintStream also closes the file stream.
		ps.close();
	}
}

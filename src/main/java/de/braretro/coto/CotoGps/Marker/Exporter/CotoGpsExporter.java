/*
 * Writes the markers and the category info block into one Palm database file with a fixed name,
 * creator and type, by filling a CotoGpsMarkerDB and calling write last.
 */
package de.braretro.coto.CotoGps.Marker.Exporter;

import de.braretro.coto.CotoGps.Marker.CotoGpsMarkerDB;
import de.braretro.coto.CotoGps.Marker.IMarkerExporter;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;

import java.util.Vector;

public class CotoGpsExporter implements IMarkerExporter {

	public String getFileExtension() {
		return "pdb";
	}

	public void export(String filename, Vector mp, PalmAppInfoBlock ab)
			throws Exception {

		final CotoGpsMarkerDB db = new CotoGpsMarkerDB(filename);
		db.setMarker(mp);
		db.setPalmAppInfoBlock(ab);
		db.setName("cotoGPS MarkerDB");
		db.setCreator("coGP");
		db.setType("DATA");
		// write comes after every setter, so the file holds the markers, info block and header
		// values set above.
		db.write();
	}
}

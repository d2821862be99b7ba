/*
 * Reads marker points from a text file whose lines are split on semicolons into name, description,
 * an ignored third field, latitude and longitude. setFilename must be called before doImport,
 * which builds a fresh vector that getMarkerPoints then returns; before any import that getter
 * returns null. A failure on any line aborts the whole import as a CotoGpsException.
 */
package de.braretro.coto.CotoGps.Marker.Importer;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.Marker.IMarkerImporter;
import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;
import de.braretro.coto.CotoGps.Util.CSVReader;
import de.braretro.coto.CotoGps.Util.CSVStringTokenizer;
import de.braretro.coto.CotoGps.Util.Coord;

import java.io.FileReader;
import java.util.Vector;

import javax.swing.JFrame;

public class CSVImporter implements IMarkerImporter
{
Vector markerPoints;
String filename;

public CSVImporter()
	{
	}

public void doImport(JFrame parent) throws CotoGpsException
	{
	try
		{
		markerPoints=new Vector();
		CSVReader reader=new CSVReader(new FileReader(filename));
		String line;
		int type;
		while ((line=reader.readLine())!=null)
			{
			type=-1;
			CSVStringTokenizer tok=new CSVStringTokenizer(line,";");
			String name=tok.nextToken();
			String descr=tok.nextToken();
			// The third column is read and discarded; columns are taken by position, so a line
			// with fewer than five fields throws and ends the import.
			tok.nextToken();
			String lats=tok.nextToken();
			String lons=tok.nextToken();
			double lat=Coord.getPosRad(Double.parseDouble(lats));
			// Longitude is stored negated, as in the other file importers here.
			double lon=-Coord.getPosRad(Double.parseDouble(lons));
			MarkerPoint p=new MarkerPoint(name,descr,type,lat,lon);
			markerPoints.add(p);
			}
		reader.close();
		}
	catch (Exception e)
		{
		throw new CotoGpsException("Uncompatible CSV file",e);
		}
	}

public Vector getMarkerPoints()
	{
	return markerPoints;
	}

public PalmAppInfoBlock getAppInfo()
	{
	// No AppInfo Block here
	return null;
	}

public boolean wantFilename()
	{
	return true;
	}

public void setFilename(String filename)
	{
	this.filename=filename;
	}
}

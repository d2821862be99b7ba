/*
 * Generates cnt markers at random positions without reading any file, so wantFilename returns
 * false and setFilename ignores its argument. Each doImport call appends cnt points, named
 * "GMarker 1" upward, to the vector made in the constructor.
 */
package de.braretro.coto.CotoGps.Marker.Importer;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.Marker.IMarkerImporter;
import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;

import java.util.Random;
import java.util.Vector;

import javax.swing.JFrame;

public class RandomImporter implements IMarkerImporter
{

int cnt;
Vector markerPoints;

public RandomImporter(int cnt)
	{
	this.cnt=cnt;
	markerPoints=new Vector();
	}

public boolean wantFilename()
	{
	return false;
	}

public void setFilename(String filename)
	{
	}

public void doImport(JFrame parent) throws CotoGpsException
	{
	Random r=new Random();
	
	for (int i=0;i<cnt;i++)
		{
		// Latitude is uniform in [-PI/2, PI/2) and longitude in [-PI, PI) radians.
		double lat=Math.PI*r.nextDouble()-Math.PI/2;
		double lon=2*Math.PI*r.nextDouble()-Math.PI;
		MarkerPoint p=new MarkerPoint("GMarker "+(i+1),"",0,lat,lon);
		markerPoints.add(p);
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
}

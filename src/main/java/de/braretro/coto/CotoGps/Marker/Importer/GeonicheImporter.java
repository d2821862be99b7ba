/*
 * Loads markers from a GeoNiche targets PDB through GeoNicheTargetsDB: doImport opens the file
 * named by setFilename and reads it, and getMarkerPoints and getAppInfo pass through that
 * database's marker vector and app info block. Both return null until doImport has created the
 * database.
 */
package de.braretro.coto.CotoGps.Marker.Importer;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.Marker.GeoNicheTargetsDB;
import de.braretro.coto.CotoGps.Marker.IMarkerImporter;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;

import java.util.Vector;

import javax.swing.JFrame;

/**
 * Importer for GeoNiche Targets PDB (Targets-Gc)
 *
 */
public class GeonicheImporter implements IMarkerImporter
{

GeoNicheTargetsDB db;
String filename;

public GeonicheImporter()
	{
	}

/**
 * Just creates GeoNiche Targets PDB and reads it
 */
public void doImport(JFrame parent) throws CotoGpsException
	{
	db=new GeoNicheTargetsDB(filename);
	db.read();
	}

public Vector getMarkerPoints()
	{
	if (db!=null) return db.getMarker();
	return null;
	}

public PalmAppInfoBlock getAppInfo()
	{
	if (db!=null) return db.getPalmAppInfoBlock();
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

public String getExtension()
	{
	return "pdb";
	}
}

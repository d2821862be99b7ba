/*
 * Filters a file chooser by file content: it accepts a file only when the file's database header
 * has creator "coGP" and a type equal to the given one. Directories and a null type are always
 * accepted, and any read error rejects the file.
 */
package de.braretro.coto.CotoGps.Util;

import de.braretro.coto.CotoGps.PalmDB.PalmIO;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

public class PalmFileFilter extends FileFilter
{
    private String type;
    public PalmFileFilter(String type)
    {
	this.type = type;
    }

    public boolean accept(File f)
    {
	if((type==null) || f.isDirectory()) return true;
	try
	{
	    PalmIO io = new PalmIO(f, PalmIO.READ);
	    String dbType, dbCreator;
	    try
	    {
		// The type and the creator are the four-byte fields at offsets 60 and 64 of a Palm
		// database header.
		io.skip(60);
		dbType=io.readString(4);
		dbCreator = io.readString(4);
	    }
	    finally
	    {
		io.close();
	    }
	    if(dbCreator.equals("coGP") && dbType.equals(type))
	    {
		return true;
	    }
	}
	catch(IOException e) {}
	return false;
    }

    public String getDescription()
    {
	if(type != null)
	    if(type.equals("DATA")) return "cotoGPS Marker";
	    else if(type.equals("TRCK")) return "cotoGPS Track";
	    else if(type.equals("LOGG")) return "cotoGPS Log";
	return "cotoGPS file";
    }
}

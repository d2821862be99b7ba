/*
 * Reads a binary file of records, each starting with one type byte and a four-byte little-endian
 * size. Deleted and skipper records are skipped; simple and extended records each yield a
 * MarkerPoint from two little-endian coordinates and a name. doImport reads until end of file,
 * closes the stream once it is open, and wraps I/O errors in CotoGpsException.
 */
package de.braretro.coto.CotoGps.Marker.Importer;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.Marker.IMarkerImporter;
import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;

public class TomTomImporter implements IMarkerImporter
{

public static final int TYPE_DELETED=0;
public static final int TYPE_SKIPPER=1;
public static final int TYPE_SIMPLEPOI=2;
public static final int TYPE_EXTENDEDPOI=3;

Vector markerPoints;
String filename;


public TomTomImporter()
	{
	}

/**
 * Read Intel 32bit integer
 */
public static int readIntelInt32(byte[] b)
	{
	// Little-endian with b[0] lowest, so bytes {16,0,0,0} give 16. Only b[3] keeps its sign, so
	// its top bit sets the sign of the result; the lower bytes are masked to stop sign extension.
	return   ((b[3]       ) << 24) |
			 ((b[2] & 0xff) << 16) |
			 ((b[1] & 0xff) <<  8) |
			 (b[0] & 0xff);
	}

/**
 * Write Intel 32bit integer
 */
public static void writeIntelInt32(byte[] b, int val)
	{
	b[0] = (byte)val;
	b[1] = (byte)(val >>  8);
	b[2] = (byte)(val >> 16);
	b[3] = (byte)(val >> 24);
	}

public void doImport(JFrame parent) throws CotoGpsException
	{
	try
		{
		int x,y,type,size;
		byte[] buffer=new byte[4];
		markerPoints=new Vector();

		DataInputStream in=new DataInputStream(new FileInputStream(filename));
		try
			{
			while (true)
				{
				type=in.readByte();
				in.readFully(buffer);
				size=readIntelInt32(buffer);

				switch (type)
					{
					case TYPE_SKIPPER:
						// The size counts the five header bytes already read, so size-5 skips the
						// rest of the record.
						in.skipBytes(size-5);
						break;
					case TYPE_DELETED:
						in.skipBytes(size-5);
						break;
					case TYPE_SIMPLEPOI:
					case TYPE_EXTENDEDPOI:
						
						if (type==TYPE_EXTENDEDPOI)
							System.out.println("Found extended POI! Treating like a simple POI.");

						// Read position
						in.readFully(buffer);
						x=readIntelInt32(buffer);
						in.readFully(buffer);
						y=readIntelInt32(buffer);

						// Read name
						byte[] s=new byte[size-13];
						// The name field takes the record's remaining size-13 bytes after the 5
						// header and 8 coordinate bytes; its final byte is dropped when the String
						// is built with the platform charset.
						in.readFully(s);

						// Convert position
						double lon=-x*Math.PI/18000000;
						// Coordinates scale as value*PI/18000000 with longitude negated; x=1800000
						// gives a lon of -PI/10.
						double lat=y*Math.PI/18000000;
						String name=new String(s,0,s.length-1);
						MarkerPoint p=new MarkerPoint(name,name,-1,lat,lon);
						markerPoints.add(p);
						break;
					}
				}
			}
		catch (EOFException eof)
			{
			}
		finally
			{
			in.close();
			}
		}
	catch (IOException e)
		{
		throw new CotoGpsException(e.getMessage(),e);
		}
	}

public Vector getMarkerPoints()
	{
	return markerPoints;
	}

public PalmAppInfoBlock getAppInfo()
	{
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

/*
 * Reads Palm waypoint databases with creator "cGPS" and type "CWpt" into a Vector of MarkerPoint
 * objects; writing is refused. readRecords checks the header's creator and type, then decodes each
 * record's fixed-layout fields through PalmIO. It converts the coordinates to radians, with the
 * longitude sign flipped, and builds a multi-line description from the record's strings,
 * timestamps and altitude. getMarker exposes the resulting vector and setMarker replaces it.
 */
package de.braretro.coto.CotoGps.Marker;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.PalmDB.PalmDatabase;
import de.braretro.coto.CotoGps.PalmDB.PalmIO;
import de.braretro.coto.CotoGps.PalmDB.PalmRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public class CetusPositionsDB
  extends PalmDatabase
{
  /**
   * Stays null until readRecords or setMarker assigns it, so getMarker returns null before that.
   */
  Vector marks;

  static public final String mCreator = "cGPS";
  static public final String mType = "CWpt";

  public CetusPositionsDB(String filename)
  {
    super(filename);
  }

  /**
  * This method decodes an array of records and fills the marks
  *
  * @param recs The records used to fill the info
  */
  protected void readRecords(PalmRecord[] recs)
    throws CotoGpsException
  {
    // The new vector is created before the header checks, so a rejected database leaves an empty
    // list instead of earlier marks.
    marks = new Vector();

    if (!getCreator().equals(CetusPositionsDB.mCreator))
      throw new CotoGpsException("Not a CetusGPS database");
    if (!getType().equals(CetusPositionsDB.mType))
      throw new CotoGpsException("Not a CetusGPS Positions database");

    try
    {
      // import all waypoints
      int i = 0;
      for (; i < recs.length; i++)
      {
        // a position record
        byte[] data = recs[i].getData();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        PalmIO io = new PalmIO(bais, data.length);

        // The fixed part read below adds up to 66 bytes: 2 skipped, three 4-byte ints, 7 bytes of
        // creation time, 31 reserved, 7 bytes of last visit and 7 reserved. This is why the
        // trailing strings are read with data.length-66.
        io.skip(2);
        // first latitude, i*10^-7
        double lat = io.readInt()/10000000.0;
        // rad!
        lat *= Math.PI;
        // Example: a stored 523456789 gives 52.3456789 degrees, about 0.9136 rad.
        lat /= 180.0;
        // then longitude, i*10^-7, negative values are west
        double lon = -(io.readInt()/10000000.0);
        // rad!
        lon *= Math.PI;
        // Because of the negation, a stored -13.5 degrees becomes +13.5 degrees, about 0.2356 rad,
        // so west longitudes come out positive.
        lon /= 180.0;
        // altitude im cm
        int altitude = io.readInt();
        // created
        int createdyear = io.readShort();
        int createdmonth = io.readUnsignedByte();
        int createdday = io.readUnsignedByte();
        int createdhour = io.readUnsignedByte();
        int createdminute = io.readUnsignedByte();
        int createdsec = io.readUnsignedByte();
        // skip reserved
        io.skip(31);
        // lastvisited
        int lastyear = io.readShort();
        int lastmonth = io.readUnsignedByte();
        int lastday = io.readUnsignedByte();
        int lasthour = io.readUnsignedByte();
        int lastminute = io.readUnsignedByte();
        int lastsec = io.readUnsignedByte();
        // skip reserved
        io.skip(7);
        // string 0 separated: name,desc,notes
        String d = io.readStringFully(data.length-66);

        // used to build our description
        String descr;

        // split it up into its parts
        String name = "*unknown*";
        // add creattion date
        StringBuffer sb = new StringBuffer();
        sb.append("created: ");
        sb.append(createdyear);
        sb.append("-");
        sb.append(pad2(createdmonth));
        sb.append("-");
        sb.append(pad2(createdday));
        sb.append(" ");
        sb.append(pad2(createdhour));
        sb.append(":");
        sb.append(pad2(createdminute));
        sb.append(":");
        sb.append(pad2(createdsec));
        descr = sb.toString();
        // A last-visit year of 255 is treated as "never visited" and the line is left out.
        if(lastyear != 255) {
          // add last visited
          sb = new StringBuffer();
          sb.append(descr);
          sb.append("\nlast visit: ");
          sb.append(lastyear);
          sb.append("-");
          sb.append(pad2(lastmonth));
          sb.append("-");
          sb.append(pad2(lastday));
          sb.append(" ");
          sb.append(pad2(lasthour));
          sb.append(":");
          sb.append(pad2(lastminute));
          sb.append(":");
          sb.append(pad2(lastsec));
          descr = sb.toString();
        }
        // An altitude of -100000000 means no altitude. Otherwise centimetres are rounded to
        // metres, e.g. 12345 cm gives 123.45+0.5, truncated to 123 m.
        if(altitude != -100000000) {
          // add altitude
          sb = new StringBuffer();
          sb.append(descr);
          sb.append("\naltitude: ");
          sb.append((int)(altitude/100.0+0.5));
          sb.append(" m");
          descr = sb.toString();
        }
        // add description
        String[] sa = d.split("\0");
        // split drops trailing empty parts, so a string of only NUL characters gives no parts and
        // the name stays "*unknown*". An empty string gives one empty name.
        if(sa.length > 0) {
          name = sa[0];
        }
        // The description text goes first, followed by a blank line and then the dates and
        // altitude block.
        if(sa.length > 1) {
          sb = new StringBuffer();
          sb.append(sa[1]);
          sb.append("\n\n");
          sb.append(descr);
          descr = sb.toString();
        }
        if(sa.length > 2) {
          sb = new StringBuffer();
          sb.append(descr);
          sb.append("\n\nnotes:\n");
          sb.append(sa[2]);
          descr = sb.toString();
        }

        // The category comes from the Palm record header, not from the record data.
        MarkerPoint mp = new MarkerPoint(
          name,
          descr,
          recs[i].getCategoryId(),
          lat,
          lon
        );

        // add to vector
        marks.add(mp);
      }
    }
    catch (IOException e)
    {
      // Only the message of the IOException is kept in the CotoGpsException.
      throw new CotoGpsException(e.getMessage());
    }

  }


  /**
   * Zero-pads one-digit values for the date strings, e.g. 7 gives "07" and 12 gives "12".
   */
  private String pad2(int v) {
    if(v > 9) {
      return ("" + v);
    } else {
      return ("0" + v);
    }
  }

  /**
  * Exporting is not supported for this format.
  *
  * @return never returns normally
  */
  protected PalmRecord[] writeRecords()
    throws CotoGpsException
  {
    // Every call throws, so this database type can only be read.
    throw new CotoGpsException("Exporting not supported for CetusGPS");
  }

  /**
   * Returns the stored vector itself, so changes made by the caller affect this object.
   */
  public Vector getMarker() {
    return marks;
  }
  public void setMarker(Vector lmarks) {
    marks = lmarks;
  }
}

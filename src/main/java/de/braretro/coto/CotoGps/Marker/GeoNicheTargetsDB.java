/*
 * Reads GeoNiche target databases (creator "GeoN") into a MarkerPoint vector. readRecords checks
 * the header and sends the binary "DATA" type to importBin and the text "PEND" type to importAsc.
 * Both importers turn coordinates into radians with a negated longitude and convert feet to
 * metres. Both build a description from altitude and the creation and last-visit times. Exporting
 * is refused.
 */
package de.braretro.coto.CotoGps.Marker;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.PalmDB.PalmDatabase;
import de.braretro.coto.CotoGps.PalmDB.PalmIO;
import de.braretro.coto.CotoGps.PalmDB.PalmRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public class GeoNicheTargetsDB
  extends PalmDatabase
{
  /**
   * Null until readRecords or setMarker assigns it.
   */
  Vector marks;

  static public final String mCreator = "GeoN";
  static public final String mTypeBin = "DATA";
  static public final String mTypeAsc = "PEND";
  /**
   * In the text format, the first record must equal this string exactly.
   */
  static public final String mRec0Magic = "68000NV4Q2";

  public GeoNicheTargetsDB(String filename)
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
    // Created before validation, so a failed import leaves an empty or partly filled list.
    marks = new Vector();

    if (!getCreator().equals(GeoNicheTargetsDB.mCreator))
      throw new CotoGpsException("Not a GeoNiche database");
    if (
      !getType().equals(GeoNicheTargetsDB.mTypeBin) &&
      !getType().equals(GeoNicheTargetsDB.mTypeAsc))
      throw new CotoGpsException("Not a GeoNiche Targets database");

    try
    {
      // The type was checked above, so any type that is not "DATA" here must be "PEND".
      if(getType().equals(GeoNicheTargetsDB.mTypeBin)) {
        importBin(recs);
      } else {
        importAsc(recs);
      }
    }
    catch (IOException e)
    {
      // Only the message survives the wrapping into CotoGpsException.
      throw new CotoGpsException(e.getMessage());
    }

  }

  /**
   * The fields read below take 44 bytes: a short and an int each for latitude and longitude, an
   * int altitude, 4 reserved, five shorts of creation time, 4 reserved and five shorts of last
   * visit. The name starts at byte 63.
   */
  private void importBin(PalmRecord[] recs)
    throws IOException
  {
    // import all waypoints
    int i = 0;
    for (; i < recs.length; i++)
    {
      // a position record
      byte[] data = recs[i].getData();

      // One short record aborts the whole import. 64 bytes is the fixed part plus at least one
      // name byte.
      if(data.length < 64) {
        throw new IOException("Not a GeoNiche Targets database");
      }

      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      PalmIO io = new PalmIO(bais, data.length);

      // latitude degrees and minutes
      double lat = io.readShort();
      double lat_min = io.readInt();
      // longitude degrees and minutes
      double lon = io.readShort();
      double lon_min = io.readInt();
      // altitude im feet
      double altitude = io.readInt();
      // skip reserved
      io.skip(4);
      // created
      int createdminute = io.readShort();
      int createdhour = io.readShort();
      int createdday = io.readShort();
      int createdmonth = io.readShort();
      int createdyear = io.readShort();
      // skip reserved
      io.skip(4);
      // lastvisited
      int lastminute = io.readShort();
      int lasthour = io.readShort();
      int lastday = io.readShort();
      int lastmonth = io.readShort();
      int lastyear = io.readShort();
      // back to start
      io.reset();
      // The stream is rewound and moved directly to the name at byte 63, passing over the unread
      // bytes after the last-visit fields.
      io.skip(63);
      // name, null terminated
      String name = io.readString(data.length-63);

      // adjust lat
      lat = 89-lat;
      lat_min *= 0.0000006;
      // Example: a stored latitude of 37 gives 89-37=52, and a stored minute value of 50000000
      // gives 30.0. Since 52 is not negative, the minutes become 60-30=30, so lat = 52.5 degrees,
      // about 0.9163 rad.
      if(lat >= 0) {
        lat_min = 60.0-lat_min;
      } else {
        // For a stored 95, lat is -6 and becomes -5. The minutes are added unchanged, so 30
        // minutes gives -4.5 degrees.
        lat += 1;
      }
      lat += lat_min/60.0;
      lat *= Math.PI;
      lat /= 180.0;

      // adjust lon
      lon_min *= 0.0000006;
      // Wraps the degrees below 360, e.g. a stored 370 becomes 10.
      while (lon >= 360) {
        lon -= 360;
      }
      // Example: a stored 350 with minutes 15 becomes 9-minute-complement 45 and lon 350-359=-9.
      // After the negation this gives 9+0.75 = 9.75 degrees. A stored 10 with minutes 15 gives
      // -10+0.25 = -9.75.
      if(lon > 180) {
        lon_min = 60.0-lon_min;
        lon -= 359;
      }
      lon *= -1; // convert to west
      lon += lon_min/60.0;
      lon *= Math.PI;
      lon /= 180.0;

      // used to build our description
      String descr;

      // add altitude
      StringBuffer sb = new StringBuffer();
      // Feet to metres, rounded half up: 1000 ft gives 304.8+0.5, truncated to 305 m.
      sb.append("altitude: ");
      sb.append((int)(altitude/3.2808+0.5));
      sb.append(" m");
      descr = sb.toString();

      // add creation date
      sb = new StringBuffer();
      sb.append(descr);
      // Unlike the text import, the dates are always added, and only down to minutes, since the
      // record holds no seconds.
      sb.append("\ncreated: ");
      sb.append(createdyear);
      sb.append("-");
      sb.append(pad2(createdmonth));
      sb.append("-");
      sb.append(pad2(createdday));
      sb.append(" ");
      sb.append(pad2(createdhour));
      sb.append(":");
      sb.append(pad2(createdminute));
      descr = sb.toString();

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
      descr = sb.toString();

      // The category comes from the Palm record header.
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

  /**
   * The first record must hold the magic string. Every later record is one comma-separated line
   * starting with "Target".
   */
  private void importAsc(PalmRecord[] recs)
    throws IOException
  {
    int i = 0;
    // Record 0 is read directly, before the loop starts at 1.
    String line = getString(recs[i].getData());
    if(!line.equals(GeoNicheTargetsDB.mRec0Magic)) {
      throw new IOException("Not a GeoNiche Targets database");
    }

    // import all waypoints
    for (i=1; i < recs.length; i++)
    {
      // a position record
      line = getString(recs[i].getData());
      // Fields used: 2 name, 5 lat, 6 lon, 7 altitude, 8-11 dates and times, 17 description. The
      // limit -1 keeps trailing empty fields, so an empty description is read as "".
      String[] sa = line.split(",", -1);

      // Any line not starting with "Target" aborts the whole import, not just that record.
      if(!sa[0].equals("Target")) {
        throw new IOException("Not a GeoNiche Targets database");
      }

      String name = sa[2];
      String s_lat = sa[5];
      String s_lon = sa[6];
      String s_altitude = sa[7];
      String d_created = sa[8];
      String t_created = sa[9];
      String d_last = sa[10];
      String t_last = sa[11];
      String desc = sa[17];

      double lat,lon,altitude;
      // A non-numeric field throws NumberFormatException, which is not an IOException and so
      // leaves readRecords unwrapped.
      lat = Double.parseDouble(s_lat);
      lat *= Math.PI;
      lat /= 180.0;
      // Example: the text "-7.5" becomes 7.5 degrees, about 0.1309 rad.
      lon = -Double.parseDouble(s_lon);
      lon *= Math.PI;
      lon /= 180.0;

      // build description
      StringBuffer sb = new StringBuffer();
      // A non-empty description comes first with a blank line after it. Otherwise the description
      // starts with the altitude or date lines.
      if(desc != null && desc.length() > 0) {
        sb.append(desc);
        sb.append("\n\n");
      }
      // add altitude
      if(s_altitude != null && s_altitude.length() > 0) {
        // The text is in feet: 328.08 ft becomes 100 m after rounding.
        altitude = Double.parseDouble(s_altitude);
        // adjust to m
        altitude = altitude/3.2808;
        sb.append("altitude: ");
        sb.append((int)(altitude+0.5));
        sb.append(" m");
      }
      // add created from
      if(d_created != null && d_created.length() > 0) {
        // Dates and times are copied as text; a time is appended only when its date is present.
        sb.append("\ncreated: ");
        sb.append(d_created);
        if(t_created != null && t_created.length() > 0) {
          sb.append(" ");
          sb.append(t_created);
        }
      }
      // add last visited
      if(d_last != null && d_last.length() > 0) {
        sb.append("\nlast visit: ");
        sb.append(d_last);
        if(t_last != null && t_last.length() > 0) {
          sb.append(" ");
          sb.append(t_last);
        }
      }

      MarkerPoint mp = new MarkerPoint(
        name,
        sb.toString(),
        recs[i].getCategoryId(),
        lat,
        lon
      );

      // add to vector
      marks.add(mp);
    }
  }

  /**
   * Zero-pads one-digit values, e.g. 5 gives "05".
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
    // Every call throws, so this format can only be imported.
    throw new CotoGpsException("Exporting not supported for GeoNiche");
  }

  /**
   * Returns the stored vector itself, not a copy.
   */
  public Vector getMarker() {
    return marks;
  }
  public void setMarker(Vector lmarks) {
    marks = lmarks;
  }

  /**
   * Decodes the bytes before the first NUL with the platform default charset, or the whole array
   * if there is no NUL. For example, bytes 'A','B',0,'C' give "AB".
   */
  private String getString(byte[] data) {
    int i = 0;
    int len = data.length;
    for(; i < data.length; i++) {
      if(data[i] == 0) {
        len = i;
        break;
      }
    }
    return new String(data, 0, len);
  }
}

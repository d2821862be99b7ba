/*
 * Reads and writes cotoGPS marker databases (creator "coGP", type "DATA") as a Vector of
 * MarkerPoint. As read, each record holds two big-endian doubles (longitude, then latitude), a
 * 20-byte name field and a NUL-terminated description filling the rest. readRecords decodes these
 * after checking the header, and writeRecords encodes the current marks in the same field order,
 * one record per marker. toString and main give a readable dump of a file.
 */
package de.braretro.coto.CotoGps.Marker;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.PalmDB.PalmDatabase;
import de.braretro.coto.CotoGps.PalmDB.PalmIO;
import de.braretro.coto.CotoGps.PalmDB.PalmRecord;
import de.braretro.coto.CotoGps.Util.Coord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class CotoGpsMarkerDB
  extends PalmDatabase
{
  /**
   * Null until readRecords or setMarker sets it; writeRecords and the marker dump need it set.
   */
  Vector marks;

  /**
   * Reading always consumes exactly this many name bytes; writing cuts names to 19 characters so a
   * terminator still fits.
   */
  static final int MAX_MARKER_NAME_LENGTH = 20;

  public CotoGpsMarkerDB(String filename)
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
    marks = new Vector();

    if (!getCreator().equals("coGP"))
      throw new CotoGpsException("Not a cotoGPS database!");
    if (!getType().equals("DATA"))
      throw new CotoGpsException("Not a cotoGPS MarkerDB!");

    try
    {
      int i = 0;
      for (; i < recs.length; i++)
      {
        // a position record
        byte[] data = recs[i].getData();
        // Fresh zeroed buffer for each record, so bytes not filled by read act as terminators.
        byte[] name = new byte[MAX_MARKER_NAME_LENGTH];
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream io = new DataInputStream(bais);
        // lon/lat
        double lon = io.readDouble();
        double lat = io.readDouble();
        // read may return fewer than 20 bytes on a short record; the positions left over stay
        // zero.
        io.read(name, 0, MAX_MARKER_NAME_LENGTH);

        int j = 0;
        // Stops at the first NUL or after 20 bytes, so a full name field without a terminator is
        // still read.
        for(; j < MAX_MARKER_NAME_LENGTH && name[j] != 0; j++);
        // trunkate to 0 terminated
        String pname = new String(name, 0, j);

        // allocate for description
        byte[] description = new byte[data.length-MAX_MARKER_NAME_LENGTH-16];
        // The buffer size is the record length minus 16 coordinate bytes and 20 name bytes, e.g. a
        // 60-byte record leaves 24 bytes.
        io.read(description, 0, description.length);
        j = 0;
        // Cuts the description at its first NUL, or keeps the whole remainder if there is none.
        for(; j < description.length && description[j] != 0; j++);
        String descr = new String(description, 0, j);

        // The constructor takes latitude before longitude, the reverse of the stored order.
        MarkerPoint mp = new MarkerPoint(
          pname,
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
      throw new CotoGpsException(e.getMessage());
    }

  }

  /**
  * This method encodes the marks into records and returns them.
  *
  * @return The array of encoded records.
  */
  protected PalmRecord[] writeRecords()
    throws CotoGpsException
  {
    // One record per marker, filled in the vector's enumeration order through index i.
    PalmRecord records[] = new PalmRecord[marks.size()];
    int i = 0;

    try
    {

      Enumeration e = marks.elements();
      while (e.hasMoreElements())
      {
        MarkerPoint mp = (MarkerPoint)e.nextElement();

        records[i] = new PalmRecord(0,0,null);

        // The marker's category goes into the record header, where readRecords gets it back via
        // getCategoryId.
        records[i].setTCategoryId(mp.category_id);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PalmIO io = new PalmIO(baos);
        // lon/lat (16 bytes)
        io.writeDouble(mp.lon);
        io.writeDouble(mp.lat);
        // name (null terminated, max 19 + \0)
        if(mp.name.length() >= (MAX_MARKER_NAME_LENGTH-1)) {
          // This changes the MarkerPoint in place, so the caller's vector also sees the shortened
          // name. A 25-character name becomes 19 characters.
          mp.name = mp.name.substring(0,MAX_MARKER_NAME_LENGTH-1);
        }
        // The name is written with the fixed field width that readRecords expects.
        io.writeString(mp.name, MAX_MARKER_NAME_LENGTH);
        // description (NULL terminated)
        io.writeString(mp.descr, mp.descr.length());
        // terminator
        io.writeString("\0", 1);

        // Flushing before toByteArray makes sure everything written through io has reached baos.
        io.flush();

        records[i].setData(baos.toByteArray());

        io.close();

        i++;
      }
    }
    catch(IOException re)
    {
      throw new CotoGpsException(re.getMessage());
    }

    return records;
  }

  public Vector getMarker() {
    return marks;
  }
  public void setMarker(Vector lmarks) {
    marks = lmarks;
  }


  /**
   * Adds the app info block only when it is present, then one block per marker with coordinates
   * formatted by Coord.getPos.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer(super.toString());
    if (aib != null)
    {
      buf.append(aib);
      buf.append(endl);
    }
    // An unset list and an empty list print the same message.
    if (marks == null || marks.size() == 0)
    {
      buf.append("No marker found");
    }
    else
    {
      buf.append(marks.size());
      buf.append(" Marker:");
      buf.append(endl);
      Enumeration e = marks.elements();
      while (e.hasMoreElements())
      {
        MarkerPoint mp = (MarkerPoint)e.nextElement();

        buf.append("name : ");
        buf.append(mp.name);
        buf.append(endl);

        buf.append("lat  : ");
        buf.append(Coord.getPos(mp.lat, Coord.LAT));
        buf.append(endl);

        buf.append("lon  : ");
        buf.append(Coord.getPos(mp.lon, Coord.LON));
        buf.append(endl);

        buf.append("descr: \"");
        buf.append(mp.descr);
        buf.append("\"");
        buf.append(endl);

        buf.append("category: \"");
        buf.append(mp.category_id);
        buf.append("\"");
        buf.append(endl);

        buf.append(endl);
      }
    }

    buf.append(endl);

    return buf.toString();
  }

  /**
   * Expects exactly one argument, the path of the .pdb file. A CotoGpsException from reading is
   * printed to stderr instead of being rethrown.
   */
  public static void main(String[] args)
  {
    if (args.length != 1)
    {
      System.err.println("usage: java CotoGpsMarker cotoGPS_MarkerDB.pdb");
      System.exit(1);
    }

    try
    {
      CotoGpsMarkerDB amarker = new CotoGpsMarkerDB(args[0]);
      amarker.read();
      System.out.println(amarker);
    }
    catch (CotoGpsException te)
    {
      System.err.println("Exception: " + te);
    }
  }
}

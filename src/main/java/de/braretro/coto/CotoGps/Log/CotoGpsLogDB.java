package de.braretro.coto.CotoGps.Log;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.PalmDB.PalmDatabase;
import de.braretro.coto.CotoGps.PalmDB.PalmRecord;

/**
 * Reads a cotoGPS log database into one text block, one NMEA sentence per line. Records are only
 * read here.
 */
public class CotoGpsLogDB
  extends PalmDatabase
{
  /** Contains all the NMEA Sentences concatenated by endl chars. */
  StringBuffer sentences;

  static final int NMEA_MAX_LENGTH = 82;

  public CotoGpsLogDB(String filename)
  {
    super(filename);
  }

  /**
  * This method decodes an array of records and fills the NMEA sentences
  *
  * @param recs The records used to fill the info
  */
  public void readRecords(PalmRecord[] recs)
    throws CotoGpsException
  {
    sentences = new StringBuffer();

    // Creator and type are checked before any record is decoded. On a mismatch the exception
    // leaves sentences empty, so getLog returns "".
    if (!getCreator().equals("coGP"))
      throw new CotoGpsException("Not a cotoGPS database!");
    if (!getType().equals("LOGG"))
      throw new CotoGpsException("Not a cotoGPS LogDB!");

    int i = 0;
    for (; i < recs.length; i++)
    {
      // each record holds one 0 terminated sentence
      byte[] data = recs[i].getData();
      int j = 0;
      // A sentence ends at the first 0 byte, but at most NMEA_MAX_LENGTH (82) bytes are taken even
      // if no 0 follows.
      for(; j < NMEA_MAX_LENGTH && data[j] != 0; j++);
      String str = new String(data, 0, j);
      sentences.append(str);
      sentences.append(endl);
    }
  }

  public String getLog()
  {
    // Before readRecords has run, sentences is null and the log is empty.
    if(sentences != null)
      return sentences.toString();

    return "";
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer(super.toString());
    buf.append(getLog());

    return buf.toString();
  }

  public static void main(String[] args)
  {
    if (args.length != 1)
    {
      System.out.println("usage: java CotoGpsLog cotoGPS_LogDB.pdb");
      System.exit(1);
    }

    try
    {
      CotoGpsLogDB alog = new CotoGpsLogDB(args[0]);
      alog.read();
      System.out.println(alog);
    }
    catch (CotoGpsException te)
    {
      System.err.println("Exception: " + te);
    }
  }
}

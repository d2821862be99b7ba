package de.braretro.coto.CotoGps.Map;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.PalmDB.PalmDatabase;
import de.braretro.coto.CotoGps.PalmDB.PalmIO;
import de.braretro.coto.CotoGps.PalmDB.PalmRecord;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

/**
 * Writes a map image as a stream database. Record 0 holds the map header, and every later record
 * carries one jpeg chunk of up to STREAM_BLOCKSIZE bytes. Each record starts with an 8 byte prefix
 * of signature and byte count. Nothing is read back.
 */
public class CotoGpsMapDB
  extends PalmDatabase
{
  /// the signature at the start of each stream record
  static final int STREAM_SIGNATURE = 0x44424C4B;
  /// the size of one block
  static final int STREAM_BLOCKSIZE = 4 * 1024;
  /// the size of the header in each stream record
  static final int STREAM_HEADER_SIZE = 8;
  // must be one
  static final int FILEVERSION = 1;

  /// the map image we contain
  private Image img;
  /// the bounding box geographic coords
  private int width,height,lux,luy,rlx,rly;
  private double lulat,lulon,rllat,rllon;

  /// the geographic coords of the map
  protected double lat;
  protected double lon;

  public CotoGpsMapDB(JFrame f, String nam, Image im)
  {
    super(nam);
    this.setType("MAPP");
    this.setCreator("coGP");
    // set stream bit, because this is a binary type
    this.setStreamBit();
    img = im;
    lon = 0;
    lat = 0;
  }

  /**
   * Two reference points tie pixels to geography: (lux,luy) is at lulat/lulon and (rlx,rly) is at
   * rllat/rllon. Without this call the header is written with zeros.
   */
  public void setLatLon(int width,int height,int lux,int luy,double lulat,double lulon,int rlx,int rly,double rllat,double rllon) {
    this.width = width;
    this.height = height;
    this.lux = lux;
    this.luy = luy;
    this.lulat = lulat;
    this.lulon = lulon;
    this.rlx = rlx;
    this.rly = rly;
    this.rllat = rllat;
    this.rllon = rllon;
  }

  /**
  * Reading is not supported for this format; the records are ignored.
  *
  * @param recs The records read
  */
  protected void readRecords(PalmRecord[] recs)
    throws CotoGpsException
  {
  }

  /**
  * This method encodes the map image as a jpeg stream into records and
  * returns them. The first record holds the map header.
  *
  * @return The array of encoded records.
  */
  protected PalmRecord[] writeRecords()
    throws CotoGpsException
  {
    PalmRecord records[] = null;
    int i = 0;

    // get a bufferedimage for later jpegencoding
    byte jpegdata[] = null;
    try
    {

      int x = img.getWidth(null);
      int y = img.getHeight(null);
      // img must be fully loaded. Otherwise getWidth returns -1 and the BufferedImage constructor
      // throws. Drawing into an opaque RGB buffer gives the jpeg writer an image without alpha.
      BufferedImage bimg = new BufferedImage(x,y,BufferedImage.TYPE_INT_RGB);
      bimg.getGraphics().drawImage(img,0,0,x,y,null);

      // build a jpeg from our mapimage
      ByteArrayOutputStream jpegstream = new ByteArrayOutputStream();
      ImageIO.write(bimg, "jpeg", jpegstream);
      // free unused stuff
      bimg = null;

      // get the generated jpeg as an array
      jpegdata = jpegstream.toByteArray();
      // free unused stuff
      jpegstream = null;


      // how many data blocks do we need
      int len = jpegdata.length;

      // calculate needed no of Records
      // (needed no of datablokks is (len/STREAM_BLOCKSIZE + 1) but one is used
      // for the header)
      int needed = len/STREAM_BLOCKSIZE+2;

      // create the records
      records = new PalmRecord[needed];

      i = 0;
      int offs = 0;
      while (i < needed)
      {
        // get current size
        int sz = 0;
        // first block holds the header
        if(i == 0) {
          // Record 0 always reserves a full block and reports 4096 as its size. Bytes after the
          // header stay zero.
          sz = (STREAM_BLOCKSIZE);
        } else {
          // len counts down the jpeg bytes still to copy, so the last chunk holds only the
          // remainder.
          sz = (Math.min(len,STREAM_BLOCKSIZE));
        }

        byte[] data = new byte[sz + STREAM_HEADER_SIZE];
        // add Magic ID
        x = STREAM_SIGNATURE;
        // Signature and size are stored big-endian, high byte first.
        data[0] = (byte)((x >>> 24) & 0xFF);
        data[1] = (byte)((x >>> 16) & 0xFF);
        data[2] = (byte)((x >>> 8) & 0xFF);
        data[3] = (byte)((x >>> 0) & 0xFF);

        x = sz;
        // add used bytes
        data[4] = (byte)((x >>> 24) & 0xFF);
        data[5] = (byte)((x >>> 16) & 0xFF);
        data[6] = (byte)((x >>> 8) & 0xFF);
        data[7] = (byte)((x >>> 0) & 0xFF);


        // add the data
        if(i == 0) {
          // build the header
          String jpegdescription = "Map written by cotoGPS Desktop.";
          ByteArrayOutputStream headerstream = new ByteArrayOutputStream();
          PalmIO headerio = new PalmIO(headerstream);
          // The field order is the file format and must match the reader on the device.
          headerio.writeShort(FILEVERSION);
          headerio.writeShort(this.width);
          headerio.writeShort(this.height);
          headerio.writeShort(this.lux);
          headerio.writeShort(this.luy);
          headerio.writeDouble(this.lulat);
          headerio.writeDouble(this.lulon);
          headerio.writeShort(this.rlx);
          headerio.writeShort(this.rly);
          headerio.writeDouble(this.rllat);
          headerio.writeDouble(this.rllon);
          headerio.writeString(jpegdescription, jpegdescription.length());
          headerio.flush();
          // copy the headerstuff into the record
          byte[] headerdata = headerstream.toByteArray();
          System.arraycopy(headerdata, 0, data, STREAM_HEADER_SIZE, headerdata.length);
        } else {
          // copy a chunk of the jpegdata into the record
          System.arraycopy(jpegdata, offs, data, STREAM_HEADER_SIZE, sz);
        }

        // add the data to our record
        records[i] = new PalmRecord();
        records[i].setData(data);

        // Offset and remainder advance only after data records, because record 0 consumes no jpeg
        // bytes.
        if(i != 0) {
          offs += STREAM_BLOCKSIZE;
          len -= STREAM_BLOCKSIZE;
        }
        i++;
      }
    }
    catch(IOException ioe)
    {
      // Only the message of the IOException is kept.
      throw new CotoGpsException(ioe.getMessage());
    }

    return records;
  }
}

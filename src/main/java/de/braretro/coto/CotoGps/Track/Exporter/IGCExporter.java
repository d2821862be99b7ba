/*
 * Writes a track as an IGC text file in UTF-8 with CRLF line ends. export stores the track, takes
 * the time of the first point with fix_quality above 1 as the file date, and prints the text built
 * by toString. toString writes fixed A and H header records, then one B record per point with UTC
 * time, latitude and longitude in degrees, minutes and thousandths of a minute, a validity flag
 * and a five-digit altitude written twice. toString reads the trackdb and first_fix_time fields
 * that export sets, so export must set them first.
 */
package de.braretro.coto.CotoGps.Track.Exporter;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.Track.CotoGpsTrackDB;
import de.braretro.coto.CotoGps.Track.ITrackExporter;
import de.braretro.coto.CotoGps.Track.TrackPoint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

public class IGCExporter implements ITrackExporter {
    static final String ENC = "UTF-8";
    static final String CRLF = "\r\n";
    CotoGpsTrackDB trackdb;
    static final int LAT = 1;
    static final int LON = 2;
    /**
     * Stays Date(0) when no point has fix_quality above 1, so the HFDTE record then reads 010170.
     */
    Date first_fix_time;


    public IGCExporter() {
    }

    public String getFileExtension() {
        return "igc";
    }

    public void export(String outputFileName, CotoGpsTrackDB trkdb) throws CotoGpsException {
        trackdb = trkdb;
        // find first trackpoint with valid status
        first_fix_time = new Date(0);
        Vector points = trackdb.getTrackPoints();
        for (Enumeration e = points.elements(); e.hasMoreElements();) {
            TrackPoint p = (TrackPoint) e.nextElement();
            // This threshold is above 1, while the B record flag needs above 2, so a quality 2
            // point can date the file yet be flagged V.
            if (p.fix_quality > 1) {
                // stop and use this trackpoint as starttime
                first_fix_time = p.date;
                break;
            }
        }

        // output file
        try {
            // Only opening the file or an unknown encoding can raise IOException here; PrintStream
            // reports later write errors through checkError instead of throwing.
            PrintStream out = new PrintStream(new FileOutputStream(outputFileName), true, ENC);
            // format and print to stream
            out.print(toString());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new CotoGpsException("IOException: " + e);
        }
    }

    /**
     * print out IGC file in memory
     */
    public String toString() {
        StringBuffer data = new StringBuffer();
        // format and print IGC source
        // format header A record line ppp=3 char manufacturer (code) fff=3 char Logger ID nnn=3 char Logger type
        data.append("AXXX000").append(CRLF);
        // format HFDTE record line DDMMYY
        data.append("HFDTE").append(getDate(first_fix_time)).append(CRLF);
        // format HP record line
        data.append("HPPLTPILOT:happy cotoGPS user").append(CRLF);
        // format HFDTM record line
        data.append("HFDTM100GPSDATUM:WGS-1984").append(CRLF);
        // format HFGPS record line
        data.append("HFGPS:cotoGPS").append(CRLF);

        // format fixes
        int alt = 0;
        StringBuffer sbAlt = new StringBuffer();
        Vector points = trackdb.getTrackPoints();
        for (Enumeration e = points.elements(); e.hasMoreElements();) {
            TrackPoint p = (TrackPoint) e.nextElement();
            // Each B record is time HHMMSS, then latitude, then longitude, then the flag, e.g.
            // B093015 plus 5130000N plus 00712345E.
            data.append('B').append(getTime(p.date)).append(toDMM(p.lat, LAT)).append(toDMM(p.lon, LON));
            // A for fix quality above 2, V otherwise
            if (p.fix_quality > 2)
                data.append('A');
            else
                data.append('V');

            // calculate altitude
            sbAlt.setLength(0);
            // Negative altitudes become 0 and values above 99999 are capped, so the padded result
            // is always exactly five digits; 123 becomes 00123.
            alt = (p.alt < 0) ? 0 : p.alt;
            if (alt > 99999)
                alt = 99999;
            // pad to five digits
            if (alt < 10000)
                sbAlt.append('0');
            if (alt < 1000)
                sbAlt.append('0');
            if (alt < 100)
                sbAlt.append('0');
            if (alt < 10)
                sbAlt.append('0');
            sbAlt.append(alt);
            // The same five digits fill both altitude fields of the B record, giving 0012300123
            // for 123.
            data.append(sbAlt).append(sbAlt).append(CRLF);
        }
        return data.toString();
    }

    /**
     * Input is in radians: it is converted to degrees, then split by truncation, not rounding.
     * After conversion 51.5 degrees of latitude gives deg 51, 30 minutes and 0 thousandths,
     * written 5130000N.
     */
    private String toDMM(double coord, int laton) {
        StringBuffer sb = new StringBuffer();
        char sign;
        // is coordinate negative ?
        if (coord < 0) {
            sign = (laton == LAT) ? 'S' : 'W';
            coord = -coord;
        }
        // get pos sign
        else
            sign = (laton == LAT) ? 'N' : 'E';

        // calculate
        coord = coord * 180.0 / Math.PI;
        int deg = (int) coord;
        coord = (coord - deg) * 60.0;
        int min = (int) coord;
        int thousandths = (int) ((coord - min) * 1000.0);

        // Latitude degrees are padded to two digits and longitude degrees to three, so 7 degrees
        // of longitude becomes 007.
        if (laton == LAT) {
            // handle latitude
            if (deg < 10)
                sb.append('0');
        }
        // handle longitude
        else {
            if (deg < 10)
                sb.append("00");
            else if (deg < 100)
                sb.append('0');
        }
        sb.append(deg);
        if (min < 10) sb.append('0');
        sb.append(min);
        if (thousandths < 10) sb.append("00");
        else if (thousandths < 100) sb.append('0');
        sb.append(thousandths).append(sign);
        return sb.toString();
    }

    /**
     * Returns DDMMYY in UTC; 5 March 2009 gives 050309 because the year is reduced modulo 100.
     */
    private String getDate(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        StringBuffer sbtime = new StringBuffer();

        int day = cal.get(Calendar.DAY_OF_MONTH);
        if (day < 10) sbtime.append("0");
        sbtime.append(day);

        int month = cal.get(Calendar.MONTH) + 1;
        if (month < 10) sbtime.append("0");
        sbtime.append(month);

        int year = cal.get(Calendar.YEAR);
        year %= 100;
        if (year < 10) sbtime.append("0");
        sbtime.append(year);
        return sbtime.toString();
    }

    /**
     * Returns HHMMSS in UTC, each field zero-padded to two digits.
     */
    private String getTime(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        StringBuffer sbtime = new StringBuffer();

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (hour < 10) sbtime.append("0");
        sbtime.append(hour);

        int min = cal.get(Calendar.MINUTE);
        if (min < 10) sbtime.append("0");
        sbtime.append(min);

        int sec = cal.get(Calendar.SECOND);
        if (sec < 10) sbtime.append("0");
        sbtime.append(sec);
        return sbtime.toString();
    }
}

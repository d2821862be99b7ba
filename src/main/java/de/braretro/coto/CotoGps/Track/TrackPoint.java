/*
 * Holds one GPS fix: coordinates in radians, derived distance, course and x/y offsets, plus
 * accuracy, satellite count, speed and time. It is filled either from a stored track record
 * through the full constructor, which negates longitude, or field by field from text through the
 * setters. The setters parse fixed-width degree/minute and time strings and supply defaults for
 * empty input. Fields are public, and CotoGpsTrackDB.correctData rewrites them directly.
 */
package de.braretro.coto.CotoGps.Track;

import de.braretro.coto.CotoGps.PalmDB.PalmDatabase;
import de.braretro.coto.CotoGps.Util.Coord;

import java.util.Calendar;
import java.util.Date;

public class TrackPoint {

	public double lat;
	public double lon;
	public double dist;
	public double arc;
	public double x;
	public double y;
	public Date date;
	public double hdop;
	public double vdop;
	public double pdop;
	public int alt;
	public int sat_tracked;
	public int fix_quality;
	public double speed;

	/**
	 * DOP values default to 50.0, the same value setHDOP uses for empty input, and date defaults
	 * to the current time.
	 */
	public TrackPoint() {
		lat = 0;
		lon = 0;
		dist = 0;
		arc = 0;
		x = 0;
		y = 0;
		alt = 0;
		hdop = 50.0;
		vdop = 50.0;
		pdop = 50.0;
		sat_tracked = 0;
		fix_quality = 0;
		speed = 0.0;
		date = new Date();
	}

	public TrackPoint(double lat, double lon, double dist, double arc,
			double x, double y, int alt, double hdop, double vdop, double pdop,
			int sat_tracked, int fix_quality, double speed, long date) {
		this.lat = lat;
		// Longitude is held negated; CotoGpsTrackDB.writeRecords negates it again when saving, and
		// toString negates it before formatting.
		this.lon = -lon;
		this.dist = dist;
		this.arc = arc;
		this.x = x;
		this.y = y;
		this.alt = alt;
		this.hdop = hdop;
		this.vdop = vdop;
		this.pdop = pdop;
		this.sat_tracked = sat_tracked;
		this.fix_quality = fix_quality;
		this.speed = speed;
		this.date = PalmDatabase.makeDate(date);
	}

	/**
	 * Reads hhmmss from the first six characters and keeps the calendar day and milliseconds;
	 * "123456.00" sets 12:34:56 and ignores the rest, while shorter input throws from substring.
	 */
	public void setTime(String time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
		cal.set(Calendar.MINUTE, Integer.parseInt(time.substring(2, 4)));
		cal.set(Calendar.SECOND, Integer.parseInt(time.substring(4, 6)));
		date = cal.getTime();
	}

	/**
	 * Reads ddmmyy from the first six characters and keeps the time of day; the two-digit year is
	 * added to 2000.
	 */
	public void setDate(String gpsDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.DATE, Integer.parseInt(gpsDate.substring(0, 2)));
		// Calendar months are zero-based
		cal.set(Calendar.MONTH, Integer.parseInt(gpsDate.substring(2, 4)) - 1);
		cal.set(Calendar.YEAR, Integer.parseInt(gpsDate.substring(4, 6)) + 2000);
		date = cal.getTime();
	}

	/**
	 * Two degree digits followed by decimal minutes, converted to radians: "4807.038" gives 48 +
	 * 7.038/60 = 48.1173 degrees, about 0.8398 rad. Only a direction starting with 'S' makes it
	 * negative.
	 */
	public void setLatitude(String gpsLat, String dir) {
		lat = Integer.parseInt(gpsLat.substring(0, 2))
				+ Double.parseDouble(gpsLat.substring(2)) / 60.0;
		lat *= (Math.PI / 180);
		lat = (dir.charAt(0) == 'S') ? -lat : lat;
	}

	/**
	 * Same conversion with three degree digits; only a direction starting with 'W' negates.
	 */
	public void setLongitude(String gpsLong, String dir) {
		lon = Integer.parseInt(gpsLong.substring(0, 3))
				+ Double.parseDouble(gpsLong.substring(3)) / 60.0;
		lon *= (Math.PI / 180);
		lon = (dir.charAt(0) == 'W') ? -lon : lon;
	}

	/**
	 * Null or empty text gives 0; anything else must parse as an integer.
	 */
	public void setFixQuality(String gpsFixQuality) {
		fix_quality = (gpsFixQuality == null || gpsFixQuality.length() <= 0) ? 0
				: Integer.parseInt(gpsFixQuality);
	}

	public void setSatTracked(String gpsSatTracked) {
		sat_tracked = (gpsSatTracked == null || gpsSatTracked.length() <= 0) ? 0
				: Integer.parseInt(gpsSatTracked);
	}

	/**
	 * Empty input restores the 50.0 default; vdop and pdop have no text setter here and keep their
	 * values.
	 */
	public void setHDOP(String hdop) {
		this.hdop = (hdop == null || hdop.length() <= 0) ? 50.0 : Double
				.parseDouble(hdop);
	}

	/**
	 * The parsed value is multiplied by 0.514856, so "10" gives 5.14856; empty input gives 0.
	 */
	public void setSpeed(String gpsSpeed) {
		speed = (gpsSpeed == null || gpsSpeed.length() <= 0) ? 0.0
				: Double.parseDouble(gpsSpeed) * 0.514856;
	}

	/**
	 * First value minus second, each 0 when empty, truncated toward zero by the cast: "545.4" and
	 * "46.9" give 498.5, stored as 498.
	 */
	public void setAltitude(String galt, String gheight) {
		double a = 0.0;
		double h = 0.0;
		if (galt != null && galt.length() > 0) {
			a = Double.parseDouble(galt);
		}
		if (gheight != null && gheight.length() > 0) {
			h = Double.parseDouble(gheight);
		}
		alt = (int) (a - h);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("lat        : " + Coord.getPos(lat, Coord.LAT) + PalmDatabase.endl);
		sb.append("lon        : " + Coord.getPos(-lon, Coord.LON) + PalmDatabase.endl);
		sb.append("alt        : " + alt + PalmDatabase.endl);
		sb.append("hdop       : " + hdop + PalmDatabase.endl);
		sb.append("vdop       : " + vdop + PalmDatabase.endl);
		sb.append("pdop       : " + pdop + PalmDatabase.endl);
		sb.append("sat_tracked: " + sat_tracked + PalmDatabase.endl);
		sb.append("fix_quality: " + fix_quality + PalmDatabase.endl);
		sb.append("speed      : " + speed + PalmDatabase.endl);
		sb.append("date       : " + date + PalmDatabase.endl);
		return sb.toString();
	}
}

/*
 * Holds a GPS track as a Vector of TrackPoint objects. It converts the track to and from
 * fixed-layout Palm database records and derives summary statistics from it. readRecords decodes
 * one point per record after checking the creator and type, and writeRecords encodes the points
 * back in the same field order. Length, area, speed and altitude extremes are computed together by
 * calcStats and cached behind has_stats, which this class's mutating methods clear. correctData
 * rebuilds each point's distance, course and x/y offsets from its coordinates.
 */
package de.braretro.coto.CotoGps.Track;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.PalmDB.PalmDatabase;
import de.braretro.coto.CotoGps.PalmDB.PalmIO;
import de.braretro.coto.CotoGps.PalmDB.PalmRecord;
import de.braretro.coto.CotoGps.Util.Calculations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class CotoGpsTrackDB extends PalmDatabase {
	/**
	 * Points in track order; calcStats and correctData treat neighbouring elements as consecutive
	 * fixes, and readRecords replaces the whole vector.
	 */
	Vector points;
	/**
	 * True only while the cached statistics below match points; getTrackLength, getTrackArea,
	 * getMaxSpeed, getMinAlt and getMaxAlt run calcStats when it is false.
	 */
	private boolean has_stats = false;
	private double track_length, track_area, max_speed, avg_speed;
	private int max_speed_index, min_alt, max_alt, min_alt_index, max_alt_index;

	public CotoGpsTrackDB(String name) {
		super(name);
		points = new Vector();
	}

	public void readRecords(PalmRecord[] records) throws CotoGpsException {

		// Stats and points are reset before the header checks, so a rejected database leaves an
		// empty track.
		has_stats = false;
		points = new Vector();
		if (!getCreator().equals("coGP")) {
			throw new CotoGpsException("Not a cotoGPS database!");
		}

		if (!getType().equals("TRCK")) {
			throw new CotoGpsException("Not a cotoGPS TrackDB!");
		}

		try {
			for (int i = 0; i < records.length; i++) {
				byte[] data = records[i].getData();
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				// Each record holds, in order, six doubles (lat, lon, dist, course, x, y), a
				// signed short altitude, three unsigned shorts for the DOP values, two unsigned
				// bytes, an unsigned short speed and an unsigned int time; DOP and speed are
				// stored times ten, so a stored 25 reads as 2.5.
				PalmIO pio = new PalmIO(bis, data.length);
				double lat = pio.readDouble();
				double lon = pio.readDouble();
				double dist = pio.readDouble();
				double course = pio.readDouble();
				double x = pio.readDouble();
				double y = pio.readDouble();
				int alt = pio.readShort();
				double hdop = pio.readUnsignedShort() / 10.0;
				double vdop = pio.readUnsignedShort() / 10.0;
				double pdop = pio.readUnsignedShort() / 10.0;
				int sat_tracked = pio.readUnsignedByte();
				int fix_quality = pio.readUnsignedByte();
				double speed = pio.readUnsignedShort() / 10.0;
				long unix_date = pio.readUnsignedInt();
				// The constructor negates lon and turns the unsigned time into a Date through
				// PalmDatabase.makeDate.
				TrackPoint tp = new TrackPoint(lat, lon, dist, course, x, y,
						alt, hdop, vdop, pdop, sat_tracked, fix_quality, speed,
						unix_date);
				points.add(tp);
			}
		} catch (IOException e) {
			// Only the message of the I/O failure is carried over.
			throw new CotoGpsException(e.getMessage());
		}
	}

	public void addPoint(TrackPoint tp) {
		points.add(tp);
		has_stats = false;
	}

	public void addPoints(Vector vec) {
		points.addAll(vec);
		has_stats = false;
	}

	/**
	 * Indices at or past the end are ignored; a negative index reaches Vector.remove, which
	 * throws.
	 */
	public void deleteTrackPoint(int idx) {
		int s = points.size();
		if (s <= 0) {
			return;
		}
		if (idx < s) {
			points.remove(idx);
			has_stats = false;
		}
	}

	/**
	 * Returns the live vector, so changes made through it do not clear has_stats and the cached
	 * statistics can go stale.
	 */
	public Vector getTrackPoints() {
		return points;
	}

	/**
	 * Single pass that fills every cached statistic; extremes start from the first point, so their
	 * indices stay 0 when that point is the extreme, and an empty track leaves all values 0.
	 */
	private void calcStats() {
		max_speed = 0;
		avg_speed = 0;
		track_length = 0;
		track_area = 0;
		max_alt = 0;
		min_alt = 0;
		max_alt_index = 0;
		min_alt_index = 0;
		max_speed_index = 0;
		// Starting at the origin matches the first point once correctData has zeroed it, and makes
		// the first shoelace term zero.
		double last_x = 0;
		double last_y = 0;
		long duration = -1;

		if (points.size() > 0) {
			TrackPoint tp = (TrackPoint) points.get(0);
			max_speed = tp.speed;
			min_alt = tp.alt;
			max_alt = tp.alt;
			Date start_date = tp.date;
			tp = (TrackPoint) points.get(points.size() - 1);
			Date end_date = tp.date;
			// Seconds between the first and last point times; stays -1 for an empty track.
			duration = (end_date.getTime() - start_date.getTime()) / 1000;
		}

		Enumeration en = points.elements();
		int index = 0;
		while (en.hasMoreElements()) {
			TrackPoint tp = (TrackPoint) en.nextElement();
			track_length += tp.dist;
			// shoelace formula over the x/y offsets
			track_area += last_x * tp.y;
			track_area -= last_y * tp.x;
			last_x = tp.x;
			last_y = tp.y;
			if (tp.speed > max_speed) {
				max_speed = tp.speed;
				max_speed_index = index;
			}
			if (tp.alt > max_alt) {
				max_alt = tp.alt;
				max_alt_index = index;
			}
			if (tp.alt < min_alt) {
				min_alt = tp.alt;
				min_alt_index = index;
			}
			index++;
		}
		// The summed distances are scaled by 1.852, and avg_speed divides this scaled length by
		// the duration in seconds.
		track_length *= 1.852;
		// A single point, or equal or reversed first and last times, gives a duration of 0 or less
		// and leaves avg_speed at 0.
		if (duration > 0) {
			avg_speed = track_length / duration;
		}
		// For offsets (0,0), (1,0), (1,1) the sum is 0 + 0 + 1, halved to 0.5; travel direction
		// only flips the sign, which the next line removes.
		track_area /= 2;
		track_area = (track_area < 0) ? -track_area : track_area;
		// Area is scaled by the square of the length factor, so both use matching units.
		track_area *= 1.852 * 1.852;

	}

	public double getTrackLength() {
		if (!has_stats) {
			calcStats();
			has_stats = true;
		}
		return track_length;
	}

	public double getTrackArea() {
		if (!has_stats) {
			calcStats();
			has_stats = true;
		}
		return track_area;
	}

	public double getMaxSpeed() {
		if (!has_stats) {
			calcStats();
			has_stats = true;
		}
		return max_speed;
	}

	/**
	 * Not recomputed: returns the value from the last calcStats pass, so call a lazy getter such
	 * as getTrackLength first after the track changes.
	 */
	public int getMaxSpeedIndex() {
		return max_speed_index;
	}

	/**
	 * Also not recomputed; stays 0 until a lazy getter has run calcStats.
	 */
	public double getAvgSpeed() {
		return avg_speed;
	}

	public int getMinAlt() {
		if (!has_stats) {
			calcStats();
			has_stats = true;
		}
		return min_alt;
	}

	public int getMinAltIndex() {
		return min_alt_index;
	}

	public int getMaxAlt() {
		if (!has_stats) {
			calcStats();
			has_stats = true;
		}
		return max_alt;
	}

	public int getMaxAltIndex() {
		return max_alt_index;
	}

	/**
	 * correct all x/y/course/distance data.
	 */
	public void correctData() {
		// Clearing the flag first makes length and area be recomputed from the rebuilt dist, x and
		// y.
		has_stats = false;
		double last_lat = 0;
		double last_lon = 0;
		double last_x = 0;
		double last_y = 0;
		Enumeration en = points.elements();
		int index = 0;
		while (en.hasMoreElements()) {
			TrackPoint tp = (TrackPoint) en.nextElement();
			// The first point becomes the origin with zero distance and course; each later point
			// is placed by stepping dist along arc from the previous point's x/y.
			if (index == 0) {
				tp.arc = 0;
				tp.dist = 0;
				tp.x = 0;
				tp.y = 0;
			} else {
				tp.arc = Calculations.getCourse(last_lat, last_lon, tp.lat,
						tp.lon);
				tp.dist = Calculations.getDist(last_lat, last_lon, tp.lat,
						tp.lon);
				tp.x = last_x + tp.dist * Math.cos(tp.arc);
				tp.y = last_y + tp.dist * Math.sin(tp.arc);
			}
			last_x = tp.x;
			last_y = tp.y;
			last_lat = tp.lat;
			last_lon = tp.lon;
			index++;
		}
	}

	/**
	 * One record per point in vector order, mirroring the layout readRecords decodes.
	 */
	protected PalmRecord[] writeRecords() throws CotoGpsException {

		PalmRecord[] records = new PalmRecord[points.size()];
		int index = 0;

		try {

			Enumeration en = points.elements();
			while (en.hasMoreElements()) {
				TrackPoint tp = (TrackPoint) en.nextElement();
				records[index] = new PalmRecord(0, 0, null);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				PalmIO pio = new PalmIO(bos);
				pio.writeDouble(tp.lat);
				// Negated on write, undoing the constructor's negation so that reading and then
				// writing keeps the stored sign.
				pio.writeDouble(-tp.lon);
				pio.writeDouble(tp.dist);
				pio.writeDouble(tp.arc);
				pio.writeDouble(tp.x);
				pio.writeDouble(tp.y);
				pio.writeShort(tp.alt);
				// Multiplied by ten and truncated by the cast, so 2.57 is written as 25.
				pio.writeUnsignedShort((short) (tp.hdop * 10));
				pio.writeUnsignedShort((short) (tp.vdop * 10));
				pio.writeUnsignedShort((short) (tp.pdop * 10));
				pio.writeUnsignedByte(tp.sat_tracked);
				pio.writeUnsignedByte(tp.fix_quality);
				pio.writeUnsignedShort((short) (tp.speed * 10));
				// makeDate converts the Date into the value written as an unsigned int, the
				// counterpart of the time readRecords passes to the constructor.
				pio.writeUnsignedInt(makeDate(tp.date));
				pio.flush();
				records[index].setData(bos.toByteArray());
				pio.close();
				index++;
			}
		} catch (IOException e) {
			throw new CotoGpsException(e.getMessage());
		}
		return records;
	}

	public String toString() {
		// Base class text first, then each point's own text, then length and area; getTrackLength
		// runs calcStats if needed.
		StringBuffer sb = new StringBuffer(super.toString());

		Enumeration en = points.elements();
		while (en.hasMoreElements()) {
			sb.append(en.nextElement());
		}

		sb.append("Length: ");
		sb.append(getTrackLength());
		sb.append(endl);
		sb.append("Area  : ");
		sb.append(getTrackArea());
		sb.append(endl);

		return sb.toString();
	}

	/**
	 * Reads the database named by the single argument and prints it; a CotoGpsException is
	 * reported on standard error.
	 */
	public static void main(String args[]) {
		CotoGpsTrackDB test;

		if (args.length != 1) {
			System.out
					.println("usage: java CotoGpsTrack cotoGPS_MarkerDB.pdb");
			System.exit(1);
		}
		try {
			test = new CotoGpsTrackDB(args[0]);
			test.read();
			System.out.println(test);
		} catch (CotoGpsException e) {
			System.err.println("Exception: " + e);

		}
	}
}

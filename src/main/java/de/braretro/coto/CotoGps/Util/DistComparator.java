package de.braretro.coto.CotoGps.Util;

import de.braretro.coto.CotoGps.Marker.MarkerPoint;

import java.util.Comparator;

/**
 * Implements the {@link Comparator} interface for MarkerPoints, used for Performance optimization.
 */
public class DistComparator implements Comparator {

	MarkerPoint ref;
	/**
	 * Constructor specifying MarkerPoint to a related {@link MarkerPoint}
	 */
	public DistComparator(MarkerPoint ref) {
		super();
		this.ref=ref;
	}
	/**
	 * implements {@link Comparator#compare(Object,Object)}, using distance between MarkerPoint set by constructor and compared MarkerPoints for comparison.
	 */
	public int compare(Object o1, Object o2) {
		MarkerPoint m1=(MarkerPoint)o1;
		MarkerPoint m2=(MarkerPoint)o2;
		// Squared distances from ref are compared without sqrt, which keeps the same order and
		// orders points nearest first.
		double d1=Calculations.getDistValue(ref.lat,ref.lon,m1.lat,m1.lon);
		double d2=Calculations.getDistValue(ref.lat,ref.lon,m2.lat,m2.lon);
		if(d1<d2) return -1;
		else if(d1>d2) return 1;
		return 0;
	}
}

package de.braretro.coto.CotoGps.Util;

/**
 * Utility class for doing calculations based on trackpoints.
 */
public class Calculations {
  private Calculations() {/* constructor is not used */}

  /**
	 * Returns the course between two trackpoints in rad.
	 * 
	 * @param pos1Rad fst trackpoint's pos in rad
	 * @param lon1Rad fst trackpoint's lon in rad
	 * @param pos2Rad snd trackpoint's pos in rad
	 * @param lon2Rad snd trackpoint's lon in rad
	 * @return a value between 0 and 2*Pi
	 */
  static public double getCourse(double pos1Rad,double lon1Rad,double pos2Rad,double lon2Rad) {
    double crs;
    // At or near a pole, cos(lat) is about 0 and atan2 has no usable meaning, so a fixed course is
    // used instead.
    if (Math.cos(pos1Rad)<1.0e-6) 
      crs=(pos1Rad>0)?Math.PI:2.0*Math.PI;
    else
      crs=Math.atan2(Math.sin(lon1Rad-lon2Rad)*Math.cos(pos2Rad),Math.cos(pos1Rad)*Math.sin(pos2Rad)-Math.sin(pos1Rad)*Math.cos(pos2Rad)*Math.cos(lon1Rad-lon2Rad)) % (2.0*Math.PI);

    // This shifts and mirrors the atan2 result into the range [0, 2*Pi).
    return (3.50*Math.PI-crs) % (2.0*Math.PI);
  }		

  /**
	 * Returns the distance between two trackpoints in thousandths of a nm.
	 *
	 * @param pos1Rad fst trackpoint's pos in rad
	 * @param lon1Rad fst trackpoint's lon in rad
	 * @param pos2Rad snd trackpoint's pos in rad
	 * @param lon2Rad snd trackpoint's lon in rad
	 * @return the distance in thousandths of a nm 
	 */
  static public double getDist(double pos1Rad,double lon1Rad,double pos2Rad,double lon2Rad) {
    // This is the haversine great-circle formula. Radians are turned into arc minutes (1 minute =
    // 1 nm), then multiplied by 1000.
    return 2.0*Math.asin(Math.sqrt(Math.pow(Math.sin((pos1Rad-pos2Rad)/2.0),2.0)+Math.cos(pos1Rad)*Math.cos(pos2Rad)*Math.pow(Math.sin((lon1Rad-lon2Rad)/2.0),2.0)))*1000.0*180.0*60.0/Math.PI;
  }		
  /**
	 * Returns an approximation of the distance between two trackpoints in nm.
	 *
	 * @param pos1Rad fst trackpoint's pos in rad
	 * @param lon1Rad fst trackpoint's lon in rad
	 * @param pos2Rad snd trackpoint's pos in rad
	 * @param lon2Rad snd trackpoint's lon in rad
	 * @return the distance in nm 
	 */
  static public double getDistApproximate(double pos1Rad,double lon1Rad,double pos2Rad,double lon2Rad) {
    double x=(pos2Rad-pos1Rad);
    double y=(lon2Rad-lon1Rad);
    // nautical miles per radian
    double f=60*180/Math.PI;
    double dx=f*x;
    // This is an equirectangular approximation. Longitude is scaled by cos of the first latitude,
    // which is only accurate over short distances.
    double dy=f*Math.cos(pos1Rad)*y;
    return Math.sqrt(dx*dx+dy*dy);
  }		
  /**
	 * Returns the square of the distance between two trackpoints.
	 * <p>
	 * Usually it is faster to compute the square of the distance of two points
	 * instead of the distance d. If s(d1)>s(d2), then d1>d2.
	 *
	 * @param pos1Rad fst trackpoint's pos in rad
	 * @param lon1Rad fst trackpoint's lon in rad
	 * @param pos2Rad snd trackpoint's pos in rad
	 * @param lon2Rad snd trackpoint's lon in rad
	 * @return the square of the distance between both points
	 */
  static public double getDistValue(double pos1Rad,double lon1Rad,double pos2Rad,double lon2Rad) {
    double x=pos2Rad-pos1Rad;
    // This is the same flat projection without the nm factor. The result is only good for
    // comparing distances, not as a distance.
    double y=Math.cos(pos1Rad)*(lon2Rad-lon1Rad);
    return x*x+y*y;
  }		

  /**
	 * Converts a value in rad to decimal degrees, truncated to six decimal places.
	 *
	 * @param rad value in rad
	 * @return the value in decimal degrees
	 */
  static public double toDD(double rad) {
    // The cast truncates toward zero. For example, 0.5 rad becomes 28.647889756... degrees and is
    // written as 28.647889.
    return ((int)(rad*180.0/Math.PI*1e6))/1e6;
  }
}

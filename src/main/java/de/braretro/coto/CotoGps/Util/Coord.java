package de.braretro.coto.CotoGps.Util;

/**
 * Converts between string representation and different internal representations.
 */
public class Coord{
	
	public final static int LAT=1, LON=2;
	
	public static String getPos(double lat,int latlon) {
		String pos=getPosShort(lat,latlon);
		// The short form has 10 characters, such as N0491234567, and this prints it as "N
		// 049°12.34567'".
		return ""+pos.charAt(0)+" "+pos.substring(1,4)+"\u00b0"+pos.substring(4,6)+"."+pos.substring(6)+"'";
	}
	public static String getPosShort(double lat,int latlon) {
		char sig;
		if(lat<0) {
			// Negative values mean south or east, so east longitudes are negative in this code.
			sig= latlon==LAT ? 'S':'E';
			lat=-lat;
		} else sig= latlon==LAT ? 'N':'W';
		double pos=lat*180/Math.PI;
		int deg=(int)pos;
		double min=(pos-deg)*60;
		int wholemin=(int)min;
		// The minutes fraction is truncated to four digits, giving the XDDDMMmmmm layout that
		// parse() reads back.
		int minfrac=(int)((min-wholemin)*10000);
		
		StringBuffer out=new StringBuffer();
		out.append(sig);
		if(deg<100) out.append('0');
		if(deg<10) out.append('0');
		out.append(deg);
		if(wholemin<10) out.append('0');
		out.append(wholemin);
		if(minfrac<1000) out.append('0');
		if(minfrac<100) out.append('0');
		if(minfrac<10) out.append('0');
		out.append(minfrac);
		return out.toString();
	}
	
	public static double getPosRad(double pos) {
		return pos*Math.PI/180; 
	}
	public static double getPosDeg(double pos) {
		return pos*180/Math.PI;
	}
	
	/**
	 * Translates a position string in Geographical Format, as in 
	 * <code>XDDDMMmmmm</code> into a double value for position.
	 * 
	 * @param pos	(String) a string of geograpological position information
	 * @return		(double) the position.
	 */
	public static double parse(String pos) throws NumberFormatException {
		char sig=pos.charAt(0);
		double lat;
		// The input must be at least 10 characters with fixed fields: DDD degrees, MM minutes and
		// mmmm ten-thousandths of a minute. The result is in radians.
		lat=(Integer.parseInt(pos.substring(1,4))+(Integer.parseInt(pos.substring(4,6))+Integer.parseInt(pos.substring(6,10))/10000.0)/60.0)*Math.PI/180;
		if(sig=='S' || sig=='E')
			lat=-lat;
		return lat;
	}
}

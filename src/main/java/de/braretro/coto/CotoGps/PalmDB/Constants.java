package de.braretro.coto.CotoGps.PalmDB;

/**
 * Constants for cotoGPS databases; creator and type codes are four characters, as setCreator and
 * setType demand.
 */
public class Constants {

	// default creator for cotoGPS
	public static final String m_creator = "coGP";

	// default name for cotoGPS DB
	public static final String m_name_marker = "cotoGPS MarkerDB";

	// db types
	public static final String m_type_marker = "DATA",
		m_type_track = "TRCK", m_type_log = "LOGG", m_type_map = "MAPP";

}

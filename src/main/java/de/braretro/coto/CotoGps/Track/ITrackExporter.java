package de.braretro.coto.CotoGps.Track;

/**
 * tool to export tracks in an external format.
 */
public interface ITrackExporter {

	/**
	 * get the default file extension for this exporter
	 */
	String getFileExtension();

	/**
	 * export the track.
	 */
	void export(String filename, CotoGpsTrackDB track) throws Exception;

}

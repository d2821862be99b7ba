package de.braretro.coto.CotoGps;

/**
 * Interface of a <CODE>SWING</CODE> UI class to navigate in
 * a track.
 *
 */
public interface ITrackerUI {

	/**
	 * Set the tracker position.
	 * 
	 * @param aPosition the current position
	 */
	void setTrackerPosition(int aPosition);

	/**
	 * Delete one track point and update the current position.
	 * 
	 * @param aPosition the current position
	 */
	void deleteTrackerPosition(int aPosition);

	/**
	 * Set the flag whether the trackpoints are connected by line or just visualized
	 * as single points.
	 * When TRUE connected lines are used. If FALSE the trackpoints are
	 * drawn as single markers.
	 * 
	 * @param aFlag TRUE for connected lines
	 */
	void setTrackConnectLines(boolean aFlag);
	/**
	 * Returns TRUE when the track points are drawn as connected lines, and FALSE when they are
	 * drawn as single markers.
	 */
	boolean isTrackConnectedLines();
}

/*
 * Contract for marker sources: wantFilename tells whether setFilename is needed, doImport loads
 * using the parent frame, and the getters return the loaded markers and app info.
 */
package de.braretro.coto.CotoGps.Marker;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;

import java.util.Vector;

import javax.swing.JFrame;

public interface IMarkerImporter {
  public boolean wantFilename();
  public void setFilename(String filename);
  public void doImport(JFrame f) throws CotoGpsException;
  public Vector getMarkerPoints();
  public PalmAppInfoBlock getAppInfo();
}

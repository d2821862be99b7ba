/*
 * Contract for writing a marker vector and an app info block to a file of this format's extension.
 */
package de.braretro.coto.CotoGps.Marker;

import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;

import java.util.Vector;

public interface IMarkerExporter {

  public String getFileExtension();

  public void export(String filename, Vector markers, PalmAppInfoBlock aib) throws Exception;

}

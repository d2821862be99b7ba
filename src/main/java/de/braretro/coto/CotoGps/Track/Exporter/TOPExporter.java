package de.braretro.coto.CotoGps.Track.Exporter;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.Track.CotoGpsTrackDB;
import de.braretro.coto.CotoGps.Track.ITrackExporter;
import de.braretro.coto.CotoGps.Track.TrackPoint;
import de.braretro.coto.CotoGps.Util.Calculations;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * This class implements the export to TOP50 ovl files. Only track data are exported.
 */
public class TOPExporter implements ITrackExporter {
    
    /** The file listing the known TOP50 maps. It can be
	 * overwritten using setMapnamefile(). 
	 */
    public static String mapnamefile="mapnames.dat";
    // the active track
    CotoGpsTrackDB trackdb;
    // start point of active track
    double lat_start, lon_start;
    // end point of active track
    double lat_end, lon_end;
    
    /** The TOP50 map name written into the overlay. */
    String mapname;
    
    /**
	 * Constructor without initialization. Without setting a mapname manually, you'd have to 
	 * choose for mapnames during each export, but you can create TOPExporter even if there
	 * is no mapname for that track. 
	 *
	 */
    public TOPExporter() {
        this(null);
    }
    
	/**
	 * Constructor which takes preset mapname.
	 * @param mapname	the mapname to use in the preferred output file
	 */
    public TOPExporter(String mapname) {
        this.mapname=mapname;
    }
    
	/** implementation of {@link ITrackExporter#getFileExtension()} */
    public String getFileExtension() {
        return "ovl";
    }
    
	/** implementation of {@link ITrackExporter#export(String,CotoGpsTrackDB)} */
    public void export(String file, CotoGpsTrackDB trackdb) throws CotoGpsException {
        this.trackdb=trackdb;
        
        Vector pts=trackdb.getTrackPoints();
        TrackPoint tp1, tp2;
        // Both end points are cached in fields because toString() writes the start and end symbols
        // and the map centre from them; an empty track makes firstElement() throw before any file
        // is opened.
        tp1=(TrackPoint)pts.firstElement();
        tp2=(TrackPoint)pts.lastElement();
        lat_start=tp1.lat; lon_start=tp1.lon;
        lat_end=tp2.lat; lon_end=tp2.lon;
        
        try {
            // A preset map name skips the dialog; otherwise the user picks one, and cancelling
            // leaves mapname null so no file is written.
            if(mapname==null) {
                // getMapname() stores its result in the field, and that choice stays for later
                // exports through this instance.
                getMapname();
                if(mapname==null) return; // no map chosen
            }
            // The file is only created after a map name is known, so cancelling the dialog never
            // leaves an empty or partial overlay behind.
            PrintStream out=new PrintStream(new FileOutputStream(file), true);
            out.print(toString());
            out.close();
            // PrintStream keeps write errors to itself
            if(out.checkError()) throw new IOException("couldn't write \""+file+"\"");
        } catch(IOException e) {
            e.printStackTrace();
            throw new CotoGpsException("IOException: "+e);
        }
    }
    
    /**
	 * Prepares the track into the format preferred by the TOP50.
	 */
    public String toString() {
        // The overlay has three symbols: the start marker (Typ=6), the end marker (Typ=7) and the
        // track line (Typ=3). The [Overlay] Symbols count must match the number of [Symbol n]
        // sections.
        StringBuffer out=new StringBuffer();
        out.append("[Symbol 1]\n");
        out.append("Typ=6\n");
        out.append("Group=2\n");
        out.append("Width=20\n");
        out.append("Height=20\n");
        out.append("Dir=100\n");
        out.append("Col=1\n");
        out.append("Zoom=2\n");
        out.append("Size=104\n");
        out.append("Area=1\n");
        // Coordinates are stored in radians and written as decimal degrees truncated to six
        // places; X is longitude and Y is latitude.
        out.append("XKoord=");out.append(Calculations.toDD(lon_start));out.append('\n');
        out.append("YKoord=");out.append(Calculations.toDD(lat_start));out.append("\n\n");
        
        out.append("[Symbol 2]\n");
        out.append("Typ=7\n");
        out.append("Group=2\n");
        out.append("Width=10\n");
        out.append("Height=10\n");
        out.append("Dir=100\n");
        out.append("Col=1\n");
        out.append("Zoom=2\n");
        out.append("Size=104\n");
        out.append("Area=1\n");
        out.append("XKoord=");out.append(Calculations.toDD(lon_end));out.append('\n');
        out.append("YKoord=");out.append(Calculations.toDD(lat_end));out.append("\n\n");
        
        out.append("[Symbol 3]\n");
        out.append("Typ=3\n");
        out.append("Group=2\n");
        out.append("Art=1\n");
        out.append("Col=1\n");
        out.append("Area=1\n");
        out.append("Zoom=2\n");
        out.append("Size=104\n");
        // all GPS Points
        Vector pts=trackdb.getTrackPoints();
        // Punkte must equal the number of XKoordi/YKoordi pairs that follow, and the indices start
        // at 0.
        out.append("Punkte="); out.append(pts.size()); out.append('\n');
        
        int i=0;
        Enumeration e=pts.elements();
        while(e.hasMoreElements()) {
            TrackPoint tp=(TrackPoint)e.nextElement();
            out.append("XKoord"+i+"="+Calculations.toDD(tp.lon)+"\n");
            out.append("YKoord"+i+"="+Calculations.toDD(tp.lat)+"\n");
            i++;
        }
        // end of GPS Point list
        out.append('\n');
        out.append("[Overlay]\n");
        out.append("Symbols="); out.append(3); out.append("\n\n");
        
        out.append("[MapLage]\n");
        out.append("MapName=");out.append(mapname);out.append('\n');
        out.append("DimmFc=100\n");
        out.append("ZoomFc=100\n");
        // Centre and reference are the midpoint of the start and end points, not of the whole
        // track, so a loop track is centred near its start.
        out.append("CenterLat=");out.append(Calculations.toDD((lat_end+lat_start)/2));out.append('\n');
        out.append("CenterLong=");out.append(Calculations.toDD((lon_end+lon_start)/2));out.append('\n');
        out.append("RefLat=");out.append(Calculations.toDD((lat_end+lat_start)/2));out.append('\n');
        out.append("RefLong=");out.append(Calculations.toDD((lon_end+lon_start)/2));out.append('\n');
        
        return out.toString();
    }
    
    /**
	 * Lets the user choose the map name from the entries of the mapnames file.
	 * @throws CotoGpsException
	 */
    private void getMapname() throws CotoGpsException {
        // This hint is shown under the list so the user knows how to supply a missing map list.
        final String msg="<html><center>If the required map is not in this list,<br>please copy the file "+mapnamefile+"<br>from your TOP50\\bin folder into the directory<br>you started cotoGPS dekstop from.</center></html>";
        
        try {
            Hashtable names=new Hashtable();
            Vector listnames=new Vector();
            // mapname is reset so that any early return (cancel, no selection, read error) leaves
            // it null and export() writes nothing.
            mapname=null;
            
            InputStream in=null;
            // A file in the working directory takes precedence over a resource of the same name on
            // the classpath.
            File file=new File(mapnamefile);
            if(file.exists())
                in=new FileInputStream(file);
            if(in==null) {
                ClassLoader l=this.getClass().getClassLoader();
                in=l.getResourceAsStream(mapnamefile);
                if(in==null)
                    throw new CotoGpsException("couldn't find mapnames file \""+mapnamefile+"\"");
            }
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                // Empty lines and lines starting with '#' are skipped. Every other line must have
                // the form file|label, because a line without '|' makes substring(0,-1) throw.
                if(line.length()==0 || line.charAt(0)=='#') continue;
                int j=line.indexOf('|');
                String fname=line.substring(0,j);
                String lname=line.substring(j+1);
                // The label is shown in the list, and the part before '|' is what gets written as
                // MapName. When labels repeat, the last mapping wins but the label still appears
                // twice in the list.
                listnames.add(lname);
                names.put(lname,fname);
            }
            reader.close();
            JList list=new JList(listnames);
            JScrollPane sc = new JScrollPane(list);
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            panel.add(sc, BorderLayout.CENTER);
            panel.add(new JLabel("Please choose map:"), BorderLayout.NORTH);
            panel.add(new JLabel(msg, SwingConstants.CENTER), BorderLayout.SOUTH);
            
            int result=JOptionPane.showConfirmDialog(null, panel,
            "Choose a map",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);
            
            // Cancel, or closing the dialog, returns early; after OK mapname stays null unless an
            // entry is selected.
            if(result!=JOptionPane.OK_OPTION) return;
            Object selected=list.getSelectedValue();
            if(selected!=null) mapname=(String)names.get(selected);
        } catch(IOException e) {
            throw new CotoGpsException("error reading mapfile: "+e);
        }
    }
    /**
	 * Allows you to set the mapfile to use manually.
	 * @param _mapnamefile the new mapfile to be used
	 */
    public static void setMapnamefile(String _mapnamefile) {
        mapnamefile=_mapnamefile;
    }
}

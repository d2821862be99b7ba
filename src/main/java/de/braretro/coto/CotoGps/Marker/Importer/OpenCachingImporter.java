/*
 * Imports geocaches from the OpenCaching.de XML export and turns them into marker points. doImport
 * calls getURL for the export options and query URL, downloads the zipped file, and runs a SAX
 * parse with this object as the content handler. The startElement, endElement and characters
 * callbacks fill a shared cache list, a description table, a log table and a language list. After
 * parsing, selectLanguages may reorder the languages, and each cache becomes a MarkerPoint whose
 * note joins its fields, its description in the first matching language, the decoded hint and its
 * logs. getMarkerPoints returns those markers, so doImport must run first.
 */
package de.braretro.coto.CotoGps.Marker.Importer;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.Marker.IMarkerImporter;
import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;
import de.braretro.coto.CotoGps.Util.Coord;
import de.braretro.coto.CotoGps.Util.MCoordField;
import de.braretro.coto.CotoGps.Util.Prefs;
import de.braretro.coto.CotoGps.Util.UrlFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/*
 * Class to import locations from OpenCaching.de xml export
 */
public class OpenCachingImporter extends DefaultHandler implements IMarkerImporter
{
    /**
     * Labels of the "modified since" combo box; getURL compares the chosen item with them to pick
     * the timestamp sent to the server.
     */
    public static final String OC_GETALL = "start of service";
    public static final String OC_GETUPDATE = "last update";
    /**
     * Preference keys for the last distance search (position in degrees, distance as typed), the
     * timestamp of the last finished import, and the three check box states stored as "1" or "0".
     */
    public static final String OC_LAT = "OpenCaching_LAT";
    public static final String OC_LON = "OpenCaching_LON";
    public static final String OC_DIST = "OpenCaching_DIST";
    public static final String OC_UPDATE = "OpenCaching_UPDATE";
    public static final String OC_BDEST = "OpenCaching_BDEST";
    public static final String OC_BDIST = "OpenCaching_BDIST";
    public static final String OC_BLOG = "OpenCaching_BLOG";
    
    /**
     * Number of visible priority columns in the language dialog; index MAXLANGPRIO itself is the
     * hidden "not selected" button of each row.
     */
    private static final int MAXLANGPRIO = 5;

    /**
     * Markers built by the last doImport; the list is replaced at the start of each parse and
     * cleared when generation is canceled.
     */
    private Vector v_marker;

    /**
     * Parse results: caches in document order, description languages in first-seen order,
     * descriptions keyed by cache id followed by language, and log lists keyed by cache id; all
     * are set to null after a finished import.
     */
    private Vector v_caches;
    private Vector v_languages;
    private Vector logs;
    private Hashtable h_cachedesc;
    private Hashtable h_logs;

    /**
     * Text collected since the most recent start tag; endElement reads it as the content of leaf
     * elements.
     */
    private StringBuffer tstring;
    /**
     * Nesting flags: is_in_doc limits all handling to the oc11xml root, and the other three tell
     * which record type the current leaf element belongs to.
     */
    private boolean is_in_doc;
    private boolean is_in_cache;
    private boolean is_in_desc;
    private boolean is_in_log;
    /**
     * Records being filled between their start and end tags.
     */
    private OcCache cache;
    private OcCacheDesc desc;
    private OcCacheLog log;

    /**
     * Coordinate fields of the option dialog; they hold radians, with the longitude sign reversed
     * relative to the stored degree preference.
     */
    private MCoordField cf_lat;
    private MCoordField cf_lon;

    /**
     * cracks OpenCaching.de text
     */
    public static String crypt(String in)
    {
        // Rotates each ASCII letter by 13 places and keeps every other character, so applying it
        // twice gives back the input; for example "Nhs" becomes "Auf". A to M move forward and N
        // to Z move back, and the same holds for lower case.
        char c;
        int n = in.length();
        StringBuffer out;

        out = new StringBuffer(n);
        for(int i = 0;i < n;i++)
        {
            c = in.charAt(i);
            if(c >= 'A' && c <= 'M')
                out.append((char) (c+13));
            else if(c >= 'M' && c <= 'Z')
                out.append((char) (c-13));
            else if(c >= 'a' && c <= 'm')
                out.append((char) (c+13));
            else if(c >= 'm' && c <= 'z')
                out.append((char) (c-13));
            else
                out.append(c);
        }

        return out.toString();
    }

    /**
     * remove html markup
     */
    public static String unHTML(String s)
    {
        // Parses the string as HTML into a Swing document and returns only its text content; on
        // any exception the input is returned unchanged.
        HTMLEditorKit ekit = new HTMLEditorKit();
        Document doc = ekit.createDefaultDocument();
        // Keeps a charset meta tag inside the text from making the HTML reader stop with a charset
        // change exception.
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        StringReader sr = new StringReader(s);

        try
        {
            ekit.read(sr, doc, 0);
            return doc.getText(0, doc.getLength());
        }
        catch(Exception e)
        {}
        return s;
    }

    /**
     * Dialog for selecting and prioritizing the languages
     */
    private Vector selectLanguages(Vector v_lang, final JFrame parent)
    {
        // One row per language: a label followed by MAXLANGPRIO radio buttons, the leftmost
        // meaning the highest priority; the array has one extra column for a hidden button per
        // row.
        final int cnt = v_lang.size();
        JRadioButton cb[][] = new JRadioButton[cnt][MAXLANGPRIO+1];

        JPanel p = new JPanel(new BorderLayout());

        JLabel l = new JLabel(
                "<html><center>Please choose your prefered language(s)." +
                "<br>Select left for higher priority, right for lower.</center></html>"
                );
        l.setHorizontalAlignment(JLabel.CENTER);
        p.add(l, BorderLayout.NORTH);

        JPanel p_entry = new JPanel(new GridLayout(cnt, MAXLANGPRIO));
        // Final alias of the button array so the anonymous listeners below can reach it.
        final JRadioButton[][] cb_p_entry = cb;

        Color color_dark = p_entry.getBackground().darker();
        Color color_bright = p_entry.getBackground().brighter();

        for(int i=0;i<cnt;i++)
        {
            Color color = (i%2==0)?color_dark:color_bright;

            l = new JLabel(v_lang.elementAt(i).toString());
            l.setOpaque(true);
            l.setBackground(color);
            p_entry.add(l);

            // One group per row, so a language holds just one priority at a time.
            ButtonGroup c = new ButtonGroup();
            for(int j=0;j<MAXLANGPRIO;j++)
            {
                cb[i][j] = new JRadioButton();
                p_entry.add(cb[i][j]);
                c.add(cb[i][j]);
                cb[i][j].setBackground(color);
            }

            // default: lowest priority
            final int def_prio = MAXLANGPRIO-1;
            cb[i][def_prio].setSelected(true);

            // hidden button = unselected:
            final int lastcol = MAXLANGPRIO;
            // This button joins the group but not the panel; selecting it clears every visible
            // button of the row, which is how a language is left out of the result.
            cb[i][lastcol] = new JRadioButton();
            c.add(cb[i][lastcol]);

        }

        JScrollPane s = new JScrollPane(p_entry);
        p.setPreferredSize(new Dimension(450, 200));
        p.add(s, BorderLayout.CENTER);

        JButton b_selall = new JButton("select all");
        b_selall.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Moves every language back to the lowest visible priority column.
                for(int i=0;i<cnt;i++)
                    cb_p_entry[i][MAXLANGPRIO-1].setSelected(true);
            }
        });
        JButton b_deselall = new JButton("deselect all");
        b_deselall.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Selects the hidden button of each row, so no language keeps a visible choice and
                // all are dropped from the result.
                for(int i=0;i<cnt;i++)
                    cb_p_entry[i][MAXLANGPRIO].setSelected(true);
            }
        });

        JPanel p_buttons = new JPanel();
        p_buttons.setBorder(BorderFactory.createEtchedBorder());
        p_buttons.add(b_selall);
        p_buttons.add(b_deselall);
        p.add(p_buttons, BorderLayout.SOUTH);

        // The dialog's return value is ignored; the buttons selected when it closes decide the
        // order.
        JOptionPane.showConfirmDialog(parent, p, "Sort Languages",
                JOptionPane.DEFAULT_OPTION);

        // sorting
        Vector[] v = new Vector[MAXLANGPRIO];
        // One bucket per priority column; a language whose hidden button is selected matches no
        // bucket and is dropped.
        for(int i=0;i<v.length;i++)
            v[i] = new Vector();
        for(int i=0;i<cnt;i++)
        {
            for(int j=0;j<MAXLANGPRIO;j++)
                if(cb[i][j].isSelected())
                    v[j].add(v_lang.elementAt(i));
        }
        Vector result = new Vector();
        // Buckets are joined from highest to lowest priority, each sorted alphabetically. Example:
        // de and fr in column 0, en in column 4 and nl hidden give [de, fr, en].
        for(int i=0;i<v.length;i++)
        {
            Collections.sort(v[i]);
            for(Enumeration e=v[i].elements();e.hasMoreElements();)
                result.add(e.nextElement());
            v[i] = null;
        }
        cb = null;
        v = null;

        return result;
    }

    /*
     * Shows the import options and builds the export URL, null if canceled.
     */
    private String getURL(JFrame parent)
    {
        // Builds a vertical option panel and presets it from stored preferences; after OK it
        // writes the preferences back and assembles the query string.
        JPanel p_option = new JPanel();
        p_option.setLayout(new BoxLayout(p_option, BoxLayout.Y_AXIS));

        JLabel l = new JLabel("Fetch all changes since:");
        l.setHorizontalTextPosition(JLabel.RIGHT);
        p_option.add(l);

        //-------------------------------------------------------------------------------------
        //modifiedsince
        JComboBox cb_modifiedsince = new JComboBox();
        cb_modifiedsince.addItem(OC_GETALL);
        // The second entry exists only when an earlier import stored its timestamp, and it is then
        // preselected so the next fetch is incremental.
        String s_since = Prefs.getProperty(OC_UPDATE);
        if(s_since!=null)
        {
            cb_modifiedsince.addItem(OC_GETUPDATE+" ("+s_since+")");
            cb_modifiedsince.setSelectedIndex(1);
        }
        // Editable, so a timestamp typed by the user is sent to the server as it stands.
        cb_modifiedsince.setEditable(true);
        p_option.add(cb_modifiedsince);

        //-------------------------------------------------------------------------------------
        JCheckBox cachedesc_cb = new JCheckBox("Get Cache Description", true);
        p_option.add(cachedesc_cb);
        //-------------------------------------------------------------------------------------
        JCheckBox cachelog_cb = new JCheckBox("Get Cache Logs", false);
        p_option.add(cachelog_cb);

        //-------------------------------------------------------------------------------------
        JCheckBox bydistance_cb = new JCheckBox("Get by distance", false);
        p_option.add(bydistance_cb);

        //-------------------------------------------------------------------------------------
        //lat
        cf_lat = new MCoordField(Coord.LAT);
        p_option.add(cf_lat);

        //lon
        cf_lon = new MCoordField(Coord.LON);
        p_option.add(cf_lon);

        //dist
        l = new JLabel("Fetch all at a distance of: ");
        l.setHorizontalTextPosition(JLabel.RIGHT);
        p_option.add(l);
        final JTextField tf_dist = new JTextField("100");
        tf_dist.setHorizontalAlignment(JTextField.RIGHT);
        p_option.add(tf_dist);

        //-------------------------------------------------------------------------------------
        // read default prefs from properties file
        String lat = Prefs.getProperty(OC_LAT);
        String lon = Prefs.getProperty(OC_LON);
        String dist = Prefs.getProperty(OC_DIST);
        String bdest = Prefs.getProperty(OC_BDEST);
        String bdist = Prefs.getProperty(OC_BDIST);
        String blog = Prefs.getProperty(OC_BLOG);

        // Missing preferences start at 0, 0 and stored degrees are converted to radians. Example:
        // a stored lon of "13.4" gives setRad(-0.2339) because of the reversed sign.
        if(lat == null)
        {
            cf_lat.setRad(0.0d);
        }
        else
        {
            // preference has deg value
            cf_lat.setRad(Double.parseDouble(lat)*Math.PI/180.0d);
        }

        if(lon == null)
        {
            cf_lon.setRad(0.0d);
        }
        else
        {
            // preference has deg value, sign reversed
            cf_lon.setRad(-Double.parseDouble(lon)*Math.PI/180.0d);
        }

        // A stored "1" checks the box, and any other stored text unchecks it.
        if(dist != null)
            tf_dist.setText(dist);

        if(bdest != null)
            cachedesc_cb.setSelected(bdest.equals("1"));

        if(bdist != null)
            bydistance_cb.setSelected(bdist.equals("1"));

        if(blog != null)
            cachelog_cb.setSelected(blog.equals("1"));

        //-------------------------------------------------------------------------------------
        int result = JOptionPane.showConfirmDialog(parent, p_option, "OpenCaching.de Import Options",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        // Stays null on Cancel or when the dialog is closed, which doImport reports as a canceled
        // import.
        String s_url = null;

        if(result==JOptionPane.OK_OPTION)
        {
            // post values:
            String s_nearby = "";
            // The check boxes are remembered always, the position and distance in distance mode.
            Prefs.setProperty(OC_BDEST, cachedesc_cb.isSelected() ? "1" : "0");
            Prefs.setProperty(OC_BDIST, bydistance_cb.isSelected() ? "1" : "0");
            Prefs.setProperty(OC_BLOG, cachelog_cb.isSelected() ? "1" : "0");
            // Position and distance are saved and added to the query only in distance mode; the
            // distance text is sent unchecked, so a field holding 100 makes the query part end in
            // "&distance=100".
            if(bydistance_cb.isSelected())
            {
                // radians -> degree
                String s_lat = ""+(cf_lat.getRad()*180.0d/Math.PI);
                // reverse the longitude sign again
                String s_lon = ""+(-cf_lon.getRad()*180.0d/Math.PI);

                String s_dist = tf_dist.getText();

                // store prefs in properties file
                Prefs.setProperty(OC_LAT, s_lat);
                Prefs.setProperty(OC_LON, s_lon);
                Prefs.setProperty(OC_DIST, s_dist);

                s_nearby = "&lat="+s_lat+"&lon="+s_lon+"&distance="+s_dist;
            }

            // The "start of service" label maps to a fixed early timestamp and the "last update"
            // label to the stored OC_UPDATE value; any other text is sent as typed.
            String s_modsince = (String)cb_modifiedsince.getSelectedItem();
            if(s_modsince.equals(OC_GETALL))
                s_modsince = "20050801000000";
            else if(s_modsince.startsWith(OC_GETUPDATE))
                s_modsince = s_since;

            // The query always asks for caches and a zipped UTF-8 export, while descriptions and
            // logs follow the check boxes.
            s_url = new StringBuffer(
                    "http://www.opencaching.de/xml/ocxml11.php?modifiedsince=").append(
                            s_modsince).append("&cache=1").append(
                                    "&cachedesc=").append(cachedesc_cb.isSelected()?"1":"0").append(
                                    "&cachelog=").append(cachelog_cb.isSelected()?"1":"0").append(s_nearby).append(
                                    "&charset=utf-8&session=0&zip=zip").toString();
        }

        return s_url;
    }

    /**
     * Runs the option dialog, download, parse, optional language choice and marker generation.
     * Every failure or cancel ends in a CotoGpsException; an export with no caches returns
     * normally and leaves OC_UPDATE unchanged.
     */
    public void doImport(JFrame parent) throws CotoGpsException
    {
        String s_url = getURL(parent);
        if(s_url==null)
            throw new CotoGpsException("Import canceled!");

        // Declared outside the try so the finally block can close the stream and remove the
        // downloaded file.
        UrlFetcher fetcher = null;
        ZipInputStream zin = null;
        // Taken before the download, so the next incremental fetch also asks for changes made on
        // the server while this one runs.
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        try
        {
            URL url = new URL(s_url);
            fetcher = new UrlFetcher(url, null, "Getting caches from OpenCaching.de");
            // fetch returns false when the user cancels the download.
            if(!fetcher.fetch(parent))
                throw new CotoGpsException("Download canceled!");

            FileInputStream fin = new FileInputStream(fetcher.getFile());
            // The progress monitor stream shows parse progress; canceling it makes reads fail with
            // InterruptedIOException, which is handled below.
            ProgressMonitorInputStream in = new ProgressMonitorInputStream(parent, "Parsing...", fin);
            // Only the first zip entry is parsed; getNextEntry positions the stream at its start.
            zin = new ZipInputStream(in);

            // prepare and parse
            zin.getNextEntry();

            // Fresh collections for this parse, which the handler callbacks fill while xr.parse
            // runs.
            v_marker = new Vector();
            v_caches = new Vector();
            v_languages = new Vector();
            h_cachedesc = new Hashtable();
            h_logs = new Hashtable();

            XMLReader xr = XMLReaderFactory.createXMLReader();
            // don't resolve external entities of the downloaded document
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This object receives the SAX callbacks, so the parse results land in the fields
            // above.
            xr.setContentHandler(this);
            xr.parse(new InputSource(zin));

            // return if nothing found
            if(v_caches.size()<1)
                return;

            // show language selection, if more than one
            if(v_languages.size()>1)
                v_languages = selectLanguages(v_languages, parent);

            // let's go 4 marker!
            ProgressMonitor progmon = new ProgressMonitor(parent, null, "Generating...", 0, v_caches.size());
            // Counts generated markers, not caches read, so the bar advances only for caches that
            // get a marker.
            int i=0;
            for(Enumeration e=v_caches.elements();e.hasMoreElements();)
            {
                // Canceling the progress monitor discards every marker built so far.
                if(progmon.isCanceled())
                {
                    v_marker.clear();
                    throw new CotoGpsException("Importing canceled!");
                }
                OcCache occache = (OcCache)e.nextElement();
                OcCacheDesc d = null;
                // Languages are tried in priority order and the first description found wins, for
                // example key "4711DE" for cache 4711 in DE; a cache with no description in any
                // listed language gets no marker.
                for(Enumeration e_lang=v_languages.elements();e_lang.hasMoreElements();)
                {
                    d = (OcCacheDesc)h_cachedesc.get(occache.id+e_lang.nextElement());
                    if(d != null)
                        break;
                }
                if(d != null)
                {
                    // description and hint:
                    StringBuffer s = new StringBuffer(occache.getDescription());
                    s.append("\n\ndescription:\n");
                    s.append(d.descr);
                    // The hint is passed through crypt before it is added.
                    if(d.hint != null && d.hint.length()>0)
                    {
                        s.append("\n\nhint:\n");
                        s.append(crypt(d.hint));
                    }

                    // log/note list
                    Vector vlogs = (Vector)h_logs.get(occache.id);
                    // Logs are present only if the export held some for this cache id; they are
                    // sorted and appended as one counted block.
                    if(vlogs!=null)
                    {
                        Collections.sort(vlogs, new OcCacheLogDateComparator());
                        s.append("\n\nLOGS (").append(vlogs.size()).append("):\n");
                        for(Enumeration e_cacheLogs=vlogs.elements();e_cacheLogs.hasMoreElements();)
                        {
                            OcCacheLog log = (OcCacheLog)e_cacheLogs.nextElement();
                            s.append("--\nlog by \"").append(log.user).append("\"\n");
                            s.append("status: ").append(log.logtype).append('\n');
                            s.append("found: ").append(log.date_found).append('\n');
                            s.append("created: ").append(log.date_created).append('\n');
                            s.append(log.text).append('\n');
                        }
                    }
                    // Coordinates come from OcCache already in radians.
                    v_marker.addElement(new MarkerPoint(occache.name, s.toString(), 0, occache.getLatitude(), occache.getLongitude()));
                    i++;
                    progmon.setProgress(i);
                }
            }
            // Closed and nulled here so the finally block does not close it again; the parse
            // tables are released afterwards.
            zin.close();
            zin = null;
            in = null;
            fin = null;
            v_caches = null;
            v_languages = null;
            h_cachedesc = null;
            h_logs = null;

            // Stored only after a complete run, so a failed or canceled import asks for the same
            // range next time.
            Prefs.setProperty(OC_UPDATE, now);
        }
        catch(InterruptedIOException e)
        {
            // Raised when the parse progress monitor is canceled.
            throw new CotoGpsException("Parsing canceled!");
        }
        catch(Exception e)
        {
            // Any other exception, including the CotoGpsException thrown inside the try for
            // canceled downloads or generation, is printed and rethrown with only its message.
            e.printStackTrace();
            throw new CotoGpsException(e.getMessage());
        }
        finally
        {
            // The download is closed, then removed, on every path: after an import, an error, a
            // cancel or an export with no caches.
            try
            {
                if(zin!=null)
                    zin.close();
            }
            catch(IOException e)
            {
            }
            if(fetcher!=null)
                fetcher.rmFile();
        }
    }

    /**
     * Returns the list from the last parse, or null if no import has reached the parse step.
     */
    public Vector getMarkerPoints()
    {
        return v_marker;
    }

    /**
     * No-op, since the data comes from the download URL and not from a file.
     */
    public void setFilename(String fname)
    {}

    /**
     * Returns no app info block.
     */
    public PalmAppInfoBlock getAppInfo()
    {
        return null;
    }

    /**
     * Tells callers that no file name is needed.
     */
    public boolean wantFilename()
    {
        return false;
    }

    /**
     * XML HANDLER START
     */
    public void startDocument()
    {
        // Resets the text buffer and every nesting flag at the start of each parse.
        tstring = new StringBuffer();
        is_in_log = false;
        is_in_desc = false;
        is_in_cache = false;
        is_in_doc = false;
    }

    public void endDocument()
    {
        // Drops the per-record objects once parsing ends; the collected results stay in the
        // tables.
        cache = null;
        desc = null;
        log = null;
        tstring = null;
    }

    public void startElement(String namespaceURI, String localName, String sName, Attributes attrs)
    {
        // Emptied at every start tag, so at an end tag the buffer holds only the text after the
        // last opening tag, which is the content of a leaf element.
        tstring.setLength(0);

        if(sName.equals("oc11xml"))
        {
            is_in_doc = true;
            return;
        }

        // Elements outside the oc11xml root are ignored.
        if(!is_in_doc)
            return;

        // Each of the three record elements starts a new object and sets its flag; its children
        // are then read by the attribute blocks below and by endElement.
        if(sName.equals("cache"))
        {
            is_in_cache = true;
            cache = new OcCache();
            logs = new Vector();
            return;
        }
        else if(sName.equals("cachedesc"))
        {
            is_in_desc = true;
            desc = new OcCacheDesc();
            logs = new Vector();
            return;
        }
        else if(sName.equals("cachelog"))
        {
            is_in_log = true;
            log = new OcCacheLog();
            return;
        }

        // Inside a cache, the id, the two rating values and the three waypoint codes come from
        // attributes matched by qualified name.
        if(is_in_cache)
            if(sName.equals("id"))
            {
                for(int i=0,n=attrs.getLength();i<n;i++)
                    if(attrs.getQName(i).equals("id"))
                        cache.id = attrs.getValue(i);
            }
            else if(sName.equals("rating"))
            {
                for(int i=0,n=attrs.getLength();i<n;i++)
                    if(attrs.getQName(i).equals("waylength"))
                        cache.rating_waylength = attrs.getValue(i);
                    else if(attrs.getQName(i).equals("needtime"))
                        cache.rating_needtime = attrs.getValue(i);
            }
            else if(sName.equals("waypoints"))
            {
                for(int i=0,n=attrs.getLength();i<n;i++)
                    if(attrs.getQName(i).equals("gccom"))
                        cache.wp_gccom = attrs.getValue(i);
                    else if(attrs.getQName(i).equals("nccom"))
                        cache.wp_nccom = attrs.getValue(i);
                    else if(attrs.getQName(i).equals("oc"))
                        cache.wp_oc = attrs.getValue(i);
            }

        // Inside a description, the cache id, the html flag and the language come from attributes;
        // any html value other than "0" marks the text as HTML.
        if(is_in_desc)
            if(sName.equals("cacheid"))
            {
                for(int i=0,n=attrs.getLength();i<n;i++)
                    if(attrs.getQName(i).equals("id"))
                        desc.cacheid = attrs.getValue(i);
            }
            else if(sName.equals("desc"))
            {
                for(int i=0 ,n=attrs.getLength();i<n;i++)
                    if(attrs.getQName(i).equals("html"))
                        desc.is_html = !attrs.getValue(i).equals("0");
            }
            else if(sName.equals("language"))
            {
                for(int i=0,n=attrs.getLength();i<n;i++)
                    if(attrs.getQName(i).equals("id"))
                        desc.lang = attrs.getValue(i);
            }

        // A log reads only its cache id from an attribute, and the rest arrives as element text.
        if(is_in_log)
            if(sName.equals("cacheid"))
            {
                for(int i=0,n=attrs.getLength();i<n;i++)
                    if(attrs.getQName(i).equals("id"))
                        log.cacheid = attrs.getValue(i);
            }
    }

    /**
     * Stores finished records in the parse tables and copies leaf text into the current record.
     */
    public void endElement(String namespaceURI, String localName, String sName)
    {
        //--------------------------------------------------------------------
        if(sName.equals("oc11xml"))
        {
            // Once the root closes, is_in_doc is false and every later end tag is ignored.
            is_in_doc = false;
        }
        //--------------------------------------------------------------------
        if(!is_in_doc)
            return;

        //--------------------------------------------------------------------
        if(sName.equals("cache"))
        {
            // Caches are appended in document order, and their ids later look up descriptions and
            // logs.
            v_caches.addElement(cache);
            is_in_cache = false;
            return;
        }
        //--------------------------------------------------------------------
        if(sName.equals("cachedesc"))
        {
            // Keyed by cache id followed by language, so "4711" and "DE" give "4711DE"; a second
            // description with the same key replaces the first.
            h_cachedesc.put(desc.cacheid+desc.lang, desc);
            // Each language is listed once, in the order first seen.
            if(!v_languages.contains(desc.lang))
                v_languages.addElement(desc.lang);
            is_in_desc = false;
            return;
        }
        //--------------------------------------------------------------------
        if(sName.equals("cachelog"))
        {
            // Logs are grouped per cache id, and the first log for an id creates its list.
            Vector vlogs = (Vector)h_logs.get(log.cacheid);
            if(vlogs==null)
            {
                vlogs = new Vector();
                vlogs.add(log);
                h_logs.put(log.cacheid, vlogs);
            }
            else
            {
                vlogs.add(log);
            }

            is_in_log = false;
            return;
        }
        //--------------------------------------------------------------------
        if(is_in_cache)
        {
            // Flags are checked in the order cache, description, log. Names such as userid and
            // datecreated occur in both caches and logs, so the flag decides which record gets the
            // text.
            String content = tstring.toString().trim();

            if(sName.equals("userid"))
                cache.owner = content;
            else if(sName.equals("name"))
                cache.name = content;
            else if(sName.equals("longitude"))
                cache.lon = content;
            else if(sName.equals("latitude"))
                cache.lat = content;
            else if(sName.equals("type"))
                cache.type = content;
            else if(sName.equals("status"))
                cache.status = content;
            else if(sName.equals("country"))
                cache.country = content;
            else if(sName.equals("size"))
                cache.size = content;
            else if(sName.equals("desclanguages"))
                cache.desclanguages = content;
            else if(sName.equals("difficulty"))
                cache.difficulty = content;
            else if(sName.equals("terrain"))
                cache.terrain = content;
            else if(sName.equals("datehidden"))
                cache.datehidden = content;
            else if(sName.equals("datecreated"))
                cache.datecreated = content;
            else if(sName.equals("lastmodified"))
                cache.lastmodified = content;
            return;
        }
        //--------------------------------------------------------------------
        if(is_in_desc)
        {
            String content = tstring.toString().trim();

            // HTML descriptions are converted to plain text, and others are kept as trimmed text.
            if(sName.equals("desc"))
            {
                if(desc.is_html)
                    desc.descr = unHTML(content);
                else
                    desc.descr = content;
            }
            else if(sName.equals("hint"))
                desc.hint = content;
            return;
        }
        //--------------------------------------------------------------------
        if(is_in_log)
        {
            // Log text always goes through unHTML, whatever its format.
            String content = tstring.toString().trim();

            if(sName.equals("userid"))
                log.user = content;
            else if(sName.equals("logtype"))
                log.logtype = content;
            else if(sName.equals("text"))
                log.text = unHTML(content);
            else if(sName.equals("date"))
                log.date_found = content;
            else if(sName.equals("datecreated"))
                log.date_created = content;
            return;
        }
        //--------------------------------------------------------------------
    }

    public void characters(char[] chars, int start, int length)
    {
        // SAX may deliver one element's text in several chunks, so chunks are appended and not
        // assigned.
        tstring.append(chars, start, length);
    }

    /**
     * XML HANDLER END
     */

    static class OcCacheLogDateComparator implements Comparator
    {
        /**
         * Orders logs by found date, then by creation date, comparing the strings character by
         * character.
         */
        public int compare(Object o1, Object o2)
        {
            OcCacheLog l1, l2;
            l1 = (OcCacheLog)o1;
            l2 = (OcCacheLog)o2;

            // oldest first
            int result = l1.date_found.compareTo(l2.date_found);
            if(result==0)
                result = l1.date_created.compareTo(l2.date_created);
            return result;
        }
    }

    /**
     * One log entry from the export, with every value kept as a raw string.
     */
    class OcCacheLog
    {
        String cacheid;
        String user;
        String logtype;
        String text;
        String date_found;
        String date_created;

        public String toString()
        {
            return new StringBuffer("cacheid=").append(cacheid).append(" user=\"").append(
                    user).append("\" logtype=").append(logtype).append(" found=").append(
                            date_found).append(" created=").append(date_created).append(
                                    " text=").append(text).toString();
        }
    }

    /**
     * One description of a cache in one language; descr holds plain text once endElement has run.
     */
    class OcCacheDesc
    {
        String cacheid;
        String descr;
        String hint;
        String lang;
        boolean is_html;

        public String toString()
        {
            return new StringBuffer("cacheid=").append(cacheid).append(" hint=\"").append(
                    hint).append("\" isHTML=").append(is_html).append(" descr=\"").append(
                            descr).append("\"").toString();
        }
    }

    /**
     * One cache with its values kept as raw strings from the export.
     */
    class OcCache
    {
        String id;
        String owner;
        String name;
        String lat;
        String lon;
        String type;
        String status;
        String country;
        String size;
        String desclanguages;
        String difficulty;
        String terrain;
        String wp_gccom;
        String wp_nccom;
        String wp_oc;
        String rating_waylength;
        String rating_needtime;
        String datehidden;
        String datecreated;
        String lastmodified;

        /**
         * Converts the degree string to radians; for example "50.0" gives about 0.8727.
         */
        public double getLatitude()
        {
            return Double.parseDouble(lat)*Math.PI/180;
        }

        /**
         * Same conversion with the sign reversed, matching the longitude convention used in
         * getURL.
         */
        public double getLongitude()
        {
            return -Double.parseDouble(lon)*Math.PI/180;
        }

        public String toString()
        {
            // Coordinates followed by the field block of getDescription.
            StringBuffer s = new StringBuffer();
            s.append("latitude: ").append(lat).append(
                    "longitude: ").append(lon).append('\n');
            s.append(getDescription());

            return s.toString();
        }

        /**
         * Multi-line field block that opens each marker's note; a field missing from the export
         * appears as "null".
         */
        public String getDescription()
        {
            StringBuffer s = new StringBuffer();
            s.append("cachename: ").append(name).append(
                    "\nowner: ").append(owner).append(
                            "\ntype: ").append(type).append(
                                    "\nstatus: ").append(status).append(
                                            "\ncountry: ").append(country).append(
                                                    "\nsize: ").append(size).append(
                                                            "\ndifficulty: ").append(difficulty).append(
                                                                    "\nterrain: ").append(terrain).append(
                                                                            "\nWP GC: ").append(wp_gccom).append(
                                                                                    "\nWP NC: ").append(wp_nccom).append(
                                                                                            "\nWP OC: ").append(wp_oc).append(
                                                                                                    "\nrating waylength: ").append(rating_waylength).append(
                                                                                                            "\nrating needtime: ").append(rating_needtime).append(
                                                                                                                    "\ndate hidden: ").append(datehidden).append(
                                                                                                                            "\ndate created: ").append(datecreated).append(
                                                                                                                                    "\nlast modified: ").append(lastmodified);

            return s.toString();
        }
    }
}

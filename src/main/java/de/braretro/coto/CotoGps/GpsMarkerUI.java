/*
 * A desktop Swing editor for a list of GPS markers: a filterable, reorderable list on the left,
 * and editors for name, category, latitude, longitude and description on the right, with File and
 * Edit menus. Every action, focus loss and selection change first calls saveEdits, which writes
 * the editor contents back into the marker held in current, so edits are committed before the list
 * or the selection moves. Imports run in a SwingWorker and are merged by importDone on the event
 * thread; the shared category block aib is taken from the first import that supplies one.
 * MListModel keeps the full marker vector and a filtered view in step by finding markers by
 * identity.
 */
package de.braretro.coto.CotoGps;

import de.braretro.coto.CotoGps.Marker.Exporter.CSVExporter;
import de.braretro.coto.CotoGps.Marker.Exporter.CotoGpsExporter;
import de.braretro.coto.CotoGps.Marker.Exporter.GPXExporter;
import de.braretro.coto.CotoGps.Marker.Exporter.KMZExporter;
import de.braretro.coto.CotoGps.Marker.Exporter.TomTomExporter;
import de.braretro.coto.CotoGps.Marker.IMarkerExporter;
import de.braretro.coto.CotoGps.Marker.IMarkerImporter;
import de.braretro.coto.CotoGps.Marker.Importer.CSVImporter;
import de.braretro.coto.CotoGps.Marker.Importer.CetusImporter;
import de.braretro.coto.CotoGps.Marker.Importer.CotoGpsImporter;
import de.braretro.coto.CotoGps.Marker.Importer.GPXImporter;
import de.braretro.coto.CotoGps.Marker.Importer.GeonicheImporter;
import de.braretro.coto.CotoGps.Marker.Importer.LocImporter;
import de.braretro.coto.CotoGps.Marker.Importer.OpenCachingImporter;
import de.braretro.coto.CotoGps.Marker.Importer.RandomImporter;
import de.braretro.coto.CotoGps.Marker.Importer.TomTomImporter;
import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;
import de.braretro.coto.CotoGps.Util.CategoryEventListener;
import de.braretro.coto.CotoGps.Util.Coord;
import de.braretro.coto.CotoGps.Util.CotoFileChooser;
import de.braretro.coto.CotoGps.Util.DistComparator;
import de.braretro.coto.CotoGps.Util.MComboBox;
import de.braretro.coto.CotoGps.Util.MCoordField;
import de.braretro.coto.CotoGps.Util.ResImageIcon;
import de.braretro.coto.CotoGps.Util.StringComparator;
import de.braretro.coto.CotoGps.Util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public class GpsMarkerUI extends CotoPanel implements ActionListener,ListSelectionListener,FocusListener,CaretListener,CategoryEventListener
{
 /**
  * Command strings that actionPerformed dispatches on; list and sort commands are matched exactly.
  */
 static final String addCmd="addCmd";
 static final String removeCmd="removeCmd";
 static final String catFilterCmd="catFilterCmd";
 static final String sortAlphaCmd="sortAlphaCmd";
 static final String sortDistCmd="sortDistCmd";
 static final String mvupCmd="mvupCmd";
 static final String mvdnCmd="mvdnCmd";

 /**
  * Import and export commands are routed only by their "impCmd" or "expCmd" prefix in
  * actionPerformed, so a new one must keep the prefix and also be matched exactly in doImport or
  * doExport, or it does nothing.
  */
 static final String impCmd="impCmd";
 static final String impCmdCOTO="impCmdCOTO";
 static final String impCmdLOC="impCmdLOC";
 static final String impCmdGPX="impCmdGPX";
 static final String impCmdCSV="impCmdCSV";
 static final String impCmdOC="impCmdOpenCaching";
 static final String impCmdTomTom="impCmdTomTom";
 static final String impCmdRandom="impCmdRandom";
 static final String impCmdCetus="impCmdCetusGPS";
 static final String impCmdGeoniche="impCmdGeoNiche";
 static final String expCmd="expCmd";
 static final String expCmdCOTO="expCmdCOTO";
 static final String expCmdGPX="expCmdGPS";
 static final String expCmdCSV="expCmdCSV";
 static final String expCmdKMZ="expCmdKMZ";
 static final String expCmdTomTom="expCmdTomTom";
 static final String resetCmd="resetCmd";

 /**
  * Edit commands act on the text component that holds permanent focus, falling back to the
  * description area.
  */
 static final String editCutCmd="editCut";
 static final String editCopyCmd="editCopy";
 static final String editPasteCmd="editPaste";
 static final String editCryptCmd="editCrypt";

 /**
  * Title shared by every error dialog in this panel.
  */
 static final String MSG_ERROR="Error"; 

 JFrame frame;
 JList list;
 /**
  * Model behind list; the list itself only ever shows the model's filtered view.
  */
 MListModel lmodel;
 JTextField tf_filter;
 JSplitPane panel;

 MComboBox tf_cat;
 MComboBox cb_categoryfilter;
 JTextField tf_name;
 MCoordField tf_lat;
 MCoordField tf_lon;
 JTextArea tf_desc;
 JScrollPane scr_desc;

 /**
  * Marker shown in the editors, or null when none is selected; saveEdits writes into it, so it may
  * only be replaced after saveEdits has run.
  */
 MarkerPoint current;
 /**
  * Category block handed to exporters and editors; null until the first import and again after
  * Reset.
  */
 PalmAppInfoBlock aib;

 /**
  * Builds the menus, the split pane and the editors, and registers this panel as listener on every
  * menu item, button, the filter field and the focus of the text editors.
  */
 public GpsMarkerUI(JFrame frame)
 {
  super();
  this.frame=frame;

  aib=null;
  current=null;
  setLayout(new BorderLayout());

  CotoMenuBar mb=new CotoMenuBar("Marker");
  JMenu mb_ie=new JMenu("File");
  mb.add(mb_ie);
  JMenu mb_edit=new JMenu("Edit");
  mb.add(mb_edit);
  mb.done();

  //File-Menu
  JMenuItem import_coto=new JMenuItem("Import MarkerDB...");
  import_coto.setActionCommand(impCmdCOTO);
  import_coto.addActionListener(this);
  mb_ie.add(import_coto);

  JMenuItem import_loc=new JMenuItem("Import Loc...");
  import_loc.setActionCommand(impCmdLOC);
  import_loc.addActionListener(this);
  mb_ie.add(import_loc);

  JMenuItem import_gpx=new JMenuItem("Import GPX...");
  import_gpx.setActionCommand(impCmdGPX);
  import_gpx.addActionListener(this);
  mb_ie.add(import_gpx);

  JMenuItem import_csv=new JMenuItem("Import CSV...");
  import_csv.setActionCommand(impCmdCSV);
  import_csv.addActionListener(this);
  mb_ie.add(import_csv);

  JMenuItem import_oc=new JMenuItem("Import OpenCaching...");
  import_oc.setActionCommand(impCmdOC);
  import_oc.addActionListener(this);
  mb_ie.add(import_oc);

  JMenuItem import_tomtom=new JMenuItem("Import TomTom OV2...");
  import_tomtom.setActionCommand(impCmdTomTom);
  import_tomtom.addActionListener(this);
  mb_ie.add(import_tomtom);

  JMenuItem import_cetus=new JMenuItem("Import CetusGPS...");
  import_cetus.setActionCommand(impCmdCetus);
  import_cetus.addActionListener(this);
  mb_ie.add(import_cetus);

  JMenuItem import_geoniche=new JMenuItem("Import GeoNiche...");
  import_geoniche.setActionCommand(impCmdGeoniche);
  import_geoniche.addActionListener(this);
  mb_ie.add(import_geoniche);


  // Separators group the menu into imports, the generator, exports, Save and Reset.
  mb_ie.add(new JSeparator());

  JMenuItem gen_rand=new JMenuItem("Generate Marker...");
  gen_rand.setActionCommand(impCmdRandom);
  gen_rand.addActionListener(this);
  mb_ie.add(gen_rand);

  mb_ie.add(new JSeparator());

  JMenuItem export_gpx=new JMenuItem("Export as GPX ...");
  export_gpx.setActionCommand(expCmdGPX);
  export_gpx.addActionListener(this);
  mb_ie.add(export_gpx);

  JMenuItem export_csv=new JMenuItem("Export as CSV ...");
  export_csv.setActionCommand(expCmdCSV);
  export_csv.addActionListener(this);
  mb_ie.add(export_csv);

  JMenuItem export_kmz=new JMenuItem("Export as KMZ (Google Earth)...");
  export_kmz.setActionCommand(expCmdKMZ);
  export_kmz.addActionListener(this);
  mb_ie.add(export_kmz);

  JMenuItem export_tomtom=new JMenuItem("Export as OV2 (TomTom)...");
  export_tomtom.setActionCommand(expCmdTomTom);
  export_tomtom.addActionListener(this);
  mb_ie.add(export_tomtom);

  mb_ie.add(new JSeparator());

  JMenuItem export_coto=new JMenuItem("Save...");
  export_coto.setActionCommand(expCmdCOTO);
  export_coto.addActionListener(this);
  mb_ie.add(export_coto);

  mb_ie.add(new JSeparator());

  JMenuItem reset=new JMenuItem("Reset");
  reset.setActionCommand(resetCmd);
  reset.addActionListener(this);
  mb_ie.add(reset);

  //Edit-Menu
  JMenuItem edit_cut=new JMenuItem("Cut");
  edit_cut.setActionCommand(editCutCmd);
  edit_cut.addActionListener(this);
  mb_edit.add(edit_cut);

  JMenuItem edit_copy=new JMenuItem("Copy");
  edit_copy.setActionCommand(editCopyCmd);
  edit_copy.addActionListener(this);
  mb_edit.add(edit_copy);

  JMenuItem edit_paste=new JMenuItem("Paste");
  edit_paste.setActionCommand(editPasteCmd);
  edit_paste.addActionListener(this);
  mb_edit.add(edit_paste);

  JMenuItem edit_crypt=new JMenuItem("(De)Crypt selection");
  edit_crypt.setActionCommand(editCryptCmd);
  edit_crypt.addActionListener(this);
  mb_edit.add(edit_crypt);


  //the Main-UI
  panel=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
  panel.setBorder(BorderFactory.createEtchedBorder());

  JPanel left_panel=new JPanel();
  left_panel.setLayout(new BorderLayout());

  lmodel=new MListModel();
  list=new JList(lmodel);
  list.setCellRenderer(new MCellRenderer());
  // Multiple selection lets Remove delete several markers at once; the other commands use
  // getSelectedIndex, which is the lowest selected index.
  list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
  list.addListSelectionListener(this);

  left_panel.add(new JScrollPane(list),BorderLayout.CENTER);

  tf_filter=new JTextField();
  // Every caret move reruns the name filter; doFilter returns early when the text has not changed,
  // so plain cursor moves cost nothing.
  tf_filter.addCaretListener(this);
  tf_filter.setToolTipText("filter by name");
  left_panel.add(tf_filter,BorderLayout.SOUTH);

  JPanel commandPanel=new JPanel();
  commandPanel.setLayout(new BorderLayout());

  JPanel movePanel=new JPanel();

  // The "<" button sends mvupCmd, which moves the selected marker one place toward the top of the
  // list, and ">" sends mvdnCmd.
  JButton mvdn=new JButton("<");
  mvdn.setActionCommand(mvupCmd);
  mvdn.addActionListener(this);
  mvdn.setToolTipText("move down");
  movePanel.add(mvdn);

  JButton mvup=new JButton(">");
  mvup.setActionCommand(mvdnCmd);
  mvup.addActionListener(this);
  mvup.setToolTipText("move up");
  movePanel.add(mvup);

  JPanel orderPanel=new JPanel();
  JButton sort_alpha=new JButton("A-Z");
  sort_alpha.setActionCommand(sortAlphaCmd);
  sort_alpha.addActionListener(this);
  sort_alpha.setToolTipText("sort alphabetically");
  orderPanel.add(sort_alpha);

  JButton sort_dist=new JButton("0-~");
  sort_dist.setActionCommand(sortDistCmd);
  sort_dist.addActionListener(this);
  sort_dist.setToolTipText("sort by distance");
  orderPanel.add(sort_dist);

  // Its selection reaches setCategoryFilter through catFilterCmd; a category id below zero shows
  // every category.
  cb_categoryfilter=new MComboBox(frame,new DefaultComboBoxModel(),false);
  cb_categoryfilter.setActionCommand(catFilterCmd);
  cb_categoryfilter.addActionListener(this);
  cb_categoryfilter.setToolTipText("filter by category");

  commandPanel.add(movePanel,BorderLayout.WEST);
  commandPanel.add(orderPanel,BorderLayout.EAST);
  commandPanel.add(cb_categoryfilter,BorderLayout.SOUTH);
  left_panel.add(commandPanel,BorderLayout.NORTH);

  panel.setLeftComponent(left_panel);

  JPanel right_panel=new JPanel();
  right_panel.setLayout(new BorderLayout());

  Box datapanel=new Box(BoxLayout.Y_AXIS);

  datapanel.add(makeLabel("Name"));
  tf_name=new JTextField();
  tf_name.addFocusListener(this);
  datapanel.add(tf_name);
  datapanel.add(Box.createVerticalStrut(5));
  datapanel.add(makeLabel("Category"));
  // Category edits are reported both to categoryChanged here and to the filter combo.
  tf_cat=new MComboBox(frame,new DefaultComboBoxModel());      tf_cat.addFocusListener(this);
  tf_cat.addCategoryEventListener(this);
  tf_cat.addCategoryEventListener(cb_categoryfilter);
  datapanel.add(tf_cat);
  datapanel.add(Box.createVerticalStrut(5));

  datapanel.add(makeLabel("Latitude"));
  // The coordinate fields get no focus listener; their edits are picked up through hasChanged at
  // the next saveEdits.
  tf_lat=new MCoordField(Coord.LAT);
  datapanel.add(tf_lat);
  datapanel.add(new JSeparator());
  datapanel.add(Box.createVerticalStrut(5));

  datapanel.add(makeLabel("Longitude"));
  tf_lon=new MCoordField(Coord.LON);
  datapanel.add(tf_lon);
  datapanel.add(new JSeparator());

  datapanel.add(Box.createVerticalStrut(5));

  datapanel.add(makeLabel("Description"));

  right_panel.add(datapanel,BorderLayout.NORTH);

  // The description wraps at word boundaries and never scrolls sideways.
  tf_desc=new JTextArea();
  tf_desc.setLineWrap(true);
  tf_desc.setWrapStyleWord(true);
  tf_desc.addFocusListener(this);
  scr_desc=new JScrollPane(tf_desc);
  scr_desc.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  scr_desc.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
  right_panel.add(scr_desc,BorderLayout.CENTER);

  JPanel addpanel=new JPanel();
  JButton add=new JButton("Add new");
  add.setActionCommand(addCmd);
  add.addActionListener(this);
  add.setToolTipText("Adds a new Marker");
  addpanel.add(add);

  JButton remove=new JButton("Remove");
  remove.setActionCommand(removeCmd);
  remove.addActionListener(this);
  remove.setToolTipText("Removes selected Marker(s)");
  addpanel.add(remove);

  right_panel.add(addpanel,BorderLayout.SOUTH);

  panel.setRightComponent(right_panel);

  add(mb,BorderLayout.NORTH);
  add(panel,BorderLayout.CENTER);

  // Editors stay empty and disabled until valueChanged selects a marker.
  tf_lat.empty();
  tf_lon.empty();
  tf_name.setEnabled(false);
  tf_desc.setEnabled(false);
  tf_cat.setEnabled(false);
  // Gives the category editor a default block until an import supplies real categories. aib itself
  // stays null for the first import to adopt. The filter starts on "Show All".
  tf_cat.update(new PalmAppInfoBlock());
  cb_categoryfilter.setCategoryId(-1);
 }


 /**
  * creates a centered Label with Title
  */
 final JComponent makeLabel(String title)
 {
  JLabel jl=new JLabel(title);
  // Center alignment places the label in the middle of the vertical Box that holds the editors.
  jl.setAlignmentX(Component.CENTER_ALIGNMENT);
  return jl;
 }


 /**
  * Commits pending edits before the superclass decides whether stopping may go on; Reset uses the
  * returned boolean to decide whether to clear everything.
  */
 public boolean onStop()
 {
  saveEdits();
  return super.onStop();
 }


 public String getTitle()
 {
  return "cotoGPS Desktop Marker";
 }


 void saveEdits()
 {
  // Copies the editor contents into the marker being edited and marks the data changed. Name and
  // description are compared with the marker's fields; category and coordinates rely on the
  // editors' own change tracking, and are compared too, as an editor stays changed until the
  // next marker is selected.
  if(current==null) return;

  // A name change also repaints the list, as the cell renderer shows the name.
  String t1=tf_name.getText();
  if(!t1.equals(current.name))
  {
   current.name=t1;
   setDataChanged(true);
   list.repaint();
  }

  // The description is not shown in the list, so no repaint is needed here.
  t1=tf_desc.getText();
  if(!t1.equals(current.descr))
  {
   current.descr=t1;
   setDataChanged(true);
  }

  if(tf_cat.hasChanged() && tf_cat.getCategoryId()!=current.category_id)
  {
   current.category_id=tf_cat.getCategoryId();
   setDataChanged(true);
  }

  if(tf_lat.hasChanged() && tf_lat.getRad()!=current.lat)
  {
   current.lat=tf_lat.getRad();
   setDataChanged(true);
  }

  if(tf_lon.hasChanged() && tf_lon.getRad()!=current.lon)
  {
   current.lon=tf_lon.getRad();
   setDataChanged(true);
  }
 }


 /**
  * Picks the exporter by exact command, asks for a target file, appends the exporter's extension
  * if missing, confirms an overwrite and writes every marker, not just the filtered view.
  */
 private void doExport(String command)
 {
  IMarkerExporter exp=null;

  if(command.equals(expCmdGPX)) exp=new GPXExporter();
  else
  if(command.equals(expCmdCSV)) exp=new CSVExporter();
  else
  if(command.equals(expCmdKMZ)) exp=new KMZExporter();
  else
  if(command.equals(expCmdTomTom)) exp=new TomTomExporter();
  else
  if(command.equals(expCmdCOTO)) exp=new CotoGpsExporter();

  if(exp==null) return;

  JFileChooser fc=new CotoFileChooser("SAVE_"+getTitle());
  if(fc.showSaveDialog(this)==JFileChooser.APPROVE_OPTION)
  {
   String fn=fc.getSelectedFile().getAbsolutePath();
   // For an extension of "gpx", a chosen name "trip" becomes "trip.gpx", while "Trip.GPX" is kept
   // as typed because the check compares lowercase.
   String ext="."+exp.getFileExtension().toLowerCase();
   if(fn.toLowerCase().endsWith(ext)==false) fn+=ext;

   if(new File(fn).exists())
   {
    int i=JOptionPane.showConfirmDialog(frame,"Overwrite existing file?","File exists",JOptionPane.YES_NO_OPTION);
    if(i==JOptionPane.NO_OPTION) return;
   }

   try
   {
    // aib stays null until the first import adopts a block, so the exporters get the one the
    // category editor edits. A written Save leaves nothing unsaved.
    exp.export(fn,lmodel.getData(),aib!=null?aib:tf_cat.getAppInfoBlock());
    if(exp instanceof CotoGpsExporter) setDataChanged(false);
   }catch(Exception x)
   {
    // Any exception from the exporter is only shown; the data-changed flag is left as it was.
    JOptionPane.showMessageDialog(frame,x.getMessage(),MSG_ERROR,JOptionPane.ERROR_MESSAGE);
   }
  }
 }


 /**
  * Chooses the importer by exact command. Only the MarkerDB import builds its own chooser with an
  * extra "DATA" argument; for the others a default chooser is created later if the importer wants
  * a file.
  */
 private void doImport(String command)
 {
  IMarkerImporter imp=null;
  JFileChooser fc=null;

  if(command.equals(impCmdCOTO))
  {
   imp=new CotoGpsImporter();
   fc=new CotoFileChooser("LOAD_"+getTitle(),"DATA");
  }else
  if(command.equals(impCmdLOC))
  {
   imp=new LocImporter();
  }else
  if(command.equals(impCmdGPX))
  {
   imp=new GPXImporter("wpt");
  }else
  if(command.equals(impCmdCSV))
  {
   imp=new CSVImporter();
  }else
  if(command.equals(impCmdOC))
  {
   imp=new OpenCachingImporter();
  }else
  if(command.equals(impCmdTomTom))
  {
   imp=new TomTomImporter();
  }else
  if(command.equals(impCmdCetus))
  {
   imp=new CetusImporter();
  }else
  if(command.equals(impCmdGeoniche))
  {
   imp=new GeonicheImporter();
  }else 
  if(command.equals(impCmdRandom))
  {
   // Non-numeric input is shown as an error. Cancelling the dialog returns null and aborts.
   String o=JOptionPane.showInputDialog(this,"How many?","Generate Marker",JOptionPane.QUESTION_MESSAGE);
   // Cancelling the count dialog returns null and aborts without an import.
   if(o==null) return;
   int count;
   try
   {
    count=Integer.parseInt(o);
   }catch(NumberFormatException e)
   {
    JOptionPane.showMessageDialog(frame,e.getMessage(),MSG_ERROR,JOptionPane.ERROR_MESSAGE);
    return;
   }

   imp=new RandomImporter(count);
  }

  if(imp==null) return;

  // Importers that report wantFilename false run with no file dialog; cancelling the dialog aborts
  // the import.
  if(imp.wantFilename())
  {
   if(fc==null) fc=new CotoFileChooser("LOAD_"+getTitle());
   if(fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
   {
    String fn=fc.getSelectedFile().getAbsolutePath();
    imp.setFilename(fn);
   }else
   {
    return;
   }
  }

  // The anonymous worker below can only capture a final variable, so imp is copied.
  final IMarkerImporter importer=imp;

  new SwingWorker()
  {
    // Both fields are set in construct and read in finished, which runs after it.
    private boolean is_success=false;
    private String error=null;

    // Runs the import off the event thread. finished() runs after construct, on the event thread:
    // importDone is called only if doImport returned without throwing CotoGpsException, else the
    // error is shown.
    public Object construct(){
      try
      {
       importer.doImport(frame);
       is_success=true;
       return null;
      }catch(CotoGpsException e)
      {
       error=e.getMessage();
       return e;
      }
   }

   public void finished(){
    if(is_success) importDone(importer);
    else JOptionPane.showMessageDialog(frame,error,MSG_ERROR,JOptionPane.ERROR_MESSAGE);
   }
  }.start();
 }

 /**
  * Merges the markers of a finished import: an empty result stops with a message, then the changed
  * flag, the category block and a default category are settled before the markers are appended and
  * the first is selected.
  */
 private void importDone(IMarkerImporter imp)
 {
  Vector mp=imp.getMarkerPoints();
  if(mp.size()<1)
  {
   JOptionPane.showMessageDialog(frame,"No Marker imported.");
   return;
  }
  PalmAppInfoBlock iaib=imp.getAppInfo();

  // Data counts as changed when markers are merged into a non-empty list or come from any format
  // other than the own MarkerDB; loading a MarkerDB into an empty list leaves the flag alone.
  if(lmodel.getData().size()>0) setDataChanged(true);
  if((imp instanceof CotoGpsImporter)==false) setDataChanged(true);

  int default_cat=0;
  boolean ask_default_cat=true;

  // With no block yet, the importer's own block is adopted and its markers keep their category
  // ids. Otherwise, because a block already exists or the import brought none, the user picks one
  // category for all imported markers. So a first MarkerDB import with a block asks nothing, while
  // a following GPX import shows the dialog.
  if(aib==null)
  {
   if(iaib!=null)
   {
    aib=iaib;
    ask_default_cat=false;
   }else aib=tf_cat.getAppInfoBlock();
  }

  if(ask_default_cat)
  {
   MComboBox cb=new MComboBox(frame,new DefaultComboBoxModel());
   cb.update(aib);
   JOptionPane.showConfirmDialog(this,cb,"Default Category",JOptionPane.DEFAULT_OPTION);
   // The combo's selected index becomes the category id of every imported marker; the dialog's
   // button result is ignored.
   default_cat=cb.getSelectedIndex();
  }

  // Both category combos are refreshed from the block, so categories from the import appear in the
  // editor and the filter.
  tf_cat.update(aib);
  cb_categoryfilter.update(aib);
  cb_categoryfilter.setCategoryId(-1); //view all to see the imported marker

  // The view size before appending; addElement appends to the view as well, so this is the view
  // index of the first imported marker.
  int first=lmodel.getSize();
  MarkerPoint mpe;
  for(Enumeration e=mp.elements();e.hasMoreElements();)
  {
   mpe=(MarkerPoint)e.nextElement();
   if(ask_default_cat) mpe.category_id=default_cat;
   lmodel.addElement(mpe);
  }

  // Selects the first imported marker and scrolls to it; addElement shows it even under a filter.
  list.setSelectedIndex(first);
  list.ensureIndexIsVisible(first); //to center view on imported Marker(s)
 }


 /**
  * Handles selection changes: adjusting events are skipped only while a marker is shown, and edits
  * to the old marker are committed before the editors are reloaded.
  */
 public void valueChanged(ListSelectionEvent e)
 {
  if(current!=null && e.getValueIsAdjusting()) return;
  saveEdits();

  Object o=list.getSelectedValue();
  if(o==null)
  {
   current=null;
   tf_name.setText("");
   tf_desc.setText("");
   // Category id -1 leaves the category editor showing no category.
   tf_cat.setCategoryId(-1);
   tf_lat.empty();
   tf_lon.empty();
   tf_name.setEnabled(false);
   tf_desc.setEnabled(false);
   tf_cat.setEnabled(false);
  }
  else
  {
   // Reselecting the marker already shown returns without reloading, so text the user just typed
   // is not overwritten.
   if(current==o) return;
   current=(MarkerPoint)o;

   tf_name.setText(current.name);
   tf_cat.setCategoryId(current.category_id);
   tf_lat.setRad(current.lat);
   tf_lon.setRad(current.lon);
   tf_desc.setText(current.descr);
   // Puts the caret at the start so a long description is shown from its beginning.
   tf_desc.setCaretPosition(0);
   tf_name.setEnabled(true);
   tf_desc.setEnabled(true);
   tf_cat.setEnabled(true);
  }
 }

 
 public void focusGained(FocusEvent e){}
 /**
  * Leaving the name, category or description editor commits its edits at once.
  */
 public void focusLost(FocusEvent e){saveEdits();}


 public void actionPerformed(ActionEvent e)
 {
  // Committing first means sorting, exporting or removing always sees the latest edits.
  saveEdits();
  String t=e.getActionCommand();

  if(t.startsWith("impCmd"))
  {
   doImport(t);
  }else
  if(t.startsWith("expCmd"))
  {
   doExport(t);
  }else
  if(t.equals(addCmd))
  {
   // A new marker has the name "*new*", an empty description, category -1 and coordinates 0,0; it
   // is selected and scrolled into view so it can be edited at once.
   MarkerPoint n=new MarkerPoint("*new*","",-1,0.0,0.0);
   lmodel.addElement(n);
   list.setSelectedIndex(lmodel.getSize()-1);
   list.ensureIndexIsVisible(lmodel.getSize()-1);
   setDataChanged(true);
  }else
  if(t.equals(removeCmd))
  {
   // The selected values come from the filtered view; each is removed from both vectors by
   // identity.
   lmodel.removeElements(list.getSelectedValues());
   setDataChanged(true);
  }else
  if(t.equals(catFilterCmd))
  {
   lmodel.setCategoryFilter(cb_categoryfilter.getCategoryId());
  }else
  if(t.equals(sortAlphaCmd))
  {
   lmodel.sortAlpha();
   setDataChanged(true);
  }else
  if(t.equals(sortDistCmd))
  {
   // Sorting by distance needs a selected marker as the center; with no selection nothing happens.
   int idx=list.getSelectedIndex();
   if(idx<0) return;
   lmodel.sortDist(idx);
   setDataChanged(true);
  }else
  if(t.equals(mvupCmd))
  {
   int idx=list.getSelectedIndex();

   if(idx==-1)
   {
    JOptionPane.showMessageDialog(frame,"You must select one entry!",MSG_ERROR,JOptionPane.ERROR_MESSAGE);
    return;
   }

   // moveUp returns false at view index 0, leaving the selection where it was; otherwise the
   // selection follows the marker up one place.
   if(lmodel.moveUp(idx))
   {
    idx--;

    list.setSelectedIndex(idx);
    list.ensureIndexIsVisible(idx);
    setDataChanged(true);
   }
  }else
  if(t.equals(mvdnCmd))
  {
   int idx=list.getSelectedIndex();

   if(idx==-1)
   {
    JOptionPane.showMessageDialog(frame,"You must select one entry!",MSG_ERROR,JOptionPane.ERROR_MESSAGE);
    return;
   }

   // moveDown returns false at the last view index; otherwise the selection follows the marker
   // down.
   if(lmodel.moveDown(idx))
   {
    idx++;

    list.setSelectedIndex(idx);
    list.ensureIndexIsVisible(idx);
    setDataChanged(true);
   }
  }else
  if(t.equals(resetCmd))
  {
   // onStop commits the edits and gates the reset; when it returns false nothing is cleared. With
   // aib set to null, the next import adopts its own block again.
   if(onStop()==false) return;
   lmodel.reset();

   aib=null;
   current=null;
   tf_name.setText("");
   tf_desc.setText("");
   tf_cat.setCategoryId(-1);
   tf_lat.empty();
   tf_lon.empty();
   tf_name.setEnabled(false);
   tf_desc.setEnabled(false);
   tf_cat.setEnabled(false);

   setDataChanged(false);
  }else
  if(t.equals(editCutCmd))
  {
   // The permanent focus owner is used because opening a menu moves focus only temporarily, so the
   // field the user was typing in is still found.
   Component f=KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
   if(f instanceof JTextComponent) ((JTextComponent)f).cut();
   else tf_desc.cut();
  }else
  if(t.equals(editCopyCmd))
  {
   Component f=KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
   if(f instanceof JTextComponent) ((JTextComponent)f).copy();
   else tf_desc.copy();
  }else
  if(t.equals(editPasteCmd))
  {
   Component f=KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
   if(f instanceof JTextComponent) ((JTextComponent)f).paste();
   else tf_desc.paste();
  }else
  if(t.equals(editCryptCmd))
  {
   // Replaces the selection with its crypt result, then selects the new text, starting at the old
   // selection start and spanning the new text's length.
   JTextComponent jc=tf_desc;
   Component f=KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();

   if(f instanceof JTextComponent) jc=(JTextComponent)f;

   int pos=jc.getSelectionStart();
   String s=jc.getSelectedText();
   s=OpenCachingImporter.crypt(s);

   jc.replaceSelection(s);
   jc.select(pos,pos+s.length());
  }
 }

 /**
 * sets category_id to -1 for markers that have a non existing category
 **/
 public void categoryChanged(ActionEvent e)
 {
  // The changed block arrives as the event source. All markers are checked, including those hidden
  // by a filter.
  PalmAppInfoBlock aib=(PalmAppInfoBlock)e.getSource();
  Enumeration en=lmodel.getData().elements();
  MarkerPoint mp;
  while(en.hasMoreElements())
  {
   mp=(MarkerPoint)en.nextElement();
   if(aib.getCategoryById(mp.category_id)==null) mp.category_id=-1;
  }

 }

 public void caretUpdate(CaretEvent e)
 {
  // Only caret moves in the filter field change the name filter.
  if(e.getSource()==tf_filter) lmodel.setNameFilter(tf_filter.getText());
 }

 //--------------------------------------------------------------------------------

 public static void main(String args[])
 {
  // Standalone launcher: a 640x480 frame with the icon loaded from the resource path, holding this
  // panel.
  JFrame jfr=new JFrame();
  jfr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

  ResImageIcon ici=new ResImageIcon("res/icon.gif");
  jfr.setIconImage(ici.getImage());

  GpsMarkerUI ui=new GpsMarkerUI(jfr);
  jfr.setTitle(ui.getTitle());
  jfr.getContentPane().add(ui);

  jfr.setSize(640,480);
  jfr.setVisible(true);
 }

 /**
  * data holds every marker in list order; fdata is the view of markers that pass the name and
  * category filters. Indices from the JList, as in sortDist, moveUp and moveDown, are view
  * indices.
  */
 class MListModel extends AbstractListModel
 {
  private Vector data=new Vector();
  private Vector fdata=new Vector();

  /**
   * The name filter is stored lowercase; category -1 means every category.
   */
  private String filter="";
  private int category=-1;


  public MListModel(){}

  public int getSize()
  {
   return fdata.size();
  }

  public Object getElementAt(int index)
  {
   return fdata.elementAt(index);
  }

  public Vector getData()
  {
   // Returns a shallow copy, so exporters and categoryChanged can walk the markers without
   // changing which markers the model holds; the markers themselves are shared.
   return (Vector)data.clone();
  }


  public void sortAlpha()
  {
   sort(new StringComparator());
  }

  /**
  * sorts the objects in the list by distance from given object
  */
  public void sortDist(int index)
  {
   MarkerPoint center=(MarkerPoint)fdata.get(index);
   sort(new DistComparator(center));
  }


  /**
  * sorts the objects in the list
  */
  public void sort(Comparator cmp)
  {
   // Sorts only the visible markers. map records, before sorting, the data slot of each view
   // position; afterwards the i-th sorted marker is written to the slot recorded for view position
   // i, so markers outside the view keep their slots and the view is fully refreshed by the
   // removed and added events.
   fireIntervalRemoved(this,0,fdata.size());
   Object[] o=fdata.toArray();

   int[] map=new int[o.length];
   for(int i=0;i<o.length;i++)
   {
    //map contains the old position for o
    //e.g. o[3] had a index of 1
    map[i]=indexOf(data,o[i]);
   }

   Arrays.sort(o,cmp);

   for(int i=0;i<o.length;i++)
   {
    fdata.setElementAt(o[i],i);
    data.setElementAt(o[i],map[i]);
   }

   fireIntervalAdded(this,0,fdata.size());
  }

  public void addElement(Object obj)
  {
   // The marker is appended to both vectors whatever the filters, so a new or imported marker
   // shows up even if it does not match them.
   int i=fdata.size();
   data.addElement(obj);
   fdata.addElement(obj);
   fireIntervalAdded(this,i,i);
  }

  public boolean removeElement(Object obj)
  {
   // Removes by identity from both vectors, fires an event only when the marker was visible, and
   // returns whether it was in the data at all.
   int i=indexOf(fdata,obj);
   int j=indexOf(data,obj);
   if(j>=0) data.removeElementAt(j);
   if(i>=0) fdata.removeElementAt(i);
   if(i>=0) fireIntervalRemoved(this,i,i);
   return j>=0;
  }

  public void removeElements(Object[] arr)
  {
   for(int i=0;i<arr.length;i++) removeElement(arr[i]);
  }

  public boolean moveUp(int index)
  {
   // Swaps the marker with its view predecessor, then swaps the same two markers' slots in data.
   // For a view [A,B] and index 1 the view becomes [B,A], and A and B trade places in data.
   if(index==0) return false;
   Object obj_0=fdata.elementAt(index);
   Object obj_1=fdata.elementAt(index-1);

   fdata.setElementAt(obj_1,index);
   fdata.setElementAt(obj_0,index-1);

   int i0=indexOf(data,obj_0);
   int i1=indexOf(data,obj_1);

   data.setElementAt(obj_0,i1);
   data.setElementAt(obj_1,i0);

   return true;
  }

  public boolean moveDown(int index)
  {
   // The last view index cannot move down; otherwise the swap mirrors moveUp with the following
   // marker.
   if(index+1>=getSize()) return false;
   Object obj_0=fdata.elementAt(index);
   Object obj_1=fdata.elementAt(index+1);

   fdata.setElementAt(obj_1,index);
   fdata.setElementAt(obj_0,index+1);

   int i0=indexOf(data,obj_0);
   int i1=indexOf(data,obj_1);

   data.setElementAt(obj_0,i1);
   data.setElementAt(obj_1,i0);

   return true;
  }


  /**
   * Index of the very object obj in v, or -1. Markers are found by identity, as equal markers
   * (same name, description and position) are still different entries.
   */
  int indexOf(Vector v,Object obj)
  {
   // Markers are found by identity, so equal markers are still different entries.
   for(int i=0;i<v.size();i++) if(v.elementAt(i)==obj) return i;
   return -1;
  }

  public void setNameFilter(String filt)
  {
   doFilter(filt,category);
  }

  public void setCategoryFilter(int cat)
  {
   doFilter(filter,cat);
  }

  /**
   * Rebuilds the view from data in data order. A marker passes when its lowercase name contains
   * the filter text and, unless category is below zero, its category id equals it. With filter
   * "cache" and category -1, "Old Cache 3" passes; an empty filter passes every name, as
   * indexOf("") is 0.
   */
  private void doFilter(String str,int cat)
  {
   if(str==null) str="";
   else str=str.toLowerCase();

   // Unchanged filters return early, so caret moves without typing do not rebuild the view.
   if(str.equals(filter) && cat==category) return;
   filter=str;
   category=cat;

   fireIntervalRemoved(this,0,fdata.size());
   fdata.removeAllElements();

   boolean a,b;
   MarkerPoint elem;
   Enumeration e=data.elements();
   while(e.hasMoreElements())
   {
    elem=(MarkerPoint)e.nextElement();
    a=elem.name.toLowerCase().indexOf(filter)>=0;
    b=elem.category_id==category;
    if(category<0) b=true;
    if(a & b) fdata.addElement(elem);
   }
   fireIntervalAdded(this,0,fdata.size());
  }

  private void reset()
  {
   // Clears both vectors; the removal event is fired first, while fdata still has its old size.
   fireIntervalRemoved(this,0,fdata.size());
   fdata.removeAllElements();
   data.removeAllElements();
  }
 }

 /**
  * One label is reused for every cell, showing the marker's name in the list's selection or normal
  * colors.
  */
 class MCellRenderer extends JLabel implements ListCellRenderer
 {
  public MCellRenderer(){}

  public Component getListCellRendererComponent(JList list,Object value,int index,boolean selected,boolean focus)
  {
   MarkerPoint marker=(MarkerPoint)value;
   setText(marker.name);

   if(selected)
   {
    setBackground(list.getSelectionBackground());
    setForeground(list.getSelectionForeground());
   }
   else
   {
    setBackground(list.getBackground());
    setForeground(list.getForeground());
   }

   setEnabled(list.isEnabled());
   setFont(list.getFont());
   // Opaque is required, or the selection background would not be painted.
   setOpaque(true);
   return this;
  }
 }


}

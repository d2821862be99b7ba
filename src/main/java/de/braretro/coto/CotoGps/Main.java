/*
 * Runs the desktop window: a vertical launcher toolbar on the left and one content panel in the
 * centre, which the toolbar swaps. Toolbar buttons carry command strings that actionPerformed
 * matches. Each of the four tool panels is built on its first request, kept in its field and
 * reused afterwards. Closing the window and the Exit button both go through quit, which asks every
 * panel built so far to stop and exits only if all of them agree.
 */
package de.braretro.coto.CotoGps;

import de.braretro.coto.CotoGps.Util.Cube;
import de.braretro.coto.CotoGps.Util.Prefs;
import de.braretro.coto.CotoGps.Util.ResImageIcon;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class Main extends JFrame
	implements ActionListener, WindowListener
{
	public final static String		PRG = "cotoGPS Desktop";

	/**
	 * Action commands shared by the launcher buttons and actionPerformed; each must stay distinct,
	 * since actionPerformed tests them one after another without else.
	 */
	private final static String	marker_cmd = "MarkerCmd";
	private final static String	track_cmd = "TrackCmd";
	private final static String	map_cmd = "MapCmd";
	private final static String	log_cmd = "LogCmd";
	private final static String	help_cmd = "HelpCmd";
	private final static String	exit_cmd = "ExitCmd";
	
	JPanel  mMainPanel = null;	

	public Main()
   {
		mLogPanel = null;
		mTrackPanel = null;
      mMarkerPanel = null;
      
      // send this information to webservers
      System.setProperty("http.agent", PRG);

      // inner content
      mMainPanel = new JPanel();
      mMainPanel.setLayout(new BorderLayout());	

		// Launcher Toolbar
		Launcher  launcher = new Launcher(this);
      mMainPanel.add(launcher, BorderLayout.WEST);

      // display first panel
      mCurrentPanel = new Cube();
      // The Cube only fills the centre until the first swap; nothing else refers to it, so
      // activatePanel drops it and quit never asks it to stop.
      mMainPanel.add(mCurrentPanel, BorderLayout.CENTER);
      
		// configure general JFrame Information
      this.setTitle(PRG);
      // Closing is left to windowClosing, which calls quit, so a panel that refuses to stop keeps
      // the window open.
      this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      this.addWindowListener(this);
      
      // set window icon
      ResImageIcon icon = new ResImageIcon("res/icon.gif");
      setIconImage(icon.getImage());
      
      // add main panel to JFrame
      this.getContentPane().add(mMainPanel);
      this.setSize(640, 480);
      this.setVisible(true);
   }

  /**
   * Panels are asked in the order marker, track, map, log, and panels never opened are null and
   * skipped. The first onStop that returns false ends quit, so later panels are not asked and
   * Prefs.finish does not run.
   */
  public void quit()
  {
     if (mMarkerPanel != null)
     {
        if (!mMarkerPanel.onStop())
           return;
     }
     if (mTrackPanel != null)
     {
        if (!mTrackPanel.onStop())
           return;
     }
     if (mMapPanel != null)
     {
        if (!mMapPanel.onStop())
           return;
     }
     if (mLogPanel != null)
     {
        if (!mLogPanel.onStop())
           return;
     }        
     Prefs.finish();
     System.exit(0);
  }

  CotoPanel  mCurrentPanel = null;
  CotoPanel  mMarkerPanel;
  CotoPanel  mTrackPanel;
  CotoPanel  mLogPanel;
  CotoPanel  mMapPanel = null;

	/**
	 * Replaces the centre component. validate is needed because the frame is already visible and
	 * will not lay out the new child on its own, and repaint clears what the old panel drew. The
	 * title then follows the new panel.
	 */
	private void activatePanel(CotoPanel cp)
	{
      mMainPanel.remove(mCurrentPanel);
      mCurrentPanel = cp;
      mMainPanel.add(mCurrentPanel, BorderLayout.CENTER);
      mMainPanel.validate();
      mMainPanel.repaint();
      this.setTitle(cp.getTitle()); 
  }

   /**
    * Panel commands build their panel on first use and reuse the same object after that. Help
    * opens the shared HTML viewer on its General page and leaves the centre panel as it is.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   {
      String  cmd = e.getActionCommand();
      if (cmd.equals(marker_cmd))
      {
         if (mMarkerPanel == null)
            mMarkerPanel = new GpsMarkerUI(this);
         activatePanel(mMarkerPanel);
      }
      if (cmd.equals(track_cmd))
      {
         if (mTrackPanel == null)
            mTrackPanel = new GpsTrackUI(this);
         activatePanel(mTrackPanel);
      }
      if (cmd.equals(map_cmd))
      {
         if (mMapPanel == null)
            mMapPanel = new GpsMapUI(this);
         activatePanel(mMapPanel);
      }
      if (cmd.equals(log_cmd))
      {
         if (mLogPanel == null)
            mLogPanel = new GpsLogUI(this);
         activatePanel(mLogPanel);
      }
      if (cmd.equals(help_cmd))
      {
         CotoHtmlViewer  html = CotoHtmlViewer.getHtmlViewer();
         html.showHelp("General");
      }
      if (cmd.equals(exit_cmd))
         quit();
   }
	
	/**
	 * Vertical toolbar of icon buttons, each carrying only an action command and reporting to the
	 * given listener, which here is Main itself. Separators set Help and Exit apart from the four
	 * panel buttons.
	 */
	class Launcher extends JToolBar
	{
		public Launcher(ActionListener al)
		{
			super("Launcher", JToolBar.VERTICAL);
			setMargin(new Insets(0,0,0,0));
			JButton btn;

         btn = new JButton(new ResImageIcon("res/marker.gif"));
         btn.setToolTipText("Marker");
         btn.setHorizontalTextPosition(JButton.CENTER);
         btn.setVerticalTextPosition(JButton.BOTTOM);
         btn.setActionCommand(marker_cmd);
         btn.addActionListener(al);         
			add(btn);

            
         btn = new JButton(new ResImageIcon("res/track.gif"));
         btn.setToolTipText("Track");
         btn.setHorizontalTextPosition(JButton.CENTER);
         btn.setVerticalTextPosition(JButton.BOTTOM);
         btn.setActionCommand(track_cmd);
         btn.addActionListener(al);         
			add(btn);

         btn = new JButton(new ResImageIcon("res/map.gif"));
         btn.setToolTipText("Map");
         btn.setHorizontalTextPosition(JButton.CENTER);
         btn.setVerticalTextPosition(JButton.BOTTOM);
         btn.setActionCommand(map_cmd);
         btn.addActionListener(al);         
			add(btn);
         
         btn = new JButton(new ResImageIcon("res/log.gif"));
         btn.setToolTipText("Log");
         btn.setHorizontalTextPosition(JButton.CENTER);
         btn.setVerticalTextPosition(JButton.BOTTOM);
         btn.setActionCommand(log_cmd);
         btn.addActionListener(al);         
			add(btn);
         
         addSeparator();
         
         btn = new JButton(new ResImageIcon("res/help.gif"));
         btn.setToolTipText("Help");
         btn.setHorizontalTextPosition(JButton.CENTER);
         btn.setVerticalTextPosition(JButton.BOTTOM);
         btn.setActionCommand(help_cmd);
         btn.addActionListener(al);         
			add(btn);
         
         addSeparator();
         
         btn = new JButton(new ResImageIcon("res/exit.gif"));
         btn.setToolTipText("Exit");
         btn.setHorizontalTextPosition(JButton.CENTER);
         btn.setVerticalTextPosition(JButton.BOTTOM);
         btn.setActionCommand(exit_cmd);
         btn.addActionListener(al);         
			add(btn);
         
         // Packs the enclosing frame while its content pane is still empty; the constructor's
         // later setSize call replaces this size.
         Main.this.pack();
		}
	}

	// ------------------------------------------------------------------------
	// WindowListener

	public void windowClosed(WindowEvent e)
	{
	}
  
	public void windowActivated(WindowEvent e)
	{
	}
      
	public void windowDeactivated(WindowEvent e)
	{
	}
  
	/**
	 * This is the only window event with a handler; it routes the close box to quit, which may
	 * decline to exit.
	 */
	public void windowClosing(WindowEvent e)
	{
      quit();
	}
  
	public void windowDeiconified(WindowEvent e)
	{
	}
  
	public void windowIconified(WindowEvent e)
	{
	}
  
	public void windowOpened(WindowEvent e)
	{
	}

	// ------------------------------------------------------------------------
	// main entry point
	
	public static void main(String[] args)
	{
		// The frame shows itself from its constructor, so creating it is enough to start the
		// program.
		new Main();
	}  
}

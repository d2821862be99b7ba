/*
 * Provides a side window for stepping through a track one point at a time. A vertical slider picks
 * the point index, the text area shows that point, and buttons step, delete or toggle line
 * drawing. Index changes go to the ITrackerUI given to the constructor, but only while the window
 * is visible. The window is fed through setCount, setPosition, setTrackPoint and updateStats.
 */
package de.braretro.coto.CotoGps;

import de.braretro.coto.CotoGps.Track.TrackPoint;
import de.braretro.coto.CotoGps.Util.ResImageIcon;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TrackExtra extends JFrame implements ActionListener, ChangeListener
{
   private final static String up_cmd = "TE_up";
   private final static String dn_cmd = "TE_dn";
   private final static String del_cmd = "TE_del";
   private final static String con_cmd = "TE_connect";
   
   ITrackerUI  tracker = null;
   
   JTextArea   text = null;
   JSlider     slider = null;
   JCheckBox   connectb = null;
   JLabel      lengthl = null;
   JLabel      areal = null;
   
   /**
    * Highest slider index, which is count-1 once setCount has run; it is also shown in the window
    * title.
    */
   int         max = 100;
	
	public TrackExtra(ITrackerUI trackpanel)
	{
      tracker = trackpanel;
      max = 100;
		// Holder Panel
		JPanel holder = new JPanel(new BorderLayout());

      // Textfield
      text = new JTextArea();
      Font         myfont = new Font("Monospaced", Font.PLAIN, 12);
      text.setFont(myfont);

		// Position slider
		slider = new JSlider(SwingConstants.VERTICAL, 0, max, 0);
		// Every slider movement, whether from dragging or from the buttons below, arrives in
		// stateChanged.
		slider.addChangeListener(this);
		slider.setToolTipText("Move Position");

      // Control
      JPanel  ctrl = new JPanel();
      ctrl.setBorder(BorderFactory.createEtchedBorder());
      ctrl.setLayout(new GridLayout(2, 1));
      
      // Edit Up/Dn
      
      JPanel  edpanel = new JPanel();
      edpanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Delete"));
      
      // ">" lowers the index and "<" raises it; on a vertical slider, higher values sit towards
      // the top.
      JButton btndn = new JButton(">");
      btndn.setActionCommand(dn_cmd);
      btndn.addActionListener(this);
      btndn.setToolTipText("Down");      
      JButton btnup = new JButton("<");
      btnup.setActionCommand(up_cmd);
      btnup.addActionListener(this);
      btnup.setToolTipText("Up");
      JButton btndel = new JButton("delete");
      btndel.setActionCommand(del_cmd);
      btndel.addActionListener(this);
      btndel.setToolTipText("Delete Point");
      
      edpanel.add(btnup);
      edpanel.add(btndn);
      edpanel.add(btndel);
              
      ctrl.add(edpanel);
      
      // Statistics
      JPanel sp = new JPanel();
      sp.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Stats"));
      sp.setLayout(new BoxLayout(sp, BoxLayout.Y_AXIS));
      
      // Checkbox Connected Lines
      connectb = new JCheckBox("Connect Points");
      // Starts from the tracker's current setting, so the box matches what is drawn.
      connectb.setSelected(trackpanel.isTrackConnectedLines());
      connectb.setActionCommand(con_cmd);
      connectb.addActionListener(this);
      connectb.setToolTipText("draw lines between points");
      
      // Length/Area
      lengthl = new JLabel();
      areal = new JLabel();
      sp.add(connectb);
      sp.add(lengthl);
      sp.add(areal);

      ctrl.add(sp);
      
      // Layout
      holder.setBorder(BorderFactory.createEtchedBorder());
      holder.add(text, BorderLayout.CENTER);
      holder.add(slider, BorderLayout.EAST);
      holder.add(ctrl, BorderLayout.SOUTH);

      // set window icon
      ResImageIcon icon = new ResImageIcon("res/icon.gif");
      setIconImage(icon.getImage());

      // add main panel to JFrame
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// The close operation set above only hides the window, so the same instance can be shown
		// again with its slider position kept.
		getContentPane().add(holder);
		this.pack();
   }
   
   /**
    * Slider changes are not forwarded while the window is hidden, so showing it resends the
    * current index to bring the tracker in line. Hiding it sends nothing.
    */
   public void setVisible(boolean b)
   {
      super.setVisible(b);
      if (b)
         tracker.setTrackerPosition(slider.getValue());
   }

   public void setCount(int count)
   {
      setCount(count, 0);
   }

   /**
    * The position is clamped to 0..count-1. With count 0, max becomes -1 and the position is
    * clamped to 0; the slider minimum, which then follows max down to -1, is set back to 0 first.
    */
   public void setCount(int count, int position)
   {
      max = count-1;
      slider.setMinimum(0);
      slider.setMaximum(max);
      if (position > max)
         position = max;
      if (position < 0)
         position = 0;
      slider.setValue(position);
      // setValue fires no change event when the value is unchanged, so the tracker is told here
      // directly. When the value does change, the tracker is told twice, once from stateChanged.
      if (isVisible())
         tracker.setTrackerPosition(position);
   }

   /**
    * The slider clamps the value to its range, and a real change runs stateChanged just as a drag
    * would.
    */
   public void setPosition(int pos)
   {
      slider.setValue(pos);
   }
   
   public void setTrackPoint(TrackPoint tp)
   {
      text.setText(tp.toString());
   }

   /**
    * The int cast truncates toward zero, so a length of 1234.9 shows as "Length: 1234 m".
    */
   public void updateStats(double length, double area)
   {
      lengthl.setText("Length: " + (int)length + " m");
      areal.setText("Area: " + (int)area + " m\u00B2");
   }

	public void stateChanged(ChangeEvent e)
	{
      int value = slider.getValue();
      // max is the last index, so with 10 points the title runs from "point 0 of 9" to "point 9 of
      // 9".
      setTitle("point " + value + " of " + max);
      if (isVisible())
         tracker.setTrackerPosition(value);      
	}

   public void actionPerformed(ActionEvent e)
   {
      String     cmd = e.getActionCommand();
      // Up and down step the slider by one. At either end setValue clamps, so the value stays and
      // no change event fires. Delete passes the current index to the tracker.
      if (cmd.equals(up_cmd))
      {
         int value = slider.getValue();
         slider.setValue(value+1);
      }
      if (cmd.equals(dn_cmd))
      {
         int value = slider.getValue();     
         slider.setValue(value-1);
      }
      if (cmd.equals(del_cmd))
      {
         int value = slider.getValue();
         tracker.deleteTrackerPosition(value);         
      }
      // The checkbox is read after the click, so it already holds the new setting.
      if (cmd.equals(con_cmd))
         tracker.setTrackConnectLines(connectb.isSelected());
   }
}

/*
 * Panel for editing one latitude or longitude as a hemisphere pair plus nine digit toggles: three
 * for degrees, two for whole minutes and four for decimal minutes. A digit is chosen by clicking
 * it and then changed with the < and > buttons, the mouse wheel or a typed digit, all acting on
 * the remembered current_tb and staying within 0 to 9. setRad() fills the panel from a value in
 * radians and enables it, getRad() turns the digits back into radians, and empty() disables
 * everything again. hasChanged() reports any edit made since the last setRad().
 */
package de.braretro.coto.CotoGps.Util;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class MCoordField extends JPanel implements ActionListener, KeyListener, MouseWheelListener {

  /**
   * Both step commands share this prefix, so one startsWith test in actionPerformed catches
   * either.
   */
  final static String cnt_cmd   = "cnt_";
  final static String up_cmd    = cnt_cmd + "up_cmd";
  final static String dn_cmd    = cnt_cmd + "dn_cmd";
  static final String sel_cmd   = "sel_cmd";
  static final String latlon_cmd   = "latlon_cmd";
  JToggleButton       n_btn;
  JToggleButton       s_btn;
  JToggleButton[]     tbtn;
  /**
   * Digit last clicked; null until one is clicked and again after empty().
   */
  JToggleButton       current_tb;
  JButton             dn_bt, up_bt;
  /**
   * Coord.LAT for latitude or another value for longitude, passed on to Coord.getPosShort.
   */
  int                 latlon;
  boolean             has_changed;

  public MCoordField(int l) {
    super();
    latlon = l;
    current_tb = null;
    has_changed = false;
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    add(Box.createHorizontalStrut(5));
    ButtonGroup bg = new ButtonGroup();
    // Coord.LAT means latitude (N/S); any other value means longitude (W/E). n_btn is always the
    // hemisphere that getRad() keeps positive.
    if(l == Coord.LAT) {
      n_btn = new JToggleButton("N");
      s_btn = new JToggleButton("S");
    }
    else {
      n_btn = new JToggleButton("W");
      s_btn = new JToggleButton("E");
    }
    n_btn.setMargin(new Insets(0, 0, 0, 0));
    n_btn.setActionCommand(latlon_cmd);
    n_btn.addActionListener(this);
    s_btn.setMargin(new Insets(0, 0, 0, 0));
    s_btn.setActionCommand(latlon_cmd);
    s_btn.addActionListener(this);
    bg.add(n_btn);
    bg.add(s_btn);
    add(n_btn);
    add(Box.createHorizontalStrut(2));
    add(s_btn);
    add(Box.createHorizontalStrut(5));
    // Digits in order: degrees hundreds, tens and ones, then minutes tens and ones, then four
    // decimal places of the minutes, as getRad() reads them.
    tbtn = new JToggleButton[9];
    bg = new ButtonGroup();
    tbtn[0] = makeToggleButton(bg);
    tbtn[1] = makeToggleButton(bg);
    tbtn[2] = makeToggleButton(bg);
    add(new JLabel("\u00B0"));
    tbtn[3] = makeToggleButton(bg);
    tbtn[4] = makeToggleButton(bg);
    add(new JLabel(","));
    tbtn[5] = makeToggleButton(bg);
    tbtn[6] = makeToggleButton(bg);
    tbtn[7] = makeToggleButton(bg);
    tbtn[8] = makeToggleButton(bg);
    add(new JLabel("'"));
    add(Box.createHorizontalGlue());
    dn_bt = new JButton("<");
    dn_bt.setMargin(new Insets(0, 2, 0, 2));
    dn_bt.setToolTipText("down");
    dn_bt.setActionCommand(dn_cmd);
    dn_bt.addActionListener(this);
    add(dn_bt);
    up_bt = new JButton(">");
    up_bt.setMargin(new Insets(0, 2, 0, 2));
    up_bt.setToolTipText("up");
    up_bt.setActionCommand(up_cmd);
    up_bt.addActionListener(this);
    add(up_bt);
    addMouseWheelListener(this);

    // Disable field that has no function
    if(l == Coord.LAT) {
      tbtn[0].setEnabled(false);
    }

    // Starts reset and disabled until setRad() supplies a value.
    empty();
  }

  final JToggleButton makeToggleButton(ButtonGroup bg) {
    JToggleButton jb = new JToggleButton("0");
    jb.setMargin(new Insets(0, 0, 0, 0));
    jb.setActionCommand(sel_cmd);
    jb.addActionListener(this);
    jb.addKeyListener(this);
    jb.setBorderPainted(false);
    bg.add(jb);
    add(jb);
    return jb;
  }

  public void actionPerformed(ActionEvent evt) {
    String
       c = evt.getActionCommand();
    if(c.equals(sel_cmd)) { // One of the toggles is selected
      current_tb = (JToggleButton)evt.getSource(); // Save source of event
    }
    // Clicking a hemisphere counts as a change even if that button was already selected.
    if(c.equals(latlon_cmd)) {
      has_changed = true;
    }
    // Without a selected digit the arrows do nothing.
    if(c.startsWith(cnt_cmd) && current_tb != null) { // UP or DOWN pressed
      int i = 1; // One step up
      if(c.equals(dn_cmd)) {
        i = -1; // Step down
      }
      int j = 0;
      try {
        j = Integer.parseInt(current_tb.getText());
      }
      catch(NumberFormatException e) {
      }
      // Wraps: 9 stepped up gives 0 and 0 stepped down gives 9.
      j += i;
      if(j > 9) {
        j = 0; // Wrap around
      }
      if(j < 0) {
        j = 9; // Wrap around
      }
      current_tb.setText(j + ""); // Correct number
      has_changed = true;
    }
  }

  public void mouseWheelMoved(MouseWheelEvent mwe) {
    int i, j;
    if(current_tb != null) { // Listen only on mouse wheel, if our field is selected
      i = 0;
      try {
        i = Integer.parseInt(current_tb.getText());
      }
      catch(NumberFormatException e) {
      }
      // The rotation may be more than one step; sums above 9 become 0 rather than wrapping by the
      // remainder, e.g. 8 + 3 gives 0, and sums below 0 become 9.
      j = i + mwe.getWheelRotation();
      if(j > 9) {
        j = 0; // Wrap around
      }
      if(j < 0) {
        j = 9; // Wrap around
      }
      current_tb.setText(j + ""); // Correct number
      has_changed = true;
    }
  }

  public void keyPressed(KeyEvent ev) {
  }

  public void keyReleased(KeyEvent ev) {
  }

  public void keyTyped(KeyEvent ev) {
    if(current_tb != null) {
      char ch = ev.getKeyChar();
      // Overwrites the selected digit with the typed one; the selection does not move on to the
      // next digit, and other characters are ignored.
      if(ch >= '0' && ch <= '9') {
        current_tb.setText(ch + "");
        has_changed = true;
      }
    }
  }

  /**
   * Resets and disables everything, and forgets the selected digit.
   */
  public void empty() {
    current_tb = null;
    n_btn.setSelected(false);
    n_btn.setEnabled(false);
    s_btn.setSelected(false);
    s_btn.setEnabled(false);
    dn_bt.setEnabled(false);
    up_bt.setEnabled(false);
    for(int i = 0; i < tbtn.length; i++) {
      tbtn[i].setText("0");
      tbtn[i].setSelected(false);
      tbtn[i].setEnabled(false);
    }
  }

  public void setRad(double rad) {
    // Loading a value is not a change, so only later edits set has_changed again; current_tb is
    // kept, so a digit selected earlier can still be stepped.
    has_changed = false;
    n_btn.setEnabled(true);
    n_btn.setSelected(false);
    s_btn.setEnabled(true);
    s_btn.setSelected(false);
    dn_bt.setEnabled(true);
    up_bt.setEnabled(true);
    String s = Coord.getPosShort(rad, latlon);
    // Position 0 of the short string holds the hemisphere letter and positions 1 to 9 the nine
    // digits, in the same order as tbtn.
    if(s.charAt(0) == 'N' || s.charAt(0) == 'W') { // North or West
      n_btn.setSelected(true);
    }
    else {
      s_btn.setSelected(true);
    }
    for(int i = 0; i < tbtn.length; i++) {
      tbtn[i].setText(s.charAt(i + 1) + "");
      tbtn[i].setSelected(false);
      // the hundreds digit of a latitude stays disabled
      tbtn[i].setEnabled(i > 0 || latlon != Coord.LAT);
    }
  }

  public double getRad() {
    int digit[] = new int[tbtn.length];
    for(int i = 0; i < tbtn.length; i++) {
      try {
        digit[i] = Integer.parseInt(tbtn[i].getText());
      }
      catch(NumberFormatException e) {
      }
    }
    double rad = 0;
    double deg = 0;
    // E.g. digits 0,4,8,0,7,5,0,0,0 give 48 + (7 + 5000/10000)/60 = 48.125 degrees, about 0.8399
    // rad; a digit whose text does not parse counts as 0.
    deg = 100 * digit[0] + 10 * digit[1] + 1 * digit[2]
        + (10 * digit[3] + 1 * digit[4] + (1000 * digit[5] + 100 * digit[6] + 10 * digit[7] + 1 * digit[8]) / 10000.0) / 60.0;
    rad = deg * Math.PI / 180;
    // If neither hemisphere is selected, as after empty(), the value stays positive.
    if(s_btn.isSelected()) { // South or East
      rad = -rad;
    }
    return rad;
  }

  public boolean hasChanged() {
    return has_changed;
  }

}

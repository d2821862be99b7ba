package de.braretro.coto.CotoGps.Util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Rotierender 3D-Koerper (Wuerfel), gezeichnet als Drahtgitter, mit verdeckten Linien oder gefuellt.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class MySolid {

  // Eight corner points of a cube with edge length 100, centred on the origin.
  int theedges[] = {
     // x, y, z per corner point
     -50, -50, 50, -50, 50, 50, 50, 50, 50, 50, -50, 50, -50, -50, -50, -50, 50, -50, 50, 50, -50, 50, -50, -50,
  };

  // The leading 4 is the number of points for every plane, so each plane takes 4 indices plus 1
  // colour index, five entries in all. Six planes give 1 + 6 * 5 = 31 entries.
  int theplanes[] = {
     // Points per plane, then for each plane its point indices followed by its colour index
     4, 0, 1, 2, 3, 3, 4, 7, 6, 5, 3, 0, 4, 5, 1, 1, 3, 2, 6, 7, 1, 1, 5, 6, 2, 2, 0, 3, 7, 4, 2
  };

  public static final int MODE_WIRE = 0; // Drahtgitter
  public static final int MODE_HIDDEN = 1; // Versteckte Linien
  public static final int MODE_FILLED = 2; // Gefuellt
  public static final int MODE_FLAT = 3; // Gefuellt + schattiert
  public static final int MODE_LAST = 3; // Hoechster Modus
  static final int       COLCNT = 32; // Anzahl der Farben
  static final int       MAXSIN = 512; // Sinusperiode (Tabellengroesse)
  // A 90 degree shift in table steps: 512 * 90 / 360 = 128.
  static final int       COSOFF = (MAXSIN * 90 / 360); // cos is computed as phase-shifted sin()

  double               sinusTable[];

  int                  nplane;
  int                  xarc, yarc, zarc; // Drehwinkel (Tabellenindex) um x, y, z -Achse
  int                  width, height;
  int                  maxx1, colfac;    // colour factor
  int                  zoom, zvp, stepx, stepy, stepz;
  int                  drawingmode,
     color_correct;
  MyPlane              planes[];
  Color                col, cols[];

  public MySolid(Color col) {
    super();
    this.col = col;
    nplane = 0; // Number of planes
    planes = null; // No data about the planes
    drawingmode = MODE_WIRE; // Default drawing mode
    stepx = 6; // Animation: Rotation speed around x-axis
    stepy = 2; // Animation: Rotation speed around y-axis
    stepz = 2; // Animation: Rotation speed around z-axis
    zoom = 100; // Animation: Screen magnification
    zvp = 200; // Animation: Distance of the eye point from the origin
    zarc = yarc = xarc = 0; // Absolute rotation angle about the three axes
    maxx1 = 0; // Max projected area (for shading)
    colfac = 0; // color factor to compute colour index
    color_correct = 1; // Current color correction
    cols = new Color[COLCNT];
    int r = col.getRed();
    int g = col.getGreen();
    int b = col.getBlue();
    int a = col.getAlpha();
    for(int i = 0; i < COLCNT; i++) { // Compute the shadow colours
      // Index 0 is black and index 31 is 31/32 of the base colour, keeping its alpha.
      cols[i] = new Color(i * r / COLCNT, i * g / COLCNT, i * b / COLCNT, a);
    }
    sinusTable = new double[MAXSIN];
    double step = Math.PI * 2 / MAXSIN;
    for(int i = 0; i < sinusTable.length; i++) {
      sinusTable[i] = Math.sin(step * i);
    }

    // Five entries per plane assumes theplanes[0] == 4; another point count would need a different
    // stride.
    nplane = (theplanes.length - 1) / 5;
    planes = new MyPlane[nplane];
    for(int i = 0; i < nplane; i++) {
      Vector points = new Vector();
      for(int j = 0; j < theplanes[0]; j++) {
        int jj = theplanes[i * 5 + j + 1]; // theedges has 3 entries per point
        int x, y, z;
        x = theedges[jj * 3 + 0];
        y = theedges[jj * 3 + 1];
        z = theedges[jj * 3 + 2];
        points.addElement(new MyPoint(x, y, z));
      }
      planes[i] = new MyPlane(points, theplanes[i * 5 + theplanes[0] + 1]); // colour index follows the point list
      colfac = Math.max(theplanes[0], colfac);
    }
    // 32 / 4 = 8, so colour indices 0 to 3 map to cols[0..24].
    colfac = COLCNT / colfac;
  }

  // Only correct for non-negative arguments, since a negative x % MAXSIN would make a negative
  // array index.
  double mysin(int x) {
    return sinusTable[x % MAXSIN];
  }

  double mycos(int x) {
    return sinusTable[(x + COSOFF) % MAXSIN];
  }

  /** Waehlt Zeichenmodus */
  public void setDrawingMode(int dm) {
    drawingmode = dm;
  }

  /** Setzt Angabe zum Fenster, in dem dieses Objekt gezeichnet werden soll */
  public void setSize(Dimension d) {
    width = d.width;
    height = d.height;
    // Projection scale follows the smaller side of the window.
    zoom = Math.min(width, height);
    // Shading brightness is recalibrated against the largest area seen at the new size.
    maxx1 = 0; // reset maximum for shading
  }

  /** Macht den als naechstes moeglichen Bildschritt */
  public void step() {
    double sa = mysin(xarc);
    double sb = mysin(yarc);
    double sg = mysin(zarc);
    double ca = mycos(xarc);
    double cb = mycos(yarc);
    double cg = mycos(zarc);

    for(int i = 0; i < nplane; i++) {
      planes[i].step(sa, sb, sg, ca, cb, cg, zoom, width, height);
    }

    xarc = (xarc + stepx) % MAXSIN; // Advance rotation angles
    yarc = (yarc + stepy) % MAXSIN;
    zarc = (zarc + stepz) % MAXSIN;

    // Collect the planes facing the viewer, judged by the sign of the
    // cross product of two projected edges.
    int plc = 0; // Index of visible plane
    for(int i = 0; i < nplane; i++) {
      // Cross product of two edges = twice the projected area
      int x1, x2, y1, y2;
      x1 = planes[i].dx[0];
      y1 = planes[i].dy[0];
      x2 = planes[i].dx[1];
      y2 = planes[i].dy[1];
      // Positive for one winding direction only, so back faces come out negative and are skipped.
      int maxx = (y2 - y1) * (planes[i].dx[2] - x1)
         - (x2 - x1) * (planes[i].dy[2] - y1);
      if(maxx >= 0) { // plane is visible
        if(maxx > maxx1) { // compute colouring
          maxx1 = maxx; // new maximum means new colouring
          // Scales area down so the largest face seen maps to about COLCNT-1; the result is at
          // least 1 to avoid division by zero.
          color_correct = Math.max(1, maxx1 / (COLCNT - 1));
        }
        // Visible plane indices are stored in planes[0..plc-1].number, reusing the plane objects
        // as a list. This is safe because i is at least plc, so a plane is read before its slot is
        // overwritten.
        planes[plc++].number = i;
        planes[i].cvar = maxx / color_correct; // compute colour for this plane
      }
    }
    // Writes past the last visible plane; this needs plc < nplane, which holds for a closed cube
    // because at most three faces can face the viewer.
    planes[plc].number = -1; // mark end of list
  }

  /**
   * Zeichnet dieses Objekt im gewaehlten Zeichenmodus.
   */
  public void paint(Graphics g) {
    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
       RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(col);
    if(drawingmode == MODE_WIRE) { // 0: paint all planes
      for(int i = 0; i < nplane; i++) {
        planes[i].paint(g);
      }
    }
    else {
      // Walks the visible list built in step(), so step() must have run before paint in any mode
      // other than wire.
      for(int i = 0; planes[i].number != -1; i++) {
        MyPlane x = planes[planes[i].number];
        switch(drawingmode) {
          case MODE_HIDDEN:
            break;
          case MODE_FLAT:
            // Clamped because cvar can exceed 31 when maxx1 was computed at another window size.
            g.setColor(cols[Math.min(x.cvar, cols.length - 1)]);
            break;
          default: // drawingmode = "Filled"
            g.setColor(cols[colfac * x.cfix]);
        }
        x.paint(g);
      }
    }
  }

  class MyPoint {

    int x, y, z;

    public MyPoint(int px, int py, int pz) {
      x = px;
      y = py;
      z = pz;
    }
  }

  class MyPlane {

    int number, cfix, cvar;
    int dx[], dy[];
    MyPoint points[];

    public MyPlane(Vector points, int col) {
      cfix = col;
      number = -1;
      cvar = 0;
      dx = new int[points.size()];
      dy = new int[points.size()];
      this.points = new MyPoint[points.size()];
      Enumeration e = points.elements();
      int cnt = 0;
      while(e.hasMoreElements()) {
        this.points[cnt++] = (MyPoint)e.nextElement();
      }
    }

    public void step(double sa, double sb, double sg, double ca, double cb, double cg, int zoom,
       int width, int height) {
      int i;
      for(i = 0; i < points.length; i++) {
        // Rotiere alle Punkte um x-Achse
        double x = points[i].x;
        double y = points[i].y;
        double z = points[i].z;
        double xy = y;
        double xz = y * ca - z * sa;
        double yz = xy * sa + z * ca;

        // Rotiere jetzt um y-Achse
        xy = x;
        double yx = x * cb + yz * sb;
        double zx = xy * sb - yz * cb;

        // Rotiere jetzt um z-Achse
        yz = yx;
        xy = yx * cg - xz * sg;
        xz = yz * sg + xz * cg;

        // Screen Z-Koordinate, also Entfernung vom Betrachter
        double zs = zx + zvp;
        // Screen-Koordinaten (abgeschnitten)
        x = xy * zoom / zs + width / 2.0;
        y = xz * zoom / zs + height / 2.0;

        dx[i] = (int)x;
        dy[i] = (int)y;
      }
    }

    public void paint(Graphics g) {
      switch(drawingmode) {
        case MODE_FILLED: // FALL THROUGH
        case MODE_FLAT:
          g.fillPolygon(dx, dy, points.length);
          break;
        default: // Thick outline for wire and hidden-line mode
          Graphics2D g2 = (Graphics2D)g;
          g2.setStroke(new BasicStroke(10, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
          g2.drawPolygon(dx, dy, points.length);
      }
    }
  }

}

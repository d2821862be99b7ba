/*
 * Draws a track either as a scaled flat plot of its points or through a ThreeD projection animated
 * on a background thread. set3D(true) starts run, which builds the ThreeD from the points at the
 * panel's size, sets is_ready and then redraws every 25 ms until 3D is switched off. The volatile
 * flags carry requests from the event thread to that loop; display_changed asks for one redraw
 * while paused. The camera setters and getters do nothing, or return 0, while c3d is absent.
 */
package de.braretro.coto.CotoGps;

import de.braretro.coto.CotoGps.Track.TrackPoint;
import de.braretro.coto.CotoGps.Util.ThreeD;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

class TrackPanel extends JPanel implements Runnable, ComponentListener, MouseListener, MouseMotionListener
{	
	final static int	CROSS = 10;

	volatile boolean	is_3d;
	volatile boolean	is_pause;
	volatile boolean	is_ready;
	volatile boolean	display_changed;
  boolean is_mdown;
  boolean is_linesconnected;
  int m_x, m_y;

	Vector	pts;
	String	trackname;
	
	ThreeD	c3d;
	/**
	 * Index of the point marked with a cross; -1 marks none, since no point has that index.
	 */
	int		focus;
	
	public TrackPanel()
	{
		super();
		reset();

		setBorder(BorderFactory.createEtchedBorder());
		addComponentListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public void reset()
	{
		is_3d = false;
		is_ready = false;
		display_changed = false;
    is_mdown = false;
    is_linesconnected = true;
    m_x = m_y = 0;

		focus = -1;
		c3d = null;
		pts = null;
		trackname = null;
	}

  public boolean isReady()
	{
		return is_ready;
	}

	/**
	 * Switching on starts run on a new thread. Switching off only lets that loop end, after which
	 * run clears c3d.
	 */
	public void set3D(boolean on)
	{
		is_3d = on;
		if (is_3d)
			start();
	}

	public void setPause(boolean on)
	{
		is_pause = on;
	}

	/**
	 * In 3D the animation loop does the repainting, so only the flag is set; this also makes a
	 * paused view redraw once.
	 */
	public void setFocusPoint(int p)
	{
		focus = p;
		if (is_3d)
			display_changed = true;
		else
			repaint();
	}

	public void setZVP(int value)
	{
		if (c3d != null)
		{
			c3d.setZVP(value);
			display_changed = true;
		}
	}
	public int getZVP()
	{
		return c3d==null ? 0 : c3d.getZVP();
	}

	public void setZOOM(int value)
	{
		if (c3d != null)
		{
			c3d.setZOOM(value);
			display_changed = true;
		}
	}
	public int getZOOM()
	{
		return c3d==null ? 0 : c3d.getZOOM();
	}

	public void setCX(int value)
	{
		if (c3d != null)
		{
			c3d.setCX(value);
			display_changed = true;
		}
	}

	public void setCY(int value)
	{
		if (c3d != null)
		{
			c3d.setCY(value);
			display_changed = true;
		}
	}

	public void setCZ(int value)
	{
		if (c3d != null)
		{
			c3d.setCZ(value);
			display_changed = true;
		}
	}

	public int getCX()
	{
		if (c3d != null)
			return c3d.getCX();
		return 0;
	}

	public int getCY()
	{
	 if (c3d != null)
		 return c3d.getCY();
	 return 0;
	}

	public int getCZ()
	{
	 if (c3d != null)
		 return c3d.getCZ();
	 return 0;
	}

  public void start()
	{
		(new Thread(this)).start();
	}

  public void setTrackPoints(Vector v)
	{
		 pts = v;
	}

  public void setTrackname(String name)
	{
		 trackname = name;
	}

	public String getTrackname()
	{
		 return trackname;
	}

  public void setLinesConnected(boolean bOn)
  {
      is_linesconnected = bOn;
      repaint();
  }

  public boolean isLinesConnected()
  {
      return is_linesconnected;
  }

	/**
	 * pts must be set before 3D is switched on, because its size sizes the ThreeD and every point
	 * is inserted before is_ready turns true.
	 */
	public void run()
	{
		Dimension d = getSize(null);
		c3d = new ThreeD(pts.size(), d.width, d.height);
		Enumeration  e = pts.elements();
		while (e.hasMoreElements())
			c3d.insert((TrackPoint)e.nextElement());
		is_ready = true;
		while (is_3d)
		{
			// While running, each pass advances the animation. While paused, a pass redraws only
			// if display_changed was set, and it clears the flag before drawing so that a request
			// arriving meanwhile is kept for the next pass.
			if (!is_pause || display_changed)
			{
				display_changed = false;
				c3d.doTick(!is_pause);
				repaint();
			}
			try
			{
					Thread.sleep(25);
			}
			catch (Exception er)
			{
			}
		}
		// Cleared on exit so the getters return 0 and the setters are ignored until the next
		// start, unless 3D was switched on again and a new thread owns them.
		if (!is_3d)
		{
			c3d = null;
			is_ready = false;
		}
	}

	/**
	 * The page is shrunk by a 2 cm margin on every side. For example, at 72 dpi the margin is
	 * round(56.7) = 57 pixels, which takes 114 off each dimension; 2D drawing is shifted by that
	 * margin.
	 */
	public void print(PrintJob pj)
	{
		Graphics  g = pj.getGraphics();
		Dimension d = pj.getPageDimension();
		int  marges = (int)Math.round(pj.getPageResolution() * 2.0 / 2.54); // 2 cm
		d.setSize(d.getWidth()-marges*2, d.getHeight()-marges*2);
	 
		g.setColor(Color.BLACK);		
		if (is_3d)
		{
			// The ThreeD is sized to the page only for this drawing, then set back to its old size
			// and ticked again, so the screen view is unchanged.
			Dimension old = c3d.getSize();
			c3d.setSize(d);
			c3d.doTick(false);
			// Pausing stops the animation thread from advancing during the print; if the user had
			// already paused, the pause is left as it was.
			if (!is_pause)
			{
				setPause(true);
				do3D(g);
				setPause(false);
			}
			else
				do3D(g);
			c3d.setSize(old);
			c3d.doTick(false);
		}
		else
			do2D(g, d, marges);
		g.dispose();
	}
	
  public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Dimension d = getSize(null);
		if (is_3d)
			do3D(g);
		else
			do2D(g, d, 0);

		if (trackname != null)
		{
			// draw track name on top
			Rectangle2D  r = g.getFontMetrics().getStringBounds(trackname, g);
			g.drawString(trackname,
									(int)((d.width-r.getWidth())/2),
									(int)(r.getHeight()+5));
		}
	}
	
	private void drawCross(Graphics g, int x, int y)
	{
		g.drawLine(x-CROSS, y+CROSS, x+CROSS, y-CROSS);
		g.drawLine(x-CROSS, y-CROSS, x+CROSS, y+CROSS);
	}
	
	public void do3D(Graphics g)
	{
		// read once, as the animation thread may clear c3d
		ThreeD c = c3d;
		if (c != null)
			c.draw(g, focus, !is_linesconnected);
	}
	
	public void do2D(Graphics g, Dimension d, int offset)
	{
		// empty?
		if (pts == null || pts.size() == 0)
		{
			String	message;
			if (pts == null)
				message = "[no track loaded]";
			else
				message = "[no points in track]";
			Rectangle2D  r = g.getFontMetrics().getStringBounds(message, g);
			g.drawString(message,
									offset + (int)((d.width - r.getWidth())/2),
									offset + (int)((d.height - r.getHeight())/2));
			return;
		}

		// Min/Max bestimmen, gleichen Zoom für x/y
		double  minx = 0, maxx = 0;
		double  miny = 0, maxy = 0;
		boolean first = true;
		Enumeration  e = pts.elements();
		while (e.hasMoreElements())
		{
			TrackPoint  tp = (TrackPoint)e.nextElement();
			if (first)
			{
				minx = maxx = tp.x;
				miny = maxy = tp.y;
				first = false;
			}
			else
			{
				minx = Math.min(tp.x, minx);
				maxx = Math.max(tp.x, maxx);
				miny = Math.min(tp.y, miny);
				maxy = Math.max(tp.y, maxy);
			}
		}
		
		// One scale for both axes keeps the shape undistorted: the larger span is fitted to the
		// smaller panel side and the other axis is centred. For example, a 200 by 100 span in a
		// 400 by 300 panel gives 0.667 units per pixel, a 300 by 150 pixel plot, dx 50 and dy 75.
		double  diffx = maxx - minx;
		double  diffy = maxy - miny;
		double  diff = Math.max(diffx, diffy);
		// A single point, or points all in one place, get a span of 1 and are drawn in the centre.
		if (diff == 0)
			diff = 1;

		diff /= Math.min(d.width, d.height);
		int  dx = (int)((d.width - (diffx/diff))/2);
		int  dy = (int)((d.height - (diffy/diff))/2);
		
		// draw points and (draw) lines between them
		int oldx = 0, oldy = 0;
		int	index = 0;
		e = pts.elements();
		while (e.hasMoreElements())
		{
			TrackPoint  tp = (TrackPoint)e.nextElement();
			if (index++ == 0)
			{
				oldx = offset + (dx + (int)((tp.x - minx)/diff));
				// y is not flipped, so larger y values are drawn lower on the screen.
				oldy = offset + (dy + (int)((tp.y - miny)/diff));
				// mark the start point with a circle
        g.drawOval(oldx-15, oldy-15, 30, 30);
        // With lines on, the first point gets a one-pixel line to itself and each later point is
        // joined to the one before it. With lines off, later points are drawn as single pixels and
        // the first shows only its circle.
        if (is_linesconnected)
            g.drawLine(oldx, oldy,  oldx, oldy);
				if (index-1 == focus)
					drawCross(g, oldx, oldy);
			}
			else
			{
				int x = offset + (dx + (int)((tp.x - minx)/diff));
				int y = offset + (dy + (int)((tp.y - miny)/diff));
        if (is_linesconnected)
            g.drawLine(oldx, oldy,  x, y);
        else
            g.drawLine(x, y,  x, y);
				if (index-1 == focus)
					drawCross(g, x, y);
				
				oldx = x;
				oldy = y;
			}
		}
		
		// draw indicator where one third of canvas equals; its label is the bar's len-15 pixels in
		// metres, x and y counting 1.852 m each as the track length does
		int len = (d.width/3)-15;
		g.drawLine(offset+15, offset+d.height-25, offset+15, offset+d.height-5);
		g.drawLine(offset+len, offset+d.height-25, offset+len, offset+d.height-5);
		g.drawLine(offset+15, offset+d.height-15, offset+len, offset+d.height-15);
		// For example, a width of 400 gives len 118 and a 103-pixel bar; at 0.667 units per pixel
		// the label is 103 × 0.667 × 1.852 = 127.17 m, cut to three decimals by the int cast.
		String label = ""+(int)(1000 * ((len-15)*diff*1.852))/1000.0+" m";
		Rectangle2D  r = g.getFontMetrics().getStringBounds(label, g);
		g.drawString(label,	offset + (int)((len - r.getWidth())/2),	offset + d.height-18);
	}

  // MouseMotionListener
  public void mouseDragged(MouseEvent event)
  {
    // Dragging acts only on a paused 3D view. Horizontal movement changes CY and vertical movement
    // changes CX, by the pixel distance since the last event, so dragging 10 pixels to the right
    // lowers CY by 10.
    if (!is_pause)
      return;
    
    if (c3d != null)
    {
      int x = event.getX();
      int y = event.getY();
      c3d.setCY(c3d.getCY() - (x - m_x));        
      c3d.setCX(c3d.getCX() - (y - m_y));
      m_x = x;
      m_y = y;
      display_changed = true;
    }
  }
  
  public void mouseMoved(MouseEvent event)
  {
  }

  public void mouseClicked(MouseEvent event)
  {
  }
	
	public void mouseEntered(MouseEvent event)
	{
	}
	
	public void mouseExited(MouseEvent event)
	{
	}

	public void mousePressed(MouseEvent event)
	{
    is_mdown = true;
    m_x = event.getX();
    m_y = event.getY();
	}
	public void mouseReleased(MouseEvent event)
	{
    is_mdown = false;
	}
  
	// ComponentListener
	
	public void componentResized(ComponentEvent e)
	{
		// Keeps the projection matched to the new size, and the flag makes a paused view redraw.
		if (c3d != null)
			c3d.setSize(getSize(null));
		display_changed = true;
	}
	
	public void componentHidden(ComponentEvent e)
	{
	}
	public void componentMoved(ComponentEvent e)
	{
	}
	public void componentShown(ComponentEvent e)
	{
	}
}

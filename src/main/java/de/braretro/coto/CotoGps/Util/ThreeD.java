/*
 * Projects a track as a turning 3D wireframe. insert collects points, and doTick rescales them
 * when needed, then projects the track, its shadow on the box floor and the eight bounding-box
 * corners to screen coordinates. draw paints the box in light gray, the shadow in dark gray and
 * the track in red. doTick must run before draw, and again after any insert or setSize, because
 * draw only reads the arrays that doTick fills. Angles are integers in 256 steps per turn, read
 * from a sine table.
 */
package de.braretro.coto.CotoGps.Util;

import de.braretro.coto.CotoGps.Track.TrackPoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/*
 * Simple little 3D wire frame bounding cube + track viewer
 */

public class ThreeD 
{
  static final int CROSS=10;
  int width, height, npts;
  /**
   * These are the angles about the three axes, in steps of 1/256 turn. The setters and the
   * animation keep them in 0..255 so that sin and cos can index the table directly.
   */
  int wx, wy, wz;
  /**
   * zvp is added to each depth before the perspective divide and zoom multiplies the result, so a
   * larger zvp makes the view smaller and flatter.
   */
  int zvp, zoom;
  double SIN[];
  Point3D pts[], frm[];
  int xfrm[], yfrm[];
  int xpts[], ypts[];
  int xbse[], ybse[];
  
  /**
   * Set whenever the points or the size change, because the scaling in init depends on every
   * point's extent and on the shorter screen side.
   */
  boolean need_init=true;

  public ThreeD(int npts, int width, int height)
  {
    this.width=width; this.height=height;
    frm=new Point3D[8];
    xfrm=new int[8]; yfrm=new int[8];
    pts=new Point3D[npts];
    xpts=new int[npts]; ypts=new int[npts];
    xbse=new int[npts]; ybse=new int[npts];
    this.npts=0;
    
    zvp=600; zoom=300;
    wx=192; wy=0; wz=128;
    double d=2*Math.PI/256;
    SIN=new double[256];
    // Holds one entry per step: SIN[i] is sin(i*2π/256), so SIN[64] is 1.
    for(int i=0; i<256; i++) SIN[i]=Math.sin(i*d);
 
    for(int i=0; i<8; i++) frm[i]=new Point3D(0,0, 0, 0);
  }

  public void insert(TrackPoint tp)
  {
    // The capacity is fixed by the constructor's npts, and a point beyond it is dropped with a
    // message.
    if(npts>=pts.length) {System.err.println("No space for insert"); return; }
    need_init=true;
    pts[npts]=new Point3D(tp.x, tp.y, tp.alt, tp.speed);
    xpts[npts]=0; ypts[npts]=0; xbse[npts]=0; ybse[npts]=0;
    npts++;
  }

  public void setZVP(int zvp)
  {
    this.zvp=zvp;
  }
  
  public int getZVP()
  {
    return zvp;
  }

  public void setZOOM(int zoom)
  {
    this.zoom=zoom;
  }

  public int getZOOM()
  {
    return zoom;
  }

  public void setCX(int cx)
  {
    while(cx<0) cx+=256;
    // Keeps the angle in 0..255; for example -10 becomes 246.
    this.wx=cx%256;
  }

  public void setCY(int cy)
  {
    while(cy<0) cy+=256;
    this.wy=cy%256;
  }

  public void setCZ(int cz)
  {
    while(cz<0) cz+=256;
    this.wz=cz%256;
  }

  public int getCX()
  {
    return wx;
  }

  public int getCY()
  {
    return wy;
  }

  public int getCZ()
  {
    return wz;
  }

  /* Here does the computation: dependent coords */

  public void doTick(boolean animate)
  {
    if(need_init)
    {
      init();
      need_init=false;
    }

    if(animate)
    {
      // Animation turns only about y, one step per tick, so a full turn takes 256 ticks.
      wx+=0;
      wy+=1;
      wz+=0;
      wx%=256;
      wy%=256;
      wz%=256;
    }

    double sinx=sin(wx);
    double siny=sin(wy);
    double sinz=sin(wz);
    double cosx=cos(wx);
    double cosy=cos(wy);
    double cosz=cos(wz);

    // first frame
    for(int i=0; i<8; i++)
    {
      double lx=frm[i].sx;
      double ly=frm[i].sy;
      double lz=frm[i].sz;
      
      double x1,y1,z1,x2,y2,z2;
      // Each point is transformed with the x angle, then the y angle, then the z angle; the same
      // three lines recur in all three loops.
      x1=lx; y1=(ly*cosx-lz*sinx); z1=(ly*sinx+lz*cosx);
      x2=(x1*cosy+z1*siny); y2=y1; z2=(x1*siny-z1*cosy);
      x1=(x2*cosz-y2*sinz); y1=(x2*sinz+y2*cosz); z1=z2;

      // Perspective: the coordinates are scaled by zoom over the viewer distance plus depth.
      double r=zvp+z1;
      double tx=x1*zoom/r;
      double ty=y1*zoom/r;

      /* Move to screen */

      tx+=(width>>1);
      ty+=(height>>1);

      xfrm[i]=(int)tx;
      yfrm[i]=(int)ty;
    }
    // Fills xbse and ybse, which draw paints in dark gray beneath the red track.
    for(int i=0; i<npts; i++)
    {
      double lx=pts[i].sx;
      double ly=pts[i].sy;
      double lz=frm[0].sz;  // projected onto the bottom plane of the frame
      
      double x1,y1,z1,x2,y2,z2;
      x1=lx; y1=(ly*cosx-lz*sinx); z1=(ly*sinx+lz*cosx);
      x2=(x1*cosy+z1*siny); y2=y1; z2=(x1*siny-z1*cosy);
      x1=(x2*cosz-y2*sinz); y1=(x2*sinz+y2*cosz); z1=z2;

      double r=zvp+z1;
      double tx=x1*zoom/r;
      double ty=y1*zoom/r;

      /* Move to screen */

      tx+=(width>>1);
      ty+=(height>>1);

      xbse[i]=(int)tx;
      ybse[i]=(int)ty;
    }
    
    for(int i=0; i<npts; i++)
    {
      double lx=pts[i].sx;
      double ly=pts[i].sy;
      double lz=pts[i].sz;
      
      double x1,y1,z1,x2,y2,z2;
      x1=lx; y1=(ly*cosx-lz*sinx); z1=(ly*sinx+lz*cosx);
      x2=(x1*cosy+z1*siny); y2=y1; z2=(x1*siny-z1*cosy);
      x1=(x2*cosz-y2*sinz); y1=(x2*sinz+y2*cosz); z1=z2;

      double r=zvp+z1;
      double tx=x1*zoom/r;
      double ty=y1*zoom/r;

      /* Move to screen */

      tx+=(width>>1);
      ty+=(height>>1);

      xpts[i]=(int)tx;
      ypts[i]=(int)ty;
    }

  }

  public void draw(Graphics g, int select, boolean dots)
  {
    g.setColor(Color.LIGHT_GRAY);
    // Corners 0 to 3 form the floor of the box and 4 to 7 the top in the same order. These four
    // lines draw the floor, the next four join each corner i to i+4, and the last four draw the
    // top.
    g.drawLine(xfrm[0], yfrm[0], xfrm[1], yfrm[1]);
    g.drawLine(xfrm[1], yfrm[1], xfrm[2], yfrm[2]);
    g.drawLine(xfrm[2], yfrm[2], xfrm[3], yfrm[3]);
    g.drawLine(xfrm[3], yfrm[3], xfrm[0], yfrm[0]);
    
    g.drawLine(xfrm[0], yfrm[0], xfrm[4], yfrm[4]);
    g.drawLine(xfrm[1], yfrm[1], xfrm[5], yfrm[5]);
    g.drawLine(xfrm[2], yfrm[2], xfrm[6], yfrm[6]);
    g.drawLine(xfrm[3], yfrm[3], xfrm[7], yfrm[7]);
    
    g.drawLine(xfrm[4], yfrm[4], xfrm[5], yfrm[5]);
    g.drawLine(xfrm[5], yfrm[5], xfrm[6], yfrm[6]);
    g.drawLine(xfrm[6], yfrm[6], xfrm[7], yfrm[7]);
    g.drawLine(xfrm[7], yfrm[7], xfrm[4], yfrm[4]);
    
    g.setColor(Color.DARK_GRAY);
    if(!dots)
	g.drawPolyline(xbse, ybse, npts);
    else
    {
	for(int i=0; i<npts; i++)
	    g.drawLine(xbse[i], ybse[i], xbse[i], ybse[i]);
    }

    // select indexes the track points and must be below the inserted count; a negative value draws
    // no cross.
    if(select>=0)
    {
	int x=xbse[select];
	int y=ybse[select];
	g.drawLine(x-CROSS, y+CROSS, x+CROSS, y-CROSS);
	g.drawLine(x-CROSS, y-CROSS, x+CROSS, y+CROSS);
    }
    
    g.setColor(Color.RED);
    if(!dots)
	g.drawPolyline(xpts, ypts, npts);
    else
    {
	for(int i=0; i<npts; i++)
	    g.drawLine(xpts[i], ypts[i], xpts[i], ypts[i]);
    }

    if(select>=0)
    {
	int x=xpts[select];
	int y=ypts[select];
	g.drawLine(x-CROSS, y+CROSS, x+CROSS, y-CROSS);
	g.drawLine(x-CROSS, y-CROSS, x+CROSS, y+CROSS);
    }
  }
  
  public void setSize(Dimension d)
  {
    this.width=d.width;
    this.height=d.height;
    // The scale uses min(width, height), so a resize must rescale every point.
    need_init=true;
  }

  public Dimension getSize()
  {
    return new Dimension(width, height);
  }

  double sin(int a) { return SIN[a%256]; }
  /**
   * Adding 64 steps, a quarter turn, turns the sine table into cosine; for a=0 this reads SIN[64],
   * which is 1.
   */
  double cos(int a) { return SIN[(a+64)%256]; }

  /* Compute independent coordinates */

  private void init()
  {
    /* scale to the screen size (sx, sy, sz) */
    
    double xmin=0, xmax=0;
    double ymin=0, ymax=0;
    double zmin=0, zmax=0;
    double smax=0;

    for(int i=0; i<npts; i++)
    {
      if(i==0)
      {
	xmin=pts[i].x;
	xmax=pts[i].x;
	ymin=pts[i].y;
	ymax=pts[i].y;
	zmin=pts[i].z;
	zmax=pts[i].z;
	smax=pts[i].speed;
      }
      else
      {
	xmin=Math.min(pts[i].x, xmin);
	xmax=Math.max(pts[i].x, xmax);
	ymin=Math.min(pts[i].y, ymin);
	ymax=Math.max(pts[i].y, ymax);
	zmin=Math.min(pts[i].z, zmin);
	zmax=Math.max(pts[i].z, zmax);
	smax=Math.max(pts[i].speed, smax);
      }
    }

    double xd=xmax-xmin;
    double yd=ymax-ymin;
    double zd=zmax-zmin;
    double x0=xmin+xd/2;
    double y0=ymin+yd/2;
    double z0=zmin+zd/2;
    // Worked example: a 400 by 300 view gives sx 300. A track 600 wide and 300 deep gives dm 2, so
    // its larger side spans 300 units centred on 0. An altitude range of 100 gives dz 1, so it
    // spans 100 units, a third of that.
    double sx=Math.min(width, height);
    double dm=Math.max(xd, yd)/sx;
    double dz=(zd)/sx*3;
    // A flat track (zd 0), or a single point (dm 0), keeps its coordinates unscaled on that axis.
    if(dm==0) dm=1;
    if(dz==0) dz=1;

    /* Calculate the point coords. */

    xmin=0; ymin=0; zmin=0;
    xmax=0; ymax=0; zmax=0;
    for(int i=0; i<npts; i++)
    {
      // The second pass centres and scales each point and records the scaled extent for the box
      // corners.
      pts[i].sx=(pts[i].x-x0)/dm;
      pts[i].sy=(pts[i].y-y0)/dm;
      pts[i].sz=(pts[i].z-z0)/dz;
      if(i==0)
      {
	xmin=pts[i].sx;
	ymin=pts[i].sy;
	zmin=pts[i].sz;
	xmax=pts[i].sx;
	ymax=pts[i].sy;
	zmax=pts[i].sz;
      }
      else
      {
	xmin=Math.min(pts[i].sx, xmin);
	ymin=Math.min(pts[i].sy, ymin);
	zmin=Math.min(pts[i].sz, zmin);
	xmax=Math.max(pts[i].sx, xmax);
	ymax=Math.max(pts[i].sy, ymax);
	zmax=Math.max(pts[i].sz, zmax);
      }
    }

    // The corner order set here is the one that draw's edge list relies on.
    frm[0].sx=xmin;
    frm[0].sy=ymin;
    frm[0].sz=zmin;
    
    frm[1].sx=xmax;
    frm[1].sy=ymin;
    frm[1].sz=zmin;
    
    frm[2].sx=xmax;
    frm[2].sy=ymax;
    frm[2].sz=zmin;
    
    frm[3].sx=xmin;
    frm[3].sy=ymax;
    frm[3].sz=zmin;
    
    frm[4].sx=xmin;
    frm[4].sy=ymin;
    frm[4].sz=zmax;
    
    frm[5].sx=xmax;
    frm[5].sy=ymin;
    frm[5].sz=zmax;
    
    frm[6].sx=xmax;
    frm[6].sy=ymax;
    frm[6].sz=zmax;
    
    frm[7].sx=xmin;
    frm[7].sy=ymax;
    frm[7].sz=zmax;
  }


  /* Helper classes */

  class Point3D
  {
    double x,y,z;
    double sx, sy, sz;
    double speed;

    public Point3D(double x, double y, double z, double speed)
    {
      this.x=x; this.y=y; this.z=z; this.speed=speed;
    }
  }
}

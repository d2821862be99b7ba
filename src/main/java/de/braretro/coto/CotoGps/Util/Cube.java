/*
 * Placeholder panel that draws the centered text "Please select a project" over an animated
 * MySolid. The constructor sets the solid to wire mode and starts a Swing Timer that fires after
 * SWITCHSTEP ms. Its actionPerformed starts the animation thread, whose run loop repaints, steps
 * the solid and cycles its drawing mode. onStop stops the timer and clears doit so that loop ends.
 */
package de.braretro.coto.CotoGps.Util;

import de.braretro.coto.CotoGps.CotoPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Rectangle2D;

import javax.swing.Timer;

/**
 * This is just a fun panel which rotates 3-D cubes when there is no label to show.
 */
public class Cube extends CotoPanel implements Runnable, ComponentListener, ActionListener {
    /**
     * Not read; the frame period comes from sleep (50 ms, which gives 20 frames per second).
     */
    static final long FPS=20;
    static final long SWITCHSTEP=10000;
    /**
     * Volatile because onStop writes it from another thread and run must see the change.
     */
    volatile boolean doit=true;
    
	MySolid solid;
	
    Thread thread;
    int sleep=50;
    int deg=0;
    int maxradx,maxrady;
    
    int radx=0;
    int rady=64;
    int mx,my;
    
    int fw,fh;
    int mwidth,mheight=0;
    Timer timer;
        	
    public Cube() {
    	super();
    	mwidth=0;
    	addComponentListener(this);
        
    	solid=new MySolid(new Color(255,232,138,127));
        solid.setDrawingMode(MySolid.MODE_WIRE);
        initSize();
        thread=new Thread(this);
        timer = new Timer((int) SWITCHSTEP,this);
        timer.start();
    }
    final void initSize() {
    	if(solid!=null) {
    		Dimension d=getSize();
    		mwidth=d.width;
    		mheight=d.height;
    		solid.setSize(d);
    	}
    }
    public void run () {
    	long tt=System.currentTimeMillis();
    	// Counts down by sleep on each frame: from 10000 in 50 ms steps it first goes below zero
    	// on frame 201 at -50, and then becomes 9950.
    	long switchcount=SWITCHSTEP;
    	while (doit) {
    		repaint();
    		try {
    			switchcount-=sleep;
    			if(switchcount<0) {
    				switchcount+=SWITCHSTEP;
    				int mode=solid.drawingmode;mode++;
    				// Wraps from MODE_LAST back to MODE_WIRE.
    				if(mode>MySolid.MODE_LAST) mode=MySolid.MODE_WIRE;
    				solid.setDrawingMode(mode);
    			}
    			// tt moves forward by a fixed 50 ms, so each sleep aims at an absolute deadline;
    			// if a frame runs late, Math.max gives 0 and the timing does not drift.
    			tt+=sleep;
    			Thread.sleep (Math.max(0,tt-System.currentTimeMillis()));
    		} catch (InterruptedException e) { break; }
    		solid.step();
    	}
    }
    protected void paintComponent(Graphics g) {
    	super.paintComponent(g);
    	String s="Please select a project";
    	FontMetrics fm=g.getFontMetrics();
    	Rectangle2D r=fm.getStringBounds(s,g);
    	// Centers using mwidth and mheight, which initSize refreshes on each resize.
    	g.drawString(s,(int)((mwidth-r.getWidth())/2),(int)((mheight-r.getHeight())/2));
        if (solid!=null) solid.paint(g);
    }
	/**
	 * @see java.awt.event.ComponentListener#componentResized(ComponentEvent)
	 */
	public void componentResized(ComponentEvent e) {
		initSize();
	}

	/**
	 * @see java.awt.event.ComponentListener#componentMoved(ComponentEvent)
	 */
	public void componentMoved(ComponentEvent e) {
	}

	/**
	 * @see java.awt.event.ComponentListener#componentHidden(ComponentEvent)
	 */
	public void componentHidden(ComponentEvent e) {
	}

	/**
	 * @see java.awt.event.ComponentListener#componentShown(ComponentEvent)
	 */
	public void componentShown(ComponentEvent e) {
	}
	/**
	 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
	 */
    public void actionPerformed(ActionEvent e) {
        // A Swing Timer repeats by default; stopping it first means start runs only once, because
        // a second Thread.start throws IllegalThreadStateException.
        timer.stop();
        thread.start();
    }
    public boolean onStop() {
    	timer.stop();
    	doit=false;
    	return true;
    }
}

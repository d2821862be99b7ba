/*
 * Builds an icon from a classpath resource, asking the class loader for a URL when it is a URL
 * class loader, or else reading and decoding the resource bytes. When the resource is missing or
 * cannot be read, a 16 by 16 white square with a black outline takes its place.
 */
package de.braretro.coto.CotoGps.Util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.ImageIcon;

public class ResImageIcon extends ImageIcon
{
    public ResImageIcon(String name)
    {
	Image img = null;
	ClassLoader cl = getClass().getClassLoader();
	// findResource searches only this loader's own URLs and does not ask its parent.
	if(cl instanceof URLClassLoader)
	{
	    URLClassLoader ucl = (URLClassLoader)cl;
	    URL url=ucl.findResource(name);
	    if(url==null) System.err.println("failed to find image: "+name);
	    else img=Toolkit.getDefaultToolkit().getImage(url);
	}
	else
	{
	    InputStream in=cl.getResourceAsStream(name);
	    if(in==null) System.err.println("failed to find image: "+name);
	    else
	    {
		try {
		    byte[] buf = in.readAllBytes();
		    in.close();
		    img=Toolkit.getDefaultToolkit().createImage(buf);
		}
		catch(IOException e)
		{
		    System.err.println("IOException: "+e);
		}
	    }
	}
	// Still null only after a missing resource or an IOException; image data that cannot be
	// decoded still gives a non-null image.
	if(img==null)
	{
	    BufferedImage bi=new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
	    Graphics g=bi.getGraphics();
	    g.setColor(Color.white);
	    g.fillRect(0,0, 16, 16);
	    g.setColor(Color.black);
	    g.drawRect(2, 2, 11, 11);
	    bi.flush();
	    img=bi;
	}
	setImage(img);
    }
}

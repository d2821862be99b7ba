package de.braretro.coto.CotoGps.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * User settings, kept in a properties file in the user's home directory: read on first use,
 * written by finish().
 */
public class Prefs
{
	/**
	 * The settings are loaded once, on first access; null means they have not been read yet.
	 */
	private static Properties props = null;

	private static File getFile()
	{
		return new File(System.getProperty("user.home"), ".gps-desktop.properties");
	}

	private static Properties get()
	{
		// A missing file gives empty settings rather than an error.
		if(props==null)
		{
			props=new Properties();
			File f=getFile();
			if(f.exists())
			{
				try
				{
					InputStream in=new FileInputStream(f);
					props.load(in);
					in.close();
				}
				catch(IOException e)
				{
					// A read error is only logged. The settings then stay empty or partly loaded,
					// and finish() will overwrite the file with them.
					System.err.println("Can't read settings: "+e);
				}
			}
		}
		return props;
	}

	/**
	 * @return the value, or null when the key is not set
	 */
	public static String getProperty(String key)
	{
		return get().getProperty(key);
	}

	public static void setProperty(String key, String value)
	{
		get().setProperty(key,value);
	}

	/**
	 * Writes the settings back to the file.
	 */
	public static void finish()
	{
		try
		{
			// get() loads the file first if nothing has been read, so earlier settings are written
			// back instead of lost.
			OutputStream out=new FileOutputStream(getFile());
			get().store(out,"settings");
			out.close();
		}
		catch(IOException e)
		{
			System.err.println("Can't write settings: "+e);
		}
	}
}

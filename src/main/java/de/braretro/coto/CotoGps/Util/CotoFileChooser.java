package de.braretro.coto.CotoGps.Util;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JFileChooser;

/**
 * Helper class for FileChooser widgets in Swing, in the same way, as it is used in CotoGps.
 *
 */
public class CotoFileChooser extends JFileChooser {

	private String key;

	private static String hotsyncdir=null;
	
	/** Used as key for storing actual directories by showSaveDialog in first parameter of constructor */
	public static final String SAVE="SAVE_";
	/** Used as key for storing actual directories by showOpenDialog in first parameter of constructor */
	public static final String LOAD="LOAD_";
	
	/**
	 * Constructor initializing CotoFileChooser according to user's last directory settings.
	 * By using this constructor and not {@link de.braretro.coto.CotoGps.Util.CotoFileChooser#CotoFileChooser(String,String)}, disabling {@see PalmFileFilter}.
	 * @param key	key for saving actual directory in ApplicationProperties
	 */
	public CotoFileChooser(String key) {
		this(key,null);
	}
	
	/**
	 * Constructor initializing CotoFileChooser according to user's last directory settings.
	 * @param key		key for saving actual directory in ApplicationProperties
	 * @param allowed	specifies {@see PalmFileFilter}, if <code>null</code>, filtering is disabled.
	 */
	public CotoFileChooser(String key,String allowed) {
		super();
		this.key=key;
		String dir=Prefs.getProperty(key);
		// The HotSync directory is only tried when there is no remembered directory and no filter
		// is given.
		if(dir==null && allowed==null) dir=tryHotsyncBackup();
		if(dir==null) dir=".";
		setCurrentDirectory(new File(dir));
		setFileFilter(new PalmFileFilter(allowed));
	}
	
	/** Overriding {@see JFileChooser#showOpenDialog()} for setting user settings
	 *  after successfully using the dialog.
	 */
	public int showOpenDialog(Component parent) {
		int ret=super.showOpenDialog(parent);
		if(ret==JFileChooser.APPROVE_OPTION) {
			// The chosen file's directory is remembered under this key so that the next dialog
			// opens there.
			String seldir=getSelectedFile().getAbsoluteFile().getParent();
			Prefs.setProperty(key,seldir);
		}
		return ret;
	}
	
	/** Overriding {@see JFileChooser#showSaveDialog()} for setting user settings
	 *  after successfully using the dialog.
	 */
	public int showSaveDialog(Component parent) {
		int ret=super.showSaveDialog(parent);
		if(ret==JFileChooser.APPROVE_OPTION) {
			String seldir=getSelectedFile().getAbsoluteFile().getParent();
			Prefs.setProperty(key,seldir);
		}
		return ret;
	}
	
	/**
	 * Returns the Default Directory where PalmOS data should be stored. Returns
	 * null if it cannot find the directory.
	 * 
	 * @return the BackupDirectory of the active User
	 */
	private String tryHotsyncBackup() {
		// A found directory is cached for all instances. A failed lookup is not cached, so it is
		// repeated every time.
		if(hotsyncdir!=null) return hotsyncdir;
		
		if(!System.getProperty("os.name").startsWith("Windows"))
			return null;
		String progfiles=readEnv("ProgramFiles");
		if(progfiles==null) return null;
		File palmdir=new File(progfiles);
		if(!palmdir.isDirectory()) return null;
		File av[]=palmdir.listFiles();
		for(int i=0;i<av.length;i++) {
			if(av[i].isDirectory() && av[i].getName().toLowerCase().indexOf("palm")!=-1) {
				File[] af=av[i].listFiles();
				for(int j=0;j<af.length;j++){
					if(af[j].getName().toLowerCase().equals("users.dat")) {
						String activeuser=handleUsersDat(af[j]);
						if(activeuser!=null) {
							String sep=System.getProperty("file.separator");
							return (hotsyncdir=av[i].getPath()+sep+activeuser+sep+"Backup");
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Read Environment variables from a JVM's Runtime environment.
	 * 
	 * @param name	(String) Environment variable name.
	 * @return 		(String) Entry of the specified variable as String.
	 */
	private String readEnv(String name) {
		Process p = null;
		Runtime r = Runtime.getRuntime();
		String os = System.getProperty("os.name").toLowerCase();
		try {
			// Environment variables are read by running the shell's "set" command. The Windows 9x
			// line uses command.com, and other Windows versions use cmd.exe.
			if (os.indexOf("windows 9") > -1) {
				p = r.exec("command.com /c set");
			} else {
				p = r.exec("cmd.exe /c set");
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(p
							.getInputStream()));
			String line;
			String key, val;
			int index;
			while ((line = br.readLine()) != null) {
				index = line.indexOf('=');
				// A line without '=' makes substring(0,-1) throw, and this is not caught here.
				key = line.substring(0, index);
				val = line.substring(index + 1);
				if (key.equals(name)) {
					return val;
				}
			}
		} catch (java.io.IOException e) {
		} finally {
			if (p != null)
				p.destroy();
		}
		return null;
	}
	
	private String handleUsersDat(File file) {
		String ret=null;
		
		try{
			DataInputStream in=new DataInputStream(new FileInputStream(file));
			byte[] b = new byte[4];
			// Reading four 2-byte values keeps only the last one. Its little-endian value plus 4
			// is the number of bytes skipped.
			in.readFully(b,0,2);
			in.readFully(b,0,2);
			in.readFully(b,0,2);
			in.readFully(b,0,2);
			in.skipBytes((short)((b[1]&0xFF)<<8|(b[0]&0xFF))+4);
			int i;
			
			// The next two fields are length-prefixed strings. The first is skipped and the second
			// is returned as the user name.
			i=in.readByte();
			b=new byte[i];
			in.readFully(b,0,i);

			int j=in.readByte();
			b=new byte[j];
			in.readFully(b,0,j);
			in.close();
			ret=new String(b,0,j);
		} catch(IOException e) {
			System.err.println("Exception in users.dat: "+e);
		}
		return ret;
	}
}

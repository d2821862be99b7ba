package de.braretro.coto.CotoGps.Util;

import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.ProgressMonitor;

/**
 * Fetch an URL with progress and status information and store it in the
 * given directory or in a temp file.
 * To check if the fetch was successful call "getLength()", which should
 * result in a value > 0, if not the transfer probably failed. The file can
 * be removed again with rmFile().
 * The main() provides an example that illustrates possible use.
 */
public class UrlFetcher
{
    URL url;
    String dest, message;
    ProgressMonitor pm;
    File fout;
    int len;

    /**
     * The only constructor.
     * @param url where to fetch it from
     * @param tmpdir directory to store the file in, or null for a temp file
     * @param msg message to use for the progress monitor
     */

    public UrlFetcher(URL url, String tmpdir, String msg)
    {
	this.url=url;
	this.dest=tmpdir;
	this.message=msg;

	fout=null;
	len=0;
    }

    /**
     * reads the URL and stores it in a file
     * @param parent parent for optional Progressdialog
     * @return true for success, false if cancelled
     */
    public boolean fetch(JFrame parent) throws IOException
    {
	boolean ret=true;

	// The indeterminate dialog covers the wait while the connection is opened and the headers are
	// read.
	FetchDialog cfd = new FetchDialog(parent);
	cfd.setVisible(true);
	URLConnection con = url.openConnection();
	// Taken from the header before any data arrives; it is -1 when the server gives no length, and
	// it also sets the maximum of the progress monitor. After the copy it holds the bytes read.
	len = con.getContentLength();
	// Disposed, not only hidden, so that a program with no other window can end.
	cfd.dispose();
	pm = new ProgressMonitor(parent, message, "Fetching...", 0, len);
	InputStream in = con.getInputStream();
	BufferedInputStream bi = new BufferedInputStream(in);
	if(dest == null)
	{
	    fout = File.createTempFile("UrlFetcher", ".bin");
	}
	else
	{
	    String file = url.getFile();
	    // The last path segment keeps its leading slash, so dest + file forms a path inside dest.
	    file = file.substring(file.lastIndexOf('/'));
	    fout = new File(dest+file);
	}
	FileOutputStream fo = new FileOutputStream(fout);

	byte[] buf = new byte[1024];
	int i=0, a=0;
	while((a = bi.read(buf)) != -1)
	{
            // Cancel is checked before each write, so at most the chunk already written stays in
            // the file, and rmFile() then deletes it.
            if(pm.isCanceled())
	    {
		ret=false;
		break;
	    }
            fo.write(buf, 0, a);
	    // Running byte total drives the progress bar; len takes it once the copy is done.
	    i += a;
            pm.setProgress(i);
        }
        fo.close();
        bi.close();
	// the bytes in the file, also when the server gave no length
	len=i;
	if(!ret) rmFile();

	return ret;
    }

    /**
     * Returns the bytecount of the file. If 0 any problem occured while
     * reading the file or the fetch was cancelled.
     * @return the number of bytes inside the file
     */
    public int getLength()
    {
	return len;
    }

    /**
     * @return File pointing to the file used or null
     */
    public File getFile()
    {
	return fout;
    }

    /**
     * Removes the fetched file, e.g. after cancelling.
     */
    public void rmFile()
    {
	// Also resets len to 0, so getLength() reports failure after a cancel.
	if(fout != null) fout.delete();
	fout=null;
	len=0;
    }

    public static void main(String l[])
    {
	try
	{
	    // Arguments are the URL, the target directory and the progress message.
	    URL url = new URL(l[0]);
	    UrlFetcher uf = new UrlFetcher(url, l[1], l[2]);
	    if(uf.fetch(null))
		System.out.println("Done fetching.");
	    else
		System.out.println("Canceled.");
        }
        catch(IOException e)
        {
            System.err.println("Failed to fetch URL: "+e);
        }
    }

    class FetchDialog extends JDialog
    {
	public FetchDialog(JFrame parent)
	{
	    super(parent, "Checking...");

	    JPanel p = new JPanel();
	    p.setLayout(new BorderLayout());

	    JLabel j = new JLabel("Checking URL...");

	    p.add(j, BorderLayout.NORTH);

	    JProgressBar pb = new JProgressBar(JProgressBar.HORIZONTAL);

	    pb.setIndeterminate(true);

	    p.add(pb, BorderLayout.SOUTH);

	    getContentPane().add(p);

	    pack();

	    // center over the parent, if there is one
	    if(parent != null)
	    {
		int dw = getWidth();
		int dh = getHeight();

		int pw = parent.getWidth();
		int ph = parent.getHeight();

		int pox = parent.getX();
		int poy = parent.getY();

		// Centres the dialog on the parent by offsetting the parent's origin by half the size
		// difference.
		setLocation((pw-dw)/2+pox, (ph-dh)/2+poy);
	    }
	}
    }
}

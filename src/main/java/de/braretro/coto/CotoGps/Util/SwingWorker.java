package de.braretro.coto.CotoGps.Util;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a new thread, then finished() on the event dispatch thread.
 */
public abstract class SwingWorker
{
	public abstract Object construct();

	public void finished()
	{
	}

	public void start()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// The return value of construct() is dropped. If construct() throws, the thread
				// ends and finished() is never called.
				construct();
				// finished() is queued only after construct() has returned.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						finished();
					}
				});
			}
		}).start();
	}
}

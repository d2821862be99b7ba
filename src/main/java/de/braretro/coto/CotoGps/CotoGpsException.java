package de.braretro.coto.CotoGps;

/**
 * Checked exception for all errors while reading, writing, importing or exporting GPS data; its
 * message is shown to the user in an error dialog.
 */
public class CotoGpsException extends Exception
{
	public CotoGpsException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace is not lost.
	 */
	public CotoGpsException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

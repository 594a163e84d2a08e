/*
 * Checked exception that stores its text in the exception field, defaulting to "Server Locked"
 * with no argument.
 */
package it.ixdevex.timphonebook.exception;

public class ServerLockedException extends Exception
{
	private static final long serialVersionUID = 2038925898895234426L;
	String exception = null;
	
	public ServerLockedException()
	{
		exception = "Server Locked";
	}

	public ServerLockedException(String s)
	{
		super(s);
		exception = s;
	}

	
}

/*
 * TIMCloudException subtype that keeps its text in the exception field; the no-argument
 * constructor sets "Session Expired" there instead.
 */
package it.ixdevex.timphonebook.exception;

import it.ixdevex.timcloud.exceptions.TIMCloudException;

public class SessionExpiredException extends TIMCloudException
{
	private static final long serialVersionUID = 2010051287222858842L;
	String exception = null;
	
	public SessionExpiredException()
	{
		exception = "Session Expired";
	}

	public SessionExpiredException(String s)
	{
		super(s);
		exception = s;
	}

	
}

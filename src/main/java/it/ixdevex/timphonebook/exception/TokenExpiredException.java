/*
 * Checked exception that records its text in the exception field, with "Token expired" as the
 * no-argument default.
 */
package it.ixdevex.timphonebook.exception;

public class TokenExpiredException extends Exception
{
	private static final long serialVersionUID = 8126191974119734021L;
	String exception = null;	
	
	public TokenExpiredException()
	{
		exception = "Token expired";
	}

	public TokenExpiredException(String s)
	{
		super(s);
		exception = s;
	}	
	
	
}

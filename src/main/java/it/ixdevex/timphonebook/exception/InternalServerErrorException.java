/*
 * Checked exception whose exception field keeps the given text, or "Internal Server Error" when
 * built without one.
 */
package it.ixdevex.timphonebook.exception;

public class InternalServerErrorException extends Exception
{
	private static final long serialVersionUID = 2010051287222858842L;
	String exception = null;
	
	public InternalServerErrorException()
	{
		exception = "Internal Server Error";
	}

	public InternalServerErrorException(String s)
	{
		super(s);
		exception = s;
	}

	
}

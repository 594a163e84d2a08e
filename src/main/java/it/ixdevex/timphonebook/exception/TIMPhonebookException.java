/*
 * Checked exception for the phonebook code whose four constructors pass message and cause straight
 * to Exception, adding no state of their own.
 */
package it.ixdevex.timphonebook.exception;

public class TIMPhonebookException extends Exception 
{
    public TIMPhonebookException() 
    {
    }

    public TIMPhonebookException(String detailMessage)
    {
        super(detailMessage);
    }
    
    public TIMPhonebookException(Throwable throwable)
    {
        super(throwable);
    }
    
    public TIMPhonebookException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }    
}

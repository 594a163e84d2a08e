package it.ixdevex.timcloud.gallery.actionmanagement.exception;

/**
 * Eccezione lanciata qualora si tenti di lanciare piu' di un'operazione contemporaneamente
 */
public class NoTwoOrMoreActionsExceptions  extends Exception {

	private static final long serialVersionUID = 1L;
	
	private static final String ERRORE ="Non puoi lanciare piu' di un'operazione contemporaneamente";

    /**
     * Both constructors use the same fixed message. A cause, when given, is only chained.
     */
    public NoTwoOrMoreActionsExceptions() {
    	super(ERRORE);
       
    }
 
    public NoTwoOrMoreActionsExceptions(Throwable thr) {
        super(ERRORE, thr);
    }

}

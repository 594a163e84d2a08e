package it.ixdevex.timcloud.authentication;

import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;

/**
 * Contract for login, logout and token access. Calls that reach the service declare
 * AuthenticationException, and the outcome also arrives through the listener. The two
 * userAuthentication overloads differ only by parameter count. Passing one string plus a listener
 * selects the Facebook token login, not the user name and password login.
 */
public interface IAuthenticationManager {
    
    /**
     * Lifecycle states of the manager. Each login kind, standard or mobile number, has its own
     * authenticated, not authenticated and in-progress states. Each kind also has a FIRST_
     * in-progress variant.
     */
    public static enum AuthenticationManagerState{
        CREATED,
        INITIALIZING,
        /**
         * This state carries no login kind, unlike the STANDARD_ and MOBILE_NUM_ states.
         */
        NOT_AUTHENTICATED,
        FIRST_STANDARD_LOGIN_IN_PROG,
        STANDARD_AUTHENTICATED,
        STANDARD_NOT_AUTHENTICATED,
        STANDARD_LOGIN_IN_PROG,
        FIRST_MOBILE_NUM_LOGIN_IN_PROG,
        MOBILE_NUM_AUTHENTICATED,
        MOBILE_NUM_NOT_AUTHENTICATED,
        MOBILE_NUM_LOGIN_IN_PROG;
    }
    
    /**
     * Questo metodo effettua il logout sulla base del tipo di login precedente
     */
    public void logOut();
    
    /**
     * Questo metodo effettua il logout senza effettuare le logoutAll sui vari modelli
     */
    public void lightLogOut();
    
    /**
     * Questo metodo ritorna il token di autorizzazione corrente a TIMCloud
     * @throws AuthenticationException 
     */
    public TokenInfo getToken() throws AuthenticationException;
    
    /**
     * Questo metodo ritorna il token di autorizzazione corrente a TIMCloud<br/>
     * Se il valore di forceRefresh, il sistema viene aggiornato a prescindere<br/>
     * @param listener Se si sta a valle di una refresh si può passare la stessa listener 
     *  in modo da continuare la catena di operazione. Può essere null
     * @param forceRefresh Se è true il token viene comunque aggiornato
     * @throws AuthenticationException 
     */
    public TokenInfo getToken(AuthenticationListener listener, boolean forceRefresh) throws AuthenticationException;
    
    /**
     * Questo metodo ritorna il token di autorizzazione corrente a TIMCloud<br/>
     * Se il valore di forceRefresh, il sistema viene aggiornato a prescindere<br/>
     * @param oldMobileNumber, se è stato fatto un refresh e la numberAuthenticatio non è andata a buon fine
     * si può tentare la standardAuthentication con il vecchio numero telefonico
     * @param listener Se si sta a valle di una refresh si può passare la stessa listener 
     *  in modo da continuare la catena di operazione. Può essere null
     * @param forceRefresh Se è true il token viene comunque aggiornato
     * @throws AuthenticationException 
     */
    public TokenInfo refresh(String oldMobileNumber, AuthenticationListener listener, boolean forceRefresh) throws AuthenticationException;
    
    /**
     * Questo metodo effettua il refresh del token di autorizzazione a TIMCloud
     * @throws AuthenticationException
     */
    public void refresh() throws AuthenticationException;
    
    /**
     * Questo metodo effettua l'autenticazione (login) dell'utente;
     * <li>nel caso di autenticazione fallita il messaggio di eccezione contiene il messaggio di errore del servizio</li><br/>
     * @param listener listener che riceve il risultato
     * @throws AuthenticationException nel caso di errori di autenticazione e/o rete
     */
    public void mobileNumberAuthentication(AuthenticationListener listener) throws AuthenticationException;

    
    /**
     * Questo metodo effettua l'autenticazione (login) con credenziali TIM;<br/>
     * <li>nel caso di autenticazione fallita il messaggio di eccezione contiene il messaggio di errore del servizio</li><br/>
     * <li>il parametro <i>userName</i> può essere un numero di telefono o un indirizzo mail</li>
     * @param userName user name
     * @param password password
     * @param listener listener che riceve il risultato
     * @throws AuthenticationException nel caso di errori di autenticazione e/o rete
     */
    public void userAuthentication(String userName, String password, boolean rememberMe, AuthenticationListener listener) throws AuthenticationException;

    /**
     * Questo metodo effettua l'autenticazione (login) con token Facebook;<br/>
     * <li>nel caso di autenticazione fallita il messaggio di eccezione contiene il messaggio di errore del servizio</li><br/>
     * @param FACEBOOKToken token
     * @param listener listener che riceve il risultato
     * @throws AuthenticationException nel caso di errori di autenticazione e/o rete
     */
    public void userAuthentication(String FACEBOOKToken, AuthenticationListener listener) throws AuthenticationException;
    
}

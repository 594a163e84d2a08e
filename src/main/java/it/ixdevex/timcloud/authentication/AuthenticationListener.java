/*
 * Callback through which the authentication methods report an AthenticationResult.
 */
package it.ixdevex.timcloud.authentication;

import it.ixdevex.timcloud.authentication.model.AthenticationResult;

public interface AuthenticationListener {
    public void onAuthenticationResult(AthenticationResult result);   
}

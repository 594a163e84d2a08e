package it.ixdevex.timcloud.authentication.service;

import it.ixdevex.timcloud.authentication.model.AthenticationResult;

/**
 * Autenticazione di AuthenticationService, used by AuthenticationProxy.
 */
interface IAuthenticationService {
	AthenticationResult getCurrentTokenInfo();
	AthenticationResult regenerateToken(String oldToken);
	AthenticationResult userAuthentication(String user, String password, boolean isDCA);
	AthenticationResult userAuthenticationTimPersonal(String url);
	AthenticationResult mobileNumberAuthentication();
	void logout();
	void lightLogout();
}

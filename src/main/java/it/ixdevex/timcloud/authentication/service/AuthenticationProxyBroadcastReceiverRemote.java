/*
 * Inherits all receiving and forwarding behavior from AuthenticationProxyBroadcastReceiver and
 * adds nothing.
 */
package it.ixdevex.timcloud.authentication.service;

public class AuthenticationProxyBroadcastReceiverRemote extends AuthenticationProxyBroadcastReceiver {

}

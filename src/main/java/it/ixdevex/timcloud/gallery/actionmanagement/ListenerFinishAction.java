/*
 * Callback taking an action together with the Result it finished with.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;


public interface ListenerFinishAction {

	public void onFinishAction(Action action, Result res);
	
}

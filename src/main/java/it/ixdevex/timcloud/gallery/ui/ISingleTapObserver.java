/*
 * Package-private interface declaring one no-argument method, singleTap, for implementers.
 */
package it.ixdevex.timcloud.gallery.ui;

interface ISingleTapObserver {
	
    public void singleTap();
}

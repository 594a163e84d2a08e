/*
 * Keeps at most one loading dialog open for subclasses: showLoading closes any visible one before
 * opening a new one, and dismissLoading closes it and drops the reference. Exceptions from either
 * are printed, not thrown.
 */
package it.ixdevex.timcloud;

import android.app.ProgressDialog;

import it.ixdevex.timcloud.util.Utils;

public class ExtendedActivity extends ManagedActivity {
	
	ProgressDialog loadingDialog;

	public void showLoading() {
		try {
			if (loadingDialog!=null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = ProgressDialog.show(ExtendedActivity.this, "" ,this.getString(R.string.albumlistactivity_loading));
			Utils.log("#Social network dialog shown");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dismissLoading() {
		try {
			if (loadingDialog!=null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog=null;
			Utils.log("#Social network dialog dismiss");
		} catch (Exception e) {
			e.printStackTrace();
		}		  
	}
	
}

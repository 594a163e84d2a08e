/*
 * Gives action-bar subclasses one shared loading dialog: showLoading replaces any visible one,
 * dismissLoading closes it and clears the reference. Exceptions are printed, not thrown.
 */
package it.ixdevex.timcloud;

import android.app.ProgressDialog;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.util.Utils;

public class ExtendedActivityWithBar extends ActionBarActivity {
	
	ProgressDialog loadingDialog;

	public void showLoading() {
		try {
			if (loadingDialog!=null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = ProgressDialog.show(ExtendedActivityWithBar.this, "" ,this.getString(R.string.albumlistactivity_loading));
			// Cancelable, so the back key can close it; dismissLoading then finds it not showing
			// and only clears the reference.
			loadingDialog.setCancelable(true);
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

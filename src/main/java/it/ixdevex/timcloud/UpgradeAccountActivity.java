package it.ixdevex.timcloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.task.ModifyProfileTask;
import it.ixdevex.timcloud.task.UpdateStorageQuotaTask;
import it.ixdevex.timcloud.task.UpgradeProfileTask;
import it.ixdevex.timcloud.util.ResultManagement;

/**
 * Offerta di spazio (extra id_offerta; senza, da UploadActivity, il passaggio a Premium) e il suo
 * acquisto. L'acquisto vale solo se il server lo conferma: allora lo spazio si rilegge dal server
 * e il risultato e' RESULT_OK, altrimenti resta RESULT_CANCELED.
 */
public class UpgradeAccountActivity extends ActionBarActivity {

	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_account);
		final String idOfferta = getIntent().getStringExtra("id_offerta");
		StringBuilder titolo = new StringBuilder(), descrizione = new StringBuilder(), pagina = new StringBuilder(), immagine = new StringBuilder();
		ResultManagement.loadOfferDescPage(this, idOfferta == null ? ResultManagement.ID_OFFERTA_10GB : idOfferta,
				titolo, descrizione, pagina, immagine);
		getActionBarHelper().setTitle(titolo.toString());
		((TextView) findViewById(R.id.upgrade_descr)).setText(descrizione);
		if (immagine.length() > 0)
			((ImageView) findViewById(R.id.upgrade_image)).setImageResource(Integer.parseInt(immagine.toString()));
		final String page = pagina.toString();
		findViewById(R.id.upgrade_details).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(UpgradeAccountActivity.this, ViewAssetDocument.class);
				i.putExtra("type", "premium");
				i.putExtra("disc_to_load", page);
				startActivity(i);
			}
		});
		findViewById(R.id.upgrade_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.upgrade_buy).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				upgrade(idOfferta);
			}
		});
	}

	private void upgrade(String idOfferta) {
		pd = ProgressDialog.show(this, "", getString(R.string.operation_loading), true);
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					// il server ha attivato l'offerta: lo spazio nuovo si legge da lui
					new UpdateStorageQuotaTask(new Handler() {
						public void handleMessage(Message m) {
							pd.dismiss();
							setResult(RESULT_OK);
							finish();
						}
					}, getApplicationContext()).execute();
				} else {
					pd.dismiss();
					new AlertDialog.Builder(UpgradeAccountActivity.this).setTitle(R.string.errore_titolo_dialog)
							.setMessage(msg.obj != null ? msg.obj.toString() : getString(R.string.generic_action_error))
							.setPositiveButton(R.string.errore_ok_dialog, null).show();
				}
			}
		};
		if (idOfferta != null)
			new ModifyProfileTask(handler, getApplicationContext(), idOfferta).execute();
		else
			new UpgradeProfileTask(handler, getApplicationContext()).execute();
	}
}

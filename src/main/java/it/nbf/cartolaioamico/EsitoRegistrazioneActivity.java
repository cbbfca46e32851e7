/*
 * Shows the registration outcome using the texts (T02, T10 to T12) and colours passed as extras,
 * and goes to the login screen on OK or back.
 */
package it.nbf.cartolaioamico;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/*
 * EsitoRegistrazioneActivity
 *
 * Outcome of the registration, with the texts and colours of the signup form.
 */
public class EsitoRegistrazioneActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.esitoregistrazione_layout);
		Intent in = getIntent();
		TextView titleText = (TextView) findViewById(R.id.esito_txtTitle);
		titleText.setText(in.getStringExtra("T02"));
		((TextView) findViewById(R.id.esito_txtTitoloEsito)).setText(in.getStringExtra("T10"));
		((TextView) findViewById(R.id.esito_txtTestoEsito)).setText(in.getStringExtra("T11"));
		((TextView) findViewById(R.id.esito_txtNota)).setText(in.getStringExtra("T12"));
		Button okButton = (Button) findViewById(R.id.esito_btnOk);
		// All colours are set inside one try, so the first missing or malformed extra stops the
		// rest. A null extra becomes the text "null" after the prefix, which parseColor rejects,
		// and the remaining views keep their layout colours.
		try {
			findViewById(R.id.esito_mainLayout).setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + in.getStringExtra("C01")));
			titleText.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + in.getStringExtra("C02")));
			titleText.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + in.getStringExtra("FC02")));
			((TextView) findViewById(R.id.esito_txtTitoloEsito)).setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + in.getStringExtra("FC10")));
			((TextView) findViewById(R.id.esito_txtTestoEsito)).setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + in.getStringExtra("FC11")));
			((TextView) findViewById(R.id.esito_txtNota)).setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + in.getStringExtra("FC12")));
			okButton.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + in.getStringExtra("FC01")));
		} catch (Exception ignored) {
		}
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Finishing before starting LoginActivity keeps this screen out of the back stack.
		finish();
		startActivity(new Intent(this, LoginActivity.class));
	}
}

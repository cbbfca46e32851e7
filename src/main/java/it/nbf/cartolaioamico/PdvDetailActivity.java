/*
 * Read-only detail of a point of sale, built entirely from intent extras and coloured from
 * preferences. Back reopens PdvActivity only when PREVACT is "P", copying the list's extras so it
 * rebuilds with the same tab and search text; otherwise the screen just finishes.
 */
package it.nbf.cartolaioamico;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * PdvDetailActivity
 *
 * Details of the point of sale chosen in PdvActivity. Back rebuilds the list with the same
 * tab and search text.
 */
public class PdvDetailActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdvdetail_layout);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Intent in = getIntent();
		TextView titleText = (TextView) findViewById(R.id.pdvdetail_txtTitle);
		// The title uses PARAM01 when present and the resource title otherwise.
		titleText.setText(in.getStringExtra("PARAM01") != null ? in.getStringExtra("PARAM01") : getString(R.string.title_pdvdett));
		setLayoutAndTextColors((LinearLayout) findViewById(R.id.pdvdetail_Header), titleText, prefs.getString("pref_c01", getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getString(R.string.lbl_fc01)));
		setLayoutColor((LinearLayout) findViewById(R.id.pdvdetail_Layout), prefs.getString("pref_c02", getString(R.string.lbl_c02)));
		((TextView) findViewById(R.id.pdvdetail_txtRagSoc)).setText(in.getStringExtra("RAGSOC"));
		((TextView) findViewById(R.id.pdvdetail_txtIndirizzo)).setText(in.getStringExtra("INDIRIZZO") + "\n" + in.getStringExtra("CAP") + " " + in.getStringExtra("CITTA") + " (" + in.getStringExtra("PROV") + ")");
		((TextView) findViewById(R.id.pdvdetail_txtTel)).setText(in.getStringExtra("TEL"));
		((TextView) findViewById(R.id.pdvdetail_txtEmail)).setText(in.getStringExtra("EMAIL"));
		((TextView) findViewById(R.id.pdvdetail_txtDescrAgg)).setText(in.getStringExtra("DESCRAGG"));
		Button backButton = (Button) findViewById(R.id.pdvdetail_btnBack);
		setButtonColors(backButton, prefs.getString("pref_c01", getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getString(R.string.lbl_fc01)));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		if ("P".equals(getIntent().getStringExtra("PREVACT"))) {
			Intent intent = new Intent(this, PdvActivity.class);
			// Only keys that are present get copied, so PdvActivity sees a missing extra as
			// missing rather than as a null value.
			for (String key : new String[]{"TITOLO", "PARAM01", "PARAM02", "PARAM03", "PARAM04", "PARAM05", "PARAM06", "LASTSEARCHEDTXT"}) {
				if (getIntent().hasExtra(key)) {
					intent.putExtra(key, getIntent().getStringExtra(key));
				}
			}
			// LASTSEARCHEDTAB is always set and defaults to tab 0.
			intent.putExtra("LASTSEARCHEDTAB", getIntent().getIntExtra("LASTSEARCHEDTAB", 0));
			startActivity(intent);
		}
		// Finishes in both cases; when PREVACT is not "P", the screen below in the back stack
		// shows again.
		finish();
	}
}

/*
 * Form for adding a card, with the kind taken from the TIPOCARDADD extra. "02" shows the code
 * field and requires a non-blank code; any other value asks the host for a virtual card. Confirm
 * sends CARDADD with v01 set to the kind and v02 set to the trimmed code, and the reply comes back
 * through handleDocument. A clean reply goes back to CardActivity, while any error is shown as a
 * message and the form stays open.
 */
package it.nbf.cartolaioamico;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.applibrary.AppUtils;
import it.nbf.applibrary.CardBalanceResponse;
import it.nbf.applibrary.RequestParam;
import it.nbf.applibrary.SignupTask;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/*
 * CardAddActivity
 *
 * Asks the host for a new virtual card (TIPOCARDADD 01) or adds a physical card by its
 * code (TIPOCARDADD 02), then goes back to the card screen.
 */
public class CardAddActivity extends BaseActivity {

	private EditText codeField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cardadd_layout);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String type = getIntent().getStringExtra("TIPOCARDADD");
		TextView titleText = (TextView) findViewById(R.id.cardadd_txtTitle);
		codeField = (EditText) findViewById(R.id.cardadd_txtCodice);
		Button confirmButton = (Button) findViewById(R.id.cardadd_btnConferma);
		setLayoutAndTextColors((LinearLayout) findViewById(R.id.cardadd_Header), titleText, prefs.getString("pref_c01", getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getString(R.string.lbl_fc01)));
		setLayoutColor((LinearLayout) findViewById(R.id.cardadd_Layout), prefs.getString("pref_c02", getString(R.string.lbl_c02)));
		setButtonColors(confirmButton, prefs.getString("pref_c01", getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getString(R.string.lbl_fc01)));
		if ("02".equals(type)) {
			// The title prefers the text stored in preferences and falls back to the resource
			// string when it is empty.
			titleText.setText(!prefs.getString("pref_clientecardphysaddmessaggio01", "").equals("") ? prefs.getString("pref_clientecardphysaddmessaggio01", "") : getString(R.string.lbl_aggiungicardfisica));
			codeField.setVisibility(View.VISIBLE);
		} else {
			titleText.setText(!prefs.getString("pref_clientecardvirtaddmessaggio01", "").equals("") ? prefs.getString("pref_clientecardvirtaddmessaggio01", "") : getString(R.string.lbl_richiedicardvirtuale));
		}
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Only the physical kind requires a code.
				if ("02".equals(type) && codeField.getText().toString().trim().equals("")) {
					AppUtils.showMessage(CardAddActivity.this, getString(R.string.lbl_codicenonvalido));
					return;
				}
				List<RequestParam> p = new ArrayList<>();
				p.add(new RequestParam("v01", type));
				// For a virtual card the field is hidden, so its text, normally "", is still sent
				// as v02.
				p.add(new RequestParam("v02", codeField.getText().toString().trim()));
				// The three-argument SignupTask shows no progress dialog and delivers the reply to
				// handleDocument.
				currentTask = new SignupTask(CardAddActivity.this, "CARDADD", p).execute();
			}
		});
	}

	@Override
	public void handleDocument(Boolean result, Document outdoc, String method, String error) {
		// A false result means the call or the parsing failed, and error holds the generic text.
		if (!result) {
			AppUtils.showMessage(this, error);
			return;
		}
		CardBalanceResponse response = new CardBalanceResponse(outdoc, this);
		// A host error wins over an application message; the reply counts as a success only when
		// both are empty.
		if (!response.getErrorMessage().equals("")) {
			AppUtils.showMessage(this, response.getErrorMessage());
		} else if (!response.getMessage().equals("")) {
			AppUtils.showMessage(this, response.getMessage());
		} else {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always reopens CardActivity and passes TITOLO and PARAM04 along, instead of
		// returning to whatever screen came before.
		Intent intent = new Intent(this, CardActivity.class);
		intent.putExtra("TITOLO", getIntent().getStringExtra("TITOLO"));
		intent.putExtra("PARAM04", getIntent().getStringExtra("PARAM04"));
		finish();
		startActivity(intent);
	}
}

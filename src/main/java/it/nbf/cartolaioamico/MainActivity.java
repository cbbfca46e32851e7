/*
 * Start screen with no layout that chains two host calls: APPCONFIG on create, then LOGIN when the
 * configuration reply has no host error. handleDocument tells the two apart by the method code.
 * Every failure opens LoginActivity with the text in ERRDESCR; only a clean LOGIN reply opens
 * CardActivity.
 */
package it.nbf.cartolaioamico;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import it.nbf.applibrary.AppConfigResponse;
import it.nbf.applibrary.CardBalanceResponse;
import it.nbf.applibrary.RequestParam;
import it.nbf.applibrary.SignupTask;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/*
 * MainActivity
 *
 * Start: reads the app configuration from the host, then logs in with the stored
 * credentials (or the QR / Facebook code it was given) and opens the card screen.
 */
public class MainActivity extends BaseActivity {

	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		currentTask = new SignupTask(this, "APPCONFIG").execute();
	}

	@Override
	public void handleDocument(Boolean result, Document outdoc, String method, String error) {
		try {
			// A false result from either call opens the login screen with the generic error.
			if (!result) {
				openLogin(error);
			} else if (method.equals("APPCONFIG")) {
				AppConfigResponse config = new AppConfigResponse(outdoc, this);
				// Only a host-level error stops here; an application message in the configuration
				// reply still goes on to login.
				if (!config.getErrorMessage().equals("")) {
					openLogin(config.getErrorMessage());
				} else {
					login();
				}
			} else if (method.equals("LOGIN")) {
				CardBalanceResponse balance = new CardBalanceResponse(outdoc, this);
				if (!balance.getErrorMessage().equals("")) {
					openLogin(balance.getErrorMessage());
				} else if (!balance.getMessage().equals("")) {
					openLogin(balance.getMessage());
				} else {
					finish();
					startActivity(new Intent(this, CardActivity.class));
				}
			}
		} catch (Exception ex) {
			openLogin(getString(R.string.lbl_erroreope));
		}
	}

	// LOGIN with the code received from the login screen, else with the stored credentials
	private void login() {
		List<RequestParam> p = new ArrayList<>();
		String login = prefs.getString("pref_login", "");
		String password = prefs.getString("pref_password", prefs.getString("pref_pwd", ""));
		// A code passed in by the login screens takes priority over stored credentials. It goes as
		// v01 with an empty v02, and the login kind, such as "02", as v03.
		if (getIntent().hasExtra("TIPOLOGIN")) {
			p.add(new RequestParam("v01", getIntent().getStringExtra("V01")));
			p.add(new RequestParam("v02", ""));
			p.add(new RequestParam("v03", getIntent().getStringExtra("TIPOLOGIN")));
		} else if (!login.equals("") && !password.equals("")) {
			p.add(new RequestParam("v01", login));
			p.add(new RequestParam("v02", password));
			p.add(new RequestParam("v03", "01"));
		} else {
			// With nothing to log in with, the login screen opens with no message.
			openLogin("");
			return;
		}
		currentTask = new SignupTask(this, "LOGIN", p).execute();
	}

	private void openLogin(String message) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("ERRDESCR", message);
		finish();
		startActivity(intent);
	}
}

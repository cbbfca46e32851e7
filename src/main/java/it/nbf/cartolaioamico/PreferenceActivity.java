/*
 * Settings screen whose preferences all come from the preferences XML resource, added after the
 * superclass has been set up.
 */
package it.nbf.cartolaioamico;

import android.os.Bundle;

/*
 * PreferenceActivity
 *
 * Settings screen: login and password.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

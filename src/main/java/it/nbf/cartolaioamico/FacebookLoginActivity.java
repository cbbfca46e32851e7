/*
 * Screen with no layout that runs Facebook login and forwards the activity result to the SDK
 * callback. On success it opens MainActivity with TIPOLOGIN "02" and the Facebook user id as V01,
 * which MainActivity sends as its LOGIN call. Cancel and error both lead back to LoginActivity.
 */
package it.nbf.cartolaioamico;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/*
 * FacebookLoginActivity
 *
 * Signs in with Facebook and logs in with the Facebook id (TIPOLOGIN 02).
 */
public class FacebookLoginActivity extends BaseActivity {

	private CallbackManager callbackManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callbackManager = CallbackManager.Factory.create();
		// Logging out first clears any cached session, so the user signs in again each time.
		LoginManager.getInstance().logOut();
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			public void onSuccess(LoginResult loginResult) {
				Intent intent = new Intent(FacebookLoginActivity.this, MainActivity.class);
				intent.putExtra("TIPOLOGIN", "02");
				// Email permission is requested, but only the user id is passed on.
				intent.putExtra("V01", loginResult.getAccessToken().getUserId());
				finish();
				startActivity(intent);
			}

			public void onCancel() {
				onBackPressed();
			}

			public void onError(FacebookException exception) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the SDK never receives the login result, so none of the
		// callbacks would run.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		finish();
		startActivity(new Intent(this, LoginActivity.class));
	}
}

/*
 * Builds the login screen at runtime from a stored list of configured elements, placing them by
 * each element's order number and picking a row type from its type code: a user and password form,
 * a Facebook entry, QR login rows, registration by service, by QR scan or by URL. Before any
 * layout is inflated, onCreate settles the app language from preferences or the device locale. The
 * QR rows fill shared scan fields (sectionCode, scanFormats, cardType, digitMode, loginType,
 * serviceId) and then call startScanner, which asks for camera permission if needed and opens the
 * scan screen for a result. onActivityResult reads those same fields to check the returned code
 * and open the main or registration screen, so they must be set before a scan starts; resetFields
 * clears them. Errors go to the shared errorView label, and password recovery replies come back
 * through handleDocument.
 */
package it.nbf.cartolaioamico;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import it.nbf.applibrary.AppConfigResponse;
import it.nbf.applibrary.AppUtils;
import it.nbf.applibrary.CatalogItem;
import it.nbf.applibrary.HostResponse;
import it.nbf.applibrary.GraphicUtility;
import it.nbf.applibrary.KeyValuePair;
import it.nbf.applibrary.RequestParam;
import it.nbf.applibrary.SignupTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

import pub.devrel.easypermissions.EasyPermissions;

/*
 * LoginActivity
 * 
 * Login form built from the configured list of elements: authentication by
 * user ID and password, by Facebook account or by QR code, and registration
 * of a new user by service, by QR code or by URL.
 */
public class LoginActivity extends BaseActivity implements EasyPermissions.RationaleCallbacks {

	/**
	 * Runs in a fixed order: language first, then layout, header buttons, error text, background,
	 * and finally the configured rows.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the six scan strings to "" so the equals and parseInt calls on them elsewhere do
		// not meet null before any row has been clicked.
		resetFields();
		prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);

		SharedPreferences.Editor editor1 = prefs.edit();

		// Only runs when no language has been stored yet. The default is "IT", and every code in
		// the list is tested in turn, so the last code that matches wins. Example: a device locale
		// of en_US with "EN" in the codes stores "EN".
		if (prefs.getString("pref_lang","").equals("")) {
			String langc = "IT";
			for (int i=0 ; i<LanguageConstants.LanguageValues.languageCodes.length ; i++) {
				// Both sides are compared in upper case: first the JVM default language, then the
				// first two characters of the system configuration locale.
				if (Locale.getDefault().getLanguage().toUpperCase().equals(LanguageConstants.LanguageValues.languageCodes[i]))
					langc = Locale.getDefault().getLanguage().toUpperCase();
				else if (Resources.getSystem().getConfiguration().locale.toString().toUpperCase().substring(0, 2)
						.equals(LanguageConstants.LanguageValues.languageCodes[i]))
					langc = Resources.getSystem().getConfiguration().locale.toString().toUpperCase()
							.substring(0, 2);
			}
			// apply writes to disk in the background, but the in-memory preferences already hold
			// the value, so the read just below sees it.
			editor1.putString("pref_lang", langc);
			editor1.apply();
		}
		// Locale lower-cases the language code, so a stored "EN" gives the same locale as "en".
		Locale locale = new Locale(prefs.getString("pref_lang",""));
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Applied before setContentView so the inflated layout and every getString call use the
		// chosen language.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.login_layout);
		prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
		
		// errorView and container are used by almost every later method, so they must be looked up
		// before the rows are built.
		errorView = (TextView) findViewById(R.id.login_txtErrors);
		container = (LinearLayout) findViewById(R.id.login_llScroll);
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.login_mainLayout);

		setupHelpButton();

		setupLanguageButton();

		try {
			// parseColor throws on an empty or malformed value; the catch then leaves the layout's
			// own text colour.
			errorView.setTextColor(Color.parseColor(AppUtils.getColorFromPref(LoginActivity.this,"pref_fc05")));
		} catch (Exception ex) {
		}

		try {
			// ERRDESCR is optional. When it is missing, getStringExtra returns null, equals
			// throws, and the catch hides the label.
			if (getIntent().getStringExtra("ERRDESCR").equals("")) {
				errorView.setVisibility(View.INVISIBLE);
			} else {
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(getIntent().getStringExtra("ERRDESCR"));
			}
		} catch (Exception ex) {
			errorView.setVisibility(View.INVISIBLE);
		}

		// Colour for section titles; an empty value keeps the colour from the title layout.
		String scolor = AppUtils.getColorFromPref(LoginActivity.this,"pref_fc05");

		AppConfigResponse loginresp = new AppConfigResponse();
		// An empty stored string gives no records, so the screen shows only the header buttons.
		loginresp.parseRecords(prefs.getString("pref_LOG_listElement", ""));
		
		String bcolor = AppUtils.getColorFromPref(LoginActivity.this,"pref_c05");
		// Only applied when a colour is set, because parseColor would throw on "".
		if (!bcolor.equals("")) mainLayout.setBackgroundColor(Color.parseColor(bcolor));
		
		try {
			// Places rows by ascending order value. ii counts up from 1, each pass scans every
			// record and adds those whose order equals ii, and count tracks how many have been
			// placed until it reaches the total. Example: orders 2,1,2 give ii=1 adding the second
			// record, then ii=2 adding the first and third, count=3 and the loop ends. Records
			// that share an order keep their list order.
			int count = 0;
			int ii = 1;
			while (count < loginresp.getRecords().size()) {
				for (int i = 0; i < loginresp.getRecords().size(); i++) {
					CatalogItem catalogElement = loginresp.getRecord(i);
					if (Integer.parseInt(catalogElement.getOrder()) == ii) {
						count+=1;
						// Records that are not controls only shape the layout: an empty section
						// title gives a spacer, otherwise a coloured title.
						if (!catalogElement.isControl()) {
							if (catalogElement.getSectionTitle().equals("")) {
								container.addView(createSpacerView());
							} else {
								container.addView(createSectionTitle(catalogElement.getSectionTitle(), scolor, container));
							}
						} else {
							// Each type code picks one row builder. A control with any other code
							// is counted as placed but adds no view.
							switch (catalogElement.getType()) {
								case "01":
									container.addView(createLoginView(catalogElement));
									break;
								case "02":
									container.addView(createFacebookView(catalogElement));
									break;
								case "03":
									container.addView(createQrLoginView(catalogElement));
									break;
								case "04":
									container.addView(createRegisterServiceView(catalogElement));
									break;
								case "05":
									container.addView(createRegisterQrView(catalogElement));
									break;
								case "06":
									container.addView(createRegisterUrlView(catalogElement));
									break;
								case "07":
									container.addView(createQrSmartView(catalogElement));
									break;
							}
						}
					}
				}
				ii++;
			}
		} catch (NumberFormatException e) {
			Log.e("SP_LoginActivity", e.getMessage());
		} catch (Exception ex) {
			Log.e("SP_LoginActivity", ex.getMessage());
		}
	}

	/**
	 * Puts focus in the user field. When no "01" row was built, loginField is null and the
	 * exception is caught and logged.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		try {
			loginField.requestFocus();
		} catch (Exception e) {
			Log.e("SP_LoginActivity", e.getMessage());
		}
	}

	/**
	 * Receives the answer to the camera request made in startScanner. If the permission is now
	 * held, the scan is restarted with the scan fields set by the clicked row. Otherwise it either
	 * asks again with the same request code (the section code plus 1000, e.g. "05" gives 1005) or
	 * shows the denied alert. The result is also passed on to EasyPermissions for its own
	 * callbacks.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Check if the only required permission has been granted
		if (PermissionHelper.hasCameraPermission(this)) {
			// Permission granted, start the scan
			startScanner();
		} else {
			// Permission request was denied.
			if (PermissionHelper.shouldShowCameraRationale(this)) {
				// Ask again for the permission
				PermissionHelper.requestCameraPermission(this, Integer.parseInt(sectionCode) + 1000);
			} else {
				// Explain why the permission is needed
				PermissionHelper.showCameraDeniedAlert(this);
			}
		}

		// EasyPermission handler
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	// Handle touches.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity, outside the input fields, closes the soft keyboard;
		// returning true consumes the event.
		hideKeyboard();
		return true;
	}

	// Back button handler
	@Override
	public void onBackPressed() {
		exitOnDoubleBack();
	}


	//AsynkTask handler
	@Override
	public void handleDocument(Boolean result, Document outdoc, String code, String error) {
		// Callback for background tasks; code names the request. Only "FORGOTPWD" successes are
		// shown, and the first non-empty of error message, then app description, then outcome
		// title with outcome message fills the alert. A failed task shows the task's error text,
		// and any exception while reading the reply shows a generic error.
		AlertDialog alert;
		try {
			if (result) {
				if (code.equals("FORGOTPWD")) {
					HostResponse response = new HostResponse(outdoc, LoginActivity.this);
					if (!response.getErrorMessage().equals("")) {
						alert = new AlertDialog.Builder(LoginActivity.this).create();
						alert.setMessage(response.getErrorMessage());
						alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						alert.show();
					} else if (!response.getAppDescription().equals("")) {
						alert = new AlertDialog.Builder(LoginActivity.this).create();
						alert.setMessage(response.getAppDescription());
						alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						alert.show();
					} else {
						alert = new AlertDialog.Builder(LoginActivity.this).create();
						alert.setTitle(response.getOutcome());
						alert.setMessage(response.getOutcomeMessage());
						alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						alert.show();
					}
				}
			} else {
				alert = new AlertDialog.Builder(LoginActivity.this).create();
				alert.setMessage(error);
				alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alert.show();
			}
		} catch (Exception ex) {
			alert = new AlertDialog.Builder(LoginActivity.this).create();
			alert.setMessage(getString(R.string.lbl_erroreope));
			alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alert.show();
		}
	}

	@Override
	public void onRationaleAccepted(int requestCode) {

	}

	/**
	 * The camera rationale was refused, so the pending scan state is dropped and the camera
	 * message is shown in the error label.
	 */
	@Override
	public void onRationaleDenied(int requestCode) {
		// Called when the permission rationale is denied.
		resetFields();
		errorView.setVisibility(View.VISIBLE);
		errorView.setText(getResources().getString(R.string.msg_alert_camera));
	}

	/**
	 * requestCode 0 is the scan screen opened by startScanner. A RESULT_OK reply is handled by
	 * which extra it carries: SCAN_RESULT for a scanned code, INPUTVALUE for a value returned
	 * under that key, or IDSERVIZIOREG for a service registration. A result that is not OK does
	 * nothing, and any other request code shows the invalid code message.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				if (contents != null) {
					// A present but empty scan result does nothing; a missing one falls through to
					// the INPUTVALUE and IDSERVIZIOREG checks below.
					if (!contents.equals("")) {
						// Handle successful scan
						if (sectionCode.equals("03") || sectionCode.equals("07")) {
							try {
								if (sectionCode.equals("03")){
									// For the "03" login, characters 3 to 7 and 8 to 16 must both
									// parse as non-zero numbers. Example: "XYZ00012000000345"
									// gives 12 and 345 and passes. A code shorter than 17
									// characters or with non-digits there throws, and the catch
									// shows the invalid code message. "07" skips this check.
									String codeise = contents.substring(3, 8);
									String codiser = contents.substring(8,17);
									if ( codeise.equals("") || Integer.parseInt(codeise) == 0 || codiser.equals("") || Integer.parseInt(codiser) == 0  ) {
										errorView.setVisibility(View.VISIBLE);
										errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
										return;
									}
								}
								// Card type "NONE" accepts any code. Otherwise the card type must
								// be recognised by AppUtils.isCardCode and the code accepted by
								// AppUtils.isAccepted.
								if (cardType.equals("NONE")) {
									Intent intent11 = new Intent(LoginActivity.this, MainActivity.class);
									// MainActivity gets "07" for the smart QR row and "04" for the
									// "03" row, with the full code as V01.
									intent11.putExtra("TIPOLOGIN", sectionCode.equals("07")?"07":"04");
									intent11.putExtra("V01", contents);
									// finish before startActivity removes the login screen, so
									// Back from the main screen does not return to it.
									finish();
									startActivity(intent11);
								} else {
									if ( AppUtils.isCardCode(cardType) ) {
										if (AppUtils.isAccepted(contents)) {
											Intent intent11 = new Intent(LoginActivity.this, MainActivity.class);
											intent11.putExtra("TIPOLOGIN", sectionCode.equals("07")?"07":"04");
											intent11.putExtra("V01", contents);
											finish();
											startActivity(intent11);
										} else {
											errorView.setVisibility(View.VISIBLE);
											errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
											return;
										}
									} else {
										errorView.setVisibility(View.VISIBLE);
										errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
										return;
									}
								}
							} catch (Exception e) {
								errorView.setVisibility(View.VISIBLE);
								errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
								return;
							}
						} else if (sectionCode.equals("05")) {
							try {

								// Registration by QR reads the same two fixed slices as the login
								// check: v01 is characters 3 to 7 and v02 is characters 8 to 16.
								String v01 = contents.substring(3, 8);
								String v02= contents.substring(8,17);

								// loginType sets the rule. "0" accepts anything; "1" needs v01
								// non-zero and v02 zero; "2" needs both non-zero; "3" needs only
								// v01 non-zero. Example: "XYZ00012000000345" fails "1" because v02
								// is 345, but passes "2" and "3". A card type other than "NONE"
								// also needs the card checks.
								if (loginType.equals("0")) {
									validInput = true;
								} else if (loginType.equals("1")) {
									if (cardType.equals("NONE")) {
										validInput = !v01.equals("") && Integer.parseInt(v01) != 0 && Integer.parseInt(v02) ==0;
									} else {
										if (AppUtils.isCardCode(cardType)) {
											validInput = !v01.equals("") && Integer.parseInt(v01) != 0 && Integer.parseInt(v02) ==0;
											validInput = AppUtils.isAccepted(contents) && validInput;
										} else {
											errorView.setVisibility(View.VISIBLE);
											errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
										}
									}
								} else if (loginType.equals("2")) {
									if (cardType.equals("NONE")) {
										validInput = !v01.equals("") && Integer.parseInt(v01) != 0 && Integer.parseInt(v02) != 0;
									} else {
										if (AppUtils.isCardCode(cardType)) {
											validInput = !v01.equals("") && Integer.parseInt(v01) != 0 && Integer.parseInt(v02) != 0;
											validInput = AppUtils.isAccepted(contents) && validInput;
										} else {
											errorView.setVisibility(View.VISIBLE);
											errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
										}
									}
								} else if (loginType.equals("3")) {
									if (cardType.equals("NONE")) {
										validInput = !v01.equals("") && Integer.parseInt(v01) != 0;
									} else {
										if (AppUtils.isCardCode(cardType)) {
											validInput = !v01.equals("") && Integer.parseInt(v01) != 0;
											validInput = AppUtils.isAccepted(contents) && validInput;
										} else {
											errorView.setVisibility(View.VISIBLE);
											errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
										}
									}
								}
								// Registration gets the five-character slice as V01 and the whole
								// code as V02.
								if (validInput) {
									Intent intent11 = new Intent(LoginActivity.this, RegistraUtenteActivity.class);
									intent11.putExtra("V01", v01);
									intent11.putExtra("V02", contents);
									finish();
									startActivity(intent11);
								} else {
									errorView.setVisibility(View.VISIBLE);
									errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
									return;
								}
							} catch (Exception e) {
								errorView.setVisibility(View.VISIBLE);
								errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
								return;
							}
						}
					}
				} else if (intent.hasExtra("INPUTVALUE")) {
					// What happens depends on awaitingScan, which startScanner sets to true for
					// the "03" and "07" rows and to false for the "05" row.
					String valueToInsert = intent.getStringExtra("INPUTVALUE");
					hideKeyboard();
					if (!awaitingScan) {
						// open registration
						Intent intent12 = new Intent(LoginActivity.this, RegistraUtenteActivity.class);

						// Registration path: V01 is characters 3 to 7 only when the value has more
						// than 8 characters, otherwise it is empty. Example: a 6-character value
						// gives V01 "" and V02 the value.
						intent12.putExtra("V01", valueToInsert.length() > 8 ? valueToInsert.substring(3, 8) : "");
						intent12.putExtra("V02", valueToInsert);
						finish();
						startActivity(intent12);
						return;
					}
					// try QR code check
					awaitingScan = false;
					try {
						// The same two-slice check as the "03" scan path, but here it applies to
						// "07" as well, followed by the same card type checks.
						String codeise = valueToInsert.substring(3, 8);
						String codiser = valueToInsert.substring(8, 17);
						if (codeise.equals("") || Integer.parseInt(codeise) == 0 || codiser.equals("") || Integer.parseInt(codiser) == 0) {
							errorView.setVisibility(View.VISIBLE);
							errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
							return;
						} else {
							if (cardType.equals("NONE")) {
								Intent intent11 = new Intent(LoginActivity.this, MainActivity.class);
								intent11.putExtra("TIPOLOGIN", sectionCode.equals("07")?"07":"04");
								intent11.putExtra("V01", valueToInsert);
								finish();
								startActivity(intent11);
							} else {
								if (!AppUtils.isCardCode(cardType)) {
									errorView.setVisibility(View.VISIBLE);
									errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
									return;
								} else {
									if (AppUtils.isAccepted(valueToInsert)) {
										Intent intent11 = new Intent(LoginActivity.this, MainActivity.class);
										intent11.putExtra("TIPOLOGIN", sectionCode.equals("07")?"07":"04");
										intent11.putExtra("V01", valueToInsert);
										finish();
										startActivity(intent11);
									} else {
										errorView.setVisibility(View.VISIBLE);
										errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
										return;
									}
								}
							}
						}
					} catch (Exception e) {
						errorView.setVisibility(View.VISIBLE);
						errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
						return;
					}
				} else if (intent.hasExtra("IDSERVIZIOREG") && intent.getStringExtra("IDSERVIZIOREG").equals(serviceId)) {
					//open registration
					Intent intent11 = new Intent(LoginActivity.this, RegistraUtenteActivity.class);
					intent11.putExtra("V01", serviceId);
					intent11.putExtra("V02", "");
					finish();
					startActivity(intent11);
				} else {
					// An OK result without any of the expected extras is treated as an invalid
					// code.
					errorView.setVisibility(View.VISIBLE);
					errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
					return;
				}
			}
		}
		else {
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(getResources().getString(R.string.lbl_codicenonvalido));
		}
	}

	// Scan start methods
	private void startScanner() {
		// Needs sectionCode and the other scan fields set by a row click first. Without camera
		// permission it only requests it, and onRequestPermissionsResult calls this method again
		// once the permission is granted. A section code outside "03", "05" and "07" starts
		// nothing.
		Intent intent1;
		// Launch barcode intent.
		if (PermissionHelper.hasCameraPermission(this)) {
			intent1 = new Intent(LoginActivity.this, BarcodeScanActivity.class);
			switch (sectionCode) {
				case "03":
					intent1.putExtra("SCAN_FORMATS", scanFormats);
					try {
						DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						// The scan area takes the full screen width and a quarter of its height,
						// e.g. 1080x2400 pixels gives 1080x600. If the metrics cannot be read,
						// these extras are left out.
						intent1.putExtra("SCAN_WIDTH", metrics.widthPixels);
						intent1.putExtra("SCAN_HEIGHT", metrics.heightPixels/4);
					} catch (Exception ignored) {
					}
					intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// Sends the button colour as six hex digits with alpha masked off, e.g.
					// 0xFF112233 becomes "112233".
					intent1.putExtra("BC02", String.format("%06X", (0xFFFFFF & getResources().getColor(R.color.col_qrbutton))));
					// set message according to digit mode
					intent1.putExtra("INFOTESTATA",  digitMode.equals("S") ? getString(R.string.lbl_descrqrcode05) : getString(R.string.lbl_descrqrcode02));
					intent1.putExtra("DIGITA", digitMode);
					// True makes a value returned under INPUTVALUE go through the login checks in
					// onActivityResult instead of opening registration.
					awaitingScan = true;
					intent1.putExtra("LOGINSECTIONCODE", sectionCode);
					startActivityForResult(intent1, 0);
					break;
				case "05":
					intent1.putExtra("SCAN_FORMATS", scanFormats);
					try {
						DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						intent1.putExtra("SCAN_WIDTH", metrics.widthPixels);
						intent1.putExtra("SCAN_HEIGHT", metrics.heightPixels/4);
					} catch (Exception ignored) {
					}
					intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// set message according to operation type if available
					if (loginType.equals("1")) {
						intent1.putExtra("INFOTESTATA",   getString(R.string.lbl_descrqrcode01));
					} else if (loginType.equals("2")) {
						if (serviceId.equals(""))
							intent1.putExtra("INFOTESTATA", digitMode.equals("N") ? getString(R.string.lbl_descrqrcode02) : getString(R.string.lbl_descrqrcode05));
						else
							intent1.putExtra("INFOTESTATA", digitMode.equals("N") ? getString(R.string.lbl_descrqrcode04) : getString(R.string.lbl_descrqrcode07));
					} else if (loginType.equals("3")) {
						if (digitMode.equals("N"))
							intent1.putExtra("INFOTESTATA", getString(R.string.lbl_descrqrcode03));
						else
							intent1.putExtra("INFOTESTATA", getString(R.string.lbl_descrqrcode06));
					} else
						intent1.putExtra("INFOTESTATA", "");
					try {
						// set color
						intent1.putExtra("BC02", String.format("%06X", (0xFFFFFF & getResources().getColor(R.color.col_qrbutton))));
						intent1.putExtra("DIGITA", digitMode);
						// False makes a value returned under INPUTVALUE open registration
						// directly.
						awaitingScan = false;
						if (!serviceId.equals(""))
							intent1.putExtra("IDSERVIZIO", serviceId);
					} catch (Exception ignored) {
					}
					intent1.putExtra("LOGINSECTIONCODE", "05");
					// Limits the intent to this app's own package.
					intent1.setPackage(getPackageName());
					startActivityForResult(intent1, 0);
					break;
				case "07":
					intent1.putExtra("SCAN_FORMATS", scanFormats);
					try {
						DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						intent1.putExtra("SCAN_WIDTH", metrics.widthPixels);
						intent1.putExtra("SCAN_HEIGHT", metrics.heightPixels/4);
					} catch (Exception ignored) {
					}
					intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// set color
					intent1.putExtra("BC02", String.format("%06X", (0xFFFFFF & getResources().getColor(R.color.col_qrbutton))));
					// switch message according to digit mode
					if (digitMode.equals("S"))
						intent1.putExtra("INFOTESTATA",   getString(R.string.lbl_descrqrcode06));
					else
						intent1.putExtra("INFOTESTATA",   getString(R.string.lbl_descrqrcode03));
					intent1.putExtra("DIGITA", digitMode);
					awaitingScan = true;
					intent1.putExtra("LOGINSECTIONCODE", "07");
					startActivityForResult(intent1, 0);
					break;
			}
		} else {
			// Request camera permission.
			PermissionHelper.requestCameraPermission(this, Integer.parseInt(sectionCode)+1000);
		}
	}

	// reset params used between Activity call
	private void resetFields() {
		// Clears only the six scan strings; awaitingScan and validInput keep their values. Called
		// in onCreate, before each row fills its own values, and after every login button press.
		sectionCode = "";
		scanFormats = "";
		cardType = "";
		digitMode = "";
		loginType = "";
		serviceId = "";
	}

	// use this methods to create different sections of the form
	private View createSpacerView() {
		// Inflated with the container for its layout params but not attached; the caller adds it,
		// so attaching here would add it twice.
		return getLayoutInflater().inflate(R.layout.space_layout, container, false);
	}

	/**
	 * An empty font colour keeps the colour from the title layout.
	 */
	private View createSectionTitle(String title, String fontColor, LinearLayout container) {
		TextView textView = (TextView) getLayoutInflater().inflate(R.layout.sectiontitle, container, false);
		if (!fontColor.equals(""))
			textView.setTextColor(Color.parseColor(fontColor));
		textView.setText(title);
		return textView;
	}
	
	/**
	 * Stores the user and password fields in the activity fields that onStart and the other rows
	 * use. If several "01" records exist, those fields point at the last one built.
	 */
	private View createLoginView(final CatalogItem catalogElement) {
		LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.login_loginsp_layout, container, false);
		loginField = (EditText) linearLayout.findViewById(R.id.loginsp_txtLogin);
		passwordField = (EditText) linearLayout.findViewById(R.id.loginsp_txtPwd);
		Button loginButton = (Button) linearLayout.findViewById(R.id.loginsp_btnLogin);
		Button forgotPwdButton = (Button )linearLayout.findViewById(R.id.loginsp_btnRecuperaPassword);
		ImageView logoImageView = (ImageView)linearLayout.findViewById(R.id.loginsp_imgIcon);
			
		passwordField.setTypeface(Typeface.DEFAULT);
			
		// An empty colour makes the helper read pref_cc05.
		tintLayoutBackground(linearLayout, "");
			
		try {
			// The logo must be a bitmap resource. If the cast or the masking fails, the catch
			// leaves the image from the layout.
			Bitmap logoBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.logo_login)).getBitmap();
			Drawable logoDrawable = new BitmapDrawable(getResources(), makeCircleBitmapMasked(logoBitmap, getResources().getBoolean(R.bool.LoginLogoHasTrasparentBackground)));
			logoImageView.setImageDrawable(logoDrawable);
		} catch (Exception ignored) { }
			
		//Setting login text
		try {
				
			// NUMBER allows only the digits 0 to 9 with a number keyboard, and EMAIL switches to
			// plain text. Any other value, or no stored value, keeps the layout's input type.
			if (prefs.contains("pref_LOG_login_tipo")) {
				String lloginType = prefs.getString("pref_LOG_login_tipo", "");
				switch  (lloginType) {
					case "NUMBER":
						loginField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
						loginField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
						break;
					case "EMAIL":
						loginField.setRawInputType(InputType.TYPE_CLASS_TEXT);
						break;
				}
			}
			
			AppUtils.setHintFromPref(LoginActivity.this,loginField,"pref_LOG_login_placeholder");
			// password field type is not customised
			AppUtils.setHintFromPref(LoginActivity.this,passwordField,"pref_LOG_password_placeholder");
			AppUtils.setTextFromPref(LoginActivity.this,loginButton,"pref_LOG_accedi_titolo");
			AppUtils.setVisibilityFromPref(this,forgotPwdButton,"pref_LOG_forgotpwd_attivo");
			AppUtils.setTextFromPref(this,forgotPwdButton,"pref_LOG_forgotpwd_titolo");
		} catch (Exception ex) {
			Log.e("SP_LoginActivity", "MainLayout-setHostColorLogin" + ex.getMessage());
		}
			
		// settings
		// label color
			String scolord = AppUtils.getColorFromPref(LoginActivity.this,"pref_cbc05");
		// The label colour comes from pref_cbc05, or from col_logincolor when that is empty, and
		// the same colour is used for the login button text.
		int hcolor;
		if (!scolord.equals("")) {
			forgotPwdButton.setTextColor(Color.parseColor(scolord));
			hcolor = Color.parseColor(scolord);
		} else {
			forgotPwdButton.setTextColor(getResources().getColor(R.color.col_logincolor));
			hcolor = getResources().getColor(R.color.col_logincolor);
		}
		loginButton.setTextColor(hcolor);
			
		// cursor color
		scolord = AppUtils.getColorFromPref(LoginActivity.this,"pref_bc05");
		// setTextCursorDrawable exists only from API 29 (Q), so on older devices the cursor keeps
		// its default colour. One tinted drawable is shared by both fields.
		if (!scolord.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// set cursor color
			Drawable textCursorDrawable = DrawableCompat.wrap(getDrawable(R.drawable.color_cursor).mutate());
			DrawableCompat.setTint(textCursorDrawable, Color.parseColor(scolord));
			loginField.setTextCursorDrawable(textCursorDrawable);
			passwordField.setTextCursorDrawable(textCursorDrawable);
		} 

		// Prefills saved credentials. The password falls back to the pref_pwd key when
		// pref_password is missing.
		loginField.setText(prefs.getString("pref_login", ""));
		passwordField.setText(prefs.getString("pref_password", prefs.getString("pref_pwd", "")));

		// Opens a one-field dialog to recover the password by e-mail or SMS, as
		// pref_LOG_forgotpwd_tipo sets.
		forgotPwdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				hideKeyboard();
				
				// show dialog
				final AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);

				TextView ftitle = new TextView(LoginActivity.this);
				// The stored title is used only when it exists and is not empty; otherwise the
				// default resource string is used.
				String vtxt = prefs.contains("pref_LOG_forgotpwd_messaggio01") && !prefs.getString("pref_LOG_forgotpwd_messaggio01", "").equals("") ? prefs.getString("pref_LOG_forgotpwd_messaggio01", "") : getString(R.string.lbl_recpasswordtitle);
				ftitle.setText(vtxt);
				if (prefs.contains("pref_LOG_forgotpwd_messaggio02") && !prefs.getString("pref_LOG_forgotpwd_messaggio02", "").equals("")) {
					vtxt = prefs.getString("pref_LOG_forgotpwd_messaggio02", "");
					alert.setMessage(vtxt);
				}
				ftitle.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
				ftitle.setTextSize(15);
				ftitle.setTextColor(Color.WHITE);
				ftitle.setPadding(0,10,0,10);
				alert.setCustomTitle(ftitle);

				LinearLayout linearLayout;
				linearLayout = new LinearLayout(LoginActivity.this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				linearLayout.setLayoutParams(layoutParams);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				final EditText input = new EditText(LoginActivity.this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(10,0,10,0);
				input.setLayoutParams(lp);

				// Suggestions are off by default; the SMS type also switches to a phone keyboard.
				input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				if (prefs.contains("pref_LOG_forgotpwd_tipo")) {
					String forgotpwdType =prefs.getString("pref_LOG_forgotpwd_tipo","").toUpperCase();
					switch (forgotpwdType) {
						case "SMS":
							input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_PHONE);
							break;
					}
				}
				// Unlike the title, only the key's presence is checked, so a stored empty
				// placeholder gives an empty hint.
				vtxt = prefs.contains("pref_LOG_forgotpwd_placeholder") ? prefs.getString("pref_LOG_forgotpwd_placeholder", "") : getString(R.string.lbl_inserisciemailrec);
				input.setHint(vtxt);
				input.setTextSize(13);
				linearLayout.addView(input);

				alert.setView(linearLayout);

				// The builder's listeners are left empty because buttons set through the builder
				// always close the dialog. The real handlers are attached after show, since
				// getButton returns null before the dialog is shown.
				alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {						
					}
				});
				
				alert.setNegativeButton(getString(R.string.btn_annulla), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				
				final AlertDialog dialog = alert.create(); 
				dialog.show();
				
				// The OK handler hides the keyboard, then checks the trimmed input. An empty value
				// keeps the dialog open, as does a failed phone check for SMS or e-mail check for
				// EMAIL; other types accept any text. A valid value closes the dialog and sends it
				// as v01 in a FORGOTPWD task, whose reply reaches handleDocument.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							if(v != null) {
								imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
							}
						} catch (Exception ignored) {

						}
						
						// validity checks
						// empty
						if (input.getText().toString().trim().equals("") || input.getText().toString().trim() == null) {
							// Returning without dismiss keeps the dialog open so the user can
							// correct the value.
							return;
						}
						boolean valid = true;
						if (prefs.contains("pref_LOG_forgotpwd_tipo")) {
							String forgotpwdType = prefs.getString("pref_LOG_forgotpwd_tipo", "").toUpperCase();
							switch (forgotpwdType) {
								case "SMS":
									valid = AppUtils.isValidPhoneNumber(input.getText().toString().trim());
									break;
								case "EMAIL":
									valid =AppUtils.isValidEmail(input.getText().toString().trim());
									break;
							}
						}
						if (!valid)
							return;
						dialog.dismiss();
						
						List<RequestParam> p = new ArrayList<>();
						p.add(new RequestParam("v01", input.getText().toString().trim()));
						currentTask = new SignupTask(LoginActivity.this,"FORGOTPWD", p).execute();
					}
				});
				
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Keeps the keyboard hidden once the dialog closes.
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						dialog.dismiss();
					}
				});
			}
		});
		
		// Empty user or password shows a message in the error label. Otherwise the credentials are
		// saved and MainActivity opens in place of this screen. resetFields runs on both paths.
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				hideKeyboard();
				
				if (loginField.getText().toString().equals("") || passwordField.getText().toString().equals("")) {
					errorView.setVisibility(View.VISIBLE);
					errorView.setText(getResources().getString(R.string.msg_alert_completare_login));
				} else {
					SharedPreferences.Editor editor = prefs.edit();
					//reset value if user or password are changed
					try {
						if (!loginField.getText().toString().equals(prefs.getString("pref_login","")) || !passwordField.getText().toString().equals(prefs.getString("pref_password",prefs.getString("pref_pwd",""))))
							editor.putString("", "");
					} catch (Exception ex) {
						editor.putString("", "");
					}
					editor.putString("pref_login", loginField.getText().toString());
					editor.putString("pref_password", passwordField.getText().toString());
					editor.putLong("onServerExpirationTimeMs", -1);
					// commit writes synchronously, so the values are stored before MainActivity
					// starts and reads them.
					editor.commit();
					// Sets the first-connection flag through AppHelper before MainActivity starts.
					AppHelper.setFirstConnection(LoginActivity.this, true);
					//open main activity
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					finish();
					startActivity(intent);
				}
				resetFields();
			}
		});
			
		return linearLayout;
	}

	/**
	 * Uses the element's icon URL when one is set, and falls back to the default resource when the
	 * download returns null or anything throws. A non-square bitmap is resized to the intrinsic
	 * size of the view's current background, so the view needs a background drawable. The result
	 * is then cropped to a circle.
	 */
	private void setIconBackground(ImageView imageView, CatalogItem catalogItem, int defaultres) {
		Bitmap bkgbmp;
		try {
			if (catalogItem != null && !catalogItem.getIconUrl().equals("")) {
				bkgbmp = GraphicUtility.downloadBitmap(catalogItem.getIconUrl());
				if (bkgbmp == null)
					bkgbmp = ((BitmapDrawable) getResources().getDrawable(defaultres)).getBitmap();
			} else
				bkgbmp = ((BitmapDrawable) getResources().getDrawable(defaultres)).getBitmap();
		} catch (Exception ex) {
			bkgbmp = ((BitmapDrawable) getResources().getDrawable(defaultres)).getBitmap();
		}
		if (bkgbmp.getWidth() != bkgbmp.getHeight())
			bkgbmp = GraphicUtility.resizeBitmap(bkgbmp, imageView.getBackground().getIntrinsicWidth(), imageView.getBackground().getIntrinsicHeight());
		try {
			Drawable drawableb = new BitmapDrawable(getResources(), makeCircleBitmap(bkgbmp));
			imageView.setBackgroundDrawable(drawableb);
		}
		catch (Exception e) {
			// Any failure while building or setting the circle drawable is swallowed, leaving the
			// previous background.
			e.getMessage();
		}
	}

	/**
	 * An empty colour falls back to pref_cfc05; if that is also empty, the text and arrow keep
	 * their layout look. mutate gives the arrow its own drawable state, so the tint does not
	 * spread to other users of the same resource.
	 */
	private void styleArrowRow(TextView textView, ImageView arrowImageView, String scolord) {
		if (scolord.equals(""))
			scolord = AppUtils.getColorFromPref(LoginActivity.this, "pref_cfc05");
		if (!scolord.equals("")) {
			textView.setTextColor(Color.parseColor(scolord));
			Drawable d = getResources().getDrawable(R.drawable.list_item_arrow).mutate();
			d.setColorFilter(Color.parseColor(scolord), PorterDuff.Mode.SRC_ATOP);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				arrowImageView.setBackground(d);
			else
				arrowImageView.setBackgroundDrawable(d);
		}
	}

	/**
	 * An empty colour falls back to pref_cc05; if that is also empty, nothing is tinted. The
	 * layout must have a background drawable.
	 */
	private void tintLayoutBackground(LinearLayout linearLayout, String scolord) {
		if (scolord.equals(""))
			scolord = AppUtils.getColorFromPref(LoginActivity.this, "pref_cc05");
		if (!scolord.equals(""))
			linearLayout.getBackground().setColorFilter(Color.parseColor(scolord), PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * The arrow is tinted white whatever the configured colours. A click clears any typed
	 * credentials and the scan state, then replaces this screen with FacebookLoginActivity.
	 */
	private View createFacebookView(final CatalogItem catalogElement) {
			LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.login_loginaccediconfb_layout, container, false);
			LinearLayout linearLayoutMain = (LinearLayout) linearLayout.findViewById(R.id.loginaccediconfb_mainLayout);
			ImageView imageViewNext = (ImageView)linearLayout.findViewById(R.id.loginaccediconfb_imgArrow);

			// settings
			try {
				// arrow color
				Drawable d = getResources().getDrawable(R.drawable.list_item_arrow).mutate();
				d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					imageViewNext.setBackground(d);
				else
					imageViewNext.setBackgroundDrawable(d);
			} catch (Exception ex) { }
		
			linearLayoutMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (loginField != null) {
						loginField.setText("");
						passwordField.setText("");
					}
					hideKeyboard();
					resetFields();
					Intent intent = new Intent(LoginActivity.this, FacebookLoginActivity.class);
					finish();
					startActivity(intent);
				}
			});
			return linearLayout;
	}

	/**
	 * A click sets up a login scan with section "03". resetFields must run before sectionCode is
	 * set because it clears it. Without an element or mapped formats, the defaults are
	 * QR_CODE,CODE_128, card type CARDNBF1 and digit mode "N". The element's mode is used as the
	 * digit mode.
	 */
	private View createQrLoginView(final CatalogItem catalogElement) {
		LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.login_loginaccediconqr_layout, container, false);
		LinearLayout linearLayoutMain = (LinearLayout) linearLayout.findViewById(R.id.loginaccediconqr_mainLayout);
		ImageView imageViewLogo = (ImageView)linearLayout.findViewById(R.id.loginaccediconqr_imgIcon);
		TextView textViewText = (TextView)linearLayout.findViewById(R.id.loginaccediconqr_txt);
		ImageView imageViewNext = (ImageView)linearLayout.findViewById(R.id.loginaccediconqr_imgArrow);

		tintLayoutBackground(linearLayoutMain, "");
		setIconBackground(imageViewLogo, catalogElement, R.drawable.ic_qrcode);
		styleArrowRow(textViewText, imageViewNext, "");

			// texts
			if (catalogElement != null) {
				textViewText.setText(catalogElement.getLabel());
			}
		
		linearLayoutMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loginField != null) {
					loginField.setText("");
					passwordField.setText("");
				}
				hideKeyboard();

				resetFields();
				// section code
				sectionCode = "03";
				if (catalogElement != null) {
					// scan formats
					scanFormats = AppUtils.barcodeFormatsFor(catalogElement.getValue());
					if (scanFormats.equals(""))
						scanFormats = "QR_CODE,CODE_128";
					
					// card type
					cardType = catalogElement.getCardType().equals("")?"CARDNBF1":catalogElement.getCardType();
					
					// digit mode
					digitMode = catalogElement.getMode().equals("")?"N":catalogElement.getMode();
					
				} else {
					scanFormats = "QR_CODE,CODE_128";
					cardType = "CARDNBF1";
					digitMode = "N";
				}
				// start custom qr code scanning
				startScanner();
			}
		});
		return linearLayout;
	}

	/**
	 * Same setup as the "03" row but with section "07", which skips the slice check on a scanned
	 * code and passes "07" as the login type to MainActivity.
	 */
	private View createQrSmartView(final CatalogItem catalogElement) {
		LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.login_loginaccediconqrsmart_layout, container, false);
		LinearLayout linearLayoutMain = (LinearLayout) linearLayout.findViewById(R.id.loginaccediconqrsmart_mainLayout);
		ImageView imageViewLogo = (ImageView)linearLayout.findViewById(R.id.loginaccediconqrsmart_imgIcon);
		TextView textViewText = (TextView)linearLayout.findViewById(R.id.loginaccediconqrsmart_txt);
		ImageView imageViewNext = (ImageView)linearLayout.findViewById(R.id.loginaccediconqrsmart_imgArrow);

		tintLayoutBackground(linearLayoutMain, "");
		setIconBackground(imageViewLogo, catalogElement, R.drawable.ic_qrcode);
		styleArrowRow(textViewText, imageViewNext, "");

		// texts
		if (catalogElement != null) {
			textViewText.setText(catalogElement.getLabel());
		}

		linearLayoutMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetFields();
				if (loginField != null) {
					loginField.setText("");
					passwordField.setText("");
				}
				hideKeyboard();

				// section code
				sectionCode = "07";
				if (catalogElement != null) {
					// scan formats
					scanFormats = AppUtils.barcodeFormatsFor(catalogElement.getValue());
					if (scanFormats.equals(""))
						scanFormats = "QR_CODE,CODE_128";
					// card type
					cardType = catalogElement.getCardType().equals("") ? "CARDNBF1" : catalogElement.getCardType();
					// digit mode
					digitMode = catalogElement.getMode().equals("") ? "N" : catalogElement.getMode();
				} else {
					scanFormats = "QR_CODE,CODE_128";
					cardType = "CARDNBF1";
					digitMode = "N";
				}
				// start custom qr code scanning
				startScanner();
			}
		});
		return linearLayout;
	}

	/**
	 * No scan is involved. A click opens registration with the element's value as V01 (empty
	 * without an element) and an empty V02, closing this screen.
	 */
	private View createRegisterServiceView(final CatalogItem catalogElement) {
		LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.login_loginregistraconservizio_layout, container, false);
		LinearLayout linearLayoutMain = (LinearLayout) linearLayout.findViewById(R.id.loginregistraconservizio_mainLayout);
		ImageView imageViewLogo = (ImageView)linearLayout.findViewById(R.id.loginregistraconservizio_imgIcon);
		TextView textViewText = (TextView)linearLayout.findViewById(R.id.loginregistraconservizio_txt);
		ImageView imageViewNext = (ImageView)linearLayout.findViewById(R.id.loginregistraconservizio_imgArrow);
		// settings
		tintLayoutBackground(linearLayoutMain, "");
		setIconBackground(imageViewLogo, catalogElement, R.drawable.ic_registrati);
		styleArrowRow(textViewText, imageViewNext, "");
		// texts
		if (catalogElement != null) {
			textViewText.setText(catalogElement.getLabel());
		}
		
		linearLayoutMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetFields();
				if (loginField != null) {
					loginField.setText("");
					passwordField.setText("");
				}
				hideKeyboard();

				//open registration
				Intent intent = new Intent(LoginActivity.this, RegistraUtenteActivity.class);
				if (catalogElement != null)
					intent.putExtra("V01", catalogElement.getValue());
				else
					intent.putExtra("V01", "");
				intent.putExtra("V02", "");
				finish();
				startActivity(intent);
			}
		});
		return linearLayout;
	}

	/**
	 * Sets up a registration scan with section "05". Here the element's mode becomes loginType and
	 * getDigitMode gives the digit mode, unlike the login rows. The defaults are QR_CODE only,
	 * card type CARDNBF1, loginType "3", no service id and digit mode "N".
	 */
	private View createRegisterQrView(final CatalogItem catalogElement) {
		LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.login_loginregistraconqr_layout, container, false);
		LinearLayout linearLayoutMain = (LinearLayout) linearLayout.findViewById(R.id.loginregistraconqr_mainLayout);
		ImageView imageViewLogo = (ImageView)linearLayout.findViewById(R.id.loginregistraconqr_imgIcon);
		TextView textViewText = (TextView)linearLayout.findViewById(R.id.loginregistraconqr_txt);
		ImageView imageViewNext = (ImageView)linearLayout.findViewById(R.id.loginregistraconqr_imgArrow);
			
		// settings
		tintLayoutBackground(linearLayoutMain, "");
		setIconBackground(imageViewLogo, catalogElement, R.drawable.ic_registrati);
		styleArrowRow(textViewText, imageViewNext, "");
		// texts
		if (catalogElement != null) {
			textViewText.setText(catalogElement.getLabel());
		}			
		
		linearLayoutMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetFields();
				if (loginField != null) {
					loginField.setText("");
					passwordField.setText("");
				}
				// section code
				sectionCode = "05";
				if (catalogElement != null) {
					// scan formats
					scanFormats = AppUtils.barcodeFormatsFor(catalogElement.getValue());
					if (scanFormats.equals(""))
						scanFormats = "QR_CODE";
					
					// card type
					cardType = catalogElement.getCardType().equals("")?"CARDNBF1":catalogElement.getCardType();
					
					// login type
					loginType = catalogElement.getMode().equals("")?"3":catalogElement.getMode();
						
					// service id
					serviceId = catalogElement.getServiceId().equals("")?"":catalogElement.getServiceId();
										
					// digit mode
					digitMode = catalogElement.getDigitMode().equals("")?"N":catalogElement.getDigitMode();
					
				} else {
					scanFormats = "QR_CODE";
					cardType = "CARDNBF1";
					loginType = "3";
					serviceId = "";
					digitMode = "N";
				}
				// start custom qr code scanning
				startScanner();
				hideKeyboard();

			}
		});
		return linearLayout;
	}

	/**
	 * Opens the element's value as a URI with ACTION_VIEW and keeps the login screen open. An
	 * empty value or a missing element does nothing.
	 */
	private View createRegisterUrlView(final CatalogItem catalogItem) {
		LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.login_loginregistraconurl_layout, container, false);
		LinearLayout linearLayoutMain = (LinearLayout) linearLayout.findViewById(R.id.loginregistraconurl_mainLayout);
		ImageView imageViewLogo = (ImageView)linearLayout.findViewById(R.id.loginregistraconurl_imgIcon);
		TextView textViewText = (TextView)linearLayout.findViewById(R.id.loginregistraconurl_txt);
		ImageView imageViewNext = (ImageView)linearLayout.findViewById(R.id.loginregistraconurl_imgArrow);

			// settings
			tintLayoutBackground(linearLayoutMain, "");
			setIconBackground(imageViewLogo, catalogItem, R.drawable.ic_registrati);
			styleArrowRow(textViewText, imageViewNext, "");
			// texts
			if (catalogItem != null) {
				textViewText.setText(catalogItem.getLabel());
			}
		
			linearLayoutMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (loginField != null) {
						loginField.setText("");
						passwordField.setText("");
					}
					hideKeyboard();
					String value = "";
					if (catalogItem != null) {
						value = catalogItem.getValue();
					}
					if (!value.equals("")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
						startActivity(intent);
					}
				}
			});
		return linearLayout;
	}

	/**
	 * The icon is tinted with pref_fc05, or white when that colour cannot be parsed. If the names
	 * and codes arrays differ in length, the method returns before setting visibility or a click
	 * handler. A single language hides the button. Otherwise a click lists every language except
	 * the current one, and picking a different one stores its code and restarts through
	 * MainActivity.
	 */
	private void setupLanguageButton() {
		Button languageButton = (Button) findViewById(R.id.login_btnLang);
		Drawable d = getResources().getDrawable(R.drawable.ic_lang);
		try
		{
			d.setColorFilter(Color.parseColor(AppUtils.getColorFromPref(LoginActivity.this,"pref_fc05")), PorterDuff.Mode.SRC_ATOP);
		} catch (Exception ex) {
			d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		}
		languageButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				
		// Adapter
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.customdialog_layout) {
		    @Override
		    public View getView (int position, View convertView, ViewGroup parent)
		    {
		        // Each dialog row is restyled to centred black 18sp text on white, whatever the
		        // row layout sets.
		        View view = super.getView(position, convertView, parent);

		        TextView tv = (TextView) view.findViewById (R.id.customDialog_txtDescr);

		        tv.setGravity (Gravity.CENTER);
		        tv.setTextSize(18);
		        tv.setBackgroundColor(Color.WHITE);
		        tv.setTextColor(Color.BLACK);

		        return view;
		    }
		};
		if (LanguageConstants.LanguageValues.languageNames.length != LanguageConstants.LanguageValues.languageCodes.length)
			return;
		if (LanguageConstants.LanguageValues.languageCodes.length == 1) {
			languageButton.setVisibility(View.INVISIBLE);
		} else {
			languageButton.setVisibility(View.VISIBLE);

			for (int i=0; i<LanguageConstants.LanguageValues.languageCodes.length; i++) {
				// Fills the name and code pairs once, when the activity builds the button.
				languages.add(new KeyValuePair(LanguageConstants.LanguageValues.languageCodes[i], LanguageConstants.LanguageValues.languageNames[i]));
			}
			
			languageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The adapter is refilled on every click, because the current language, and so
					// the excluded entry, can change.
					adapter.clear();
					for (int i=0; i<languages.size(); i++) {
						if (!languages.get(i).getKey().equals(prefs.getString("pref_lang", "")))
							adapter.add(languages.get(i).getValue());
					}
					
					AlertDialog.Builder builderSingle;
					try {
						builderSingle = new AlertDialog.Builder(LoginActivity.this);
						int i = 0;
						// One slot per language other than the current one; each holds the
						// change-language string in that language, joined with " / ". Example:
						// codes IT, EN and DE with IT current give two strings. If the stored code
						// is not among the codes, every language passes, the array overflows, and
						// the catch falls back to a single title.
						String[] langmsgs = new String[LanguageConstants.LanguageValues.languageCodes.length-1];
						for (KeyValuePair language: languages){
							if (!language.getKey().equals(prefs.getString("pref_lang", ""))) {
								langmsgs[i] = AppHelper.getLocalizedString(new Locale(language.getKey()),R.string.lbl_cambialingua,LoginActivity.this);
								i+=1;
							}
						}
						builderSingle.setTitle(TextUtils.join(" / ", langmsgs));
					} catch (Exception ex) {
						builderSingle = new AlertDialog.Builder(LoginActivity.this);
						builderSingle.setTitle(getString(R.string.lbl_cambialingua));
					}
					builderSingle.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The list shows names, so the chosen name is mapped back to its code.
							// Example: picking the name at index 1 yields languageCodes[1].
							String language = adapter.getItem(which);
							for (int i=0 ; i < LanguageConstants.LanguageValues.languageCodes.length ; i++) {
								if (language.equals(LanguageConstants.LanguageValues.languageNames[i]))
									language = LanguageConstants.LanguageValues.languageCodes[i];
							}
							// need to update ?
							if (!language.equals(prefs.getString("pref_lang", ""))) {
								android.content.SharedPreferences.Editor editor = prefs.edit();
								// Stored in upper case, matching the form onCreate writes and
								// compares against.
								editor.putString("pref_lang", language.toUpperCase());
								editor.commit();
								Intent intent = new Intent(LoginActivity.this, MainActivity.class);
								finish();
								startActivity(intent);
							}
							
						}
					});
					
					String btntext = getString(R.string.btn_annulla);
					builderSingle.setNegativeButton(Html.fromHtml("<b>" + btntext + "</b>"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					final AlertDialog alertDialog = builderSingle.create();
					alertDialog.show();
				}
			});
		}
	}

	private void setupHelpButton() {
		Button btnhelp = (Button) findViewById(R.id.login_btnHelp);
		Drawable d = getResources().getDrawable(R.drawable.ic_infologin);
		try
		{
			d.setColorFilter(Color.parseColor(AppUtils.getColorFromPref(LoginActivity.this,"pref_fc05")), PorterDuff.Mode.SRC_ATOP);
		} catch (Exception ex) {
			d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		}
		btnhelp.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		// The button is shown and active only when the login_help_visibility resource equals
		// view_visible; otherwise it is hidden and disabled. A click replaces this screen with
		// HelpActivity.
		if (getResources().getInteger(R.integer.login_help_visibility) == getResources().getInteger(R.integer.view_visible)) {
			btnhelp.setClickable(true);
			btnhelp.setEnabled(true);
			btnhelp.setVisibility(View.VISIBLE);
			btnhelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					hideKeyboard();
					
					Intent intent = new Intent(LoginActivity.this, HelpActivity.class);
					finish();
					startActivity(intent);
				}
			});
		}
		else {
			btnhelp.setClickable(false);
			btnhelp.setEnabled(false);
			btnhelp.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Null until a "01" row is built; the other rows and onStart check or guard for this.
	 */
	private EditText  loginField, passwordField;
	/**
	 * Chooses how a value returned under INPUTVALUE is used: true runs the login checks, false
	 * opens registration.
	 */
	private boolean awaitingScan = false;

	private SharedPreferences prefs;

	/**
	 * Scan state written by the row clicks, read by startScanner, onRequestPermissionsResult and
	 * onActivityResult, and set back to "" by resetFields.
	 */
	private String scanFormats, sectionCode, cardType, digitMode, loginType, serviceId;

	/**
	 * Outcome of the "05" registration checks in onActivityResult; resetFields does not clear it.
	 */
	private Boolean validInput = false;

	private TextView errorView;

	private LinearLayout container;
	
	private List<KeyValuePair> languages = new LinkedList<>();

	/**
	 * Crops the image to a disc centred in the bitmap with radius half the width, e.g. 100x100
	 * gives centre (50,50) and radius 50. The disc is drawn first; SRC_IN then keeps image pixels
	 * only where the disc lies, leaving the rest transparent. The paint colour only shapes the
	 * mask.
	 */
	private static Bitmap makeCircleBitmap(Bitmap image) {
	    Bitmap output = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final int color = -12434878;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, image.getWidth(), image.getHeight());
	    paint.setAntiAlias(true);//设置画笔无锯齿

	    canvas.drawARGB(0, 0, 0, 0); //填充整个Canvas

	    paint.setColor(color);
	    canvas.drawCircle(image.getWidth() / 2,image.getHeight() / 2,image.getWidth() / 2, paint);//画圆

	    paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));//设置相交模式
	    canvas.drawBitmap(image, rect, rect, paint);//绘图

	    return output;
    }
    	
    /**
     * Draws a white disc like makeCircleBitmap. Without a transparent background, SRC_IN crops the
     * logo to that disc. With one, the logo is drawn normally over the disc, so its transparent
     * areas show white inside the circle and its pixels outside the circle are kept.
     */
    private static Bitmap makeCircleBitmapMasked(Bitmap image, Boolean transparentBackground) {
	    Bitmap output = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final int color = Color.WHITE;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, image.getWidth(), image.getHeight());
	    paint.setAntiAlias(true);//设置画笔无锯齿

	    canvas.drawARGB(0, 0, 0, 0); //填充整个Canvas

	    paint.setColor(color);
	    canvas.drawCircle(image.getWidth() / 2,image.getHeight() / 2,image.getWidth() / 2, paint);//画圆

	    if (!transparentBackground)
	    	paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));//设置相交模式
	    canvas.drawBitmap(image, rect, rect, paint);//绘图

	    return output;
    }

    
}

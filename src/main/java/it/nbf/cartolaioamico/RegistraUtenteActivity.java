/*
 * Builds a user registration form at run time from a field list supplied by the server, checks
 * what the user enters and sends it back as a registration request. The field list arrives either
 * as a parcelable intent extra or from a SignupTask, whose parsed XML reaches handleDocument and
 * is passed to buildForm. buildForm creates one row per named field and gives each input view the
 * field's position in the list as its view id. submitForm later walks the same positions with
 * findViewById to validate each view and to join names and values into pipe-separated request
 * parameters. A Facebook login can prefill name, email, birth date and gender before a silent
 * submit, and a separate picker activity supplies the PDV value through onActivityResult.
 */
package it.nbf.cartolaioamico;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import it.nbf.applibrary.AppUtils;
import it.nbf.applibrary.LicenseChecker;
import it.nbf.applibrary.FormField;
import it.nbf.applibrary.SignupListData;
import it.nbf.applibrary.SignupResult;
import it.nbf.applibrary.RequestParam;
import it.nbf.applibrary.SignupTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Every input is created in code. The only link from a view back to its field rule is the list
 * index used as its view id, so the fields list must keep the same order between buildForm and
 * submitForm. Scratch fields such as rowLayout and inputField are reused for each row and end up
 * pointing at the last views created.
 */
public class RegistraUtenteActivity extends BaseActivity {

    /**
     * Default shared preferences. They are read for the button icon tint under pref_fc09, and they
     * are written with the returned login and password when the server asks for auto-login.
     */
    private SharedPreferences preferences;

    private LicenseChecker licenseChecker;

    /**
     * These references are reassigned for every row buildForm creates. Code that runs later finds
     * views again by id or by tag, not through these fields.
     */
    private LinearLayout mainLayout, formLayout, rowLayout;
    private TextView titleText, descrText, privacyText, noticeText, bottomText, labelView;
    private EditText inputField;
    private CheckBox checkBox;
    private Spinner optionSpinner;
    private ArrayAdapter<String> optionAdapter;
    private String[] options;
    private Button confirmButton, facebookButton, cancelButton;
    private Bitmap iconBitmap;
    private ImageView infoIcon;
    private RequestParam param;
    private ArrayList<RequestParam> params;
    private ProgressDialog loadingDialog;

    /**
     * slashPending is one flag shared by the TextWatcher of every date field. It is set when text
     * is removed and cleared once a slash has been put back. submitForm resets the three validity
     * flags for each non-empty text field before running its checks.
     */
    private Boolean slashPending = false, fieldValid = false, minLengthOk = false, maxLengthOk = false;

    /**
     * Scratch index for choosing a spinner's preset option. buildForm sets it back to 0 after each
     * use, so the next select field starts from the first entry.
     */
    private Integer selectedIndex = 0;

    private SignupListData signupList;
    private FormField currentField;
    private SignupResult signupResult;
    /**
     * Field descriptions in server order. A field's position here is also the view id of its
     * input, which is how submitForm and the Facebook prefill find each view.
     */
    private List<FormField> fields = new LinkedList<FormField>();
    private List<TextView> labels = new ArrayList<TextView>();

    /**
     * Field names and values joined with pipes by submitForm and sent as v03 and v04.
     */
    private String fieldNames = "", fieldValues = "";
    /**
     * Section of the most recent header row, so consecutive fields of the same section share a
     * single header.
     */
    private String lastSectionName = "";
    /**
     * Profile values read from the Facebook Graph response. Each one stays an empty string when
     * the response lacks it.
     */
    private String userEmail = "", facebookId = "", userFirstName = "", userLastName = "", userGender = "", userBirthday = "";

    /**
     * Created anew for each Facebook login attempt. onActivityResult feeds it, and that is how the
     * login result reaches the registered callback.
     */
    private CallbackManager callbackManager;

    /**
     * Each DATE field gets its own EditText, kept here because its TextWatcher reaches back to the
     * view by its position in this list.
     */
    private List<EditText> dateInputs = new ArrayList<EditText>();
    /**
     * Starts at -1 so that the first date field, after the increment, lands at index 0 of
     * dateInputs.
     */
    private int dateIndex = -1;

    /**
     * Display name and id returned by the PDV picker. For the TBCARDPDV#IDPDV field, submitForm
     * sends the id rather than the shown name; the id stays empty until the user makes a choice.
     */
    private String selectedPdvName, selectedPdvId = "";

    /**
     * Requests the field list from the server, passing the V01 and V02 intent extras as v01 and
     * v02. The reply is handled in handleDocument under the name SIGNUPLIST, which builds the
     * form. If creating or starting the task throws, an error dialog appears and its button closes
     * this screen and opens LoginActivity.
     */
    private void loadSignupList() {
        try {
            params = new ArrayList<>();
            param = new RequestParam("v01", getIntent().getStringExtra("V01"));
            params.add(param);
            param = new RequestParam("v02", getIntent().getStringExtra("V02"));
            params.add(param);

            currentTask = new SignupTask(this, "SIGNUPLIST", params).execute();
        } catch (Exception e) {
            AlertDialog alertDialog = new AlertDialog.Builder(RegistraUtenteActivity.this).create();
            alertDialog.setMessage(getString(R.string.lbl_erroreope));
            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    RegistraUtenteActivity.this.finish();
                    Intent intent = new Intent(RegistraUtenteActivity.this,
                            LoginActivity.class);
                    startActivity(intent);
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Applies the signup data to the screen. A non-empty error message takes priority over a plain
     * message; either one shows a dialog that returns to LoginActivity without building anything.
     * Otherwise the header is styled, a row is built for each field, and the privacy, notice,
     * button and bottom rows are appended to formLayout in that order.
     */
    private void buildForm() {
        AlertDialog alertDialog;
        if (!signupList.getErrorMessage().equals("")) {
            alertDialog = new AlertDialog.Builder(RegistraUtenteActivity.this).create();
            alertDialog.setMessage(signupList.getErrorMessage());
            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    RegistraUtenteActivity.this.finish();
                    Intent intent = new Intent(RegistraUtenteActivity.this,
                            LoginActivity.class);
                    startActivity(intent);
                }
            });

            alertDialog.show();
        } else if(!signupList.getMessage().equals("")) {
            alertDialog = new AlertDialog.Builder(RegistraUtenteActivity.this).create();
            alertDialog.setMessage(signupList.getMessage());
            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    RegistraUtenteActivity.this.finish();
                    Intent intent = new Intent(RegistraUtenteActivity.this,
                            LoginActivity.class);
                    startActivity(intent);
                }
            });

            alertDialog.show();
        } else {
            fields = signupList.getFields();

            try {
                // Each server color is prefixed with the lbl_prefcolor string before
                // Color.parseColor. A missing or malformed value makes parseColor throw, and the
                // catch falls back to a fixed color. The same pattern is repeated for most colored
                // elements below.
                mainLayout.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getBackgroundColor()));
                formLayout.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getBackgroundColor()));
            } catch (Exception e) {
                formLayout.setBackgroundColor(Color.WHITE);
                mainLayout.setBackgroundColor(Color.WHITE);
            }

            try {
                titleText.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getTitleColor()));
                titleText.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getTitleBackgroundColor()));
            } catch (Exception e) {
                titleText.setTextColor(Color.BLACK);
                titleText.setBackgroundColor(Color.WHITE);
            }

            // Title and description texts are shown exactly as the server sends them.
            titleText.setText(signupList.getTitle());

            descrText.setText(signupList.getDescription());

            try {
                descrText.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getDescriptionColor()));
            } catch (Exception e) {
                descrText.setTextColor(Color.BLACK);
            }

            // The description block gets a bottom border drawn by a drawable resource, separating
            // it from the first form row.
            View toSetLayout = findViewById(R.id.registrautente_llDescr1);
            toSetLayout.setBackground(getResources().getDrawable(R.drawable.borderbottom_layout));

            /*
            * Costruzione del form
            * */
            for(int y=0; y<fields.size(); y++) {
                // currentField is reassigned on every pass. Listeners created inside the loop
                // therefore copy the index they need into a final local instead of reading
                // currentField later.
                currentField = fields.get(y);

                // A header row goes in front of a field only when three things hold: the field
                // names a section, that section has a title, and it differs from the last header's
                // section. For example, sections S1, S1, S2 produce headers before the first and
                // third fields only.
                if(!currentField.getSection().equals("") && !currentField.getSectionTitle().equals("") && !currentField.getSection().equals(lastSectionName)) {
                    rowLayout = new LinearLayout(RegistraUtenteActivity.this);
                    LinearLayout.LayoutParams lytp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowLayout.setLayoutParams(lytp);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.setGravity(Gravity.CENTER_VERTICAL);

                    try {
                        // If the border drawable cannot be set, the header row is still added, but
                        // without border and padding, because setPadding sits in the same try.
                        rowLayout.setBackground(getResources().getDrawable(R.drawable.borderbottomtop_layout));
                        rowLayout.setPadding(10,20,10,20);
                    } catch (Exception e) {
                    }

                    labelView = new TextView(RegistraUtenteActivity.this);
                    // Section titles and field labels go through Html.fromHtml, so simple markup
                    // in the server text is rendered as formatting.
                    labelView.setText(Html.fromHtml(currentField.getSectionTitle()));
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams1.setMargins(10,5,10,5);
                    labelView.setLayoutParams(layoutParams1);
                    labelView.setTextSize(11);
                    labelView.setGravity(Gravity.CENTER_VERTICAL);

                    try {
                        labelView.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getSectionColor()));
                    } catch (Exception e) {
                    }

                    rowLayout.addView(labelView);
                    formLayout.addView(rowLayout);

                    // Remembering the section here is what suppresses a second header for the next
                    // field of the same section.
                    lastSectionName = currentField.getSection();
                }

                // Fields with an empty name get no row and no view, so nothing in formLayout
                // carries their index as an id. The later lookups by index return null for them
                // and match none of the instanceof branches.
                if(!currentField.getName().equals("")) {
                    rowLayout = new LinearLayout(RegistraUtenteActivity.this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(40, 5, 0, 5);
                    rowLayout.setPadding(0,0,30,0);
                    // The bottom border is drawn unless the next field will open a new header,
                    // since that header brings its own top border. The test is the header
                    // condition above, applied to fields[y+1] after lastSectionName may have been
                    // updated. With sections S1, S1, S2, the first row gets a border and the
                    // second does not.
                    if(y+1 >= fields.size() || fields.get(y+1).getSection().equals("") || fields.get(y+1).getSectionTitle().equals("") || fields.get(y+1).getSection().equals(lastSectionName))
                        rowLayout.setBackground(getResources().getDrawable(R.drawable.borderbottom_layout));

                    rowLayout.setLayoutParams(lp);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                    rowLayout.setGravity(Gravity.CENTER_VERTICAL);

                    labelView = new TextView(RegistraUtenteActivity.this);
                    labelView.setText(Html.fromHtml(currentField.getLabel()));
                    // Label and control share the row by weight: the label takes 0.7 parts and a
                    // text control or spinner takes 1.0 part of the width left after wrap-content
                    // views.
                    labelView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f));

                    try {
                        labelView.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getLabelColor()));
                    } catch (Exception e) {
                        labelView.setTextColor(Color.BLACK);
                    }

                    labelView.setTextSize(13);
                    labelView.setGravity(Gravity.CENTER_VERTICAL);
                    // Every field label created is also collected in labels.
                    labels.add(labelView);

                    rowLayout.addView(labelView);

                    // INPUT fields become a CheckBox or an EditText, depending on the input type.
                    // SELECT fields become a Spinner, or, for the PDV field, a read-only EditText
                    // that opens a picker.
                    if(currentField.getType().equals("INPUT")) {
                        if(currentField.getInputType().equals("CHECKBOX")) {
                            checkBox = new CheckBox(RegistraUtenteActivity.this);
                            checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            checkBox.setGravity(Gravity.RIGHT);
                            // The view id is the field's index in fields. submitForm uses this
                            // link to pair the view with the field's rules.
                            checkBox.setId(y);
                            // A preset value of S starts the box checked, and any other value
                            // leaves it unchecked. On submit the box is sent back as S or as an
                            // empty string.
                            checkBox.setChecked(currentField.getValue().equals("S"));
                            rowLayout.addView(checkBox);
                        } else {
                            // For every input type except DATE, this EditText is the one placed in
                            // the row. DATE fields put a separate view from dateInputs into the
                            // row instead.
                            inputField = new EditText(RegistraUtenteActivity.this);
                            inputField.setBackgroundColor(Color.TRANSPARENT);
                            inputField.setId(y);
                            inputField.setSingleLine(false);
                            inputField.setLines(1);
                            inputField.setSingleLine(true);
                            inputField.setTextSize(13);

                            // Weight 1.0 against the label's 0.7 gives the input a little over
                            // half of the row width.
                            inputField.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                            if(!currentField.getHint().equals("") && currentField.getHint() != null)
                                inputField.setHint(currentField.getHint());

                            if (currentField.getInputType().equals("TEXT")) {
                                // Free text gets the sentence-capitalization flag. setRawInputType
                                // changes the keyboard type without replacing any key listener.
                                inputField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                rowLayout.addView(inputField);
                            } else if (currentField.getInputType().equals("PASSWORD")) {
                                inputField.setRawInputType(InputType.TYPE_CLASS_TEXT);
                                // Typed characters are shown masked, while getText still returns
                                // the plain value that submitForm sends.
                                inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                rowLayout.addView(inputField);
                            } else if (currentField.getInputType().equals("HIDDEN")) {
                                inputField.setRawInputType(InputType.TYPE_CLASS_TEXT);
                                // HIDDEN fields are shown disabled, so their preset value cannot
                                // be edited. They keep their id, and submitForm validates and
                                // sends them like any other text field.
                                inputField.setEnabled(false);
                                inputField.setClickable(false);
                                rowLayout.addView(inputField);
                            } else if (currentField.getInputType().equals("EMAIL")) {
                                // EMAIL and TEL use a plain text keyboard. Their format is checked
                                // only at submit time, with Patterns.EMAIL_ADDRESS and
                                // AppUtils.isValidPhoneNumber.
                                inputField.setRawInputType(InputType.TYPE_CLASS_TEXT);
                                rowLayout.addView(inputField);
                            } else if (currentField.getInputType().equals("TEL")) {
                                inputField.setRawInputType(InputType.TYPE_CLASS_TEXT);
                                rowLayout.addView(inputField);
                            } else if (currentField.getInputType().equals("NUMBER")) {
                                // The DigitsKeyListener accepts only the characters 0 to 9.
                                // Calling setRawInputType afterwards selects the numeric keyboard
                                // while keeping that listener, so letters from a hardware keyboard
                                // are refused too.
                                inputField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                                inputField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                                rowLayout.addView(inputField);
                            } else if (currentField.getInputType().equals("DATE")) {
                                // Each DATE field appends its own EditText, and dateIndex then
                                // points at it for the setup that follows.
                                dateIndex++;
                                dateInputs.add(new EditText(RegistraUtenteActivity.this));
                                dateInputs.get(dateIndex).setBackgroundColor(Color.TRANSPARENT);
                                dateInputs.get(dateIndex).setId(y);
                                dateInputs.get(dateIndex).setSingleLine(false);
                                dateInputs.get(dateIndex).setLines(1);
                                dateInputs.get(dateIndex).setTextSize(13);
                                dateInputs.get(dateIndex).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                                if(!currentField.getHint().equals("") && currentField.getHint() != null) {
                                    dateInputs.get(dateIndex).setHint(currentField.getHint());
                                    // The hint is drawn in a translucent black given as an ARGB
                                    // hex color.
                                    dateInputs.get(dateIndex).setHintTextColor(Color.parseColor("#30000000"));
                                }

                                // Only digits and the slash can be typed. The slash logic below
                                // and the dd/MM/yyyy check depend on this.
                                KeyListener dateKeyListener = DigitsKeyListener.getInstance("0123456789/");
                                dateInputs.get(dateIndex).setKeyListener(dateKeyListener);

                                // A preset value from the server is shown as the starting text,
                                // which also passes through the watcher added below.
                                if(!currentField.getValue().equals(""))
                                    dateInputs.get(dateIndex).setText(currentField.getValue());
                                else
                                    dateInputs.get(dateIndex).setText("");

                                rowLayout.addView(dateInputs.get(dateIndex));

                                // dateFieldIndex freezes this field's position in dateInputs for
                                // its watcher, because dateIndex keeps moving as later date fields
                                // are built. The watcher inserts slashes after the day and the
                                // month, and it empties the field when a full-length date does not
                                // exist.
                                final int dateFieldIndex = dateIndex;

                                // Inserisce automaticamente le barre della data nel formato gg/mm/aaaa
                                dateInputs.get(dateIndex).addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        // A count of 0 means text was removed with nothing
                                        // inserted, as with a backspace. The flag asks
                                        // afterTextChanged to put a removed slash back once typing
                                        // resumes.
                                        if (count == 0) {
                                            slashPending = true;
                                        } else {
                                            // After an insertion, a length of 2 is the day and a
                                            // length of 5 is day/month, so a slash is appended:
                                            // typing 1 then 2 gives 12/. The append re-enters the
                                            // watcher with length 3, which matches neither case,
                                            // so it goes no deeper.
                                            if (s.toString().length() == 2 || s.toString().length() == 5) {
                                                dateInputs.get(dateFieldIndex).append("/");
                                                // Keeps the cursor after the slash just inserted, so
                                                // the next digit lands at the end.
                                                dateInputs.get(dateFieldIndex).setSelection(dateInputs.get(dateFieldIndex).length());
                                                slashPending = false;
                                            }
                                        }
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        // Pending mode repairs a slash the user deleted. From 12/,
                                        // a backspace leaves 12 and sets the flag, and typing 0
                                        // then gives 120, length 3 with no slash, which becomes
                                        // 12/0. In the same way, 12/052 (length 6, one slash)
                                        // becomes 12/05/2.
                                        if (slashPending) {
                                            int numSlash = 0;

                                            for (int i = 0; i < s.toString().length(); i++) {
                                                if (s.toString().charAt(i) == '/') {
                                                    numSlash++;
                                                }
                                            }

                                            if (s.toString().length() == 3 && !s.toString().contains("/")) {
                                                dateInputs.get(dateFieldIndex).setText(dateInputs.get(dateFieldIndex).getText().toString().substring(0, 2) + "/" + dateInputs.get(dateFieldIndex).getText().toString().substring(2, 3));
                                            } else if (s.toString().length() == 6 && numSlash == 1) {
                                                dateInputs.get(dateFieldIndex).setText(dateInputs.get(dateFieldIndex).getText().toString().substring(0, 5) + "/" + dateInputs.get(dateFieldIndex).getText().toString().substring(5, 6));
                                            } else {
                                                // Any other shape leaves the text as it is and keeps
                                                // the flag set, so the repair can still happen on a
                                                // later keystroke.
                                                return;
                                            }

                                            // The setText above re-enters the watcher while the
                                            // flag is still true. Those nested calls see length 4
                                            // or 7, fall into the return branch, and the flag is
                                            // cleared only here, after the cursor moves to the
                                            // end.
                                            dateInputs.get(dateFieldIndex).setSelection(dateInputs.get(dateFieldIndex).length());
                                            slashPending = false;
                                        } else {
                                            // Once the text reaches ten characters, it is parsed
                                            // strictly as dd/MM/yyyy. A date that does not exist,
                                            // such as 31/02/2021, fails under setLenient(false),
                                            // and the field is emptied.
                                            if (dateInputs.get(dateFieldIndex).getText().toString().length() >= 10) {
                                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                                                dateFormat.setLenient(false);

                                                try {
                                                    dateFormat.parse(s.toString());
                                                } catch (Exception e) {
                                                    dateInputs.get(dateFieldIndex).setText("");
                                                }
                                            }
                                        }
                                    }
                                });

                                try {
                                    // The server maxLength caps date input. Without one, the cap
                                    // is 10, the length of dd/MM/yyyy. A maxLength that parseInt
                                    // rejects throws, and the field then has no length filter.
                                    if (!currentField.getMaxLength().equals("")) {
                                        InputFilter[] iFilters = new InputFilter[1];
                                        iFilters[0] = new InputFilter.LengthFilter(Integer.parseInt(currentField.getMaxLength()));
                                        dateInputs.get(dateIndex).setFilters(iFilters);
                                    } else {
                                        InputFilter[] iFilters = new InputFilter[1];
                                        iFilters[0] = new InputFilter.LengthFilter(10);
                                        dateInputs.get(dateIndex).setFilters(iFilters);
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                inputField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                rowLayout.addView(inputField);
                            }

                            // A numeric maxLength becomes a LengthFilter on the text field. A
                            // value parseInt cannot read is ignored, and the field stays
                            // unlimited.
                            if (!currentField.getMaxLength().equals("")) {
                                try {
                                    InputFilter[] maxLenFilters = new InputFilter[1];
                                    maxLenFilters[0] = new InputFilter.LengthFilter(Integer.parseInt(currentField.getMaxLength()));
                                    inputField.setFilters(maxLenFilters);
                                } catch (Exception e) {
                                }
                            }

                            // A preset value from the server becomes the starting text; otherwise
                            // the field starts empty.
                            if (!currentField.getValue().equals(""))
                                inputField.setText(currentField.getValue());
                            else
                                inputField.setText("");

                            try {
                                // Places the cursor after any preset text. A failure here is
                                // ignored because it only affects the cursor.
                                inputField.setSelection(inputField.getText().length());
                            } catch (Exception e) {
                            }
                        }
                    } else if(currentField.getType().equals("SELECT")) {
                        // options is a shared field, so it is reset before each select field. An
                        // empty option string therefore yields zero options, not the previous
                        // field's list.
                        options = new String[0];

                        if (!currentField.getOptions().equals("")) {
                            // prepareOptions runs on the field before its option string is read
                            // and split.
                            currentField.prepareOptions();
                            // The option string is separated by pipes and split with limit -1, so
                            // empty entries survive. For example, |M|F gives three options, the
                            // first an empty string, which a required spinner treats as not
                            // chosen.
                            options = currentField.getOptions().split("\\|", -1);
                        }

                        if(options.length > 0) {
                            // The PDV field is not a spinner. Its value is chosen in
                            // SignupPdvActivity and shown in this read-only text field.
                            if(currentField.getName().equals("TBCARDPDV#IDPDV")) {
                                inputField = new EditText(RegistraUtenteActivity.this);
                                inputField.setBackground(getResources().getDrawable(R.drawable.arrowbg_layout));
                                inputField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                                // Adds 20dp to the right padding, so ellipsized text ends before
                                // the right edge of the background drawable.
                                inputField.setPadding(inputField.getPaddingLeft(), inputField.getPaddingTop(), inputField.getPaddingRight() + dpToPx(20), inputField.getPaddingBottom());
                                inputField.setMaxLines(1);
                                inputField.setTextIsSelectable(false);
                                inputField.setEllipsize(TextUtils.TruncateAt.END);

                                inputField.setId(y);
                                inputField.setSingleLine(false);
                                inputField.setLines(1);
                                inputField.setSingleLine(true);
                                inputField.setTextSize(13);
                                // The tag lets onActivityResult find this view without knowing its
                                // index.
                                inputField.setTag("SIGNUPPDV");
                                // rowIndex captures this field's position for the click listener,
                                // which reads the field label when tapped and uses it as the
                                // picker title.
                                final Integer rowIndex = y;

                                inputField.setActivated(false);
                                inputField.setClickable(false);
                                // Not focusable, so tapping does not give it focus or bring up the
                                // keyboard. The setOnClickListener call below makes the view
                                // clickable again, so taps still reach the listener.
                                inputField.setFocusable(false);

                                inputField.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                                rowLayout.addView(inputField);

                                // Il punto vendita si sceglie da una schermata dedicata
                                inputField.setOnClickListener(new View.OnClickListener() {
                                    // Opens the picker with the field label as TITOLO. Request
                                    // code 99 is the one onActivityResult checks before filling in
                                    // the chosen name and id.
                                    @Override
                                    public void onClick(View v) {
                                        hideKeyboard();

                                        Intent intent = new Intent(RegistraUtenteActivity.this, SignupPdvActivity.class);
                                        intent.putExtra("TITOLO", fields.get(rowIndex).getLabel());
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                        intent.setPackage(getPackageName());
                                        startActivityForResult(intent, 99);
                                    }
                                });
                            } else {
                                optionSpinner = new Spinner(RegistraUtenteActivity.this);
                                optionSpinner.setBackground(getResources().getDrawable(R.drawable.arrowbg_layout));
                                optionSpinner.setId(y);

                                // The spinner takes the same 1.0 weight as a text input, so select
                                // and text rows line up.
                                optionSpinner.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                                // Each option string becomes one spinner entry, in the order it
                                // appeared in the option string.
                                optionAdapter = new ArrayAdapter<String>(RegistraUtenteActivity.this, android.R.layout.simple_spinner_item, options);
                                optionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                optionSpinner.setAdapter(optionAdapter);

                                // Presets the spinner to the first option equal to the field
                                // value. selectedIndex stays 0 until a match is found, and once it
                                // is non-zero the guard stops later options from overwriting it.
                                // With options A, B, C and value B, it becomes 1. No match and a
                                // match at position 0 both leave position 0 selected.
                                if (!currentField.getValue().equals("")) {
                                    try {
                                        for (int i = 0; i < options.length; i++) {
                                            if (selectedIndex == 0)
                                                selectedIndex = options[i].equals(currentField.getValue()) ? i : 0;
                                        }

                                        optionSpinner.setSelection(selectedIndex);
                                        // Reset right away, because the next select field depends
                                        // on starting from 0.
                                        selectedIndex = 0;
                                    } catch (Exception e) {
                                    }
                                }

                                // The spinner joins the row after the label, and the row is added
                                // to formLayout below.
                                rowLayout.addView(optionSpinner);
                            }
                        } else {
                            // With no options the spinner has no adapter, so getSelectedItem
                            // returns null. submitForm then reports the field if it is required,
                            // and otherwise sends an empty value.
                            optionSpinner = new Spinner(RegistraUtenteActivity.this);
                            optionSpinner.setId(y);

                            rowLayout.addView(optionSpinner);
                        }
                    }

                    // The field row is added after its controls are in place, keeping rows in
                    // field order inside formLayout.
                    formLayout.addView(rowLayout);
                }
            }

            // The privacy row holds the server privacy text beside an icon that opens the privacy
            // page.
            rowLayout = new LinearLayout(RegistraUtenteActivity.this);
            LinearLayout.LayoutParams layoutParams21 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLayout.setPadding(40,20,40,20);
            rowLayout.setLayoutParams(layoutParams21);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);

            privacyText = new TextView(RegistraUtenteActivity.this);
            privacyText.setText(signupList.getPrivacyText());
            privacyText.setTextSize(11);
            privacyText.setBackgroundColor(Color.TRANSPARENT);

            try {
                privacyText.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getBackgroundColor()));
            } catch (Exception e) {
                privacyText.setTextColor(Color.BLACK);
            }

            privacyText.setTextColor(Color.BLACK);
            privacyText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            privacyText.setGravity(Gravity.LEFT);
            privacyText.setPadding(0,0,40,0);

            rowLayout.addView(privacyText);

            infoIcon = new ImageView(RegistraUtenteActivity.this);
            // The info icon is the view's background drawable, which is why the tint below is
            // applied to getBackground().
            infoIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_infologin));
            infoIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            try {
                infoIcon.getBackground().setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getInfoIconColor()), PorterDuff.Mode.SRC_ATOP);
            } catch (Exception e) {
                infoIcon.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            }

            // Tapping the icon opens the privacy URL with an ACTION_VIEW intent. Any exception
            // from parsing or launching, for instance when no app handles the link, is swallowed,
            // and the tap has no effect.
            infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(signupList.getPrivacyUrl()));
                        startActivity(browserIntent);
                    } catch(Exception e) {
                    }
                }
            });

            rowLayout.addView(infoIcon);
            // A bottom border separates the privacy row from the notice text below.
            rowLayout.setBackground(getResources().getDrawable(R.drawable.borderbottom_layout));

            formLayout.addView(rowLayout);

            // The notice row centers the server notice text across the full width, with 20px side
            // margins.
            rowLayout = new LinearLayout(RegistraUtenteActivity.this);
            LinearLayout.LayoutParams layoutParams22 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams22.setMargins(20, 0, 20, 0);
            rowLayout.setLayoutParams(layoutParams22);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            noticeText = new TextView(RegistraUtenteActivity.this);
            noticeText.setText(signupList.getNoticeText());
            try {
                noticeText.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getNoticeColor()));
            } catch (Exception e) {
                noticeText.setTextColor(Color.BLACK);
            }
            // The notice uses size 13 like the field labels, larger than the size 11 privacy and
            // bottom texts.
            noticeText.setTextSize(13);
            noticeText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lparams4 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            rowLayout.addView(noticeText, lparams4);

            formLayout.addView(rowLayout);

            // Cancel and confirm each sit inside a weight-1 wrapper, so the row is split into two
            // equal halves with each button centered in its half.
            rowLayout = new LinearLayout(RegistraUtenteActivity.this);
            LinearLayout.LayoutParams layoutParams22r = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams22r.setMargins(0, 5, 0, 5);
            rowLayout.setLayoutParams(layoutParams22r);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);

            // BOTTONE ANNULLA

            cancelButton = new Button(RegistraUtenteActivity.this);
            // The cancel icon is tinted with the color saved under pref_fc09, or with the server
            // cancel color when that preference is absent. If tinting throws, the plain icon is
            // set instead.
            cancelButton.setText(signupList.getCancelText());

            try {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_annullamod);
                cancelButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);

                BitmapDrawable icon = new BitmapDrawable(getResources(), iconBitmap);
                cancelButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(icon, preferences.getString("pref_fc09", signupList.getCancelColor())), null, null, null);
            } catch (Exception e) {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_annullamod);
                cancelButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);

                BitmapDrawable icon = new BitmapDrawable(getResources(), iconBitmap);
                cancelButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            try {
                // Cancel text uses the server cancel color, and its background matches the form
                // background so the button blends into the page.
                cancelButton.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getCancelColor()));
                cancelButton.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getBackgroundColor()));
            } catch (Exception e) {
                cancelButton.setTextColor(Color.BLACK);
                cancelButton.setBackgroundColor(Color.WHITE);
            }

            cancelButton.setTextSize(13);
            cancelButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            cancelButton.setGravity(Gravity.CENTER);
            // Vertical padding is given in dp through dpToPx, so the button height scales with
            // screen density.
            cancelButton.setPadding(0, dpToPx(10), 0, dpToPx(10));
            LinearLayout linearLayout = new LinearLayout(RegistraUtenteActivity.this);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            linearLayout.addView(cancelButton);
            linearLayout.setGravity(Gravity.CENTER);
            rowLayout.addView(linearLayout);

            // BOTTONE CONFERMA

            confirmButton = new Button(RegistraUtenteActivity.this);
            // The confirm icon follows the same tint rule as the cancel icon, with the server
            // confirm color as the fallback.
            confirmButton.setText(signupList.getConfirmText());

            try {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_conferma);
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);

                BitmapDrawable icon = new BitmapDrawable(getResources(), iconBitmap);
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(icon, preferences.getString("pref_fc09", signupList.getConfirmColor())), null, null, null);
            } catch (Exception e) {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_conferma);
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);

                BitmapDrawable icon = new BitmapDrawable(getResources(), iconBitmap);
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            try {
                // Confirm text uses the server confirm color, again on the form background color.
                confirmButton.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getConfirmColor()));
                confirmButton.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getBackgroundColor()));
            } catch (Exception e) {
                confirmButton.setTextColor(Color.BLACK);
                confirmButton.setBackgroundColor(Color.WHITE);
            }

            // The Facebook button comes from the XML layout. It is shown and styled only when the
            // signup data sets the flag to S; otherwise its visibility stays as the layout defines
            // it.
            if(signupList.getFacebookEnabled().equals("S")) {
                try {
                    getResources().getDrawable(R.drawable.ic_fblist).setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getFacebookColor()), PorterDuff.Mode.SRC_ATOP);
                } catch (Exception e) {
                    getResources().getDrawable(R.drawable.ic_fblist).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                }

                facebookButton.setVisibility(View.VISIBLE);
                facebookButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_fblist), null, null, null);
                // An empty server text falls back to the lbl_registratifb string resource.
                facebookButton.setText((signupList.getFacebookText().equals("") ? getString(R.string.lbl_registratifb) : signupList.getFacebookText()));

                try {
                    facebookButton.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getFacebookColor()));
                    facebookButton.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getBackgroundColor()));
                } catch (Exception e) {
                    facebookButton.setTextColor(Color.BLACK);
                    facebookButton.setBackgroundColor(Color.WHITE);
                }
            }

            // Styling of the confirm button continues after the Facebook block, which does not
            // depend on these settings.
            confirmButton.setTextSize(13);
            confirmButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            confirmButton.setGravity(Gravity.CENTER);
            LinearLayout linearLayout2 = new LinearLayout(RegistraUtenteActivity.this);
            linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            linearLayout2.addView(confirmButton);
            linearLayout2.setGravity(Gravity.CENTER);
            confirmButton.setPadding(0, dpToPx(10), 0, dpToPx(10));
            rowLayout.addView(linearLayout2);
            formLayout.addView(rowLayout);

            rowLayout = new LinearLayout(RegistraUtenteActivity.this);
            LinearLayout.LayoutParams layoutParams23 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams23.setMargins(20, 5, 20, 5);
            rowLayout.setLayoutParams(layoutParams23);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The bottom row shows the server bottom text, centered, in its own color.
            bottomText = new TextView(RegistraUtenteActivity.this);
            bottomText.setText(signupList.getBottomText());
            bottomText.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + signupList.getBottomTextColor()));
            bottomText.setTextSize(11);
            bottomText.setGravity(Gravity.CENTER);
            bottomText.setPadding(0,0,0,10);

            LinearLayout.LayoutParams lparams5 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            rowLayout.addView(bottomText, lparams5);
            formLayout.addView(rowLayout);

            // The click listener is attached whether or not the button was made visible.
            facebookButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loginWithFacebook();
                }
            });

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing true makes submitForm show the collected errors. The Facebook path
                    // passes false instead.
                    submitForm(true);
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel hides the keyboard, closes this screen and opens LoginActivity. Back
                    // and the blocking error dialogs use the same exit.
                    hideKeyboard();
                    RegistraUtenteActivity.this.finish();
                    Intent intent = new Intent(RegistraUtenteActivity.this,
                            LoginActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Starts a Facebook login asking for public_profile, email and user_birthday. On success, the
     * profile is requested from the Graph API, the form is prefilled and submitForm(false) runs. A
     * cancel only dismisses any progress dialog, and errors show a generic dialog that leaves the
     * form unchanged.
     */
    public void loginWithFacebook() {
        try {
            // Logging out first drops any session left from an earlier attempt, so each tap starts
            // a fresh login.
            LoginManager.getInstance().logOut();

            // A new CallbackManager is made for each attempt. onActivityResult forwards the login
            // activity's result to it, and that is how the callback below gets invoked.
            callbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().logInWithReadPermissions(
                    RegistraUtenteActivity.this,
                    Arrays.asList("public_profile", "email", "user_birthday"));
            // The callback is registered right after the login starts. The outcome comes back
            // later through onActivityResult on the UI thread, so registration is done before the
            // result is delivered.
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        public void onSuccess(LoginResult loginResult) {
                            loadFacebookProfile(loginResult);
                        }

                        // A progress dialog exists only if an earlier login reached the profile
                        // step, so the null check guards the first attempt.
                        public void onCancel() {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }

                        // A login error shows the generic message and keeps the current form
                        // contents.
                        public void onError(FacebookException exception) {
                            AlertDialog alertDialog = new AlertDialog.Builder(RegistraUtenteActivity.this).create();
                            alertDialog.setMessage(getString(R.string.lbl_erroreope));
                            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            alertDialog.show();
                        }

                        // Fetches id, name, email, gender and birthday for the logged-in user with
                        // the access token just obtained. The request runs asynchronously, and its
                        // callback handles the result when it completes.
                        public void loadFacebookProfile(final LoginResult loginResult) {
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object,
                                                                GraphResponse response) {
                                            // A Graph error shows the generic message, and nothing
                                            // in the form is changed.
                                            if (response.getError() != null) {
                                                // Handle errore.
                                                AlertDialog alertDialog = new AlertDialog.Builder(RegistraUtenteActivity.this).create();
                                                alertDialog.setMessage(getString(R.string.lbl_erroreope));
                                                alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                });

                                                alertDialog.show();
                                            } else {
                                                try {
                                                    try {
                                                        // Each optional property is read on its own, so a
                                                        // missing one becomes an empty string without
                                                        // aborting the others.
                                                        userEmail = object.getString("email");
                                                    } catch(Exception e) {
                                                        userEmail = "";
                                                    }

                                                    try {
                                                        facebookId = object.getString("id");
                                                    } catch(Exception e) {
                                                        facebookId = "";
                                                    }

                                                    try {
                                                        userGender = object.getString("gender");
                                                    } catch(Exception e) {
                                                        userGender = "";
                                                    }

                                                    try {
                                                        userBirthday = object.getString("birthday");
                                                    } catch(Exception e) {
                                                        userBirthday = "";
                                                    }

                                                    userFirstName = "";
                                                    userLastName = "";

                                                    try {
                                                        // The name is split on spaces. A two-word name A B
                                                        // gives first name A and last name B. A single word
                                                        // has no second element, so the index throws and the
                                                        // catch keeps the whole name as the first name. If
                                                        // name itself is missing, getString throws a
                                                        // JSONException, which the outer catch turns into an
                                                        // error dialog.
                                                        String[] fullName = object.getString("name").split(" ", -1);
                                                        userFirstName = fullName[0];
                                                        userLastName = fullName[1];
                                                    } catch(Exception e) {
                                                        userFirstName = object.getString("name");
                                                        userLastName = "";
                                                    }

                                                    // Mostro l'avanzamento
                                                    loadingDialog = new ProgressDialog(RegistraUtenteActivity.this);
                                                    // The progress dialog cannot be dismissed by the
                                                    // user. It is closed in the UI-thread runnable below
                                                    // once the form has been filled.
                                                    loadingDialog.setCancelable(false);

                                                    loadingDialog.show();
                                                    // The custom layout is set after show(), and a
                                                    // progress bar and the lbl_caricamento text are then
                                                    // placed into it.
                                                    loadingDialog.setContentView(R.layout.activity_dialog);

                                                    LinearLayout layoutProgressBar = (LinearLayout) loadingDialog.findViewById(R.id.dialog_layoutProgressBar);
                                                    ProgressBar mProgress = new ProgressBar(RegistraUtenteActivity.this, null, android.R.attr.progressBarStyle);
                                                    mProgress.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                                    mProgress.setPadding(0, 0, 0, 10);
                                                    layoutProgressBar.addView(mProgress);

                                                    TextView txtDescr = (TextView) loadingDialog.findViewById(R.id.dialog_txtDescr);
                                                    txtDescr.setText(getString(R.string.lbl_caricamento));

                                                    // The thread does no work of its own. It posts the
                                                    // prefill back to the UI thread, where views may be
                                                    // touched, so the fill runs after this callback
                                                    // returns and the progress dialog is on screen.
                                                    Thread writingThread = new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        /*
                                                                        *   Valorizza i campi del form con i dati recuperati dall'account Facebook:
                                                                        *   nome, cognome, email e data di nascita negli EditText,
                                                                        *   il sesso negli Spinner selezionando la voce M se maschio e F se femmina
                                                                        * */

                                                                        for (int f = 0; f < fields.size(); f++) {
                                                                            // Indices match the view ids set in buildForm, so f
                                                                            // finds the input of fields[f]. Fields without a
                                                                            // view give null and match none of the branches.
                                                                            View fieldView = formLayout.findViewById(f);

                                                                            if (fieldView instanceof EditText) {
                                                                                EditText editText = (EditText) fieldView;

                                                                                // Field names are compared upper-cased, so the
                                                                                // server may send them in any case.
                                                                                if (fields.get(f).getName().toUpperCase().equals("ANCLIENTE#NOME"))
                                                                                    editText.setText((!userFirstName.equals("") ? userFirstName : ""));
                                                                                else if (fields.get(f).getName().toUpperCase().equals("ANCLIENTE#COGNOME"))
                                                                                    editText.setText((!userLastName.equals("") ? userLastName : ""));
                                                                                else if (fields.get(f).getName().toUpperCase().equals("ANCLIENTE#EMAIL"))
                                                                                    editText.setText((!userEmail.equals("") ? userEmail : ""));
                                                                                else if (fields.get(f).getName().toUpperCase().equals("ANCLIENTE#CITTA")) {
                                                                                    // La città non viene compilata
                                                                                }
                                                                                else if (fields.get(f).getName().toUpperCase().equals("ANCLIENTE#DATANASC")) {
                                                                                    // Facebook birthdays are parsed as MM/dd/yyyy and
                                                                                    // rewritten in the form's dd/MM/yyyy format:
                                                                                    // 07/25/1990 becomes 25/07/1990. An empty or
                                                                                    // differently shaped birthday fails the strict parse
                                                                                    // and leaves the field unchanged.
                                                                                    try {
                                                                                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                                                                                        dateFormat.setLenient(false);
                                                                                        Date date = dateFormat.parse(userBirthday);
                                                                                        dateFormat.applyPattern("dd/MM/yyyy");

                                                                                        editText.setText(dateFormat.format(date));
                                                                                    } catch (Exception e) {
                                                                                    }
                                                                                }
                                                                            } else if (fieldView instanceof CheckBox) {
                                                                                // Niente
                                                                            } else if (fieldView instanceof Spinner) {
                                                                                Spinner spinner = (Spinner) fieldView;

                                                                                try {
                                                                                    // For the gender field, the option M is chosen when
                                                                                    // Facebook reports male and F when it reports
                                                                                    // female; options are compared case-insensitively.
                                                                                    // Any other value leaves the selection as it was.
                                                                                    if (fields.get(f).getName().toUpperCase().equals("ANCLIENTE#SESSO")) {
                                                                                        for (int i = 0; i < spinner.getCount(); i++) {
                                                                                            try {
                                                                                                if ((spinner.getItemAtPosition(i).toString().toUpperCase().equals("M") && userGender.equals("male")) ||
                                                                                                        (spinner.getItemAtPosition(i).toString().toUpperCase().equals("F") && userGender.equals("female"))) {
                                                                                                    spinner.setSelection(i);
                                                                                                }
                                                                                            } catch (Exception e) {
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                }
                                                                            }
                                                                        }
                                                                    } catch(Exception e) {
                                                                    }

                                                                    // Dismisses the progress dialog and submits without
                                                                    // showing errors. A complete form goes straight to
                                                                    // SIGNUPREG, and an incomplete one stays on screen,
                                                                    // prefilled, for the user to finish and confirm.
                                                                    loadingDialog.dismiss();
                                                                    submitForm(false);
                                                                }
                                                            });
                                                        }
                                                    });

                                                    writingThread.start();
                                                } catch (JSONException e) {
                                                    AlertDialog alertDialog = new AlertDialog.Builder(RegistraUtenteActivity.this).create();
                                                    alertDialog.setMessage(getString(R.string.lbl_erroreope));
                                                    alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    });

                                                    alertDialog.show();
                                                }
                                            }
                                        }
                                    });

                            Bundle parameters = new Bundle();
                            // These are the Graph fields the callback above reads.
                            parameters.putString("fields", "id,name,email,gender, birthday");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }
                    });
        } catch (Exception e) {
            AlertDialog alertDialog = new AlertDialog.Builder(RegistraUtenteActivity.this).create();
            alertDialog.setMessage(getString(R.string.lbl_erroreope));
            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Validates every input view and, when nothing fails, sends a SIGNUPREG request whose v03 and
     * v04 are the field names and values joined with pipes. Errors are collected one line per
     * problem. With showErrors true they appear in a single dialog; with false nothing is shown.
     * handleDocument handles the reply.
     */
    public void submitForm(Boolean showErrors) {
        hideKeyboard();

        String errorString = "";

        // Controlla i valori degli input
        for(int j=0; j<fields.size(); j++) {
            // The view with id j is the input buildForm created for fields[j]; it is null when the
            // field has no name.
            View fieldView = formLayout.findViewById(j);

            // EditText
            if (fieldView instanceof EditText) {
                EditText editText = (EditText) fieldView;

                // Checks run on the trimmed text. A blank text matters only when the field is
                // required.
                if (!editText.getText().toString().trim().equals("")) {
                    // The three flags are reset for each non-empty field, and the checks run in
                    // order: format first, then minimum length if the format passed, then maximum
                    // length if the minimum passed. As a result, each field adds at most one error
                    // line.
                    fieldValid = true;
                    minLengthOk = true;
                    maxLengthOk = true;

                    // Controllo la validità del campo (se data, email, tel)
                    if (fields.get(j).getInputType().equals("DATE")) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        dateFormat.setLenient(false);

                        try {
                            // A date must be exactly ten characters and parse strictly as
                            // dd/MM/yyyy. 12/05/20 fails on length and 30/02/2020 fails on
                            // parsing; both give the date format message.
                            if(editText.getText().toString().trim().length() == 10) {
                                dateFormat.parse(editText.getText().toString().trim());
                            } else {
                                errorString = errorString + String.format(getString(R.string.lbl_campo_formatodata), fields.get(j).getDisplayName()) + "\n";
                                fieldValid = false;
                            }
                        } catch (Exception e) {
                            errorString = errorString + String.format(getString(R.string.lbl_campo_formatodata), fields.get(j).getDisplayName()) + "\n";
                            fieldValid = false;
                        }
                    } else if (fields.get(j).getInputType().equals("EMAIL")) {
                        if (!Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString().trim()).matches()) {
                            errorString = errorString + String.format(getString(R.string.lbl_campo_formatomail), fields.get(j).getDisplayName()) + "\n";
                            fieldValid = false;
                        }
                    } else if (fields.get(j).getInputType().equals("TEL")) {
                        if (!AppUtils.isValidPhoneNumber(editText.getText().toString().trim())) {
                            errorString = errorString + String.format(getString(R.string.lbl_campo_formatotel), fields.get(j).getDisplayName()) + "\n";
                            fieldValid = false;
                        }
                    }

                    if (fieldValid) {
                        if (!fields.get(j).getMinLength().equals("") && fields.get(j).getMinLength() != null) {
                            // minLength and maxLength are decimal strings. With a minLength of 5,
                            // the text abc (length 3) gives the minimum-length message, which
                            // carries the 5.
                            if (editText.getText().toString().trim().length() < Integer.parseInt(fields.get(j).getMinLength())) {
                                errorString = errorString + String.format(getString(R.string.lbl_campo_minlen), fields.get(j).getDisplayName(), fields.get(j).getMinLength()) + "\n";
                                minLengthOk = false;
                            }
                        }

                        if (minLengthOk) {
                            if (!fields.get(j).getMaxLength().equals("") && fields.get(j).getMaxLength() != null) {
                                // A maxLength filter was already set on most text inputs while
                                // typing, so this check mainly catches preset values and fields
                                // without a filter.
                                if (editText.getText().toString().trim().length() > Integer.parseInt(fields.get(j).getMaxLength())) {
                                    errorString = errorString + String.format(getString(R.string.lbl_campo_maxlen), fields.get(j).getDisplayName(), fields.get(j).getMaxLength()) + "\n";
                                    maxLengthOk = false;
                                }
                            }
                        }
                    }
                } else {
                    // An empty text field adds the required message only when its required flag is
                    // S; optional empty fields pass.
                    if (fields.get(j).getRequired().equals("S")) {
                        // OBBLIGATORIO
                        errorString = errorString + String.format(getString(R.string.lbl_campo_obbligatorio), fields.get(j).getDisplayName()) + "\n";
                    }
                }
            }
            // CheckBox
            else if (fieldView instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) fieldView;

                // A required checkbox must be ticked; an unticked one adds the required message.
                if (fields.get(j).getRequired().equals("S") && !checkBox.isChecked()) {
                    // OBBLIGATORIO
                    errorString = errorString + String.format(getString(R.string.lbl_campo_obbligatorio), fields.get(j).getDisplayName()) + "\n";
                }
            }
            // Spinners
            else if (fieldView instanceof Spinner) {
                Spinner spinner = (Spinner) fieldView;

                // A required spinner fails when nothing is selected or when the selected option is
                // blank, such as the empty first entry produced by a leading pipe.
                if (fields.get(j).getRequired().equals("S") && (spinner.getSelectedItem() == null || spinner.getSelectedItem().toString().trim().equals("") || spinner.getSelectedItem().toString().trim() == null)) {
                    // OBBLIGATORIO
                    errorString = errorString + String.format(getString(R.string.lbl_campo_obbligatorio), fields.get(j).getDisplayName()) + "\n";
                }
            }
        }

        // Query parameters
        if(errorString.equals("")) {
            // Cleared first, so that a repeated submit does not append to the strings built by an
            // earlier attempt.
            fieldNames = "";
            fieldValues = "";

            for(int f=0; f<fields.size(); f++) {
                // Only named fields are sent, in list order, so the nth name pairs with the nth
                // value on the server side.
                if(!fields.get(f).getName().equals("") && fields.get(f).getName() != null) {
                    fieldNames += fields.get(f).getName() + "|";

                    View fieldView = formLayout.findViewById(f);

                    if(fieldView instanceof EditText) {
                        // For the PDV field, the stored picker id is sent instead of the displayed
                        // name, and it is empty if nothing was picked.
                        if(!fields.get(f).getName().equals("TBCARDPDV#IDPDV")) {
                            EditText editText = (EditText) fieldView;
                            fieldValues += editText.getText().toString().trim() + "|";
                        } else {
                            // Campo PDV: si invia l'id del punto vendita scelto
                            fieldValues += selectedPdvId + "|";
                        }
                    } else if(fieldView instanceof CheckBox) {
                        CheckBox checkBox = (CheckBox) fieldView;
                        // A checkbox is sent as S when ticked and as an empty string otherwise,
                        // mirroring how buildForm reads the preset.
                        fieldValues += (checkBox.isChecked() ? "S" : "");
                        fieldValues += "|";
                    } else if(fieldView instanceof Spinner) {
                        Spinner spinner = (Spinner) fieldView;
                        // A spinner without an adapter or selection sends an empty value.
                        fieldValues += (spinner.getSelectedItem() == null ? "" : spinner.getSelectedItem().toString().trim()) + "|";
                    }
                }
            }

            params = new ArrayList<>();
            // The same V01 and V02 extras used to load the list go with the registration, followed
            // by the joined names and values.
            param = new RequestParam("v01", getIntent().getStringExtra("V01"));
            params.add(param);
            param = new RequestParam("v02", getIntent().getStringExtra("V02"));
            params.add(param);
            // Each piece ends in a pipe, so the last character is dropped: NOME|EMAIL| is sent as
            // NOME|EMAIL.
            param = new RequestParam("v03", fieldNames.substring(0, fieldNames.length() - 1));
            params.add(param);
            param = new RequestParam("v04", fieldValues.substring(0, fieldValues.length() - 1));
            params.add(param);

            // The reply reaches handleDocument under the name SIGNUPREG.
            currentTask = new SignupTask(this, "SIGNUPREG", params).execute();
        } else if (showErrors){
            // Mostro l'errore di riassunto con tutti gli errori dei campi (valori inseriti non validi o obbligatori mancanti)
            AlertDialog alertDialog = new AlertDialog.Builder(RegistraUtenteActivity.this).create();
            alertDialog.setTitle(getString(R.string.lbl_erroreoperazione));
            // Drops the newline after the last error line, so the dialog ends without a blank
            // line.
            alertDialog.setMessage(errorString.substring(0, errorString.length() - 1));
            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Forwards every result to the Facebook CallbackManager, then handles request 99 from the PDV
     * picker: the chosen name is shown in the tagged PDV field, and the chosen id is kept for
     * submitForm. When no Facebook login has run yet, callbackManager is null and the call throws;
     * the catch repeats the picker handling, so the choice is still applied.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            callbackManager.onActivityResult(requestCode, resultCode, data);

            // Only an OK result from the PDV picker changes anything. A cancelled picker leaves
            // the previous choice in place.
            if (requestCode == 99 && resultCode == RESULT_OK) {
                // Setto il testo nel campo
                selectedPdvName = data.getStringExtra("PDVSCELTO");
                // The id is stored separately because the field only displays the name, and
                // submitForm needs the id.
                selectedPdvId = data.getStringExtra("IDPDVSCELTO");

                EditText pdvEditText = (EditText) formLayout.findViewWithTag("SIGNUPPDV");
                pdvEditText.setText(selectedPdvName);
            }
        } catch(Exception e) {
            if (requestCode == 99 && resultCode == RESULT_OK) {
                // Setto il testo nel campo
                selectedPdvName = data.getStringExtra("PDVSCELTO");
                selectedPdvId = data.getStringExtra("IDPDVSCELTO");

                EditText pdvEditText = (EditText) formLayout.findViewWithTag("SIGNUPPDV");
                pdvEditText.setText(selectedPdvName);
            }
        }
    }

    /**
     * Back closes this screen and explicitly starts LoginActivity, the same exit as the cancel
     * button.
     */
    @Override
    public void onBackPressed() {
        RegistraUtenteActivity.this.finish();
        Intent intent = new Intent(RegistraUtenteActivity.this,
                LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Binds the fixed header views and the form container, then builds the form. The signup data
     * comes either from the SIGNUPLISTCLASS extra or, without that extra, from a server request
     * made first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registrautente_layout);

        // Preferences must be loaded before buildForm runs, because the button tint reads
        // pref_fc09.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        mainLayout = (LinearLayout) findViewById(R.id.registrautente_mainLayout);
        formLayout = (LinearLayout) findViewById(R.id.registrautente_Layout);
        titleText = (TextView) findViewById(R.id.registrautente_txtTitle);
        descrText = (TextView) findViewById(R.id.registrautente_txtDescr1);
        // The Facebook button is the only form button declared in the XML layout; cancel and
        // confirm are created in buildForm.
        facebookButton = (Button) findViewById(R.id.registrautente_btnRegistratiFb);

        if("S".equals("N")) {
            licenseChecker = new LicenseChecker(this,
                    "",
                    "YOUR_SERVICE_KEY", getString(R.string.s_software_version), "YOUR_TENANT_ID");
        } else {
            licenseChecker = new LicenseChecker(this,
                    "",
                    "YOUR_SERVICE_KEY", getString(R.string.s_software_version), "YOUR_DOWNLOAD_ID");
        }

        // A caller that already holds the signup data passes it here, and the network request is
        // skipped.
        if(getIntent().hasExtra("SIGNUPLISTCLASS")) {
            signupList = getIntent().getParcelableExtra("SIGNUPLISTCLASS");
            buildForm();
        } else {
            loadSignupList();
        }
    }

    /**
     * Touches that no child view consumes arrive here. The keyboard is hidden, and returning true
     * marks the event as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Nasconde la tastiera quando si tocca il layout
        hideKeyboard();

        return true;
    }

    /**
     * Receives the outcome of each SignupTask. With check true, the document is parsed according
     * to functionName: SIGNUPLIST builds the form, and SIGNUPREG shows the server's error or
     * message or moves on. With check false, errorString is shown and its button returns to
     * LoginActivity. Any exception while handling shows a generic error dialog.
     */
    @Override
    public void handleDocument(Boolean check, Document doc, String functionName, String errorString) {
        try {
            if (check) {
                AlertDialog alertDialog;

                if (functionName.equals("SIGNUPLIST")) {
                    // The parsed list replaces any earlier signupList, and buildForm reads it
                    // immediately.
                    signupList = new SignupListData(doc, RegistraUtenteActivity.this);
                    buildForm();
                }

                if (functionName.equals("SIGNUPREG")) {
                    signupResult = new SignupResult(doc, RegistraUtenteActivity.this);

                    // An error or a message from the registration keeps the user on the form, so
                    // they can correct it and confirm again.
                    if (!signupResult.getErrorMessage().equals("")) {
                        alertDialog = new AlertDialog.Builder(RegistraUtenteActivity.this).create();
                        alertDialog.setMessage(signupResult.getErrorMessage());
                        alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        alertDialog.show();
                    } else {
                        if(!signupResult.getMessage().equals("")) {
                            alertDialog = new AlertDialog.Builder(RegistraUtenteActivity.this).create();
                            alertDialog.setMessage(signupResult.getMessage());
                            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            alertDialog.show();
                        } else {
                            // Reached only when the server returned neither an error nor a
                            // message, which counts as a completed registration.
                            Intent nextIntent;

                            // With auto-login set to S, the returned login and password are stored
                            // under pref_login and pref_password before MainActivity starts;
                            // commit writes them synchronously.
                            if (signupResult.getAutoLogin().equals("S")) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("pref_login", signupResult.getLogin());
                                editor.putString("pref_password", signupResult.getPassword());
                                editor.commit();

                                nextIntent = new Intent(RegistraUtenteActivity.this, MainActivity.class);
                            } else {
                                // Otherwise a result screen starts. It receives the signup colors
                                // and texts, plus the result title and text from the server.
                                nextIntent = new Intent(RegistraUtenteActivity.this, EsitoRegistrazioneActivity.class);
                                // The result screen takes its colors and note from signupList and
                                // its title and text from signupResult, so both must be present
                                // here.
                                nextIntent.putExtra("C01", signupList.getBackgroundColor());
                                nextIntent.putExtra("FC01", signupList.getLabelColor());
                                nextIntent.putExtra("C02", signupList.getTitleBackgroundColor());
                                nextIntent.putExtra("FC02", signupList.getTitleColor());
                                nextIntent.putExtra("T02", signupList.getTitle());
                                nextIntent.putExtra("FC10", signupList.getResultTitleColor());
                                nextIntent.putExtra("FC11", signupList.getResultTextColor());
                                nextIntent.putExtra("FC12", signupList.getResultNoteColor());
                                nextIntent.putExtra("T10", signupResult.getResultTitle());
                                nextIntent.putExtra("T11", signupResult.getResultText());
                                nextIntent.putExtra("T12", signupList.getResultNote());
                            }

                            startActivity(nextIntent);
                            // Finishing after the start means back from the next screen does not
                            // return to the completed form.
                            RegistraUtenteActivity.this.finish();
                        }
                    }
                }
            } else {
                // A failed task shows its errorString, and closing the dialog leaves for
                // LoginActivity because the form cannot continue.
                AlertDialog alertDialog = new AlertDialog.Builder(RegistraUtenteActivity.this).create();
                alertDialog.setMessage(errorString);
                alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RegistraUtenteActivity.this.finish();
                        Intent intent = new Intent(RegistraUtenteActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                        // The dialog is cancelled after the navigation calls; finish only takes
                        // effect once this click handler returns.
                        dialog.cancel();
                    }
                });

                alertDialog.show();
            }
        } catch (Exception e) {
            // Any exception during parsing or navigation ends in the generic message, and the
            // screen stays as it was.
            AlertDialog alertDialog = new AlertDialog.Builder(RegistraUtenteActivity.this).create();
            alertDialog.setMessage(getString(R.string.lbl_erroreope));
            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertDialog.show();
        }
    }
}

/*
 * Runs one form-encoded POST to the host URL off the UI thread and hands the parsed XML reply back
 * to the activity that started it. The constructor picks the delivery route: the two shorter ones
 * use no dialog and deliver to handleDocument, while the four-argument one shows a non-cancelable
 * progress dialog in onPreExecute and passes the reply together with that dialog to onDataLoaded.
 * doInBackground builds the request from the host code, the caller's parameters and values read
 * from the default shared preferences. On any failure it returns null with error set, which
 * onPostExecute turns into a false result flag.
 */
package it.nbf.applibrary;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Host call: posts the host code, the request parameters and the common fields to s_host_url
 * and hands the XML reply to the calling activity on the UI thread.
 */
public class SignupTask extends AsyncTask<Void, Void, Document> {

    private final AppActivity activity;
    private final String code;
    private final List<RequestParam> params;
    private final boolean withDialog;
    private final boolean autoClose;
    /**
     * Created lazily by showProgressDialog, so it stays null for a task built without a dialog
     * unless that method is called from outside; stopProgress copes with null.
     */
    private ProgressDialog progress;
    /**
     * Stays "" on success and is set only in the catch of doInBackground; onPostExecute reads it
     * after doInBackground has returned.
     */
    private String error = "";

    public SignupTask(AppActivity activity, String code) {
        // An empty list keeps the addAll in doInBackground valid when the caller has no
        // parameters.
        this(activity, code, new ArrayList<RequestParam>());
    }

    public SignupTask(AppActivity activity, String code, List<RequestParam> params) {
        this.activity = activity;
        this.code = code;
        this.params = params;
        this.withDialog = false;
        this.autoClose = true;
    }

    /**
     * The reply goes to onDataLoaded with the progress dialog. With autoClose false the screen
     * closes the dialog itself.
     */
    public SignupTask(AppActivity activity, String code, List<RequestParam> params, boolean autoClose) {
        this.activity = activity;
        this.code = code;
        this.params = params;
        this.withDialog = true;
        this.autoClose = autoClose;
    }

    public void showProgressDialog() {
        // One dialog is reused across calls, so calling this twice shows the same dialog instead
        // of stacking two.
        if (progress == null) {
            progress = new ProgressDialog(activity);
            progress.setMessage(activity.getString(R.string.lbl_caricamento));
            progress.setCancelable(false);
        }
        progress.show();
    }

    public void stopProgress() {
        // The isShowing check makes repeated calls harmless, for example when the screen has
        // already closed the dialog itself.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        if (withDialog) {
            showProgressDialog();
        }
    }

    @Override
    protected Document doInBackground(Void... voids) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        List<KeyValuePair> fields = new ArrayList<KeyValuePair>();
        // Fields go out in a fixed order: codice first, the caller's parameters in list order,
        // then credentials, language, installation id and the optional position. Duplicate keys
        // are not merged and are all sent.
        fields.add(new KeyValuePair("codice", code));
        fields.addAll(params);
        fields.add(new KeyValuePair("pref_login", prefs.getString("pref_login", "")));
        // The password falls back to the value stored under pref_pwd when pref_password is absent,
        // and then to "".
        fields.add(new KeyValuePair("pref_password", prefs.getString("pref_password", prefs.getString("pref_pwd", ""))));
        fields.add(new KeyValuePair("pref_lang", prefs.getString("pref_lang", "")));
        fields.add(new KeyValuePair("installationid", InstallationId.getInstallationId(activity)));
        // The position is sent only when both s_lat and s_lon are non-empty; if only one is
        // stored, neither is sent.
        if (!prefs.getString("s_lat", "").equals("") && !prefs.getString("s_lon", "").equals("")) {
            fields.add(new KeyValuePair("s_lat", prefs.getString("s_lat", "")));
            fields.add(new KeyValuePair("s_lon", prefs.getString("s_lon", "")));
        }
        try {
            StringBuilder body = new StringBuilder();
            for (KeyValuePair field : fields) {
                // '&' goes before every field but the first, giving for example
                // codice=HELPLIST&pref_login=...
                if (body.length() > 0) {
                    body.append('&');
                }
                // URLEncoder turns a space into '+' and reserved characters into %XX, so "a b&c"
                // becomes "a+b%26c". A null value is sent as an empty value.
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(activity.getString(R.string.s_host_url)).openConnection();
            // The connect limit is 15 s and the read limit 30 s; a timeout throws, and the catch
            // below handles it.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // HttpURLConnection throws here on an HTTP error status (400 or above), so such
            // replies also end in the catch.
            InputStream in = connection.getInputStream();
            // A parse failure is caught as well. Every kind of failure gives the same generic
            // lbl_erroreope text and a null document.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            in.close();
            return doc;
        } catch (Exception ex) {
            error = activity.getString(R.string.lbl_erroreope);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Document doc) {
        // With autoClose false, the dialog stays on screen and is handed to onDataLoaded, and the
        // screen must dismiss it. Without a dialog, stopProgress still runs in case
        // showProgressDialog was called from outside.
        if (withDialog) {
            if (autoClose) {
                stopProgress();
            }
            // The result flag is just doc != null, so it is true even when the reply itself
            // reports a host or application error.
            activity.onDataLoaded(doc != null, doc, code, error, progress);
        } else {
            stopProgress();
            activity.handleDocument(doc != null, doc, code, error);
        }
    }
}

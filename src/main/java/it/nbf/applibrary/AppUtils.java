/*
 * Stateless static helpers used by the screens. Most of them read string preferences written by
 * the config parser (colours, visibility flags, texts, hints) and apply them to views. They report
 * through their return value whether anything was applied. The rest show an alert on the main
 * thread, check email and phone formats, and turn a numeric barcode option into a list of format
 * names.
 */
package it.nbf.applibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    public static String formatTwoDigits(int value) {

        // Pads to at least two digits, so 7 becomes "07" while 123 stays "123".
        return String.format("%02d", value);
    }

    /**
     * Legge un colore dalle preferenze
     * @param obj Activity che chiama
     * @param numeroPref Codice colore
     * @return Codice stringa esadecimale se impostato, altrimenti stringa vuota
     */
    public static String getColorFromPref(AppActivity obj, String numeroPref){
        String hex = "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(obj);
        try {
            // A missing key or an empty stored value both give "". Otherwise "#" is added in
            // front, so "FF0000" becomes "#FF0000". A value stored as a non-string type makes
            // getString throw, which is logged and also gives "".
            if (prefs.contains(numeroPref) && prefs.getString(numeroPref, "").equals("") != true) {
                hex = "#" + prefs.getString(numeroPref, "");
            }
        } catch (Exception ex) {
            Log.e("SP_Utility", "getColorFromPref-"+ex.getMessage());
        }

        return hex;
    }

    public static void showMessage(final Context context, final String message) {
        // An empty title means no title is set, and empty button text means the default OK label
        // is used.
        showMessageWithTitle(context, message, "", "");
    }

    public static void showMessageWithTitle(final Context context, final String message, final String title, final String btnText) {

        // When the caller is the MainActivity class, nothing is shown.
        if(context.getClass().getSimpleName().equals("MainActivity"))
            return ;

        // Posting to the main looper lets this be called from background threads. The dialog is
        // built only when the posted task runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setMessage(message);
                if (title != "")
                    alert.setTitle(title);
                alert.setButton(DialogInterface.BUTTON_POSITIVE, btnText.equals("")?context.getString(R.string.btn_ok):btnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alert.show();
                // The layout params are set after show() because the dialog's buttons exist only
                // once it is shown. They stretch the single button across the width and centre it.
                LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                positiveButtonLL.gravity = Gravity.CENTER;
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(positiveButtonLL);
            }
        });
    }

    public static boolean setVisibilityFromPref(AppActivity obj, View v, String numeroPref){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(obj);
        if (prefs.contains(numeroPref)) {
            // The comparison ignores case. "N" hides the view with GONE and "S" shows it. Any
            // other value, or a missing key, leaves the view unchanged. The method returns true
            // only if the visibility actually changed, so "s" on a view that is already visible
            // returns false.
            String value = prefs.getString(numeroPref, "").toUpperCase();
            switch (value) {
                case "N":
                    if (v.getVisibility() == View.VISIBLE) {
                        v.setVisibility(View.GONE);
                        return true;
                    }
                    break;
                case "S":
                    if (v.getVisibility() != View.VISIBLE) {
                        v.setVisibility(View.VISIBLE);
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    public static boolean setTextFromPref(AppActivity obj, TextView tv, String numeroPref){
        boolean ret = false;
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(obj);
        if(prefs.contains(numeroPref)){
            // A key that is present but holds an empty string still clears the text and returns
            // true.
            tv.setText(prefs.getString(numeroPref, ""));
            ret = true;
        }
        return ret;
    }
    public static boolean isValidEmail(String strEmail) {
        boolean validate = false;
        Pattern ptrEmail = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$");

        Matcher mtc = ptrEmail.matcher(strEmail);
        if(mtc.matches()){
            if(strEmail.length()<=100){
                validate=true;
            }
        }

        return validate;
    }

    public static boolean isValidPhoneNumber(String strPhone) {
        // Allows an optional leading "+" followed by 6 to 14 digits only. "+39123456" passes,
        // while "12345" or any text with spaces fails.
        return Pattern.compile("^((\\+)|())[0-9]{6,14}$").matcher(strPhone).matches();
    }

    public static boolean setHintFromPref(AppActivity obj, TextView tv, String numeroPref){
        boolean ret = false;
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(obj);
        if(prefs.contains(numeroPref)){
            tv.setHint(prefs.getString(numeroPref, ""));
            ret = true;
        }
        return ret;
    }

    public static boolean isAccepted(String code) {
        return true;
    }

    public static boolean isCardCode( String code ){
        // The match is exact and case-sensitive against two fixed codes.
        return code.equals( "CARDNBF1" ) || code.equals( "CARD_NBF1" ) ;
    }

    public static String barcodeFormatsFor( String code ){
        // The codes act as sums of flags: 1 is QRCode, 2 is Code128Code, 4 is Code39Code and 8 is
        // EAN13Code. For example, "11" = 1+2+8 gives "QRCode,Code128Code,EAN13Code". Anything
        // outside "1" to "15", such as "0" or "16", gives "".
        switch (code){
            case "1":
                return "QRCode";
            case "2":
                return "Code128Code";
            case "3":
                return "QRCode,Code128Code";
            case "4":
                return "Code39Code";
            case "5":
                return "QRCode,Code39Code";
            case "6":
                return "Code128Code,Code39Code";
            case "7":
                return "QRCode,Code128Code,Code39Code";
            case "8":
                return "EAN13Code";
            case "9":
                return "QRCode,EAN13Code";
            case "10":
                return "Code128Code,EAN13Code";
            case "11":
                return "QRCode,Code128Code,EAN13Code";
            case "12":
                return "Code39Code,EAN13Code";
            case "13":
                return "QRCode,Code39Code,EAN13Code";
            case "14":
                return "Code128Code,Code39Code,EAN13Code";
            case "15":
                return "QRCode,Code128Code,Code39Code,EAN13Code";
        }
        return "";
    }
}

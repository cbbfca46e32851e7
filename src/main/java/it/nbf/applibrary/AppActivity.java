/*
 * Base activity for the library's screens. Most of its helpers paint views with a color string
 * built by appending a suffix to the lbl_prefcolor resource; when Color.parseColor rejects that
 * string, they retry with a fixed fallback suffix resource, and an exception from that retry is
 * not caught. It also reads app-private text files, records whether a network is up in the
 * connected field, downloads images in the background into the files directory, and exits only on
 * a second back press. onResult, handleDocument and onDataLoaded are empty hooks for subclasses to
 * override.
 */
package it.nbf.applibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import org.w3c.dom.Document;

import it.nbf.slidemenu.listener.ResultListener;

public class AppActivity extends androidx.fragment.app.FragmentActivity implements ResultListener {

    protected SharedPreferences preferences;
    /**
     * Static, so every AppActivity instance shares it: a back press in one activity opens the
     * two-second exit window for any other.
     */
    private static long lastBackPressTime;
    /**
     * Holds the outcome of the most recent checkConnection call only; it stays false until that
     * method first runs.
     */
    protected boolean connected = false;

    /**
     * Changes the passed drawable itself and returns that same object; SRC_ATOP tints only its
     * non-transparent pixels. A suffix that does not parse falls back to lbl_bc02.
     */
    public Drawable tintDrawable(Drawable dr,String itemText){

        try{
            dr.setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor)+itemText),PorterDuff.Mode.SRC_ATOP);
        }catch (Exception iex){
            dr.setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor)+getString(R.string.lbl_bc02)),PorterDuff.Mode.SRC_ATOP);
        }
        return dr;
    }

    /**
     * Each line read has its "#|#" markers turned into newlines, and the line breaks between lines
     * are dropped; a file holding "a#|#b" then "c" gives "a\nbc". A missing file gives "", and an
     * error part way through returns what was read up to that point.
     */
    protected String readFile(String file){
        String ret="";
        try (InputStream inputStream = openFileInput(file)) {
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                while ((receiveString = bufferedReader.readLine()) != null) {
                    // String concatenation in the loop copies ret on every line, so large files
                    // cost time roughly quadratic in their size.
                    ret+=receiveString.replace("#|#","\n");
                }
            }
        }
        catch (java.lang.Exception ex){
        }
        return ret;
    }

    protected void checkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Reset before the check so that an earlier true result does not survive once the network
        // is gone.
        connected = false;

        if (activeNetwork != null
                && activeNetwork.isConnectedOrConnecting()){
            connected = true;
        }
    }

    /**
     * Empty implementation of ResultListener; subclasses that need the login or wallet result
     * override it.
     */
    @Override
    public void onResult(int response,String access_token,String token_type,String expires_in,String id_wallet,String twt_id,String displayName,String email,String customername,String idrowver,String cardok,String cardidx,String cardidussd) {
    }

    /**
     * Changes the background color of the button and its text color.
     * Each suffix is appended to the "lbl_prefcolor" string to obtain the color value;
     * if that value cannot be parsed, the default theme colors are used.
     */


    public void setButtonColors(Button searchButton,String colorSuffix,String textSuffix){

        try{
            searchButton.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor)+colorSuffix));
        }
        catch (Exception iex){
            searchButton.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor)+getString(R.string.lbl_c01)));
        }

        // Kept in its own try so that a bad colorSuffix does not stop textSuffix from being
        // applied, and the reverse.
        try{
            searchButton.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor)+textSuffix));
        }catch (Exception iex){
            searchButton.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor)+getString(R.string.lbl_fc01)));
        }


    }

    public void setLayoutAndTextColors(LinearLayout layoutName,TextView textViewName,String colorSuffix,String textSuffix){

        // One try covers all three calls, so if any suffix fails to parse, all three views get the
        // defaults, including any already painted with the requested colors.
        try{
            layoutName.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor)+colorSuffix));
            textViewName.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor)+colorSuffix));
            textViewName.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor)+textSuffix));
        }catch (Exception iex){
            layoutName.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor)+getString(R.string.lbl_c01)));
            textViewName.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor)+getString(R.string.lbl_c01)));
            textViewName.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor)+getString(R.string.lbl_fc01)));
        }

    }

    public void setLayoutColor(LinearLayout layoutName,String colorSuffix){

        try{
            layoutName.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor)+colorSuffix));
        }catch (Exception iex){
            // The layout helpers fall back to lbl_c02, not the lbl_c01 used by setButtonColors and
            // setLayoutAndTextColors.
            layoutName.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor)+getString(R.string.lbl_c02)));
        }

    }

    public void setRelativeLayoutColor(RelativeLayout layoutName,String colorSuffix){

        try{
            layoutName.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor)+colorSuffix));
        }catch (Exception iex){
            layoutName.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor)+getString(R.string.lbl_c02)));
        }

    }

    public void setTextViewColor(TextView textViewName,String fontSuffix){

        try{
            textViewName.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor)+fontSuffix));
        }catch (Exception iex){
            textViewName.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor)+getString(R.string.lbl_fc02)));
        }
    }

    public void handleDocument(Boolean status,Document doc, String code, String error){
        //To implement in childs
    }

    /**
     * No-op hook for subclasses that handle a host reply together with its progress dialog.
     */
    public void onDataLoaded(Boolean status, Document doc, String code, String error, ProgressDialog progress){
        //To implement in childs
    }

    /**
     * Downloads the url into the app-private file name, off the UI thread. The download goes to a
     * temporary file that takes the name only when complete; a failed download leaves no file.
     */
    public void cacheImage(final String url, final String name, final String name2){
        new Thread(new Runnable() {
            @Override
            public void run() {
                File temp = null;
                try {
                    // The random temp name keeps a partial download from ever carrying the final
                    // name; File.createTempFile throws when name is shorter than three characters,
                    // and the catch then leaves nothing downloaded.
                    temp = File.createTempFile(name, ".tmp", getFilesDir());
                    InputStream in = new URL(url).openStream();
                    OutputStream out = new FileOutputStream(temp);
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                    temp.renameTo(new File(getFilesDir(), name));
                } catch (Exception ex) {
                    // temp is still null when createTempFile itself failed, so there is nothing to
                    // delete.
                    if (temp != null) {
                        temp.delete();
                    }
                }
            }
        }).start();
    }

    public void exitOnDoubleBack(){
        // a second back press within two seconds closes the activity
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.msg_alert_exit),
                    Toast.LENGTH_SHORT).show();
            // Only the first press of a pair is recorded. With a press at 10000 ms, a second at
            // 11500 exits because 12000 > 11500, while one at 12500 shows the toast again and
            // opens a new window.
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    public void setLinkColor(TextView textViewName, String colorSuffix){

        try{
            textViewName.setLinkTextColor(Color.parseColor(getString(R.string.lbl_prefcolor)+colorSuffix));
        }catch (Exception iex){
            // Link colors fall back to lbl_fc02, the same default as setTextViewColor.
            textViewName.setLinkTextColor(Color.parseColor(getString(R.string.lbl_prefcolor)+getString(R.string.lbl_fc02)));
        }
    }
}

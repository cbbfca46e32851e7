/*
 * Starts a background POST when constructed and records whether the reply body reads "OK". Callers
 * poll isLicensed, which returns false until that thread has finished with an OK reply.
 */
package it.nbf.applibrary;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Asks the licence server whether this installation may run. The server answers "OK" for a
 * valid licence; any other answer or a failed call leaves it unlicensed.
 */
public class LicenseChecker {

    /**
     * volatile so the value written by the request thread is seen by threads calling isLicensed.
     */
    private volatile boolean licensed = false;

    public LicenseChecker(final Context context, String serverUrl, final String serviceKey, final String version, final String id) {
        // An empty serverUrl selects the s_license_url resource.
        final String url = serverUrl.equals("") ? context.getString(R.string.s_license_url) : serverUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    OutputStream out = connection.getOutputStream();
                    // Form-encoded body; each value is URL-encoded in UTF-8, so spaces or '&' in a
                    // key cannot split a parameter.
                    out.write(("chiave=" + URLEncoder.encode(serviceKey, "UTF-8")
                            + "&versione=" + URLEncoder.encode(version, "UTF-8")
                            + "&id=" + URLEncoder.encode(id, "UTF-8")
                            + "&installationid=" + URLEncoder.encode(InstallationId.getInstallationId(context), "UTF-8")).getBytes("UTF-8"));
                    out.close();
                    InputStream in = connection.getInputStream();
                    // The "\A" delimiter reads the whole body as one token, and trim accepts
                    // "OK\n". An empty body makes next throw, which the catch turns into false.
                    licensed = new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim().equals("OK");
                    in.close();
                } catch (Exception ex) {
                    licensed = false;
                }
            }
        }).start();
    }

    public boolean isLicensed() {
        return licensed;
    }
}

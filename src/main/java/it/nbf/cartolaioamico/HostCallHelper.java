/*
 * Starts a SignupTask for codiceHost, optionally with numbered parameters and a progress dialog,
 * and logs the call.
 */
package it.nbf.cartolaioamico;

import android.util.Log;

import it.nbf.applibrary.RequestParam;
import it.nbf.applibrary.SignupTask;

import java.util.ArrayList;
import java.util.List;

public class HostCallHelper {

    public static void executeHostCall(BaseActivity activity, String codiceHost, String[] parametri, boolean showProgress, String LOG_TAG) {
        SignupTask mSignupTask; 
        if (parametri != null && parametri.length != 0) {
            List<RequestParam> lPar = new ArrayList<>();
            for (int i = 0; i < parametri.length; i++) {
                // Names are v plus the 1-based index padded to two digits: {"a","b"} becomes v01=a
                // and v02=b.
                lPar.add(new RequestParam("v" + String.format("%02d", i + 1), parametri[i]));
            }
            mSignupTask = new SignupTask(activity, codiceHost, lPar);
        } else {
            mSignupTask = new SignupTask(activity, codiceHost);
        }
        
        if (showProgress) {
            // Requested before execute, so the dialog is set up when the task starts.
            mSignupTask.showProgressDialog();
        }
        mSignupTask.execute();
        
        if (LOG_TAG != null) {
        	Log.d(LOG_TAG, "HOSTCALL: " + codiceHost);
        }
    }
}

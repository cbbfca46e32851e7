/*
 * Base class for the Robolectric tests. Before each test it starts a fresh HostSostituto and makes
 * AsyncTask work run directly on the calling thread. Its helpers open activities, follow the
 * intents they start, and pump the main looper. They also read and write default
 * SharedPreferences, return the latest alert message, and parse XML replies. A typical test sets
 * preferences, opens a screen with apri or avvia, clicks, calls attendi and then asserts.
 */
package it.nbf.cartolaioamico;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import hostsostituto.HostSostituto;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.w3c.dom.Document;

/** Base dei test: host sostituto appena caricato e chiamate all'host eseguite subito. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ProvaHost {

    /**
     * The host for the current test. risposta goes through it, and subclasses use it to count
     * calls and to look up users and cards.
     */
    protected HostSostituto host;

    @Before
    public void avviaHost() throws Exception {
        host = HostSostituto.avvia();
        // Setting the executor to Runnable::run means AsyncTask background work is not queued on a
        // separate executor. What that work posts to the main looper still needs attendi.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Idles the main looper 21 times with 10 ms pauses in between, about 200 ms in all. This
     * leaves room for work on other threads to post back and then get run. An interrupt is ignored
     * and the loop carries on.
     */
    protected static void attendi() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void prefs(String... chiaviValori) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // The arguments are key/value pairs. An odd count fails on the last key with an index out
        // of bounds. An empty value is stored as "" and not removed.
        for (int i = 0; i < chiaviValori.length; i += 2) {
            e.putString(chiaviValori[i], chiaviValori[i + 1]);
        }
        // commit writes synchronously, so an activity opened right after reads the new values.
        e.commit();
    }

    protected static String pref(String chiave) {
        // A missing key reads as "", the same as a stored empty string.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(chiave, "");
    }

    protected static <T extends Activity> T apri(Class<T> classe, Intent intent) {
        // setup() takes the activity through creation up to resume. The attendi that follows lets
        // its first loads finish.
        T activity = Robolectric.buildActivity(classe, intent).setup().get();
        attendi();
        return activity;
    }

    protected static <T extends Activity> T apri(Class<T> classe) {
        return apri(classe, new Intent(RuntimeEnvironment.getApplication(), classe));
    }

    /** Apre la schermata che l'activity ha avviato per ultima. */
    protected static Activity segui(Activity activity) {
        // This takes the intent from the shadow's queue, so a second call returns the next one. If
        // nothing was started, the intent is null and the following line fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        try {
            return apri(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an AssertionError, which fails the test.
            throw new AssertionError(e);
        }
    }

    /** Dalla schermata di lancio fino a quella a cui si arriva. */
    protected static Activity avvia(Intent intent) {
        // Builds MainActivity and returns whatever screen it started: CardActivity with valid
        // credentials, or LoginActivity when the host is stopped.
        Activity main = apri(MainActivity.class, intent);
        return segui(main);
    }

    protected static Activity avvia() {
        return avvia(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected static CardActivity accedi(String login, String password) {
        prefs("pref_login", login, "pref_password", password);
        // The cast fails if the login leads to a screen other than the card.
        return (CardActivity) avvia();
    }

    protected static String messaggio() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This returns null when no dialog was shown. String.valueOf turns the CharSequence
        // message into a String, and it turns a null message into "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static Document xml(String testo) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(testo.getBytes("UTF-8")));
    }

    /** La risposta dell'host sostituto alla chiamata codice con i campi dati a coppie. */
    protected String risposta(String codice, String... campi) {
        // The request code goes under "codice", followed by the pairs in order. A later pair with
        // the same key overwrites an earlier one, and an odd count fails like prefs.
        java.util.Map<String, String> f = new java.util.HashMap<>();
        f.put("codice", codice);
        for (int i = 0; i < campi.length; i += 2) {
            f.put(campi[i], campi[i + 1]);
        }
        return host.rispondi(f);
    }

    protected static String testo(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

/*
 * Starts the app through ProvaHost's helpers and prints each visible text of the screen it
 * reaches, indented, with an EditText's hint in brackets when the field is empty. It then draws
 * the window's root view into a bitmap and writes it as a PNG. If the "login" system property is
 * set, the credentials are first stored in preferences.
 */
package it.nbf.cartolaioamico;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * Avvio dell'app sotto Robolectric con l'host sostituto: stampa i testi della schermata a cui
 * si arriva e ne salva l'immagine in target/avvio.png. Credenziali facoltative con
 * -Dlogin=... -Dpassword=...
 */
public class Avvio extends ProvaHost {

    @Test
    public void schermataIniziale() throws Exception {
        // The password is stored only together with a login and defaults to an empty string when
        // its property is missing.
        if (System.getProperty("login") != null) {
            prefs("pref_login", System.getProperty("login"), "pref_password", System.getProperty("password", ""));
        }
        Activity schermata = avvia();
        // attendi runs between launch and printing so the view tree is read after avvia has
        // returned.
        attendi();
        System.out.println("Schermata: " + schermata.getClass().getSimpleName());
        stampa(schermata.getWindow().getDecorView());
        View radice = schermata.getWindow().getDecorView();
        // The root view must already have a non-zero size, because Bitmap.createBitmap rejects a
        // width or height of zero.
        Bitmap immagine = Bitmap.createBitmap(radice.getWidth(), radice.getHeight(), Bitmap.Config.ARGB_8888);
        radice.draw(new Canvas(immagine));
        // The relative path is resolved against the JVM's working directory. The stream is closed
        // even if compression throws.
        try (FileOutputStream out = new FileOutputStream("target/avvio.png")) {
            immagine.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Immagine: target/avvio.png");
    }

    /**
     * Walks the tree depth-first. An invisible view is skipped together with its whole subtree,
     * because the method returns before reaching its children.
     */
    private static void stampa(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Shown text takes precedence over a hint. An empty EditText with hint "Password"
            // prints "[Password]", and an empty plain TextView prints nothing.
            String testo = t.getText().length() > 0 ? t.getText().toString() : (t instanceof EditText && t.getHint() != null ? "[" + t.getHint() + "]" : "");
            if (!testo.isEmpty()) {
                System.out.println("  " + testo.replace("\n", " / "));
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                stampa(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}

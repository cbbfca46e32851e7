/*
 * Robolectric tests of the login screen, whose form is built from a stored configuration list.
 * They cover the screen with no list, the form built at first launch, form validation, saving
 * credentials, password recovery through dialogs, registration intents, and the help screen. Host
 * answers set the texts some tests check, such as the wrong-password error and the recovery
 * messages. Helpers inherited from ProvaHost start the app and follow the intents it launches.
 */
package it.nbf.cartolaioamico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.applibrary.GraphicUtility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends ProvaHost {

    @Test
    public void senzaListaMostraSoloAiuto() {
        // The activity is built directly instead of through avvia, so no configuration list
        // exists: only help is visible and the form has no children.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_txtErrors).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_btnHelp).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_btnLang).getVisibility());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.login_llScroll)).getChildCount());
    }

    @Test
    public void primoAvvioCostruisceIlModuloDallaConfigurazione() {
        LoginActivity login = (LoginActivity) avvia();
        LinearLayout form = login.findViewById(R.id.login_llScroll);
        // tre titoli di sezione e sette elementi
        assertEquals(10, form.getChildCount());
        assertEquals("Accedi", ((TextView) form.getChildAt(0)).getText().toString());
        assertEquals("E-mail o utente", ((EditText) login.findViewById(R.id.loginsp_txtLogin)).getHint().toString());
        assertEquals("Registrati sul sito", testo(login, R.id.loginregistraconurl_txt));
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_txtErrors).getVisibility());
    }

    @Test
    public void senzaUtenteEPasswordIlQrApreLoScanner() {
        avvia();
        // The stored list is split on "#@@#", and elements whose type field is "1" are dropped,
        // which removes the username and password form. The separator is appended after each kept
        // element: "1#!#a#@@#5#!#b#@@#" becomes "5#!#b#@@#".
        String lista = "";
        for (String elemento : pref("pref_LOG_listElement").split("#@@#")) {
            if (!elemento.startsWith("1#!#")) {
                lista += elemento + "#@@#";
            }
        }
        prefs("pref_LOG_listElement", lista);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LoginActivity login = apri(LoginActivity.class);
        assertNull(login.findViewById(R.id.loginsp_txtLogin));
        login.findViewById(R.id.loginaccediconqr_mainLayout).performClick();
        assertEquals(BarcodeScanActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void iconaGiaDellaMisuraNonVieneRiciclata() {
        // Resizing to the same size returns a bitmap that is not recycled. Resizing to a different
        // size recycles the input, so callers must not use the source afterwards.
        Bitmap icona = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.ic_qrcode);
        Bitmap uguale = GraphicUtility.resizeBitmap(icona, icona.getWidth(), icona.getHeight());
        assertFalse(uguale.isRecycled());
        Bitmap doppia = GraphicUtility.resizeBitmap(uguale, icona.getWidth() * 2, icona.getHeight() * 2);
        assertEquals(icona.getWidth() * 2, doppia.getWidth());
        assertTrue(uguale.isRecycled());
    }

    @Test
    public void credenzialiGiusteArrivanoAllaCard() {
        CardActivity card = accedi("mario.rossi", "cartoleria1");
        // After logging in, the customer's two cards are recorded in pref_clientecardnum.
        assertEquals("2", pref("pref_clientecardnum"));
    }

    @Test
    public void passwordSbagliataRiportaAlLoginConIlTestoDellHost() {
        prefs("pref_login", "mario.rossi", "pref_password", "sbagliata");
        // With wrong stored credentials, avvia lands back on the login, showing the host's own
        // error text.
        LoginActivity login = (LoginActivity) avvia();
        assertEquals("Utente o password non validi", testo(login, R.id.login_txtErrors));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_txtErrors).getVisibility());
    }

    @Test
    public void campoVuotoMostraIlMessaggio() {
        LoginActivity login = (LoginActivity) avvia();
        ((EditText) login.findViewById(R.id.loginsp_txtLogin)).setText("mario.rossi");
        login.findViewById(R.id.loginsp_btnLogin).performClick();
        assertEquals(login.getString(R.string.msg_alert_completare_login), testo(login, R.id.login_txtErrors));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void accessoDalModuloSalvaLeCredenzialiEPassaPerIlLancio() {
        LoginActivity login = (LoginActivity) avvia();
        ((EditText) login.findViewById(R.id.loginsp_txtLogin)).setText("giulia.bianchi@example.it");
        ((EditText) login.findViewById(R.id.loginsp_txtPwd)).setText("quaderni2");
        login.findViewById(R.id.loginsp_btnLogin).performClick();
        // The login is saved before the next screen starts, and the started intent then leads to
        // the card screen.
        assertEquals("giulia.bianchi@example.it", pref("pref_login"));
        assertTrue(avvia(shadowOf(login).getNextStartedActivity()) instanceof CardActivity);
    }

    /**
     * The dialog's first child is taken as the address field. The result is returned as
     * "title|message", so an empty title gives a leading "|".
     */
    private String recuperaPassword(String indirizzo) {
        LoginActivity login = (LoginActivity) avvia();
        login.findViewById(R.id.loginsp_btnRecuperaPassword).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout contenuto = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) contenuto.getChildAt(0)).setText(indirizzo);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        attendi();
        AlertDialog esito = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(esito).getTitle() + "|" + shadowOf(esito).getMessage();
    }

    @Test
    public void recuperoPasswordIndirizzoNotoENon() {
        assertEquals("Password inviata|Abbiamo inviato la password a mario.rossi@example.it", recuperaPassword("mario.rossi@example.it"));
        assertEquals("|Nessun cliente registrato con nessuno@example.it", recuperaPassword("nessuno@example.it"));
    }

    @Test
    public void registrazioneConServizioEConUrl() {
        LoginActivity login = (LoginActivity) avvia();
        login.findViewById(R.id.loginregistraconservizio_mainLayout).performClick();
        Intent registra = shadowOf(login).getNextStartedActivity();
        assertEquals(RegistraUtenteActivity.class.getName(), registra.getComponent().getClassName());
        // Registration through a service passes "SRV01" with an empty V02; the URL element instead
        // opens the configured address with ACTION_VIEW.
        assertEquals("SRV01", registra.getStringExtra("V01"));
        assertEquals("", registra.getStringExtra("V02"));
        login.findViewById(R.id.loginregistraconurl_mainLayout).performClick();
        Intent sito = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sito.getAction());
        assertEquals("http://127.0.0.1:8089/registrazione", sito.getDataString());
    }

    @Test
    public void aiutoElencaLeVociDellHostEIndietroTornaAlLogin() throws Exception {
        LoginActivity login = (LoginActivity) avvia();
        login.findViewById(R.id.login_btnHelp).performClick();
        HelpActivity aiuto = (HelpActivity) segui(login);
        android.widget.ListView lista = aiuto.findViewById(R.id.help_lstHelp);
        // The host provides three help entries, and the entry at index 1 is the registration
        // question.
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals("Come mi registro?", ((it.nbf.applibrary.HelpItem) lista.getAdapter().getItem(1)).getTitle());
        // An empty aiuto.png is created in the app's private files before row 0 is rendered; the
        // test then requires only that the row image has a positive width.
        aiuto.openFileOutput("aiuto.png", 0).close();
        android.widget.ImageView immagine = lista.getAdapter().getView(0, null, lista).findViewById(R.id.helprow_imgHelp);
        assertTrue(immagine.getDrawable().getIntrinsicWidth() > 0);
        // Back on the help screen starts the login again, and the test checks it by the started
        // intent.
        aiuto.onBackPressed();
        assertEquals(LoginActivity.class.getName(), shadowOf(aiuto).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Tests the sign-up form RegistraUtenteActivity, which opens with a service id in extra V01 and a
 * card code in V02. The form's rows are LinearLayouts inside registrautente_Layout, and the input
 * of each row is its second child. The helpers fill rows by index, answer the store picker with a
 * chosen store, tick the privacy box and press confirm. The assertions check alert messages,
 * HostSostituto call counts and the users and cards it recorded, and the preferences saved after
 * automatic login. A Facebook profile is placed in the static LoginManager.signedInProfile and
 * cleared after each test.
 */
package it.nbf.cartolaioamico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.facebook.login.LoginManager;

import it.nbf.applibrary.SignupListData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

public class RegistraUtenteActivityTest extends ProvaHost {

    private static RegistraUtenteActivity apriModulo(String servizio) {
        // An empty card code is for services that do not link an existing card.
        return apriModulo(servizio, "");
    }

    private static RegistraUtenteActivity apriModulo(String servizio, String codiceCard) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistraUtenteActivity.class);
        intent.putExtra("V01", servizio);
        intent.putExtra("V02", codiceCard);
        return apri(RegistraUtenteActivity.class, intent);
    }

    private static View campo(Activity a, int riga) {
        // Row indexes as the tests use them: 1 name, 2 surname, 3 e-mail, 4 password, 5 mobile, 7
        // birth date, 8 gender, 11 store, 12 privacy.
        return ((LinearLayout) ((LinearLayout) a.findViewById(R.id.registrautente_Layout)).getChildAt(riga)).getChildAt(1);
    }

    private static void scrivi(Activity a, int riga, String testo) {
        ((EditText) campo(a, riga)).setText(testo);
    }

    private static void scegliNegozio(RegistraUtenteActivity a) {
        // Clicking the store row starts the picker. The test replies with receiveResult instead of
        // running the picker, which puts "Cartoleria Arcobaleno"/PV03 into the form.
        campo(a, 11).performClick();
        Intent scelta = shadowOf(a).getNextStartedActivity();
        assertEquals(SignupPdvActivity.class.getName(), scelta.getComponent().getClassName());
        shadowOf(a).receiveResult(scelta, Activity.RESULT_OK, new Intent().putExtra("PDVSCELTO", "Cartoleria Arcobaleno").putExtra("IDPDVSCELTO", "PV03"));
    }

    /**
     * Fills only the fields needed for a valid submission and leaves the other rows empty.
     */
    private static void compila(RegistraUtenteActivity a, String email) {
        scrivi(a, 1, "Luca");
        scrivi(a, 2, "Neri");
        scrivi(a, 3, email);
        scrivi(a, 4, "segreta1");
        scegliNegozio(a);
        ((CheckBox) campo(a, 12)).setChecked(true);
    }

    private static void conferma(RegistraUtenteActivity a) {
        LinearLayout form = a.findViewById(R.id.registrautente_Layout);
        // The button row is the second-to-last child of the form. Its second child holds the
        // confirm button, which is that child's first view.
        LinearLayout pulsanti = (LinearLayout) form.getChildAt(form.getChildCount() - 2);
        ((LinearLayout) pulsanti.getChildAt(1)).getChildAt(0).performClick();
        // The host call is asynchronous, so attendi must run before any assertion.
        attendi();
    }

    @After
    public void esci() {
        // The profile is static, so clearing it stops one test's Facebook sign-in from leaking
        // into the next.
        LoginManager.signedInProfile = null;
    }

    @Test
    public void ilModuloHaUnaRigaPerOgniTipoDiCampo() {
        RegistraUtenteActivity a = apriModulo("SRV01");
        assertEquals("Registrazione", testo(a, R.id.registrautente_txtTitle));
        assertTrue(campo(a, 1) instanceof EditText);
        // A non-null transformation method means the password row masks its input.
        assertTrue(((EditText) campo(a, 4)).getTransformationMethod() != null);
        assertTrue(campo(a, 8) instanceof Spinner);
        // The gender spinner offers three entries.
        assertEquals(3, ((Spinner) campo(a, 8)).getCount());
        // Row 9 is created disabled.
        assertFalse(campo(a, 9).isEnabled());
        // The SIGNUPPDV tag marks the row that opens the store picker.
        assertEquals("SIGNUPPDV", campo(a, 11).getTag());
        assertTrue(campo(a, 12) instanceof CheckBox);
        assertEquals(View.VISIBLE, a.findViewById(R.id.registrautente_btnRegistratiFb).getVisibility());
    }

    @Test
    public void licenzaChiestaAllApertura() throws Exception {
        apriModulo("SRV01");
        // The licence request runs off the main thread, so the test polls for up to 100 × 20 ms =
        // 2 s. Then it requires exactly one call.
        for (int i = 0; i < 100 && host.chiamate("LICENZA") == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, host.chiamate("LICENZA"));
    }

    @Test
    public void messaggiDiValidazione() {
        RegistraUtenteActivity a = apriModulo("SRV01");
        scrivi(a, 3, "non-una-email");
        // "1/2/2020" fails because it is not in gg/mm/aaaa form, with two-digit day and month.
        scrivi(a, 7, "1/2/2020");
        scrivi(a, 5, "12ab");
        conferma(a);
        String m = messaggio();
        // All the errors arrive together in one alert message. The message is also passed as the
        // assertion text, so a failure shows it.
        assertTrue(m, m.contains("Il campo Nome è obbligatorio"));
        assertTrue(m, m.contains("Il campo E-mail non è un indirizzo e-mail valido"));
        assertTrue(m, m.contains("Il campo Data di nascita deve essere una data gg/mm/aaaa"));
        assertTrue(m, m.contains("Il campo Cellulare non è un numero di telefono valido"));
        assertTrue(m, m.contains("Il campo Privacy è obbligatorio"));
        // Failed validation stops the form before any SIGNUPREG call reaches the host.
        assertEquals(0, host.chiamate("SIGNUPREG"));
    }

    @Test
    public void registrazioneRiuscitaMostraLEsitoConIlNegozioScelto() {
        RegistraUtenteActivity a = apriModulo("SRV01");
        compila(a, "luca.neri@example.it");
        assertEquals("Cartoleria Arcobaleno", ((EditText) campo(a, 11)).getText().toString());
        conferma(a);
        // The store chosen in the picker becomes the new user's only favourite.
        assertEquals("[PV03]", host.utente("luca.neri@example.it").preferiti.toString());
        EsitoRegistrazioneActivity esito = (EsitoRegistrazioneActivity) segui(a);
        assertEquals("Registrazione completata", testo(esito, R.id.esito_txtTitoloEsito));
        assertTrue(testo(esito, R.id.esito_txtTestoEsito).startsWith("Benvenuto Luca, la tua card è CAA00012"));
        assertEquals("Conserva la password in un luogo sicuro", testo(esito, R.id.esito_txtNota));
        esito.onBackPressed();
        // Back from the result screen starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(esito).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accessoAutomaticoArrivaAllaCard() {
        // With SRV02 the app logs in after registering. It saves the login, and following its
        // intent through MainActivity reaches the card.
        RegistraUtenteActivity a = apriModulo("SRV02");
        compila(a, "luca.neri@example.it");
        conferma(a);
        assertEquals("luca.neri@example.it", pref("pref_login"));
        assertTrue(avvia(shadowOf(a).getNextStartedActivity()) instanceof CardActivity);
        assertEquals("1", pref("pref_clientecardnum"));

        // Service "00012" with a card code links that existing card to the new user. The card id
        // is saved in preferences, and the host records the new e-mail as the card's login.
        a = apriModulo("00012", "CAA00012000000010");
        compila(a, "sara.blu@example.it");
        conferma(a);
        assertTrue(avvia(shadowOf(a).getNextStartedActivity()) instanceof CardActivity);
        assertEquals("CAA00012000000010", pref("pref_clienteidcard00"));
        assertEquals("sara.blu@example.it", host.carta("CAA00012000000010").login);
    }

    @Test
    public void emailGiaUsataEServizioSconosciutoRifiutati() {
        RegistraUtenteActivity a = apriModulo("SRV01");
        compila(a, "mario.rossi@example.it");
        conferma(a);
        // An e-mail that is already registered is rejected after confirm, through an alert from
        // the host.
        assertEquals("Indirizzo e-mail già registrato", messaggio());

        a = apriModulo("00012", "CAA00012000000003");
        compila(a, "sara.blu@example.it");
        conferma(a);
        // Linking CAA00012000000003 is rejected because that card already belongs to a customer.
        assertEquals("La card è già associata a un cliente", messaggio());

        RegistraUtenteActivity b = apriModulo("SRV99");
        // An unknown service is reported as soon as the form opens, before anything is filled in.
        assertEquals("Servizio di registrazione non disponibile", messaggio());
    }

    @Test
    public void coloreVuotoESceltaSenzaOpzioni() throws Exception {
        // Empties the values of AD_fc06 and AD_opzioni in the SRV01 form reply. The form is then
        // handed over already parsed through the SIGNUPLISTCLASS extra, with a BaseActivity as the
        // parser's context.
        Document doc = xml(risposta("SIGNUPLIST", "v01", "SRV01").replace(">555555</AD_fc06>", "></AD_fc06>").replace(">M|F</AD_opzioni>", "></AD_opzioni>"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistraUtenteActivity.class).putExtra("V01", "SRV01").putExtra("V02", "")
                .putExtra("SIGNUPLISTCLASS", new SignupListData(doc, apri(BaseActivity.class)));
        RegistraUtenteActivity a = apri(RegistraUtenteActivity.class, intent);
        compila(a, "luca.neri@example.it");
        conferma(a);
        // The form still submits, and the user's telefono is stored as "".
        assertEquals("", host.utente("luca.neri@example.it").telefono);
    }

    @Test
    public void facebookCompilaIlModulo() throws Exception {
        // The profile gives the birthday as month/day/year. It has no password, store or privacy,
        // so the test fills those by hand.
        LoginManager.signedInProfile = new JSONObject("{\"id\":\"fb2002\",\"name\":\"Anna Verdi\",\"email\":\"anna.verdi@example.it\",\"gender\":\"female\",\"birthday\":\"03/15/1990\"}");
        RegistraUtenteActivity a = apriModulo("SRV01");
        scrivi(a, 4, "segreta1");
        scegliNegozio(a);
        ((CheckBox) campo(a, 12)).setChecked(true);
        a.findViewById(R.id.registrautente_btnRegistratiFb).performClick();
        attendi();
        assertEquals("Anna", ((EditText) campo(a, 1)).getText().toString());
        assertEquals("Verdi", ((EditText) campo(a, 2)).getText().toString());
        assertEquals("anna.verdi@example.it", ((EditText) campo(a, 3)).getText().toString());
        // The form shows the birthday converted to day/month/year, and splits the name into first
        // name and surname.
        assertEquals("15/03/1990", ((EditText) campo(a, 7)).getText().toString());
        assertEquals("F", ((Spinner) campo(a, 8)).getSelectedItem());
        assertEquals("Anna", host.utente("anna.verdi@example.it").nome);
    }
}

/*
 * Robolectric tests of the flows that go from the login screen to the barcode scanner and back.
 * Started intents are captured and activity results are delivered by hand. apriScanner stores the
 * login activity and the intent it started in shared fields, and ritorna uses them to pass the
 * scanner's result back to that login. Any test that calls ritorna must therefore open the scanner
 * through apriScanner first. Each flow ends by checking the next intent the login starts, or the
 * error text that is shown.
 */
package it.nbf.cartolaioamico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.facebook.login.LoginManager;

import it.nbf.applibrary.GraphicUtility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BarcodeScanActivityTest extends ProvaHost {

    /**
     * Both fields are set by apriScanner and read by ritorna to deliver the scanner's result under
     * the original request.
     */
    private LoginActivity login;
    private Intent richiesta;

    @After
    public void esci() {
        // LoginManager.signedInProfile is a static field, so it is reset after each test;
        // otherwise a profile set by one test would reach the next.
        LoginManager.signedInProfile = null;
    }

    /** Tocca l'elemento del login e apre lo scanner che questo chiede. */
    private BarcodeScanActivity apriScanner(int elemento) {
        // The camera permission is granted first, so the click opens the scanner directly instead
        // of asking for permission, as it does in the last test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        login = (LoginActivity) avvia();
        login.findViewById(elemento).performClick();
        richiesta = shadowOf(login).getNextStartedActivity();
        return apri(BarcodeScanActivity.class, richiesta);
    }

    /** La fotocamera restituisce la foto; il risultato dello scanner torna al login. */
    private Intent fotografa(BarcodeScanActivity scanner, Bitmap foto) {
        scanner.findViewById(R.id.barcodescan_btnScan).performClick();
        Intent fotocamera = shadowOf(scanner).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, fotocamera.getAction());
        // The photo is returned in the "data" extra of a RESULT_OK intent.
        shadowOf(scanner).receiveResult(fotocamera, Activity.RESULT_OK, new Intent().putExtra("data", foto));
        return ritorna(scanner);
    }

    /**
     * Returns null while the scanner is still open, which is how tests detect that it stayed on an
     * error. Once it is finishing, its result code and intent are delivered to the login, and the
     * next activity the login starts is returned.
     */
    private Intent ritorna(BarcodeScanActivity scanner) {
        if (!scanner.isFinishing()) {
            return null;
        }
        shadowOf(login).receiveResult(richiesta, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return shadowOf(login).getNextStartedActivity();
    }

    private Bitmap qr(Activity a, String testo) {
        return GraphicUtility.generateBarcode((BaseActivity) a, "QRCODE", testo, false);
    }

    @Test
    public void ilQrDellaCardFaAccedereIlCliente() {
        BarcodeScanActivity scanner = apriScanner(R.id.loginaccediconqr_mainLayout);
        assertEquals(login.getString(R.string.lbl_descrqrcode05), testo(scanner, R.id.barcodescan_txtInfo));
        Intent main = fotografa(scanner, qr(scanner, "CAA00012000000003"));
        // Login type "04" marks a QR login. The QR-smart element gives "07" instead, as checked
        // further down.
        assertEquals("04", main.getStringExtra("TIPOLOGIN"));
        assertTrue(avvia(main) instanceof CardActivity);
        assertEquals("CAA00012000000003", pref("pref_clienteidcard00"));
    }

    @Test
    public void codiceConCifreAZeroNonValido() {
        BarcodeScanActivity scanner = apriScanner(R.id.loginaccediconqr_mainLayout);
        // A code whose digits are all zero is rejected after the scanner closes, so the error
        // appears on the login screen, not in the scanner.
        fotografa(scanner, qr(scanner, "CAA00000000000003"));
        assertEquals(login.getString(R.string.lbl_codicenonvalido), testo(login, R.id.login_txtErrors));
    }

    @Test
    public void fotoIllegibileOFormatoEsclusoRestaSulloScanner() {
        BarcodeScanActivity scanner = apriScanner(R.id.loginaccediconqr_mainLayout);
        scanner.findViewById(R.id.barcodescan_btnScan).performClick();
        // A cancelled camera result leaves the error label hidden, so cancelling is not treated as
        // a failed scan.
        shadowOf(scanner).receiveResult(shadowOf(scanner).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, scanner.findViewById(R.id.barcodescan_txtErrors).getVisibility());
        Bitmap bianca = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bianca.eraseColor(0xFFFFFFFF);
        // An all-white photo holds no code: the scanner does not finish, so ritorna returns null,
        // and the error becomes visible.
        assertEquals(null, fotografa(scanner, bianca));
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.barcodescan_txtErrors).getVisibility());

        // SCAN_FORMATS limits this scanner to CODE_128, so a valid QR is refused with the
        // invalid-code message.
        Intent soloBarre = new Intent(RuntimeEnvironment.getApplication(), BarcodeScanActivity.class).putExtra("SCAN_FORMATS", "CODE_128");
        BarcodeScanActivity altro = apri(BarcodeScanActivity.class, soloBarre);
        altro.findViewById(R.id.barcodescan_btnScan).performClick();
        shadowOf(altro).receiveResult(shadowOf(altro).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", qr(altro, "CAA00012000000003")));
        assertEquals(altro.getString(R.string.lbl_codicenonvalido), testo(altro, R.id.barcodescan_txtErrors));
    }

    /** Scrive il codice nello scanner aperto dall'elemento del login e lo conferma. */
    private Intent scrivi(int elemento, String codice) {
        BarcodeScanActivity scanner = apriScanner(elemento);
        ((EditText) scanner.findViewById(R.id.barcodescan_txtCode)).setText(codice);
        scanner.findViewById(R.id.barcodescan_btnConferma).performClick();
        return ritorna(scanner);
    }

    @Test
    public void codiceScrittoAManoAccedeComeQrOQrSmart() {
        Intent main = scrivi(R.id.loginaccediconqr_mainLayout, "CAA00012000000001");
        assertEquals("CAA00012000000001", main.getStringExtra("V01"));
        assertEquals("04", main.getStringExtra("TIPOLOGIN"));
        assertTrue(avvia(main) instanceof CardActivity);
        main = scrivi(R.id.loginaccediconqrsmart_mainLayout, "CAA00012000000003");
        assertEquals("07", main.getStringExtra("TIPOLOGIN"));
        assertTrue(avvia(main) instanceof CardActivity);
        assertEquals("CAA00012000000003", pref("pref_clienteidcard00"));
    }

    @Test
    public void registrazioneConQrEConServizio() {
        BarcodeScanActivity scanner = apriScanner(R.id.loginregistraconqr_mainLayout);
        Intent registra = fotografa(scanner, qr(scanner, "CAA00012000000000"));
        assertEquals(RegistraUtenteActivity.class.getName(), registra.getComponent().getClassName());
        // V01 is the five characters after the "CAA" prefix, and V02 is the whole code:
        // "CAA00012000000000" gives "00012".
        assertEquals("00012", registra.getStringExtra("V01"));
        assertEquals("CAA00012000000000", registra.getStringExtra("V02"));

        scanner = apriScanner(R.id.loginregistraconqr_mainLayout);
        // The scanner's own register button skips scanning and passes service "SRV02" with an
        // empty V02.
        scanner.findViewById(R.id.barcodescan_btnRegistra).performClick();
        registra = ritorna(scanner);
        assertEquals("SRV02", registra.getStringExtra("V01"));
        assertEquals("", registra.getStringExtra("V02"));
    }

    @Test
    public void accessoConFacebookArrivaAllaCardEAnnullatoTornaAlLogin() throws Exception {
        login = (LoginActivity) avvia();
        login.findViewById(R.id.loginaccediconfb_mainLayout).performClick();
        Activity fb = segui(login);
        // With no signed-in profile, the Facebook screen goes back to the login.
        assertEquals(LoginActivity.class.getName(), shadowOf(fb).getNextStartedActivity().getComponent().getClassName());

        // With a signed-in profile, the same click leads to login type "02" and the card screen.
        LoginManager.signedInProfile = new JSONObject("{\"id\":\"fb1001\",\"name\":\"Mario Rossi\"}");
        login = (LoginActivity) avvia();
        login.findViewById(R.id.loginaccediconfb_mainLayout).performClick();
        Intent main = shadowOf(segui(login)).getNextStartedActivity();
        assertEquals("02", main.getStringExtra("TIPOLOGIN"));
        assertTrue(avvia(main) instanceof CardActivity);
        assertEquals("CAA00012000000001", pref("pref_clienteidcard00"));
    }

    @Test
    public void permessoFotocameraNegatoMostraIlMessaggio() {
        login = (LoginActivity) avvia();
        login.findViewById(R.id.loginaccediconqr_mainLayout).performClick();
        // No permission was granted, so the click requests CAMERA instead of opening the scanner.
        assertEquals(Manifest.permission.CAMERA, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is sent back by hand with request code 1003, the code the login's handler is
        // called with here.
        login.onRequestPermissionsResult(1003, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        attendi();
        assertEquals(login.getString(R.string.msg_alert_camera), messaggio());
    }
}

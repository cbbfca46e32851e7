/*
 * Robolectric tests of the card screen, which is reached by logging in through ProvaHost. They
 * check the title, balance rows and the code drawn on the card's back, moving between cards,
 * refreshing balances, adding cards, the slide menu and the settings screen. Some tests change
 * data held by host, or a stored parameter, before they act. The host also counts calls per
 * service, which lets a test check that registration happens only once.
 */
package it.nbf.cartolaioamico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import it.nbf.applibrary.GraphicUtility;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class CardActivityTest extends ProvaHost {

    /**
     * Reads the bitmap shown on the back of the card, copies its ARGB pixels, and decodes them
     * with ZXing using TRY_HARDER. If no code can be found, the decode throws. The image must be a
     * BitmapDrawable, or the cast fails.
     */
    private static String codiceSulRetro(CardActivity card) throws Exception {
        Bitmap b = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.cardretro_imgCardRetro)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
                Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }

    @Test
    public void laCardMostraTitoloSaldoECodice() throws Exception {
        CardActivity card = accedi("mario.rossi", "cartoleria1");
        assertEquals("Card fedeltà CAA00012000000001", testo(card, R.id.carddetail_txtTitle));
        assertEquals("Saldo punti", testo(card, R.id.carddetail_lblSaldo1));
        assertEquals("Ultimo movimento 02/12/2026", testo(card, R.id.carddetail_lblDescrSaldo1));
        assertEquals(View.VISIBLE, card.findViewById(R.id.carddetail_imgSaldo1).getVisibility());
        // This card has one balance row, so the second label stays hidden.
        assertEquals(View.GONE, card.findViewById(R.id.carddetail_lblSaldo2).getVisibility());
        assertEquals("CAA00012000000001", codiceSulRetro(card));
        assertEquals(View.VISIBLE, card.findViewById(R.id.cardretro_btnCodeFormat).getVisibility());
    }

    @Test
    public void codiceLungoSiLeggeIntero() throws Exception {
        CardActivity card = accedi("mario.rossi", "cartoleria1");
        // A 44-character value is drawn as CODE128 in place of the card image; decoding it must
        // return the whole string, not a shortened one.
        String lungo = "CAA00012000000001-CARTOLERIA-ARCOBALENO-2026";
        ((ImageView) card.findViewById(R.id.cardretro_imgCardRetro)).setImageBitmap(GraphicUtility.generateBarcode(card, "CODE128", lungo, false));
        assertEquals(lungo, codiceSulRetro(card));
    }

    @Test
    public void avantiEIndietroCambianoCard() {
        CardActivity card = accedi("mario.rossi", "cartoleria1");
        card.findViewById(R.id.carddetail_btnAvanti).performClick();
        // attendi lets the card switch finish before the labels are read.
        attendi();
        assertEquals("Card virtuale CAA00012000000002", testo(card, R.id.carddetail_txtTitle));
        assertEquals("Ultimo movimento 10/12/2026", testo(card, R.id.carddetail_lblDescrSaldo1));
        card.findViewById(R.id.carddetail_btnIndietro).performClick();
        attendi();
        assertEquals("Card fedeltà CAA00012000000001", testo(card, R.id.carddetail_txtTitle));
    }

    @Test
    public void parametriSalvatiUnFrammentoPerCard() {
        accedi("mario.rossi", "cartoleria1");
        // The "#" separates one fragment per card. The first fragment describes one balance row:
        // placeholder, label, description and format, joined by "*". The second fragment describes
        // two rows, joined by "|". So the second label appears only after moving to the second
        // card.
        prefs("PARAM04", "S|0|[SALDOP]*Saldo punti*Ultimo movimento [DATALASTP]*DEC#S|0|[SALDOP]*Punti**DEC|[SALDOR]*Credito**CUR");
        CardActivity card = apri(CardActivity.class);
        assertEquals("Saldo punti", testo(card, R.id.carddetail_lblSaldo1));
        assertEquals(View.GONE, card.findViewById(R.id.carddetail_lblSaldo2).getVisibility());
        card.findViewById(R.id.carddetail_btnAvanti).performClick();
        attendi();
        assertEquals("Credito", testo(card, R.id.carddetail_lblSaldo2));
    }

    @Test
    public void aggiornaMostraIlNuovoSaldo() {
        CardActivity card = accedi("mario.rossi", "cartoleria1");
        // A stored value of 12345678 is shown with two decimals and a comma: "123456,78".
        host.carta("CAA00012000000001").saldoP = 12345678;
        card.findViewById(R.id.carddetail_btnRefresh).performClick();
        attendi();
        assertEquals("123456,78", testo(card, R.id.carddetail_txtSaldo1));
        assertEquals(View.VISIBLE, card.findViewById(R.id.carddetail_txtSaldo1).getVisibility());
    }

    @Test
    public void dueRigheDiSaldoConCreditoInEuro() {
        CardActivity card = accedi("giulia.bianchi", "quaderni2");
        assertEquals("Credito", testo(card, R.id.carddetail_lblSaldo2));
        assertEquals("Ultima ricarica 05/12/2026", testo(card, R.id.carddetail_lblDescrSaldo2));
        // For this customer the bottom bar and the button that changes the code format are both
        // hidden.
        assertEquals(View.GONE, card.findViewById(R.id.carddetail_bottomLayout).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.cardretro_btnCodeFormat).getVisibility());
    }

    /**
     * In the add dialog, item 1 leads to entering a physical card's code, and item 0 to a virtual
     * card, as in richiestaCartaVirtuale.
     */
    private CardAddActivity aggiungiCartaFisica(CardActivity card, String codice) {
        card.findViewById(R.id.carddetail_btnAggiungi).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        CardAddActivity aggiungi = (CardAddActivity) segui(card);
        ((EditText) aggiungi.findViewById(R.id.cardadd_txtCodice)).setText(codice);
        aggiungi.findViewById(R.id.cardadd_btnConferma).performClick();
        attendi();
        return aggiungi;
    }

    @Test
    public void aggiuntaCartaFisicaNuovaEGiaUsata() {
        CardActivity card = accedi("mario.rossi", "cartoleria1");
        CardAddActivity aggiungi = aggiungiCartaFisica(card, "CAA00012000000010");
        // The card count goes from 2 to 3, and the new code is stored in slot suffix "02", so slot
        // numbers start at "00".
        assertEquals("3", pref("pref_clientecardnum"));
        assertEquals("CAA00012000000010", pref("pref_clienteidcard02"));
        assertEquals(CardActivity.class.getName(), shadowOf(aggiungi).getNextStartedActivity().getComponent().getClassName());

        aggiungi = aggiungiCartaFisica(card, "CAA00012000000003");
        // A code already linked to another customer shows the host's message and starts no
        // activity.
        assertEquals("La card è già associata a un cliente", messaggio());
        assertNull(shadowOf(aggiungi).getNextStartedActivity());
    }

    @Test
    public void richiestaCartaVirtuale() {
        CardActivity card = accedi("giulia.bianchi", "quaderni2");
        card.findViewById(R.id.carddetail_btnAggiungi).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        CardAddActivity aggiungi = (CardAddActivity) segui(card);
        aggiungi.findViewById(R.id.cardadd_btnConferma).performClick();
        attendi();
        assertEquals("2", pref("pref_clientecardnum"));
        // The new virtual card takes slot "01" and is marked "S" in the matching virtual flag.
        assertEquals("S", pref("pref_clientevirtuale01"));
    }

    @Test
    public void primaConnessioneRegistraIlDispositivoEIlNegozioUnaVolta() {
        CardActivity card = accedi("mario.rossi", "cartoleria1");
        // host.chiamate counts calls per service name: one device registration and one store list
        // at the first connection.
        assertEquals(1, host.chiamate("PUSHREG"));
        assertEquals(1, host.chiamate("PDVLIST"));
        assertEquals("PV02", pref("pref_pdv_idpdv"));
        assertEquals("Corso Italia 5,", pref("pref_pdv_indirizzo"));
        apri(CardActivity.class);
        // Opening the card screen again does not repeat the device registration.
        assertEquals(1, host.chiamate("PUSHREG"));
    }

    @Test
    public void ilMenuApreIPuntiVendita() {
        CardActivity card = accedi("mario.rossi", "cartoleria1");
        card.findViewById(R.id.carddetail_menuButton).performClick();
        LinearLayout menu = card.findViewById(R.id.carddetail_slideMenu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Child 1 of the slide menu is the layout of item rows, since child 0 is the header image.
        LinearLayout voci = (LinearLayout) menu.getChildAt(1);
        assertEquals("Punti vendita", ((TextView) voci.getChildAt(1)).getText().toString());
        voci.getChildAt(1).performClick();
        PdvActivity pdv = (PdvActivity) segui(card);
        assertEquals("Punti vendita", testo(pdv, R.id.pdv_txtTitle));
    }

    @Test
    public void leImpostazioniSalvanoIlLogin() {
        PreferenceActivity impostazioni = apri(PreferenceActivity.class);
        EditTextPreference login = (EditTextPreference) impostazioni.findPreference("pref_login");
        // Clicking position 0 opens the dialog of the first preference in the XML, which must be
        // pref_login for this test to hold.
        impostazioni.getPreferenceScreen().onItemClick(null, null, 0, 0);
        login.getEditText().setText("giulia.bianchi");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        attendi();
        assertEquals("giulia.bianchi", pref("pref_login"));
    }
}

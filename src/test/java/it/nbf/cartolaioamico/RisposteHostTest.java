/*
 * Checks the applibrary parsers against XML replies built by HostSostituto.rispondi through
 * risposta. It covers host and application errors, the saved access list, help and store lists,
 * and passing the sign-up form as a Parcelable. It also checks offline card loading and what
 * happens when the host is stopped. Each test opens a BaseActivity to serve as the parsers'
 * context.
 */
package it.nbf.cartolaioamico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.View;
import android.widget.LinearLayout;

import hostsostituto.HostSostituto;

import it.nbf.applibrary.AppConfigResponse;
import it.nbf.applibrary.CardData;
import it.nbf.applibrary.CatalogItem;
import it.nbf.applibrary.HelpItem;
import it.nbf.applibrary.HelpListResponse;
import it.nbf.applibrary.PdvData;
import it.nbf.applibrary.PdvItem;
import it.nbf.applibrary.SignupListData;
import it.nbf.applibrary.XmlParserBase;

import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RisposteHostTest extends ProvaHost {

    @Test
    public void erroriDellHostEDellApplicazione() throws Exception {
        BaseActivity a = apri(BaseActivity.class);
        // An unknown request code gives a host-level error, which includes the code and the host
        // error number.
        XmlParserBase host = new XmlParserBase(xml(risposta("SCONOSCIUTO")), a);
        assertEquals("Funzione non disponibile: SCONOSCIUTO\n (codice errore host 0003)", host.getErrorMessage());
        // Without a session, CARDSALDO is an application-level refusal. Its error text stays
        // empty, and the message comes through getMessage.
        XmlParserBase app = new XmlParserBase(xml(risposta("CARDSALDO")), a);
        assertEquals("", app.getErrorMessage());
        assertEquals("Sessione scaduta: accedi di nuovo", app.getMessage());
    }

    @Test
    public void laListaDiAccessoSalvataSiRileggeInOrdine() throws Exception {
        BaseActivity a = apri(BaseActivity.class);
        // The constructor saves its values to preferences, including pref_c05 and the list string
        // pref_LOG_listElement.
        new AppConfigResponse(xml(risposta("APPCONFIG")), a);
        assertEquals("1F5C99", pref("pref_c05"));
        AppConfigResponse letta = new AppConfigResponse();
        // A new empty instance rebuilds the ten records from the saved string in their original
        // order. Index 2 is a section title and not a control, and index 8 is a type "05" entry
        // for SRV02.
        letta.parseRecords(pref("pref_LOG_listElement"));
        assertEquals(10, letta.getRecords().size());
        CatalogItem titolo = letta.getRecord(2);
        assertEquals("Altri modi per accedere", titolo.getSectionTitle());
        assertTrue(!titolo.isControl());
        CatalogItem registraQr = letta.getRecord(8);
        assertEquals("05", registraQr.getType());
        assertEquals("SRV02", registraQr.getServiceId());
        assertEquals("S", registraQr.getDigitMode());
        // An empty description yields an empty label rather than failing.
        assertEquals("", new CatalogItem("").getLabel());
    }

    @Test
    public void aiutoSenzaElencoNonHaVoci() throws Exception {
        BaseActivity a = apri(BaseActivity.class);
        List<HelpItem> voci = new LinkedList<>();
        // A reply that reports zero records adds no help items.
        HelpListResponse aiuto = new HelpListResponse(xml("<Risposta><HostData><HD_stato>0</HD_stato></HostData><ApplicationData><AD_stato>0</AD_stato>"
                + "<AD_numrecordtot>0</AD_numrecordtot><AD_numblocchitot>0</AD_numblocchitot><AD_numblocco>1</AD_numblocco><AD_numrecordblocco>0</AD_numrecordblocco>"
                + "</ApplicationData></Risposta>"), a, voci);
        assertEquals(0, aiuto.getHelpItems().size());
    }

    @Test
    public void bloccoFinaleSenzaRigaN() throws Exception {
        BaseActivity a = apri(BaseActivity.class);
        List<PdvItem> lista = new LinkedList<>();
        // Asking for block 3 returns only PV07 and no N row, because nothing follows it.
        // getBlockNumber then reports 4.
        PdvData dati = new PdvData(xml(risposta("PDVLIST", "nbloc", "3")), a, lista);
        assertEquals(1, lista.size());
        assertEquals("PV07", lista.get(0).getId());
        assertEquals(Integer.valueOf(4), dati.getBlockNumber());
        // A "near me" request without a position gives a notice and appends nothing to the list,
        // so it still holds one entry.
        PdvData vicini = new PdvData(xml(risposta("PDVLIST", "v03", "S")), a, lista);
        assertEquals("Posizione non disponibile", vicini.getNoticeMessage());
        assertEquals(1, lista.size());
    }

    @Test
    public void hostIrraggiungibileRiportaAlLoginConLErrore() {
        // The host is stopped before launch, so MainActivity ends on the login screen and shows
        // lbl_erroreope.
        HostSostituto.ferma();
        LoginActivity login = (LoginActivity) avvia();
        assertEquals(login.getString(R.string.lbl_erroreope), testo(login, R.id.login_txtErrors));
    }

    @Test
    public void senzaReteLaCardSiLeggeDalFileSalvato() {
        // Logging in saves the card locally. loadCardData reads it back without asking the host.
        accedi("mario.rossi", "cartoleria1");
        assertEquals("CAA00012000000001", apri(BaseActivity.class).loadCardData().getIdCard());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the card screen hides refresh and add, and it fills the
        // last-movement line from the saved data.
        shadowOf(cm).setActiveNetworkInfo(null);
        CardActivity card = apri(CardActivity.class);
        assertEquals(View.INVISIBLE, card.findViewById(R.id.carddetail_btnRefresh).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.carddetail_btnAggiungi).getVisibility());
        assertEquals("Ultimo movimento 02/12/2026", testo(card, R.id.carddetail_lblDescrSaldo1));
        prefs("pref_clientesaldor00", "non disponibile");
        // With this PARAM04, the first balance shows the stored pref_clientesaldor00 text as it
        // is.
        card = apri(CardActivity.class, new Intent(card, CardActivity.class).putExtra("PARAM04", "S|0|[SALDOR]*Credito**"));
        assertEquals("non disponibile", testo(card, R.id.carddetail_txtSaldo1));
        BaseActivity base = apri(BaseActivity.class);
        // setCardData followed by loadCardData gives back the same saldoR value, 2.
        base.setCardData(new CardData("CAA00012000000001", 1f, 2, "", "", "P", "S", "", ""));
        assertEquals(Integer.valueOf(2), base.loadCardData().getSaldoR());
    }

    @Test
    public void moduloPassatoComeParcelableSenzaChiamareLHost() throws Exception {
        BaseActivity a = apri(BaseActivity.class);
        SignupListData modulo = new SignupListData(xml(risposta("SIGNUPLIST", "v01", "SRV01")), a);
        Parcel p = Parcel.obtain();
        modulo.writeToParcel(p, 0);
        // The Parcel must be rewound to position 0 before it is read back through CREATOR.
        p.setDataPosition(0);
        Intent intent = new Intent(a, RegistraUtenteActivity.class).putExtra("SIGNUPLISTCLASS", SignupListData.CREATOR.createFromParcel(p));
        RegistraUtenteActivity registra = apri(RegistraUtenteActivity.class, intent);
        // The only SIGNUPLIST call is the one made by risposta, so the activity built its form
        // from the extra without calling the host.
        assertEquals(1, host.chiamate("SIGNUPLIST"));
        assertEquals("Registrazione", testo(registra, R.id.registrautente_txtTitle));
        assertEquals(17, ((LinearLayout) registra.findViewById(R.id.registrautente_Layout)).getChildCount());
    }
}

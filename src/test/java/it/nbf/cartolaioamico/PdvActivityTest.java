/*
 * Tests the store-list screen PdvActivity and the store picker SignupPdvActivity against the
 * HostSostituto that ProvaHost starts before each test. Each test stores credentials, opens the
 * screen with apri, and drives it with clicks or a direct onRequestPermissionsResult call. It then
 * waits with attendi and compares the list to a comma-joined string built by nomi. Results come in
 * blocks, and a block that has more after it ends with an "N" row that loads the next one. The
 * "near me" tab depends on the runtime location permissions and on the saved s_lat and s_lon
 * preferences.
 */
package it.nbf.cartolaioamico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import it.nbf.applibrary.PdvItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PdvActivityTest extends ProvaHost {

    /**
     * Both location permissions, in the same order as the two-entry result arrays passed to
     * onRequestPermissionsResult below.
     */
    private static final String[] POSIZIONE = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void cliente() {
        prefs("pref_login", "mario.rossi", "pref_password", "cartoleria1");
    }

    /**
     * Returns an empty array while lst_pdv has no adapter yet. Rows of type "N" become the literal
     * "N" and other rows become their store id, so "PV01,PV02,PV03,N" means three stores followed
     * by a next-block row.
     */
    private static String[] nomi(Activity a) {
        ListView lista = a.findViewById(R.id.lst_pdv);
        String[] out = new String[lista.getAdapter() == null ? 0 : lista.getAdapter().getCount()];
        for (int i = 0; i < out.length; i++) {
            PdvItem p = (PdvItem) lista.getAdapter().getItem(i);
            out[i] = p.getRowType().equals("N") ? "N" : p.getId();
        }
        return out;
    }

    private static void cerca(Activity a, String testo) {
        ((EditText) a.findViewById(R.id.pdv_txtSearchText)).setText(testo);
        // The search reloads the list asynchronously, so attendi must run before the caller reads
        // the list.
        a.findViewById(R.id.pdv_btnSearch).performClick();
        attendi();
    }

    @Test
    public void primoBloccoConRigaPerIlSeguente() {
        PdvActivity pdv = apri(PdvActivity.class);
        // The first block holds three stores plus the next-block row.
        assertEquals("PV01,PV02,PV03,N", String.join(",", nomi(pdv)));
        // The "near me" filter is shown here, unlike in the picker (see
        // laSceltaDelNegozioLoRestituisce), while filter 4 stays hidden.
        assertEquals(View.VISIBLE, pdv.findViewById(R.id.pdv_btnFiltro3).getVisibility());
        assertEquals(View.GONE, pdv.findViewById(R.id.pdv_btnFiltro4).getVisibility());
    }

    @Test
    public void laRigaNCaricaIlBloccoSeguente() {
        PdvActivity pdv = apri(PdvActivity.class);
        ((ListView) pdv.findViewById(R.id.lst_pdv)).performItemClick(null, 3, 0);
        attendi();
        assertEquals("PV01,PV02,PV03,PV04,PV05,PV06,N", String.join(",", nomi(pdv)));
    }

    @Test
    public void ilTestoRestringeLaListaEVuotaMostraLAvviso() {
        PdvActivity pdv = apri(PdvActivity.class);
        cerca(pdv, "milano");
        // The filtered result has no N row, because both matches fit in one block.
        assertEquals("PV01,PV07", String.join(",", nomi(pdv)));
        cerca(pdv, "nessuna");
        // A search with no match leaves the adapter empty, and pdv_lblEmpty becomes visible
        // instead.
        assertEquals(0, nomi(pdv).length);
        assertEquals(View.VISIBLE, pdv.findViewById(R.id.pdv_lblEmpty).getVisibility());
    }

    @Test
    public void schedaPreferiti() {
        PdvActivity pdv = apri(PdvActivity.class);
        // Filter 2 is the favourites tab, and for this customer it holds only PV02.
        pdv.findViewById(R.id.pdv_btnFiltro2).performClick();
        attendi();
        assertEquals("PV02", String.join(",", nomi(pdv)));
    }

    @Test
    public void vicinoAMeConESenzaPosizione() {
        // The permissions are granted up front, so pressing the button goes straight to reading
        // the position, and no position has been saved yet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POSIZIONE);
        PdvActivity pdv = apri(PdvActivity.class);
        pdv.findViewById(R.id.pdv_btnFiltro3).performClick();
        attendi();
        // With no position available, the screen shows lbl_localizzazione_error in an alert, which
        // messaggio reads back.
        assertEquals(pdv.getString(R.string.lbl_localizzazione_error), messaggio());

        // Once coordinates are saved, the same click gives the stores in the order PV06, PV04,
        // PV03, and the block still ends with an N row.
        prefs("s_lat", "40.85", "s_lon", "14.25");
        pdv.findViewById(R.id.pdv_btnFiltro3).performClick();
        attendi();
        assertEquals("PV06,PV04,PV03,N", String.join(",", nomi(pdv)));
    }

    @Test
    public void vicinoAMeChiedeIlPermessoEPoiLeggeLaPosizione() {
        PdvActivity pdv = apri(PdvActivity.class);
        pdv.findViewById(R.id.pdv_btnFiltro3).performClick();
        attendi();
        // Without the permission, nothing loads and the activity asks for it instead.
        assertEquals(0, nomi(pdv).length);
        assertTrue(shadowOf(pdv).getLastRequestedPermission().requestedPermissions.length > 0);

        Location torino = new Location(LocationManager.NETWORK_PROVIDER);
        torino.setLatitude(45.07);
        torino.setLongitude(7.68);
        // The last known position must be in place before the grant callback, because the callback
        // is what reads it.
        shadowOf((LocationManager) pdv.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, torino);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POSIZIONE);
        // The test delivers the permission result itself, using request code 2000.
        pdv.onRequestPermissionsResult(2000, POSIZIONE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        attendi();
        // The position read on grant is saved to preferences as text, and it changes the order so
        // that PV02 comes first.
        assertEquals("45.07", pref("s_lat"));
        assertEquals("PV02", nomi(pdv)[0]);
    }

    @Test
    public void permessoNegatoMostraLAvviso() {
        PdvActivity pdv = apri(PdvActivity.class);
        // If the user denies both permissions, the screen shows the same localization error as
        // when no position is available.
        pdv.onRequestPermissionsResult(2000, POSIZIONE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        attendi();
        assertEquals(pdv.getString(R.string.lbl_localizzazione_error), messaggio());
    }

    @Test
    public void dettaglioEIndietroRipristinanoSchedaETesto() {
        // The PARAM01 extra becomes the title of the detail screen.
        PdvActivity pdv = apri(PdvActivity.class, new Intent(RuntimeEnvironment.getApplication(), PdvActivity.class).putExtra("PARAM01", "Le cartolerie"));
        pdv.findViewById(R.id.pdv_btnFiltro2).performClick();
        attendi();
        cerca(pdv, "matita");
        ((ListView) pdv.findViewById(R.id.lst_pdv)).performItemClick(null, 0, 0);
        // segui builds the PdvDetailActivity that the row click started.
        PdvDetailActivity dettaglio = (PdvDetailActivity) segui(pdv);
        assertEquals("Le cartolerie", testo(dettaglio, R.id.pdvdetail_txtTitle));
        assertEquals("Cartoleria La Matita", testo(dettaglio, R.id.pdvdetail_txtRagSoc));
        assertEquals("Corso Italia 5\n10121 Torino (TO)", testo(dettaglio, R.id.pdvdetail_txtIndirizzo));
        dettaglio.onBackPressed();
        // Back starts a new PdvActivity rather than resuming the old one. The assertions show that
        // the tab and the search text travel through the intents and come back.
        PdvActivity ricostruita = (PdvActivity) segui(dettaglio);
        assertEquals("matita", ((EditText) ricostruita.findViewById(R.id.pdv_txtSearchText)).getText().toString());
        assertEquals("PV02", String.join(",", nomi(ricostruita)));
    }

    @Test
    public void senzaCredenzialiApreLeImpostazioni() {
        // Empty strings override the credentials stored by cliente.
        prefs("pref_login", "", "pref_password", "");
        PdvActivity pdv = apri(PdvActivity.class);
        assertEquals(PreferenceActivity.class.getName(), shadowOf(pdv).getNextStartedActivity().getComponent().getClassName());
        // The activity starts the settings screen and also finishes itself.
        assertTrue(pdv.isFinishing());
    }

    @Test
    public void laSceltaDelNegozioLoRestituisce() {
        SignupPdvActivity scelta = apri(SignupPdvActivity.class);
        // The picker hides the "near me" filter.
        assertEquals(View.GONE, scelta.findViewById(R.id.pdv_btnFiltro3).getVisibility());
        ((ListView) scelta.findViewById(R.id.lst_pdv)).performItemClick(null, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(scelta).getResultCode());
        Intent scelto = shadowOf(scelta).getResultIntent();
        assertEquals("Cartoleria La Matita", scelto.getStringExtra("PDVSCELTO"));
        assertEquals("PV02", scelto.getStringExtra("IDPDVSCELTO"));

        SignupPdvActivity annulla = apri(SignupPdvActivity.class);
        // The menu button closes the picker without a choice and returns RESULT_CANCELED.
        annulla.findViewById(R.id.pdv_menuButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(annulla).getResultCode());
    }
}

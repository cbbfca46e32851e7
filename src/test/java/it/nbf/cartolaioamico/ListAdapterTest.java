/*
 * Renders PremiListAdapter and ReferenzeListAdapter rows directly, with no activity. Each test
 * reuses one row view across positions, so every check also shows that fields set by the previous
 * item are reset. Both tests end by storing an unparsable colour and rendering again, which checks
 * that the rows still show correctly.
 */
package it.nbf.cartolaioamico;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import it.nbf.applibrary.PrizeItem;
import it.nbf.applibrary.ReferenceItem;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns "-" for a field that is not visible, so a hidden field can be told apart from one
     * that is visible but empty.
     */
    private static String testo(View riga, int id) {
        TextView t = riga.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "-";
    }

    private void coloreNonValido() {
        // "zz" cannot be read as a colour; it is written with commit so the next getView reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_fc02", "zz").commit();
    }

    @Test
    public void righePremi() {
        PremiListAdapter adapter = new PremiListAdapter(context, R.layout.premirow_layout, Arrays.asList(
                new PrizeItem("Zaino", "1500", "S", "S"),
                new PrizeItem("", "", "", "N"),
                new PrizeItem("Astuccio", "", "N", "S")));
        // A null parent is accepted here, as the row is created by the adapter.
        View riga = adapter.getView(0, null, null);
        assertEquals("Zaino", testo(riga, R.id.premirow_txtDescr));
        assertEquals("Punti richiesti: 1500", testo(riga, R.id.premirow_txtNrPunti));
        assertEquals(View.VISIBLE, riga.findViewById(R.id.premirow_listItemArrow).getVisibility());

        // The "N" item hides the description, puts the refresh label in the points field, and
        // makes the arrow invisible rather than gone.
        riga = adapter.getView(1, riga, null);
        assertEquals("-", testo(riga, R.id.premirow_txtDescr));
        assertEquals(context.getString(R.string.lbl_aggiornalista), testo(riga, R.id.premirow_txtNrPunti));
        assertEquals(View.INVISIBLE, riga.findViewById(R.id.premirow_listItemArrow).getVisibility());

        riga = adapter.getView(2, riga, null);
        assertEquals("Astuccio", testo(riga, R.id.premirow_txtDescr));
        // An empty points value leaves the text empty, with no "Punti richiesti:" label.
        assertEquals("", testo(riga, R.id.premirow_txtNrPunti));
        assertEquals(View.INVISIBLE, riga.findViewById(R.id.premirow_listItemArrow).getVisibility());

        coloreNonValido();
        riga = adapter.getView(0, riga, null);
        assertEquals(View.VISIBLE, riga.findViewById(R.id.premirow_listItemArrow).getVisibility());
    }

    @Test
    public void righeReferenze() {
        ReferenzeListAdapter adapter = new ReferenzeListAdapter(context, R.layout.referenzerow_layout, Arrays.asList(
                new ReferenceItem("Anna Verdi", "3331112222", "anna@example.it", "0", "S"),
                new ReferenceItem("", "", "", "", "N"),
                new ReferenceItem("Luca Neri", "", "luca@example.it", "1", "S"),
                new ReferenceItem("Sara Blu", "", "", "0", "S")));
        View riga = adapter.getView(0, null, null);
        assertEquals("Anna Verdi", testo(riga, R.id.referenzerow_txtClienteDescr));
        // Phone and email are joined with " - " when both are present. With no phone only the
        // email is shown, and with neither the field is empty.
        assertEquals("3331112222 - anna@example.it", testo(riga, R.id.referenzerow_txtCellEmail));
        assertEquals(View.VISIBLE, riga.findViewById(R.id.referenzerow_listItemArrow).getVisibility());

        riga = adapter.getView(1, riga, null);
        assertEquals("-", testo(riga, R.id.referenzerow_txtClienteDescr));
        assertEquals(context.getString(R.string.lbl_aggiornalista), testo(riga, R.id.referenzerow_txtCellEmail));

        riga = adapter.getView(2, riga, null);
        assertEquals("Luca Neri", testo(riga, R.id.referenzerow_txtClienteDescr));
        assertEquals("luca@example.it", testo(riga, R.id.referenzerow_txtCellEmail));
        // The item whose fourth value is "1" hides the arrow; the "0" items show it.
        assertEquals(View.INVISIBLE, riga.findViewById(R.id.referenzerow_listItemArrow).getVisibility());

        coloreNonValido();
        riga = adapter.getView(3, riga, null);
        assertEquals("", testo(riga, R.id.referenzerow_txtCellEmail));
        assertEquals(View.VISIBLE, riga.findViewById(R.id.referenzerow_listItemArrow).getVisibility());
    }
}

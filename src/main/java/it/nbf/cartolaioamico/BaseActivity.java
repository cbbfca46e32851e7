/*
 * Shared base for the app's screens, built on AppActivity: it checks the connection on create and
 * offers helpers for the keyboard, dp conversion, colours, the balance bitmap, card storage and
 * the options menu. Each colour is the lbl_prefcolor prefix followed by a hex value from
 * preferences, with a fallback to the resource default when parsing fails. Cards are kept in the
 * private file offline_data, one record per line ending in "#|#", where the first ";"-separated
 * field is the card id.
 */
package it.nbf.cartolaioamico;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import it.nbf.applibrary.AppActivity;
import it.nbf.applibrary.CardData;
import it.nbf.slidemenu.SlideMenu;

import java.io.FileOutputStream;

public class BaseActivity extends AppActivity {

    /**
     * Subclasses store the last task they started here; nothing in this class reads it.
     */
    protected AsyncTask currentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkConnection();
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel; with density 2.0, 16 dp gives 32 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public void setMenuHeader(SlideMenu slideMenu, String colour, Bitmap logo) {
        try {
            // Color.parseColor throws IllegalArgumentException on a malformed string, which
            // switches to the lbl_c03 resource colour.
            slideMenu.setHeader(Color.parseColor(colour), logo);
        } catch (Exception ex) {
            slideMenu.setHeader(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_c03)), logo);
        }
    }

    /**
     * Paints the status bar in the header colour.
     */
    public void applyStyles() {
        try {
            // The stored pref_c01 value follows the prefix; if the result does not parse, the
            // resource value lbl_c01 is used instead.
            getWindow().setStatusBarColor(Color.parseColor(getString(R.string.lbl_prefcolor)
                    + PreferenceManager.getDefaultSharedPreferences(this).getString("pref_c01", getString(R.string.lbl_c01))));
        } catch (Exception ex) {
            getWindow().setStatusBarColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_c01)));
        }
    }

    /**
     * Draws a balance value as a bitmap in the text colour, or in grey when the value could not
     * be refreshed.
     */
    public Bitmap renderBalanceImage(String value, boolean connected, String format) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Currency values ("CUR") are drawn at 30 sp and all others at 36 sp.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, format.equals("CUR") ? 30 : 36, getResources().getDisplayMetrics()));
        paint.setFakeBoldText(true);
        try {
            // When not connected the text is grey, whatever colour the preferences hold.
            paint.setColor(connected ? Color.parseColor(getString(R.string.lbl_prefcolor)
                    + PreferenceManager.getDefaultSharedPreferences(this).getString("pref_fc02", getString(R.string.lbl_fc02))) : Color.GRAY);
        } catch (Exception ex) {
            paint.setColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_fc02)));
        }
        Rect bounds = new Rect();
        paint.getTextBounds(value, 0, value.length(), bounds);
        // The +10 leaves 5 px of padding on each side. Math.max keeps each size at least 1,
        // because createBitmap rejects a zero size, for example for an empty value.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, bounds.width() + 10), Math.max(1, bounds.height() + 10), Bitmap.Config.ARGB_8888);
        // Subtracting bounds.left and bounds.top puts the top-left of the glyphs at (5,5).
        // bounds.top is negative above the baseline, so y ends up below the padding.
        new Canvas(bitmap).drawText(value, 5 - bounds.left, 5 - bounds.top, paint);
        return bitmap;
    }

    /**
     * The first card kept in offline_data, or an empty card when none is kept.
     */
    public CardData loadCardData() {
        // Only the first line of the file is used.
        String[] lines = readFile("offline_data").split("\n");
        try {
            // If the CardData constructor throws on the first line, an empty card with zero
            // amounts is returned instead.
            return new CardData(lines[0]);
        } catch (Exception ex) {
            return new CardData("", 0f, 0, "", "", "", "", "", "");
        }
    }

    /**
     * Keeps the card in offline_data, in place of the stored card with the same id.
     */
    public void setCardData(CardData card) {
        StringBuilder data = new StringBuilder();
        boolean found = false;
        // Blank lines are skipped, so the empty piece after the final "\n" does not become a
        // record.
        for (String line : readFile("offline_data").split("\n")) {
            if (line.equals("")) {
                continue;
            }
            // Matches on the first ";" field; -1 keeps trailing empty fields. Every record with
            // that id is replaced, and the card is appended only when none matched.
            if (line.split(";", -1)[0].equals(card.getIdCard())) {
                line = card.toString();
                found = true;
            }
            data.append(line).append("#|#\n");
        }
        if (!found) {
            data.append(card.toString()).append("#|#\n");
        }
        // MODE_PRIVATE rewrites the whole file, while addCardData appends with MODE_APPEND and
        // does not check for a duplicate id.
        writeCardFile(data.toString(), MODE_PRIVATE);
    }

    public void addCardData(CardData card) {
        writeCardFile(card.toString() + "#|#\n", MODE_APPEND);
    }

    private void writeCardFile(String text, int mode) {
        // A failed write is caught here and not reported to the caller.
        try {
            FileOutputStream out = openFileOutput("offline_data", mode);
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // The card and points-of-sale screens finish the current screen after starting. The
        // settings screen does not, so back returns here.
        if (item.getItemId() == R.id.menu_card) {
            intent = new Intent(this, CardActivity.class);
        } else if (item.getItemId() == R.id.menu_pdv) {
            intent = new Intent(this, PdvActivity.class);
            intent.putExtra("TITOLO", item.getTitle().toString());
        } else if (item.getItemId() == R.id.menu_impostazioni) {
            intent = new Intent(this, PreferenceActivity.class);
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        if (item.getItemId() != R.id.menu_impostazioni) {
            finish();
        }
        return true;
    }
}

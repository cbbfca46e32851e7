/*
 * Turns the startup XML response into app settings. The base parse runs first and rebuilds the
 * record list from the login list element. Each graphic value (AD_GRAF_…) and login value
 * (AD_LOG_…) of the root is then copied into the default shared preferences under the same suffix
 * with a pref_ prefix. The serialized record list is stored under pref_LOG_listElement, and
 * everything is written in one commit. Items from the list carry the flag "S" and generated
 * section headers carry "N", so readers of the stored list can tell them apart.
 */
package it.nbf.applibrary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parses the startup response: stores the graphic and login settings in the
 * default shared preferences and collects the login list records.
 */
public class AppConfigResponse extends RecordListResponse {

    /**
     * Starts with an empty list, so parseRecords can rebuild records from a stored string and
     * serializeRecords can write them out without any document being parsed.
     */
    public AppConfigResponse() {
        records = new LinkedList<CatalogItem>();
    }

    public AppConfigResponse(Document doc, AppActivity act) {
        super(doc, act);
    }

    /**
     * Set at the start of parseElement and used by putPref, so putPref only works after that
     * assignment and until the commit at the end of the same parse.
     */
    SharedPreferences.Editor editor;

    /**
     * An empty value is stored as an empty string. Any exception while writing is caught and
     * ignored, so that one key keeps whatever was stored before and the remaining keys are still
     * written.
     */
    private void putPref(String key, String value){
        try {
            if(value.equals("") || value == null)
                editor.putString(key, "");
            else
                editor.putString(key, value);
        }
        catch (Exception ex){

        }
    }

    @Override
    protected CatalogItem createSection(String id) {
        // Used by parseRecords to turn each piece of a serialized list back into an item, so it
        // must accept exactly the text that CatalogItem.toString produces.
        return new CatalogItem(id);
    }

    @Override
    protected CatalogItem createSectionWithTitle(String id, String description) {
        // Builds a section header from the section code and title, with the ten remaining fields
        // empty and the flag "N", where parseItem uses "S" for real list entries.
        return new CatalogItem(id, description, "", "", "", "", "", "", "", "", "", "","N");
    }

    @Override
    public void clearRecords() {
        // Replaces the list instead of emptying it, so a list obtained earlier from getRecords
        // keeps its old contents.
        records = new LinkedList<CatalogItem>();
    }

    @Override
    protected void parseElement(XmlHelper helper, Element xmlElemRoot) {
        Log.i("SP_StartupResponseClass", "Entering getData");
        // Must run before the preferences are written: it clears and refills records, and those
        // records are serialized into pref_LOG_listElement further down.
        super.parseElement(helper, xmlElemRoot);

        // All puts below go to one editor and nothing is saved until commit, so a failure before
        // the end stores none of this response.
        editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        // Every graphic key follows one rule: element AD_GRAF_x becomes preference pref_x, for
        // example AD_GRAF_c01 becomes pref_c01. To add a setting, add one line with matching
        // suffixes.
        putPref("pref_c01", helper.getValue(xmlElemRoot, "AD_GRAF_c01"));
        putPref("pref_fc01", helper.getValue(xmlElemRoot, "AD_GRAF_fc01"));
        putPref("pref_bc01", helper.getValue(xmlElemRoot, "AD_GRAF_bc01"));
        putPref("pref_sd01", helper.getValue(xmlElemRoot, "AD_GRAF_sd01"));

        putPref("pref_c02", helper.getValue(xmlElemRoot, "AD_GRAF_c02"));
        putPref("pref_fc02", helper.getValue(xmlElemRoot, "AD_GRAF_fc02"));
        putPref("pref_bc02", helper.getValue(xmlElemRoot, "AD_GRAF_bc02"));

        putPref("pref_c03", helper.getValue(xmlElemRoot, "AD_GRAF_c03"));
        putPref("pref_fc03", helper.getValue(xmlElemRoot, "AD_GRAF_fc03"));
        putPref("pref_cc03", helper.getValue(xmlElemRoot, "AD_GRAF_cc03"));
        putPref("pref_cfc03", helper.getValue(xmlElemRoot, "AD_GRAF_cfc03"));
        putPref("pref_cbc03", helper.getValue(xmlElemRoot, "AD_GRAF_cbc03"));
        putPref("pref_scc03", helper.getValue(xmlElemRoot, "AD_GRAF_scc03"));
        putPref("pref_sca03", helper.getValue(xmlElemRoot, "AD_GRAF_sca03"));
        putPref("pref_ca03", helper.getValue(xmlElemRoot, "AD_GRAF_ca03"));
        putPref("pref_hbg03", helper.getValue(xmlElemRoot, "AD_GRAF_hbg03"));
        putPref("pref_lv03", helper.getValue(xmlElemRoot, "AD_GRAF_lv03"));
        putPref("pref_lvc03", helper.getValue(xmlElemRoot, "AD_GRAF_lvc03"));
        putPref("pref_lva03", helper.getValue(xmlElemRoot, "AD_GRAF_lva03"));
        putPref("pref_ta03", helper.getValue(xmlElemRoot, "AD_GRAF_ta03"));
        putPref("pref_tad03", helper.getValue(xmlElemRoot, "AD_GRAF_tad03"));

        putPref("pref_c04", helper.getValue(xmlElemRoot, "AD_GRAF_c04"));
        putPref("pref_fc04", helper.getValue(xmlElemRoot, "AD_GRAF_fc04"));
        putPref("pref_bg04", helper.getValue(xmlElemRoot, "AD_GRAF_bg04"));
        putPref("pref_sd04", helper.getValue(xmlElemRoot, "AD_GRAF_sd04"));

        putPref("pref_c05", helper.getValue(xmlElemRoot, "AD_GRAF_c05"));
        putPref("pref_fc05", helper.getValue(xmlElemRoot, "AD_GRAF_fc05"));
        putPref("pref_bc05", helper.getValue(xmlElemRoot, "AD_GRAF_bc05"));
        putPref("pref_cc05", helper.getValue(xmlElemRoot, "AD_GRAF_cc05"));
        putPref("pref_cfc05", helper.getValue(xmlElemRoot, "AD_GRAF_cfc05"));
        putPref("pref_cbc05", helper.getValue(xmlElemRoot, "AD_GRAF_cbc05"));
        putPref("pref_sd05", helper.getValue(xmlElemRoot, "AD_GRAF_sd05"));

        putPref("pref_bgb06", helper.getValue(xmlElemRoot, "AD_GRAF_bgb06"));
        putPref("pref_tb06", helper.getValue(xmlElemRoot, "AD_GRAF_tb06"));
        putPref("pref_cb06", helper.getValue(xmlElemRoot, "AD_GRAF_cb06"));

        putPref("pref_bgb07", helper.getValue(xmlElemRoot, "AD_GRAF_bgb07"));
        putPref("pref_tb07", helper.getValue(xmlElemRoot, "AD_GRAF_tb07"));
        putPref("pref_cb07", helper.getValue(xmlElemRoot, "AD_GRAF_cb07"));

        putPref("pref_bgb08", helper.getValue(xmlElemRoot, "AD_GRAF_bgb08"));
        putPref("pref_tb08", helper.getValue(xmlElemRoot, "AD_GRAF_tb08"));
        putPref("pref_cb08", helper.getValue(xmlElemRoot, "AD_GRAF_cb08"));

        putPref("pref_bgb09", helper.getValue(xmlElemRoot, "AD_GRAF_bgb09"));
        putPref("pref_tb09", helper.getValue(xmlElemRoot, "AD_GRAF_tb09"));
        putPref("pref_cb09", helper.getValue(xmlElemRoot, "AD_GRAF_cb09"));

        putPref("pref_aic10", helper.getValue(xmlElemRoot, "AD_GRAF_aic10"));
        putPref("pref_ais10", helper.getValue(xmlElemRoot, "AD_GRAF_ais10"));

        putPref("pref_c11", helper.getValue(xmlElemRoot, "AD_GRAF_c11"));
        putPref("pref_fc11", helper.getValue(xmlElemRoot, "AD_GRAF_fc11"));

        // Login screen settings follow the same rule with the prefix AD_LOG_ replaced by
        // pref_LOG_.
        putPref("pref_LOG_login_tipo", helper.getValue(xmlElemRoot, "AD_LOG_login_tipo"));
        putPref("pref_LOG_login_placeholder", helper.getValue(xmlElemRoot, "AD_LOG_login_placeholder"));
        putPref("pref_LOG_password_tipo", helper.getValue(xmlElemRoot, "AD_LOG_password_tipo"));
        putPref("pref_LOG_password_placeholder", helper.getValue(xmlElemRoot, "AD_LOG_password_placeholder"));
        putPref("pref_LOG_accedi_titolo", helper.getValue(xmlElemRoot, "AD_LOG_accedi_titolo"));
        putPref("pref_LOG_forgotpwd_attivo", helper.getValue(xmlElemRoot, "AD_LOG_forgotpwd_attivo"));
        putPref("pref_LOG_forgotpwd_titolo", helper.getValue(xmlElemRoot, "AD_LOG_forgotpwd_titolo"));
        putPref("pref_LOG_forgotpwd_tipo", helper.getValue(xmlElemRoot, "AD_LOG_forgotpwd_tipo"));
        putPref("pref_LOG_forgotpwd_messaggio01", helper.getValue(xmlElemRoot, "AD_LOG_forgotpwd_messaggio01"));
        putPref("pref_LOG_forgotpwd_messaggio02", helper.getValue(xmlElemRoot, "AD_LOG_forgotpwd_messaggio02"));
        putPref("pref_LOG_forgotpwd_placeholder", helper.getValue(xmlElemRoot, "AD_LOG_forgotpwd_placeholder"));
        // Stores the records just parsed, headers included. For example, one section holding items
        // a and b is saved as header#@@#a#@@#b#@@#, where each part is that item's toString.
        putPref("pref_LOG_listElement", this.serializeRecords());

        // commit writes synchronously, so other screens that read these preferences right after
        // parsing see the new values.
        editor.commit();
    }

    /**
     * Each record element is mapped field by field in the constructor's argument order, with "S"
     * marking it as a real entry. Elements that are missing come back as whatever helper.getValue
     * returns for them.
     */
    @Override
    protected CatalogItem parseItem(XmlHelper helper, Element xmlElemRoot) {

        // Adding item details
        CatalogItem item = new CatalogItem(
                helper.getValue(xmlElemRoot, "AD_sezcodice"),
                helper.getValue(xmlElemRoot, "AD_seztitolo"),
                helper.getValue(xmlElemRoot, "AD_codice"),
                helper.getValue(xmlElemRoot, "AD_titolo1"),
                helper.getValue(xmlElemRoot, "AD_titolo2"),
                helper.getValue(xmlElemRoot, "AD_icona"),
                helper.getValue(xmlElemRoot, "AD_offline"),
                helper.getValue(xmlElemRoot, "AD_param01"),
                helper.getValue(xmlElemRoot, "AD_param02"),
                helper.getValue(xmlElemRoot, "AD_param03"),
                helper.getValue(xmlElemRoot, "AD_param04"),
                helper.getValue(xmlElemRoot, "AD_param05"),
                "S");

        return item;
    }

    @Override
    public String getRecordKeyTag() {
        // The base parse skips any record whose AD_codice value is empty.
        return "AD_codice";
    }

    @Override
    public String getListTag() {
        // Only the first element with this tag is read, and its element children are the records.
        return "AD_ArrayOf_loginlist";
    }
}

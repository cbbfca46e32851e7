/*
 * Copies a reply's card data into the default SharedPreferences through one editor that is
 * committed once at the end. Reply-level values come first, then each card's values under its
 * index, then the number of cards written.
 */
package it.nbf.applibrary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stores the client's cards from a LOGIN, CARDSALDO or CARDADD reply. The value for pref_x
 * travels as AD_x, and each card of AD_ArrayOf_cardlist is stored with its two-digit index.
 */
public class CardBalanceResponse extends XmlParserBase {

    /**
     * Per-card keys. servtipo appears in both arrays, so pref_servtipo holds the reply-level value
     * and pref_servtipo plus an index holds each card's own value.
     */
    private static final String[] CARD_KEYS = {"clienteidcard", "clientesaldop", "clientesaldor",
            "clientedatalastr", "clientedatalastp", "urlf", "urlr", "cardtipocod", "cardvaloricod",
            "cardmostraid", "cardtitle", "clientevirtuale", "cardretro", "servtipo"};

    private static final String[] GLOBAL_KEYS = {"servtipo", "servimportovaluta", "clientecardadd",
            "clientecardvirtadd", "clientecardphysadd", "clientecardvirtaddmessaggio01",
            "clientecardphysaddmessaggio01"};

    public CardBalanceResponse(Document doc, AppActivity act) {
        super(doc, act);
    }

    @Override
    protected void parseElement(XmlHelper helper, Element applicationData) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        for (String key : GLOBAL_KEYS) {
            editor.putString("pref_" + key, helper.getValue(applicationData, "AD_" + key));
        }
        int count = 0;
        // getElementsByTagName searches all descendants, but only the first match is read. A reply
        // without the list stores a count of 0.
        NodeList lists = applicationData.getElementsByTagName("AD_ArrayOf_cardlist");
        if (lists.getLength() > 0) {
            for (Node node = lists.item(0).getFirstChild(); node != null; node = node.getNextSibling()) {
                // Text nodes between cards are skipped without advancing count, so indexes stay
                // consecutive. For example, the third card element gets count 2.
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                for (String key : CARD_KEYS) {
                    editor.putString("pref_" + key + AppUtils.formatTwoDigits(count), helper.getValue((Element) node, "AD_" + key));
                }
                count++;
            }
        }
        // Entries left from an earlier, longer list are not removed here, so readers should bound
        // indexes by this count.
        editor.putString("pref_clientecardnum", String.valueOf(count));
        editor.commit();
    }
}

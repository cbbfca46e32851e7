/*
 * Parses a host reply to a help-list request. The reply must contain exactly one HostData element,
 * whose HD_stato must be "0" before exactly one ApplicationData element is read; an AD_stato of
 * "0" then yields the paging counters and one HelpItem per child of the first AD_ArrayOf_helplist.
 * Items are appended to the list the caller passes in, and each item's image is handed to
 * AppActivity.cacheImage under the file name that follows the last '/'. A non-zero HD_stato sets
 * errorMessage, and a non-zero AD_stato sets description.
 */
package it.nbf.applibrary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HelpListResponse {

    private String errorMessage = "";
    private String description = "";
    /**
     * The paging counters are only stored; this class offers no getter for them.
     */
    private Integer totalRecords = 0;
    private Integer totalBlocks = 0;
    private Integer currentBlock = 0;
    private Integer recordsPerBlock = 0;
    private Integer nextBlock = 1;
    /**
     * Replaced by the caller's list whenever HD_stato is "0"; otherwise it stays this new empty
     * list.
     */
    private List<HelpItem> helpItems = new LinkedList<HelpItem>();
    private SharedPreferences prefs;

    public HelpListResponse(Document doc,AppActivity av,List<HelpItem> hl) {
        prefs =  PreferenceManager.getDefaultSharedPreferences(av);

        Element elem;

        NodeList nodes = doc.getElementsByTagName("HostData");
        XmlHelper helper = new XmlHelper();

        // Zero or several HostData elements leave every field at its default and add no items.
        if (nodes.getLength() == 1) {
            elem = (Element) nodes.item(0);
            final String _stato = helper.getValue(elem, "HD_stato");
            if (_stato.equals("0")) { //HOST OK

                nodes = doc.getElementsByTagName("ApplicationData");

                if (nodes.getLength() == 1) {
                    elem = (Element) nodes.item(0);
                    final String _appstato = helper.getValue(elem, "AD_stato");

                    if (_appstato.equals("0")) { //APPLICATION OK
                        // parseInt throws NumberFormatException for a missing or non-numeric
                        // counter, which escapes the constructor after any earlier counters have
                        // been set.
                        totalRecords = (Integer.parseInt(helper.getValue(elem,"AD_numrecordtot")));
                        totalBlocks = (Integer.parseInt(helper.getValue(elem,"AD_numblocchitot")));
                        currentBlock = (Integer.parseInt(helper.getValue(elem,"AD_numblocco")));
                        recordsPerBlock = (Integer.parseInt(helper.getValue(elem,"AD_numrecordblocco")));
                        nextBlock = currentBlock + 1;

                        // Only the first matching list element is read, even if the reply holds
                        // several.
                        nodes = elem.getElementsByTagName("AD_ArrayOf_helplist");
                        if(nodes.getLength() > 0) {
                            if(nodes.item(0).hasChildNodes()) {
                                Node child = nodes.item(0).getFirstChild();
                                while (child != null ) {
                                    // Skips the text and whitespace nodes between the item
                                    // elements.
                                    if(child.getNodeType() == Node.ELEMENT_NODE){
                                        elem = (Element) child;
                                        // Entries whose AD_codice is empty are dropped and their
                                        // images are not cached.
                                        if(!helper.getValue(elem, "AD_codice").equals("")) {
                                            hl.add(new HelpItem(helper.getValue(elem, "AD_titolo"),
                                                            helper.getValue(elem, "AD_immagine"),
                                                            helper.getValue(elem, "AD_ambito")
                                                )
                                            );
                                            av.cacheImage(helper.getValue(elem, "AD_immagine"),
                                                    helper.getValue(elem, "AD_immagine").
                                                            substring(helper.getValue(elem, "AD_immagine").
                                                                    lastIndexOf('/') +
                                                                    1),
                                                    helper.getValue(elem, "AD_immagine").
                                                            substring(helper.getValue(elem, "AD_immagine").
                                                                    lastIndexOf('/') +
                                                                    1));
                                        }
                                    }
                                    child = child.getNextSibling();
                                }
                            }
                        }
                    } else {
                        description = helper.getValue(elem, "AD_descr");
                    }
                }
                // Set even when ApplicationData is missing or AD_stato is non-zero, so the getter
                // then returns the caller's list as passed in.
                this.helpItems=hl;
            } else {
                // Builds the same zero-padded status text as HostResponse; a non-numeric HD_stato
                // throws NumberFormatException here.
                errorMessage = helper.getValue(elem, "HD_descr") +
                        "\n " +
                        av.getString(av.getApplicationContext().getResources().
                                getIdentifier("lbl_errhd", "string", av.getApplicationContext().getPackageName()))+
                                String.format("%4s",
                                        Math.abs(Integer.parseInt(_stato))).replace(' ', '0')+ ")";
            }
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDescription() {
        return description;
    }

    public List<HelpItem> getHelpItems() {
        return helpItems;
    }
}

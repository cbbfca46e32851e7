/*
 * Parses a host reply in two stages: the single HostData element must have HD_stato "0", then the
 * single ApplicationData element must have AD_stato "0". Only after both checks pass does it call
 * parseElement, an empty hook that subclasses override to read their own data. Subclasses either
 * use the protected no-argument constructor and call parse themselves, or go through the public
 * constructor, which parses at once. Callers check getErrorMessage first and then getMessage; both
 * stay "" when neither stage failed.
 */
package it.nbf.applibrary;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the HostData and ApplicationData sections of a host reply. A host error fills
 * errorMessage, an application error fills message, and only a clean reply reaches
 * parseElement.
 */
public class XmlParserBase {

    private AppActivity activity;
    private String errorMessage = "";
    private String message = "";

    protected XmlParserBase() {
    }

    public XmlParserBase(Document doc, AppActivity act) {
        parse(doc, act);
    }

    protected void parse(Document doc, AppActivity act) {
        activity = act;
        XmlHelper helper = new XmlHelper();
        NodeList nodes = doc.getElementsByTagName("HostData");
        // A missing or repeated HostData returns with both messages empty and parseElement never
        // called, so the reply looks clean but yields no data.
        if (nodes.getLength() != 1) {
            return;
        }
        Element elem = (Element) nodes.item(0);
        if (!helper.getValue(elem, "HD_stato").equals("0")) {
            // Built as HD_descr, a newline and space, the lbl_errhd string found by name, the
            // absolute status padded with zeros to four digits, then ")". For example, HD_stato
            // "-12" becomes "  12" and then "0012". Longer numbers are not cut. A non-numeric
            // HD_stato makes Integer.parseInt throw out of parse.
            errorMessage = helper.getValue(elem, "HD_descr") +
                    "\n " +
                    act.getString(act.getApplicationContext().getResources().
                            getIdentifier("lbl_errhd", "string", act.getApplicationContext().getPackageName())) +
                    String.format("%4s", Math.abs(Integer.parseInt(helper.getValue(elem, "HD_stato")))).replace(' ', '0') + ")";
            return;
        }
        nodes = doc.getElementsByTagName("ApplicationData");
        if (nodes.getLength() != 1) {
            return;
        }
        elem = (Element) nodes.item(0);
        if (helper.getValue(elem, "AD_stato").equals("0")) {
            parseElement(helper, elem);
        } else {
            message = helper.getValue(elem, "AD_descr");
        }
    }

    public AppActivity getActivity() {
        return activity;
    }

    protected void parseElement(XmlHelper helper, Element applicationData) {
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMessage() {
        return message;
    }
}

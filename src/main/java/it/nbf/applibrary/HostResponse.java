package it.nbf.applibrary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class file handles the response received from host. This class has methods to get the application description
 * and error message from the document.  This class has outcome and outcome messages which specifies the
 * value returned by the host and the description message associated with that host respectively.
 */

public class HostResponse {

    private SharedPreferences prefs;
    private String errorMessage = "";
    private String hostStatus = "";
    private String appDescription = "";
    private String outcome = "";
    private String outcomeMessage = "";

    /**
     * Every getter returns "" unless the matching section is present exactly once. ApplicationData
     * is read only when HD_stato is "0".
     */
    public HostResponse(Document doc,AppActivity c) {
        prefs =  PreferenceManager.getDefaultSharedPreferences(c);

        Element elem;
        XmlHelper helper = new XmlHelper();

        NodeList nodes = doc.getElementsByTagName("HostData");
        if (nodes.getLength() == 1) {
            elem = (Element) nodes.item(0);
            // Stored whatever its value, so callers can inspect a failing status.
            hostStatus=helper.getValue(elem, "HD_stato");
            if (hostStatus.equals("0")) { //HOST OK

                nodes = doc.getElementsByTagName("ApplicationData");

                if (nodes.getLength() == 1) {
                    elem = (Element) nodes.item(0);
                    final String _appstato = helper.getValue(elem, "AD_stato");
                    if (_appstato.equals("0")) { //APPLICATION OK
                        outcome = helper.getValue(elem, "AD_esito");
                        outcomeMessage = helper.getValue(elem, "AD_messaggio");
                    } else {
                        appDescription = helper.getValue(elem, "AD_descr");
                    }
                }
            } else {
                // The status is padded to four digits. For example, HD_stato "-12" gives abs 12,
                // then "  12", then "0012". Longer values are not cut. A non-numeric status throws
                // NumberFormatException out of the constructor.
                errorMessage = helper.getValue(elem, "HD_descr") +
                        "\n " +
                        c.getString(c.getApplicationContext().getResources().
                                getIdentifier("lbl_errhd", "string", c.getApplicationContext().getPackageName()))+
                                String.format("%4s",
                                        Math.abs(Integer.parseInt(hostStatus))).replace(' ', '0')+ ")";
            }
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getHostStatus() {
        return hostStatus;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public String getOutcome() {
        return outcome;
    }

    public String getOutcomeMessage() {
        return outcomeMessage;
    }

}

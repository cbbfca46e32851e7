/*
 * Holds the five values of a SIGNUPREG reply that parseElement reads from the applicationData
 * element, each as raw text.
 */
package it.nbf.applibrary;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The outcome of a SIGNUPREG reply.
 */
public class SignupResult extends XmlParserBase {

    /**
     * These have no initial values and stay null until parseElement runs.
     */
    private String autoLogin, login, password, resultTitle, resultText;

    public SignupResult(Document doc, AppActivity act) {
        super(doc, act);
    }

    @Override
    protected void parseElement(XmlHelper helper, Element applicationData) {
        // autoLogin is kept as text; callers compare it themselves.
        autoLogin = helper.getValue(applicationData, "AD_autologin");
        login = helper.getValue(applicationData, "AD_login");
        // login and password are stored in plain fields as received.
        password = helper.getValue(applicationData, "AD_password");
        resultTitle = helper.getValue(applicationData, "AD_titoloesito");
        resultText = helper.getValue(applicationData, "AD_testoesito");
    }

    public String getAutoLogin() { return autoLogin; }
    public String getLogin() { return login; }
    public String getPassword() { return password; }
    public String getResultTitle() { return resultTitle; }
    public String getResultText() { return resultText; }
}

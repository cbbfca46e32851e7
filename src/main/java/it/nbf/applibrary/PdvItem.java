/*
 * One row of a shop list. It is either a shop read from an XML element, with row type "S", or the
 * empty "N" row, which keeps every default.
 */
package it.nbf.applibrary;

import org.w3c.dom.Element;

/**
 * One point of sale of a PDVLIST reply, or the "N" row that asks for the next block.
 */
public class PdvItem {

    /**
     * "N" marks the row that asks for the next block. Only the XML constructor changes it, to "S".
     */
    private String rowType = "N";
    /**
     * All fields start as "", so an "N" row returns "" from every getter rather than null.
     */
    private String id = "", ragSoc = "", indirizzo = "", indirizzoPercorso = "", cap = "", citta = "",
            prov = "", nazione = "", tel = "", fax = "", email = "", piva = "", descrAgg = "",
            rigaTesto03 = "", lat = "", lon = "", url = "", facebook = "", twitter = "", instagram = "",
            youtube = "", pinterest = "", whatsapp = "", pref = "", immagine = "", immagini = "",
            galleria = "", pc01 = "";

    /**
     * Builds the "N" row that PdvData appends while further blocks remain.
     */
    public PdvItem() {
    }

    /**
     * Reads each field from the tag "AD_" plus the field name in lower case; for example, ragSoc
     * comes from AD_ragsoc.
     */
    public PdvItem(XmlHelper h, Element e) {
        rowType = "S";
        id = h.getValue(e, "AD_idpdv");
        ragSoc = h.getValue(e, "AD_ragsoc");
        indirizzo = h.getValue(e, "AD_indirizzo");
        indirizzoPercorso = h.getValue(e, "AD_indirizzopercorso");
        cap = h.getValue(e, "AD_cap");
        citta = h.getValue(e, "AD_citta");
        prov = h.getValue(e, "AD_prov");
        nazione = h.getValue(e, "AD_nazione");
        tel = h.getValue(e, "AD_tel");
        fax = h.getValue(e, "AD_fax");
        email = h.getValue(e, "AD_email");
        piva = h.getValue(e, "AD_piva");
        descrAgg = h.getValue(e, "AD_descragg");
        rigaTesto03 = h.getValue(e, "AD_rigatesto03");
        // lat and lon stay as text, with no numeric parsing or range check here.
        lat = h.getValue(e, "AD_lat");
        lon = h.getValue(e, "AD_lon");
        url = h.getValue(e, "AD_url");
        facebook = h.getValue(e, "AD_facebook");
        twitter = h.getValue(e, "AD_twitter");
        instagram = h.getValue(e, "AD_instagram");
        youtube = h.getValue(e, "AD_youtube");
        pinterest = h.getValue(e, "AD_pinterest");
        whatsapp = h.getValue(e, "AD_whatsapp");
        pref = h.getValue(e, "AD_pref");
        // immagine and immagini are read from separate tags and kept apart.
        immagine = h.getValue(e, "AD_immagine");
        immagini = h.getValue(e, "AD_immagini");
        galleria = h.getValue(e, "AD_galleria");
        pc01 = h.getValue(e, "AD_pc01");
    }

    /**
     * "S" for a shop and "N" for the next-block row.
     */
    public String getRowType() { return rowType; }
    public String getId() { return id; }
    public String getRagSoc() { return ragSoc; }
    public String getIndirizzo() { return indirizzo; }
    public String getIndirizzoPercorso() { return indirizzoPercorso; }
    public String getCap() { return cap; }
    public String getCitta() { return citta; }
    public String getProv() { return prov; }
    public String getNazione() { return nazione; }
    public String getTel() { return tel; }
    public String getFax() { return fax; }
    public String getEmail() { return email; }
    public String getPiva() { return piva; }
    public String getDescrAgg() { return descrAgg; }
    public String getRigaTesto03() { return rigaTesto03; }
    public String getLat() { return lat; }
    public String getLon() { return lon; }
    public String getUrl() { return url; }
    public String getFacebook() { return facebook; }
    public String getTwitter() { return twitter; }
    public String getInstagram() { return instagram; }
    public String getYoutube() { return youtube; }
    public String getPinterest() { return pinterest; }
    public String getWhatsapp() { return whatsapp; }
    public String getPref() { return pref; }
    public String getImmagine() { return immagine; }
    public String getImmagini() { return immagini; }
    public String getGalleria() { return galleria; }
    public String getPc01() { return pc01; }
}

/*
 * Holds the thirteen tag values of one signup form field in an array whose order matches TAGS,
 * read from an XML element or rebuilt from a Parcel. The getters index that array, and
 * prepareOptions edits the options entry in place.
 */
package it.nbf.applibrary;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Element;

/**
 * One field of the signup form. A field with an empty name and a section title is a section
 * header.
 */
public class FormField implements Parcelable {

    /**
     * The order here fixes each getter's index; getOptions, for example, reads slot 10 because
     * AD_opzioni is the eleventh tag.
     */
    static final String[] TAGS = {"AD_sezione", "AD_seztitolo", "AD_nome", "AD_etichetta", "AD_tipo",
            "AD_tipoinput", "AD_valore", "AD_placeholder", "AD_minlen", "AD_maxlen", "AD_opzioni",
            "AD_descrizione", "AD_obbligatorio"};

    private final String[] values;

    public FormField(XmlHelper helper, Element elem) {
        values = new String[TAGS.length];
        for (int i = 0; i < TAGS.length; i++) {
            values[i] = helper.getValue(elem, TAGS[i]);
        }
    }

    private FormField(Parcel in) {
        // createStringArray returns the array writeToParcel stored, with the same length and
        // order.
        values = in.createStringArray();
    }

    public String getSection() { return values[0]; }
    public String getSectionTitle() { return values[1]; }
    public String getName() { return values[2]; }
    public String getLabel() { return values[3]; }
    public String getType() { return values[4]; }
    public String getInputType() { return values[5]; }
    public String getValue() { return values[6]; }
    public String getHint() { return values[7]; }
    public String getMinLength() { return values[8]; }
    public String getMaxLength() { return values[9]; }
    public String getOptions() { return values[10]; }
    public String getDisplayName() { return values[11]; }
    public String getRequired() { return values[12]; }

    /**
     * Puts an empty first option, so that no choice is made until the user picks one.
     */
    public void prepareOptions() {
        // The check makes repeated calls harmless: "A|B" becomes "|A|B" once, and "" becomes "|".
        if (!values[10].startsWith("|")) {
            values[10] = "|" + values[10];
        }
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(values);
    }

    public static final Creator<FormField> CREATOR = new Creator<FormField>() {
        public FormField createFromParcel(Parcel in) {
            return new FormField(in);
        }

        public FormField[] newArray(int size) {
            return new FormField[size];
        }
    };
}

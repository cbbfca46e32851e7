/*
 * Reads the signup form from the applicationData element of a SIGNUPLIST reply. It keeps the
 * form's texts and colours in an array ordered like TAGS, and each element child of the first
 * AD_ArrayOf_signuplist becomes a FormField, in document order. The object can also travel in a
 * Parcel: writeToParcel writes the array and then the field list, and the private constructor
 * reads them back in that same order.
 */
package it.nbf.applibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The signup form of a SIGNUPLIST reply: texts and colours (six hex digits, no "#") and the
 * fields of AD_ArrayOf_signuplist.
 */
public class SignupListData extends XmlParserBase implements Parcelable {

    /**
     * Array position decides which getter returns the value: AD_t02 is at index 4, so getTitle
     * returns values[4], and AD_fb09 at index 17 backs getFacebookEnabled.
     */
    private static final String[] TAGS = {"AD_c01", "AD_fc01", "AD_c02", "AD_fc02", "AD_t02", "AD_t03",
            "AD_fc03", "AD_fc04", "AD_t05", "AD_url05", "AD_fc05", "AD_t06", "AD_fc06", "AD_t07", "AD_fc07",
            "AD_t08", "AD_fc08", "AD_fb09", "AD_t09", "AD_fc09", "AD_t13", "AD_fc13", "AD_fc10", "AD_fc11",
            "AD_fc12", "AD_t12"};

    private String[] values;
    private List<FormField> fields;

    public SignupListData(Document doc, AppActivity act) {
        // Allocated before parse, because parseElement writes into both the array and the list.
        values = new String[TAGS.length];
        fields = new ArrayList<FormField>();
        parse(doc, act);
    }

    private SignupListData(Parcel in) {
        // The read order must match writeToParcel, array first and then list; swapping either side
        // breaks unparcelling.
        values = in.createStringArray();
        // FormField.CREATOR rebuilds each field from the thirteen strings it wrote.
        fields = in.createTypedArrayList(FormField.CREATOR);
    }

    @Override
    protected void parseElement(XmlHelper helper, Element applicationData) {
        for (int i = 0; i < TAGS.length; i++) {
            // Every tag is looked up directly under applicationData, one value per slot.
            values[i] = helper.getValue(applicationData, TAGS[i]);
        }
        NodeList lists = applicationData.getElementsByTagName("AD_ArrayOf_signuplist");
        // Only the first AD_ArrayOf_signuplist is read. Without one, the form has no fields but
        // still gets its texts and colours.
        if (lists.getLength() > 0) {
            for (Node node = lists.item(0).getFirstChild(); node != null; node = node.getNextSibling()) {
                // Skips text nodes between field elements, so fields holds only element children.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    fields.add(new FormField(helper, (Element) node));
                }
            }
        }
    }

    public List<FormField> getFields() { return fields; }
    public String getBackgroundColor() { return values[0]; }
    public String getLabelColor() { return values[1]; }
    public String getTitleBackgroundColor() { return values[2]; }
    public String getTitleColor() { return values[3]; }
    public String getTitle() { return values[4]; }
    public String getDescription() { return values[5]; }
    public String getDescriptionColor() { return values[6]; }
    public String getSectionColor() { return values[7]; }
    public String getPrivacyText() { return values[8]; }
    public String getPrivacyUrl() { return values[9]; }
    public String getInfoIconColor() { return values[10]; }
    public String getNoticeText() { return values[11]; }
    public String getNoticeColor() { return values[12]; }
    public String getCancelText() { return values[13]; }
    public String getCancelColor() { return values[14]; }
    public String getConfirmText() { return values[15]; }
    public String getConfirmColor() { return values[16]; }
    /**
     * Returned as text, not as a boolean.
     */
    public String getFacebookEnabled() { return values[17]; }
    public String getFacebookText() { return values[18]; }
    public String getFacebookColor() { return values[19]; }
    public String getBottomText() { return values[20]; }
    public String getBottomTextColor() { return values[21]; }
    public String getResultTitleColor() { return values[22]; }
    public String getResultTextColor() { return values[23]; }
    public String getResultNoteColor() { return values[24]; }
    public String getResultNote() { return values[25]; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the array and the field list are written, so state held by XmlParserBase is not
        // carried through the parcel.
        dest.writeStringArray(values);
        dest.writeTypedList(fields);
    }

    public static final Creator<SignupListData> CREATOR = new Creator<SignupListData>() {
        public SignupListData createFromParcel(Parcel in) {
            return new SignupListData(in);
        }

        public SignupListData[] newArray(int size) {
            return new SignupListData[size];
        }
    };
}

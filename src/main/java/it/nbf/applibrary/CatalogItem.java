/*
 * Keeps thirteen text fields in one array and turns them into a single "#!#"-joined string and
 * back. toString and the String constructor use the same order, so a row survives the round trip
 * unless a field itself contains "#!#".
 */
package it.nbf.applibrary;

/**
 * One row of a catalog list: a section header (flag "N") or an item (flag "S").
 */
public class CatalogItem {

    private static final String SEPARATOR = "#!#";

    /**
     * The String constructor relies on this 13-slot array, since it fills it in place rather than
     * replacing it.
     */
    private String[] fields = new String[13];

    public CatalogItem(String sezcodice, String seztitolo, String codice, String titolo1, String titolo2,
                       String icona, String offline, String param01, String param02, String param03,
                       String param04, String param05, String flag) {
        fields = new String[]{sezcodice, seztitolo, codice, titolo1, titolo2, icona, offline,
                param01, param02, param03, param04, param05, flag};
    }

    /**
     * Reads back a row written by toString. Missing fields stay empty.
     */
    public CatalogItem(String serialized) {
        // Limit -1 keeps empty fields. For example, "A#!#Title" sets slots 0 and 1 and leaves the
        // other eleven "", and parts beyond the thirteenth are ignored.
        String[] parts = serialized.split(SEPARATOR, -1);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = i < parts.length ? parts[i] : "";
        }
    }

    @Override
    public String toString() {
        // A null field is joined as "null" and comes back as that text.
        return String.join(SEPARATOR, fields);
    }

    public String getOrder() {
        return fields[0];
    }

    public String getSectionTitle() {
        return fields[1];
    }

    public String getType() {
        return fields[2];
    }

    public String getLabel() {
        return fields[3];
    }

    public String getIconUrl() {
        return fields[5];
    }

    public String getValue() {
        return fields[7];
    }

    public String getCardType() {
        return fields[8];
    }

    public String getMode() {
        return fields[9];
    }

    public String getServiceId() {
        return fields[10];
    }

    public String getDigitMode() {
        return fields[11];
    }

    public boolean isControl() {
        return fields[12].equals("S");
    }
}

/*
 * Holds one card and converts it to and from a ';'-separated line. toString writes the nine fields
 * in constructor order, and the String constructor reads them back by position.
 */
package it.nbf.applibrary;

/**
 * A card as kept in the private file offline_data, one line per card with the fields
 * separated by ';'.
 */
public class CardData {

    private String idCard, dataLastR, dataLastP, servTipo, cardRetro, urlFront, urlBack;
    private Float saldoP;
    private Integer saldoR;

    public CardData(String idCard, Float saldoP, Integer saldoR, String dataLastR, String dataLastP,
                    String servTipo, String cardRetro, String urlFront, String urlBack) {
        this.idCard = idCard;
        this.saldoP = saldoP;
        this.saldoR = saldoR;
        this.dataLastR = dataLastR;
        this.dataLastP = dataLastP;
        this.servTipo = servTipo;
        this.cardRetro = cardRetro;
        this.urlFront = urlFront;
        this.urlBack = urlBack;
    }

    public CardData(String line) {
        // saldoP must parse as a Float and saldoR as a whole number; "2.0" in position 2 throws
        // NumberFormatException.
        this(field(line, 0), Float.parseFloat(field(line, 1)), Integer.parseInt(field(line, 2)), field(line, 3),
                field(line, 4), field(line, 5), field(line, 6), field(line, 7), field(line, 8));
    }

    /**
     * Splits the whole line on each call. Limit -1 keeps trailing empty fields, so "a;1.5;3;;;;;;"
     * still yields an empty field at index 8. Fewer than nine fields throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String field(String line, int index) {
        return line.split(";", -1)[index];
    }

    @Override
    public String toString() {
        // A null string field is written as "null" and reads back as the text "null".
        return idCard + ";" + saldoP + ";" + saldoR + ";" + dataLastR + ";" + dataLastP + ";" + servTipo + ";"
                + cardRetro + ";" + urlFront + ";" + urlBack;
    }

    public String getIdCard() { return idCard; }
    public Float getSaldoP() { return saldoP; }
    public Integer getSaldoR() { return saldoR; }
    public String getDataLastR() { return dataLastR; }
    public String getDataLastP() { return dataLastP; }
    public String getServTipo() { return servTipo; }
    public String getCardRetro() { return cardRetro; }
    public String getUrlFront() { return urlFront; }
    public String getUrlBack() { return urlBack; }
}

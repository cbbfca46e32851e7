/*
 * Holds one prize's description, required points, detail flag and validity, all as text exactly as
 * given to the constructor.
 */
package it.nbf.applibrary;

public class PrizeItem {

    /**
     * requiredPoints is kept as a string, so any arithmetic must parse it first.
     */
    private String description, requiredPoints, showDetail, valid;

    public PrizeItem(String description, String requiredPoints, String showDetail, String valid) {
        this.description = description;
        this.requiredPoints = requiredPoints;
        this.showDetail = showDetail;
        this.valid = valid;
    }

    public String getDescription() { return description; }
    public String getRequiredPoints() { return requiredPoints; }
    public String getShowDetail() { return showDetail; }
    public String getValid() { return valid; }
}

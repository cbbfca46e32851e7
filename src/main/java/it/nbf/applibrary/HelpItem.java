/*
 * Holds one help entry's title, image and ambito, set once in the constructor and exposed through
 * getters.
 */
package it.nbf.applibrary;

public class HelpItem {

    private String title;
    private String image;
    private String ambito;

    public HelpItem(String title, String image, String ambito) {
        this.title = title;
        this.image = image;
        this.ambito = ambito;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getAmbito() {
        return ambito;
    }
}

/*
 * Holds one reference's description, cell, email, status and validity as text, set once in the
 * constructor and read through getters.
 */
package it.nbf.applibrary;

public class ReferenceItem {

    private String description, cell, email, status, valid;

    public ReferenceItem(String description, String cell, String email, String status, String valid) {
        this.description = description;
        this.cell = cell;
        this.email = email;
        this.status = status;
        this.valid = valid;
    }

    public String getDescription() { return description; }
    public String getCell() { return cell; }
    public String getEmail() { return email; }
    public String getStatus() { return status; }
    public String getValid() { return valid; }
}

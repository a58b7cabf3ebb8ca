/*
 * Pairs a category's database id with its display name. toString returns only the name, so string
 * conversion in lists shows the name, and an id of exactly "0" marks the top category.
 */
package de.torvirel;

public class CategoryInfo {

    // ------------------------
    // Member variables
    // ------------------------
    private String dbId;
    private String name;

    // ------------------------
    // Constructor(s)
    // ------------------------
    public CategoryInfo(String dbId, String name) {
        this.dbId = dbId;
        this.name = name;
    }

    // ------------------------
    // Getter
    // ------------------------
    public String getDbId() {
        return this.dbId;
    }

    public String getName() {
        return this.name;
    }

    // ------------------------
    // Standard Methods not concerning attributes
    // ------------------------
    @Override
    public String toString() {
        return this.name;
    }

    // ------------------------
    // Other
    // ------------------------
    public boolean isTopCategory() {
        // Plain string equality, so "00" or " 0" is not top, and a null id throws here.
        if (this.dbId.equals("0"))
            return true;
        else
            return false;
    }

}

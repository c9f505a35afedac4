/*
 * Serializable list item with four public strings: title, description, subtext1 and subtext4, all
 * starting empty. There is no subtext2 or subtext3.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Main-menu list item (title, description, subtext*).
 */
public class ComboItem implements Serializable {
    public     String     title            = "";
    public     String     description      = "";
    public     String     subtext1         = "";
    public     String     subtext4         = "";
}

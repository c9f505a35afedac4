/*
 * Serializable pair of public strings, NAME and CODE, both starting empty rather than null.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * BlueLabel prepaid vendor (CODE, NAME).
 */
public class BlueLabelManufacturer implements Serializable {
    public     String     NAME             = "";
    public     String     CODE             = "";
}

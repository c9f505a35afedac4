/*
 * Serializable pair of public strings, CODE and NAME, both starting empty rather than null.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * BlueLabel transaction type (NAME).
 */
public class BlueLabelTransType implements Serializable {
    public     String     CODE             = "";
    public     String     NAME             = "";
}

/*
 * Serializable holder with one public field, CATEGORY_CODE, which starts empty.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * BlueLabel prepaid category.
 */
public class BlueLabelCategory implements Serializable {
    public     String     CATEGORY_CODE    = "";
}

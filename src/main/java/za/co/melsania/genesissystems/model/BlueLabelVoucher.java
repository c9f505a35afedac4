/*
 * Serializable voucher product that carries both the code and the name of its manufacturer and
 * category, so a single object holds both without a lookup. VALUE is a double starting at 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * BlueLabel voucher product (VALUE).
 */
public class BlueLabelVoucher implements Serializable {
    public     String     MANUFACTURER_CODE = "";
    public     String     MANUFACTURER_NAME = "";
    public     String     CATEGORY_CODE    = "";
    public     String     CATEGORY_NAME    = "";
    public     String     PRODUCT_CODE     = "";
    public     String     DESCRIPTION      = "";
    public     double     VALUE            = 0;
}

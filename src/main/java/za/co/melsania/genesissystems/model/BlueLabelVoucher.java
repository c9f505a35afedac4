package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * BlueLabel voucher product (VALUE).
 */
public class BlueLabelVoucher implements Serializable {
    public     double     VALUE            = 0;
}

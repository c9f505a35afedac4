/*
 * Serializable holder of one sale record: RecID, a PAID string, two reference strings, the CO,
 * BRANCH, TXTP and DOCNO keys, and a date and time stamp. All of them start empty or at 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Logged prepaid voucher sale.
 */
public class BlueStock implements Serializable {
    public     int        RecID            = 0;
    public     String     PAID             = "";
    public     String     TransRef         = "";
    public     String     Reference        = "";
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     TXTP             = "";
    public     String     DOCNO            = "";
    public     String     DTODATE          = "";
    public     String     DTOTIME          = "";
}

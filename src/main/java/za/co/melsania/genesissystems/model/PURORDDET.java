/*
 * Holds one purchase-order line. CO, BRANCH, the int ORDERNO and WH tie it to an order, STOCKCODE
 * and LINKCODE name the item, and ordered, free and linked quantities each have their own double.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Purchase-order line.
 */
public class PURORDDET implements Serializable {
    public     String     LINKCODE         = "";
    public     String     CO               = "";
    public     String     BRANCH           = "";
    /**
     * GRVQUANTITY, RECVQTY, RECFREEQTY and LinkRecvFreeQty are independent; no outstanding
     * quantity is derived from them here.
     */
    public     double     GRVQUANTITY      = 0;
    public     double     RECVQTY          = 0;
    public     double     RECFREEQTY       = 0;
    public     double     LinkRecvFreeQty  = 0;
    public     double     QUANTITY         = 0;
    public     double     FREEQTY          = 0;
    public     double     PRICE            = 0;
    public     int        ORDERNO          = 0;
    public     String     WH               = "";
    public     double     LinkQty          = 0;
    public     String     STOCKCODE        = "";
}

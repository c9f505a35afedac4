/*
 * One line of a combo promotion, carrying the same COMBONO, CO and BRANCH fields as
 * PROMO_COMBO_HDR. It also holds the stock, link and variant codes, quantities, exclusive and
 * inclusive unit and total prices and costs, default sell prices, a PERCOFTOTAL figure and DTO
 * audit stamps.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

public class PROMO_COMBO_PRICE implements Serializable {
    public     int        RECID           = 0;
    public     String     COMBONO         = "";
    public     String     CO              = "";
    public     String     STATUS          = "";
    public     String     BRANCH          = "";
    public     String     STOCKCODE       = "";
    public     String     LINKCODE        = "";
    public     String     VARIANTCODE     = "";
    public     String     DESCRIPTION     = "";
    public     double     QUANTITY        = 0;
    public     double     GRIDQTY         = 0;
    public     double     SELLEXCL        = 0;
    public     double     SELLINCL        = 0;
    public     double     COSTEXCL        = 0;
    public     double     COSTINCL        = 0;
    /**
     * The totals and PERCOFTOTAL are stored as given; nothing in this class works them out from
     * QUANTITY or the unit prices.
     */
    public     double     TOTCOSTEXCL     = 0;
    public     double     TOTCOSTINCL     = 0;
    public     double     TOTALEXCL       = 0;
    public     double     TOTALINCL       = 0;
    public     double     DEFSELLEXCL     = 0;
    public     double     DEFSELLINCL     = 0;
    public     double     PERCOFTOTAL     = 0;
    public     String     DTODATE         = "";
    public     String     DTOTIME         = "";
    public     String     DTOUSER         = "";
    public     String     DTOMACID        = "";


    /**
     * No equals override, so two lines are equal only when they are the same object.
     */
    public boolean            CHECKED;




}

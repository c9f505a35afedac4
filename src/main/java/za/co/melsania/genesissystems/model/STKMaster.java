/*
 * Carries one stock item master row as public fields covering codes, costs, defaults, flags and
 * categories. There are no methods, so no cost, flag or quantity is derived or checked here.
 * Strings start empty, numbers start at 0, and GSM starts at false because it has no initializer.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Stock item master.
 */
public class STKMaster implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     double     DEFAULT_INCL     = 0;
    public     double     DEFAULT_ONHAND   = 0;
    public     double     DEFAULT_EXCL     = 0;
    public     String     VATCODE          = "";
    public     double     PackCase         = 0;
    public     int        CasePall         = 0;
    public     int        COSTDECIMAL      = 0;
    public     int        QTYDECIMAL       = 0;
    public     double     LastCostExcl     = 0;
    public     double     LastCostIncl     = 0;
    public     double     AvgCostExcl      = 0;
    public     double     AvgCostIncl      = 0;
    public     double     RebateAvgExcl    = 0;
    /**
     * UNITS is an int here but a double on STKGRVDETL, so copying a GRV line value such as 2.5
     * into it needs a cast and yields 2.
     */
    public     int        UNITS            = 0;
    public     double     BuyCostExcl      = 0;
    public     double     BuyCostIncl      = 0;
    public     double     RebateLastExcl   = 0;
    public     String     STOCKCODE        = "";
    public     String     LINKCODE         = "";
    public     int        SELLDECIMAL      = 0;
    public     String     COSTCODE         = "";
    public     String     SUPPLIER         = "";
    public     String     SUPPCODE         = "";
    public     String     DTODate          = "";
    public     String     DTOTime          = "";
    public     String     DTOUser          = "";
    public     String     DTOMacID         = "";
    public     String     STOCKTYPE        = "";
    /**
     * WEIGHT is a float, so a double weight needs a cast and keeps only about seven significant
     * digits, e.g. 1234.56789 is held as about 1234.5679.
     */
    public     float      WEIGHT           = 0;
    public     boolean    GSM             ;
    public     String     BARCODE          = "";
    public     String     DESCRIPTION1     = "";
    public     String     DESCRIPTION2     = "";
    public     double     SQMBOX           = 0;
    /**
     * LastRebateExcl and AvgRebateExcl are distinct from RebateLastExcl and RebateAvgExcl above;
     * STKGRVDAvgCosts carries only the latter pair.
     */
    public     double     LastRebateExcl   = 0;
    public     double     AvgRebateExcl    = 0;
    public     String     VirtualCard      = "";
    public     String     SizeItem         = "";
    public     String     SERIALTRACK      = "";
    public     String     TileItem         = "";
    public     String     TileBatchTrack   = "";
    public     String     PACKSIZE         = "";
    /**
     * SALEITEM, NegativeQty, PURCHASEITEM, INVENTORYITEM, SCALEITEM and the other item flags are
     * text, not booleans, and start empty, so tests on them are string comparisons.
     */
    public     String     SALEITEM         = "";
    public     String     NegativeQty      = "";
    public     String     PURCHASEITEM     = "";
    public     String     INVENTORYITEM    = "";
    public     String     ChangeSelling    = "";
    public     String     IntegrationFlags = "";
    public     double     ListCostExcl     = 0;
    public     double     ListCostIncl     = 0;
    public     String     DEFAULTWH        = "";
    public     String     SCALEITEM        = "";
    public     String     SCALETYPE        = "";
    public     String     VARIANT          = "";
    public     String     STOCKTAKEDATE    = "";
    public     String     TILESIZE         = "";
    /**
     * DEPTCODE and SUBDEPT, together with CO, match the key of STKSUBDEPT, so new STKSUBDEPT(CO,
     * DEPTCODE, SUBDEPT) built from this row finds its sub-department with indexOf.
     */
    public     String     DEPTCODE         = "";
    public     String     STATUS           = "";
    public     String     SUBDEPT          = "";
    public     String     CATEGORY0        = "";
    public     String     CATEGORY1        = "";
    public     String     CATEGORY2        = "";
    public     String     BRANDID          = "";
    public     double     DEFAULT_ONSALES  = 0;
    public     double     MinQty           = 0;
}

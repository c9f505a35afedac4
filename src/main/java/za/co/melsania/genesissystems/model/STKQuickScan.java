/*
 * Describes one quick-scan menu button as public fields with no behaviour; BUTTONSEQ is an int, so
 * sequences compare numerically.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Quick-scan menu button/item.
 */
public class STKQuickScan implements Serializable {
    public     int        RECID            = 0;
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     int        BUTTONSEQ        = 0;
    public     double     QUANTITY         = 0;
    public     String     STOCKCODE        = "";
    public     String     LINKCODE         = "";
    public     String     MENUCODE         = "";
    public     String     ShortName        = "";
    public     String     DESCRIPTION1     = "";
    public     String     ITEMTYPE         = "";

    /**
     * CHECKED has no initializer and so starts false on every new instance.
     */
    public     boolean    CHECKED;
}

/*
 * Links one kit item, named by KITSTOCKCODE and KITLINKCODE, to a component STOCKCODE as public
 * fields; KITQTY is a double while KITUNITS is an int, so a fractional unit count cannot be
 * stored.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Kit/recipe component.
 */
public class STKKitMaster implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     KITSTOCKCODE     = "";
    public     String     KITLINKCODE      = "";
    public     double     KITQTY           = 0;
    public     int        KITUNITS         = 0;
    public     String     STOCKCODE        = "";
}

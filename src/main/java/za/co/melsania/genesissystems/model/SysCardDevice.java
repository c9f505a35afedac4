/*
 * Holds one card-payment device's settings as public fields with no behaviour; RECID starts at 0
 * and every String, STATUS included, starts empty.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Card-payment device config.
 */
public class SysCardDevice implements Serializable {
    public     int        RECID            = 0;
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     DEVICEID         = "";
    public     String     DEFAULTMACID     = "";
    public     String     BANKNAME         = "";
    public     String     ISSUER           = "";
    public     String     HOSTADDRESS      = "";
    public     String     STATUS           = "";
}

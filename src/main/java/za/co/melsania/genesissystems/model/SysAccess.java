/*
 * Holds one access-right row for a user or group as public fields; AccessNO is an int while
 * AccessValue is text, so the right's value is compared as a string.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * User/group access right row.
 */
public class SysAccess implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     MODCODE          = "";
    public     String     USERCODE         = "";
    public     String     USERGROUP        = "";
    public     int        AccessNO         = 0;
    public     String     AccessValue      = "";
    public     String     AccessName       = "";
}

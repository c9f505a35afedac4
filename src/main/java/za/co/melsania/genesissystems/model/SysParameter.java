/*
 * One parameter value keyed by company, branch, module, user code, user group and parameter
 * number; the strings start empty and paramNO starts at 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * User/group parameter row.
 */
public class SysParameter implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     MODCODE          = "";
    public     String     USERCODE         = "";
    public     String     USERGROUP        = "";
    public     int        paramNO          = 0;
    public     String     paramValue       = "";
}

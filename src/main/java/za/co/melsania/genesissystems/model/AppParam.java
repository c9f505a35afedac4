package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * APPParam row: ParamName/Value, FieldType/Details, IsSystem.
 */
public class AppParam implements Serializable {
    public     String     ParamValue       = "";
    public     String     ParamName        = "";
    public     String     FieldType        = "";
    public     String     FieldDetails     = "";
    public     String     IsSystem         = "";
}

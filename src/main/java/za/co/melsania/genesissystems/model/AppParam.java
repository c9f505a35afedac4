/*
 * Serializable holder of one parameter row with public fields. ParamValue is stored as a string
 * whatever FieldType holds, so any conversion falls to the code that reads it. Strings start
 * empty, and RecID and ParamNo start at 0.
 */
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
    public     int        RecID            = 0;
    public     String     CO               = "";
    public     String     MODCODE          = "";
    public     int        ParamNo          = 0;
}

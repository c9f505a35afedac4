/*
 * Records one audited field change as public fields, keeping the before and after text and the
 * before and after number, so a row can carry either kind of change; nothing here compares or
 * fills them.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Audit trail row.
 */
public class SysAudit implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     FieldDesc        = "";
    public     String     ModCode          = "";
    public     String     FormCode         = "";
    public     String     Account          = "";
    public     String     FieldName        = "";
    public     String     StockCode        = "";
    public     String     LinkCode         = "";
    public     String     Description1     = "";
    public     String     OldText          = "";
    public     String     NewText          = "";
    public     double     OldValue         = 0;
    public     double     NewValue         = 0;
}

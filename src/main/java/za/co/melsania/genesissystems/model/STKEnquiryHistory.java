/*
 * Carries one enquiry or price-check audit row as public fields with no behaviour; Strings default
 * to empty and the doubles to 0. With no equals override, two rows with identical fields are still
 * different objects to list lookups.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Stock enquiry/price-check audit row.
 */
public class STKEnquiryHistory implements Serializable {
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     MODCODE          = "";
    public     String     TXTP             = "";
    public     String     Description1     = "";
    public     String     Description2     = "";
    public     String     Account          = "";
    public     String     STOCKCODE        = "";
    public     String     ACTION           = "";
    /**
     * The five numbered VALUE slots and five TEXT slots have no fixed meaning in this class, so
     * the code that writes a row and the code that reads it must agree on which number holds what.
     */
    public     double     VALUE1           = 0;
    public     double     VALUE2           = 0;
    public     double     VALUE3           = 0;
    public     double     VALUE4           = 0;
    public     double     VALUE5           = 0;
    public     String     TEXT1            = "";
    public     String     TEXT2            = "";
    public     String     TEXT3            = "";
    public     String     TEXT4            = "";
    public     String     TEXT5            = "";
    public     String     DTOUSER          = "";
    public     String     DTO              = "";
    public     String     STATUS           = "";
    public     String     PriceCode        = "";
}

/*
 * Plain row of public fields for one tender type. DISPLAYSEQ is an int starting at 0, and every
 * other field is a string starting empty.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Tender type of a company: code, description, form it is taken in, GL account and display order.
 */
public class SysTender implements Serializable {
    public     String     CO               = "";
    public     String     TENDERCODE       = "";
    public     String     TENDERDESC       = "";
    public     String     TENDERFORM       = "";
    public     String     GLACCOUNT        = "";
    public     int        DISPLAYSEQ       = 0;
}

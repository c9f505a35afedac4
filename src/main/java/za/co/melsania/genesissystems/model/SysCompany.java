/*
 * Holds one company's name, four business address lines, phone, fax, email, registration number
 * and VAT number as public strings, each starting empty so an unfilled field reads as "" rather
 * than null.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Company master (address, VAT no.).
 */
public class SysCompany implements Serializable {
    public     String     CONAME           = "";
    public     String     COBUSADDRESS1    = "";
    public     String     COBUSADDRESS2    = "";
    public     String     COBUSADDRESS3    = "";
    public     String     COBUSADDRESS4    = "";
    public     String     COPHONE          = "";
    public     String     COFAX            = "";
    public     String     COEMAIL          = "";
    public     String     COREGNO          = "";
    public     String     COVATNO          = "";
}

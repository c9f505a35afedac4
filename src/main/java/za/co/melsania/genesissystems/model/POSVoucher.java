/*
 * Holds one voucher as public string and double fields. It carries the document that created it
 * (DOCTXTP, DOCNO, TILLNO), the document that paid it (PAIDTXTP, PAIDDOCNO, PAIDTILLNO, PAIDDATE),
 * holder contact details, STATUS, and an audit stamp in the DTO fields.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * POS voucher (credit/return voucher).
 */
public class POSVoucher implements Serializable {
    public     String     CO               = "";
    public     String     VOUCHERBRANCH    = "";
    public     String     VOUCHERNO        = "";
    public     String     VOUCHERTYPE      = "";
    public     String     DATECREATED      = "";
    /**
     * VOUCHEREXPDATE and DATECREATED are plain strings, and this class never compares them or
     * checks expiry.
     */
    public     String     VOUCHEREXPDATE   = "";
    /**
     * AMOUNT and VAT are separate stored doubles; VAT is never derived from AMOUNT here.
     */
    public     double     AMOUNT           = 0;
    public     double     VAT              = 0;
    public     String     VOUCHERTXTP      = "";
    public     String     STATUS           = "";
    public     String     DOCTXTP          = "";
    public     String     DOCNO            = "";
    public     String     TILLNO           = "";
    public     String     ACCOUNT          = "";
    public     String     NAME             = "";
    public     String     PHONE            = "";
    public     String     ADDRESS1         = "";
    public     String     ADDRESS2         = "";
    public     String     ADDRESS3         = "";
    public     String     ADDRESS4         = "";
    public     String     DESCRIPTION      = "";
    public     String     OrigInvoiceNo    = "";
    public     String     RetnCounterNo    = "";
    public     String     VOUCHERKEY       = "";
    public     String     DTODATE          = "";
    public     String     DTOTIME          = "";
    public     String     DTOUSER          = "";
    public     String     DTOMACID         = "";
    /**
     * The PAID fields start empty and are set apart from the creating-document fields, so the
     * creating and paying documents stay distinct.
     */
    public     String     PAIDDATE         = "";
    public     String     PAIDTILLNO       = "";
    public     String     PAIDDOCNO        = "";
    public     String     PAIDTXTP         = "";
    public     String     BASEBRANCH       = "";
}

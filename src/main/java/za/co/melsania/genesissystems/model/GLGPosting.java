/*
 * Builds and writes the general-ledger transaction records for one posting from the amounts held
 * in its public fields. PostGL drives the flow. ValidateData checks the header and fills defaults.
 * The transaction-type links for CO and TxTp are loaded into LinkedAccounts, and
 * Verify_DRCR_Values totals debits and credits and keeps the small difference in PostVariance. A
 * fresh GLTrace is then drawn, and one GLGAccTxans record is written per non-zero link, then the
 * document discount and the contra entry. ValidateData, Verify_DRCR_Values and PostGL report a
 * status code under key 0 and a message under key 1, and PostGL stops at the first failing check.
 */
package za.co.melsania.genesissystems.model;

import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;

public class GLGPosting implements Serializable {
    public String              CO               = "";
    public int                 GLAccNo          = 0;
    public int                 GLSubAccNo       = 0;
    public int                 GLTrace          = 0;
    public int                 AP               = 0;
    public String              TranDate         = "";
    public String              TxTp             = "";
    public String              Details          = "";
    public double              Debit            = 0;
    public double              Credit           = 0;
    public String              DrCr             = "";
    public String              SourceBranch     = "";
    public String              Remarks          = "";
    public String              Account          = "";
    public String              DocNo            = "";
    public String              DocTxTp          = "";
    public String              Ref1             = "";
    public String              Ref2             = "";
    public String              Ref3             = "";
    public String              CostCenter       = "";
    public String              VATCode          = "";
    public String              Reversal         = "N";
    public String              Recon            = "N";
    public String              ReconDate        = "";
    public String              PostingDate      = "";
    public String              DTODate          = "";
    public String              DTOTime          = "";
    public String              DTOUser          = "";
    public String              DTOMacID         = "";
    public String              AllowPrevPost    = "N";
    public double              AmntIncl         = 0;
    public double              AmntExcl         = 0;
    public double              AmntExempt       = 0;
    public double              AmntTax          = 0;
    public double              AmntCost         = 0;
    /**
     * DiscAccNo is the account on the document-discount records, always with sub-account 0.
     */
    public int                 DiscAccNo        = 0;
    public int                 DiscVATAccNo     = 0;
    /**
     * In the balance check DocDiscount less DocDiscVAT is taken off the credits, and DocChgExcl
     * below is added to the debits.
     */
    public double              DocDiscount      = 0;
    public double              DocDiscVAT       = 0;
    public double              DocChgIncl       = 0;
    public double              DocChgExcl       = 0;
    public double              DocChgVAT        = 0;
    public boolean             SplitPost;
    public int                 GLSplitNo        = 0;
    /**
     * When ContraAccNo is non-zero, ContraAmount must be positive, ContraDrCr must be set and the
     * account must exist for CO. One extra record is then posted for it.
     */
    public int                 ContraAccNo      = 0;
    public double              ContraAmount     = 0;
    public String              ContraDrCr       = "";
    /**
     * Rounded debit-minus-credit difference from the last Verify_DRCR_Values call. PostGL folds it
     * into the tax links so the written records balance.
     */
    public double              PostVariance;

    /**
     * Running debit and credit totals. Verify_DRCR_Values resets them to zero first, and each
     * record written by PostGL and Post_DocumentDiscount adds its amount to one of them.
     */
    public double              PostDR           = 0;
    public double              PostCR           = 0;
    public String              ReturnSQL        = "";

    /**
     * PostGL replaces LinkedAccounts from documentDB before the balance check, so a direct call to
     * Verify_DRCR_Values sums whatever list was last assigned. ContraAccounts is replaced by
     * Verify_DRCR_Values.
     */
    public List<GLGTxTpLinks>  LinkedAccounts   = new ArrayList<GLGTxTpLinks>();
    public List<GLGAccMaster>  ContraAccounts   = new ArrayList<GLGAccMaster>();

    /**
     * Stops at the first blank required field with code "X" and that field's message, so one call
     * reports one problem. A rejection in the first five checks happens before any field is
     * changed. Blank audit fields are then filled in place: date and time from the current clock
     * through the GENESIS formats, user from GENESIS.CURRENT_USERCODE or "SYSTEM" when that is
     * blank too, and device from GENESIS.DEVICE_ID. An exception gives "EX" with its message. On
     * success the map comes back empty.
     */
    public SparseArray<String> ValidateData() {
        SparseArray<String> RetVal = new SparseArray<String>();
        try {
            //Check Main Header - Data
            if ((CO == null) || (CO.isEmpty())) {
                RetVal.put(0, "X");
                RetVal.put(1, "Company Code is Blank");
                return RetVal;
            }
            if ((TxTp == null) || (TxTp.isEmpty())) {
                RetVal.put(0, "X");
                RetVal.put(1, "Transaction Type is Blank");
                return RetVal;
            }
            if ((TranDate == null) || (TranDate.isEmpty())) {
                RetVal.put(0, "X");
                RetVal.put(1, "Transaction Date is Blank");
                return RetVal;
            }
            if ((SourceBranch == null) || (SourceBranch.isEmpty())) {
                RetVal.put(0, "X");
                RetVal.put(1, "Source Branch is Blank");
                return RetVal;
            }
            if ((AmntIncl == 0) && (AmntExcl == 0) && (AmntTax == 0) && (AmntCost == 0)) {
                RetVal.put(0, "X");
                RetVal.put(1, "Exclusive/Inclusive/Tax/Cost Amounts are both Blank");
                return RetVal;
            }

            //Default other Data
            if ((DTODate == null) || (DTODate.isEmpty())) {
                DTODate = GENESIS.dateFormat.format(new Date());
            }
            if ((DTOTime == null) || (DTOTime.isEmpty())) {
                DTOTime = GENESIS.timeFormat.format(new Date());
            }
            if ((DTOUser == null) || (DTOUser.isEmpty())) {
                DTOUser = GENESIS.CURRENT_USERCODE;
                if ((DTOUser == null) || (DTOUser.isEmpty())) DTOUser = "SYSTEM";
            }
            if ((DTOMacID == null) || (DTOMacID.isEmpty())) {
                DTOMacID = GENESIS.DEVICE_ID;
            }

            // Contra checks run only when a contra account is set. A zero or negative ContraAmount
            // is rejected here, before any account lookup.
            if (ContraAccNo != 0) {
                if (ContraAmount <= 0)  {
                    RetVal.put(0, "X");
                    RetVal.put(1, "Contra Account has no Amount");
                    return RetVal;
                }
                if ((ContraDrCr == null) || (ContraDrCr.isEmpty())) {
                    RetVal.put(0, "X");
                    RetVal.put(1, "Contra Account Debit/Credit Indicator Not entered");
                    return RetVal;
                }
            }

            // Comes after the DTODate default, so a blank PostingDate copies the filled-in audit
            // date and not a blank one.
            if ((PostingDate == null) || (PostingDate.isEmpty())) {
                PostingDate = DTODate;
            }


        } catch (Exception ex) {
            RetVal.put(0, "EX");
            RetVal.put(1, ex.getMessage());
            return RetVal;
        }

        return RetVal;

    }
    /**
     * Sums what the links would post without writing anything. Each link takes the amount for its
     * AmountType, and an unknown type gives 0 and is skipped. "D" links add to PostDR and any
     * other DrCr value adds to PostCR. The contra amount joins the same totals once its account is
     * found. A final difference beyond 0.10 either way returns "999" with a message naming TxTp,
     * Account and DocNo. A smaller difference is only kept in PostVariance.
     */
    public SparseArray<String> Verify_DRCR_Values(documentDB documentDB) {

        SparseArray<String> RetVal = new SparseArray<String>();

        PostDR      = 0;
        PostCR      = 0;

        try {
            double Amount  = 0;
            //Verify Linked Accounts
            for (GLGTxTpLinks GLGTxTpLinks: LinkedAccounts) {
                Amount = 0;
                if (GLGTxTpLinks.AmountType.equalsIgnoreCase("I")) Amount = AmntIncl;
                if (GLGTxTpLinks.AmountType.equalsIgnoreCase("E")) Amount = AmntExcl;
                if (GLGTxTpLinks.AmountType.equalsIgnoreCase("T")) Amount = AmntTax;
                if (GLGTxTpLinks.AmountType.equalsIgnoreCase("C")) Amount = AmntCost;
                if (GLGTxTpLinks.AmountType.equalsIgnoreCase("X")) Amount = AmntExempt;

                if (Amount != 0) {
                    if (GLGTxTpLinks.DrCr.equalsIgnoreCase("D")) {
                        PostDR += Amount;
                    } else {
                        PostCR += Amount;
                    }
                }
            }

            //Verify Contra Entry
            if (ContraAccNo != 0) {
                // The contra account is looked up for CO. An empty result fails with "EX" before
                // the totals are compared.
                ContraAccounts =  documentDB.getGLGAccMasters(CO, ContraAccNo );
                if (ContraAccounts.isEmpty()) {
                    RetVal.put(0, "EX");
                    RetVal.put(1, "Contra GL Account NOT FOUND for : [" + CO + "] - " + ContraAccNo);
                    return RetVal;
                } else {
                    if (ContraDrCr.equalsIgnoreCase("D")) {
                        PostDR += ContraAmount;
                    } else {
                        PostCR += ContraAmount;
                    }
                }
            }

            // Example: links give PostDR 114.97 and PostCR 115.00, with no charge and no discount.
            // dDebit is 114.97 and dCredit 115.00, so the variance is -0.03. That is within
            // tolerance and is stored for PostGL.
            double dDebit  = Utils.sg_RoundTo((PostDR + DocChgExcl), -2);
            // With a discount, PostCR 100.00, DocDiscount 11.50 and DocDiscVAT 1.50 give dCredit =
            // 100.00 - 10.00 = 90.00.
            double dCredit = Utils.sg_RoundTo((PostCR - (DocDiscount - DocDiscVAT) ), -2);

            //Verify Post Posting DR and CR
            double dVariance = Utils.sg_RoundTo((dDebit - dCredit),-2);
            PostVariance = dVariance;

            // The bounds are exclusive, so a variance of exactly 0.10 or -0.10 is accepted and
            // passed on to PostGL.
            if ((dVariance > 0.10) || (dVariance < -0.10)) {
                RetVal.put(0, "999");
                RetVal.put(1, "TxTp : " + TxTp + " - Account: " + Account + " - DocNo: " + DocNo + "<br/>Dr/Cr Posting Mismatch. DR = " + dDebit + " - CR = " + dCredit);
            }
        } catch (Exception ex) {
            RetVal.put(0,"EX");
            RetVal.put(1,ex.getMessage());
            return RetVal;
        }
        return RetVal;

    }
    /**
     * CUSTDrCr is the side of the inclusive-amount link. The discount is posted on that side and
     * its VAT on the opposite side. A blank CUSTDrCr counts as credit. An exception ends this
     * method and is passed on to the caller, so a discount record written without its VAT record
     * fails the posting.
     */
    public void Post_DocumentDiscount(documentDB documentDB, String CUSTDrCr) {
        double DiscAmount = 0;
        try {
            DiscAmount = DocDiscount;

            double cDr = 0;
            double cCr = 0;

            String DCR = "";
            // Example: CUSTDrCr "D", DocDiscount 11.50 and DocDiscVAT 1.50 write a debit record of
            // 11.50 and then a credit record of 1.50. PostDR rises by 11.50 and PostCR by 1.50.
            if (CUSTDrCr.equalsIgnoreCase("D")) {
                DCR = "C";
                PostDR += DiscAmount;
                cDr = DiscAmount;
            } else {
                DCR = "D";
                PostCR += DiscAmount;
                cCr = DiscAmount;
            }

            // The record copies the header and reference fields of this posting, including
            // GLTrace, so it carries the same trace number as the link records.
            GLGAccTxans GLGAccTxans = new GLGAccTxans();
            GLGAccTxans.CO          = CO;
            GLGAccTxans.SourceBranch = SourceBranch;
            GLGAccTxans.GLTrace     = GLTrace;
            GLGAccTxans.GLAccNo     = DiscAccNo;
            GLGAccTxans.GLSubAccNo  = 0;
            GLGAccTxans.AP          = AP;
            GLGAccTxans.TranDate    = TranDate;
            GLGAccTxans.TxTp        = TxTp;
            GLGAccTxans.Details     = Details;
            GLGAccTxans.Debit       = cDr;
            GLGAccTxans.Credit      = cCr;
            GLGAccTxans.Amount      = DiscAmount;
            GLGAccTxans.DrCr        = CUSTDrCr;
            GLGAccTxans.Remarks     = Remarks + " Document Discount";
            GLGAccTxans.Account     = Account;
            GLGAccTxans.DocNo       = DocNo;
            GLGAccTxans.Ref1        = Ref1;
            GLGAccTxans.Ref2        = Ref2;
            GLGAccTxans.Ref3        = Ref3;
            GLGAccTxans.DocTxTp     = DocTxTp;
            GLGAccTxans.CostCenter  = CostCenter;
            GLGAccTxans.Reversal    = Reversal;
            GLGAccTxans.Recon       = Recon;
            GLGAccTxans.ReconDate   = ReconDate;
            GLGAccTxans.PostingDate = PostingDate;
            GLGAccTxans.VATCode     = VATCode;
            GLGAccTxans.VATAmount   = 0;
            GLGAccTxans.DTODate     = DTODate;
            GLGAccTxans.DTOTime     = DTOTime;
            GLGAccTxans.DTOUser     = DTOUser;
            GLGAccTxans.DTOMacID    = DTOMacID;

            //Post DISC
            documentDB.updateGLGAccTxans(GLGAccTxans,false);


            //Post VAT On Doc Disc if exists
            if (DocDiscVAT != 0) {
                DiscAmount = DocDiscVAT;
                cDr = 0;
                cCr = 0;

                if (DCR.equalsIgnoreCase("D")) {
                    PostDR += DiscAmount;
                    cDr = DiscAmount;
                } else {
                    PostCR += DiscAmount;
                    cCr = DiscAmount;
                }

                GLGAccTxans = new GLGAccTxans();
                GLGAccTxans.CO          = CO;
                GLGAccTxans.SourceBranch = SourceBranch;
                GLGAccTxans.GLTrace     = GLTrace;
                GLGAccTxans.GLAccNo     = DiscAccNo;
                GLGAccTxans.GLSubAccNo  = 0;
                GLGAccTxans.AP          = AP;
                GLGAccTxans.TranDate    = TranDate;
                GLGAccTxans.TxTp        = TxTp;
                GLGAccTxans.Details     = Details;
                GLGAccTxans.Debit       = cDr;
                GLGAccTxans.Credit      = cCr;
                GLGAccTxans.Amount      = DiscAmount;
                GLGAccTxans.DrCr        = DCR;
                GLGAccTxans.Remarks     = Remarks + "  VAT on Document Discount";
                GLGAccTxans.Account     = Account;
                GLGAccTxans.DocNo       = DocNo;
                GLGAccTxans.Ref1        = Ref1;
                GLGAccTxans.Ref2        = Ref2;
                GLGAccTxans.Ref3        = Ref3;
                GLGAccTxans.DocTxTp     = DocTxTp;
                GLGAccTxans.CostCenter  = CostCenter;
                GLGAccTxans.Reversal    = Reversal;
                GLGAccTxans.Recon       = Recon;
                GLGAccTxans.ReconDate   = ReconDate;
                GLGAccTxans.PostingDate = PostingDate;
                GLGAccTxans.VATCode     = VATCode;
                GLGAccTxans.VATAmount   = 0;
                GLGAccTxans.DTODate     = DTODate;
                GLGAccTxans.DTOTime     = DTOTime;
                GLGAccTxans.DTOUser     = DTOUser;
                GLGAccTxans.DTOMacID    = DTOMacID;

                //Post VAT
                documentDB.updateGLGAccTxans(GLGAccTxans,false);

            }


        } catch (Exception ex){ throw new RuntimeException(ex.getMessage(), ex); }
    }
    /**
     * Runs the whole posting and returns the first failing status, or the map left by
     * Verify_DRCR_Values once every record is written. The order matters. ValidateData fills the
     * defaults that the records copy. LinkedAccounts must be loaded before Verify_DRCR_Values sums
     * it. GLTrace is requested only after both checks pass, so no trace number is drawn for a
     * rejected posting.
     */
    public SparseArray<String> PostGL(hubDB hubDB, documentDB documentDB) {

        SparseArray<String> RetVal = new SparseArray<String>();
        double Amount = 0;
        boolean     exists          = false;

        try {
            //Verify Data
                RetVal = ValidateData();
                if (!Utils.Number_Map_String(RetVal, 0).equalsIgnoreCase("0")) return RetVal;

                //Load Linked Accounts
                LinkedAccounts = documentDB.searchGLGTxTpLinks(CO, TxTp);

                // No links for this company and transaction type means nothing could be posted, so
                // this fails with "EX".
                if (LinkedAccounts.isEmpty()) {
                    RetVal.put(0, "EX");
                    RetVal.put(1, "Linked Transaction Types NOT FOUND for : [" + CO + "] - " + TxTp);
                    return RetVal;
                }

                //Validate Drs and Crs
                RetVal = Verify_DRCR_Values(documentDB);
                if (!Utils.Number_Map_String(RetVal, 0).equalsIgnoreCase("0")) return RetVal;

                //Check Sequence
                do {
                    //Generate Trace Number
                    GLTrace = Utils.String2Int( hubDB.GenerateDocNo(CO, SourceBranch, "GLGTRC", "GLG") );
                    exists = documentDB.checkGLGAccTxans_CodeExist(CO, SourceBranch, GLTrace);
                } while (exists);


                double cDr          = 0;
                double cCr          = 0;
                //Keeps the Dr/Cr of the last inclusive-amount link, used for the document discount
                String DCR          = "";
                double VatTotal     = 0;
                String LinkVATCode  = "";

                //Post all Linked Accounts
                for (GLGTxTpLinks GLGTxTpLinks: LinkedAccounts) {
                    // Per-link values are reset on each pass so the VAT details of an "E" link
                    // never carry onto the next link.
                    Amount = 0;
                    VatTotal    = 0;
                    LinkVATCode = "";
                    // Only "E" links put VATCode and AmntTax as VATAmount on their record. "I"
                    // links also store their side in DCR.
                    if (GLGTxTpLinks.AmountType.equalsIgnoreCase("I")) { Amount = AmntIncl; DCR = GLGTxTpLinks.DrCr; }
                    if (GLGTxTpLinks.AmountType.equalsIgnoreCase("E")) { Amount = AmntExcl; VatTotal = AmntTax; LinkVATCode = VATCode; }
                    if (GLGTxTpLinks.AmountType.equalsIgnoreCase("T")) { Amount = AmntTax;  }
                    if (GLGTxTpLinks.AmountType.equalsIgnoreCase("C")) { Amount = AmntCost; }
                    if (GLGTxTpLinks.AmountType.equalsIgnoreCase("X")) { Amount = AmntExempt; }
                    if (Amount != 0) {
                        // The tolerated variance is absorbed into tax links: a debit tax link is
                        // lowered by it and a credit tax link is raised. Example: PostVariance
                        // -0.03 with AmntTax 15.00 posts 15.03 on a debit link, lifting debits to
                        // meet credits, or 14.97 on a credit link.
                        if (GLGTxTpLinks.AmountType.equalsIgnoreCase("T")) {
                            if (PostVariance != 0) {
                                if (GLGTxTpLinks.DrCr.equalsIgnoreCase("D")) {
                                    Amount = Amount - PostVariance;
                                } else {
                                    Amount = Amount + PostVariance;
                                }
                            }
                        }
                        cDr = 0;
                        cCr = 0;
                        if (GLGTxTpLinks.DrCr.equalsIgnoreCase("D"))  {
                            PostDR += Amount;
                            cDr = Amount;
                        } else {
                            PostCR += Amount;
                            cCr = Amount;
                        }

                        //Create our Txn Record
                        GLGAccTxans GLGAccTxans = new GLGAccTxans();
                        GLGAccTxans.CO          = CO;
                        GLGAccTxans.SourceBranch = SourceBranch;
                        GLGAccTxans.GLTrace     = GLTrace;
                        GLGAccTxans.GLAccNo     = GLGTxTpLinks.GLAccNo;
                        // The posting's own GLSubAccNo goes on every link record, while the
                        // discount and contra records use sub-account 0.
                        GLGAccTxans.GLSubAccNo  = GLSubAccNo;
                        GLGAccTxans.AP          = AP;
                        GLGAccTxans.TranDate    = TranDate;
                        GLGAccTxans.TxTp        = TxTp;
                        GLGAccTxans.Details     = Details;
                        GLGAccTxans.Debit       = cDr;
                        GLGAccTxans.Credit      = cCr;
                        GLGAccTxans.Amount      = Amount;
                        GLGAccTxans.DrCr        = GLGTxTpLinks.DrCr;
                        GLGAccTxans.Remarks     = Remarks;
                        GLGAccTxans.Account     = Account;
                        GLGAccTxans.DocNo       = DocNo;
                        GLGAccTxans.Ref1        = Ref1;
                        GLGAccTxans.Ref2        = Ref2;
                        GLGAccTxans.Ref3        = Ref3;
                        GLGAccTxans.DocTxTp     = DocTxTp;
                        GLGAccTxans.CostCenter  = CostCenter;
                        GLGAccTxans.Reversal    = Reversal;
                        GLGAccTxans.Recon       = Recon;
                        GLGAccTxans.ReconDate   = ReconDate;
                        GLGAccTxans.PostingDate = PostingDate;
                        GLGAccTxans.VATCode     = LinkVATCode;
                        GLGAccTxans.VATAmount   = VatTotal;
                        GLGAccTxans.DTODate     = DTODate;
                        GLGAccTxans.DTOTime     = DTOTime;
                        GLGAccTxans.DTOUser     = DTOUser;
                        GLGAccTxans.DTOMacID    = DTOMacID;

                        //Post
                        documentDB.updateGLGAccTxans(GLGAccTxans,false);
                    }
                }

                //POST DOCUMENT DISCOUNT
                if (DocDiscount != 0) Post_DocumentDiscount(documentDB, DCR);

                // The contra record is written last, for ContraAmount. Any ContraDrCr other than
                // "D" posts it as a credit.
                if (ContraAccNo != 0) {
                    //Post all Contra Account Transaction
                    Amount     = ContraAmount;
                    double cdr = 0;
                    double ccr = 0;
                    if (ContraDrCr.equalsIgnoreCase("D")) { PostDR += Amount; cdr = Amount; } else {PostCR += Amount; ccr = Amount; }
                    //Create our Txn Record
                    GLGAccTxans GLGAccTxans = new GLGAccTxans();
                    GLGAccTxans.CO          = CO;
                    GLGAccTxans.SourceBranch = SourceBranch;
                    GLGAccTxans.GLTrace     = GLTrace;
                    GLGAccTxans.GLAccNo     = ContraAccNo;
                    GLGAccTxans.GLSubAccNo  = 0;
                    GLGAccTxans.AP          = AP;
                    GLGAccTxans.TranDate    = TranDate;
                    GLGAccTxans.TxTp        = TxTp;
                    GLGAccTxans.Details     = Details;
                    GLGAccTxans.Debit       = cdr;
                    GLGAccTxans.Credit      = ccr;
                    GLGAccTxans.Amount      = Amount;
                    GLGAccTxans.DrCr        = ContraDrCr;
                    GLGAccTxans.Remarks     = Remarks;
                    GLGAccTxans.Account     = Account;
                    GLGAccTxans.DocNo       = DocNo;
                    GLGAccTxans.Ref1        = Ref1;
                    GLGAccTxans.Ref2        = Ref2;
                    GLGAccTxans.Ref3        = Ref3;
                    GLGAccTxans.DocTxTp     = DocTxTp;
                    GLGAccTxans.CostCenter  = CostCenter;
                    GLGAccTxans.Reversal    = Reversal;
                    GLGAccTxans.Recon       = Recon;
                    GLGAccTxans.ReconDate   = ReconDate;
                    GLGAccTxans.PostingDate = PostingDate;
                    GLGAccTxans.VATCode     = VATCode;
                    GLGAccTxans.VATAmount   = 0;
                    GLGAccTxans.DTODate     = DTODate;
                    GLGAccTxans.DTOTime     = DTOTime;
                    GLGAccTxans.DTOUser     = DTOUser;
                    GLGAccTxans.DTOMacID    = DTOMacID;

                    //Post
                    documentDB.updateGLGAccTxans(GLGAccTxans,false);
                }

        } catch (Exception ex) {
            // Any exception, including one rethrown from Post_DocumentDiscount, becomes "EX" with
            // its message. Records already written before the failure are not removed by this
            // method.
            RetVal.put(0,"EX");
            RetVal.put(1,ex.getMessage());
            return RetVal;
        }

        return RetVal;

    }
}

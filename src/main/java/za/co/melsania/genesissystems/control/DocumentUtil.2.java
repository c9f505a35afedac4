package za.co.melsania.genesissystems.control;

import android.util.SparseArray;
import java.util.Date;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.db.documentDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.DOCHeader;
import za.co.melsania.genesissystems.model.POSVoucher;

public class DocumentUtil
{

    /**
     * Returns slot 0 "0" with the voucher number in slot 2 on success, or an error code and
     * message in slots 0 and 1.
     */
    public SparseArray<String> GenerateVoucher(hubDB db, documentDB ndb, DOCHeader docHeader, String vType, double Amt, double VAT)
    {

        SparseArray<String> result = new SparseArray<>();
        result.put(0, "X-000");
        result.put(1, "Failed To Connect");

        try
        {
            Date date = new Date();
            String vNo, vDesc;
            String refno = "", retinvno = "", cashNo = "", cashType = "", jobNo = "", jobType = "";
            String voucherkey;

            /**
             * Get VNumber
             */
            do
            {
                vNo = db.GenerateDocNo(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "POSVNO", "POS");
            } while (ndb.checkPOSVoucher_CodeExist(GENESIS.CurrentProfile.CO, vNo));

            vDesc = docHeader.Details;
            voucherkey = vNo;

            // When company parameter 22 is "Y" the key is 8 random digits; otherwise it equals the
            // voucher number.
            if (Utils.Number_Map_String(GENESIS.CO_Param, 22).equalsIgnoreCase("Y"))
            {
                voucherkey = Utils.GenerateRandomNumbersKeys(8);
            }

            String vDate = GENESIS.dateFormat.format(date);
            int NoDaysE = Utils.String2Int(Utils.Number_Map_String(GENESIS.CO_Param, 4));
            String dExDate = vDate;
            // A zero or negative day count leaves the expiry date equal to the creation date.
            if (NoDaysE > 0)
            {
                dExDate = GENESIS.dateFormat.format(Utils.IncrementDay(date, NoDaysE));
            }

            // The voucher number and type are returned in different result slots depending on the voucher type
            if (vType.equalsIgnoreCase("R"))
            {
                refno = vNo;
                retinvno = vType;
            } else if (vType.equalsIgnoreCase("E"))
            {
                vDesc = "Generated Empties Voucher from Till";
                refno = vNo;
                retinvno = vType;
            } else if (vType.equalsIgnoreCase("C"))
            {
                cashNo = vNo;
                cashType = vType;
            } else if (vType.equalsIgnoreCase("J"))
            {
                jobNo = vNo;
                jobType = vType;
            }


            POSVoucher model = new POSVoucher();

            model.CO = GENESIS.CurrentProfile.CO;
            model.VOUCHERBRANCH = GENESIS.CurrentProfile.BRANCH;
            model.VOUCHERNO = vNo;
            // A POSCSR document with till parameter 46 set to "Y" is stored as type "E", while the
            // result slots below still follow vType.
            if (docHeader.TXTP.equalsIgnoreCase("POSCSR") && Utils.Number_Map_String(GENESIS.USER_TIL_Param, 46).equalsIgnoreCase("Y"))
            {
                model.VOUCHERTYPE = "E";
            } else
            {
                model.VOUCHERTYPE = vType;
            }
            model.DATECREATED = GENESIS.dateFormat.format(date);
            model.VOUCHEREXPDATE = dExDate;
            model.AMOUNT = Amt;
            model.VAT = VAT;
            // Job vouchers are saved already paid under POSBYC; every other type starts unpaid
            // under the document's transaction type.
            if (vType.equalsIgnoreCase("J"))
            {
                model.VOUCHERTXTP = "POSBYC";
                model.STATUS = "P";
            } else
            {
                model.VOUCHERTXTP = docHeader.TXTP;
                model.STATUS = "U";
            }

            model.DOCTXTP = docHeader.TXTP;
            model.DOCNO = docHeader.DocNo;
            model.TILLNO = docHeader.TillNo;
            model.ACCOUNT = docHeader.Account;
            model.NAME = docHeader.Name;
            model.PHONE = docHeader.CellPhone;
            model.ADDRESS1 = docHeader.Address1;
            model.ADDRESS2 = docHeader.Address2;
            model.ADDRESS3 = docHeader.Address3;
            model.ADDRESS4 = docHeader.Address4;
            model.DESCRIPTION = vDesc;
            model.OrigInvoiceNo = docHeader.RefInv;
            model.RetnCounterNo = docHeader.ReturnInvoice;
            model.VOUCHERKEY = voucherkey;
            model.DTODATE = GENESIS.dateFormat.format(date);
            model.DTOTIME = GENESIS.timeFormat.format(date);
            model.DTOUSER = GENESIS.CURRENT_USERCODE;
            model.DTOMACID = GENESIS.DEVICE_ID;

            if (ndb.updatePOSVoucher(model, false))
            {
                // The app trigger is written only after the voucher is saved.
                db.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "POSVOUCHER", "UPDATE", model.VOUCHERTXTP, model.VOUCHERNO, "", "", "", "", "");
                // SparseArray.append with a key not above the current largest acts like put, so
                // this replaces the "X-000" default in slot 0; keys 2 to 8 then go in ascending
                // order.
                result.append(0, "0");
                result.append(1, "Voucher Generated");
                result.append(2, model.VOUCHERNO);
                result.append(3, refno);
                result.append(4, retinvno);
                result.append(5, cashNo);
                result.append(6, cashType);
                result.append(7, jobNo);
                result.append(8, jobType);
            } else
            {
                result.append(0, "EX");
                result.append(1, "Failed To Generate Voucher");
            }
        } catch (Exception e)
        {
            e.fillInStackTrace();
            // Slot 2 is cleared so callers never read a voucher number after a failure.
            result.put(0, "X-0013");
            result.put(1, e.getMessage());
            result.put(2, "");
        }

        return result;
    }


    /**
     * Marks the voucher paid against the given document and returns "0" in slot 0 on success.
     */
    public SparseArray<String> UpdatePaidVoucher(hubDB db, documentDB ndb, DOCHeader docHeader, String VNo)
    {

        SparseArray<String> result = new SparseArray<>();
        result.put(0, "X-000");
        result.put(1, "Failed To Connect");

        try
        {

            Date date = new Date();
            String voucherkey;
            POSVoucher v = ndb.getPOSVoucher(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, VNo);

            // An unknown voucher number is still recorded as paid, as a new record holding only
            // company, branch and number plus the paid fields.
            if (v == null)
            {
                v = new POSVoucher();

                v.CO = GENESIS.CurrentProfile.CO;
                v.VOUCHERBRANCH = GENESIS.CurrentProfile.BRANCH;
                v.VOUCHERNO = VNo;
            }

            voucherkey = v.VOUCHERKEY;

            if (voucherkey.isEmpty())
                voucherkey = v.VOUCHERNO;

            // A hyphenated key is rebuilt from VOUCHERNO, not from the stored key, with hyphens
            // removed and cut to 12 characters, e.g. "ABCD-1234-56789" becomes "ABCD123456789"
            // (13), then "ABCD12345678".
            if (voucherkey.contains("-"))
            {
                voucherkey = v.VOUCHERNO.replaceAll("(?i)-", "");
                if (voucherkey.length() > 12)
                    voucherkey = voucherkey.substring(0, 12);
            }


            v.STATUS = "P";
            v.PAIDDATE = docHeader.TranDate;
            v.PAIDTILLNO = docHeader.TillNo;
            v.PAIDDOCNO = docHeader.DocNo;
            v.PAIDTXTP = docHeader.TXTP;
            v.BASEBRANCH = docHeader.BRANCH;
            v.VOUCHERKEY = voucherkey;


            v.DTODATE = GENESIS.dateFormat.format(date);
            v.DTOTIME = GENESIS.timeFormat.format(date);
            v.DTOUSER = GENESIS.CURRENT_USERCODE;
            v.DTOMACID = GENESIS.DEVICE_ID;

            if (ndb.updatePOSVoucher(v, false))
            {
                db.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "POSVOUCHER", "UPDATE", v.VOUCHERTXTP, v.VOUCHERNO, "", "", "", "", "");

                result.append(0, "0");
                result.append(1, "Voucher Paid");

            } else
            {
                result.append(0, "EX");
                result.append(1, "Failed To Generate Voucher");
            }
        } catch (Exception e)
        {
            e.fillInStackTrace();
            result.put(0, "X-0013");
            result.put(1, e.getMessage());
            result.put(2, "");
        }

        return result;
    }


}

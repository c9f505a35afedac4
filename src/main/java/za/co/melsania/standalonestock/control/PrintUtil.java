/*
 * Builds printer-ready slip text for sales, parked sales, goods-received vouchers, stock
 * documents, payouts and QR slips, and sends finished text to the configured printer type. Each
 * slip builder fills a StringBuilder with text mixed with command sequences from PrinterCommands.
 * The receipt width and rule character are read from GENESIS.SYSTEM_SETTINGS entries 41 and 42 on
 * every call. Small builders for the title, company, branch, card payment and debtor balance
 * return fragments that the larger slip builders append. Print, PrintJobs and OpenDrawer pick a
 * MyPrinter transport from a type string and report a SparseArray status pair. Builders catch
 * their own exceptions and return whatever text was built, so a failure gives a short slip rather
 * than an error.
 */
package za.co.melsania.standalonestock.control;

import android.util.Log;
import android.util.SparseArray;

import com.elotouch.AP80.sdkhelper.AP80PrintHelper;

import java.text.NumberFormat;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.printers.MyPrinter;
import za.co.melsania.genesissystems.control.printers.PrinterCommands;
import za.co.melsania.genesissystems.model.DEBBalance;
import za.co.melsania.genesissystems.model.DEBMaster;
import za.co.melsania.genesissystems.model.DOCDetails;
import za.co.melsania.genesissystems.model.DOCHeader;
import za.co.melsania.genesissystems.model.MyPrintJob;
import za.co.melsania.genesissystems.model.POSPayout;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.STKDocDet;
import za.co.melsania.genesissystems.model.STKDocHdr;
import za.co.melsania.genesissystems.model.STKGRVDETL;
import za.co.melsania.genesissystems.model.STKGRVHEAD;
import za.co.melsania.genesissystems.model.SysBranch;
import za.co.melsania.genesissystems.model.SysCompany;
import za.co.melsania.genesissystems.model.SysSalesRep;
import za.co.melsania.genesissystems.model.SysTender;
import za.co.melsania.genesissystems.model.TempPayments;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

import static za.co.melsania.genesissystems.control.Utils.format2Decimal;
import static za.co.melsania.genesissystems.control.Utils.formatDecimal;
import static za.co.melsania.genesissystems.control.Utils.formatWeight;
import static za.co.melsania.genesissystems.control.printers.PrinterCommands.RESET;
import static za.co.melsania.genesissystems.control.printers.PrinterCommands.boldOff;
import static za.co.melsania.genesissystems.control.printers.PrinterCommands.boldOn;
import static za.co.melsania.genesissystems.control.printers.PrinterCommands.getPrintBarCode;
import static za.co.melsania.genesissystems.control.printers.PrinterCommands.getPrintQRCode;
import static za.co.melsania.genesissystems.control.printers.PrinterCommands.nextLine;

/**
 * Holds only static methods and no fields, so the only shared inputs are the GENESIS settings maps
 * and the printer objects passed in; builders can be called in any order.
 */
public class PrintUtil
{

    public static String GetDefaultPriceLayout()
    {

        StringBuilder inStr = new StringBuilder();

        // First ^XA…^XZ format: printer configuration only, no fields, so it prints nothing on its
        // own.
        inStr.append("^XA\n");
        inStr.append("~TA000\n");
        inStr.append("~JSN\n");
        inStr.append("^LT0\n");
        inStr.append("^MNW\n");
        inStr.append("^MTD\n");
        inStr.append("^PON\n");
        inStr.append("^PMN\n");
        inStr.append("^LH0,0\n");
        inStr.append("^JMA\n");
        inStr.append("^PR9,9\n");
        inStr.append("~SD15\n");
        // ^JUS asks the printer to save the configuration set above, which lets the label format
        // after it depend on those settings.
        inStr.append("^JUS\n");
        inStr.append("^LRN\n");
        // Sets the default character set for the rest of this setup format; each text field below
        // switches set for its own data and then switches back.
        inStr.append("^CI27\n");
        inStr.append("^PA0,1,1,0\n");
        inStr.append("^XZ\n");

        // Second format: the actual label, with print width and label length given in dots.
        inStr.append("^XA\n");
        inStr.append("^MMT\n");
        inStr.append("^PW607\n");
        inStr.append("^LL200\n");
        inStr.append("^LS0\n");

        // Title field at x=147, y=31 in the small font; ^FH\ lets field data carry backslash hex
        // escapes, and ^CI28 switches that field to UTF-8 before the @TITLE token.
        inStr.append("^FPH,1");
        inStr.append("^FT147,31");
        inStr.append("^A0N,17,18");
        inStr.append("^FH\\^CI28");
        inStr.append("^FD@TITLE");
        inStr.append("^FS");
        inStr.append("^CI27\n");

        // Price field uses the same x as the title and a larger font (37x38 against 17x18), so it
        // sits below the title and stands out.
        inStr.append("^FT147,90");
        inStr.append("^A0N,37,38");
        inStr.append("^FH\\^CI28");
        inStr.append("^FD@PRICE");
        inStr.append("^FS");
        inStr.append("^CI27\n");

        inStr.append("^BY2,3,28");// Set barcode width, ratio and height
        // ^BCN makes a Code 128 barcode at y=146 with its human-readable line on; the @BARCODE
        // token follows a ">:" prefix inside the field data.
        inStr.append("^FT147,146^BCN,,Y,N\n");
        inStr.append("^FH\\");
        inStr.append("^FD>:@BARCODE");
        inStr.append("^FS\n");

        // ^PQ1 prints a single copy of the label before the format ends with ^XZ.
        inStr.append("^PQ1,0,1,Y\n");
        inStr.append("^XZ\n");

        return inStr.toString();
    }

    /**
     * Builds the heading block for a slip: the title line, an optional bold sub-title, then a
     * full-width rule. Every line is sized to the receipt width from setting 41 so headings line
     * up with the rest of the slip.
     */
    public static StringBuilder MySlipTitle(String title,String subTitle)
    {
        StringBuilder InStr = new StringBuilder();

        try
        {
            // The rule character and the width come from settings 42 and 41. The width is parsed
            // with String2Int, so the width value in the settings must be numeric.
            String COL_CHar = Utils.Number_Map_String( GENESIS.SYSTEM_SETTINGS, 42 );
            int ReceiptLen = Utils.String2Int( Utils.Number_Map_String( GENESIS.SYSTEM_SETTINGS, 41 ) );

            // Starts with a reset so that formatting left over from earlier text in the caller's
            // buffer does not carry into the title.
            InStr.append(new String(PrinterCommands.RESET()));

            InStr.append(PrinterCommands.MASTER_SELECT(16));
            InStr.append(PrinterCommands.V_ALIGN(1));
            // Only the title line is printed under MASTER_SELECT(16); the reset that follows
            // returns the printer to normal mode before anything else.
            InStr.append(Utils.FullSizeString_CENTER(title," ",ReceiptLen)).append("\n");
            InStr.append(PrinterCommands.V_ALIGN(0));
            InStr.append(PrinterCommands.RESET());

            // The line feed bytes go through Cp1252String so they are appended as text in the same
            // way as the rest of the buffer.
            InStr.append( Utils.Cp1252String( PrinterCommands.nextLine( 1 ) ) );

            // An empty sub-title skips the bold block. A null sub-title throws here, and the catch
            // then returns just the title.
            if(!subTitle.isEmpty())
            {
                InStr.append(PrinterCommands.V_ALIGN(1));
                InStr.append(new String(PrinterCommands.boldOn()));
                InStr.append(Utils.FullSizeString_CENTER(subTitle," ",ReceiptLen)).append("\n");
                InStr.append(new String(PrinterCommands.boldOff()));
                InStr.append(PrinterCommands.V_ALIGN(0));
            }

            // Rule line made of ReceiptLen copies of the configured character; for example, a
            // width of 32 with "=" gives 32 "=" characters.
            InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );

        }
        catch ( Exception e )
        {
            // Any failure ends the block early; the method returns the text built so far and does
            // not throw or log.
            e.fillInStackTrace();
        }

        return InStr;
    }

    /**
     * Prints the company name and address on one joined "Address :" line, then phone, fax, email,
     * registration and VAT lines. Each line appears only when its field is not blank after
     * trimming. A null company produces only the two reset sequences.
     */
    public static StringBuilder MyCompanyInfo( SysCompany SysCompany)
    {
        StringBuilder InStr = new StringBuilder();

        try
        {
            String COL_CHar = Utils.Number_Map_String( GENESIS.SYSTEM_SETTINGS, 42 );
            int ReceiptLen = Utils.String2Int( Utils.Number_Map_String( GENESIS.SYSTEM_SETTINGS, 41 ) );

            InStr.append(new String(PrinterCommands.RESET()));

            if(SysCompany != null)
            {
                // Address parts are joined with ", " into a single string; this method does not
                // wrap long addresses, unlike MyBranchInfo.
                String Address = "";
                InStr.append(PrinterCommands.V_ALIGN(1));

                if(!SysCompany.CONAME.trim().isEmpty())
                {
                    Address += SysCompany.CONAME;
                }

                if(!SysCompany.COBUSADDRESS1.trim().isEmpty())
                {
                    // The separator is added only when something is already in Address, so no
                    // leading comma appears. For example, "Main Store" then "1 High St" gives
                    // "Main Store, 1 High St".
                    if(Address.trim().isEmpty()) Address += SysCompany.COBUSADDRESS1.trim();
                    else Address += ", "+SysCompany.COBUSADDRESS1.trim();
                }

                if(!SysCompany.COBUSADDRESS2.trim().isEmpty())
                {
                    if(Address.trim().isEmpty()) Address += SysCompany.COBUSADDRESS2.trim();
                    else Address += ", "+SysCompany.COBUSADDRESS2.trim();
                }

                if(!SysCompany.COBUSADDRESS3.trim().isEmpty())
                {
                    if(Address.trim().isEmpty()) Address += SysCompany.COBUSADDRESS3.trim();
                    else Address += ", "+SysCompany.COBUSADDRESS3.trim();
                }

                if(!SysCompany.COBUSADDRESS4.trim().isEmpty())
                {
                    if(Address.trim().isEmpty()) Address += SysCompany.COBUSADDRESS4.trim();
                    else Address += ", "+SysCompany.COBUSADDRESS4.trim();
                }

                // Each label is printed only for a non-blank field; a field that is null throws in
                // its trim() call and ends the block through the catch.
                if(!Address.trim().isEmpty()) { InStr.append("Address : ").append(Address.trim()).append("\n"); }
                if(!SysCompany.COPHONE.trim().isEmpty()) { InStr.append("Phone : ").append(SysCompany.COPHONE.trim()).append("\n"); }
                if(!SysCompany.COFAX.trim().isEmpty()) { InStr.append("Fax : ").append(SysCompany.COFAX.trim()).append("\n"); }
                if(!SysCompany.COEMAIL.trim().isEmpty()) { InStr.append("Email : ").append(SysCompany.COEMAIL.trim()).append("\n"); }
                if(!SysCompany.COREGNO.trim().isEmpty()) { InStr.append("Reg No : ").append(SysCompany.COREGNO.trim()).append("\n"); }
                if(!SysCompany.COVATNO.trim().isEmpty()) { InStr.append("VAT No : ").append(SysCompany.COVATNO.trim()).append("\n"); }

                // The closing rule is printed inside the company block, so a null company gets no
                // rule line.
                InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );
                InStr.append(PrinterCommands.V_ALIGN(0));
            }

            InStr.append(new String(PrinterCommands.RESET()));

        }
        catch ( Exception e )
        {
            e.fillInStackTrace();
        }

        return InStr;
    }

    /**
     * Prints branch name and address, wrapped to the receipt width, then contact and registration
     * lines each padded to full width with FullSizeString_END. Ends with a rule line that is
     * printed even when the branch is null.
     */
    public static StringBuilder MyBranchInfo(SysBranch SysBranch)
    {
        StringBuilder InStr = new StringBuilder();

        try
        {
            String COL_CHar = Utils.Number_Map_String( GENESIS.SYSTEM_SETTINGS, 42 );
            int ReceiptLen = Utils.String2Int( Utils.Number_Map_String( GENESIS.SYSTEM_SETTINGS, 41 ) );

            InStr.append(new String(PrinterCommands.RESET()));

            if(SysBranch != null)
            {
                // Address holds the line being built; parts are added with ", " until the next
                // part would make it too long, then the pending text is flushed as its own line.
                String Address = "";
                InStr.append( PrinterCommands.V_ALIGN(1) );

                if(!SysBranch.BRName.trim().isEmpty())
                {
                    Address += SysBranch.BRName;
                }

                if(!SysBranch.BRBusAddress1.trim().isEmpty())
                {

                    // Wrap test. With ReceiptLen 40, a pending Address of 30 characters and a next
                    // part of 15 gives 45 > 40, so the 30 characters are printed and the new part
                    // starts a fresh line.
                    if((Address.length()+SysBranch.BRBusAddress1.length()) > ReceiptLen)
                    {
                        // The flushed line is padded out to ReceiptLen, and Address is cleared so
                        // the next part starts without a separator.
                        InStr.append(Utils.FullSizeString_END(Address.trim()," ",ReceiptLen)).append("\n");
                        Address = "";
                    }

                    if(Address.trim().isEmpty()) Address += SysBranch.BRBusAddress1.trim();
                    else Address += ", "+SysBranch.BRBusAddress1.trim();
                }

                if(!SysBranch.BRBusAddress2.trim().isEmpty())
                {
                    if((Address.length()+SysBranch.BRBusAddress2.length()) > ReceiptLen)
                    {
                        InStr.append(Utils.FullSizeString_END(Address.trim()," ",ReceiptLen)).append("\n");
                        Address = "";
                    }

                    if(Address.trim().isEmpty()) Address += SysBranch.BRBusAddress2.trim();
                    else Address += ", "+ SysBranch.BRBusAddress2.trim();
                }

                if(!SysBranch.BRBusAddress3.trim().isEmpty())
                {
                    if((Address.length()+SysBranch.BRBusAddress3.length()) > ReceiptLen)
                    {
                        InStr.append(Utils.FullSizeString_END(Address.trim()," ",ReceiptLen)).append("\n");
                        Address = "";
                    }

                    if(Address.trim().isEmpty()) Address += SysBranch.BRBusAddress3.trim();
                    else Address += ", "+ SysBranch.BRBusAddress3.trim();
                }

                if(!SysBranch.BRBusAddress4.trim().isEmpty())
                {
                    if((Address.length()+SysBranch.BRBusAddress4.length()) > ReceiptLen)
                    {
                        InStr.append(Utils.FullSizeString_END(Address.trim()," ",ReceiptLen)).append("\n");
                        Address = "";
                    }

                    if(Address.trim().isEmpty()) Address += SysBranch.BRBusAddress4.trim();
                    else Address += ", "+SysBranch.BRBusAddress4.trim();
                }

                // Prints what is still pending after the four address parts; without this step the
                // last part would be lost.
                if ( !Address.trim().isEmpty() ) { InStr.append( Utils.FullSizeString_END( Address.trim(), " ", ReceiptLen ) ).append( "\n" ); }
                // Contact lines are padded to full width one by one and are never joined or
                // wrapped, so a very long value is passed to FullSizeString_END whole.
                if(!SysBranch.BRTel.trim().isEmpty()) { InStr.append(Utils.FullSizeString_END("Phone : "+SysBranch.BRTel.trim()," ",ReceiptLen)).append("\n"); }
                if(!SysBranch.BRFax.trim().isEmpty()) { InStr.append(Utils.FullSizeString_END("Fax : "+SysBranch.BRFax.trim()," ",ReceiptLen)).append("\n"); }
                if(!SysBranch.BREmail.trim().isEmpty()) { InStr.append(Utils.FullSizeString_END("Email : "+SysBranch.BREmail.trim()," ",ReceiptLen)).append("\n"); }
                if(!SysBranch.BRRegNo.trim().isEmpty()) { InStr.append(Utils.FullSizeString_END("Reg No : "+SysBranch.BRRegNo.trim()," ",ReceiptLen)).append("\n"); }
                if(!SysBranch.BRVATNo.trim().isEmpty()) { InStr.append(Utils.FullSizeString_END("VAT No : "+SysBranch.BRVATNo.trim()," ",ReceiptLen)).append("\n"); }

                InStr.append( PrinterCommands.V_ALIGN(0) );
            }

            // The reset and the rule line sit outside the null check, so even a null branch gives
            // a rule line; this keeps the slip layout the same for callers.
            InStr.append(new String(PrinterCommands.RESET()));

            InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );

        }
        catch ( Exception e )
        {
            e.fillInStackTrace();
        }

        return InStr;
    }

    /**
     * Prints card-payment details, one bold value per non-empty field, between two resets. Card
     * numbers are masked and the CVC is never printed. A null Payment throws on the first field,
     * so only the opening reset is returned.
     */
    public static StringBuilder MyPaymentInfo(TempPayments Payment)
    {
        StringBuilder InStr = new StringBuilder();

        try
        {
            InStr.append( new String( RESET() ) );

            // Each line has the same pattern: label, bold on, trimmed value, bold off, one line
            // feed. Emptiness is checked before trimming, so a blank-but-spaced field still prints
            // its label.
            if(!Payment.CCMerchantID.isEmpty()) { InStr.append("Merchant ID : ").append(new String(boldOn())).append(Payment.CCMerchantID.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }
            if(!Payment.CCTerminalID.isEmpty()) { InStr.append("Terminal ID : ").append(new String(boldOn())).append(Payment.CCTerminalID.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }
            // The card number goes through maskCardNo, so only its last four characters reach the
            // paper.
            if(!Payment.CARDNO.isEmpty()) { InStr.append("Card No: ").append(new String(boldOn())).append(maskCardNo(Payment.CARDNO)).append(new String(boldOff())).append(new String(nextLine(1))); }
            if(!Payment.CARDNAME.isEmpty()) { InStr.append("Card Name : ").append(new String(boldOn())).append(Payment.CARDNAME.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }
            // Only the presence of a CVC is shown; the value itself is replaced by "***".
            if(!Payment.CARDCVC.isEmpty()) { InStr.append("CVC : ").append(new String(boldOn())).append("***").append(new String(boldOff())).append(new String(nextLine(1))); }

            if(!Payment.CCSessionID.isEmpty()) { InStr.append("Session ID : ").append(new String(boldOn())).append(Payment.CCSessionID.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }
            if(!Payment.CCAcceptorID.isEmpty()) { InStr.append("Acceptor ID : ").append(new String(boldOn())).append(Payment.CCAcceptorID.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }
            if(!Payment.CCRRN.isEmpty()) { InStr.append("RRN : ").append(new String(boldOn())).append(Payment.CCRRN.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }
            if(!Payment.CCUUID.isEmpty()) { InStr.append("UUID : ").append(new String(boldOn())).append(Payment.CCUUID.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }
            // The entry-mode code is matched without regard to case, so "m" and "M" both print the
            // manual-entry text.
            if(!Payment.CCPOSEntry.isEmpty())
            {
                InStr.append("POS Entry : ").append(new String(boldOn()));

                switch (Payment.CCPOSEntry.toUpperCase()) {
                    case "M":
                        InStr.append("(M) manual entry");
                        break;
                    case "S":
                        InStr.append("(S) magnetic stripe swipe ");
                        break;
                    case "C":
                        InStr.append("(C) chip tap");
                        break;
                    case "I":
                        InStr.append("(I) chip insert");
                        break;
                    default:
                        // An unknown code is printed as given, with its original case and no trim.
                        InStr.append(Payment.CCPOSEntry);
                }

                InStr.append(new String(boldOff())).append(new String(nextLine(1)));
            }
            if(!Payment.CCEMVAppLabel.isEmpty()) { InStr.append("App Label : ").append(new String(boldOn())).append(Payment.CCEMVAppLabel.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }
            if(!Payment.CCEMVAID.isEmpty()) { InStr.append("AID : ").append(new String(boldOn())).append(Payment.CCEMVAID.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }
            if(!Payment.CCEMVTVR.isEmpty()) { InStr.append("TVR : ").append(new String(boldOn())).append(Payment.CCEMVTVR.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }
            if(!Payment.CCEMVTSI.isEmpty()) { InStr.append("TSI : ").append(new String(boldOn())).append(Payment.CCEMVTSI.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }
            if(!Payment.CCEMVTC.isEmpty()) { InStr.append("TC : ").append(new String(boldOn())).append(Payment.CCEMVTC.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }

            if(!Payment.CCAuthID.isEmpty()) { InStr.append("Auth ID : ").append(new String(boldOn())).append(Payment.CCAuthID.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }
            if(!Payment.CCPinStatement.isEmpty()) { InStr.append("Pin Statement : ").append(new String(boldOn())).append(Payment.CCPinStatement.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }
            // The merchant reference field is printed under the "UTI" label.
            if(!Payment.CCMerchantRef.isEmpty()) { InStr.append("UTI : ").append(new String(boldOn())).append(Payment.CCMerchantRef.trim()).append(new String(boldOff())).append(new String(nextLine(1))); }

            InStr.append( new String( RESET() ) );

        }
        catch ( Exception e )
        {
            e.fillInStackTrace();
        }

        return InStr;
    }

    /**
     * Replaces all but the last four characters of the trimmed card number with '*'. For example,
     * "1234567890123456" gives "************3456".
     */
    private static String maskCardNo(String cardNo)
    {
        String s = cardNo.trim();
        // A value of four characters or fewer keeps all of them, so "123" is returned unmasked and
        // an empty string gives "".
        int keep = Math.min(4, s.length());
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length() - keep; i++) { b.append('*'); }
        return b.append(s.substring(s.length() - keep)).toString();
    }

    /**
     * Prints a debtor's balance block: optionally each ageing bucket, then the total, then "OPEN
     * TO BUY", each followed by a rule. Both debMaster and debBalance must be non-null; otherwise
     * only an empty builder comes back.
     */
    public static StringBuilder MyDEBBalanceInfo(DEBMaster debMaster,DEBBalance debBalance,boolean AllBalances)
    {
        StringBuilder InStr = new StringBuilder();

        try
        {

            // Width and rule character are read before the null check, so a settings failure ends
            // the block even for null inputs.
            int ReceiptLen =Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,41));
            String COL_CHar = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,42);

            if(debMaster != null && debBalance != null)
            {

                // A leading newline and a reset separate the balance heading from whatever the
                // caller appended before it.
                InStr.append("\n");
                InStr.append(new String(PrinterCommands.RESET()));
                InStr.append(PrinterCommands.MASTER_SELECT(8));

                InStr.append(new String(PrinterCommands.V_ALIGN(1)));
                InStr.append("B A L A N C E").append("\n");
                InStr.append(new String(PrinterCommands.RESET()));
                InStr.append( "\n" );
                InStr.append(new String(PrinterCommands.V_ALIGN(0)));

                // When AllBalances is false only the total and the open-to-buy lines are printed;
                // the per-bucket lines are skipped.
                if ( AllBalances )
                {
                    InStr.append("Current : ").append(new String(boldOn())).append(formatDecimal(debBalance.DCurr).trim()).append(new String(boldOff())).append(new String(nextLine(1)));
                    InStr.append("30 Days : ").append(new String(boldOn())).append(formatDecimal(debBalance.D030).trim()).append(new String(boldOff())).append(new String(nextLine(1)));
                    InStr.append("60 Days : ").append(new String(boldOn())).append(formatDecimal(debBalance.D060).trim()).append(new String(boldOff())).append(new String(nextLine(1)));
                    InStr.append("90 Days : ").append(new String(boldOn())).append(formatDecimal(debBalance.D090).trim()).append(new String(boldOff())).append(new String(nextLine(1)));

                    InStr.append("120 Days : ").append(new String(boldOn())).append(formatDecimal(debBalance.D120).trim()).append(new String(boldOff())).append(new String(nextLine(1)));
                    InStr.append("150 Days : ").append(new String(boldOn())).append(formatDecimal(debBalance.D150).trim()).append(new String(boldOff())).append(new String(nextLine(1)));
                    InStr.append("180 Days : ").append(new String(boldOn())).append(formatDecimal(debBalance.D180).trim()).append(new String(boldOff())).append(new String(nextLine(1)));

                    InStr.append("Over 180 Days : ").append(new String(boldOn())).append(formatDecimal(debBalance.DOver).trim()).append(new String(boldOff())).append(new String(nextLine(1)));

                    // A blank line separates the bucket list from the total.
                    InStr.append(new String(nextLine(1)));
                }

                // Total is the sum of all eight buckets, current through over 180 days. For
                // example, 100 + 50 + 0 + 0 + 0 + 0 + 0 + 25 = 175.
                double Total = ( debBalance.DCurr + debBalance.D030 + debBalance.D060 + debBalance.D090 + debBalance.D120 + debBalance.D150 + debBalance.D180 + debBalance.DOver  );

                // Open-to-buy is the credit limit minus the total, floored at zero. A limit of
                // 5000 with total 1200 gives 3800; a limit of 5000 with total 5200 gives -200,
                // which is printed as 0.
                double OpenToBuy = ( debMaster.CreditLimit - Total );
                OpenToBuy = ( OpenToBuy < 0 ) ? 0 : OpenToBuy;

                InStr.append("Total Balance : ").append(new String(boldOn())).append(formatDecimal(Total).trim()).append(new String(boldOff())).append(new String(nextLine(1)));

                InStr.append(new String(PrinterCommands.V_ALIGN(1)));
                InStr.append(Utils.CharReplicate(COL_CHar,ReceiptLen)).append("\n");
                InStr.append(new String(PrinterCommands.V_ALIGN(0)));

                InStr.append("OPEN TO BUY : ").append(new String(boldOn())).append(formatDecimal(OpenToBuy).trim()).append(new String(boldOff())).append(new String(nextLine(1)));

                InStr.append(new String(PrinterCommands.V_ALIGN(1)));
                InStr.append(Utils.CharReplicate(COL_CHar,ReceiptLen)).append("\n");
                InStr.append(new String(PrinterCommands.V_ALIGN(0)));

                InStr.append(new String(PrinterCommands.RESET()));
            }

        }
        catch ( Exception e )
        {
            e.fillInStackTrace();
        }


        return InStr;
    }

    /**
     * Builds a complete slip around a QR code: heading, optional branch and company block,
     * optional footer text, the QR code, a paper feed and a cut. An empty QR_Data returns an empty
     * builder, so the caller prints nothing.
     */
    public static StringBuilder QR_CODE_Slip(SysBranch SysBranch,SysCompany SysCompany,String QR_Data,String SlipTitle,String Footer)
    {
        StringBuilder InStr = new StringBuilder();

        try
        {
            // A null QR_Data throws here and the catch returns the empty builder.
            if( !QR_Data.isEmpty())
            {
                String COL_CHar = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,42);
                // An empty rule-character setting falls back to "*", so the rule lines are never
                // blank.
                if(COL_CHar.isEmpty()) COL_CHar = "*";
                int ReceiptLen = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,41));

                InStr.append(new String(PrinterCommands.RESET()));

                // The title is printed with MASTER_SELECT(16) and BACKGROUND_MODE(1), both turned
                // off again before the branch block.
                InStr.append(PrinterCommands.MASTER_SELECT(16));
                InStr.append(PrinterCommands.BACKGROUND_MODE(1));
                InStr.append(PrinterCommands.V_ALIGN(1));

                InStr.append(Utils.FullSizeString_CENTER(SlipTitle," ",ReceiptLen)).append("\n");
                InStr.append(PrinterCommands.V_ALIGN(0));
                InStr.append(PrinterCommands.BACKGROUND_MODE(0));
                InStr.append(PrinterCommands.RESET());

                // In this slip each address part goes on its own line ("\n" joins them), and no
                // part is trimmed.
                if(SysBranch != null)
                {
                    InStr.append(PrinterCommands.V_ALIGN(1));

                    if(!SysBranch.BRName.isEmpty()) { InStr.append(SysBranch.BRName).append("\n"); }

                    String Address = "";
                    if(!SysBranch.BRBusAddress1.isEmpty())
                    {
                        Address += SysBranch.BRBusAddress1;
                    }

                    if(!SysBranch.BRBusAddress2.isEmpty())
                    {
                        if(Address.isEmpty()) Address += SysBranch.BRBusAddress2;
                        else Address += "\n"+SysBranch.BRBusAddress2;
                    }

                    if(!SysBranch.BRBusAddress3.isEmpty())
                    {
                        if(Address.isEmpty()) Address += SysBranch.BRBusAddress3;
                        else Address += "\n"+SysBranch.BRBusAddress3;
                    }

                    if(!SysBranch.BRBusAddress4.isEmpty())
                    {
                        if(Address.isEmpty()) Address += SysBranch.BRBusAddress4;
                        else Address += "\n"+SysBranch.BRBusAddress4;
                    }

                    if(!Address.isEmpty()) { InStr.append("Address: ").append(Address).append("\n"); }

                    if(!SysBranch.BRTel.isEmpty()) { InStr.append("Phone: ").append(SysBranch.BRTel).append("\n"); }
                    if(!SysBranch.BRFax.isEmpty()) { InStr.append("Fax: ").append(SysBranch.BRFax).append("\n"); }
                    if(!SysBranch.BREmail.isEmpty()) { InStr.append("Email: ").append(SysBranch.BREmail).append("\n"); }

                    // The company is only read inside the branch block, so registration and VAT
                    // lines appear only when a branch is given. A null SysCompany with a non-null
                    // branch ends the slip here through the catch.
                    if(!SysCompany.COREGNO.isEmpty()) { InStr.append("Reg No: ").append(SysCompany.COREGNO).append("\n"); }
                    if(!SysCompany.COVATNO.isEmpty()) { InStr.append("VAT No: ").append(SysCompany.COVATNO).append("\n"); }

                    InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );
                    InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                }

                InStr.append(new String(nextLine(1)));

                // The footer is printed as-is before the QR code; an empty footer adds nothing.
                if(!Footer.isEmpty()) InStr.append( Footer ).append( "\n" );

                InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                // The QR code gets a blank line above and below it; 16 and 0 are passed straight
                // through to getPrintQRCode.
                InStr.append(new String(nextLine(1)))
                        .append( new String( getPrintQRCode( QR_Data, 16, 0 ) ) )
                        .append(new String(nextLine(1)));

                InStr.append( PrinterCommands.V_ALIGN( 0 ) );

                // Five line feeds push the printed content past the cutter before CUT_PAPER runs.
                InStr.append(new String(nextLine(5)));

                InStr.append(PrinterCommands.CUT_PAPER());
                InStr.append(PrinterCommands.RESET());

            }
        }
        catch ( Exception e)
        {
            e.fillInStackTrace();
        }
        return InStr;
    }

    /**
     * Builds a goods-received slip: GRV heading, branch and company block, GRV header fields, an
     * item section chosen by DetailsType, the GRV value, a GRV barcode, then feed and cut. A null
     * StockGRV gives an empty builder.
     */
    public static StringBuilder GRV_Slip( SysBranch SysBranch, SysCompany SysCompany, STKGRVHEAD StockGRV,List<STKGRVDETL> StockGRVDETL, String DetailsType )
    {
        StringBuilder InStr = new StringBuilder();

        try
        {
            if ( StockGRV != null )
            {
                String COL_CHar = Utils.Number_Map_String( GENESIS.SYSTEM_SETTINGS, 42 );
                if ( COL_CHar.isEmpty() ) { COL_CHar = "*"; }
                int ReceiptLen = Utils.String2Int( Utils.Number_Map_String( GENESIS.SYSTEM_SETTINGS, 41 ) );

                InStr.append( new String( PrinterCommands.RESET() ) );

                // The title is fixed as "GRV" and wrapped in "*** … ***" before centring, giving
                // "*** GRV ***".
                String SlipTitle = "GRV";

                InStr.append( PrinterCommands.MASTER_SELECT( 16 ) );
                InStr.append( PrinterCommands.BACKGROUND_MODE( 1 ) );
                InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                InStr.append( Utils.FullSizeString_CENTER( "*** " + SlipTitle + " ***", " ", ReceiptLen ) ).append( "\n" );
                InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                InStr.append( PrinterCommands.BACKGROUND_MODE( 0 ) );
                InStr.append( PrinterCommands.RESET() );

                // The branch block here prints address parts on separate lines without trimming,
                // and reads SysCompany only when a branch is given.
                if ( SysBranch != null )
                {
                    InStr.append( PrinterCommands.V_ALIGN( 1 ) );

                    if ( !SysBranch.BRName.isEmpty() ) { InStr.append( SysBranch.BRName ).append( "\n" ); }

                    String Address = "";
                    if ( !SysBranch.BRBusAddress1.isEmpty() )
                    {
                        Address += SysBranch.BRBusAddress1;
                    }

                    if ( !SysBranch.BRBusAddress2.isEmpty() )
                    {
                        if ( Address.isEmpty() ) { Address += SysBranch.BRBusAddress2; }
                        else { Address += "\n" + SysBranch.BRBusAddress2; }
                    }

                    if ( !SysBranch.BRBusAddress3.isEmpty() )
                    {
                        if ( Address.isEmpty() ) { Address += SysBranch.BRBusAddress3; }
                        else { Address += "\n" + SysBranch.BRBusAddress3; }
                    }

                    if ( !SysBranch.BRBusAddress4.isEmpty() )
                    {
                        if ( Address.isEmpty() ) { Address += SysBranch.BRBusAddress4; }
                        else { Address += "\n" + SysBranch.BRBusAddress4; }
                    }

                    if ( !Address.isEmpty() ) { InStr.append( "Address: " ).append( Address ).append( "\n" ); }

                    if ( !SysBranch.BRTel.isEmpty() ) { InStr.append( "Phone: " ).append( SysBranch.BRTel ).append( "\n" ); }
                    if ( !SysBranch.BRFax.isEmpty() ) { InStr.append( "Fax: " ).append( SysBranch.BRFax ).append( "\n" ); }
                    if ( !SysBranch.BREmail.isEmpty() ) { InStr.append( "Email: " ).append( SysBranch.BREmail ).append( "\n" ); }

                    if ( !SysCompany.COREGNO.isEmpty() ) { InStr.append( "Reg No: " ).append( SysCompany.COREGNO ).append( "\n" ); }
                    if ( !SysCompany.COVATNO.isEmpty() ) { InStr.append( "VAT No: " ).append( SysCompany.COVATNO ).append( "\n" ); }

                    InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );
                    InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                }

                // Header fields print only when non-empty; the date line has a trailing space
                // before bold is turned off.
                if ( !StockGRV.GRVNO.isEmpty() ) { InStr.append( "GRV No. :" ).append( new String( boldOn() ) ).append( StockGRV.GRVNO ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }
                if ( !StockGRV.GRVDATE.isEmpty() ) { InStr.append( "Date  :" ).append( new String( boldOn() ) ).append( StockGRV.GRVDATE ).append( " " ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }

                if ( !StockGRV.DocNo.isEmpty() ) { InStr.append( "Document No: " ).append( new String( boldOn() ) ).append( StockGRV.DocNo ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }
                if ( !StockGRV.DOCDATE.isEmpty() ) { InStr.append( "Document Date: " ).append( new String( boldOn() ) ).append( StockGRV.DOCDATE ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }
                if ( !StockGRV.DOCREFERENCE.isEmpty() ) { InStr.append( "Document Ref: " ).append( new String( boldOn() ) ).append( StockGRV.DOCREFERENCE ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }

                // The creditor line always prints the account; the name is added in brackets only
                // when present, for example "ACC01[Supplier Ltd]" against just "ACC01".
                if ( !StockGRV.Name.isEmpty() ) { InStr.append( "Creditor: " ).append( new String( boldOn() ) ).append( StockGRV.Account ).append( "[" ).append( StockGRV.Name ).append( "]" ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }
                else { InStr.append( "Creditor: " ).append( new String( boldOn() ) ).append( StockGRV.Account ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }

                // MASTER_SELECT(1) is set before the item section and is not reset until
                // MASTER_SELECT(8) before the value line.
                InStr.append( PrinterCommands.MASTER_SELECT( 1 ) );
                InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );
                InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                // DetailsType is trimmed and upper-cased. "3" prints each item with amounts, "2"
                // prints items without amounts, and any other value, including "", prints no item
                // section at all.
                switch ( DetailsType.trim().toUpperCase() )
                {
                    case "3":
                        InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                        InStr.append( "I T E M   D E T A I L S" ).append( "\n" );
                        InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                        // StockGRVDETL must not be null when DetailsType is "2" or "3"; a null
                        // list throws in the loop and the catch returns a slip cut off after the
                        // header.
                        for ( STKGRVDETL TxRecords : StockGRVDETL )
                        {
                            StringBuilder B = new StringBuilder();
                            String Desc = TxRecords.DESCRIPTION1;
                            String Code = TxRecords.STOCKCODE;

                            // A non-empty link code replaces the stock code on the "Item Code"
                            // line; the barcode is printed alongside either way.
                            if ( !TxRecords.LINKCODE.isEmpty() ) { Code = TxRecords.LINKCODE; }

                            B.append( Desc ).append( "\n" )
                                    .append( "Item Code: " ).append( Code ).append( " | " ).append( TxRecords.BARCODE )
                                    .append( "\n" );

                            InStr.append( B );

                            InStr.append( PrinterCommands.V_ALIGN( 2 ) );
                            // Amount line: rounded VAT rate, quantity, unit price, line total.
                            // Math.round rounds half up, so a TAXRATE of 14.5 prints "15%" and
                            // 15.0 prints "15%".
                            InStr.append( Math.round( TxRecords.TAXRATE ) ).append( "%  " ).append( Utils.formatWeight( TxRecords.RECVQTY ) ).append( " @ " ).append( formatDecimal( TxRecords.RECVPRICE ) ).append( "    " ).append( formatDecimal( TxRecords.RECVTOTAL ) ).append( "\n" );
                            InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                            // Item separators are a fixed 45 dashes, not ReceiptLen, so on
                            // narrower paper they may wrap.
                            InStr.append( Utils.CharReplicate( "-", 45 ) ).append( "\n" );
                            InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                        }

                        break;

                    case "2":
                        InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                        InStr.append( "I T E M   D E T A I L S" ).append( "\n" );
                        InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                        for ( STKGRVDETL TxRecords : StockGRVDETL )
                        {
                            StringBuilder B = new StringBuilder();
                            String Desc = TxRecords.DESCRIPTION1;
                            String Code = TxRecords.STOCKCODE;

                            if ( !TxRecords.LINKCODE.isEmpty() ) { Code = TxRecords.LINKCODE; }

                            B.append( Desc ).append( "\n" )
                                    .append( "Item Code: " ).append( Code ).append( " | " ).append( TxRecords.BARCODE )
                                    .append( "\n" );

                            InStr.append( B );

                            InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                            InStr.append( Utils.CharReplicate( "-", 45 ) ).append( "\n" );
                            InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                        }

                        break;

                    default:
                }
                // The value line is printed with MASTER_SELECT(8), and the amount is sized to 12
                // characters by FullSizeString so values line up across slips.
                InStr.append( PrinterCommands.MASTER_SELECT( 8 ) );

                InStr.append( PrinterCommands.V_ALIGN( 2 ) );
                InStr.append( " Value: " );
                InStr.append( Utils.FullSizeString( formatDecimal( StockGRV.GRVTOTALINCL ), " ", 12 ) ).append( "\n" );
                InStr.append( new String( nextLine( 1 ) ) );

                InStr.append( PrinterCommands.V_ALIGN( 0 ) );

                InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                // The barcode is only printed when there is a GRV number. Its payload is "61"
                // followed by the number sized to 10 characters with "0" fill, which gives 12
                // characters in all.
                if ( !StockGRV.GRVNO.isEmpty() )
                {
                    String PrintStr = "61" + Utils.FullSizeString( StockGRV.GRVNO, "0", 10 );

                    InStr.append( new String( getPrintBarCode( PrintStr, 4, 80, 3, 2 ) ) );
                    InStr.append( "\n" );
                }

                InStr.append( PrinterCommands.V_ALIGN( 0 ) );

                // Feed, reset and carriage return come before the ESC "P" sequence and the cut, so
                // the last printed line clears the cutter; a final reset leaves the printer clean
                // for the next job.
                InStr.append( new String( nextLine( 5 ) ) );
                InStr.append( PrinterCommands.RESET() );

                InStr.append( PrinterCommands.CARRIAGE_RETURN() );
                InStr.append( PrinterCommands.chr( 27 ) ).append( "P" ).append( PrinterCommands.chr( 1 ) );
                InStr.append( PrinterCommands.CUT_PAPER() );
                InStr.append( PrinterCommands.RESET() );

            }

        }
        catch ( Exception e )
        {
            e.fillInStackTrace();
        }

        return InStr;
    }

    /**
     * Builds a stock-document slip: a title chosen from the transaction type, branch info from
     * MyBranchInfo, header fields, an optional item section, the total value, a document barcode,
     * then feed and cut. A null header gives an empty builder.
     */
    public static StringBuilder STKDOC_Slip(SysBranch SysBranch, STKDocHdr STKDocHdr, List<STKDocDet> STKDocDet, String DetailsType)
    {
        StringBuilder InStr = new StringBuilder();

        try
        {
            if(STKDocHdr != null)
            {
                String COL_CHar = Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,42);
                if(COL_CHar.isEmpty()) COL_CHar = "*";
                int ReceiptLen = Utils.String2Int(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS,41));

                String SlipTitle = "STOCK DOCUMENT";

                // Transaction types are matched without regard to case. "STKADJ" gives "STOCK
                // ADJUSTMENT"; "STKIBI" and "STKIBO" both give "IBT"; "STKWHT" gives "WAREHOUSE
                // TRANSFER"; anything else keeps "STOCK DOCUMENT".
                if(STKDocHdr.TxTp.equalsIgnoreCase("STKADJ")) { SlipTitle = "STOCK ADJUSTMENT"; }
                else if(STKDocHdr.TxTp.equalsIgnoreCase("STKIBI") || STKDocHdr.TxTp.equalsIgnoreCase("STKIBO")) { SlipTitle = "IBT"; }
                else if(STKDocHdr.TxTp.equalsIgnoreCase("STKWHT")){ SlipTitle = "WAREHOUSE TRANSFER"; }

                // Unlike the GRV and park slips, this one reuses MySlipTitle and MyBranchInfo, so
                // the header's Details text becomes the bold sub-title and an empty Details leaves
                // it out.
                InStr.append(PrintUtil.MySlipTitle("*** "+SlipTitle+" ***",STKDocHdr.Details));

                if(SysBranch != null)
                {
                    InStr.append(MyBranchInfo(SysBranch));
                }

                // DocNo is numeric here, so the number line is printed only for values above zero.
                if(STKDocHdr.DocNo > 0) { InStr.append("No. :").append(new String(boldOn())).append(STKDocHdr.DocNo).append(new String(boldOff())).append(new String(nextLine(1))); }
                if(!STKDocHdr.TranDate.isEmpty()) { InStr.append("Date  :").append(new String(boldOn())).append(STKDocHdr.TranDate).append(" ").append(new String(boldOff())).append(new String(nextLine(1))); }

                if(!STKDocHdr.Reference.isEmpty()) { InStr.append("Document Ref: ").append(new String(boldOn())).append(STKDocHdr.Reference).append(new String(boldOff())).append(new String(nextLine(1))); }

                // The adjustment reason line appears only when AdjReason is non-empty, so types
                // other than adjustments normally skip it.
                if(!STKDocHdr.AdjReason.isEmpty()) { InStr.append("Adj. Reason: ").append(new String(boldOn())).append(STKDocHdr.AdjReason).append(new String(boldOff())).append(new String(nextLine(1))); }

                InStr.append(PrinterCommands.MASTER_SELECT(1));
                InStr.append(PrinterCommands.V_ALIGN(1));
                InStr.append(Utils.CharReplicate(COL_CHar,ReceiptLen)).append("\n");
                InStr.append(PrinterCommands.V_ALIGN(0));
                // Same DetailsType rules as the GRV slip: "3" with amounts, "2" without, anything
                // else with no items; a null list throws only when items are asked for.
                switch ( DetailsType.trim().toUpperCase() )
                {
                    case "3":
                        InStr.append(PrinterCommands.V_ALIGN(1));
                        InStr.append("I T E M   D E T A I L S").append("\n");
                        InStr.append(PrinterCommands.V_ALIGN(0));
                        for ( STKDocDet TxRecords : STKDocDet )
                        {
                            StringBuilder B = new StringBuilder();
                            String Desc = TxRecords.Description1;
                            String Code = TxRecords.StockCode;

                            if ( !TxRecords.LinkCode.isEmpty() ) { Code = TxRecords.LinkCode; }

                            B.append( Desc ).append( "\n" )
                                    .append( "Item Code: " ).append( Code ).append( " | " ).append( TxRecords.BarCode )
                                    .append( "\n" );

                            InStr.append( B );

                            InStr.append( PrinterCommands.V_ALIGN( 2 ) );
                            // Uses Quantity, Price and TotalIncl of each detail line; VATRate is
                            // rounded half up before the "%".
                            InStr.append( Math.round( TxRecords.VATRate ) ).append( "%  " ).append( Utils.formatWeight( TxRecords.Quantity ) ).append( " @ " ).append( formatDecimal( TxRecords.Price ) ).append( "    " ).append( formatDecimal( TxRecords.TotalIncl ) ).append( "\n" );
                            InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                            InStr.append( Utils.CharReplicate( "-", 45 ) ).append( "\n" );
                            InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                        }

                        break;

                    case "2":
                        InStr.append(PrinterCommands.V_ALIGN(1));
                        InStr.append("I T E M   D E T A I L S").append("\n");
                        InStr.append(PrinterCommands.V_ALIGN(0));
                        for ( STKDocDet TxRecords : STKDocDet )
                        {
                            StringBuilder B = new StringBuilder();
                            String Desc = TxRecords.Description1;
                            String Code = TxRecords.StockCode;

                            if ( !TxRecords.LinkCode.isEmpty() ) { Code = TxRecords.LinkCode; }

                            B.append( Desc ).append( "\n" )
                                    .append( "Item Code: " ).append( Code ).append( " | " ).append( TxRecords.BarCode )
                                    .append( "\n" );

                            InStr.append( B );

                            InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                            InStr.append( Utils.CharReplicate( "-", 45 ) ).append( "\n" );
                            InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                        }

                        break;

                    default:
                }
                InStr.append(PrinterCommands.MASTER_SELECT(8));
                InStr.append(PrinterCommands.V_ALIGN(2));
                InStr.append(" Value: ");
                // The value shown is the header's TotalIncl, not a sum of the printed lines.
                InStr.append(Utils.FullSizeString(formatDecimal(STKDocHdr.TotalIncl)," ",12)).append("\n");
                InStr.append(new String(nextLine(1)));

                InStr.append(PrinterCommands.V_ALIGN(0));

                InStr.append(PrinterCommands.V_ALIGN(1));
                // This barcode is printed even when DocNo is 0 or less, in which case the payload
                // is "61" followed by "0" sized to 10 characters.
                String PrintStr = "61"+Utils.FullSizeString(String.valueOf(STKDocHdr.DocNo),"0",10);

                InStr.append(new String(getPrintBarCode(PrintStr,4,80,3,2)));
                InStr.append("\n");

                InStr.append(PrinterCommands.V_ALIGN(0));
                InStr.append(new String(nextLine(5)));
                InStr.append(PrinterCommands.RESET());

                InStr.append(PrinterCommands.CARRIAGE_RETURN());
                InStr.append(PrinterCommands.chr(27)).append("P").append(PrinterCommands.chr(1));
                InStr.append(PrinterCommands.CUT_PAPER());
                InStr.append(PrinterCommands.RESET());

            }
        }
        catch ( Exception e)
        {
            e.fillInStackTrace();
        }
        return InStr;
    }

    /**
     * Builds a parked-sale slip: "*** PARK SALE ***" heading, branch and company block, park
     * number, date and time, till, rep, customer, details, an optional item section, the park
     * value, a barcode, then feed and cut. A null DOCHEADER gives an empty builder.
     */
    public static StringBuilder Park_Slip( SysBranch SysBranch, SysCompany SysCompany, POSTillMaster POSTillMaster, SysSalesRep CustList, DOCHeader DOCHEADER, List<DOCDetails> DOCDETAILS, String DetailsType )
    {
        StringBuilder InStr = new StringBuilder();

        try
        {
            if ( DOCHEADER != null )
            {

                String COL_CHar = Utils.Number_Map_String( GENESIS.SYSTEM_SETTINGS, 42 );
                if ( COL_CHar.isEmpty() ) { COL_CHar = "*"; }
                int ReceiptLen = Utils.String2Int( Utils.Number_Map_String( GENESIS.SYSTEM_SETTINGS, 41 ) );

                InStr.append( new String( PrinterCommands.RESET() ) );

                String SlipTitle = "PARK SALE";
                InStr.append( PrinterCommands.MASTER_SELECT( 16 ) );
                InStr.append( PrinterCommands.BACKGROUND_MODE( 1 ) );
                InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                InStr.append( Utils.FullSizeString_CENTER( "*** " + SlipTitle + " ***", " ", ReceiptLen ) ).append( "\n" );
                InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                InStr.append( PrinterCommands.BACKGROUND_MODE( 0 ) );
                InStr.append( PrinterCommands.RESET() );

                // The branch block prints address parts on separate lines and reads SysCompany
                // only when a branch is present.
                if ( SysBranch != null )
                {
                    InStr.append( PrinterCommands.V_ALIGN( 1 ) );

                    if ( !SysBranch.BRName.isEmpty() ) { InStr.append( SysBranch.BRName ).append( "\n" ); }

                    String Address = "";
                    if ( !SysBranch.BRBusAddress1.isEmpty() )
                    {
                        Address += SysBranch.BRBusAddress1;
                    }

                    if ( !SysBranch.BRBusAddress2.isEmpty() )
                    {
                        if ( Address.isEmpty() ) { Address += SysBranch.BRBusAddress2; }
                        else { Address += "\n" + SysBranch.BRBusAddress2; }
                    }

                    if ( !SysBranch.BRBusAddress3.isEmpty() )
                    {
                        if ( Address.isEmpty() ) { Address += SysBranch.BRBusAddress3; }
                        else { Address += "\n" + SysBranch.BRBusAddress3; }
                    }

                    if ( !SysBranch.BRBusAddress4.isEmpty() )
                    {
                        if ( Address.isEmpty() ) { Address += SysBranch.BRBusAddress4; }
                        else { Address += "\n" + SysBranch.BRBusAddress4; }
                    }

                    if ( !Address.isEmpty() ) { InStr.append( "Address: " ).append( Address ).append( "\n" ); }

                    if ( !SysBranch.BRTel.isEmpty() ) { InStr.append( "Phone: " ).append( SysBranch.BRTel ).append( "\n" ); }
                    if ( !SysBranch.BRFax.isEmpty() ) { InStr.append( "Fax: " ).append( SysBranch.BRFax ).append( "\n" ); }
                    if ( !SysBranch.BREmail.isEmpty() ) { InStr.append( "Email: " ).append( SysBranch.BREmail ).append( "\n" ); }

                    if ( !SysCompany.COREGNO.isEmpty() ) { InStr.append( "Reg No: " ).append( SysCompany.COREGNO ).append( "\n" ); }
                    if ( !SysCompany.COVATNO.isEmpty() ) { InStr.append( "VAT No: " ).append( SysCompany.COVATNO ).append( "\n" ); }

                    InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );
                    InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                }

                if ( DOCHEADER != null )
                {
                    if ( !DOCHEADER.DocNo.isEmpty() ) { InStr.append( "Park No. :" ).append( new String( boldOn() ) ).append( DOCHEADER.DocNo ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }
                    if ( !DOCHEADER.TranDate.isEmpty() ) { InStr.append( "Park Date  :" ).append( new String( boldOn() ) ).append( DOCHEADER.TranDate ).append( " " ).append( DOCHEADER.TranTime ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }

                    // POSTillMaster is only read when the header has a till number; a null till
                    // master with a till number ends the slip here through the catch.
                    if ( !DOCHEADER.TillNo.isEmpty() ) { InStr.append( "Till: " ).append( new String( boldOn() ) ).append( DOCHEADER.TillNo ).append( "/" ).append( POSTillMaster.NAME ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }
                    // CustList is read on every call, so it must be non-null. The rep name is
                    // shown in brackets after the rep code whenever the code is non-empty.
                    if ( !CustList.RepCode.isEmpty() ) { InStr.append( "Rep: " ).append( new String( boldOn() ) ).append( CustList.RepCode ).append( "[" ).append( CustList.RepName ).append( "]" ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }
                    // The customer line is printed only when the header has a name; the account
                    // alone is never printed, unlike the creditor line on the GRV slip.
                    if ( !DOCHEADER.Name.isEmpty() ) { InStr.append( "Customer: " ).append( new String( boldOn() ) ).append( DOCHEADER.Account ).append( "[" ).append( DOCHEADER.Name ).append( "]" ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }

                    if ( !DOCHEADER.Details.isEmpty() ) { InStr.append( "Details: " ).append( new String( boldOn() ) ).append( DOCHEADER.Details ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }
                }

                InStr.append( PrinterCommands.MASTER_SELECT( 1 ) );
                InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );
                InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                // DetailsType follows the same rules as the other slips; DOCDETAILS is only
                // iterated for "2" and "3".
                switch ( DetailsType.trim().toUpperCase() )
                {
                    case "3":
                        InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                        InStr.append( "I T E M   D E T A I L S" ).append( "\n" );
                        InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                        for ( DOCDetails TxRecords : DOCDETAILS )
                        {
                            StringBuilder B = new StringBuilder();
                            String Desc = TxRecords.Description1;
                            String Code = TxRecords.StockCode;

                            if ( !TxRecords.LinkCode.isEmpty() ) { Code = TxRecords.LinkCode; }

                            B.append( Desc ).append( "\n" )
                                    .append( "Item Code: " ).append( Code ).append( " | " ).append( TxRecords.BarCode )
                                    .append( "\n" );

                            InStr.append( B );

                            InStr.append( PrinterCommands.V_ALIGN( 2 ) );
                            // The amount column uses each line's LineTotal, rounded VAT rate,
                            // Quantity and Price.
                            InStr.append( Math.round( TxRecords.VATRate ) ).append( "%  " ).append( Utils.formatWeight( TxRecords.Quantity ) ).append( " @ " ).append( formatDecimal( TxRecords.Price ) ).append( "    " ).append( formatDecimal( TxRecords.LineTotal ) ).append( "\n" );
                            InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                            InStr.append( Utils.CharReplicate( "-", 45 ) ).append( "\n" );
                            InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                        }

                        break;

                    case "2":
                        InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                        InStr.append( "I T E M   D E T A I L S" ).append( "\n" );
                        InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                        for ( DOCDetails TxRecords : DOCDETAILS )
                        {
                            StringBuilder B = new StringBuilder();
                            String Desc = TxRecords.Description1;
                            String Code = TxRecords.StockCode;

                            if ( !TxRecords.LinkCode.isEmpty() ) { Code = TxRecords.LinkCode; }

                            B.append( Desc ).append( "\n" )
                                    .append( "Item Code: " ).append( Code ).append( " | " ).append( TxRecords.BarCode )
                                    .append( "\n" );

                            InStr.append( B );

                            InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                            InStr.append( Utils.CharReplicate( "-", 45 ) ).append( "\n" );
                            InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                        }

                        break;

                    default:
                }
                InStr.append( PrinterCommands.MASTER_SELECT( 8 ) );
                InStr.append( PrinterCommands.V_ALIGN( 2 ) );
                // The "Park Value" shown is DOCHEADER.TotalIncl, sized to 12 characters.
                InStr.append( "Park Value: " );
                InStr.append( Utils.FullSizeString( formatDecimal( DOCHEADER.TotalIncl ), " ", 12 ) ).append( "\n" );
                InStr.append( new String( nextLine( 1 ) ) );

                InStr.append( PrinterCommands.V_ALIGN( 0 ) );

                InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                // The barcode is skipped for an empty DocNo; otherwise the payload is "61" plus
                // the park number sized to 10 characters with "0".
                if ( !DOCHEADER.DocNo.isEmpty() )
                {

                    String PrintStr = "61" + Utils.FullSizeString( DOCHEADER.DocNo, "0", 10 );
                    InStr.append( new String( getPrintBarCode( PrintStr, 4, 80, 3, 2 ) ) );
                    InStr.append( "\n" );
                }

                InStr.append( PrinterCommands.V_ALIGN( 0 ) );

                InStr.append( new String( nextLine( 5 ) ) );
                InStr.append( PrinterCommands.RESET() );

                InStr.append( PrinterCommands.CARRIAGE_RETURN() );
                InStr.append( PrinterCommands.chr( 27 ) ).append( "P" ).append( PrinterCommands.chr( 1 ) );
                InStr.append( PrinterCommands.CUT_PAPER() );
                InStr.append( PrinterCommands.RESET() );

            }
        }
        catch ( Exception e )
        {
            e.fillInStackTrace();
        }
        return InStr;
    }

    /**
     * Builds a sale, refund or debtor-payment slip from a document header and its lines. Title,
     * totals layout, tender lines, balance block, item totals and signature line are each chosen
     * from TXTP and IsDuplicate. The finally block always appends the cut, and opens the drawer
     * for cash types, so even a failed build gives a slip that cuts.
     */
    public static StringBuilder Sale_Slip(hubDB db, String IsDuplicate, DOCHeader DOCHEADER, List<DOCDetails> DOCDETAILS, POSTillMaster POSTillMaster, SysBranch SysBranch, SysCompany SysCompany, DEBMaster DEBCUSTOMER,DEBBalance DEBBALANCE, String PrinterBrand )
    {
        StringBuilder InStr = new StringBuilder();

        try
        {
            // A null DOCHEADER throws at the TXTP check below; the finally block then still adds
            // the reset and cut sequences, so the output is only those commands.
            int ReceiptLen = Utils.String2Int( Utils.Number_Map_String( GENESIS.SYSTEM_SETTINGS, 41 ) );
            String COL_CHar = Utils.Number_Map_String( GENESIS.SYSTEM_SETTINGS, 42 );
            String SlipTitle = "";
            // "POSCSH", "POSASL", "DEBPMX" and "DEBPMT" print "TAX INVOICE"; "DEBPMR", "POSCSR"
            // and "POSART" print "*TAX CREDIT-NOTE*"; any other type leaves the title line blank.
            if ( DOCHEADER.TXTP.equalsIgnoreCase( "POSCSH" ) || DOCHEADER.TXTP.equalsIgnoreCase( "POSASL" ) || DOCHEADER.TXTP.equalsIgnoreCase("DEBPMX") || DOCHEADER.TXTP.equalsIgnoreCase("DEBPMT"))
            {
                SlipTitle = "TAX INVOICE";
            }
            if ( DOCHEADER.TXTP.equalsIgnoreCase( "DEBPMR" ) || DOCHEADER.TXTP.equalsIgnoreCase( "POSCSR" ) || DOCHEADER.TXTP.equalsIgnoreCase( "POSART" ) )
            {
                SlipTitle = "*TAX CREDIT-NOTE*";
            }

            // A duplicate replaces whichever title was chosen with " RE-PRINT", so a re-printed
            // credit note no longer shows the credit-note title.
            if(IsDuplicate.equalsIgnoreCase("Y"))
            {
                SlipTitle = " RE-PRINT";
            }

            InStr.append(new String(PrinterCommands.RESET()));

            InStr.append(PrinterCommands.MASTER_SELECT(16));
            InStr.append(PrinterCommands.BACKGROUND_MODE(1));
            InStr.append(PrinterCommands.V_ALIGN(1));
            InStr.append(Utils.FullSizeString_CENTER(SlipTitle," ",ReceiptLen)).append("\n");
            InStr.append(PrinterCommands.V_ALIGN(0));

            // Non-empty Details are printed as a second heading line with MASTER_SELECT(8), after
            // the title's background mode is switched off.
            if(!DOCHEADER.Details.isEmpty())
            {
                InStr.append(PrinterCommands.BACKGROUND_MODE(0));
                InStr.append(PrinterCommands.RESET());
                InStr.append(PrinterCommands.MASTER_SELECT(8));
                InStr.append(PrinterCommands.V_ALIGN(1));
                InStr.append(Utils.FullSizeString_CENTER(DOCHEADER.Details," ",ReceiptLen));
                InStr.append(PrinterCommands.RESET());
                InStr.append("\n");
                InStr.append(PrinterCommands.V_ALIGN(0));
            }

            InStr.append(new String(RESET()));

            // Branch name and address parts are joined with ", " into one "Address :" line, with
            // no wrapping to the receipt width.
            if ( SysBranch != null )
            {
                InStr.append( PrinterCommands.V_ALIGN( 1 ) );

                String Address = "";
                if ( !SysBranch.BRName.trim().isEmpty() ) { Address += SysBranch.BRName; }
                if ( !SysBranch.BRBusAddress1.trim().isEmpty() )
                {
                    if ( Address.trim().isEmpty() ) { Address += SysBranch.BRBusAddress1.trim(); }
                    else { Address += ", " + SysBranch.BRBusAddress1.trim(); }
                }

                if ( !SysBranch.BRBusAddress2.trim().isEmpty() )
                {
                    if ( Address.trim().isEmpty() ) { Address += SysBranch.BRBusAddress2.trim(); }
                    else { Address += ", " + SysBranch.BRBusAddress2.trim(); }
                }

                if ( !SysBranch.BRBusAddress3.trim().isEmpty() )
                {
                    if ( Address.trim().isEmpty() ) { Address += SysBranch.BRBusAddress3.trim(); }
                    else { Address += ", " + SysBranch.BRBusAddress3.trim(); }
                }

                if ( !SysBranch.BRBusAddress4.trim().isEmpty() )
                {
                    if ( Address.trim().isEmpty() ) { Address += SysBranch.BRBusAddress4.trim(); }
                    else { Address += ", " + SysBranch.BRBusAddress4.trim(); }
                }

                if ( !Address.trim().isEmpty() ) { InStr.append( "Address : " ).append( Address.trim() ).append( "\n" ); }

                if ( !SysBranch.BRTel.trim().isEmpty() ) { InStr.append( "Phone : " ).append( SysBranch.BRTel.trim() ).append( "\n" ); }
                if ( !SysBranch.BRFax.trim().isEmpty() ) { InStr.append( "Fax : " ).append( SysBranch.BRFax.trim() ).append( "\n" ); }
                if ( !SysBranch.BREmail.trim().isEmpty() ) { InStr.append( "Email : " ).append( SysBranch.BREmail.trim() ).append( "\n" ); }

                InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );
                InStr.append( PrinterCommands.V_ALIGN( 0 ) );
            }

            // Registration and VAT numbers are centred to ReceiptLen and printed only when the
            // company is given, whether or not a branch is.
            if ( SysCompany != null )
            {
                if ( !SysCompany.COREGNO.isEmpty() ) { InStr.append( Utils.FullSizeString_CENTER( "Reg No : "+SysCompany.COREGNO, " ", ReceiptLen ) ).append( "\n" ); }
                if ( !SysCompany.COVATNO.isEmpty() ) { InStr.append( Utils.FullSizeString_CENTER( "VAT No : "+SysCompany.COVATNO, " ", ReceiptLen ) ).append( "\n" ); }
            }

            InStr.append( PrinterCommands.V_ALIGN( 1 ) );
            InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );
            InStr.append( PrinterCommands.V_ALIGN( 0 ) );
            InStr.append( new String( RESET() ) );

            // The header lines go through Cp1252String. Free-text values such as Reference, till
            // name and customer name are turned into bytes with getBytes() first, so all of them
            // reach the buffer through the same conversion.
            if ( !DOCHEADER.DocNo.isEmpty() ) { InStr.append( "Document No. : " ).append( Utils.Cp1252String( boldOn() ) ).append( DOCHEADER.DocNo ).append( Utils.Cp1252String( boldOff() ) ).append( Utils.Cp1252String( nextLine( 1 ) ) ); }
            if ( !DOCHEADER.Reference.isEmpty() ) { InStr.append( "Reference : " ).append( Utils.Cp1252String( boldOn() ) ).append( Utils.Cp1252String( DOCHEADER.Reference.getBytes() ) ).append( Utils.Cp1252String( boldOff() ) ).append( Utils.Cp1252String( nextLine( 1 ) ) ); }
            // The till line needs both a till master and a non-empty till number; a null till
            // master silently drops the line instead of ending the slip.
            if ( POSTillMaster != null )
            {
                if ( !DOCHEADER.TillNo.isEmpty() ) { InStr.append( "Till : " ).append( Utils.Cp1252String( boldOn() ) ).append( DOCHEADER.TillNo ).append( "/" ).append( Utils.Cp1252String( POSTillMaster.NAME.getBytes() ) ).append( Utils.Cp1252String( boldOff() ) ).append( Utils.Cp1252String( nextLine( 1 ) ) ); }
            }
            if ( !DOCHEADER.Name.isEmpty() ) { InStr.append( "Customer : " ).append( Utils.Cp1252String( boldOn() ) ).append( DOCHEADER.Account ).append( "[" ).append( Utils.Cp1252String( DOCHEADER.Name.getBytes() ) ).append( "]" ).append( Utils.Cp1252String( boldOff() ) ).append( Utils.Cp1252String( nextLine( 1 ) ) ); }

            if ( !DOCHEADER.TranDate.isEmpty() ) { InStr.append( "Time : " ).append( Utils.Cp1252String( boldOn() ) ).append( DOCHEADER.TranDate ).append( " " ).append( DOCHEADER.TranTime ).append( Utils.Cp1252String( boldOff() ) ).append( Utils.Cp1252String( nextLine( 1 ) ) ); }

            if ( !DOCHEADER.Vipno.isEmpty() ) { InStr.append( "Loyalty No : " ).append( Utils.Cp1252String( boldOn() ) ).append( DOCHEADER.Vipno ).append( Utils.Cp1252String( boldOff() ) ).append( Utils.Cp1252String( nextLine( 1 ) ) ); }
            // MASTER_SELECT(0) is selected for the rule line that closes the header section.
            InStr.append( PrinterCommands.MASTER_SELECT( 0 ) );
            InStr.append( PrinterCommands.V_ALIGN( 1 ) );
            InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );
            InStr.append( PrinterCommands.V_ALIGN( 0 ) );
            InStr.append( new String( RESET() ) );

            // Quantity and weight are summed over all lines as floats for the "Total Items" and
            // "Total Weight" lines printed after the tenders.
            float ItemQty = 0;
            float ItemWeight = 0;
            // DOCDETAILS must be non-null; a null list throws here, the catch stops the build, and
            // the finally block still cuts the paper.
            for ( DOCDetails DOCLINES : DOCDETAILS )
            {
                ItemQty += DOCLINES.Quantity;
                ItemWeight += DOCLINES.Weight;

                String Desc = DOCLINES.Description1;
                String Code = DOCLINES.StockCode;
                if ( !DOCLINES.LinkCode.isEmpty() ) { Code = DOCLINES.LinkCode; }

                double L_Amount = DOCLINES.LineTotal;
                // A fresh formatter for the default locale is made for each line, with exactly two
                // decimal places, so the digit grouping and decimal mark follow the device locale.
                NumberFormat formatter = NumberFormat.getNumberInstance();
                formatter.setMinimumFractionDigits( 2 );

                formatter.setMaximumFractionDigits( 2 );
                String disc = "";
                // A positive discount is shown before the line total with a minus sign. With
                // LineDiscount 5 and LineTotal 95.5 the amount reads "-5.00 95.50" in a locale
                // that uses "." as the decimal mark.
                if ( DOCLINES.LineDiscount > 0 )
                {
                    disc = "-" + formatter.format( DOCLINES.LineDiscount ) + " ";
                }

                String Amount = disc + formatter.format( L_Amount );

                // Quantity is rounded to a whole number for display, so 2.6 shows as 3; the detail
                // line reads " | 3 @ <price>  <amount>".
                String DETAILLINE = " | " + Math.round( DOCLINES.Quantity ) + " @ " + formatDecimal( DOCLINES.Price ) + "  " + Amount;

                // The code-and-description line is sized to five characters less than the receipt
                // width, while the detail line below uses the full width.
                InStr.append( Utils.FullSizeString_END( Code + ": " + Desc, " ", ReceiptLen - 5 ) ).append( "\n" );
                InStr.append( Utils.FullSizeString( DETAILLINE, " ", ReceiptLen ) ).append( "\n" );

                InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                InStr.append( Utils.CharReplicate( "-", ReceiptLen ) ).append( "\n" );
                InStr.append( PrinterCommands.V_ALIGN( 0 ) );
            }
            InStr.append( new String( RESET() ) );

            InStr.append( PrinterCommands.V_ALIGN( 1 ) );
            InStr.append( PrinterCommands.V_ALIGN( 0 ) );
            InStr.append( PrinterCommands.MASTER_SELECT( 8 ) );

            InStr.append( PrinterCommands.V_ALIGN( 1 ) );
            // Debtor payments ("DEBPMX", "DEBPMT") print one "A M O U N T" line from TotalIncl;
            // every other type prints sub total (TotalExcl), VAT (TotalVAT) and final total
            // (TotalIncl).
            if ( DOCHEADER.TXTP.equalsIgnoreCase( "DEBPMX" ) || DOCHEADER.TXTP.equalsIgnoreCase( "DEBPMT" ) )
            {
                InStr.append( Utils.FullSizeString( "A M O U N T " + Utils.FullSizeString( ": " + formatDecimal( DOCHEADER.TotalIncl ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
            }
            else
            {
                InStr.append( Utils.FullSizeString( "Sub Total " + Utils.FullSizeString( ": " + formatDecimal( DOCHEADER.TotalExcl ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
                InStr.append( Utils.FullSizeString( "V.A.T " + Utils.FullSizeString( ": " + formatDecimal( DOCHEADER.TotalVAT ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
                InStr.append( Utils.FullSizeString( "Final Total " + Utils.FullSizeString( ": " + formatDecimal( DOCHEADER.TotalIncl ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
            }
            InStr.append( "\n" );

            // When cash is the only non-zero tender among vouchers, cards, the four tender
            // amounts, cheques and transfers, the header's Tendered value is printed. Otherwise
            // the Cash amount is printed, so a split payment shows only the cash share.
            if ( DOCHEADER.Cash > 0 )
            {
                if ( DOCHEADER.Vouchers == 0 && DOCHEADER.CreditCards == 0 && DOCHEADER.TenderAmount1 == 0 && DOCHEADER.TenderAmount2 == 0 && DOCHEADER.TenderAmount3 == 0 && DOCHEADER.TenderAmount4 == 0 && DOCHEADER.Cheques == 0 && DOCHEADER.Transfers == 0 )
                {
                    InStr.append( Utils.FullSizeString( "TENDERED CASH: " + Utils.FullSizeString( formatDecimal( DOCHEADER.Tendered ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
                }
                else
                {
                    InStr.append( Utils.FullSizeString( "TENDERED CASH: " + Utils.FullSizeString( formatDecimal( DOCHEADER.Cash ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
                }
            }

            // Each tender type below prints its own line only when its amount is above zero, so
            // zero and negative tenders are left off.
            if ( DOCHEADER.Cheques > 0 )
            {
                InStr.append( Utils.FullSizeString( "TENDERED CHEQUES: " + Utils.FullSizeString( formatDecimal( DOCHEADER.Cheques ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
            }

            if ( DOCHEADER.CreditCards > 0 )
            {
                InStr.append( Utils.FullSizeString( "TENDERED CREDIT CARDS: " + Utils.FullSizeString( formatDecimal( DOCHEADER.CreditCards ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
            }

            if ( DOCHEADER.Vouchers > 0 )
            {
                InStr.append( Utils.FullSizeString( "TENDERED VOUCHERS: " + Utils.FullSizeString( formatDecimal( DOCHEADER.Vouchers ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
            }

            if ( DOCHEADER.Transfers > 0 )
            {
                InStr.append( Utils.FullSizeString( "TENDERED TRANSFERS : " + Utils.FullSizeString( formatDecimal( DOCHEADER.Transfers ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
            }

            if ( DOCHEADER.Wallets > 0 )
            {
                InStr.append( Utils.FullSizeString( "TENDERED WALLET : " + Utils.FullSizeString( formatDecimal( DOCHEADER.Wallets ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
            }

            // The description for tender slot 1 is looked up by company and branch parameter 10;
            // if no tender record is found the line falls back to "TENDER #1 :-". Slots 2 to 4 use
            // parameters 11 to 13 in the same way.
            if ( DOCHEADER.TenderAmount1 > 0 )
            {
                SysTender SysTender = db.getSysTender(DOCHEADER.CO, Utils.Number_Map_String( GENESIS.BR_Param, 10 ) );
                String TenderDesc = "";
                if ( SysTender != null )
                {
                    TenderDesc = SysTender.TENDERDESC.toUpperCase();
                }
                else TenderDesc = "TENDER #1 :-";

                InStr.append( Utils.FullSizeString( "TENDERED " + TenderDesc + " : " + Utils.FullSizeString( formatDecimal( DOCHEADER.TenderAmount1 ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
            }

            if ( DOCHEADER.TenderAmount2 > 0 )
            {
                SysTender SysTender = db.getSysTender(DOCHEADER.CO, Utils.Number_Map_String( GENESIS.BR_Param, 11 ) );
                String TenderDesc = "";
                if ( SysTender != null )
                {
                    TenderDesc = SysTender.TENDERDESC.toUpperCase();
                }
                else TenderDesc = "TENDER #2 :-";
                InStr.append( Utils.FullSizeString( "TENDERED " + TenderDesc + " : " + Utils.FullSizeString( formatDecimal( DOCHEADER.TenderAmount2 ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
            }

            if ( DOCHEADER.TenderAmount3 > 0 )
            {
                SysTender SysTender = db.getSysTender(DOCHEADER.CO, Utils.Number_Map_String( GENESIS.BR_Param, 12 ) );
                String TenderDesc = "";
                if ( SysTender != null )
                {
                    TenderDesc = SysTender.TENDERDESC.toUpperCase();
                }
                else TenderDesc = "TENDER #3 :-";

                InStr.append( Utils.FullSizeString( "TENDERED " + TenderDesc + " : " + Utils.FullSizeString( formatDecimal( DOCHEADER.TenderAmount3 ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
            }

            if ( DOCHEADER.TenderAmount4 > 0 )
            {
                SysTender SysTender = db.getSysTender(DOCHEADER.CO, Utils.Number_Map_String( GENESIS.BR_Param, 13 ) );
                String TenderDesc = "";
                if ( SysTender != null )
                {
                    TenderDesc = SysTender.TENDERDESC.toUpperCase();
                }
                else TenderDesc = "TENDER #4 :-";

                InStr.append( Utils.FullSizeString( "TENDERED " + TenderDesc + " : " + Utils.FullSizeString( formatDecimal( DOCHEADER.TenderAmount4 ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
            }

            // Change is printed only when it is above zero.
            if ( DOCHEADER.TenderChange > 0 )
            {
                InStr.append( Utils.FullSizeString( "C H A N G E : " + Utils.FullSizeString( formatDecimal( DOCHEADER.TenderChange ), " ", 12 ), " ", ReceiptLen ) ).append( "\n" );
            }

            // The debtor balance block, with every ageing bucket, is added for account-type sales,
            // returns and debtor payments, but never on a re-print. It prints nothing if the
            // customer or balance object is null.
            if ( !IsDuplicate.equalsIgnoreCase( "Y" ) && ( DOCHEADER.TXTP.equalsIgnoreCase( "POSART" ) || ( DOCHEADER.TXTP.equalsIgnoreCase( "POSASL" ) || DOCHEADER.TXTP.equalsIgnoreCase( "DEBPMR" ) || DOCHEADER.TXTP.equalsIgnoreCase("DEBPMX") || DOCHEADER.TXTP.equalsIgnoreCase("DEBPMT"))))
            {
                InStr.append(MyDEBBalanceInfo(DEBCUSTOMER,DEBBALANCE,true));
            }

            // Item count and weight totals are left off debtor-payment slips ("DEBPMR", "DEBPMX",
            // "DEBPMT"), which use no stock lines.
            if(!DOCHEADER.TXTP.equalsIgnoreCase( "DEBPMR" ) && !DOCHEADER.TXTP.equalsIgnoreCase("DEBPMX") && !DOCHEADER.TXTP.equalsIgnoreCase("DEBPMT"))
            {
                InStr.append( new String( RESET() ) );

                InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                InStr.append( PrinterCommands.MASTER_SELECT( 0 ) );
                InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );
                InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                InStr.append( PrinterCommands.MASTER_SELECT( 0 ) );
                // The float item count is passed to formatDecimal and the weight to formatWeight,
                // each sized to 12 characters.
                InStr.append( "Total Items  : " ).append( Utils.Cp1252String( boldOn() ) ).append( Utils.FullSizeString( formatDecimal( ItemQty ), " ", 12 ) ).append( Utils.Cp1252String( boldOff() ) ).append( Utils.Cp1252String( nextLine( 1 ) ) );
                InStr.append( "Total Weight : " ).append( Utils.Cp1252String( boldOn() ) ).append( Utils.FullSizeString( formatWeight( ItemWeight ), " ", 12 ) ).append( Utils.Cp1252String( boldOff() ) ).append( Utils.Cp1252String( nextLine( 1 ) ) );
                InStr.append( PrinterCommands.MASTER_SELECT( 0 ) );
                InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );
                InStr.append( PrinterCommands.RESET() );
            }

            InStr.append( PrinterCommands.RESET() );
            InStr.append(PrinterCommands.V_ALIGN(0));
            InStr.append( Utils.Cp1252String( nextLine( 1 ) ) );
            // A signature line is printed only for "POSASL" and "POSART", the account sale and
            // account return types.
            if ( DOCHEADER.TXTP.equalsIgnoreCase( "POSASL" ) || DOCHEADER.TXTP.equalsIgnoreCase( "POSART" ) )
            {
                InStr.append( "Signature : _____________________" );
            }
            InStr.append( Utils.Cp1252String( nextLine( 1 ) ) );
            InStr.append( PrinterCommands.V_ALIGN( 0 ) );

            InStr.append( PrinterCommands.V_ALIGN( 1 ) );
            // The document barcode is printed only when DocNo is non-empty; its payload is "61"
            // plus the number sized to 10 characters with "0".
            if ( !DOCHEADER.DocNo.isEmpty() )
            {
                String PrintStr = "61" + Utils.FullSizeString( DOCHEADER.DocNo, "0", 10 );
                // Sunmi printers get getPrintBarCode with a symbology picked by
                // Utils.getSumniBarcodeSymbology from the document number; every other brand uses
                // PrinterCommands.PrintBarcode with the same payload.
                if(PrinterBrand.equalsIgnoreCase("SUNMI"))
                {
                    int Hsymbol = Utils.getSumniBarcodeSymbology(DOCHEADER.DocNo);

                    InStr.append( new String( getPrintBarCode( PrintStr, Hsymbol, 80, 3, 2 ) ) );
                    InStr.append( "\n" );
                }
                else
                {
                    InStr.append(new String(PrinterCommands.PrintBarcode(PrintStr))).append("\n");
                }

            }

            InStr.append(PrinterCommands.V_ALIGN(0));
            InStr.append(Utils.Cp1252String(nextLine(5)));
        }
        catch ( Exception e)
        {
            // Failures anywhere above stop the build at that point; the finally block still adds
            // the ending commands.
            e.fillInStackTrace();
        }
        finally
        {
            // The slip is always cut, and the drawer opened for cash documents, even if building it failed
            InStr.append(PrinterCommands.RESET());

            // The carriage return, the ESC "P" sequence and the cut follow the reset in the same
            // order as on the other slips.
            InStr.append(PrinterCommands.CARRIAGE_RETURN());
            InStr.append(PrinterCommands.chr(27)).append("P").append(PrinterCommands.chr(1));
            InStr.append(PrinterCommands.CUT_PAPER());

            try
            {
                // Checked in its own try because DOCHEADER may be the null that made the build
                // fail; without it, an exception in the finally block would escape this method.
                if(DOCHEADER.TXTP.equalsIgnoreCase( "POSCSH" ) || DOCHEADER.TXTP.equalsIgnoreCase( "POSCSR" ))
                {
                    InStr.append(PrinterCommands.OPEN_CASHDRAWER());
                }
            }
            catch ( Exception e )
            {
                e.fillInStackTrace();
            }
        }

        // A last reset after the finally block leaves the printer in a clean state even after the
        // drawer command.
        InStr.append(PrinterCommands.RESET());

        return InStr;
    }

    /**
     * Builds a payout slip: "*** PAYOUT ***" heading with an optional re-print sub-title, branch
     * info, expense number, time, till, payee, reference and details, the amount, a signature
     * line, a barcode, then feed and cut. A null POSPayout gives an empty builder.
     */
    public static StringBuilder Expense_Slip(String IsDuplicate, SysBranch SysBranch, POSTillMaster POSTillMaster, POSPayout POSPayout )
    {
        StringBuilder InStr = new StringBuilder();

        try
        {
            if ( POSPayout != null )
            {
                String COL_CHar = Utils.Number_Map_String( GENESIS.SYSTEM_SETTINGS, 42 );
                if ( COL_CHar.isEmpty() ) { COL_CHar = "*"; }
                int ReceiptLen = Utils.String2Int( Utils.Number_Map_String( GENESIS.SYSTEM_SETTINGS, 41 ) );

                String DupStr = "";
                // Only "Y", in any case, marks a duplicate; the sub-title is then " RE-PRINT",
                // otherwise MySlipTitle gets "" and prints no sub-title.
                if(IsDuplicate.equalsIgnoreCase("Y")) { DupStr = " RE-PRINT"; }

                InStr.append(PrintUtil.MySlipTitle("*** PAYOUT ***",DupStr));

                if ( SysBranch != null )
                {
                    InStr.append(MyBranchInfo(SysBranch));
                }

                if ( !POSPayout.DocNo.isEmpty() ) { InStr.append( "Expense No. :" ).append( new String( boldOn() ) ).append( POSPayout.DocNo ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }
                if ( !POSPayout.PAYDATE.isEmpty() ) { InStr.append( "Time  :" ).append( new String( boldOn() ) ).append( POSPayout.PAYDATE ).append( " " ).append( POSPayout.PAYTIME ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }

                // POSTillMaster is read only when the payout has a till number; a null till master
                // then ends the slip through the catch, before any cut.
                if ( !POSPayout.TILLNO.isEmpty() ) { InStr.append( "Till: " ).append( new String( boldOn() ) ).append( POSPayout.TILLNO ).append( "/" ).append( POSTillMaster.NAME ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }

                InStr.append( PrinterCommands.MASTER_SELECT( 1 ) );
                InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );
                InStr.append( PrinterCommands.V_ALIGN( 0 ) );

                if ( !POSPayout.PAYEE.isEmpty() ) { InStr.append( "Payee: " ).append( new String( boldOn() ) ).append( POSPayout.PAYEE ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }
                if ( !POSPayout.REFERENCE.isEmpty() ) { InStr.append( "Reference: " ).append( new String( boldOn() ) ).append( POSPayout.REFERENCE ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }
                if ( !POSPayout.DETAILS.isEmpty() ) { InStr.append( "Details: " ).append( new String( boldOn() ) ).append( POSPayout.DETAILS ).append( new String( boldOff() ) ).append( new String( nextLine( 1 ) ) ); }

                InStr.append( PrinterCommands.MASTER_SELECT( 1 ) );
                InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                InStr.append( Utils.CharReplicate( COL_CHar, ReceiptLen ) ).append( "\n" );
                InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                InStr.append( PrinterCommands.MASTER_SELECT( 8 ) );
                InStr.append( PrinterCommands.V_ALIGN( 2 ) );
                InStr.append( "Value: " );

                // The amount is formatted with format2Decimal, not the formatDecimal used on the
                // other slips.
                InStr.append( Utils.FullSizeString( format2Decimal( POSPayout.AMOUNT ), " ", 12 ) ).append( "\n" );
                InStr.append( new String( nextLine( 1 ) ) );

                // Two line feeds leave room above the signature line for the person receiving the
                // payout to sign.
                InStr.append( Utils.Cp1252String( nextLine( 2 ) ) );
                InStr.append( "Signature : _____________________" );
                InStr.append( Utils.Cp1252String( nextLine( 1 ) ) );
                InStr.append( PrinterCommands.V_ALIGN( 0 ) );

                InStr.append( PrinterCommands.V_ALIGN( 1 ) );
                // The barcode is printed only when DocNo is non-empty, with the same "61" prefix
                // and 10-character "0" sizing as the other slips.
                if ( !POSPayout.DocNo.isEmpty() )
                {
                    String PrintStr = "61" + Utils.FullSizeString( POSPayout.DocNo, "0", 10 );

                    InStr.append( new String( getPrintBarCode( PrintStr, 4, 80, 3, 2 ) ) );
                    InStr.append( "\n" );
                }

                InStr.append( PrinterCommands.V_ALIGN( 0 ) );
                // This slip feeds four lines before the cut rather than five.
                InStr.append( new String( nextLine( 4 ) ) );

                InStr.append( PrinterCommands.RESET() );

                InStr.append( PrinterCommands.CARRIAGE_RETURN() );
                InStr.append( PrinterCommands.chr( 27 ) ).append( "P" ).append( PrinterCommands.chr( 1 ) );
                InStr.append( PrinterCommands.CUT_PAPER() );
                InStr.append( PrinterCommands.RESET() );
            }

        }
        catch ( Exception e)
        {
            e.fillInStackTrace();
        }

        return InStr;
    }

    /**
     * Sends one built slip to the printer chosen by PrintType, case-insensitively: "SUNMI", "BT",
     * "USB", "SERIAL" or "NET". Returns the transport's SparseArray, or key 0 set to "EX" with a
     * message in key 1 for an unknown or empty type or any exception.
     */
    public static SparseArray<String> Print( MyAppActivity myAppActivity, MyPrinter myPrinter, String PrintType, StringBuilder PrintData, String AP_PrintType)
    {
        SparseArray<String> RESULT = new SparseArray();
        try
        {
            // A MyPrinter is created from the activity only when none is passed in, so callers can
            // reuse one printer object across calls.
            if ( myPrinter == null ) { myPrinter = new MyPrinter( myAppActivity ); }

            // A null PrintType throws here and is returned as "EX" with the exception's message.
            switch ( PrintType.toUpperCase() )
            {
                case "SUNMI":
                    RESULT = myPrinter.Print_woyou_raw( PrintData.toString() );
                    break;

                case "BT":
                    // Bluetooth is the only transport sent bytes, from String.getBytes() in the
                    // platform default charset; the others receive the text itself.
                    RESULT = myPrinter.BTPrintData( PrintData.toString().getBytes() );
                    break;

                case "USB":
                    // Only the USB path uses AP_PrintType; the other transports ignore it.
                    RESULT = myPrinter.printUsb( AP_PrintType, PrintData.toString() );
                    break;

                case "SERIAL":
                    RESULT = myPrinter.printSerial( PrintData.toString() );
                    break;

                case "NET":
                    RESULT = myPrinter.Print_Raw_Slip( PrintData.toString() );
                    break;

                // An empty type means no printer is set up and gets "Please Setup Printer"; any
                // other unmatched type is reported as not supported, for example "Printer[WIFI]
                // Not Supported!!".
                default:
                    if ( !PrintType.isEmpty() )
                    {
                        RESULT.put( 0, "EX" );
                        RESULT.put( 1, "Printer["+PrintType+"] Not Supported!!" );
                    }
                    else
                    {
                        RESULT.put( 0, "EX" );
                        RESULT.put( 1, "Please Setup Printer" );
                    }
                    return RESULT;
            }


        }
        catch ( Exception e )
        {
            // The exception message is passed back as the result text; it may be null for
            // exceptions that carry no message.
            RESULT.put( 0, "EX" );
            RESULT.put( 1, e.getMessage() );
        }

        return RESULT;
    }

    /**
     * Sends a list of print jobs in one call, using the same type dispatch and error pairs as
     * Print but with the list overloads of each MyPrinter method; there is no per-job type here.
     */
    public static SparseArray<String> PrintJobs(MyAppActivity myAppActivity,MyPrinter myPrinter,String PrintType,List<MyPrintJob> PrintDataList){
        SparseArray<String> RESULT = new SparseArray();
        try
        {
            if ( myPrinter == null ) { myPrinter = new MyPrinter( myAppActivity ); }

            // The job count is written at error level under the "PRINT_JOB" tag; a null list
            // throws here and comes back as "EX".
            Log.e( "PRINT_JOB", "TOTAL PRINT:" + PrintDataList.size() );

            switch ( PrintType.toUpperCase() )
            {
                case "SUNMI":
                    RESULT = myPrinter.Print_woyou_raw( PrintDataList );
                    break;

                case "BT":
                    RESULT = myPrinter.BTPrintData( PrintDataList );
                    break;

                case "USB":
                    RESULT = myPrinter.printUsb( PrintDataList );
                    break;

                case "SERIAL":
                    RESULT = myPrinter.printSerial( PrintDataList );
                    break;

                case "NET":
                    RESULT = myPrinter.Print_Raw_Slip( PrintDataList );
                    break;

                default:
                    if ( !PrintType.isEmpty() )
                    {
                        RESULT.put( 0, "EX" );
                        RESULT.put( 1, "Printer[" + PrintType + "] Not Supported!!" );
                    }
                    else
                    {
                        RESULT.put( 0, "EX" );
                        RESULT.put( 1, "Please Setup Printer" );
                    }
                    return RESULT;
            }

        }
        catch ( Exception e )
        {
            RESULT.put( 0, "EX" );
            RESULT.put( 1, e.getMessage() );
        }

        return RESULT;
    }

    /**
     * Opens the cash drawer. It first tries the AP80 helper when its printer service is bound and
     * kozenPrinter is 2, and returns "0" and "Done" only when that helper then reports the box as
     * open. Otherwise it falls through to a drawer-open and cut command sent through the transport
     * named by PrintType.
     */
    public static SparseArray<String> OpenDrawer( MyAppActivity myAppActivity, MyPrinter myPrinter, String PrintType )
    {

        try
        {
            // Exceptions from the AP80 path are caught just below and do not stop the fallback; a
            // failed or unconfirmed open simply moves on to the second try block.
            AP80PrintHelper ap80PrintHelper = AP80PrintHelper.getInstance();
            if ( ap80PrintHelper != null && AP80PrintHelper.mIPrinterService != null )
            {
                if ( AP80PrintHelper.kozenPrinter == 2 )
                {

                    // The buffer is cleared before and after the open and cut, so no stray data is
                    // left behind for later jobs.
                    ap80PrintHelper.clean();
                    ap80PrintHelper.openCashBox();
                    ap80PrintHelper.cutPaper( 1 );
                    ap80PrintHelper.clean();

                    // Success is decided by the helper's cash-box status string, matched as "open"
                    // in any case; any other status falls through and sends the drawer command a
                    // second way.
                    if ( ap80PrintHelper.getCashBoxStatus().equalsIgnoreCase( "open" ) )
                    {
                        String SHOW_DIALOG_MSG = "Done";
                        SparseArray<String> RESULT = new SparseArray();
                        RESULT.put( 0, "0" );
                        RESULT.put( 1, SHOW_DIALOG_MSG );
                        return RESULT;
                    }

                }

            }

        }
        catch ( Exception e )
        {
            e.fillInStackTrace();
        }

        try
        {
            // The fallback command is the drawer-open sequence followed by a cut. It is used by
            // the BT, USB and NET paths; SUNMI and SERIAL call their own drawer methods instead.
            StringBuilder InStr = new StringBuilder();

            InStr.append(PrinterCommands.OPEN_CASHDRAWER());

            InStr.append(PrinterCommands.CUT_PAPER());

            if ( myPrinter == null ) { myPrinter = new MyPrinter( myAppActivity ); }

            switch ( PrintType.toUpperCase() )
            {
                // The Sunmi path reports "0"/"Done" straight after the call, without checking the
                // drawer's state.
                case "SUNMI":
                    myPrinter.SunmiOpenCashDrawer();

                    String SHOW_DIALOG_MSG = "Done";
                    // RESULT declared here stays in scope for the rest of the switch block under
                    // Java's rules, which is why the default case can assign it without a
                    // declaration of its own.
                    SparseArray<String> RESULT = new SparseArray();
                    RESULT.put( 0, "0" );
                    RESULT.put( 1, SHOW_DIALOG_MSG );
                    return RESULT;

                case "BT":
                    return myPrinter.BTPrintData( InStr.toString().getBytes() );

                // The serial path uses MyPrinter's own cash-box call and ignores the command built
                // above.
                case "SERIAL":
                    return myPrinter.openSerialCashBox();

                // USB gets an empty AP print type, unlike Print, which passes the caller's value
                // through.
                case "USB":
                    return myPrinter.printUsb( "", InStr.toString() );

                case "NET":
                    return myPrinter.Print_Raw_Slip( InStr.toString() );

                // Same error pairs as Print: an empty type asks for printer setup, any other
                // unknown type is reported as not supported.
                default:
                    if ( !PrintType.isEmpty() )
                    {
                        RESULT = new SparseArray();
                        RESULT.put( 0, "EX" );
                        RESULT.put( 1, "Printer[" + PrintType + "] Not Supported!!" );
                        return RESULT;
                    }
                    else
                    {
                        RESULT = new SparseArray();
                        RESULT.put( 0, "EX" );
                        RESULT.put( 1, "Please Setup Printer" );
                        return RESULT;
                    }
            }

        }
        catch ( Exception e )
        {
            // Any failure in the fallback path, including a null PrintType, becomes "EX" with the
            // exception's message.
            SparseArray<String> RESULT = new SparseArray();
            RESULT.put( 0, "EX" );
            RESULT.put( 1, e.getMessage() );
            return RESULT;
        }
    }
}

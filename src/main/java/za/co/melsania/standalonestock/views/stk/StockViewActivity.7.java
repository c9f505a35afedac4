package za.co.melsania.standalonestock.views.stk;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.accountDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.CRDMaster;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKCprDet;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKMstSize;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.views.widgets.STKPriceItemAdapter;

/**
 * Shows one stock item: an info block, sizes, warehouse balances, barcodes, alternative codes,
 * costs, promotions and an editable price list. Each section is built as an HTML string and
 * rendered with Utils.fromHtml.
 */
public class StockViewActivity extends MyAppActivity {
    hubDB myDB;
    stockDB stockDB;
    accountDB ACCDB;

    /** This holds the current activity */
    private MyAppActivity curActivity = null;
    /** Stock Master details */
    private STKMaster STOCK;
    /** Stock Size details */
    List<STKMstSize> stocksize = new ArrayList<STKMstSize>();
    /** Stock Balance details */
    List<STKBalance> balance = new ArrayList<STKBalance>();
    /** Stock Price details */
    List<STKPrice> prices = new ArrayList<STKPrice>();
    /** Stock Promotions  details */
    List<STKCprDet> promos_CPR = new ArrayList<STKCprDet>();


    /** Header Text View */
    TextView txtHeader;
    /** Main Image View */
    private ImageView picMain;


    /** Stock Info Panel */
    private TextView lblInfo;
    private TextView lblPrices;
    private TextView lblSize;
    private TextView lblBalances;

    /** List view on the panel for the prices */
    private ListView lstPrices;

    /** Prices Panel */
    private View pnlPrices;
    /** Sizes Panel */
    private View pnlSize;
    /** Balances Panel */
    private View pnlBalances;
    /** Alternative Codes Panel */
    private View pnlAltCodes;
    /** Barcode Panel */
    private View pnlBarcodes;


    /**
     * Every panel is hidden first, so a panel reappears only if this pass has data for it. That
     * makes repeated calls safe. If STOCK is null, every panel stays hidden and the header and
     * info text keep their previous values.
     */
    void RefreshMethod(){
        pnlBarcodes.setVisibility(View.GONE);
        pnlPrices.setVisibility(View.GONE);
        pnlBalances.setVisibility(View.GONE);
        pnlSize.setVisibility(View.GONE);
        pnlAltCodes.setVisibility(View.GONE);

        if(STOCK != null) {

            txtHeader.setText(Utils.fromHtml("<b>"+ STOCK.DESCRIPTION1 +"</b>"));


            // ext opens the query string with "?", so every later parameter must be joined with
            // "&". For example ".../LINK?h=300&client=...&co=...&branch=...".
            String ext = "?h=300";
            String mURL = GENESIS.connection.ServerURL + "V2/LOCAL-IMAGE/"+ GENESIS.CURRENT_APPID +"/STK/" + STOCK.STOCKCODE + "/"+ STOCK.LINKCODE + ext;
            String url = mURL + "&client=" + GENESIS.CurrentProfile.ServerCode +"&co="+ GENESIS.CurrentProfile.CO +"&branch="+ GENESIS.CurrentProfile.BRANCH;

            // The lambda reads the STOCK field when the image is tapped, not when the listener is
            // set. A later change to STOCK changes which images open.
            picMain.setOnClickListener(v -> {ViewStockImages(STOCK.STOCKCODE,STOCK.LINKCODE);});

            Utils.DisplayImage(curActivity, url, picMain);

            //Construct info text
            StringBuilder i_str = new StringBuilder();

            // Each string field tested with isEmpty() must be non-null, or this method throws
            // before any panel is shown.
            if(!STOCK.STOCKCODE.isEmpty())
            {
                // A break is added only when something is already present, so the first field
                // shown has no leading line break.
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Stock Code
                i_str.append("Stock Code:<br>  \t\t<b>");
                i_str.append(STOCK.STOCKCODE);
                i_str.append("</b>");
            }

            if(!STOCK.LINKCODE.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Link Code
                i_str.append("Link Code:<br>  \t\t<b>");
                i_str.append(STOCK.LINKCODE);
                i_str.append("</b>");
            }

            if(!STOCK.BARCODE.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Barcode
                i_str.append("Barcode:<br>  \t\t<b>");
                i_str.append(STOCK.BARCODE);
                i_str.append("</b>");
            }


            if(!STOCK.DESCRIPTION1.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Description1
                i_str.append("Description #01:<br>  \t\t<b>");
                i_str.append(STOCK.DESCRIPTION1);
                i_str.append("</b>");
            }

            if(!STOCK.DESCRIPTION2.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Description2
                i_str.append("Description #02:<br>  \t\t<b>");
                i_str.append(STOCK.DESCRIPTION2);
                i_str.append("</b>");
            }

            if(!STOCK.SUPPLIER.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                // Get the desciptive name for the supplier
                CRDMaster curSpp = ACCDB.getCRDMaster(STOCK.CO, STOCK.BRANCH, STOCK.SUPPLIER, Utils.String2Int(GENESIS.APFormat.format(new Date())));
                if (curSpp != null) {
                    //*** Supplier ***
                    i_str.append("Supplier:<br>  \t\t<b>");
                    i_str.append(curSpp.Name);
                    i_str.append(" [");
                    i_str.append(curSpp.Account);
                    i_str.append("]</b>");
                } else {
                    //*** Supplier ***
                    i_str.append("Supplier:<br>  \t\t<b>");
                    i_str.append(STOCK.SUPPLIER);
                    i_str.append("</b>");
                }
            }

            if(!STOCK.SUPPCODE.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Supplier Code
                i_str.append("Supplier Code:<br>  \t\t<b>");
                i_str.append(STOCK.SUPPCODE);
                i_str.append("</b>");
            }

            if(!STOCK.VARIANT.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Variant Code
                i_str.append("Variant Code:<br>  \t\t<b>");
                i_str.append(STOCK.VARIANT);
                i_str.append("</b>");
            }

            if(!STOCK.STOCKTAKEDATE.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Last Stock Take Date
                i_str.append("Last Stock Take Date:<br>  \t\t<b>");
                i_str.append(STOCK.STOCKTAKEDATE);
                i_str.append("</b>");
            }

            if(!STOCK.PACKSIZE.isEmpty())
            {
                if(!i_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                    i_str.append("<br/>");

                //Pack Size
                i_str.append("Pack Size:<br>  \t\t<b>");
                i_str.append(STOCK.PACKSIZE);
                i_str.append("</b>");
            }

            // From here on, each field always prepends its own break without checking what came
            // before. If every earlier field was empty, the info text starts with a break.
            if(!STOCK.TILESIZE.isEmpty())
            {
                //Tile Size
                i_str.append("<br>Tile Size: <br>  \t\t<b>");
                i_str.append(STOCK.TILESIZE);
                i_str.append("</b>");

                // The estimated tiles-per-box line appears only for a positive result.
                int tps = Utils.NumberOfTiles(STOCK.SQMBOX,STOCK.TILESIZE,"");
                if(tps > 0){
                    //Tiles per Sqmbox
                    i_str.append("<br>Est. Tiles Per Box: <br>  \t\t<b>");
                    i_str.append(tps);
                    i_str.append("</b>");
                }
            }

            // SQMBOX, UNITS and WEIGHT are shown only when greater than zero. Zero or negative
            // values are omitted.
            if(STOCK.SQMBOX > 0)
            {
                //SqmBox
                i_str.append("<br>Sqm. Box: <br>  \t\t<b>");
                i_str.append(STOCK.SQMBOX);
                i_str.append("</b>");
            }


            if(STOCK.UNITS > 0)
            {
                //Units
                i_str.append("<br>Units: <br>  \t\t<b>");
                i_str.append(STOCK.UNITS);
                i_str.append("</b>");
            }

            if(STOCK.WEIGHT > 0)
            {
                //Weight
                i_str.append("<br>Weight: <br>  \t\t<b>");
                i_str.append(STOCK.WEIGHT);
                i_str.append("</b>");
            }

            if(!STOCK.SCALEITEM.isEmpty())
            {
                //Scale Item
                i_str.append("<br>Scale Item: <br>  \t\t<b>");
                // Any value other than "Y", in any case, displays as NO.
                i_str.append(STOCK.SCALEITEM.equalsIgnoreCase("Y") ? "YES" : "NO");
                i_str.append("</b>");
            }

            if(!STOCK.SCALETYPE.isEmpty())
            {
                // The switch is case-sensitive. An unlisted code, including a lowercase one, is
                // shown as the raw code.
                String s_str = STOCK.SCALETYPE;
                switch (STOCK.SCALETYPE)
                {
                    case "N":
                        s_str = "Non-Scale Item";
                        break;

                    case "W":
                        s_str = "Weight Embedded [Calc.Price]";
                        break;

                    case "S":
                        s_str = "Weight Embedded [Pre-Pack]";
                        break;

                    case "Q":
                        s_str = "Price Embedded [Fixed.Price]";
                        break;

                    case "P":
                        s_str = "Price Embedded [Calc.Price]";
                        break;

                    case "R":
                        s_str = "Price Embedded [Pre-Pack]";
                        break;

                    case "V":
                        s_str = "Fixed Weight by Cases";
                        break;

                    case "U":
                        s_str = "Variable Weight by Cases";
                        break;
                }
                //Scale Type
                i_str.append("<br>Scale Type: <br>  \t\t<b>");
                i_str.append(s_str);
                i_str.append("</b>");
            }

            lblInfo.setText(Utils.fromHtml(i_str.toString()));


            //Construct size info
            if(!stocksize.isEmpty())
            {
                StringBuilder s_str = new StringBuilder();

                // An entry with an empty SIZECODE adds no text, but it still adds a break if
                // something precedes it.
                for (STKMstSize curSize : stocksize)
                {
                    if(!s_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                        s_str.append("<br/>");

                    if(!curSize.SIZECODE.isEmpty())
                    {
                        //Size Code
                        s_str.append("<b>");
                        s_str.append(curSize.SIZECODE);
                        s_str.append("</b>");

                        //Quantity
                        s_str.append("<br/>\t\t Quantity    \t:  \t\t<b>");
                        s_str.append(Utils.formatWeight(curSize.Quantity));
                        s_str.append("</b>");

                        //SellIncl
                        s_str.append("<br/>\t\t Sell Incl.  \t:  \t\t<b>");
                        s_str.append(Utils.formatDecimal(curSize.SellIncl));
                        s_str.append("</b>");

                        //SellExcl
                        s_str.append("<br/>\t\t Sell Excl.  \t:  \t\t<b>");
                        s_str.append(Utils.formatDecimal(curSize.SellExcl));
                        s_str.append("</b>");

                        //CostIncl
                        s_str.append("<br/>\t\t Cost Incl.  \t:  \t\t<b>");
                        s_str.append(Utils.formatDecimal(curSize.CostIncl));
                        s_str.append("</b>");

                        //CostExcl
                        s_str.append("<br/>\t\t Cost Excl.  \t:  \t\t<b>");
                        s_str.append(Utils.formatDecimal(curSize.CostExcl));
                        s_str.append("</b>");
                    }
                }
                lblSize.setText(Utils.fromHtml(s_str.toString()));
                pnlSize.setVisibility(View.VISIBLE);
            }


            // Refresh for Barcodes
            RefreshBarcodes();


            // Refresh for AltCodes
            RefreshAltCodes();


            //Construct balance STRING
            if(!balance.isEmpty())
            {
                StringBuilder b_str = new StringBuilder();

                for (STKBalance curBal : balance)
                {
                    if(!b_str.toString().isEmpty()) //If not empty, append line break before adding the new data
                        b_str.append("<br/>");

                    if(!curBal.WH.isEmpty())
                    {
                        //WH
                        b_str.append("<b>Warehouse - ");
                        b_str.append(curBal.WH);
                        b_str.append("</b>");

                        //OnHand
                        b_str.append("<br/>\t OnHand        \t :  \t\t<b>");
                        // Balances are divided by STOCK.UNITS and rounded to STOCK.QTYDECIMAL
                        // places. UNITS must be non-zero here. For example, Onhand 24 with UNITS 6
                        // shows 4.
                        b_str.append(Utils.formatWeight(Utils.sg_RoundTo(curBal.Onhand / STOCK.UNITS, STOCK.QTYDECIMAL)));
                        b_str.append("</b>");

                        //SalesOrder
                        b_str.append("<br/>\t Sales Order:  \t\t<b>");
                        b_str.append(Utils.formatWeight(Utils.sg_RoundTo(curBal.SalesOrder / STOCK.UNITS, STOCK.QTYDECIMAL)));
                        b_str.append("</b>");

                        //Available
                        double avail = Utils.sg_RoundTo(curBal.Onhand / STOCK.UNITS, STOCK.QTYDECIMAL);
                        if(Utils.Number_Map_String(GENESIS.STK_Param, 138).equalsIgnoreCase("Y"))
                            avail -= (curBal.SalesOrder / STOCK.UNITS);
                        if(Utils.Number_Map_String(GENESIS.STK_Param, 139).equalsIgnoreCase("Y"))
                            avail -= (curBal.Laybye / STOCK.UNITS);
                        if(Utils.Number_Map_String(GENESIS.STK_Param, 140).equalsIgnoreCase("Y"))
                            avail -= (curBal.Intransit / STOCK.UNITS);
                        if(Utils.Number_Map_String(GENESIS.STK_Param, 142).equalsIgnoreCase("Y"))
                            avail -= (curBal.Dispatch / STOCK.UNITS);

                        // Zero or negative availability is shown in one colour and positive
                        // availability in the other.
                        if(avail <= 0 )
                        {
                            b_str.append("<br/><h3><font color='#EB6E45'>");
                            b_str.append("Available\t\t:  \t\t<b>");
                            b_str.append(Utils.formatWeight(Utils.sg_RoundTo(avail, STOCK.QTYDECIMAL)));
                            b_str.append("</b></font></h3>");
                        }
                        else
                        {
                            b_str.append("<br/><h3><font color='#57B455'>");
                            b_str.append("Available\t\t:  \t\t<b>");
                            b_str.append(Utils.formatWeight(Utils.sg_RoundTo(avail, STOCK.QTYDECIMAL)));
                            b_str.append("</b></font></h3>");
                        }
                    }
                }
                lblBalances.setText(Utils.fromHtml(b_str.toString()));
                pnlBalances.setVisibility(View.VISIBLE);
            }


            //Construct prices string
            RefreshPrices();
        }
    }

    /**
     * Reloads prices and promotions from stockDB on every call, replacing both lists. STOCK must
     * be non-null; the only callers are RefreshMethod after its null check and the delete handler.
     */
    void RefreshPrices(){

        prices = stockDB.getSTKPrices(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE, STOCK.LINKCODE);
        promos_CPR = stockDB.getPROMO_CONTRACT_PRICE(STOCK.CO, STOCK.BRANCH, STOCK.STOCKCODE, STOCK.LINKCODE);

        StringBuilder p_str = new StringBuilder();


        //*** Costs ***
        p_str.append("<h3><font color='#0A2645'>Costs:</font></h3>"); // Add Heading
        // Average and last cost are always shown. The Costs heading is always appended, so p_str
        // is never empty and the prices panel is always made visible.
        p_str.append("AVG. COST         \t:<br>  \t\t<b>");
        p_str.append(Utils.formatDecimal(STOCK.AvgCostExcl));
        p_str.append("</b> excl. <font color='#57B455'><b>");
        p_str.append(Utils.formatDecimal(STOCK.AvgCostIncl));
        p_str.append("</b> incl.</font><br/> ");


        p_str.append("LAST COST         \t:<br>  \t\t<b>");
        p_str.append(Utils.formatDecimal(STOCK.LastCostExcl));
        p_str.append("</b> excl. <font color='#57B455'><b>");
        p_str.append(Utils.formatDecimal(STOCK.LastCostIncl));
        p_str.append("</b> incl.</font><br/> ");

        // Buy and list cost rows appear only when their inclusive value is positive.
        if(STOCK.BuyCostIncl > 0){
            p_str.append("BUY COST         \t:<br>  \t\t<b>");
            p_str.append(Utils.formatDecimal(STOCK.BuyCostExcl));
            p_str.append("</b> excl. <font color='#57B455'><b>");
            p_str.append(Utils.formatDecimal(STOCK.BuyCostIncl));
            p_str.append("</b> incl.</font><br/> ");
        }

        if(STOCK.ListCostIncl > 0){
            p_str.append("LIST COST         \t:<br>  \t\t<b>");
            p_str.append(Utils.formatDecimal(STOCK.ListCostExcl));
            p_str.append("</b> excl. <font color='#57B455'><b>");
            p_str.append(Utils.formatDecimal(STOCK.ListCostIncl));
            p_str.append("</b> incl.</font><br/> ");
        }


        //*** Contract Prices/Promotions ***
        if(!promos_CPR.isEmpty()) {
            p_str.append("<h3><font color='#EB6E45'>Promotions:</font></h3>"); // Add Heading

            for (STKCprDet cPrice : promos_CPR) {
                // Falls back to the promotion number when it has no name.
                p_str.append(cPrice.CPRNONAME.isEmpty() ? cPrice.CPRNO : cPrice.CPRNONAME);
                p_str.append(":<br> \t\t<b>");
                p_str.append(Utils.formatDecimal(cPrice.PRICEEXCL));
                p_str.append("</b> excl. <b>");
                p_str.append(Utils.formatDecimal(cPrice.PRICEINCL));
                p_str.append("</b> incl. <br/>");
            }
        }


        //*** Prices ***
        if(!prices.isEmpty())
        {
            // A new adapter is built on each refresh. The click handlers index into the prices
            // field, which this method has just reassigned, so indexes match the adapter's list.
            STKPriceItemAdapter priceList = new STKPriceItemAdapter(curActivity, prices);

            lstPrices.setAdapter(priceList);
            priceList.setOnBtnClickListener(new STKPriceItemAdapter.BtnClickListener() {
                @Override
                public void OnBtnClickListener(View v, final int index) {
                    try {
                        // An index outside the list throws here, and the catch below reports it.
                        final STKPrice curPrice = prices.get(index);
                        if (curPrice != null) {
                            // Entries with an empty PRICECODE ignore both delete and edit clicks.
                            if(!curPrice.PRICECODE.isEmpty()) {
                                // Create dialog
                                final GenesisDialog dlg = new GenesisDialog(curActivity, Gravity.CENTER);
                                dlg.setContentView(za.co.melsania.genesissystems.R.layout.dialog_query);

                                // Find components
                                final TextView d_title = (TextView) dlg.findViewById(za.co.melsania.genesissystems.R.id.title);
                                final TextView d_msg = (TextView) dlg.findViewById(za.co.melsania.genesissystems.R.id.message);
                                ImageButton d_close = (ImageButton) dlg.findViewById(za.co.melsania.genesissystems.R.id.btnClose);
                                final Button d_yes = (Button) dlg.findViewById(za.co.melsania.genesissystems.R.id.btnYes);
                                final Button d_no = (Button) dlg.findViewById(za.co.melsania.genesissystems.R.id.btnNo);


                                d_close.setOnClickListener(closeView -> dlg.dismiss());


                                d_no.setOnClickListener(noView -> {
                                    dlg.dismiss();
                                });

                                // Order matters here. The dialog is dismissed, the row is deleted,
                                // and only then is the DELETE trigger recorded. If the delete
                                // throws, no trigger is created and only a toast is shown.
                                d_yes.setOnClickListener(yesView -> {
                                    try {
                                        dlg.dismiss();

                                        // Delete the price
                                        stockDB.deleteSTKPrice(curPrice.RECID);


                                        // Create Trigger
                                        myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH,
                                                "STKPRICE",
                                                "DELETE",
                                                "",
                                                curPrice.PRICECODE,
                                                curPrice.STOCKCODE,
                                                curPrice.LINKCODE,
                                                "",
                                                "",
                                                ""
                                        );

                                        // Re-querying removes the deleted row and attaches a fresh
                                        // adapter.
                                        RefreshPrices();
                                    } catch (Exception e) {
                                        Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });


                                d_no.setText(za.co.melsania.standalonestock.R.string.no);
                                d_yes.setText(za.co.melsania.standalonestock.R.string.yes);
                                d_title.setText(Utils.fromHtml("Delete"));
                                d_msg.setText(Utils.fromHtml("Are you sure you want to delete Price <b>" + curPrice.PRICECODE + " - "+ curPrice.DESCRIPTION +"</b>?"));

                                // Show dialog
                                dlg.show();
                            }
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        // The qualifier selects the activity's own member. The local dialog
                        // declared inside the try block is out of scope in this catch.
                        StockViewActivity.this.dlg.ErrorDialog("Whoops, failed to remove price!");
                    }
                }

                @Override
                public void OnItemClickListener(View v, final int index) {
                    try {
                        final STKPrice curPrice = prices.get(index);
                        if (curPrice != null) {
                            if(!curPrice.PRICECODE.isEmpty()) {
                                actEditPrice(curPrice);
                            }
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        StockViewActivity.this.dlg.ErrorDialog("Whoops, failed to remove price!");
                    }
                }
            });

            lstPrices.setVisibility(View.VISIBLE);
        }
        else
            lstPrices.setVisibility(View.GONE);



        //Append Prices text to pricing panel
        if(!p_str.toString().isEmpty()) {
            lblPrices.setText(Utils.fromHtml(p_str.toString()));
            pnlPrices.setVisibility(View.VISIBLE);
        }
    }

}

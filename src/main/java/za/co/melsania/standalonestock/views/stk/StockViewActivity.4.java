package za.co.melsania.standalonestock.views.stk;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputEditText;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.genesissystems.model.STKAltStockCode;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.R;

/**
 * Screen for one stock item (STOCK). It opens dialogs to add alternative barcodes and codes and to
 * edit the buy, last or list cost, saving each through stockDB and recording an app trigger after
 * a successful write.
 */
public class StockViewActivity extends MyAppActivity {


    private STKMaster STOCK;
    /**
     * Starts as null but is used to build the dialog and show keyboard errors, so it must be set
     * before any act method runs.
     */
    private MyAppActivity curActivity = null;
    hubDB myDB;
    stockDB stockDB;
    GenesisDialog dialog_;
    /**
     * Starts at 0.0, which by itself turns off the incl/excl recalculation in actChangeCost unless
     * the item's VATCODE is "Z".
     */
    double VATRATE = 0.0;



    /**
     * Adds an alternative barcode linked to STOCK's code and link code within STOCK's company and
     * branch.
     */
    void actNewAltBarcode(){
        CloseActions();

        // One dialog is kept and reused by every action. setContentView swaps its layout, and all
        // listeners are bound again on each call.
        if(dialog_==null)
            dialog_ = new GenesisDialog(curActivity,Gravity.CENTER);

        StringBuilder message = new StringBuilder();
        message.append("<b>").append(STOCK.DESCRIPTION1).append("</b><br>");
        dialog_.setContentView(R.layout.dialog_change_barcode);
        TextView title = dialog_.findViewById(R.id.title);
        TextInputEditText txtCode = dialog_.findViewById(R.id.txtCode);
        TextView txtMessage = dialog_.findViewById(R.id.message);
        ImageButton btnClose = dialog_.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(V-> dialog_.dismiss());
        txtMessage.setText(Utils.fromHtml(message.toString()));
        Button btnSubmit = dialog_.findViewById(R.id.button);

        txtMessage.setText(Utils.fromHtml(message.toString()));

        txtCode.setOnClickListener(V->{
            try{
                Utils.OpenFullKeyboard(curActivity,txtCode,true,new ActionListenerCallback(){
                    @Override
                    public void onActionComplete(SparseArray<String> results) {
                        // Result slots: 0 holds the status, where "0" means success, 1 holds the
                        // error message, and 2 holds the entered text.
                        String status  = Utils.Number_Map_String(results,0);
                        String message = Utils.Number_Map_String(results,1);
                        String text  = Utils.Number_Map_String(results,2);

                        if(status.equalsIgnoreCase("0")){
                            txtCode.setText(text);
                            // Confirming on the keyboard submits straight away, so a scanned or
                            // typed code is saved without a separate press on the submit button.
                            btnSubmit.performClick();
                        }
                        else
                            curActivity.dlg.ErrorDialog(message);
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        curActivity.dlg.ErrorDialog(error.getMessage());
                    }
                });
            }
            catch(Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });



        btnSubmit.setOnClickListener(V->{
            try {
                STKAltBarcode altBar = new STKAltBarcode();
                altBar.CO = STOCK.CO;
                altBar.BRANCH = STOCK.BRANCH;
                // A null getText throws here. The catch below then shows the exception message and
                // closes the dialog.
                altBar.BARCODE = Objects.requireNonNull(txtCode.getText()).toString();
                altBar.STOCKCODE  = STOCK.STOCKCODE;
                altBar.LINKCODE = STOCK.LINKCODE;
                altBar.DESCRIPTION1 = STOCK.DESCRIPTION1;

                if (stockDB.updateSTKAltBarcodes(altBar)) {
                    dialog_.dismiss();

                    // Written only after the barcode row is saved. It is keyed by the current
                    // profile's company and branch rather than the stock item's.
                    myDB.createAppTrigger(
                            GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH,
                            "STKALTBAR",
                            "UPDATE",
                            "",
                            altBar.BARCODE,
                            altBar.STOCKCODE,
                            altBar.LINKCODE,
                            "",
                            "",
                            ""
                    );

                    RefreshBarcodes();

                } else
                    dlg.ErrorDialog("Whoops, Failed to save barcode");
            }
            catch(Exception e){
                dlg.ErrorDialog(e.getMessage());
                dialog_.dismiss();
            }
        });



        title.setText(Utils.fromHtml("New Barcode:"));
        dlg.StatusView(false,"");
        dialog_.show();

    }

    /**
     * Adds an alternative stock code for STOCK. The flow matches actNewAltBarcode but writes
     * through updateSTKAltStockCodes.
     */
    void actNewAltStockCode(){
        CloseActions();

        if(dialog_==null)
            dialog_ = new GenesisDialog(curActivity,Gravity.CENTER);

        StringBuilder message = new StringBuilder();
        message.append("<b>").append(STOCK.DESCRIPTION1).append("</b><br>");
        dialog_.setContentView(R.layout.dialog_change_barcode);
        TextView title = dialog_.findViewById(R.id.title);
        final TextInputEditText txtCode = dialog_.findViewById(R.id.txtCode);
        TextView txtMessage = dialog_.findViewById(R.id.message);
        ImageButton btnClose = dialog_.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(V-> dialog_.dismiss());

        txtMessage.setText(Utils.fromHtml(message.toString()));
        final Button btnSubmit = dialog_.findViewById(R.id.button);


        txtCode.setOnClickListener(V->{
            try{
                Utils.OpenFullKeyboard(curActivity,txtCode,true,new ActionListenerCallback(){
                    @Override
                    public void onActionComplete(SparseArray<String> results) {
                        String status  = Utils.Number_Map_String(results,0);
                        String message = Utils.Number_Map_String(results,1);
                        String text  = Utils.Number_Map_String(results,2);

                        if(status.equalsIgnoreCase("0")){
                            txtCode.setText(text);
                            // As in actNewAltBarcode, a successful keyboard entry triggers the
                            // save at once.
                            btnSubmit.performClick();
                        }
                        else
                            curActivity.dlg.ErrorDialog(message);
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        curActivity.dlg.ErrorDialog(error.getMessage());
                    }
                });
            }
            catch(Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });

        txtMessage.setText(Utils.fromHtml(message.toString()));

        btnSubmit.setOnClickListener(V->{
            try {
                STKAltStockCode altStk = new STKAltStockCode();
                altStk.CO = STOCK.CO;
                altStk.BRANCH = STOCK.BRANCH;
                altStk.ALTCODE = Objects.requireNonNull(txtCode.getText()).toString();
                altStk.STOCKCODE = STOCK.STOCKCODE;
                altStk.LINKCODE = STOCK.LINKCODE;
                altStk.DESCRIPTION1 = STOCK.DESCRIPTION1;

                if (stockDB.updateSTKAltStockCodes(altStk)) {
                    dialog_.dismiss();

                    // Only a successful save records the trigger, and then the alternative-code
                    // list is reloaded.
                    myDB.createAppTrigger(
                            GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH,
                            "STKALTCODE",
                            "UPDATE",
                            "",
                            altStk.ALTCODE,
                            altStk.STOCKCODE,
                            altStk.LINKCODE,
                            "",
                            "",
                            ""
                    );

                    RefreshAltCodes();
                } else
                    dlg.ErrorDialog("Whoops, Failed to save alternative code");
            }
            catch(Exception e){
                dlg.ErrorDialog(e.getMessage());
                dialog_.dismiss();
            }
        });



        title.setText(Utils.fromHtml("New Alternative Code:"));
        dlg.StatusView(false,"");
        dialog_.show();

    }

    /**
     * Edits one of three cost pairs on STOCK. Entering either incl or excl recalculates the other
     * from VATRATE, and submit saves the whole master record.
     */
    void actChangeCost(){
        CloseActions();

        if(dialog_==null)
            dialog_ = new GenesisDialog(curActivity,Gravity.CENTER);

        StringBuilder message = new StringBuilder();
        message.append("<b>").append(STOCK.DESCRIPTION1).append("</b><br>");
        dialog_.setContentView(R.layout.dialog_change_price);
        TextView title = dialog_.findViewById(R.id.title);
        final TextInputEditText txtIncl = dialog_.findViewById(R.id.txtIncl);
        final TextInputEditText txtExcl = dialog_.findViewById(R.id.txtExcl);
        final Spinner spPriceCode = dialog_.findViewById(R.id.spPriceCode);

        TextView txtMessage = dialog_.findViewById(R.id.message);

        TextView lblPriceCode = dialog_.findViewById(R.id.lblPriceCode);
        lblPriceCode.setText("Cost Type");

        ImageButton btnClose = dialog_.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(V-> dialog_.dismiss());

        txtMessage.setText(Utils.fromHtml(message.toString()));
        Button btnSubmit = dialog_.findViewById(R.id.button);

        txtMessage.setText(Utils.fromHtml(message.toString()));

        // The switch cases below expect StripCode to yield the leading letter of each entry, so
        // any change to these labels must keep the "B", "C" and "S" prefixes in step with both
        // switches.
        String[] arrayCosts = {"B - BUY COST","C - LAST COST","S - SUPPLIER LIST COST" };
        ArrayAdapter<String> priceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arrayCosts );
        priceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
        spPriceCode.setAdapter(priceAdapter);

        // Android reports the spinner's first selection once it is laid out, so the price fields
        // start filled with the buy cost without any user action.
        spPriceCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int i, long lg) {
                String Select = arrayCosts[i];
                if (Select != null) {
                    String CODE = Utils.StripCode(Select);
                    switch (CODE) {
                        case "B":
                            txtIncl.setText(Utils.formatDecimal(STOCK.BuyCostIncl));
                            txtExcl.setText(Utils.formatDecimal(STOCK.BuyCostExcl));
                            break;
                        case "C":
                            txtIncl.setText(Utils.formatDecimal(STOCK.LastCostIncl));
                            txtExcl.setText(Utils.formatDecimal(STOCK.LastCostExcl));
                            break;
                        case "S":
                            txtIncl.setText(Utils.formatDecimal(STOCK.ListCostIncl));
                            txtExcl.setText(Utils.formatDecimal(STOCK.ListCostExcl));
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        });

        txtIncl.setOnClickListener(V->{
            try{
                // The field's current value is passed as the starting number for the keyboard.
                Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtIncl.getHint()).toString(), true, Utils.String2Float(Objects.requireNonNull(txtIncl.getText()).toString()), new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> results) {
                        String status  = Utils.Number_Map_String(results,0);
                        String message = Utils.Number_Map_String(results,1);
                        String value  = Utils.Number_Map_String(results,2);

                        if(status.equalsIgnoreCase("0")){

                            // Conversion runs only when VATRATE is non-zero or the item's VATCODE
                            // is "Z" (any case); otherwise the keyed value is dropped and both
                            // fields keep their previous text.
                            if(VATRATE!= 0 || STOCK.VATCODE.equalsIgnoreCase("Z")){
                                double Incl = Utils.String2Float(value);
                                double Excl = Utils.CalculateExcl(Incl,VATRATE);
                                txtIncl.setText(Utils.formatDecimal(Incl));
                                txtExcl.setText(Utils.formatDecimal(Excl));
                            }



                        }
                        else
                            curActivity.dlg.ErrorDialog(message);
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        curActivity.dlg.ErrorDialog(error.getMessage());
                    }
                });
            }
            catch(Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });

        txtExcl.setOnClickListener(V->{
            try{
                Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtExcl.getHint()).toString(), true, Utils.String2Float(Objects.requireNonNull(txtExcl.getText()).toString()), new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> results) {
                        String status  = Utils.Number_Map_String(results,0);
                        String message = Utils.Number_Map_String(results,1);
                        String value  = Utils.Number_Map_String(results,2);

                        if(status.equalsIgnoreCase("0")){

                            // Same rule as the incl field: with VATRATE at 0 and a VATCODE other
                            // than "Z", the entered excl value is discarded.
                            if(VATRATE!= 0 || STOCK.VATCODE.equalsIgnoreCase("Z")) {
                                double Excl = Utils.String2Float(value);
                                double Incl = Utils.CalculateIncl(Excl, VATRATE);
                                txtExcl.setText(Utils.formatDecimal(Excl));
                                txtIncl.setText(Utils.formatDecimal(Incl));
                            }



                        }
                        else
                            curActivity.dlg.ErrorDialog(message);
                    }

                    @Override
                    public void onActionError(Throwable error) {
                        curActivity.dlg.ErrorDialog(error.getMessage());
                    }
                });
            }
            catch(Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }
        });

        btnSubmit.setOnClickListener(V->{
            try{
                // Null only when the spinner has no selection, which is reported as an invalid
                // cost type.
                String Select = (String) spPriceCode.getSelectedItem();
                if(Select!=null){
                    double Incl= Utils.String2Float(Objects.requireNonNull(txtIncl.getText()).toString());
                    double Excl = Utils.String2Float(Objects.requireNonNull(txtExcl.getText()).toString());
                    String CODE = Utils.StripCode(Select);
                    // STOCK is changed in place before the save, and only the excl/incl pair for
                    // the chosen cost type is overwritten.
                    switch (CODE) {
                        case "B":
                            STOCK.BuyCostExcl = Excl;
                            STOCK.BuyCostIncl = Incl;
                            break;
                        case "C":
                            STOCK.LastCostExcl = Excl;
                            STOCK.LastCostIncl = Incl;
                            break;
                        case "S":
                            STOCK.ListCostExcl = Excl;
                            STOCK.ListCostIncl = Incl;
                            break;
                    }
                    if(stockDB.updateSTKMaster(STOCK)) {
                        // The last two trigger values are always DEFAULT_INCL and LastCostIncl,
                        // whichever cost type was edited.
                        myDB.createAppTrigger(
                                STOCK.CO,
                                STOCK.BRANCH,
                                "STKMST",
                                "UPDATE",
                                "STKMST",
                                "",
                                STOCK.STOCKCODE,
                                STOCK.LINKCODE,
                                STOCK.DESCRIPTION1,
                                String.valueOf(STOCK.DEFAULT_INCL),
                                String.valueOf(STOCK.LastCostIncl)
                        );
                        dialog_.dismiss();


                        RefreshPrices();

                    }
                    else {
                        dlg.ErrorDialog("Whoops, Failed to save cost");
                    }
                    // Runs on both success and failure, so the dialog closes even after the save
                    // error is shown.
                    dialog_.dismiss();
                }
                else
                    dlg.ErrorDialog("Please Select Valid Cost Type");
            }
            catch(Exception e){
                dlg.ErrorDialog(e.getMessage());
                dialog_.dismiss();
            }
        });

        title.setText(Utils.fromHtml("Change Cost:"));
        dlg.StatusView(false,"");
        dialog_.show();

    }


}

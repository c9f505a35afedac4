package za.co.melsania.standalonestock.views.stk;

import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputEditText;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.model.SysAudit;
import za.co.melsania.genesissystems.model.SysCodeMaster;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.views.widgets.spSysCodeMasterAdapter;

public class StockViewActivity extends MyAppActivity  {

    //region Variables
    private MyAppActivity curActivity = null;
    hubDB myDB;
    stockDB stockDB;
    private STKMaster STOCK;
    private String cost_parameter = "A";
    GenesisDialog dialog_;

    double VATRATE = 0.00;
    //endregion

    void actEditPrice(STKPrice old_price) {
        // Price edits need access flag 72 in the user's STK access map to be "Y"; anything else
        // shows the permission error instead.
        if (Utils.Number_Map_String(GENESIS.USER_STK_Access, 72).equalsIgnoreCase("Y")) {
            // The dialog is created once and reused; setContentView re-inflates the layout, so
            // every view and listener is bound afresh on each call.
            if (dialog_ == null)dialog_ = new GenesisDialog(curActivity, 17);
            final StringBuilder t = new StringBuilder();
            dialog_.setContentView(R.layout.dialog_change_price);
            TextView title = dialog_.findViewById(R.id.title);
            final TextInputEditText txtIncl = dialog_.findViewById(R.id.txtIncl);
            final TextInputEditText txtExcl = dialog_.findViewById(R.id.txtExcl);
            final Spinner spPriceCode = dialog_.findViewById(R.id.spPriceCode);
            TextView message = dialog_.findViewById(R.id.message);
            ImageButton btnClose = dialog_.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(view -> dialog_.dismiss());
            message.setText(Utils.fromHtml(""));
            Button saveButton = dialog_.findViewById(R.id.button);
            List<SysCodeMaster> items = myDB.getSysCodeMasters(GENESIS.CurrentProfile.CO, "SYSPRC");
            spSysCodeMasterAdapter spAdapter = new spSysCodeMasterAdapter(curActivity, R.layout.combo_item, R.id.txtTitle, items);
            spPriceCode.setAdapter(spAdapter);

            if (old_price != null) {
                t.append("GP <strong>").append(Utils.formatDecimal(old_price.GP)).append("%</strong>").append("<br/>").append("Mark Up <strong>").append(Utils.formatDecimal(old_price.MUP)).append("%</strong>");
                txtIncl.setText(Utils.formatDecimal(old_price.INCL));
                txtExcl.setText(Utils.formatDecimal(old_price.EXCL));
                // Builds a lookup key from CO, "SYSPRC" and the stored price code so indexOf can
                // find the matching spinner entry through SysCodeMaster equality.
                spPriceCode.setSelection(items.indexOf(new SysCodeMaster(GENESIS.CurrentProfile.CO, "SYSPRC", old_price.PRICECODE)));
            } else {
                t.append("New Price");
            }
            message.setText(Utils.fromHtml(t.toString()));
            txtIncl.setOnClickListener(view -> {
                try {
                    Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtIncl.getHint()).toString(), true, Utils.String2Float(Objects.requireNonNull(txtIncl.getText()).toString()), new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> item) {
                            String ERROR_REASON = Utils.Number_Map_String(item, 0);
                            String ERROR_MSG = Utils.Number_Map_String(item, 1);
                            String ERROR_NUMBER_VALUE = Utils.Number_Map_String(item, 2);
                            if (ERROR_REASON.equalsIgnoreCase("0")) {
                                // Edits are written straight into old_price when one exists, so
                                // the caller's object changes before Save is pressed.
                                STKPrice p = old_price;
                                if (p == null)p = new STKPrice();
                                SysCodeMaster pr_code = (SysCodeMaster) spPriceCode.getSelectedItem();
                                if (pr_code != null)p.PRICECODE = pr_code.CODE;
                                p.INCL = Utils.String2Float(ERROR_NUMBER_VALUE);
                                // EXCL is cleared so CalcPrice takes its INCL branch and derives
                                // EXCL from the typed inclusive price.
                                p.EXCL = 0.00;
                                p = CalcPrice(p);
                                txtIncl.setText(Utils.formatDecimal(p.INCL));
                                txtExcl.setText(Utils.formatDecimal(p.EXCL));
                            } else {
                                curActivity.dlg.ErrorDialog(ERROR_MSG);
                            }
                        }

                        @Override
                        public void onActionError(Throwable throwable) {
                            curActivity.dlg.ErrorDialog(throwable.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtExcl.setOnClickListener(view -> {
                try {
                    Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtExcl.getHint()).toString(), true, Utils.String2Float(Objects.requireNonNull(txtExcl.getText()).toString()), new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> item) {
                            String ERROR_REASON = Utils.Number_Map_String(item, 0);
                            String ERROR_MSG = Utils.Number_Map_String(item, 1);
                            String ERROR_NUMBER_VALUE = Utils.Number_Map_String(item, 2);
                            if (ERROR_REASON.equalsIgnoreCase("0")) {
                                STKPrice p = old_price;
                                if (p == null)p = new STKPrice();
                                SysCodeMaster pr_code = (SysCodeMaster) spPriceCode.getSelectedItem();
                                if (pr_code != null)p.PRICECODE = pr_code.CODE;
                                // INCL must be zero here, because CalcPrice only derives INCL from
                                // EXCL when INCL is zero.
                                p.INCL = 0.00;
                                p.EXCL = Utils.String2Float(ERROR_NUMBER_VALUE);
                                p = CalcPrice(p);
                                txtIncl.setText(Utils.formatDecimal(p.INCL));
                                txtExcl.setText(Utils.formatDecimal(p.EXCL));
                            } else {
                                curActivity.dlg.ErrorDialog(ERROR_MSG);
                            }
                        }

                        @Override
                        public void onActionError(Throwable throwable) {
                            curActivity.dlg.ErrorDialog(throwable.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            saveButton.setOnClickListener(view -> {
                STKPrice p = old_price;
                try {
                    if (old_price == null)p = new STKPrice();
                    SysCodeMaster pr_code = (SysCodeMaster) spPriceCode.getSelectedItem();
                    if (pr_code != null) {
                        p.PRICECODE = pr_code.CODE;
                        p.DESCRIPTION = pr_code.DESCRIPTION;
                    }

                    // A new price takes its price rule, rounding and default markup and GP from
                    // STK_Param entries 193 to 196.
                    if (old_price == null) {
                        p.PriceRule = Utils.Number_Map_String(GENESIS.STK_Param, 193);
                        p.Rounding = Utils.Number_Map_String(GENESIS.STK_Param, 194);
                        p.DEFAULTMUP = p.MUP = Utils.String2Double(Utils.Number_Map_String(GENESIS.STK_Param, 195));
                        p.DEFAULTGP = p.GP = Utils.String2Double(Utils.Number_Map_String(GENESIS.STK_Param, 196));
                    }

                    p.CO = STOCK.CO;
                    p.BRANCH = STOCK.BRANCH;
                    p.STOCKCODE = STOCK.STOCKCODE;
                    p.LINKCODE = STOCK.LINKCODE;

                    // Both fields are read back, but CalcPrice checks INCL first, so the inclusive
                    // figure decides EXCL.
                    p.EXCL = Utils.String2Float(Objects.requireNonNull(txtExcl.getText()).toString());
                    p.INCL = Utils.String2Float(Objects.requireNonNull(txtIncl.getText()).toString());
                    // An existing price with blank fields gets today's date and the parameter
                    // defaults, so CalcPrice always has a rounding rule.
                    if (p.FROMDATE.isEmpty()) p.FROMDATE = GENESIS.dateFormat.format(new Date());
                    if (p.PriceRule.isEmpty()) p.PriceRule = Utils.Number_Map_String(GENESIS.STK_Param, 193);
                    if (p.Rounding.isEmpty()) p.Rounding = Utils.Number_Map_String(GENESIS.STK_Param, 194);
                    p = CalcPrice(p);

                    if (stockDB.updateSTKPrice(p)) {
                        SysAudit a = new SysAudit();
                        a.CO = p.CO;
                        a.BRANCH = p.BRANCH;
                        a.ModCode = "STK";
                        a.FormCode = "STKPRC";
                        a.Account = p.PRICECODE;
                        a.FieldName = "SELLPRICE";
                        a.FieldDesc = "Price Rule [" + p.PriceRule + "] AUTO Update Price - " + p.PRICECODE;
                        a.StockCode = p.STOCKCODE;
                        a.LinkCode = p.LINKCODE;
                        a.Description1 = STOCK.DESCRIPTION1;
                        a.OldText = "Price Changes";
                        a.NewText = "Prices Shown: " + "Inclusive";
                        // A brand-new price logs 0 as its old exclusive value.
                        a.OldValue = old_price == null ? 0.00 : old_price.EXCL;
                        a.NewValue = p.EXCL;
                        myDB.createSysAudit(a);

                        dialog_.dismiss();

                        // The trigger and the one-off work registration only run after a
                        // successful save; the work name is unique per app id.
                        myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "STKPRICE", "UPDATE", "", p.PRICECODE, p.STOCKCODE, p.LINKCODE, "", "", "");
                        RefreshPrices();
                        Utils.RegisterOnceServerWork(curActivity, "ONCE_GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);
                    } else {
                        dlg.ErrorDialog("Whoops, Failed to save price");
                    }
                } catch (Exception ex) {
                    dlg.ErrorDialog(ex.getMessage());
                    dialog_.dismiss();
                }

            });

            title.setText(Utils.fromHtml("Edit Price:"));
            dlg.StatusView(false, "");
            dialog_.show();
        } else dlg.ErrorDialog("You Don't Have Permission To Update Prices." + "\n" + "Access No: 72" + "\n" + "Module: STK");
    }

    /**
     * Branch order sets the precedence: INCL, then EXCL, then markup, then GP. With VATRATE 15,
     * INCL 115 gives EXCL 100. With cost 80, MUP 25 gives EXCL 80 * 125 / 100 = 100, and GP 20
     * gives 80 / 80 * 100 = 100. MUP and GP are then recomputed as 20 / 80 * 100 = 25 and 20 / 100
     * * 100 = 20.
     */
    STKPrice CalcPrice(STKPrice p) {
        try {
            double SELLPRICE = 0.00;
            // Cost Parameter
            if (cost_parameter.equalsIgnoreCase("L")) SELLPRICE = STOCK.LastCostExcl;
            if (cost_parameter.equalsIgnoreCase("A")) SELLPRICE = STOCK.AvgCostExcl;


            // Calculate INCL and EXCL
            if (p.INCL > 0)
                p.EXCL = Utils.sg_RoundTo(p.INCL / ((VATRATE / 100.0) + 1), STOCK.SELLDECIMAL);
            if (p.EXCL > 0 && p.INCL == 0)
                p.INCL = Utils.sg_RoundTo(p.EXCL * ((VATRATE / 100.0) + 1), STOCK.SELLDECIMAL);
            if (p.EXCL == 0 && p.INCL == 0 && p.MUP > 0) {
                p.EXCL = SELLPRICE * ((p.MUP + 100) / 100);
                // Prices derived from cost are rounded to 2 decimals here, not to SELLDECIMAL.
                p.EXCL = Utils.sg_RoundTo(p.EXCL, 2);
                p.INCL = p.EXCL + Utils.sg_RoundTo(p.EXCL * VATRATE / 100, STOCK.SELLDECIMAL);
            }
            // GP only applies when markup is zero. A GP of 100 divides by zero and gives Infinity,
            // since double division does not throw.
            if (p.EXCL == 0 && p.INCL == 0 && p.MUP == 0 && p.GP > 0) {
                p.EXCL = SELLPRICE / (100 - p.GP) * 100;
                p.EXCL = Utils.sg_RoundTo(p.EXCL, 2);
                p.INCL = p.EXCL + Utils.sg_RoundTo(p.EXCL * VATRATE / 100, STOCK.SELLDECIMAL);
            }
            // The rounding rule acts on the inclusive price. EXCL is then always re-derived from
            // it, so a typed EXCL can shift slightly.
            p.INCL = Utils.sld_Price_Rounding(Utils.sg_RoundTo(p.INCL, 2), p.Rounding);
            p.EXCL = Utils.sg_RoundTo(p.INCL / ((VATRATE / 100.0) + 1), STOCK.SELLDECIMAL);
            double dif = p.EXCL - SELLPRICE;
            // End Calculate INCL and EXCL
            if (SELLPRICE > 0 && dif != 0)
                p.MUP = Utils.sg_RoundTo((dif / SELLPRICE) * 100, STOCK.SELLDECIMAL);
            if (dif != 0 && p.EXCL > 0)
                p.GP = Utils.sg_RoundTo((dif / p.EXCL) * 100, STOCK.SELLDECIMAL);
            return p;
        } catch (Exception ex) {
            // Any exception during calculation yields null instead of a price.
            return null;
        }
    }

    //region ViewSTKTxan
    void ViewSTKTxan() {
        // Open actions are closed before the transactions screen starts.
        CloseActions();
        Intent it = new Intent(curActivity, STKTransactionsActivity.class);
        // The stock master travels as an intent extra, so STKMaster must be serializable or
        // parcelable.
        it.putExtra("STKMASTER", STOCK);
        launchActivity.launch(it);
    }
    //endregion
}

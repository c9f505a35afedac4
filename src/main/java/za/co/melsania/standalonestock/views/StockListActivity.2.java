package za.co.melsania.standalonestock.views;

import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.SysTax;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.spVATadapter;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.R;

/**
 * Activity that prompts for a barcode and creates new local stock items, each through a
 * GenesisDialog opened on curActivity.
 */
public class StockListActivity extends MyAppActivity {
    hubDB mDB;
    /**
     * Holds the most recently opened dialog; each prompt replaces it, and its listeners dismiss
     * whatever this field holds when they run.
     */
    GenesisDialog dialog_new;
    stockDB myDB;
    private MyAppActivity curActivity;

    /**
     * Asks for a barcode and passes it to CheckGlobal. An empty entry shows an error and leaves
     * the dialog open for another try.
     */
    void PromptBarcode() {
        CloseActions();
        try {
            dialog_new = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog_new.setContentView(R.layout.dialog_input);

            TextView title = dialog_new.findViewById(R.id.title);
            TextView message = dialog_new.findViewById(R.id.message);
            TextInputLayout vwInput = dialog_new.findViewById(R.id.vwInput);

            final TextInputEditText txtInput = dialog_new.findViewById(R.id.txtInput);
            ImageButton btnClose = dialog_new.findViewById(R.id.btnClose);
            Button button = dialog_new.findViewById(R.id.button);

            message.setVisibility(View.GONE);
            vwInput.setHint("Barcode");

            btnClose.setOnClickListener(v -> dialog_new.dismiss());
            button.setOnClickListener(v -> {
                try {
                    // requireNonNull turns a null Editable into an exception, which the catch
                    // below shows as an error dialog.
                    String Barcode = Objects.requireNonNull(txtInput.getText()).toString();
                    if (Barcode.isEmpty()) {
                        curActivity.dlg.ErrorDialog("Barcode missing!!");
                        return;
                    }

                    // The input dialog is dismissed before CheckGlobal runs, so anything
                    // CheckGlobal shows is not stacked under this prompt.
                    dialog_new.dismiss();
                    CheckGlobal(Barcode);
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });
            title.setText(Utils.fromHtml("Check Barcode"));

            txtInput.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, txtInput, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> result) {
                            // The keyboard result is keyed by position: 0 is the error code, 1 the
                            // message, 2 the entered text. Only an error code of "0" counts as
                            // success.
                            String Err = Utils.Number_Map_String(result, 0);
                            String Mess = Utils.Number_Map_String(result, 1);
                            String Data = Utils.Number_Map_String(result, 2);

                            if (Err.equalsIgnoreCase("0")) {
                                txtInput.setText(Data);
                            } else {
                                curActivity.dlg.ErrorDialog(Mess);
                            }
                        }

                        @Override
                        public void onActionError(Throwable t) {
                            curActivity.dlg.ErrorDialog(t.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtInput.setFocusable(true);
            // Focus is requested once the dialog is shown rather than before show().
            dialog_new.setOnShowListener(dialog -> txtInput.requestFocus());
            dialog_new.show();
        } catch (Exception e) {
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Builds the new-stock dialog for the given stock type. "E" creates empty stock with no scale
     * option, and any other value creates normal stock. Entry runs as a chain of keyboards: code,
     * description, units, price, cost.
     */
    void EditStock(String stockType) {
        try {
            dialog_new = new GenesisDialog(curActivity, Gravity.CENTER);
            dialog_new.setContentView(R.layout.dialog_new_stock_local);

            TextView title = dialog_new.findViewById(R.id.title);
            final TextInputEditText txtPrice = dialog_new.findViewById(R.id.txtPrice);
            final TextInputEditText txtCost = dialog_new.findViewById(R.id.txtCost);
            final TextInputEditText txtDescription = dialog_new.findViewById(R.id.txtDescription);
            final TextInputEditText txtUnits = dialog_new.findViewById(R.id.txtUnits);
            final TextInputEditText txtCode = dialog_new.findViewById(R.id.txtCode);
            final Spinner spVAT = dialog_new.findViewById(R.id.spVAT);
            final Spinner spScaleType = dialog_new.findViewById(R.id.spScaleType);
            final View vwScaleType = dialog_new.findViewById(R.id.vwScaleType);
            final Switch swtScaleItem = dialog_new.findViewById(R.id.swtScaleItem);
            // The VAT spinner is filled from the system tax list in mDB.
            List<SysTax> stax = mDB.getSysTAXes();
            spVATadapter adapter_vat = new spVATadapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item,
                    za.co.melsania.genesissystems.R.id.txtTitle, stax);
            spVAT.setAdapter(adapter_vat);

            ImageButton btnClose = dialog_new.findViewById(R.id.btnClose);
            Button button = dialog_new.findViewById(R.id.button);

            swtScaleItem.setOnCheckedChangeListener((compoundButton, checked) -> {
                vwScaleType.setVisibility(checked ? View.VISIBLE : View.GONE);
            });

            btnClose.setOnClickListener(v -> dialog_new.dismiss());
            button.setOnClickListener(v -> {
                try {
                    // May be null when the tax list is empty; VATCODE then falls back to "Z".
                    SysTax vat = (SysTax) spVAT.getSelectedItem();
                    String code = Objects.requireNonNull(txtCode.getText()).toString();
                    // A missing stock code stops the save and keeps the dialog open.
                    if (code.isEmpty()) {
                        curActivity.dlg.ErrorDialog("Sorry, Stock Code is required!");
                        return;
                    }

                    String Desc = Objects.requireNonNull(txtDescription.getText()).toString();
                    // Units are read as an int, although the units keyboard is seeded with a
                    // double.
                    int Units = Utils.String2Int(Objects.requireNonNull(txtUnits.getText()).toString());
                    double Price = Utils.String2Double(Objects.requireNonNull(txtPrice.getText()).toString());
                    double Cost = Utils.String2Double(Objects.requireNonNull(txtCost.getText()).toString());
                    // The spinner text goes through StripCode before it is stored. Whatever it
                    // gives is replaced by "N" when the item is not a scale item, so SCALETYPE is
                    // "N" whenever SCALEITEM is "N".
                    String ScaleType = Utils.StripCode(spScaleType.getSelectedItem().toString());
                    if (!swtScaleItem.isChecked()) {
                        ScaleType = "N";
                    }


                    STKMaster item = new STKMaster();
                    item.CO = GENESIS.CurrentProfile.CO;
                    item.BRANCH = GENESIS.CurrentProfile.BRANCH;
                    item.STOCKTYPE = stockType;
                    // An empty stock type is stored as "N".
                    if (item.STOCKTYPE.isEmpty()) {
                        item.STOCKTYPE = "N";
                    }
                    item.VATCODE = vat != null ? vat.taxCode : "Z";
                    item.STOCKCODE = code;
                    item.SCALEITEM = swtScaleItem.isChecked() ? "Y" : "N";
                    item.SCALETYPE = ScaleType;

                    // Clears the marker from an earlier duplicate attempt so it does not linger
                    // after a corrected code.
                    txtCode.setError(null);
                    // A code that already exists for this CO and BRANCH is rejected and the dialog
                    // stays open for a new code. Only a new code gets its description, units,
                    // price and cost filled in and saved.
                    if (myDB.checkSTKMasterCode(item.CO, item.BRANCH, item.STOCKCODE)) {
                        txtCode.setError("Stock Code Already Exists!");
                        curActivity.dlg.ErrorDialog("Stock Code Already Exists!");
                    } else {
                        item.DESCRIPTION1 = Desc;
                        item.UNITS = Units;
                        item.DEFAULT_INCL = Price;
                        item.LastCostIncl = Cost;

                        // The dialog is dismissed only after UpdateStock returns. If it throws,
                        // the catch shows the error and the entries stay in place.
                        UpdateStock(item, "STKMST", false);
                        dialog_new.dismiss();
                    }
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            // For empty stock the switch is both hidden and unchecked, so the save always writes
            // SCALEITEM "N" and SCALETYPE "N".
            if (stockType.equalsIgnoreCase("E")) {
                title.setText(Utils.fromHtml("New Empty Stock"));
                swtScaleItem.setVisibility(View.GONE);
                swtScaleItem.setChecked(false);
            } else {
                //Normal Stock
                swtScaleItem.setVisibility(View.VISIBLE);
                title.setText(Utils.fromHtml("New Normal Stock"));
            }

            txtCode.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, txtCode, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> result) {
                            String Err = Utils.Number_Map_String(result, 0);
                            String Mess = Utils.Number_Map_String(result, 1);
                            String Data = Utils.Number_Map_String(result, 2);

                            // On success the next field's click is triggered, which opens its
                            // keyboard. From code the chain moves on to description.
                            if (Err.equalsIgnoreCase("0")) {
                                txtCode.setText(Data);
                                txtDescription.performClick();
                            } else {
                                curActivity.dlg.ErrorDialog(Mess);
                            }
                        }

                        @Override
                        public void onActionError(Throwable t) {
                            curActivity.dlg.ErrorDialog(t.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtDescription.setOnClickListener(v -> {
                try {
                    Utils.OpenFullKeyboard(curActivity, txtDescription, true, new ActionListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> result) {
                            String Err = Utils.Number_Map_String(result, 0);
                            String Mess = Utils.Number_Map_String(result, 1);
                            String Data = Utils.Number_Map_String(result, 2);

                            // After description the chain moves on to units.
                            if (Err.equalsIgnoreCase("0")) {
                                txtDescription.setText(Data);
                                txtUnits.performClick();
                            } else {
                                curActivity.dlg.ErrorDialog(Mess);
                            }
                        }

                        @Override
                        public void onActionError(Throwable t) {
                            curActivity.dlg.ErrorDialog(t.getMessage());
                        }
                    });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtPrice.setOnClickListener(v -> {
                try {
                    // The keyboard opens seeded with the current price. 18 is passed the same way
                    // for cost and 10 for units.
                    Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtPrice.getHint()).toString(), true,
                            Utils.String2Double(Objects.requireNonNull(txtPrice.getText()).toString()), new ActionListenerCallback() {
                                @Override
                                public void onActionComplete(SparseArray<String> result) {
                                    String Err = Utils.Number_Map_String(result, 0);
                                    String Mess = Utils.Number_Map_String(result, 1);
                                    String Data = Utils.Number_Map_String(result, 2);

                                    // After price the chain moves on to cost.
                                    if (Err.equalsIgnoreCase("0")) {
                                        txtPrice.setText(Data);
                                        txtCost.performClick();
                                    } else {
                                        curActivity.dlg.ErrorDialog(Mess);
                                    }
                                }

                                @Override
                                public void onActionError(Throwable t) {
                                    curActivity.dlg.ErrorDialog(t.getMessage());
                                }
                            });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtCost.setOnClickListener(v -> {
                try {
                    Utils.OpenNumberKeyboard(curActivity, 18, Objects.requireNonNull(txtCost.getHint()).toString(), true,
                            Utils.String2Double(Objects.requireNonNull(txtCost.getText()).toString()), new ActionListenerCallback() {
                                @Override
                                public void onActionComplete(SparseArray<String> result) {
                                    String Err = Utils.Number_Map_String(result, 0);
                                    String Mess = Utils.Number_Map_String(result, 1);
                                    String Data = Utils.Number_Map_String(result, 2);

                                    // Cost is the last field in the chain, so nothing further is
                                    // opened and the user saves with the button.
                                    if (Err.equalsIgnoreCase("0")) {
                                        txtCost.setText(Data);
                                    } else {
                                        curActivity.dlg.ErrorDialog(Mess);
                                    }
                                }

                                @Override
                                public void onActionError(Throwable t) {
                                    curActivity.dlg.ErrorDialog(t.getMessage());
                                }
                            });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            txtUnits.setOnClickListener(v -> {
                try {
                    Utils.OpenNumberKeyboard(curActivity, 10, Objects.requireNonNull(txtUnits.getHint()).toString(), true,
                            Utils.String2Double(Objects.requireNonNull(txtUnits.getText()).toString()), new ActionListenerCallback() {
                                @Override
                                public void onActionComplete(SparseArray<String> result) {
                                    String Err = Utils.Number_Map_String(result, 0);
                                    String Mess = Utils.Number_Map_String(result, 1);
                                    String Data = Utils.Number_Map_String(result, 2);

                                    // After units the chain moves on to price.
                                    if (Err.equalsIgnoreCase("0")) {
                                        txtUnits.setText(Data);
                                        txtPrice.performClick();
                                    } else {
                                        curActivity.dlg.ErrorDialog(Mess);
                                    }
                                }

                                @Override
                                public void onActionError(Throwable t) {
                                    curActivity.dlg.ErrorDialog(t.getMessage());
                                }
                            });
                } catch (Exception e) {
                    curActivity.dlg.ErrorDialog(e.getMessage());
                }
            });

            dialog_new.show();
            // Opening the code keyboard right after show() starts the entry chain without an extra
            // tap.
            txtCode.performClick();
        } catch (Exception e) {
            dlg.ErrorDialog(e.getMessage());
        }
    }
}

package za.co.melsania.standalonestock.views;
import android.Manifest;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.HashMap;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

public class StockListActivity extends MyAppActivity {
    private MyAppActivity curActivity;
    LOCAL_SESSION session;
    stockDB myDB;

    String WH = "";
    String PRICECODE;

    private boolean hasFilePermission() {
        int status = ContextCompat.checkSelfPermission(curActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return status == PackageManager.PERMISSION_GRANTED;
    }

    void actExportCSVRecord() {
        CloseActions();
        try {

            /* File Permissions */
            String[] appPerms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

            if (hasFilePermission()) {
                curActivity.dlg.StatusView(true, "Please wait...");
                // The export runs on an IO thread and any exception becomes a result map with code
                // "E-0006", so failures reach onNext as an error dialog rather than onError.
                Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
                    SparseArray<String> result = new SparseArray<>();
                    try {
                        //Load required globals
                        PRICECODE = session.PRICECODE;
                        WH = session.DEFWH;
                        // The price code falls back from the session to branch parameter 6, then
                        // to "01". The warehouse falls back only to parameter 1 and may stay
                        // empty.
                        if (PRICECODE.isEmpty()) {
                            PRICECODE = Utils.Number_Map_String(GENESIS.BR_Param, 6);
                        }
                        if (PRICECODE.isEmpty()) {
                            PRICECODE = "01";
                        }
                        if (WH.isEmpty()) {
                            WH = Utils.Number_Map_String(GENESIS.BR_Param, 1);
                        }
                        return myDB.exportSTKMastersToCSV(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, PRICECODE, WH, new HashMap<>(), "", 1000);
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        result.put(0, "E-0006");
                        result.put(1, e.getMessage());
                        result.put(2, "");
                        return result;
                    }
                });

                // Results are observed on the main thread because the dialogs and the folder
                // opener touch the UI.
                observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SparseArray<String> dat) {
                        try {
                            curActivity.dlg.StatusView(false, "");
                            // Key 0 holds the result code and key 1 the message. Only a code of
                            // "0" counts as success.
                            String intCode = Utils.Number_Map_String(dat, 0);
                            String strMsg = Utils.Number_Map_String(dat, 1);
                            if (!intCode.isEmpty()) {
                                if (intCode.equalsIgnoreCase("0")) {
                                    // The exports folder opens whether the success dialog closes
                                    // normally or with an error.
                                    curActivity.dlg.SuccessDialog(strMsg, new DialogUtils.DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            Utils.OpenFolder(curActivity, GENESIS.EXPORTS_DIR.getAbsolutePath());
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            Utils.OpenFolder(curActivity, GENESIS.EXPORTS_DIR.getAbsolutePath());
                                        }
                                    });
                                } else {
                                    curActivity.dlg.ErrorDialog(strMsg);
                                }
                            } else {
                                curActivity.dlg.ErrorDialog(strMsg);
                            }
                        } catch (Exception e) {
                            curActivity.dlg.ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        curActivity.dlg.ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            } else {
                Toast.makeText(curActivity, "[FILE] Permission Required", Toast.LENGTH_LONG).show();
                // The export is not resumed here after permission is granted, so the user must
                // start it again.
                ActivityCompat.requestPermissions(curActivity, appPerms, 1);
            }
        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
        }

    }
}

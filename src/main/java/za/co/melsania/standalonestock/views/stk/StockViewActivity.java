package za.co.melsania.standalonestock.views.stk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.accountDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.model.STKAltBarcode;
import za.co.melsania.genesissystems.model.STKAltStockCode;
import za.co.melsania.genesissystems.model.STKBalance;
import za.co.melsania.genesissystems.model.STKCprDet;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKMstSize;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.R;

public class StockViewActivity extends MyAppActivity {

    private ImageView imgLogo;
    TextView txtHeader;

    hubDB myDB;
    stockDB stockDB;
    accountDB ACCDB;
    GenesisDialog dialog_;

    private ListView lstAltCodes,lstBarcodes,lstPrices;
    private TextView lblInfo,lblSize,lblBalances,lblPrices;
    private View pnlSize,pnlAltCodes,pnlBarcodes,pnlBalances,pnlPrices;
    private ImageView picMain;
    private FloatingActionMenu vwActions,vwTools;
    private String cost_parameter = "A";

    private MyAppActivity curActivity = null;

    private LOCAL_SESSION session;
    private STKMaster STOCK;
    /**
     * Lists start empty rather than null, so they can be read before any data is loaded.
     */
    List<STKMstSize> stocksize = new ArrayList<>();
    List<STKAltBarcode> barcodes = new ArrayList<>();
    List<STKAltStockCode> altStockCodes = new ArrayList<>();
    List<STKBalance> balance = new ArrayList<>();
    List<STKPrice> prices = new ArrayList<>();
    List<STKCprDet> promos_CPR = new ArrayList<>();
    double VATRATE = 0.00;

    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Null intents and actions other than "network_status" are ignored; the action is
                // matched case-insensitively.
                if (intent != null && intent.getAction() != null) {
                    if (intent.getAction().equalsIgnoreCase("network_status")) {
                        boolean server_reachable = intent.getBooleanExtra("server_reachable", false);
                        boolean connected = intent.getBooleanExtra("connected", false);
                        Drawable icon = ContextCompat.getDrawable(context, za.co.melsania.genesissystems.R.drawable.cloud_error_32);
                        // Picks the icon from both flags: connected and reachable shows
                        // cloud_ok_32, connected but unreachable shows cloud_32, and not connected
                        // shows cloud_error_32 whatever server_reachable says. Missing extras
                        // default to false, so they give the error icon.
                        icon = connected ? server_reachable ? ContextCompat.getDrawable(context, za.co.melsania.genesissystems.R.drawable.cloud_ok_32) : ContextCompat.getDrawable(context, za.co.melsania.genesissystems.R.drawable.cloud_32) : icon;
                        imgLogo.setImageDrawable(icon);
                    }
                }
            } catch (Exception e) {
                // Any failure here is swallowed and the current icon is left as it was.
                e.fillInStackTrace();
            }
        }
    };

    /**
     * Registered in a field initializer so the launcher exists before the activity starts, which
     * AndroidX requires of registerForActivityResult.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    session = new LOCAL_SESSION(curActivity);
                    Intent data = result.getData();
                    // Only RESULT_OK results are handled; for any other code just the session
                    // rebuilt above is kept.
                    if (result.getResultCode() == RESULT_OK) {
                        session = new LOCAL_SESSION(curActivity);
                        // Throws NullPointerException if a child returns RESULT_OK without a data
                        // intent.
                        Bundle bn = Objects.requireNonNull(data).getExtras();
                        String status = "";
                        String msg = "";
                        if (bn != null) {
                            status = bn.containsKey("Status") ? bn.getString("Status") : "";
                            if (bn.containsKey("Message")) {
                                msg = bn.getString("Message");
                            }
                            // "MSG" is read after "Message", so when both extras are present "MSG"
                            // wins.
                            if (bn.containsKey("MSG")) {
                                msg = bn.getString("MSG");
                            }
                        }
                        // Status is lowercased, so "X" and "XX" also match. A missing or unknown
                        // status matches no case and nothing happens.
                        switch (Objects.requireNonNull(status).toLowerCase()) {
                            case "0": {
                                // The success dialog appears only for a non-empty message, but the
                                // refresh always runs on status "0".
                                if (!Objects.requireNonNull(msg).isEmpty()) {
                                    dlg.SuccessDialog(msg);
                                }
                                RefreshMethod();
                            }
                            break;
                            case "1": {
                                if (!Objects.requireNonNull(msg).isEmpty()) {
                                    dlg.ErrorDialog(msg);
                                }
                            }
                            break;
                            case "x": {
                                curActivity.finish();
                            }
                            break;
                            case "xx": {
                                // Reloads STOCK from the launching intent and reinitialises
                                // GENESIS if it needs a restart.
                                DB_INI();
                            }
                            break;
                            case "x-1": {
                                // pass the result back to the calling screen and close
                                Intent intent = new Intent();
                                intent.putExtra("Status", "0");
                                intent.putExtra("MSG", msg);
                                setResult(RESULT_OK, intent);
                                curActivity.finish();
                            }
                            break;
                        }
                    }
                }
            });

    void NetStatus() {
        // Does nothing until imgLogo is bound, so it must be called after findViewById in
        // loadHeader_Controls.
        if (imgLogo != null) {
            // The network check runs on the io scheduler and the icon is set on the main thread.
            // The codes are -1 for an exception, 0 for no network, 1 for network without the
            // server online, and 2 for the server online.
            Observable.fromCallable(() -> {
                int result = 0;
                try {
                    if (Utils.isNetworkConnected(curActivity)) {
                        boolean server_reached = GENESIS.connection != null && GENESIS.connection.IsOnline();
                        if (server_reached) {
                            result = 2;
                        }else result = 1;
                    }
                }catch (Exception ex){
                    result = -1;
                    ex.fillInStackTrace();
                }
                return result;
            }).
                    subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Observer<Integer>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(Integer integer) {
                            // The status view is hidden before the icon changes, even when the
                            // check ended with an error code.
                            curActivity.dlg.StatusView(false,"");
                            try {
                                Drawable icon =ContextCompat.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_error_32);
                                // Codes 0 and -1 both keep the default cloud_error_32 icon.
                                switch (integer){
                                    case 1: {
                                        icon =ContextCompat.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_32);
                                    }
                                    break;
                                    case 2: {
                                        icon = ContextCompat.getDrawable(curActivity, za.co.melsania.genesissystems.R.drawable.cloud_ok_32);
                                    }
                                    break;
                                }
                                imgLogo.setImageDrawable(icon);
                            } catch (Exception e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });

        }
    }

    void Out() {
        curActivity.finish();
    }

    void DB_INI(){

        Bundle bn = this.getIntent().getExtras();
        if (bn != null) {
            if(bn.containsKey("STKMASTER")){

                STOCK=(STKMaster) bn.get("STKMASTER");

            }
        }

        // finish() does not return from this method, so the restart check below still runs when
        // STOCK is null.
        if(STOCK == null) Out();

        if (GENESIS.NeedsRestart()) {

            // Needs session to be set, and ini runs before LoadLocalParameters.
            GENESIS.ini(curActivity,session.APP_ID,session.APP_MODULE);
            GENESIS.LoadLocalParameters(curActivity);

        }

    }

    void loadHeader_Controls() {

        final ImageButton btnPower = findViewById(R.id.btnPower);
        txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("<b>Stock</b> - <b>" + getResources().getString(R.string.app_name) + "</b>"));
        btnPower.setOnClickListener(v -> Out());
        //NET
        imgLogo = findViewById(R.id.imgLogo);
        // Called after imgLogo is assigned; an earlier call would be skipped by the null check in
        // NetStatus.
        NetStatus();
        imgLogo.setOnClickListener(v -> Utils.OpenAbout(curActivity,""));
    }

    void loadMain_Controls(){

        lblInfo = findViewById(R.id.lblInfo);
        picMain = findViewById(R.id.picMain);

        pnlAltCodes = findViewById(R.id.pnlAltCodes);
        lstAltCodes = findViewById(R.id.lstAltCodes);
        pnlBarcodes = findViewById(R.id.pnlBarcodes);
        lstBarcodes = findViewById(R.id.lstBarcodes);
        pnlBalances = findViewById(R.id.pnlBalances);
        lblBalances = findViewById(R.id.lblBalances);
        pnlPrices = findViewById(R.id.pnlPrices);
        lblPrices = findViewById(R.id.lblPrices);
        lstPrices = findViewById(R.id.lstPrices);
        Button btnEdit = findViewById(R.id.btnEdit);
        pnlSize = findViewById(R.id.pnlSize);
        lblSize = findViewById(R.id.lblSize);

        //ACTIONS MENU
        vwActions = findViewById(R.id.vwActions);
        FloatingActionButton subHistory = findViewById(R.id.btnHistory);
        FloatingActionButton subChangePrice = findViewById(R.id.subChangePrice);
        FloatingActionButton subChangeCost = findViewById(R.id.subChangeCost);
        FloatingActionButton subPFIFile = findViewById(R.id.subPFIFile);

        FloatingActionButton subTransactions = findViewById(R.id.subTransactions);
        FloatingActionButton subSync = findViewById(R.id.subSync);

        FloatingActionButton subNewAltBarcode = findViewById(R.id.subAddAltBarcode);
        FloatingActionButton subNewAltStockCode = findViewById(R.id.subAddAltStockCode);
        //TOOLS MENU
        vwTools = findViewById(R.id.vwTools);
        FloatingActionButton subSharedPFIFolder = findViewById(R.id.subSharedPFIFolder);

        subTransactions.setOnClickListener(v -> ViewSTKTxan());
        subSync.setOnClickListener(v-> actImportRecord());
        subNewAltBarcode.setOnClickListener(v-> actNewAltBarcode());
        subNewAltStockCode.setOnClickListener(v-> actNewAltStockCode());


        subSharedPFIFolder.setOnClickListener(v-> actSettingPFI());

        subChangePrice.setOnClickListener(v-> actEditPrice(null));
        subChangeCost.setOnClickListener(v-> actChangeCost());
        btnEdit.setOnClickListener(v -> actEditDetails());
        subPFIFile.setOnClickListener(v -> actExtractPFIFile());
        // The history button only closes the actions menu.
        subHistory.setOnClickListener(v-> CloseActions());

        // Runs last, after every view field above has been bound.
        SetupPage();

    }

    void CloseActions(){

        vwActions.close(true);

    }

}

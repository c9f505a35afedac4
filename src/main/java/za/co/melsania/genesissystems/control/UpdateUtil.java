/*
 * Runs a Play Core in-app update. The constructor builds the update manager and a state listener.
 * inAppSetup registers that listener and then asks Play for update info, and RunInApp_Update
 * starts the flexible flow when an allowed update is offered. When the listener sees the download
 * finish, or a later check finds one already downloaded, a snackbar offers a restart that calls
 * completeUpdate. The listener removes itself once the install is reported.
 */
package za.co.melsania.genesissystems.control;

import android.app.Activity;
import android.content.IntentSender;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * In-app update through Google Play (flexible flow): RunInApp_Update starts the update when Play
 * offers one, inAppSetup also listens for the download to finish, and the finished download is
 * installed from a snackbar.
 */
public class UpdateUtil {
    public static final int UPDATE_REQUEST_CODE = 999;
    private final Activity activity;
    public AppUpdateManager mAppUpdateManager;
    public int inAppUpdateType = AppUpdateType.FLEXIBLE;
    public InstallStateUpdatedListener installStateUpdatedListener;

    public UpdateUtil(Activity activity) {
        this.activity = activity;
        try {
            // If the factory throws, the manager stays null, and every method below then returns
            // without doing anything.
            mAppUpdateManager = AppUpdateManagerFactory.create(activity);
            installStateUpdatedListener = state -> {
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    popupSnackBarForCompleteUpdate();
                } else if (state.installStatus() == InstallStatus.INSTALLED && mAppUpdateManager != null) {
                    // After this, the listener hears nothing more until inAppSetup registers it
                    // again.
                    mAppUpdateManager.unregisterListener(installStateUpdatedListener);
                }
            };
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    public void inAppSetup() {
        if (mAppUpdateManager == null) return;
        mAppUpdateManager.registerListener(installStateUpdatedListener);
        RunInApp_Update();
    }

    public void RunInApp_Update() {
        if (mAppUpdateManager == null) return;
        mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            try {
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(inAppUpdateType)) {
                    // The flow's result is delivered to the activity under UPDATE_REQUEST_CODE.
                    mAppUpdateManager.startUpdateFlowForResult(info, inAppUpdateType, activity, UPDATE_REQUEST_CODE);
                } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    popupSnackBarForCompleteUpdate();
                }
            } catch (IntentSender.SendIntentException e) {
                e.fillInStackTrace();
            }
        });
    }

    public void popupSnackBarForCompleteUpdate() {
        View root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        // LENGTH_INDEFINITE keeps the prompt up until the user acts or it is dismissed.
        Snackbar snackbar = Snackbar.make(root, "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RESTART", v -> {
            if (mAppUpdateManager != null) mAppUpdateManager.completeUpdate();
        });
        snackbar.show();
    }
}

/*
 * Builds the settings dashboard: onCreate and onCreateView read the SELECT_BRANCH flag, decide
 * whether the user counts as an admin, and then wire the header and a grid of setting cards. Each
 * card navigates through the NavController to its own destination. Card visibility is set first by
 * admin_user. For users other than DEVUSER, ROOT or SYSADMIN it is then overridden by numbered "Y"
 * flags loaded from the database. A header menu dialog opens other screens through one shared
 * launcher, whose callback turns a returned Status into a success dialog, an error dialog, or
 * finishing the host activity.
 */
package za.co.melsania.genesissystems.views.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.views.LogFileActivity;
import za.co.melsania.genesissystems.views.NotificationListActivity;
import za.co.melsania.genesissystems.views.ReportsActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

/**
 * Expects to be hosted by a MyAppActivity; onCreateView casts getActivity() to it and skips all
 * setup if the result is null.
 */
public class SettingsDashFragment extends Fragment {
	
	/**
	 * Set in onCreateView; the click handlers and the result callback use it for dialogs (through
	 * its dlg field), for results and for finishing, so they rely on onCreateView having run with
	 * a parent.
	 */
	private MyAppActivity curActivity;
	/**
	 * Opened in onCreateView, recreated by the update button if it is null, and closed in
	 * onDestroy.
	 */
	hubDB myDB;
	String query ="";
	NavController navController;

	/**
	 * Numbered access flags filled by loadMain_Controls for the current profile; it stays the
	 * empty map created here when there is no current profile.
	 */
	SparseArray<String> USER_MOD_Access = new SparseArray<>();
	/**
	 * Set in onCreateView before loadMain_Controls reads it to choose which cards to show.
	 */
	boolean admin_user = false;

	/**
	 * Restored from saved state or intent extras, and forced to false when the profile group is
	 * not GENESIS. It is passed to the server import screen and adds an asterisk after the shop
	 * code in the info label.
	 */
	private boolean SELECT_BRANCH = false;

	private ImageView picMain;
	private TextView lblDisplay;
	private FloatingActionMenu vwActions;

	/**
	 * Finishes the host activity with RESULT_OK and a Status extra of "0", so whoever started the
	 * host gets that result.
	 */
	void Out(){
		Intent intent = new Intent();
		intent.putExtra("Status","0");
		curActivity.setResult(Activity.RESULT_OK,intent);
		curActivity.finish();
	}
	
	/**
	 * Shows a centered menu dialog in which every button first dismisses the dialog; most buttons
	 * open a screen through launchActivity, so their results come back through its callback. Any
	 * exception while building the dialog is shown in the host's error dialog.
	 */
	void MainMenu(){
		try {
			GenesisDialog dialog = new GenesisDialog(curActivity, Gravity.CENTER);
			dialog.setContentView(R.layout.dialog_setting_menu);
			final TextView title = dialog.findViewById(R.id.title);
			final TextView message = dialog.findViewById(R.id.message);
			
			final ImageButton btnClose = dialog.findViewById(R.id.btnClose);
			btnClose.setOnClickListener(v -> dialog.dismiss());
			
			final Button btnNotifications = dialog.findViewById(R.id.btnNotifications);
			final Button btnServerImport = dialog.findViewById(R.id.btnServerImport);
			final Button btnApiHost = dialog.findViewById(R.id.btnApiHost);
			final Button btnAppManual = dialog.findViewById(R.id.btnAppManual);
			final Button btnMelsaNia = dialog.findViewById(R.id.btnMelsaNia);
			final Button btnWhatsNew = dialog.findViewById(R.id.btnWhatsNew);
			final Button btnLogFile = dialog.findViewById(R.id.btnLogFile);
			final Button btnUpdate = dialog.findViewById(R.id.btnUpdate);
			final Button btnAbout = dialog.findViewById(R.id.btnAbout);
			final Button btnReports = dialog.findViewById(R.id.btnReports);
			
			// The Utils helpers receive launchActivity, so the screens they open also report back
			// through the shared callback.
			btnWhatsNew.setOnClickListener(v -> {
				Utils.OpenAppNotes(curActivity, launchActivity);
				dialog.dismiss();
			});
			
			btnMelsaNia.setOnClickListener(v -> {
				Utils.OpenServerApps(curActivity, false, launchActivity);
				dialog.dismiss();
			});
			
			btnApiHost.setOnClickListener(v -> {
				dialog.dismiss();
				Utils.OpenServerHost(curActivity, false, launchActivity);
			});
			
			btnAppManual.setOnClickListener(v -> {
				dialog.dismiss();
				Utils.OpenManualPDF(curActivity, launchActivity);
			});
			
			btnServerImport.setOnClickListener(v -> {
				dialog.dismiss();
				Utils.OpenServerImport(curActivity, false, SELECT_BRANCH,  launchActivity);
			});
			
			btnReports.setOnClickListener(v -> {
				dialog.dismiss();
				final Intent intent = new Intent(curActivity, ReportsActivity.class);
				launchActivity.launch(intent);
			});
			
			btnNotifications.setOnClickListener(v -> {
				dialog.dismiss();
				final Intent intent = new Intent(curActivity, (NotificationListActivity.class));
				launchActivity.launch(intent);
			});
			
			btnLogFile.setOnClickListener(v -> {
				dialog.dismiss();
				final Intent intent = new Intent(curActivity, (LogFileActivity.class));
				launchActivity.launch(intent);
			});
			
			// Creates the database helper if none exists, because CheckUpdates is given myDB.
			btnUpdate.setOnClickListener(v -> {
				dialog.dismiss();
				
				if(myDB ==null){
					myDB = new hubDB(curActivity);
				}
				
				GENESIS.CheckUpdates(curActivity, myDB, GENESIS.CURRENT_APPID);
			});
			
			btnAbout.setOnClickListener(v -> {
				dialog.dismiss();
				Utils.OpenAbout(curActivity, "", launchActivity);
			});
			
			// Server import is shown when key 1 of USER_MOD_Access is "Y" or the system user is
			// DEVUSER, ROOT or SYSADMIN, compared case-insensitively. The map is filled by
			// loadMain_Controls, which runs in onCreateView before the menu button can be tapped.
			String Access = Utils.Number_Map_String(USER_MOD_Access, 1);
			if (Access.equalsIgnoreCase("Y") || GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("DEVUSER") || GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("ROOT")  || GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("SYSADMIN")) {
				btnServerImport.setVisibility(View.VISIBLE);
			} else {
				btnServerImport.setVisibility(View.GONE);
			}
			
			// The title is the app_name string resource, rendered as HTML.
			title.setText(Utils.fromHtml(curActivity.getResources().getString(R.string.app_name)));
			message.setText(Utils.fromHtml("Please select Method:"));
			dialog.show();
		} catch (Exception e) {
			curActivity.dlg.ErrorDialog(e.getMessage());
		}
	}
	
	/**
	 * Wires the header: the power button finishes the host through Out and the menu button opens
	 * MainMenu.
	 */
	void loadHeader_Controls(View view){
		ImageButton btnPower = view.findViewById(R.id.btnPower);
		ImageButton btnMenu = view.findViewById(R.id.btnMenu);
		
		TextView lblHeader = view.findViewById(R.id.txtHeader);
		lblHeader.setText(Utils.fromHtml("Settings"));
		
		btnPower.setOnClickListener(view1 -> Out());
		btnMenu.setOnClickListener(view12 -> MainMenu());
		
	}
	
	/**
	 * Wires every card, then loads access flags and sets visibility, then fills the info panel.
	 * Any exception stops the remaining steps and shows a "Window Error" toast instead.
	 */
	void loadMain_Controls(View view){
		try {
			// Kept in a field so CloseActions can collapse this floating menu later.
			vwActions = view.findViewById(R.id.vwActions);

			FloatingActionButton subClearTokens = view.findViewById(R.id.subClearTokens);
			subClearTokens.setOnClickListener((v)->{
				actClearTokens();
			});

			final CardView btnPrinters = view.findViewById(R.id.btnPrinters);
			final CardView btnGeneral = view.findViewById(R.id.btnGeneral);
			final CardView btnCamera = view.findViewById(R.id.btnCamera);
			final CardView btnScanner = view.findViewById(R.id.btnScanner);
			final CardView btnTemplates = view.findViewById(R.id.btnTemplates);
			final CardView btnUISet = view.findViewById(R.id.btnUISet);
			final CardView btnTriggers = view.findViewById(R.id.btnTriggers);
			final CardView btnProfiles = view.findViewById(R.id.btnProfiles);
			final CardView btnTenderTypes = view.findViewById(R.id.btnTenderTypes);
			final CardView btnCardDevices = view.findViewById(R.id.btnCardDevices);
			final CardView btnUsers = view.findViewById(R.id.btnUsers);
			final CardView btnTills = view.findViewById(R.id.btnTills);
			final CardView btnCodes = view.findViewById(R.id.btnCodes);
			final CardView btnParams = view.findViewById(R.id.btnParams);
			final CardView btnStores = view.findViewById(R.id.btnStores);
			final CardView btnBlueLabel = view.findViewById(R.id.btnBlueLabel);
			final CardView btnBlueLabelMeter = view.findViewById(R.id.btnBlueLabelMeter);
			final CardView btnScale = view.findViewById(R.id.btnScale);

			picMain = view.findViewById(R.id.picMain);
			lblDisplay = view.findViewById(R.id.lblDisplay);

			// Every card passes a bundle with FROM set to DASH to its navigation destination.
			btnBlueLabel.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_bluelabel_voucher, bundle);
			});

			btnBlueLabelMeter.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_bluelabel_meter, bundle);
			});

			btnStores.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_stores, bundle);
			});

			btnParams.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_parameter, bundle);
			});
			btnCodes.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_codemaster, bundle);
			});
			btnUsers.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_users, bundle);
			});
			btnTills.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_till_master, bundle);
			});
			btnGeneral.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_general, bundle);
			});
			btnPrinters.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_printer, bundle);
			});
			btnCardDevices.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_card_devices, bundle);
			});
			btnTenderTypes.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_tender_types, bundle);
			});
			btnProfiles.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_profiles, bundle);
			});
			btnTriggers.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_triggers, bundle);
			});
			btnUISet.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_ui_settings, bundle);
			});
			btnTemplates.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_templates, bundle);
			});
			btnPrinters.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_printer, bundle);
			});
			btnCamera.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_camera, bundle);
			});
			btnScale.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_scale, bundle);
			});
			btnScanner.setOnClickListener(view1 -> {
				final Bundle bundle = new Bundle();
				bundle.putString("FROM", "DASH");
				navController.navigate(R.id.nav_scanners, bundle);
			});

			// Loads the flags for module "UTL" using the profile's CO and BRANCH and the current
			// user code. This must run before the checks below and before MainMenu reads key 1.
			if (GENESIS.CurrentProfile != null) {
				USER_MOD_Access = myDB.getSysUserAccess(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, GENESIS.CURRENT_USERCODE, "UTL");
			}
			
			// Admins see all 18 cards. For non-admins the else branch hides 11 of them and leaves
			// Users, Tills, Codes, Params, Stores, Tender Types and Card Devices to the numbered
			// checks below.
			if (admin_user) {
				btnPrinters.setVisibility(View.VISIBLE);
				btnGeneral.setVisibility(View.VISIBLE);
				btnCamera.setVisibility(View.VISIBLE);
				btnScanner.setVisibility(View.VISIBLE);
				btnTemplates.setVisibility(View.VISIBLE);
				btnUISet.setVisibility(View.VISIBLE);
				btnTriggers.setVisibility(View.VISIBLE);
				btnProfiles.setVisibility(View.VISIBLE);
				btnTenderTypes.setVisibility(View.VISIBLE);
				btnCardDevices.setVisibility(View.VISIBLE);
				btnUsers.setVisibility(View.VISIBLE);
				btnTills.setVisibility(View.VISIBLE);
				btnCodes.setVisibility(View.VISIBLE);
				btnParams.setVisibility(View.VISIBLE);
				btnStores.setVisibility(View.VISIBLE);
				btnBlueLabel.setVisibility(View.VISIBLE);
				btnBlueLabelMeter.setVisibility(View.VISIBLE);
				btnScale.setVisibility(View.VISIBLE);
			} else {
				btnScale.setVisibility(View.GONE);
				btnPrinters.setVisibility(View.GONE);
				btnGeneral.setVisibility(View.GONE);
				btnCamera.setVisibility(View.GONE);
				btnScanner.setVisibility(View.GONE);
				btnTemplates.setVisibility(View.GONE);
				btnUISet.setVisibility(View.GONE);
				btnTriggers.setVisibility(View.GONE);
				btnProfiles.setVisibility(View.GONE);
				btnBlueLabel.setVisibility(View.GONE);
				btnBlueLabelMeter.setVisibility(View.GONE);
			}
			
			// The three built-in users skip this block and keep the admin result. For everyone
			// else this block overrides that result: Templates, Profiles and both BlueLabel cards
			// are always hidden, and each remaining card follows a numbered flag. Example: a
			// non-admin whose key 84 is "Y" gets Printers, Camera, Scanner and Scale back, even
			// though the else branch above hid them.
			if (GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("DEVUSER") || GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("ROOT") || GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("SYSADMIN")) {
				
			} else {
				btnTemplates.setVisibility(View.GONE);
				btnProfiles.setVisibility(View.GONE);
				btnBlueLabel.setVisibility(View.GONE);
				btnBlueLabelMeter.setVisibility(View.GONE);
				// Keys used: 2 for Users, 12 for Stores, 4 for Codes, 14 for Tills, 47 for Tender
				// Types, 53 for Card Devices, 76 for Params, 84 for the four device cards, and 22
				// for General, UI Settings and Triggers. Only "Y", compared case-insensitively,
				// shows a card.
				String Access = Utils.Number_Map_String(USER_MOD_Access, 2);
				if (Access.equalsIgnoreCase("Y")) {
					btnUsers.setVisibility(View.VISIBLE);
				} else {
					btnUsers.setVisibility(View.GONE);
				}
				
				Access = Utils.Number_Map_String(USER_MOD_Access, 12);
				if (Access.equalsIgnoreCase("Y")) {
					btnStores.setVisibility(View.VISIBLE);
				} else {
					btnStores.setVisibility(View.GONE);
				}
				
				Access = Utils.Number_Map_String(USER_MOD_Access, 4);
				if (Access.equalsIgnoreCase("Y")) {
					btnCodes.setVisibility(View.VISIBLE);
				} else {
					btnCodes.setVisibility(View.GONE);
				}
				
				Access = Utils.Number_Map_String(USER_MOD_Access, 14);
				if (Access.equalsIgnoreCase("Y")) {
					btnTills.setVisibility(View.VISIBLE);
				} else {
					btnTills.setVisibility(View.GONE);
				}
				
				Access = Utils.Number_Map_String(USER_MOD_Access, 47);
				if (Access.equalsIgnoreCase("Y")) {
					btnTenderTypes.setVisibility(View.VISIBLE);
				} else {
					btnTenderTypes.setVisibility(View.GONE);
				}
				
				Access = Utils.Number_Map_String(USER_MOD_Access, 53);
				if (Access.equalsIgnoreCase("Y")) {
					btnCardDevices.setVisibility(View.VISIBLE);
				} else {
					btnCardDevices.setVisibility(View.GONE);
				}

				Access = Utils.Number_Map_String(USER_MOD_Access, 76);
				if (Access.equalsIgnoreCase("Y")) {
					btnParams.setVisibility(View.VISIBLE);
				} else {
					btnParams.setVisibility(View.GONE);
				}

				Access = Utils.Number_Map_String(USER_MOD_Access, 84);
				if (Access.equalsIgnoreCase("Y")) {
					btnPrinters.setVisibility(View.VISIBLE);
					btnCamera.setVisibility(View.VISIBLE);
					btnScanner.setVisibility(View.VISIBLE);
					btnScale.setVisibility(View.VISIBLE);
				} else {
					btnPrinters.setVisibility(View.GONE);
					btnCamera.setVisibility(View.GONE);
					btnScanner.setVisibility(View.GONE);
					btnScale.setVisibility(View.GONE);
				}

				Access = Utils.Number_Map_String(USER_MOD_Access, 22);
				if (Access.equalsIgnoreCase("Y")) {
					btnGeneral.setVisibility(View.VISIBLE);
					btnUISet.setVisibility(View.VISIBLE);
					btnTriggers.setVisibility(View.VISIBLE);
					
				} else {
					btnGeneral.setVisibility(View.GONE);
					btnUISet.setVisibility(View.GONE);
					btnTriggers.setVisibility(View.GONE);
				}
			}
			
			// Runs last, after picMain and lblDisplay have been looked up above, since
			// RefreshMethod writes into both.
			RefreshMethod();
			
		} catch (Exception e) {
			e.fillInStackTrace();
			Toast.makeText(getContext(), "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Collapses the floating action menu with animation; vwActions must already be set by
	 * loadMain_Controls.
	 */
	void CloseActions(){
		vwActions.close(true);
	}

	/**
	 * Collapses the menu before clearing tokens through the shared database helper.
	 */
	void actClearTokens(){
		CloseActions();
		GENESIS.ClearTokens(myDB);
	}

	/**
	 * Shows the main image only when system setting 905 is "Y", then builds an HTML summary. With
	 * a profile and an empty S2SCODE it lists the uppercased customer number, company, branch and
	 * DB name. With an S2SCODE it lists only the shop code. With no profile it shows "N/A". User,
	 * app version, device ID and device name are always appended.
	 */
	private void RefreshMethod(){
		if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y")){
			Utils.DisplayImage(curActivity, GENESIS.Full_IMAGE_URL_360, picMain);
		}

		StringBuilder details = new StringBuilder();
		if(GENESIS.CurrentProfile!=null){
			if(GENESIS.CurrentProfile.S2SCODE.isEmpty()){
				details.append("Customer Number: <strong>").append(GENESIS.CurrentProfile.ServerCode.toUpperCase()).append("</strong>");
				details.append("<br/>Company Code: <strong>").append(GENESIS.CurrentProfile.CO).append("</strong>");
				details.append("<br/>Branch Code: <strong>").append(GENESIS.CurrentProfile.BRANCH).append("</strong>");
				details.append("<br/>DB Name: <strong>").append(GENESIS.CurrentProfile.Primary_DB_NAME).append("</strong>");
			}else {
				// Example: S2SCODE "ab1" with SELECT_BRANCH true gives "Shop Code:
				// <strong>AB1*</strong>"; with the flag false there is no asterisk.
				if(SELECT_BRANCH){
					details.append("Shop Code: <strong>").append(GENESIS.CurrentProfile.S2SCODE.toUpperCase()).append("*</strong>");
				}else {
					details.append("Shop Code: <strong>").append(GENESIS.CurrentProfile.S2SCODE.toUpperCase()).append("</strong>");
				}
			}
		}else {
			details.append("Customer Number: <strong>").append("N/A").append("</strong>");
		}
		details.append("<br/>User: <strong>").append(GENESIS.CURRENT_SYSUSER).append("</strong>");
		details.append("<br/>App Version: <strong>").append(GENESIS.APP_VERSION).append("</strong>");
		details.append("<br/>Device ID: <strong>").append(GENESIS.DEVICE_ID).append("</strong>");
		details.append("<br/>Device Name: <strong>").append(GENESIS.DEVICE_NAME).append("</strong>");

		// fromHtml turns the strong and br tags into bold text and line breaks.
		lblDisplay.setText(Utils.fromHtml(details.toString()));
	}

	//Redirect Activity
	protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				// Registered as a field initializer, so it exists before the fragment is created,
				// as registerForActivityResult requires. Only RESULT_OK results that carry data
				// are handled. Status and Message default to empty strings, and a Status other
				// than "0", "1" or "XX" is ignored.
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == Activity.RESULT_OK) {
						
						// There are no request codes
						Intent data = result.getData();
						if(data!=null){
							Bundle extras = data.getExtras();
							String Status = "",Message = "";
							if (extras != null) {
								if (extras.containsKey("Text")) {
									String Text = extras.getString("Text");
									
								}
								
								if (extras.containsKey("Status")) {
									Status = extras.getString("Status");
								}
								
								if (extras.containsKey("Message")) {
									Message = extras.getString("Message");
								}
								
								// Checked after "Message", so when both keys are present the MSG
								// value wins.
								if (extras.containsKey("MSG")) {
									Message = extras.getString("MSG");
								}
							}
							
							// Status is trimmed before matching, so " 0 " counts as "0".
							// requireNonNull throws if an extra held a null string.
							switch (Objects.requireNonNull(Status).trim()) {
								case "0":
									// An empty Message shows no dialog, so a plain Status "0"
									// closes quietly.
									if (!Objects.requireNonNull(Message).isEmpty()) {
										curActivity.dlg.SuccessDialog(Message);
									}
									
									break;
								case "1": // Error
									if (!Objects.requireNonNull(Message).isEmpty()) {
										curActivity.dlg.ErrorDialog(Message);
									}
									
									break;
								// Passes "XX" on to the host's caller with an empty Message, then
								// finishes the host activity.
								case "XX":
									Intent intent = new Intent();
									intent.putExtra("Status", "XX");
									intent.putExtra("Message", "");
									curActivity.setResult(Activity.RESULT_OK, intent);
									curActivity.finish();
									break;
							}
						}
					}
				}
			});

	//------------------------------------------------------ Fragment Methods ----------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state takes precedence; intent extras are read only on first creation, when there
		// is no saved state.
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {//Restore data
			if (savedInstanceState.containsKey("SELECT_BRANCH")) {
				SELECT_BRANCH = savedInstanceState.getBoolean("SELECT_BRANCH");
			}
		} else {
			final Bundle extras = getActivity().getIntent().getExtras();
			
			if (extras != null) { //Get Intent data
				if (extras.containsKey("SELECT_BRANCH")) {
					SELECT_BRANCH = extras.getBoolean("SELECT_BRANCH");
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment system attaches the returned view
		// itself.
		View root = inflater.inflate(R.layout.fragment_settings_dash, container, false);
		
		curActivity = (MyAppActivity) getActivity();

		// Without a host activity, the bare layout is returned with no listeners or data.
		if(curActivity==null){
			Toast.makeText(getContext(), "Invalid Parent Activity", Toast.LENGTH_LONG).show();
			return root;
		}

		navController = NavHostFragment.findNavController(this);
		curActivity.setTitle("Settings");
		
		// Gives the host a fresh DialogUtils; MainMenu and the result callback show their dialogs
		// through it.
		curActivity.dlg = new DialogUtils(curActivity);
		myDB = new hubDB(curActivity);
		
		// Uses the same precedence as onCreate: saved state first, otherwise intent extras.
		if (savedInstanceState != null) {//Restore data
			if (savedInstanceState.containsKey("SELECT_BRANCH")) {
				SELECT_BRANCH = savedInstanceState.getBoolean("SELECT_BRANCH");
			}
		} else {
			final Bundle extras = getActivity().getIntent().getExtras();
			
			if (extras != null) { //Get Intent data
				if (extras.containsKey("SELECT_BRANCH")) {
					SELECT_BRANCH = extras.getBoolean("SELECT_BRANCH");
				}
			}
		}
		
		// Branch selection stays enabled only for profiles whose group is GENESIS, compared
		// case-insensitively; a missing profile leaves the flag as read.
		if(GENESIS.CurrentProfile!=null && !GENESIS.CurrentProfile.PROFILE_GROUP.equalsIgnoreCase("GENESIS")){
			SELECT_BRANCH = false;
		}

		// Reloads local parameters when GENESIS reports they need it, before the access checks
		// below.
		if(GENESIS.NeedsParamRestart()){
			GENESIS.LoadLocalParameters(curActivity);
		}
		
		// Admin status comes from key 2 of the app-level access map, but only when that map has
		// entries; otherwise admin_user stays false unless the next check applies.
		if(GENESIS.USER_APP_Access.size()>0){
			admin_user = Utils.Number_Map_String(GENESIS.USER_APP_Access, 2).equalsIgnoreCase("Y");
		}
		
		// DEVUSER, ROOT and SYSADMIN are always admins, whatever the access map says.
		if(GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("DEVUSER") || GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("ROOT") || GENESIS.CURRENT_SYSUSER.equalsIgnoreCase("SYSADMIN")){
			admin_user = true;
		}
		
		// Header and main controls are wired last, because loadMain_Controls reads admin_user and
		// uses myDB, navController and curActivity set above.
		loadHeader_Controls(root);
		loadMain_Controls(root);
		
		return root;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the flag so a recreated fragment restores it instead of rereading the intent.
		outState.putBoolean("SELECT_BRANCH", SELECT_BRANCH);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Closes the helper opened in onCreateView; any exception is caught so destruction
			// continues.
			myDB.close();
		} catch (Exception e) {
			e.fillInStackTrace();
		}
	}
}

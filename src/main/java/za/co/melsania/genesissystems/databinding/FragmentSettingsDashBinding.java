/*
 * Wraps one inflated layout in an object whose final fields hold its child views, letting callers
 * use each widget through a typed field. inflate creates the view tree and optionally attaches it.
 * bind then resolves every required child by ID in a fixed order and hands the results to the
 * private constructor, which only stores them. If any lookup fails, bind throws and no instance is
 * made. No state is shared between instances, and each binding refers to the one tree that bind
 * was given.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.apmem.tools.layouts.FlowLayout;

import za.co.melsania.genesissystems.R;

public final class FragmentSettingsDashBinding implements ViewBinding {
  /**
   * The view given to bind, cast to RelativeLayout. It is reachable only through getRoot, while
   * every child view is a public field.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Most clickable entries here are typed as CardView. Code that sets click handlers on them works
   * with the card container, not with any button inside it.
   */
  @NonNull
  public final CardView btnBlueLabel;

  @NonNull
  public final CardView btnBlueLabelMeter;

  @NonNull
  public final CardView btnCamera;

  @NonNull
  public final CardView btnCardDevices;

  @NonNull
  public final CardView btnCodes;

  @NonNull
  public final CardView btnGeneral;

  /**
   * btnMenu and btnPower are ImageButton, unlike the CardView entries around them. Changing one of
   * these types in the layout requires matching changes here and in bind, or the cast in bind
   * fails.
   */
  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final CardView btnParams;

  @NonNull
  public final ImageButton btnPower;

  @NonNull
  public final CardView btnPrinters;

  @NonNull
  public final CardView btnProfiles;

  @NonNull
  public final CardView btnScale;

  @NonNull
  public final CardView btnScanner;

  @NonNull
  public final CardView btnStores;

  @NonNull
  public final CardView btnTemplates;

  @NonNull
  public final CardView btnTenderTypes;

  @NonNull
  public final CardView btnTills;

  @NonNull
  public final CardView btnTriggers;

  @NonNull
  public final CardView btnUISet;

  @NonNull
  public final CardView btnUsers;

  /**
   * The name stands as given, but the field type is LinearLayout. bind casts the found view to
   * that type, so the layout must declare this ID on a LinearLayout.
   */
  @NonNull
  public final LinearLayout constraintLayout;

  @NonNull
  public final TextView lblDisplay;

  /**
   * A RelativeLayout that is separate from the root. bind searches the root's descendants for this
   * ID, so the root view itself does not satisfy it.
   */
  @NonNull
  public final RelativeLayout pageTop;

  @NonNull
  public final ImageView picMain;

  @NonNull
  public final FlowLayout row1;

  /**
   * Typed with the FloatingActionButton from the com.github.clans.fab library, not the Material
   * component. Code casting it elsewhere must use the same class.
   */
  @NonNull
  public final FloatingActionButton subClearTokens;

  @NonNull
  public final TextView txtHeader;

  @NonNull
  public final FloatingActionMenu vwActions;

  private FragmentSettingsDashBinding(@NonNull RelativeLayout rootView,
      @NonNull CardView btnBlueLabel, @NonNull CardView btnBlueLabelMeter,
      @NonNull CardView btnCamera, @NonNull CardView btnCardDevices, @NonNull CardView btnCodes,
      @NonNull CardView btnGeneral, @NonNull ImageButton btnMenu, @NonNull CardView btnParams,
      @NonNull ImageButton btnPower, @NonNull CardView btnPrinters, @NonNull CardView btnProfiles,
      @NonNull CardView btnScale, @NonNull CardView btnScanner, @NonNull CardView btnStores,
      @NonNull CardView btnTemplates, @NonNull CardView btnTenderTypes, @NonNull CardView btnTills,
      @NonNull CardView btnTriggers, @NonNull CardView btnUISet, @NonNull CardView btnUsers,
      @NonNull LinearLayout constraintLayout, @NonNull TextView lblDisplay,
      @NonNull RelativeLayout pageTop, @NonNull ImageView picMain, @NonNull FlowLayout row1,
      @NonNull FloatingActionButton subClearTokens, @NonNull TextView txtHeader,
      @NonNull FloatingActionMenu vwActions) {
    // Each parameter is stored unchanged. Non-null values are guaranteed only because bind checks
    // every lookup before calling this private constructor.
    this.rootView = rootView;
    this.btnBlueLabel = btnBlueLabel;
    this.btnBlueLabelMeter = btnBlueLabelMeter;
    this.btnCamera = btnCamera;
    this.btnCardDevices = btnCardDevices;
    this.btnCodes = btnCodes;
    this.btnGeneral = btnGeneral;
    this.btnMenu = btnMenu;
    this.btnParams = btnParams;
    this.btnPower = btnPower;
    this.btnPrinters = btnPrinters;
    this.btnProfiles = btnProfiles;
    this.btnScale = btnScale;
    this.btnScanner = btnScanner;
    this.btnStores = btnStores;
    this.btnTemplates = btnTemplates;
    this.btnTenderTypes = btnTenderTypes;
    this.btnTills = btnTills;
    this.btnTriggers = btnTriggers;
    this.btnUISet = btnUISet;
    this.btnUsers = btnUsers;
    this.constraintLayout = constraintLayout;
    this.lblDisplay = lblDisplay;
    this.pageTop = pageTop;
    this.picMain = picMain;
    this.row1 = row1;
    this.subClearTokens = subClearTokens;
    this.txtHeader = txtHeader;
    this.vwActions = vwActions;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // The root is fixed at construction, so repeated calls return the same RelativeLayout.
    return rootView;
  }

  @NonNull
  public static FragmentSettingsDashBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root is built without parent layout parameters and stays
    // detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsDashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed to the inflater whatever attachToParent holds. This way the method always
    // gets back the layout's own root and not the parent, which bind needs in order to search the
    // right tree.
    View root = inflater.inflate(R.layout.fragment_settings_dash, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, because addView is called on it
      // directly.
      parent.addView(root);
    }
    // Binding happens after attaching, so a bind failure can leave the root already added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsDashBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing breaks out and its ID is reported.
    int id;
    missingId: {
      // Lookups run in a fixed order, from btnBlueLabel down to vwActions. That order decides
      // which ID is reported when several views are absent. For example, if both btnCamera and
      // txtHeader are missing, only btnCamera is named.
      id = R.id.btnBlueLabel;
      // findChildViewById returns null when no descendant of rootView has the ID. The generic
      // result is cast to CardView on assignment, so a view with this ID but another class fails
      // with ClassCastException, not with the missing-view message.
      CardView btnBlueLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnBlueLabel == null) {
        break missingId;
      }

      id = R.id.btnBlueLabelMeter;
      CardView btnBlueLabelMeter = ViewBindings.findChildViewById(rootView, id);
      if (btnBlueLabelMeter == null) {
        break missingId;
      }

      id = R.id.btnCamera;
      CardView btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btnCardDevices;
      CardView btnCardDevices = ViewBindings.findChildViewById(rootView, id);
      if (btnCardDevices == null) {
        break missingId;
      }

      id = R.id.btnCodes;
      CardView btnCodes = ViewBindings.findChildViewById(rootView, id);
      if (btnCodes == null) {
        break missingId;
      }

      id = R.id.btnGeneral;
      CardView btnGeneral = ViewBindings.findChildViewById(rootView, id);
      if (btnGeneral == null) {
        break missingId;
      }

      // This lookup expects an ImageButton. A layout that gives btnMenu a CardView or any other
      // non-ImageButton class fails here with a cast error.
      id = R.id.btnMenu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnParams;
      CardView btnParams = ViewBindings.findChildViewById(rootView, id);
      if (btnParams == null) {
        break missingId;
      }

      id = R.id.btnPower;
      ImageButton btnPower = ViewBindings.findChildViewById(rootView, id);
      if (btnPower == null) {
        break missingId;
      }

      id = R.id.btnPrinters;
      CardView btnPrinters = ViewBindings.findChildViewById(rootView, id);
      if (btnPrinters == null) {
        break missingId;
      }

      id = R.id.btnProfiles;
      CardView btnProfiles = ViewBindings.findChildViewById(rootView, id);
      if (btnProfiles == null) {
        break missingId;
      }

      id = R.id.btnScale;
      CardView btnScale = ViewBindings.findChildViewById(rootView, id);
      if (btnScale == null) {
        break missingId;
      }

      id = R.id.btnScanner;
      CardView btnScanner = ViewBindings.findChildViewById(rootView, id);
      if (btnScanner == null) {
        break missingId;
      }

      id = R.id.btnStores;
      CardView btnStores = ViewBindings.findChildViewById(rootView, id);
      if (btnStores == null) {
        break missingId;
      }

      id = R.id.btnTemplates;
      CardView btnTemplates = ViewBindings.findChildViewById(rootView, id);
      if (btnTemplates == null) {
        break missingId;
      }

      id = R.id.btnTenderTypes;
      CardView btnTenderTypes = ViewBindings.findChildViewById(rootView, id);
      if (btnTenderTypes == null) {
        break missingId;
      }

      id = R.id.btnTills;
      CardView btnTills = ViewBindings.findChildViewById(rootView, id);
      if (btnTills == null) {
        break missingId;
      }

      id = R.id.btnTriggers;
      CardView btnTriggers = ViewBindings.findChildViewById(rootView, id);
      if (btnTriggers == null) {
        break missingId;
      }

      id = R.id.btnUISet;
      CardView btnUISet = ViewBindings.findChildViewById(rootView, id);
      if (btnUISet == null) {
        break missingId;
      }

      id = R.id.btnUsers;
      CardView btnUsers = ViewBindings.findChildViewById(rootView, id);
      if (btnUsers == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      LinearLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.lblDisplay;
      TextView lblDisplay = ViewBindings.findChildViewById(rootView, id);
      if (lblDisplay == null) {
        break missingId;
      }

      id = R.id.pageTop;
      RelativeLayout pageTop = ViewBindings.findChildViewById(rootView, id);
      if (pageTop == null) {
        break missingId;
      }

      id = R.id.picMain;
      ImageView picMain = ViewBindings.findChildViewById(rootView, id);
      if (picMain == null) {
        break missingId;
      }

      id = R.id.row1;
      FlowLayout row1 = ViewBindings.findChildViewById(rootView, id);
      if (row1 == null) {
        break missingId;
      }

      // The FloatingActionButton and FloatingActionMenu lookups use the same ID search as the
      // plain widgets. They are required in the same way, so the layout must include both.
      id = R.id.subClearTokens;
      FloatingActionButton subClearTokens = ViewBindings.findChildViewById(rootView, id);
      if (subClearTokens == null) {
        break missingId;
      }

      id = R.id.txtHeader;
      TextView txtHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtHeader == null) {
        break missingId;
      }

      id = R.id.vwActions;
      FloatingActionMenu vwActions = ViewBindings.findChildViewById(rootView, id);
      if (vwActions == null) {
        break missingId;
      }

      // Reached only after all twenty-eight child lookups succeed. The root is cast last, so a
      // root that is not a RelativeLayout is detected only after every child was found.
      return new FragmentSettingsDashBinding((RelativeLayout) rootView, btnBlueLabel,
          btnBlueLabelMeter, btnCamera, btnCardDevices, btnCodes, btnGeneral, btnMenu, btnParams,
          btnPower, btnPrinters, btnProfiles, btnScale, btnScanner, btnStores, btnTemplates,
          btnTenderTypes, btnTills, btnTriggers, btnUISet, btnUsers, constraintLayout, lblDisplay,
          pageTop, picMain, row1, subClearTokens, txtHeader, vwActions);
    }
    // The resource name has the form package:id/entry, for example
    // "za.co.melsania.genesissystems:id/btnTills". The failure is thrown as
    // NullPointerException, so callers catching another type will not see it.
    String missingId = rootView.getResources().getResourceName(id);
    // bind has no other exit. It either returns a binding with every field set or throws.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

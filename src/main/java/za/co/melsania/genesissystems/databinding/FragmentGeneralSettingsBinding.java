/*
 * Holds typed references to the views of the general-settings layout so that callers can use
 * fields instead of repeated lookups. Control enters through either inflate overload, which
 * inflates the layout resource and passes its root to bind. bind can also be called directly on a
 * view that was inflated elsewhere. bind looks up each required id under that root in a fixed
 * order, then either builds the binding with every view found or throws an exception naming the
 * first id it could not find. All fields are final, so a binding keeps pointing at the one view
 * tree it was built from.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import org.apmem.tools.layouts.FlowLayout;

import za.co.melsania.genesissystems.R;

/**
 * Every public field is final and marked non-null, and the private constructor is reached only
 * from bind. bind only calls it after each lookup has succeeded, so a caller never sees a partly
 * filled binding.
 */
public final class FragmentGeneralSettingsBinding implements ViewBinding {
  /**
   * The view that bind received, cast to RelativeLayout. The layout's root element must therefore
   * be a RelativeLayout, or the cast in bind throws ClassCastException before any object is built.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The buttons, from btnOkDimension down to btnReset, are plain references to views in the
   * inflated tree. The binding attaches no listeners, so wiring clicks is left to whoever holds
   * the binding.
   */
  @NonNull
  public final Button btnOkDimension;

  @NonNull
  public final Button btnOkEcentric;

  @NonNull
  public final Button btnOkGeneral;

  @NonNull
  public final Button btnOkNetwork;

  @NonNull
  public final Button btnOkPayCloud;

  @NonNull
  public final Button btnOkRabbit;

  @NonNull
  public final Button btnOkShop2Shop;

  @NonNull
  public final Button btnOkWizzit;

  @NonNull
  public final Button btnReset;

  /**
   * The TextInputEditText fields are looked up with the same generic call as the other views. The
   * field type here must match the widget class used for the id in the layout, or the assignment
   * in bind fails with ClassCastException rather than returning null.
   */
  @NonNull
  public final TextInputEditText edtCardResponseWait;

  @NonNull
  public final TextInputEditText edtDEFgenChatSupplier;

  @NonNull
  public final TextInputEditText edtDialogTimeout;

  @NonNull
  public final TextInputEditText edtEcentricAccessKey;

  @NonNull
  public final TextInputEditText edtEcentricMerchantID;

  @NonNull
  public final TextInputEditText edtEcentricSecretKey;

  @NonNull
  public final TextInputEditText edtNetTimeout;

  @NonNull
  public final TextInputEditText edtPayCloudAppID;

  @NonNull
  public final TextInputEditText edtPayCloudAppPublicKey;

  @NonNull
  public final TextInputEditText edtPayCloudGatewayBaseURL;

  @NonNull
  public final TextInputEditText edtPayCloudGatewayPublicKey;

  @NonNull
  public final TextInputEditText edtPayCloudMerchantID;

  @NonNull
  public final TextInputEditText edtPayCloudStoreNo;

  @NonNull
  public final TextInputEditText edtRabbitHOST;

  @NonNull
  public final TextInputEditText edtRabbitPWD;

  @NonNull
  public final TextInputEditText edtRabbitPort;

  @NonNull
  public final TextInputEditText edtRabbitPortalPort;

  @NonNull
  public final TextInputEditText edtRabbitUser;

  @NonNull
  public final TextInputEditText edtRabbitVirtual;

  @NonNull
  public final TextInputEditText edtServerCheck;

  @NonNull
  public final TextInputEditText edtTimeZone;

  @NonNull
  public final TextInputEditText edtTriggerIntervals;

  /**
   * The only TextView field that is not an edit field. It is found by its id like every other
   * view, so it must exist in the layout even if it is hidden at runtime.
   */
  @NonNull
  public final TextView lblS2SQueue;

  /**
   * A container LinearLayout from the layout. Child views of it are found directly from the root,
   * because the search reaches every descendant and not only the root's immediate children.
   */
  @NonNull
  public final LinearLayout pageTop;

  /**
   * Typed as FlowLayout from the imported third-party layout library. The layout must declare that
   * same class under this id for the lookup in bind to succeed.
   */
  @NonNull
  public final FlowLayout row1;

  /**
   * The Spinner fields hold no adapter or selection set here. Whatever fills them must do so after
   * bind returns.
   */
  @NonNull
  public final Spinner spDimensionLength;

  @NonNull
  public final Spinner spDimensionWeight;

  @NonNull
  public final Spinner spS2SQueue;

  @NonNull
  public final Spinner spServerRelation;

  /**
   * The SwitchCompat fields are references only. Their checked state comes from the layout's
   * defaults until the owner changes it.
   */
  @NonNull
  public final SwitchCompat swtActivateEcentric;

  @NonNull
  public final SwitchCompat swtActivatePayCloud;

  @NonNull
  public final SwitchCompat swtActivateShop2Shop;

  @NonNull
  public final SwitchCompat swtActivateWizzit;

  @NonNull
  public final SwitchCompat swtContinuousCheckConnection;

  @NonNull
  public final SwitchCompat swtEnableRabbit;

  @NonNull
  public final SwitchCompat swtOneSupplierOrdering;

  @NonNull
  public final SwitchCompat swtStandaloneTillCashUp;

  /**
   * The vw-prefixed LinearLayouts are containers held as fields, so the owner can act on a whole
   * group at once, for example by changing its visibility.
   */
  @NonNull
  public final LinearLayout vwEcentric;

  @NonNull
  public final LinearLayout vwPayCloud;

  @NonNull
  public final LinearLayout vwRabbitMQ;

  @NonNull
  public final LinearLayout vwS2S;

  @NonNull
  public final LinearLayout vwWizzit;

  /**
   * Arguments arrive in the same order in which bind looks the views up and in which the fields
   * are declared. Adding a view means keeping the parameter list, the assignments and the call in
   * bind in step.
   */
  private FragmentGeneralSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnOkDimension, @NonNull Button btnOkEcentric, @NonNull Button btnOkGeneral,
      @NonNull Button btnOkNetwork, @NonNull Button btnOkPayCloud, @NonNull Button btnOkRabbit,
      @NonNull Button btnOkShop2Shop, @NonNull Button btnOkWizzit, @NonNull Button btnReset,
      @NonNull TextInputEditText edtCardResponseWait,
      @NonNull TextInputEditText edtDEFgenChatSupplier, @NonNull TextInputEditText edtDialogTimeout,
      @NonNull TextInputEditText edtEcentricAccessKey, @NonNull TextInputEditText edtEcentricMerchantID,
      @NonNull TextInputEditText edtEcentricSecretKey, @NonNull TextInputEditText edtNetTimeout,
      @NonNull TextInputEditText edtPayCloudAppID, @NonNull TextInputEditText edtPayCloudAppPublicKey,
      @NonNull TextInputEditText edtPayCloudGatewayBaseURL,
      @NonNull TextInputEditText edtPayCloudGatewayPublicKey,
      @NonNull TextInputEditText edtPayCloudMerchantID, @NonNull TextInputEditText edtPayCloudStoreNo,
      @NonNull TextInputEditText edtRabbitHOST, @NonNull TextInputEditText edtRabbitPWD,
      @NonNull TextInputEditText edtRabbitPort, @NonNull TextInputEditText edtRabbitPortalPort,
      @NonNull TextInputEditText edtRabbitUser, @NonNull TextInputEditText edtRabbitVirtual,
      @NonNull TextInputEditText edtServerCheck, @NonNull TextInputEditText edtTimeZone,
      @NonNull TextInputEditText edtTriggerIntervals, @NonNull TextView lblS2SQueue,
      @NonNull LinearLayout pageTop, @NonNull FlowLayout row1,
      @NonNull Spinner spDimensionLength, @NonNull Spinner spDimensionWeight,
      @NonNull Spinner spS2SQueue, @NonNull Spinner spServerRelation,
      @NonNull SwitchCompat swtActivateEcentric, @NonNull SwitchCompat swtActivatePayCloud,
      @NonNull SwitchCompat swtActivateShop2Shop, @NonNull SwitchCompat swtActivateWizzit,
      @NonNull SwitchCompat swtContinuousCheckConnection, @NonNull SwitchCompat swtEnableRabbit,
      @NonNull SwitchCompat swtOneSupplierOrdering, @NonNull SwitchCompat swtStandaloneTillCashUp,
      @NonNull LinearLayout vwEcentric, @NonNull LinearLayout vwPayCloud,
      @NonNull LinearLayout vwRabbitMQ, @NonNull LinearLayout vwS2S, @NonNull LinearLayout vwWizzit) {
    // Plain field-by-field assignment with no checks. The non-null guarantee comes entirely from
    // bind having already rejected any missing view.
    this.rootView = rootView;
    this.btnOkDimension = btnOkDimension;
    this.btnOkEcentric = btnOkEcentric;
    this.btnOkGeneral = btnOkGeneral;
    this.btnOkNetwork = btnOkNetwork;
    this.btnOkPayCloud = btnOkPayCloud;
    this.btnOkRabbit = btnOkRabbit;
    this.btnOkShop2Shop = btnOkShop2Shop;
    this.btnOkWizzit = btnOkWizzit;
    this.btnReset = btnReset;
    this.edtCardResponseWait = edtCardResponseWait;
    this.edtDEFgenChatSupplier = edtDEFgenChatSupplier;
    this.edtDialogTimeout = edtDialogTimeout;
    this.edtEcentricAccessKey = edtEcentricAccessKey;
    this.edtEcentricMerchantID = edtEcentricMerchantID;
    this.edtEcentricSecretKey = edtEcentricSecretKey;
    this.edtNetTimeout = edtNetTimeout;
    this.edtPayCloudAppID = edtPayCloudAppID;
    this.edtPayCloudAppPublicKey = edtPayCloudAppPublicKey;
    this.edtPayCloudGatewayBaseURL = edtPayCloudGatewayBaseURL;
    this.edtPayCloudGatewayPublicKey = edtPayCloudGatewayPublicKey;
    this.edtPayCloudMerchantID = edtPayCloudMerchantID;
    this.edtPayCloudStoreNo = edtPayCloudStoreNo;
    this.edtRabbitHOST = edtRabbitHOST;
    this.edtRabbitPWD = edtRabbitPWD;
    this.edtRabbitPort = edtRabbitPort;
    this.edtRabbitPortalPort = edtRabbitPortalPort;
    this.edtRabbitUser = edtRabbitUser;
    this.edtRabbitVirtual = edtRabbitVirtual;
    this.edtServerCheck = edtServerCheck;
    this.edtTimeZone = edtTimeZone;
    this.edtTriggerIntervals = edtTriggerIntervals;
    this.lblS2SQueue = lblS2SQueue;
    this.pageTop = pageTop;
    this.row1 = row1;
    this.spDimensionLength = spDimensionLength;
    this.spDimensionWeight = spDimensionWeight;
    this.spS2SQueue = spS2SQueue;
    this.spServerRelation = spServerRelation;
    this.swtActivateEcentric = swtActivateEcentric;
    this.swtActivatePayCloud = swtActivatePayCloud;
    this.swtActivateShop2Shop = swtActivateShop2Shop;
    this.swtActivateWizzit = swtActivateWizzit;
    this.swtContinuousCheckConnection = swtContinuousCheckConnection;
    this.swtEnableRabbit = swtEnableRabbit;
    this.swtOneSupplierOrdering = swtOneSupplierOrdering;
    this.swtStandaloneTillCashUp = swtStandaloneTillCashUp;
    this.vwEcentric = vwEcentric;
    this.vwPayCloud = vwPayCloud;
    this.vwRabbitMQ = vwRabbitMQ;
    this.vwS2S = vwS2S;
    this.vwWizzit = vwWizzit;
  }

  /**
   * Satisfies ViewBinding by returning the same RelativeLayout that bind was given. The return
   * type is narrowed, so callers need no cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload for callers with no parent, for example when the root is later passed to
   * a setContentView-style call.
   */
  @NonNull
  public static FragmentGeneralSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the inflater has no container from which to build LayoutParams for the
    // root. The root's own layout_ attributes are then not turned into LayoutParams until it is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true requires a non-null parent, because the root is then passed to
   * parent.addView. With false, the parent is only used while inflating, and the caller adds the
   * root later (as a fragment's onCreateView result usually is).
   */
  @NonNull
  public static FragmentGeneralSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToRoot false, even when attachToParent is true.
    // With attachToRoot set to true, LayoutInflater returns the parent rather than the new root,
    // and bind would then cast and search the wrong view.
    View root = inflater.inflate(R.layout.fragment_general_settings, parent, false);
    // Attaching by hand after inflation keeps the return value of inflate the layout root in both
    // cases, while the parent still supplied LayoutParams during inflation.
    if (attachToParent) {
      parent.addView(root);
    }
    // All view lookups and the missing-view check happen in bind, so both inflate paths and direct
    // callers share the same validation.
    return bind(root);
  }

  /**
   * The caller must pass the root of this layout, not a parent or a nested view. Lookups search
   * beneath the given view, and the final cast requires a RelativeLayout. Views are not copied:
   * the binding keeps the very objects present in the tree at this moment.
   */
  @NonNull
  public static FragmentGeneralSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // The labeled block gives a single exit for every failed lookup. A successful run returns from
    // inside the block, so the statements after it run only after a break.
    missingId: {
      // id is set before each lookup, so when a lookup fails it still holds the id that failed.
      id = R.id.btnOk_Dimension;
      // findChildViewById is generic. The view is cast to the local variable's type, so a wrong
      // widget class in the layout throws ClassCastException here instead of taking the
      // missing-view path.
      Button btnOkDimension = ViewBindings.findChildViewById(rootView, id);
      // Only null, meaning no descendant has this id, leads to the missing-view error. Checks run
      // in declaration order, so if several ids are absent, only the first one, btnOk_Dimension
      // here, is reported.
      if (btnOkDimension == null) {
        break missingId;
      }

      id = R.id.btnOk_Ecentric;
      Button btnOkEcentric = ViewBindings.findChildViewById(rootView, id);
      if (btnOkEcentric == null) {
        break missingId;
      }

      id = R.id.btnOk_General;
      Button btnOkGeneral = ViewBindings.findChildViewById(rootView, id);
      if (btnOkGeneral == null) {
        break missingId;
      }

      id = R.id.btnOk_Network;
      Button btnOkNetwork = ViewBindings.findChildViewById(rootView, id);
      if (btnOkNetwork == null) {
        break missingId;
      }

      id = R.id.btnOk_PayCloud;
      Button btnOkPayCloud = ViewBindings.findChildViewById(rootView, id);
      if (btnOkPayCloud == null) {
        break missingId;
      }

      id = R.id.btnOk_Rabbit;
      Button btnOkRabbit = ViewBindings.findChildViewById(rootView, id);
      if (btnOkRabbit == null) {
        break missingId;
      }

      id = R.id.btnOk_Shop2Shop;
      Button btnOkShop2Shop = ViewBindings.findChildViewById(rootView, id);
      if (btnOkShop2Shop == null) {
        break missingId;
      }

      id = R.id.btnOk_Wizzit;
      Button btnOkWizzit = ViewBindings.findChildViewById(rootView, id);
      if (btnOkWizzit == null) {
        break missingId;
      }

      // The id name and the field name can differ: R.id.btnOk_Ecentric, for instance, becomes
      // btnOkEcentric. Each local is matched to its id by this explicit assignment, not by name.
      id = R.id.btnReset;
      Button btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      // From here the same set-look-check steps repeat for the edit fields. Reordering these
      // blocks changes only which missing id is reported first, never the fields' values.
      id = R.id.edtCardResponseWait;
      TextInputEditText edtCardResponseWait = ViewBindings.findChildViewById(rootView, id);
      if (edtCardResponseWait == null) {
        break missingId;
      }

      id = R.id.edtDEFgenChatSupplier;
      TextInputEditText edtDEFgenChatSupplier = ViewBindings.findChildViewById(rootView, id);
      if (edtDEFgenChatSupplier == null) {
        break missingId;
      }

      id = R.id.edtDialogTimeout;
      TextInputEditText edtDialogTimeout = ViewBindings.findChildViewById(rootView, id);
      if (edtDialogTimeout == null) {
        break missingId;
      }

      id = R.id.edtEcentricAccessKey;
      TextInputEditText edtEcentricAccessKey = ViewBindings.findChildViewById(rootView, id);
      if (edtEcentricAccessKey == null) {
        break missingId;
      }

      id = R.id.edtEcentricMerchantID;
      TextInputEditText edtEcentricMerchantID = ViewBindings.findChildViewById(rootView, id);
      if (edtEcentricMerchantID == null) {
        break missingId;
      }

      id = R.id.edtEcentricSecretKey;
      TextInputEditText edtEcentricSecretKey = ViewBindings.findChildViewById(rootView, id);
      if (edtEcentricSecretKey == null) {
        break missingId;
      }

      id = R.id.edtNetTimeout;
      TextInputEditText edtNetTimeout = ViewBindings.findChildViewById(rootView, id);
      if (edtNetTimeout == null) {
        break missingId;
      }

      id = R.id.edtPayCloudAppID;
      TextInputEditText edtPayCloudAppID = ViewBindings.findChildViewById(rootView, id);
      if (edtPayCloudAppID == null) {
        break missingId;
      }

      id = R.id.edtPayCloudAppPublicKey;
      TextInputEditText edtPayCloudAppPublicKey = ViewBindings.findChildViewById(rootView, id);
      if (edtPayCloudAppPublicKey == null) {
        break missingId;
      }

      id = R.id.edtPayCloudGatewayBaseURL;
      TextInputEditText edtPayCloudGatewayBaseURL = ViewBindings.findChildViewById(rootView, id);
      if (edtPayCloudGatewayBaseURL == null) {
        break missingId;
      }

      id = R.id.edtPayCloudGatewayPublicKey;
      TextInputEditText edtPayCloudGatewayPublicKey = ViewBindings.findChildViewById(rootView, id);
      if (edtPayCloudGatewayPublicKey == null) {
        break missingId;
      }

      id = R.id.edtPayCloudMerchantID;
      TextInputEditText edtPayCloudMerchantID = ViewBindings.findChildViewById(rootView, id);
      if (edtPayCloudMerchantID == null) {
        break missingId;
      }

      id = R.id.edtPayCloudStoreNo;
      TextInputEditText edtPayCloudStoreNo = ViewBindings.findChildViewById(rootView, id);
      if (edtPayCloudStoreNo == null) {
        break missingId;
      }

      id = R.id.edtRabbitHOST;
      TextInputEditText edtRabbitHOST = ViewBindings.findChildViewById(rootView, id);
      if (edtRabbitHOST == null) {
        break missingId;
      }

      id = R.id.edtRabbitPWD;
      TextInputEditText edtRabbitPWD = ViewBindings.findChildViewById(rootView, id);
      if (edtRabbitPWD == null) {
        break missingId;
      }

      id = R.id.edtRabbitPort;
      TextInputEditText edtRabbitPort = ViewBindings.findChildViewById(rootView, id);
      if (edtRabbitPort == null) {
        break missingId;
      }

      id = R.id.edtRabbitPortalPort;
      TextInputEditText edtRabbitPortalPort = ViewBindings.findChildViewById(rootView, id);
      if (edtRabbitPortalPort == null) {
        break missingId;
      }

      id = R.id.edtRabbitUser;
      TextInputEditText edtRabbitUser = ViewBindings.findChildViewById(rootView, id);
      if (edtRabbitUser == null) {
        break missingId;
      }

      id = R.id.edtRabbitVirtual;
      TextInputEditText edtRabbitVirtual = ViewBindings.findChildViewById(rootView, id);
      if (edtRabbitVirtual == null) {
        break missingId;
      }

      id = R.id.edtServerCheck;
      TextInputEditText edtServerCheck = ViewBindings.findChildViewById(rootView, id);
      if (edtServerCheck == null) {
        break missingId;
      }

      id = R.id.edtTimeZone;
      TextInputEditText edtTimeZone = ViewBindings.findChildViewById(rootView, id);
      if (edtTimeZone == null) {
        break missingId;
      }

      id = R.id.edtTriggerIntervals;
      TextInputEditText edtTriggerIntervals = ViewBindings.findChildViewById(rootView, id);
      if (edtTriggerIntervals == null) {
        break missingId;
      }

      // Same pattern for a TextView. A TextInputEditText is also a TextView, so a wrong widget
      // placed under this id could still pass the cast; only a class outside TextView's hierarchy
      // would fail.
      id = R.id.lblS2SQueue;
      TextView lblS2SQueue = ViewBindings.findChildViewById(rootView, id);
      if (lblS2SQueue == null) {
        break missingId;
      }

      // Container views are checked just like the leaf widgets. Removing a container from the
      // layout also removes its children, which then fail their own lookups, but only the first
      // missing id in this order is reported.
      id = R.id.pageTop;
      LinearLayout pageTop = ViewBindings.findChildViewById(rootView, id);
      if (pageTop == null) {
        break missingId;
      }

      // The FlowLayout lookup follows the same rule. The view must be an instance of that imported
      // class, not merely of another ViewGroup.
      id = R.id.row1;
      FlowLayout row1 = ViewBindings.findChildViewById(rootView, id);
      if (row1 == null) {
        break missingId;
      }

      // Spinner lookups start here. Each spinner only needs to exist under its id; its adapter and
      // contents are not checked.
      id = R.id.spDimensionLength;
      Spinner spDimensionLength = ViewBindings.findChildViewById(rootView, id);
      if (spDimensionLength == null) {
        break missingId;
      }

      id = R.id.spDimensionWeight;
      Spinner spDimensionWeight = ViewBindings.findChildViewById(rootView, id);
      if (spDimensionWeight == null) {
        break missingId;
      }

      id = R.id.spS2SQueue;
      Spinner spS2SQueue = ViewBindings.findChildViewById(rootView, id);
      if (spS2SQueue == null) {
        break missingId;
      }

      id = R.id.spServerRelation;
      Spinner spServerRelation = ViewBindings.findChildViewById(rootView, id);
      if (spServerRelation == null) {
        break missingId;
      }

      // The switch lookups use SwitchCompat, so the layout must use that class or a subclass of it
      // under these ids, not the framework Switch.
      id = R.id.swtActivateEcentric;
      SwitchCompat swtActivateEcentric = ViewBindings.findChildViewById(rootView, id);
      if (swtActivateEcentric == null) {
        break missingId;
      }

      id = R.id.swtActivatePayCloud;
      SwitchCompat swtActivatePayCloud = ViewBindings.findChildViewById(rootView, id);
      if (swtActivatePayCloud == null) {
        break missingId;
      }

      id = R.id.swtActivateShop2Shop;
      SwitchCompat swtActivateShop2Shop = ViewBindings.findChildViewById(rootView, id);
      if (swtActivateShop2Shop == null) {
        break missingId;
      }

      id = R.id.swtActivateWizzit;
      SwitchCompat swtActivateWizzit = ViewBindings.findChildViewById(rootView, id);
      if (swtActivateWizzit == null) {
        break missingId;
      }

      id = R.id.swtContinuousCheckConnection;
      SwitchCompat swtContinuousCheckConnection = ViewBindings.findChildViewById(rootView, id);
      if (swtContinuousCheckConnection == null) {
        break missingId;
      }

      id = R.id.swtEnableRabbit;
      SwitchCompat swtEnableRabbit = ViewBindings.findChildViewById(rootView, id);
      if (swtEnableRabbit == null) {
        break missingId;
      }

      id = R.id.swtOneSupplierOrdering;
      SwitchCompat swtOneSupplierOrdering = ViewBindings.findChildViewById(rootView, id);
      if (swtOneSupplierOrdering == null) {
        break missingId;
      }

      id = R.id.swtStandaloneTillCashUp;
      SwitchCompat swtStandaloneTillCashUp = ViewBindings.findChildViewById(rootView, id);
      if (swtStandaloneTillCashUp == null) {
        break missingId;
      }

      // The last group of lookups covers the vw containers. A failure here is reported only if
      // every id above it was found.
      id = R.id.vwEcentric;
      LinearLayout vwEcentric = ViewBindings.findChildViewById(rootView, id);
      if (vwEcentric == null) {
        break missingId;
      }

      id = R.id.vwPayCloud;
      LinearLayout vwPayCloud = ViewBindings.findChildViewById(rootView, id);
      if (vwPayCloud == null) {
        break missingId;
      }

      id = R.id.vwRabbitMQ;
      LinearLayout vwRabbitMQ = ViewBindings.findChildViewById(rootView, id);
      if (vwRabbitMQ == null) {
        break missingId;
      }

      id = R.id.vwS2S;
      LinearLayout vwS2S = ViewBindings.findChildViewById(rootView, id);
      if (vwS2S == null) {
        break missingId;
      }

      // This is the final required id. Once it is found, every local passed to the constructor
      // below is non-null.
      id = R.id.vwWizzit;
      LinearLayout vwWizzit = ViewBindings.findChildViewById(rootView, id);
      if (vwWizzit == null) {
        break missingId;
      }

      // The root is cast only after all children are found, so a missing child is reported before
      // a root of the wrong type.
      return new FragmentGeneralSettingsBinding((RelativeLayout) rootView, btnOkDimension,
          btnOkEcentric, btnOkGeneral, btnOkNetwork, btnOkPayCloud, btnOkRabbit, btnOkShop2Shop,
          btnOkWizzit, btnReset, edtCardResponseWait, edtDEFgenChatSupplier, edtDialogTimeout,
          edtEcentricAccessKey, edtEcentricMerchantID, edtEcentricSecretKey, edtNetTimeout,
          edtPayCloudAppID, edtPayCloudAppPublicKey, edtPayCloudGatewayBaseURL,
          edtPayCloudGatewayPublicKey, edtPayCloudMerchantID, edtPayCloudStoreNo, edtRabbitHOST,
          edtRabbitPWD, edtRabbitPort, edtRabbitPortalPort, edtRabbitUser, edtRabbitVirtual,
          edtServerCheck, edtTimeZone, edtTriggerIntervals, lblS2SQueue, pageTop, row1,
          spDimensionLength, spDimensionWeight, spS2SQueue, spServerRelation, swtActivateEcentric,
          swtActivatePayCloud, swtActivateShop2Shop, swtActivateWizzit, swtContinuousCheckConnection,
          swtEnableRabbit, swtOneSupplierOrdering, swtStandaloneTillCashUp, vwEcentric, vwPayCloud,
          vwRabbitMQ, vwS2S, vwWizzit);
    }
    // getResourceName turns the numeric id back into its resource name, of the form
    // package:type/entry. A layout without vwS2S, for example, but with every id checked before
    // it, yields a name ending in id/vwS2S.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown instead of returning null, so callers never need to
    // null-check the binding. The message carries the resource name, not the raw integer id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

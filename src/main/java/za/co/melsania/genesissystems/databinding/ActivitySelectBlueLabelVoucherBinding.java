/*
 * Holds typed, final references to the views of the select-blue-label-voucher layout, including a
 * category Spinner, a branch container, a grid, paging and footer areas and an action menu with
 * one sub-button. The inflate methods create the view tree and call bind. bind looks up fifteen
 * children by id in order and throws as soon as one is absent. The private constructor receives
 * only fully resolved views, so each public field is non-null for the life of the binding.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.widgets.NoImeEditText;

public final class ActivitySelectBlueLabelVoucherBinding implements ViewBinding {
  /**
   * This is the same RelativeLayout that main refers to, since bind passes the cast root for both.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout EmptyForm;

  @NonNull
  public final NoImeEditText edtWords;

  @NonNull
  public final ImageView imgEmpty;

  @NonNull
  public final GridView lstEvents;

  @NonNull
  public final RelativeLayout main;

  @NonNull
  public final RelativeLayout pageBottom;

  @NonNull
  public final LinearLayout pagePager;

  @NonNull
  public final LinearLayout pageSearch;

  @NonNull
  public final LinearLayout pageTop;

  /**
   * Spinner is the one widget type this binding has that the notification list and manu bindings
   * lack.
   */
  @NonNull
  public final Spinner spCat;

  @NonNull
  public final FloatingActionButton subSetup;

  @NonNull
  public final SwipeRefreshLayout swiperefresh;

  @NonNull
  public final TextView txtEmpty;

  @NonNull
  public final TextView txtFooter;

  @NonNull
  public final FloatingActionMenu vwActions;

  @NonNull
  public final LinearLayout vwBranch;

  /**
   * The constructor is private, so bind is the sole creator and guarantees that every argument
   * passed its null check.
   */
  private ActivitySelectBlueLabelVoucherBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout EmptyForm, @NonNull NoImeEditText edtWords,
      @NonNull ImageView imgEmpty, @NonNull GridView lstEvents, @NonNull RelativeLayout main,
      @NonNull RelativeLayout pageBottom, @NonNull LinearLayout pagePager,
      @NonNull LinearLayout pageSearch, @NonNull LinearLayout pageTop, @NonNull Spinner spCat,
      @NonNull FloatingActionButton subSetup, @NonNull SwipeRefreshLayout swiperefresh,
      @NonNull TextView txtEmpty, @NonNull TextView txtFooter, @NonNull FloatingActionMenu vwActions,
      @NonNull LinearLayout vwBranch) {
    this.rootView = rootView;
    this.EmptyForm = EmptyForm;
    this.edtWords = edtWords;
    this.imgEmpty = imgEmpty;
    this.lstEvents = lstEvents;
    this.main = main;
    this.pageBottom = pageBottom;
    this.pagePager = pagePager;
    this.pageSearch = pageSearch;
    this.pageTop = pageTop;
    this.spCat = spCat;
    this.subSetup = subSetup;
    this.swiperefresh = swiperefresh;
    this.txtEmpty = txtEmpty;
    this.txtFooter = txtFooter;
    this.vwActions = vwActions;
    this.vwBranch = vwBranch;
  }

  /**
   * The RelativeLayout return type is safe because bind cast the root to that class before
   * construction.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent and attach false, the returned root is detached and has no container layout
   * params yet.
   */
  @NonNull
  public static ActivitySelectBlueLabelVoucherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectBlueLabelVoucherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only to derive layout params; attachment happens through addView,
    // so attachToParent set to true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_select_blue_label_voucher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup assigns id first, so a break leaves id at the first missing view. If both spCat
   * and vwBranch were absent, the message would name spCat because it is checked earlier.
   */
  @NonNull
  public static ActivitySelectBlueLabelVoucherBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.EmptyForm;
      RelativeLayout EmptyForm = ViewBindings.findChildViewById(rootView, id);
      if (EmptyForm == null) {
        break missingId;
      }

      id = R.id.edtWords;
      NoImeEditText edtWords = ViewBindings.findChildViewById(rootView, id);
      if (edtWords == null) {
        break missingId;
      }

      id = R.id.imgEmpty;
      ImageView imgEmpty = ViewBindings.findChildViewById(rootView, id);
      if (imgEmpty == null) {
        break missingId;
      }

      id = R.id.lstEvents;
      GridView lstEvents = ViewBindings.findChildViewById(rootView, id);
      if (lstEvents == null) {
        break missingId;
      }

      // main is the root itself, found without a search. The cast throws ClassCastException if the
      // layout root is some other ViewGroup.
      RelativeLayout main = (RelativeLayout) rootView;

      id = R.id.pageBottom;
      RelativeLayout pageBottom = ViewBindings.findChildViewById(rootView, id);
      if (pageBottom == null) {
        break missingId;
      }

      id = R.id.pagePager;
      LinearLayout pagePager = ViewBindings.findChildViewById(rootView, id);
      if (pagePager == null) {
        break missingId;
      }

      id = R.id.pageSearch;
      LinearLayout pageSearch = ViewBindings.findChildViewById(rootView, id);
      if (pageSearch == null) {
        break missingId;
      }

      id = R.id.pageTop;
      LinearLayout pageTop = ViewBindings.findChildViewById(rootView, id);
      if (pageTop == null) {
        break missingId;
      }

      id = R.id.spCat;
      Spinner spCat = ViewBindings.findChildViewById(rootView, id);
      if (spCat == null) {
        break missingId;
      }

      id = R.id.subSetup;
      FloatingActionButton subSetup = ViewBindings.findChildViewById(rootView, id);
      if (subSetup == null) {
        break missingId;
      }

      id = R.id.swiperefresh;
      SwipeRefreshLayout swiperefresh = ViewBindings.findChildViewById(rootView, id);
      if (swiperefresh == null) {
        break missingId;
      }

      id = R.id.txtEmpty;
      TextView txtEmpty = ViewBindings.findChildViewById(rootView, id);
      if (txtEmpty == null) {
        break missingId;
      }

      id = R.id.txtFooter;
      TextView txtFooter = ViewBindings.findChildViewById(rootView, id);
      if (txtFooter == null) {
        break missingId;
      }

      id = R.id.vwActions;
      FloatingActionMenu vwActions = ViewBindings.findChildViewById(rootView, id);
      if (vwActions == null) {
        break missingId;
      }

      // vwBranch is the last required child, so the constructor call below runs only when all
      // fifteen lookups succeeded.
      id = R.id.vwBranch;
      LinearLayout vwBranch = ViewBindings.findChildViewById(rootView, id);
      if (vwBranch == null) {
        break missingId;
      }

      return new ActivitySelectBlueLabelVoucherBinding((RelativeLayout) rootView, EmptyForm,
          edtWords, imgEmpty, lstEvents, main, pageBottom, pagePager, pageSearch, pageTop, spCat,
          subSetup, swiperefresh, txtEmpty, txtFooter, vwActions, vwBranch);
    }
    // The failing id is mapped to its resource name for the exception, so no binding is returned
    // with a null view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

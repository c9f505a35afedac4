/*
 * Holds typed, final references to the views of the select-blue-label-manu layout: a search field,
 * a grid, paging and footer areas, an empty-state form and a two-button action menu. The inflate
 * methods produce the view tree and delegate to bind. bind resolves fourteen children by id in a
 * fixed order and throws on the first absent one. Only a complete set reaches the private
 * constructor, so every public field is non-null once a binding exists.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public final class ActivitySelectBlueLabelManuBinding implements ViewBinding {
  /**
   * This shares one object with main: bind passes the root cast to RelativeLayout for both.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout EmptyForm;

  @NonNull
  public final NoImeEditText edtWords;

  @NonNull
  public final ImageView imgEmpty;

  /**
   * This is a GridView rather than the RecyclerView used in the notification list binding, so the
   * code filling it uses the AdapterView API through setAdapter.
   */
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

  @NonNull
  public final FloatingActionButton subAccountInfo;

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

  /**
   * The constructor is private so that only bind, after checking every lookup, can create
   * instances; it stores the references without further checks.
   */
  private ActivitySelectBlueLabelManuBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout EmptyForm, @NonNull NoImeEditText edtWords,
      @NonNull ImageView imgEmpty, @NonNull GridView lstEvents, @NonNull RelativeLayout main,
      @NonNull RelativeLayout pageBottom, @NonNull LinearLayout pagePager,
      @NonNull LinearLayout pageSearch, @NonNull LinearLayout pageTop,
      @NonNull FloatingActionButton subAccountInfo, @NonNull FloatingActionButton subSetup,
      @NonNull SwipeRefreshLayout swiperefresh, @NonNull TextView txtEmpty,
      @NonNull TextView txtFooter, @NonNull FloatingActionMenu vwActions) {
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
    this.subAccountInfo = subAccountInfo;
    this.subSetup = subSetup;
    this.swiperefresh = swiperefresh;
    this.txtEmpty = txtEmpty;
    this.txtFooter = txtFooter;
    this.vwActions = vwActions;
  }

  /**
   * The return type is RelativeLayout instead of View, which is valid because bind has already
   * cast the root to that class.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Without a parent, the root's layout attributes are not turned into params for any container at
   * this point.
   */
  @NonNull
  public static ActivitySelectBlueLabelManuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectBlueLabelManuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when attaching is wanted: parent only supplies layout
    // params, and the explicit addView does the attaching, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_select_blue_label_manu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * id is updated before each search, so after a break it still holds the failing id. The order
   * EmptyForm, edtWords, imgEmpty, lstEvents, pageBottom and onward decides which name is reported
   * when several views are absent.
   */
  @NonNull
  public static ActivitySelectBlueLabelManuBinding bind(@NonNull View rootView) {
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

      // The root view doubles as main, so there is nothing to find or null-check. A root of
      // another class fails this cast with ClassCastException.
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

      id = R.id.subAccountInfo;
      FloatingActionButton subAccountInfo = ViewBindings.findChildViewById(rootView, id);
      if (subAccountInfo == null) {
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

      // The first argument and main are the same root object.
      return new ActivitySelectBlueLabelManuBinding((RelativeLayout) rootView, EmptyForm, edtWords,
          imgEmpty, lstEvents, main, pageBottom, pagePager, pageSearch, pageTop, subAccountInfo,
          subSetup, swiperefresh, txtEmpty, txtFooter, vwActions);
    }
    // The resource name, not the raw integer, goes into the NullPointerException message so the
    // missing view can be identified.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed, final references to the views of the notification list layout so an activity can
 * reach them without its own lookups. Both inflate methods build the view tree from the layout
 * resource and pass it to bind. bind looks up each required child by id and stops at the first one
 * it cannot find. When every lookup succeeds, bind passes the views to the private constructor, so
 * a binding that exists never has a null field. getRoot hands back the top RelativeLayout, which
 * is the view to display.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.widgets.NoImeEditText;

public final class ActivityNotificationListBinding implements ViewBinding {
  /**
   * This is the same object as main, because bind passes the root view in both places; the two
   * fields alias one RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout EmptyForm;

  @NonNull
  public final ImageView btnPower;

  @NonNull
  public final NoImeEditText edtWords;

  @NonNull
  public final ImageView imgEmpty;

  @NonNull
  public final RecyclerView lstEvents;

  @NonNull
  public final RelativeLayout main;

  @NonNull
  public final RelativeLayout pageBottom;

  @NonNull
  public final LinearLayout pagePager;

  @NonNull
  public final LinearLayout pageSearch;

  @NonNull
  public final FloatingActionButton subClear;

  @NonNull
  public final FloatingActionButton subDeleteOld;

  @NonNull
  public final SwipeRefreshLayout swiperefresh;

  @NonNull
  public final TextView txtEmpty;

  @NonNull
  public final TextView txtFooter;

  @NonNull
  public final TextView txtHeader;

  @NonNull
  public final FloatingActionMenu vwActions;

  /**
   * The constructor is private, so instances come only from bind, which has already checked that
   * each argument was found; the constructor itself only stores references and validates nothing.
   */
  private ActivityNotificationListBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout EmptyForm, @NonNull ImageView btnPower,
      @NonNull NoImeEditText edtWords, @NonNull ImageView imgEmpty,
      @NonNull RecyclerView lstEvents, @NonNull RelativeLayout main,
      @NonNull RelativeLayout pageBottom, @NonNull LinearLayout pagePager,
      @NonNull LinearLayout pageSearch, @NonNull FloatingActionButton subClear,
      @NonNull FloatingActionButton subDeleteOld, @NonNull SwipeRefreshLayout swiperefresh,
      @NonNull TextView txtEmpty, @NonNull TextView txtFooter, @NonNull TextView txtHeader,
      @NonNull FloatingActionMenu vwActions) {
    this.rootView = rootView;
    this.EmptyForm = EmptyForm;
    this.btnPower = btnPower;
    this.edtWords = edtWords;
    this.imgEmpty = imgEmpty;
    this.lstEvents = lstEvents;
    this.main = main;
    this.pageBottom = pageBottom;
    this.pagePager = pagePager;
    this.pageSearch = pageSearch;
    this.subClear = subClear;
    this.subDeleteOld = subDeleteOld;
    this.swiperefresh = swiperefresh;
    this.txtEmpty = txtEmpty;
    this.txtFooter = txtFooter;
    this.txtHeader = txtHeader;
    this.vwActions = vwActions;
  }

  /**
   * The return type narrows ViewBinding's View to RelativeLayout, which holds because bind casts
   * the root to that type before building the binding.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * This overload inflates with no parent, so the root gets no container-specific layout params
   * until someone adds it to a ViewGroup.
   */
  @NonNull
  public static ActivityNotificationListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNotificationListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attach false lets the inflater build layout params that suit
    // parent from the root's layout attributes without adding the root yet; the addView below
    // attaches it. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_notification_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each step writes the id into id before searching, so when a lookup returns null the break
   * leaves id holding the first missing view. The checks run in field order: if both btnPower and
   * txtHeader were absent, the error would name btnPower.
   */
  @NonNull
  public static ActivityNotificationListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.EmptyForm;
      RelativeLayout EmptyForm = ViewBindings.findChildViewById(rootView, id);
      if (EmptyForm == null) {
        break missingId;
      }

      id = R.id.btnPower;
      ImageView btnPower = ViewBindings.findChildViewById(rootView, id);
      if (btnPower == null) {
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
      RecyclerView lstEvents = ViewBindings.findChildViewById(rootView, id);
      if (lstEvents == null) {
        break missingId;
      }

      // main is the root itself rather than a child, so it needs no lookup or null check. If the
      // layout's root is not a RelativeLayout, this cast throws ClassCastException.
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

      id = R.id.subClear;
      FloatingActionButton subClear = ViewBindings.findChildViewById(rootView, id);
      if (subClear == null) {
        break missingId;
      }

      id = R.id.subDeleteOld;
      FloatingActionButton subDeleteOld = ViewBindings.findChildViewById(rootView, id);
      if (subDeleteOld == null) {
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

      // This line is reached only when all fifteen child lookups found a view, so every
      // constructor argument is non-null.
      return new ActivityNotificationListBinding((RelativeLayout) rootView, EmptyForm, btnPower,
          edtWords, imgEmpty, lstEvents, main, pageBottom, pagePager, pageSearch, subClear,
          subDeleteOld, swiperefresh, txtEmpty, txtFooter, txtHeader, vwActions);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    // Failure is thrown rather than returned as null, so callers never receive a partly filled
    // binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

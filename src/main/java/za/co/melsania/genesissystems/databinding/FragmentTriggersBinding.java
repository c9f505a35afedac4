/*
 * Wraps the inflated triggers layout in one object whose final fields hold its root RelativeLayout
 * and fifteen child views, including the spStatus spinner and seven action buttons. The inflate
 * overloads build the view tree and pass its root to bind. bind looks up every child by id in a
 * fixed order and calls the private constructor only when none is missing. A missing id makes bind
 * throw a NullPointerException that names the first id it could not find, so callers never receive
 * an instance with a null field.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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

public final class FragmentTriggersBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind casts the given root to RelativeLayout before storing it,
   * so the layout file's top element must be that class.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout EmptyForm;

  @NonNull
  public final RecyclerView lstEvents;

  @NonNull
  public final LinearLayout pageSearch;

  @NonNull
  public final LinearLayout pageTop;

  /**
   * The one Spinner in this binding. The layout must declare spStatus as a Spinner or a subclass,
   * otherwise the typed assignment in bind throws a ClassCastException.
   */
  @NonNull
  public final Spinner spStatus;

  /**
   * The seven sub* buttons and vwActions are com.github.clans.fab types, not platform widgets;
   * each must carry exactly its listed id, or bind stops at the first one absent.
   */
  @NonNull
  public final FloatingActionButton subRemoveError2;

  @NonNull
  public final FloatingActionButton subRemoveError5;

  @NonNull
  public final FloatingActionButton subRemoveSuccess;

  @NonNull
  public final FloatingActionButton subResetAll;

  @NonNull
  public final FloatingActionButton subResetError2;

  @NonNull
  public final FloatingActionButton subResetError5;

  @NonNull
  public final FloatingActionButton subRunAll;

  @NonNull
  public final SwipeRefreshLayout swiperefresh;

  @NonNull
  public final TextView txtEmpty;

  @NonNull
  public final FloatingActionMenu vwActions;

  /**
   * Private so that bind is the only way in, which guarantees every argument was found non-null
   * under rootView before any field is set.
   */
  private FragmentTriggersBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout EmptyForm, @NonNull RecyclerView lstEvents,
      @NonNull LinearLayout pageSearch, @NonNull LinearLayout pageTop, @NonNull Spinner spStatus,
      @NonNull FloatingActionButton subRemoveError2, @NonNull FloatingActionButton subRemoveError5,
      @NonNull FloatingActionButton subRemoveSuccess, @NonNull FloatingActionButton subResetAll,
      @NonNull FloatingActionButton subResetError2, @NonNull FloatingActionButton subResetError5,
      @NonNull FloatingActionButton subRunAll, @NonNull SwipeRefreshLayout swiperefresh,
      @NonNull TextView txtEmpty, @NonNull FloatingActionMenu vwActions) {
    this.rootView = rootView;
    this.EmptyForm = EmptyForm;
    this.lstEvents = lstEvents;
    this.pageSearch = pageSearch;
    this.pageTop = pageTop;
    this.spStatus = spStatus;
    this.subRemoveError2 = subRemoveError2;
    this.subRemoveError5 = subRemoveError5;
    this.subRemoveSuccess = subRemoveSuccess;
    this.subResetAll = subResetAll;
    this.subResetError2 = subResetError2;
    this.subResetError5 = subResetError5;
    this.subRunAll = subRunAll;
    this.swiperefresh = swiperefresh;
    this.txtEmpty = txtEmpty;
    this.vwActions = vwActions;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root is neither attached nor given layout params from a
   * container; whoever calls this must place the view in a hierarchy.
   */
  @NonNull
  public static FragmentTriggersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTriggersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false goes to the inflater in every case, so it never attaches; parent only supplies layout
    // params here, and attaching is done below when requested.
    View root = inflater.inflate(R.layout.fragment_triggers, parent, false);
    if (attachToParent) {
      // attachToParent set to true needs a non-null parent.
      parent.addView(root);
    }
    // Attaching happens before binding, so if an id is missing the exception is thrown with the
    // root already added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentTriggersBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    // The checks follow the field order. If, say, subResetAll and txtEmpty are both missing, the
    // break happens at subResetAll and only that name reaches the error.
    missingId: {
      id = R.id.EmptyForm;
      RelativeLayout EmptyForm = ViewBindings.findChildViewById(rootView, id);
      if (EmptyForm == null) {
        break missingId;
      }

      id = R.id.lstEvents;
      RecyclerView lstEvents = ViewBindings.findChildViewById(rootView, id);
      if (lstEvents == null) {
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

      id = R.id.spStatus;
      Spinner spStatus = ViewBindings.findChildViewById(rootView, id);
      if (spStatus == null) {
        break missingId;
      }

      id = R.id.subRemoveError2;
      FloatingActionButton subRemoveError2 = ViewBindings.findChildViewById(rootView, id);
      if (subRemoveError2 == null) {
        break missingId;
      }

      id = R.id.subRemoveError5;
      FloatingActionButton subRemoveError5 = ViewBindings.findChildViewById(rootView, id);
      if (subRemoveError5 == null) {
        break missingId;
      }

      id = R.id.subRemoveSuccess;
      FloatingActionButton subRemoveSuccess = ViewBindings.findChildViewById(rootView, id);
      if (subRemoveSuccess == null) {
        break missingId;
      }

      id = R.id.subResetAll;
      FloatingActionButton subResetAll = ViewBindings.findChildViewById(rootView, id);
      if (subResetAll == null) {
        break missingId;
      }

      id = R.id.subResetError2;
      FloatingActionButton subResetError2 = ViewBindings.findChildViewById(rootView, id);
      if (subResetError2 == null) {
        break missingId;
      }

      id = R.id.subResetError5;
      FloatingActionButton subResetError5 = ViewBindings.findChildViewById(rootView, id);
      if (subResetError5 == null) {
        break missingId;
      }

      id = R.id.subRunAll;
      FloatingActionButton subRunAll = ViewBindings.findChildViewById(rootView, id);
      if (subRunAll == null) {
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

      id = R.id.vwActions;
      FloatingActionMenu vwActions = ViewBindings.findChildViewById(rootView, id);
      if (vwActions == null) {
        break missingId;
      }

      // Requires the root view to be a RelativeLayout; a layout with another root class gets
      // through every lookup and then fails with a ClassCastException on this cast.
      return new FragmentTriggersBinding((RelativeLayout) rootView, EmptyForm, lstEvents, pageSearch,
          pageTop, spStatus, subRemoveError2, subRemoveError5, subRemoveSuccess, subResetAll,
          subResetError2, subResetError5, subRunAll, swiperefresh, txtEmpty, vwActions);
    }
    // Runs only after a break, so id is the first missing view's id. getResourceName turns it into
    // a package:type/entry name, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

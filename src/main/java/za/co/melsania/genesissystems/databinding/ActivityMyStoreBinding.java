/*
 * Gives typed access to the views of the activity_my_store layout: two buttons, three containers,
 * a header TextView and ten NoImeEditText fields. Callers get an instance from inflate, which
 * inflates the layout unattached, optionally adds the root to a parent and calls bind, or from
 * bind on an existing root. bind searches for each view by ID in a fixed order, stops at the first
 * missing one and throws a NullPointerException naming it. Only a complete set reaches the private
 * constructor.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.widgets.NoImeEditText;

public final class ActivityMyStoreBinding implements ViewBinding {
  /**
   * The layout root returned by getRoot; bind casts it to RelativeLayout only when building the
   * instance, after all lookups have run.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnDone;

  @NonNull
  public final LinearLayout pageDone;

  @NonNull
  public final ScrollView pageSearch;

  @NonNull
  public final LinearLayout pageTop;

  @NonNull
  public final NoImeEditText txtAddress1;

  @NonNull
  public final NoImeEditText txtAddress2;

  @NonNull
  public final NoImeEditText txtAddress3;

  @NonNull
  public final NoImeEditText txtAddress4;

  @NonNull
  public final NoImeEditText txtEmail;

  @NonNull
  public final TextView txtHeader;

  @NonNull
  public final NoImeEditText txtName;

  @NonNull
  public final NoImeEditText txtPhone;

  @NonNull
  public final NoImeEditText txtRegNo;

  @NonNull
  public final NoImeEditText txtShortname;

  @NonNull
  public final NoImeEditText txtVATNo;

  /**
   * Parameters follow the alphabetical order of the view IDs, and bind passes them in that same
   * order; swapping two of the same type would still compile but bind the wrong views.
   */
  private ActivityMyStoreBinding(@NonNull RelativeLayout rootView, @NonNull Button btnBack,
      @NonNull Button btnDone, @NonNull LinearLayout pageDone, @NonNull ScrollView pageSearch,
      @NonNull LinearLayout pageTop, @NonNull NoImeEditText txtAddress1,
      @NonNull NoImeEditText txtAddress2, @NonNull NoImeEditText txtAddress3,
      @NonNull NoImeEditText txtAddress4, @NonNull NoImeEditText txtEmail,
      @NonNull TextView txtHeader, @NonNull NoImeEditText txtName, @NonNull NoImeEditText txtPhone,
      @NonNull NoImeEditText txtRegNo, @NonNull NoImeEditText txtShortname,
      @NonNull NoImeEditText txtVATNo) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDone = btnDone;
    this.pageDone = pageDone;
    this.pageSearch = pageSearch;
    this.pageTop = pageTop;
    this.txtAddress1 = txtAddress1;
    this.txtAddress2 = txtAddress2;
    this.txtAddress3 = txtAddress3;
    this.txtAddress4 = txtAddress4;
    this.txtEmail = txtEmail;
    this.txtHeader = txtHeader;
    this.txtName = txtName;
    this.txtPhone = txtPhone;
    this.txtRegNo = txtRegNo;
    this.txtShortname = txtShortname;
    this.txtVATNo = txtVATNo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyStoreBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout parameters generated
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyStoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here so the returned view is the layout root that bind expects,
    // not the parent.
    View root = inflater.inflate(R.layout.activity_my_store, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyStoreBinding bind(@NonNull View rootView) {
    // On a missing view, leave the block with its ID for the error message.
    int id;
    missingId: {
      // Every step assigns id first, so on a break id names the view that was not found; when
      // several views are absent, the order of these steps decides which one is reported.
      id = R.id.btnBack;
      // findChildViewById is generic, so the cast to Button happens at this assignment; a view
      // with this ID but of another class throws ClassCastException rather than taking the
      // missing-view path.
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDone;
      Button btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.pageDone;
      LinearLayout pageDone = ViewBindings.findChildViewById(rootView, id);
      if (pageDone == null) {
        break missingId;
      }

      id = R.id.pageSearch;
      ScrollView pageSearch = ViewBindings.findChildViewById(rootView, id);
      if (pageSearch == null) {
        break missingId;
      }

      id = R.id.pageTop;
      LinearLayout pageTop = ViewBindings.findChildViewById(rootView, id);
      if (pageTop == null) {
        break missingId;
      }

      id = R.id.txtAddress1;
      NoImeEditText txtAddress1 = ViewBindings.findChildViewById(rootView, id);
      if (txtAddress1 == null) {
        break missingId;
      }

      id = R.id.txtAddress2;
      NoImeEditText txtAddress2 = ViewBindings.findChildViewById(rootView, id);
      if (txtAddress2 == null) {
        break missingId;
      }

      id = R.id.txtAddress3;
      NoImeEditText txtAddress3 = ViewBindings.findChildViewById(rootView, id);
      if (txtAddress3 == null) {
        break missingId;
      }

      id = R.id.txtAddress4;
      NoImeEditText txtAddress4 = ViewBindings.findChildViewById(rootView, id);
      if (txtAddress4 == null) {
        break missingId;
      }

      id = R.id.txtEmail;
      NoImeEditText txtEmail = ViewBindings.findChildViewById(rootView, id);
      if (txtEmail == null) {
        break missingId;
      }

      id = R.id.txtHeader;
      TextView txtHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtHeader == null) {
        break missingId;
      }

      id = R.id.txtName;
      NoImeEditText txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      id = R.id.txtPhone;
      NoImeEditText txtPhone = ViewBindings.findChildViewById(rootView, id);
      if (txtPhone == null) {
        break missingId;
      }

      id = R.id.txtRegNo;
      NoImeEditText txtRegNo = ViewBindings.findChildViewById(rootView, id);
      if (txtRegNo == null) {
        break missingId;
      }

      id = R.id.txtShortname;
      NoImeEditText txtShortname = ViewBindings.findChildViewById(rootView, id);
      if (txtShortname == null) {
        break missingId;
      }

      id = R.id.txtVATNo;
      NoImeEditText txtVATNo = ViewBindings.findChildViewById(rootView, id);
      if (txtVATNo == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeed; the cast of rootView here is the first
      // check that the root is a RelativeLayout.
      return new ActivityMyStoreBinding((RelativeLayout) rootView, btnBack, btnDone, pageDone,
          pageSearch, pageTop, txtAddress1, txtAddress2, txtAddress3, txtAddress4, txtEmail,
          txtHeader, txtName, txtPhone, txtRegNo, txtShortname, txtVATNo);
    }
    // getResourceName turns the leftover numeric id into its package:id/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

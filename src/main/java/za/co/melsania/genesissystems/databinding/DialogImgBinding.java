/*
 * Binds the dialog_img layout, a LinearLayout root holding one required ImageView, to a typed
 * object. inflate creates the layout, attaching it by hand only when asked, and passes the root to
 * bind, which casts the root and looks up imgPreview.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.co.melsania.genesissystems.R;

public final class DialogImgBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout dback;

  @NonNull
  public final ImageView imgPreview;

  private DialogImgBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout dback,
      @NonNull ImageView imgPreview) {
    this.rootView = rootView;
    this.dback = dback;
    this.imgPreview = imgPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogImgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_img, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImgBinding bind(@NonNull View rootView) {
    // The cast runs before any lookup, so a root of another type fails with a ClassCastException
    // before imgPreview is checked.
    LinearLayout dback = (LinearLayout) rootView;

    int id = R.id.imgPreview;
    ImageView imgPreview = ViewBindings.findChildViewById(rootView, id);
    // With only one required child there is no labeled block; the id is resolved to its resource
    // name and thrown right here.
    if (imgPreview == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The same LinearLayout serves as both rootView and dback.
    return new DialogImgBinding(dback, dback, imgPreview);
  }
}

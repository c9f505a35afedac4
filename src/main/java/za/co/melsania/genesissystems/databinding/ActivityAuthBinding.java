/*
 * Gives typed access to the four views of the activity_auth layout. inflate inflates the layout
 * without attaching, optionally adds the root to a parent, and then calls bind. bind finds
 * btnPower, btnSettings and txtHeader by ID, takes main as the root itself, and throws a
 * NullPointerException naming the first ID it cannot find.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.co.melsania.genesissystems.R;

public final class ActivityAuthBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView btnPower;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final RelativeLayout main;

  @NonNull
  public final TextView txtHeader;

  private ActivityAuthBinding(@NonNull RelativeLayout rootView, @NonNull ImageView btnPower,
      @NonNull ImageButton btnSettings, @NonNull RelativeLayout main, @NonNull TextView txtHeader) {
    this.rootView = rootView;
    this.btnPower = btnPower;
    this.btnSettings = btnSettings;
    this.main = main;
    this.txtHeader = txtHeader;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root, which bind needs; attaching is done by
    // hand below.
    View root = inflater.inflate(R.layout.activity_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAuthBinding bind(@NonNull View rootView) {
    // On a missing view, leave the block with its ID for the error message.
    int id;
    missingId: {
      id = R.id.btnPower;
      ImageView btnPower = ViewBindings.findChildViewById(rootView, id);
      if (btnPower == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      // main is the root cast to RelativeLayout, so it can never trigger the missing-ID exit.
      RelativeLayout main = (RelativeLayout) rootView;

      id = R.id.txtHeader;
      TextView txtHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtHeader == null) {
        break missingId;
      }

      return new ActivityAuthBinding((RelativeLayout) rootView, btnPower, btnSettings, main,
          txtHeader);
    }
    // Reached only after a break; id still holds the ID of the view that was not found, and
    // getResourceName turns it into a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

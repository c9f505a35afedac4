/*
 * Gives typed access to the activity_movie layout: its ConstraintLayout root, exposed both through
 * getRoot and as main, and the VideoView inside it. bind casts the root and looks up videoView by
 * ID, throwing a NullPointerException with the resource name if that view is absent. inflate
 * inflates the layout, optionally attaches it to a parent, and then calls bind.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.co.melsania.genesissystems.R;

public final class ActivityMovieBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final VideoView videoView;

  private ActivityMovieBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout main,
      @NonNull VideoView videoView) {
    this.rootView = rootView;
    this.main = main;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMovieBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMovieBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_movie, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMovieBinding bind(@NonNull View rootView) {
    // On a missing view, leave the block with its ID for the error message.
    int id;
    missingId: {
      // Cast before any lookup, so a root that is not a ConstraintLayout fails with
      // ClassCastException even if videoView exists.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.videoView;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      return new ActivityMovieBinding((ConstraintLayout) rootView, main, videoView);
    }
    // Only reachable when videoView was missing, since that is the single lookup that can break
    // out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

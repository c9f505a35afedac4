/*
 * Presentation that shows the activity_movie layout on a second display; the caller picks the
 * target Display in the constructor, and the layout is set when the presentation is created.
 */
package za.co.melsania.genesissystems.views.ui.secondarydisplay;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

import za.co.melsania.genesissystems.R;

public class MovieActivity extends Presentation {

    public MovieActivity(Context context, Display display) {
        super(context, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);
    }
}

/*
 * Keeps the last title and image URL in fields and writes them into the views only once onCreate
 * has found those views. onCreate then applies the stored values, so the latest value wins
 * whichever order the updates and show() come in.
 */
package za.co.melsania.genesissystems.views.ui.secondarydisplay;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;
import android.widget.TextView;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;

/**
 * The customer-facing Presentation shown on a second display: a title and a picture loaded from a
 * URL. Screens call updateTitle/updateImageUrl before or after show(); a value given before the
 * views exist (the layout is set in onCreate, which runs on the first show) is kept and applied
 * there.
 */
public class SubDisplayActivity extends Presentation {

    private TextView txtTitle;
    private ImageView imgPicture;
    /**
     * Null means no title has been given yet, so onCreate leaves the layout's text.
     */
    private CharSequence title = null;
    private String imageUrl = null;

    public SubDisplayActivity(Context context, Display display) {
        super(context, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_display);
        txtTitle = findViewById(R.id.txtSubDisplayTitle);
        imgPicture = findViewById(R.id.imgSubDisplay);
        if (title != null) txtTitle.setText(title);
        // A null or empty URL loads nothing and leaves the image as the layout has it.
        if (imageUrl != null && !imageUrl.isEmpty()) Utils.DisplayImage(getContext(), imageUrl, imgPicture);
    }

    /** Shows the text (plain or built with Utils.fromHtml) as the display's title. */
    public void updateTitle(CharSequence text) {
        title = text;
        if (txtTitle != null) txtTitle.setText(text);
    }

    /** Loads the picture at url into the display's image. */
    public void updateImageUrl(String url) {
        imageUrl = url;
        // A null or empty url is still stored, so onCreate will load nothing later, but the
        // picture already on screen stays.
        if (imgPicture != null && url != null && !url.isEmpty()) Utils.DisplayImage(getContext(), url, imgPicture);
    }
}

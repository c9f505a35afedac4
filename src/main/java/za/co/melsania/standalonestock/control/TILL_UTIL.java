/*
 * Supplies category icons: every category gets the same folder drawable, because the name argument
 * is not read.
 */
package za.co.melsania.standalonestock.control;

import android.content.Context;
import android.graphics.drawable.Drawable;

import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.standalonestock.R;

public class TILL_UTIL {




    public static Drawable getCategoryDrawable(Context context, String CatName){

        Drawable drawable = Utils.getDrawable(context, R.drawable.folder_96);

        return drawable;

    }

}

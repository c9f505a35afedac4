/*
 * Holds one image with its DESC and ID. DATA has no initializer, so it is null until set, and
 * unlike the other model classes this one is not Serializable.
 */
package za.co.melsania.genesissystems.model;

import android.graphics.Bitmap;

/**
 * Image blob holder (ID, DESC, DATA) for LocalIMGDB.
 */
public class BitmapDesc {
    public     Bitmap     DATA            ;
    public     String     DESC             = "";
    public     int        ID               = 0;
}

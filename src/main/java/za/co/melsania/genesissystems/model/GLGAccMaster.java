/*
 * Holds an account row with CO and Description starting as empty strings and GLAccNo as 0, so an
 * unset number reads the same as account 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * GL account master.
 *
 * No present caller reads a member; the fields are the row key and columns its DB and adapter
 * code work with.
 */
public class GLGAccMaster implements Serializable {
    public     String     CO               = "";
    public     int        GLAccNo          = 0;
    public     String     Description      = "";
}

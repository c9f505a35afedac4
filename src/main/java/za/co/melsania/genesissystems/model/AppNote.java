package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * App release/notes row (NOTES, STATUS).
 */
public class AppNote implements Serializable {
    public     String     NOTES            = "";
    public     String     STATUS           = "";
}

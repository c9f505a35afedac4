/*
 * Serializable record of one note entry with public mutable fields; strings start empty, and RecID
 * and LINE, the only numeric fields, start at 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * App release/notes row (NOTES, STATUS).
 */
public class AppNote implements Serializable {
    public     String     NOTES            = "";
    public     String     STATUS           = "";
    public     int        RecID            = 0;
    public     String     AppID            = "";
    public     String     MODULE           = "";
    public     String     VERSION          = "";
    public     int        LINE             = 0;
    public     String     NOTE_TYPE        = "";
    public     String     DTODATE          = "";
    public     String     DTOTIME          = "";
}

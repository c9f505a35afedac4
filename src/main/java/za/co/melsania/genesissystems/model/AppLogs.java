/*
 * Plain serializable holder of one log row. Its fields are public and mutable, with strings
 * starting empty and RecID at 0, so an unfilled row never holds null. DTODATE and DTOTIME are
 * separate strings with no format enforced here.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Local app log row.
 *
 * No present caller reads a member; the fields are the row key and columns its DB and adapter
 * code work with.
 */
public class AppLogs implements Serializable {
    public     int        RecID            = 0;
    public     String     LOGTYPE          = "";
    public     String     TITLE            = "";
    public     String     SUMMARY          = "";
    public     String     MESSAGE          = "";
    public     String     PARAM1           = "";
    public     String     PARAM2           = "";
    public     String     DTODATE          = "";
    public     String     DTOTIME          = "";
}

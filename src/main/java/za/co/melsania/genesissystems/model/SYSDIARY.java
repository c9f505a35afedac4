/*
 * Holds one diary entry as public fields with no behaviour; every date and time is plain text, so
 * comparing two of them orders them character by character.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Diary/calendar entry.
 */
public class SYSDIARY implements Serializable {
    public     int        RECID            = 0;
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     COMPLETEDATE     = "";
    public     String     DUEDATE          = "";
    public     String     TITLE            = "";
    public     String     NOTEPAD          = "";
    public     String     MODCODE          = "";
    public     String     ACCOUNT          = "";
    public     String     USERCODE         = "";
    /**
     * PRIVATE is a text flag, not a boolean, and starts empty like the other Strings.
     */
    public     String     PRIVATE          = "";
    public     String     CREATEUSER       = "";
    public     String     CREATEDATE       = "";
    public     String     CREATETIME       = "";
    public     String     CREATEMACID      = "";
    public     String     ENTRYDATE        = "";
}

/*
 * Serializable holder of one notification and its seen state. Every field except RecID is a
 * string, and each starts empty or at 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Notification row with seen stamps.
 */
public class AppNotifications implements Serializable {
    /**
     * SEEN and its date and time stamps are independent strings, and nothing in this class keeps
     * them consistent with each other.
     */
    public     String     SEEN             = "";
    public     String     SEEN_DTODATE     = "";
    public     String     SEEN_DTOTIME     = "";
    public     int        RecID            = 0;
    public     String     NOTIFY_TYPE      = "";
    public     String     TITLE            = "";
    public     String     BODY             = "";
    public     String     ACTION           = "";
    public     String     PARAM1           = "";
    public     String     PARAM2           = "";
    public     String     PARAM3           = "";
    public     String     DTODATE          = "";
    public     String     DTOTIME          = "";
}

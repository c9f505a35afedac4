package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Notification row with seen stamps.
 */
public class AppNotifications implements Serializable {
    public     String     SEEN             = "";
    public     String     SEEN_DTODATE     = "";
    public     String     SEEN_DTOTIME     = "";
}

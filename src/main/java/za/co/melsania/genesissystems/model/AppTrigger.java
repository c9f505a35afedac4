/*
 * Serializable holder of one queue entry. It has a request part (the task fields, key fields, five
 * free parameters and the REQ_ stamps), a response part (the RES_ stamps and RES_MSG) and STATUS.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Local sync-trigger queue row (TASK, TASK_ACTION, CO, BRANCH, DOCNO, ...).
 */
public class AppTrigger implements Serializable {
    public     int        RecID            = 0;
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     TASK             = "";
    public     String     TASK_ACTION      = "";
    public     String     TXTP             = "";
    public     String     DOCNO            = "";
    public     String     STOCKCODE        = "";
    public     String     LINKCODE         = "";
    /**
     * PARAM_1 to PARAM_5 are free strings with no meaning fixed by this class.
     */
    public     String     PARAM_1          = "";
    public     String     PARAM_2          = "";
    public     String     PARAM_3          = "";
    public     String     PARAM_4          = "";
    public     String     PARAM_5          = "";
    /**
     * The REQ_ and RES_ groups each split date, time and user into separate strings. All of them
     * start empty, so an entry with no response has empty RES_ fields.
     */
    public     String     REQ_DATE         = "";
    public     String     REQ_TIME         = "";
    public     String     REQ_USER         = "";
    public     String     RES_DATE         = "";
    public     String     RES_TIME         = "";
    public     String     RES_USER         = "";
    public     String     RES_MSG          = "";
    public     String     STATUS           = "";
}

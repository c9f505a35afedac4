/*
 * Holds one server trigger event row as public fields that start empty or at 0, with no behaviour
 * of its own.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Server trigger event.
 *
 * No present caller reads a member; the fields are the row key and columns its DB and adapter
 * code work with.
 */
public class ServerTrigger implements Serializable {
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
     * The five PARAM slots are untyped text with no fixed meaning in this class, so their meaning
     * depends on whatever code writes and reads them for a given TASK.
     */
    public     String     PARAM_1          = "";
    public     String     PARAM_2          = "";
    public     String     PARAM_3          = "";
    public     String     PARAM_4          = "";
    public     String     PARAM_5          = "";
    public     String     STATUS           = "";
}

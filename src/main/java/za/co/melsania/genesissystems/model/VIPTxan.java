/*
 * Holds one points entry: company, source branch, transaction type and document, VIP number, date,
 * details, reference, debit/credit flag, the DTO device, user, time and date, and the points.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * VIP loyalty points transaction.
 */
public class VIPTxan implements Serializable {
    public     String     CO               = "";
    public     String     SourceBranch     = "";
    public     String     TxTp             = "";
    public     String     DocNo            = "";
    public     int        VIPNo            = 0;
    public     String     TranDate         = "";
    public     String     Details          = "";
    public     String     Reference        = "";
    public     String     DrCr             = "";
    public     String     DTOMacID         = "";
    public     String     DTOUser          = "";
    public     String     DTOTime          = "";
    public     String     DTODate          = "";
    /**
     * Points is an int, so only whole points are held, while every date and time is kept as a
     * string.
     */
    public     int        Points           = 0;
}

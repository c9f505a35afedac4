/*
 * Serializable holder of RecID, PAID and TransRef. PAID is a string rather than a boolean, and all
 * fields start empty or at 0.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Logged prepaid-electricity sale.
 */
public class BlueMeterStock implements Serializable {
    public     int        RecID            = 0;
    public     String     PAID             = "";
    public     String     TransRef         = "";
}

/*
 * Serializable set of eight double amounts, one per bucket, each starting at 0. Nothing here keeps
 * a total or checks that the buckets add up.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Debtor ageing buckets (D030..D180, DCurr, DOver).
 */
public class DEBBalance implements Serializable {
    public     double     DCurr            = 0;
    public     double     D030             = 0;
    public     double     D060             = 0;
    public     double     D090             = 0;
    public     double     D120             = 0;
    public     double     D150             = 0;
    public     double     D180             = 0;
    public     double     DOver            = 0;
}

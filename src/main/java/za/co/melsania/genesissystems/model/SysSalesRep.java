/*
 * Holds one sales rep's code and name, both empty until filled.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Sales rep (RepCode, RepName).
 */
public class SysSalesRep implements Serializable {
    public     String     RepCode          = "";
    public     String     RepName          = "";
}

/*
 * Holds the company, branch, till number, scale attachment value, port number and device MAC id of
 * one till registration, all as strings.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Till registration for this device (held in GENESIS.TILL_PROFILE).
 */
public class SysTillReg implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    public     String     TillNo           = "";
    public     String     AttachScale      = "";
    public     String     PortNo           = "";
    public     String     TillMacID        = "";
}

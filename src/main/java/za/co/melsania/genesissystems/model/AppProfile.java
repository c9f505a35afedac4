/*
 * Serializable holder of one server profile with public mutable string fields and an int RecID,
 * all starting empty or at 0. Primary_DB_PORT is a string, not a number, so it has to be parsed
 * before use as a port. The object carries the host, database name, user and password together
 * wherever it is passed.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * Server/company profile: CO, BRANCH, ServerHost/Code, DB creds (held in GENESIS.CurrentProfile).
 */
public class AppProfile implements Serializable {
    public     int        RecID            = 0;
    public     String     CO               = "";
    public     String     BRANCH           = "";
    public     String     ServerCode       = "";
    public     String     Name             = "";
    public     String     ServerProtocol   = "";
    public     String     ServerHost       = "";
    public     String     Primary_DB_NAME  = "";
    public     String     PROFILE_GROUP    = "";
    public     String     S2SCODE          = "";
    public     String     Account          = "";
    public     String     AppID            = "";
    public     String     Primary_DB_HOST  = "";
    public     String     Primary_DB_PORT  = "";
    public     String     Primary_DB_USER  = "";
    public     String     Primary_DB_PWD   = "";
    public     String     DTOUSER          = "";
}

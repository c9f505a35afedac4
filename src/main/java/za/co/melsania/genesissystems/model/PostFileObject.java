/*
 * Carries one upload: Data holds the content stream, alongside FileType, Extension, Code,
 * Description, Title, CO, Branch and ten free Param strings that start empty.
 */
package za.co.melsania.genesissystems.model;

import java.io.InputStream;
import java.io.Serializable;

/**
 * Multipart upload descriptor (Code, Data, Param1..10).
 */
public class PostFileObject implements Serializable {
    public     String     CO               = "";
    public     String     Branch           = "";
    /**
     * Data has no initializer, so it starts null while every String starts empty. Readers must
     * check it for null. This class never opens, reads or closes the stream.
     */
    public     InputStream Data            ;
    public     String     FileType         = "";
    public     String     Extension        = "";
    public     String     Code             = "";
    public     String     Param1           = "";
    public     String     Param2           = "";
    public     String     Param3           = "";
    public     String     Param4           = "";
    public     String     Param5           = "";
    public     String     Description      = "";
    public     String     Title            = "";
    public     String     Param6           = "";
    public     String     Param7           = "";
    public     String     Param8           = "";
    public     String     Param9           = "";
    public     String     Param10          = "";
}

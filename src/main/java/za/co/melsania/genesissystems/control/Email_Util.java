/*
 * Reads four mail connection settings from GENESIS.CO_Param into private fields when it is
 * constructed; SendEmail receives the branch, recipients, subject, body and attachments as
 * arguments.
 */
package za.co.melsania.genesissystems.control;

import android.content.Context;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.model.SysBranch;

public class Email_Util
{

    private final Context mContext;

    /**
     * These start as empty strings so they stay non-null if a lookup in the constructor throws
     * partway through.
     */
    private String username = "", password = "", host = "", port = "";
    public Email_Util(Context context) {
        mContext = context;
        // Any exception from the lookups is swallowed, so construction always succeeds; fields
        // read before the failure keep their values and the rest stay empty.
        try
        {
            username = Utils.Number_Map_String(GENESIS.CO_Param, 58);
            password = Utils.Number_Map_String(GENESIS.CO_Param, 59);
            host = Utils.Number_Map_String(GENESIS.CO_Param, 56);
            port = Utils.Number_Map_String(GENESIS.CO_Param, 57);
        }
        catch (Exception e)
        {
            e.fillInStackTrace();
        }
    }

    public boolean SendEmail(SysBranch branch,  String[] ToAddress, String[] CCAddress, String titlemessage, String message, String attachmentName, String[] attachmentFiles) {
        // Sending is not implemented; always reports failure
        return false;

    }
}

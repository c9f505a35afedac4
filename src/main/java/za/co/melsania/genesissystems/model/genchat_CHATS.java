/*
 * One chat message with its text, ticket, code and sender. GenChatService keeps the largest
 * TIMESTAMP it has seen and leaves out messages whose FROM is this device.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;

/**
 * GenChat message row.
 */
public class genchat_CHATS implements Serializable {
    public     String     MSG_TEXT         = "";
    public     String     TICKET           = "";
    public     String     CODE             = "";
    public     String     FROM             = "";
    public     long       TIMESTAMP        = 0;
}

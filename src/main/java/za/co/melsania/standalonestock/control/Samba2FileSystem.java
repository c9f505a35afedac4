/*
 * Wraps an SMBJ client. open builds the chain of client, connection, authenticated session and
 * disk share and keeps each link in a field. createFile and exists use the share, so open must
 * have succeeded first, and close releases the chain in reverse order.
 */
package za.co.melsania.standalonestock.control;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;

/**
 * A file share reached over SMB2 (the shelf-label system's share): open connects and signs in,
 * createFile writes a file on the share, exists checks one, close ends the session.
 */
public class Samba2FileSystem {
    private final String host, domain, username, password, shareName;
    private SMBClient client;
    private Connection connection;
    private Session session;
    private DiskShare share;

    public Samba2FileSystem(String host, String domain, String username, String password, String shareName) {
        this.host = host;
        this.domain = domain;
        this.username = username;
        this.password = password;
        this.shareName = shareName;
    }

    public void open() throws IOException {
        client = new SMBClient();
        connection = client.connect(host);
        session = connection.authenticate(new AuthenticationContext(username, password.toCharArray(), domain));
        // connectShare returns a general Share; the cast requires shareName to name a disk share,
        // otherwise a ClassCastException is thrown.
        share = (DiskShare) session.connectShare(shareName);
    }

    /** The stream writes the file anew; closing it closes the file on the share. */
    public OutputStream createFile(String name) {
        // FILE_OVERWRITE_IF creates the file or truncates an existing one; ALL share access lets
        // others read and write it while it is open.
        final File file = share.openFile(name, EnumSet.of(AccessMask.GENERIC_WRITE), null,
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null);
        return new FilterOutputStream(file.getOutputStream()) {
            // FilterOutputStream's own array write goes one byte at a time; this passes the whole
            // block straight to the underlying stream.
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // The stream is flushed and closed before the file handle on the share is
                // released.
                super.close();
                file.close();
            }
        };
    }

    public boolean exists(String name) {
        return share.fileExists(name);
    }

    public void close() throws IOException {
        // Each part is null-checked so that close also works after a partly failed open.
        if (share != null) share.close();
        if (session != null) session.close();
        if (connection != null) connection.close();
        if (client != null) client.close();
    }
}

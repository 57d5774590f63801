/*
 * Stand-in for ftp4j's FTPClient, which no registry serves: only the members that the app calls,
 * handing on to commons-net's FTPSClient with explicit TLS (FTPES) on port 21.
 */
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPClient {

	public static final int SECURITY_FTPES = 2;
	public static final int TYPE_BINARY = 2;

	private FTPSClient client = new FTPSClient(false);
	private int type = FTP.ASCII_FILE_TYPE;
	/**
	 * Starts in active mode, unlike ftp4j, which defaults to passive.
	 */
	private boolean passive = false;

	/** Only FTPES is offered. */
	public void setSecurity(int security) {
	}

	public void connect(String host) throws IOException {
		client.connect(host, 21);
	}

	public void login(String username, String password) throws IOException {
		if (!client.login(username, password))
			throw new IOException("Login refused: " + client.getReplyString());
		client.execPBSZ(0);
		client.execPROT("P");
	}

	/** Applied on each upload, since the app may set it before login. */
	public void setType(int type) {
		// Any other value gives ASCII, which is also the default; ftp4j starts with TYPE_AUTO,
		// choosing by file extension.
		this.type = type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE;
	}

	public void setPassive(boolean passive) {
		this.passive = passive;
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	/**
	 * Stores the file under its own name. A file that can't be sent calls failed() and returns.
	 */
	public void upload(File file, FTPDataTransferListener listener) {
		// Unlike ftp4j's upload, which throws on failure, nothing is thrown from here.
		try (InputStream in = new FileInputStream(file)) {
			client.setFileType(type);
			if (passive)
				client.enterLocalPassiveMode();
			else
				client.enterLocalActiveMode();
			OutputStream out = client.storeFileStream(file.getName());
			if (out == null)
				throw new IOException(client.getReplyString());
			listener.started();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				listener.transferred(read);
			}
			out.close();
			if (!client.completePendingCommand())
				throw new IOException(client.getReplyString());
			listener.completed();
		} catch (IOException e) {
			listener.failed();
		}
	}

	/** Sends QUIT when sendQuit, then closes the connection. */
	public void disconnect(boolean sendQuit) throws IOException {
		if (sendQuit)
			client.logout();
		client.disconnect();
	}
}

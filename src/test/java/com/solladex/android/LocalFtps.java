/*
 * Runs an in-process Apache FtpServer for the upload tests and reads its counters. start builds a
 * TLS listener from the test keystore and registers the single user with write permission, rooted
 * at the given folder. It then starts the server and returns it running, so the caller owns it and
 * must stop it, as UploadTest does after each test. logins and connections read that same server's
 * statistics, so they need the object that start returned.
 */
package com.solladex.android;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Collections;

/**
 * The FTPES server the app uploads to: Apache FtpServer on localhost port 21 with explicit TLS and
 * one user whose home is the given folder.
 */
public final class LocalFtps {

	public static final String USER = "dictaphone";
	public static final String PASSWORD = "secret";

	public static FtpServer start(File home) throws FtpException {
		// Creates the folder up front so the user's home exists before the server starts; mkdirs
		// does nothing when the folder is already there.
		home.mkdirs();
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(new File("src/test/resources/ftpserver.jks"));
		ssl.setKeystorePassword("password");
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("localhost");
		listener.setPort(21);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		// Explicit TLS: the control connection opens in plain text and the client switches to TLS
		// with AUTH, the FTPES mode that the FTPClient stub uses.
		listener.setImplicitSsl(false);

		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		users.save(user);

		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	/** Logins tried so far. */
	public static int logins(FtpServer server) {
		// Counts successful and failed logins together, so a refused password still adds one. The
		// cast holds for servers made by start, since FtpServerFactory creates a DefaultFtpServer.
		return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getTotalLoginNumber()
				+ ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getTotalFailedLoginNumber();
	}

	/** Connections open now. */
	public static int connections(FtpServer server) {
		return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentConnectionNumber();
	}

	/** For a manual try: serves the given folder (target/ftp by default) until stopped. */
	public static void main(String[] args) throws FtpException {
		// With no argument it serves target/ftp, the same folder that UploadTest uses as the
		// server home.
		start(new File(args.length > 0 ? args[0] : "target/ftp"));
		System.out.println("FTPES on localhost:21, user " + USER + ", password " + PASSWORD);
	}
}

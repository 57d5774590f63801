/*
 * Stand-in for ftp4j, which no registry serves: the callbacks that FTPClient.upload makes.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

	void started();

	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}

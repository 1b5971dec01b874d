package org.sysavex.communication.common;

/**
 * Receives the progress of an HTTP download.
 */
public interface HttpDownloadListenner {

	/**
	 * Called when the download is complete.
	 * @param download the download
	 */
	public void downloadCompleted(HTTPDownload download);

	/**
	 * Called when the download failed.
	 * @param download the download
	 */
	public void downloadFailed(HTTPDownload download);

	/**
	 * Called when a block of data was received.
	 * @param download the download
	 */
	public void downloadBlockReceived(HTTPDownload download);

}

/*
 * Fetches one URL over HTTP into a local file on whatever thread runs it, and reports each state
 * change to a Handler. Each message has what set to STATUS_UPDATE, arg1 set to the id from setId
 * and arg2 set to one of the status constants. The reader can then call getProgress or
 * getErrorMsg. setHandler must be called before run, because every report, including errors, goes
 * through the handler. stopDownload may be called from another thread.
 */
package com.valdaza.file.manager.util;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader implements Runnable {
	
	/**
	 * Size of the read buffer, 10240 bytes, so each read writes at most this much.
	 */
	private static final int MAX_BUFFER = 1024 * 10;
	public static final int STATUS_UPDATE = 153;
	public static final int ERROR_OCCURRED = 0;
	public static final int PROGRESS_CHANGED = 1;
	public static final int DOWNLOAD_FINISHED = 2;
	public static final int DOWNLOAD_ABORTED = 3;
	
	private String url, filename, errMsg = "";
	/**
	 * A progress of -1 means no bytes have been written yet in this run.
	 */
	private int progress = -1, id = 0;
	/**
	 * Volatile so that a stopDownload call from another thread is seen by the download loop.
	 */
	private volatile boolean stopDownload = false;
	private Handler handler;
	
	public Downloader(String url, String filename) {
		this.url = url;
		this.filename = filename;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * The request must answer HTTP 200 with a positive Content-Length, otherwise an exception is
	 * thrown and its message is reported as an error.
	 */
	private void download(final String url, final String filename) {
		boolean fileExists = false;
		InputStream is = null;
		FileOutputStream fos = null;
		byte[] buffer = new byte[MAX_BUFFER];
		long downloadedSize = 0, fileSize = 0;
		
		try {
			File file = new File(filename);
			fileExists = file.exists();
			
			// Missing parent folders are created only when the target file does not yet exist.
			if (!fileExists) {
				File parent = new File(file.getParent());
				parent.mkdirs();
			}
			
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.connect();
			int responseCode = conn.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				int fSize = conn.getContentLength();
				
				if (fSize > 0) {
					fileSize = (long) fSize;
					is = conn.getInputStream();
					int bytesRead = 0;
					
					while((bytesRead = is.read(buffer)) != -1) {
						
						// The flag is checked after a read, so the chunk just read is thrown away
						// when stopping.
						if (stopDownload)
							break;
						
						// The output file is opened only when the first chunk arrives, so a
						// response with no body never creates it.
						if (fos == null) {
							file.createNewFile();
							fos = new FileOutputStream(file);
							setProgress(0);
						}
						
						fos.write(buffer, 0, bytesRead);
						downloadedSize += (long)bytesRead;
						// Long arithmetic keeps 100 * size from overflowing; for example, 5120 of
						// 20480 bytes gives 25.
						int p = (int)(100 * downloadedSize / fileSize);
						setProgress(p);
					}
					
					// After a stop, the partly written file is left and only DOWNLOAD_ABORTED is
					// sent. A byte count that differs from Content-Length is an error. Otherwise
					// setProgress(100) sends nothing if the loop already reached 100.
					if (stopDownload)
						handler.obtainMessage(STATUS_UPDATE, id, DOWNLOAD_ABORTED).sendToTarget();
					else if (downloadedSize != fileSize)
						throw new Exception("Download incomplete!");
					else
						setProgress(100);
					
				} else {
					throw new Exception("Invalid content length!");
				}
			} else {
				throw new Exception("Invalid response code: " + responseCode);
			}
			
		} catch (Exception e) {
			setErrorMsg(e.getMessage());
		} finally {
			// A failure while closing is reported too, so one run can send more than one
			// ERROR_OCCURRED.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					setErrorMsg(e.getMessage());
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					setErrorMsg(e.getMessage());
				}
			}
		}
	}

	/**
	 * Sends only when the value changes. Any value of 100 or more is sent as DOWNLOAD_FINISHED,
	 * and lower values as PROGRESS_CHANGED.
	 */
	private void setProgress(int progress) {
		if (this.progress != progress) {
			this.progress = progress;
			handler.obtainMessage(STATUS_UPDATE, id, progress < 100 ? PROGRESS_CHANGED : DOWNLOAD_FINISHED).sendToTarget();
		}
	}
	
	public int getProgress() {
		return progress;
	}
	
	private void setErrorMsg(String msg) {

		errMsg = msg;
		handler.obtainMessage(STATUS_UPDATE, id, ERROR_OCCURRED).sendToTarget();
	}
	
	public String getErrorMsg() {
		return errMsg;
	}

	@Override
	public void run() {
		// Resetting here lets the same object be run again after an abort.
		progress = -1;
		stopDownload = false;
		download(url, filename);
	}
	
	public void stopDownload() {
		stopDownload = true;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
}

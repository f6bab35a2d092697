package jp.co.soltavex.grimoire.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import jp.co.soltavex.grimoire.android.chaos;

/**
 * Connects and copies the response body to the path file in doInBackground, off the main thread.
 */
public class DownLoadAsyncTask extends AsyncTask<Void, Void, Boolean>{

	private final int TIMEOUT_READ = 5000;
	private final int TIMEOUT_CONNECT = 30000;
	private String url;
	private byte[] buff = new byte[5*1024];
	private File outputFile;
	private URLConnection urlConnection;
	private InputStream inputStream;
	private BufferedInputStream bufferedInputStream;
	private FileOutputStream fileOutputStream;
	private int totalByte = 0;

	public DownLoadAsyncTask(final String url, final String path) {
		this.url = url;
		this.outputFile = new File(path);
	}
	@Override
	protected Boolean doInBackground(Void... arg0) {
		// Reached when the task was cancelled before it ran, so no stream is opened.
		if (isCancelled()) {
			return false;
		}

		try {
			// HTTP接続
			connect();
			while (true) {
				// A cancel during the copy breaks out of the loop and still goes through close and
				// the calls below.
				if (isCancelled()) {
					break;
				}
	    	    // This reads up to 5 KB per pass; -1 marks the end of the stream.
	    	    int length = bufferedInputStream.read(buff);
	    	    if (length == -1) {
	    	    	break;
	    	    }
	    	    fileOutputStream.write(buff, 0, length);
			}

			close();
	    } catch (IOException e) {
			Log.e("DownLoadAsyncTask:doInBackground", e.toString());
			// Closes what connect or the copy left open; the game is told the download ended,
			// with no downloadSuccess.
			try {
				close();
			} catch (IOException closeError) {
			}
			chaos.downloadEnded();
			return false;
		}

		chaos.downloadEnded();
		chaos.downloadSuccess(totalByte,url);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}

	private void connect() throws IOException {
	    URL url = new URL(this.url);
		urlConnection = url.openConnection();
		urlConnection.setReadTimeout(TIMEOUT_READ);
		urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
		inputStream = urlConnection.getInputStream();
		bufferedInputStream = new BufferedInputStream(inputStream, 5*1024);
		fileOutputStream = new FileOutputStream(outputFile);
		// This is the length the server declares, -1 when unknown, not a count of bytes written.
		totalByte = urlConnection.getContentLength();
	}

	private void close() throws IOException {
		// The output is flushed before closing so buffered bytes reach the file. A stream is null
		// when connect failed before opening it.
		if (fileOutputStream != null) {
			fileOutputStream.flush();
			fileOutputStream.close();
		}
		if (bufferedInputStream != null) {
			bufferedInputStream.close();
		}
	}

}

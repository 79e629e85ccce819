/*
 * Delivers queued request strings to the server one at a time, always taking the head of the
 * shared DataStorage queue and sending it to the host prefix plus the stored path and query. run
 * reads the queue again on every pass, opens a connection through urlConnectionForEventData,
 * drains the response, and removes the entry only after a successful delivery. Other code may add
 * entries to the same storage while a pass is running.
 */
package com.obdavex.android.api;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

@SuppressLint("NewApi")
public class ConnectionProcessor implements Runnable {

	/**
	 * Both limits are 30 seconds; a slow connect or a stalled read throws, which ends the current
	 * run.
	 */
	private static final int CONNECT_TIMEOUT_IN_MILLISECONDS = 30000;
	private static final int READ_TIMEOUT_IN_MILLISECONDS = 30000;

	private final DataStorage storage;
	private final String appHost;

	/**
	 * appHost is kept as given and no separator is added later, so it must already end with
	 * whatever joins it to the stored endpoint text.
	 */
	public ConnectionProcessor(final String au,
			final DataStorage store) {
		appHost = au;
		storage = store;

		// Turns off HTTP keep-alive for the whole process on API levels below 8; newer levels keep
		// the default.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	public URLConnection urlConnectionForEventData(final String eventData)
			throws IOException {
		// Plain concatenation: a host prefix ending in "/" plus "login?sid=...&" gives the full
		// request URL.
		final URL url = new URL(appHost + eventData);
		final URLConnection urlConnection = url.openConnection();
		urlConnection.setRequestProperty("user-agent", "ObdaVex SDK Client");
		urlConnection.setConnectTimeout(CONNECT_TIMEOUT_IN_MILLISECONDS);
		urlConnection.setReadTimeout(READ_TIMEOUT_IN_MILLISECONDS);
		urlConnection.setUseCaches(false);
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(false);

		return urlConnection;
	}

	@Override
	public void run() {
		// Sends the queue head first and re-reads storage each pass, so entries added while
		// running are also sent. Stops when the queue is empty or on the first failed delivery.
		while (true) {
			final String[] connections = storage.connections();

			if (connections == null || connections.length == 0) {
				break;
			}

			// Only the head is sent per pass; after it is removed, the next pass reads storage
			// again and takes the new head.
			final String connection = connections[0];
			URLConnection urlConnection = null;
			BufferedInputStream responseInputStream = null;

			try {
				urlConnection = urlConnectionForEventData(connection);
				urlConnection.connect();
				responseInputStream = new BufferedInputStream(
						urlConnection.getInputStream());
				final ByteArrayOutputStream responseStream = new ByteArrayOutputStream(
						256);
				for (int responseByte = 0; (responseByte = responseInputStream
						.read()) != -1;) {
					responseStream.write(responseByte);
				}
				// A non-HTTP connection counts as delivered. For HTTP only a 2xx code does; any
				// other code leaves the entry at the head of the queue until the next tick.
				boolean discardEvents = true;
				if (urlConnection instanceof HttpURLConnection) {
					final HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
					final int responseCode = httpConnection.getResponseCode();
					discardEvents = responseCode >= 200 && responseCode < 300;

					if (!discardEvents
							&& FYData.getInstance().isLoggingEnabled()) {
						Log.w(FYData.TAG, "HTTP error response code was "
								+ responseCode + "form submiting event data:"
								+ connection);
					}
				}
				if (discardEvents) {
					if (FYData.getInstance().isLoggingEnabled()) {
						Log.d(FYData.TAG, "ok ->" + connection);
					}
					// Removal is by value, so entries added since this pass read the queue stay in
					// place.
					storage.removeConnection(connection);
				} else {
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (FYData.getInstance().isLoggingEnabled()) {
					Log.w(FYData.TAG,
							"Got exception while trying to submit event data:"
									+ connection, e);
				}
				break;
			} finally {
				// The finally block runs before any break leaves the loop, so the stream is closed
				// and the connection released on every exit path.
				if (responseInputStream != null) {
					try {
						responseInputStream.close();
					} catch (IOException ignored) {
						ignored.printStackTrace();
					}
				}
				if (urlConnection != null
						&& urlConnection instanceof HttpURLConnection) {
					((HttpURLConnection) urlConnection).disconnect();
				}
			}

		}
	}
}

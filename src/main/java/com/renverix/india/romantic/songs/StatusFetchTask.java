package com.renverix.india.romantic.songs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the status page of a live stream's server: 7.html on the stream's host and port.
 */
public class StatusFetchTask extends TrackInfoTask<String> {

	/**
	 * Exactly one of the two is called. onError gets the stream's url.
	 */
	public interface LoadListener {
		void onTrackInfo(TrackInfo info);

		void onError(String url, int code);
	}

	/**
	 * Both codes mean a bad stream, whose url the screens then don't fetch again.
	 */
	static final int ERROR_NOT_A_STATUS_PAGE = -1;
	static final int ERROR_UNREACHABLE = -3;

	private final LoadListener listener;
	private String url;
	private int errorCode;

	public StatusFetchTask(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		url = urls[0];
		TrackInfo info = null;
		errorCode = ERROR_NOT_A_STATUS_PAGE;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html")
					.openConnection();
			// The server answers a player with the stream itself and a browser with the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					info = parse(read(connection));
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = ERROR_UNREACHABLE;
		}
		return (info);
	}

	private static String read(HttpURLConnection connection) throws IOException {
		StringBuilder page = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				connection.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				page.append(line);
			}
		}
		return (page.toString());
	}

	/**
	 * The page's body holds, comma-separated: current listeners, stream status, peak listeners,
	 * max listeners, unique listeners, bitrate and song title, which may itself hold commas. Null
	 * when the page isn't one.
	 */
	private static TrackInfo parse(String page) {
		String lowerCase = page.toLowerCase(Locale.US);
		int start = lowerCase.indexOf("<body>");
		int end = lowerCase.indexOf("</body>");
		if ((start < 0) || (end < start)) {
			return (null);
		}
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return (null);
		}
		TrackInfo info = new TrackInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return (null);
		}
		info.title = fields[6];
		return (info);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (info != null) {
			listener.onTrackInfo(info);
		} else {
			listener.onError(url, errorCode);
		}
	}
}

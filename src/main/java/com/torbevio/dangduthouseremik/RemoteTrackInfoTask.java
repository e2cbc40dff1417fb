/*
 * Fetches a stream server's status page on the background thread and turns its comma-separated
 * body into a StreamMetadata, which TrackInfoTask passes to the callback. A non-200 answer, a
 * missing body, too few fields, a number that fails to parse or an I/O error each yield the shared
 * empty metadata, so the callback gets a result rather than an exception.
 */
package com.torbevio.dangduthouseremik;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteTrackInfoTask extends TrackInfoTask<String> {
	/**
	 * DOTALL lets the greedy group span line breaks, so everything between the body tags is
	 * captured.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	public RemoteTrackInfoTask(Callback callback) {
		super(callback);
	}
	
	// Reads the SHOUTcast status page of the stream's server: http://host:port/7.html, whose body is
	// currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
	@Override protected StreamMetadata doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(params[0]);
			// Keeps the stream's protocol, host and port; a URL without a port gives -1, which URL
			// takes as the protocol's default port.
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection)statusUrl.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// The server answers with the status page only to a browser; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) return StreamMetadata.empty();
			
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
			in.close();
			
			Matcher matcher = BODY.matcher(out.toString("UTF-8"));
			if(!matcher.find()) return StreamMetadata.empty();
			// The limit of 7 stops commas inside the song title, the last field, from splitting it
			// further: "1,1,2,100,1,128,A, B" gives the title "A, B".
			String[] fields = matcher.group(1).trim().split(",", 7);
			if(fields.length < 7) return StreamMetadata.empty();
			
			StreamMetadata metadata = new StreamMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			metadata.streamTitle = fields[6];
			return metadata;
		}
		catch(Exception e) {
			return StreamMetadata.empty();
		}
		finally {
			if(connection != null) connection.disconnect();
		}
	}
}

package com.OBDELIN.android.PBGM;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a file as multipart/form-data to the upload server (the one ServerUploadPage uses), at
 * the script named by the caller, e.g. "test" posts to .../api/test.php.
 */
public class UploadServerClient {
	static final String baseUrl = "http://upload.server.example/api/";

	/** Returns the HTTP status, or -1 when the file could not be sent. */
	public static int postFile(String name, File file) {
		String boundary = "pbgm" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + name + ".php").openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			// A single part named "file", labelled application/zip whatever the file holds.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			FileUtils.copy(in, out);
			in.close();
			// The closing boundary with its trailing "--" ends the multipart body.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// Reading the status sends the request and waits for the reply; error statuses are
			// returned, not thrown.
			return conn.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure, an unreachable server included, returns -1.
			return -1;
		}
	}
}

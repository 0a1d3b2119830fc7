/*
 * Sends the app's HTTP requests. GET and POST calls build their URL with Protocol.generateUrl or
 * take a ready one, log it, and hand it to one shared AsyncHttpClient, so replies reach the given
 * handler asynchronously. requestHttpUpLoadFiles writes a multipart body itself over
 * HttpURLConnection and blocks until the reply is read. Both paths use the same timeout, set on
 * the shared client once in the static block.
 */
package com.lanvavik.android.network;

import com.lanvavik.android.tools.D;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * All HTTP traffic goes through here: asynchronous requests share one AsyncHttpClient, and file
 * uploads are a blocking multipart POST for use off the main thread.
 */
public class AsyncHttpWraper {

	/**
	 * 20 * 1000 ms is 20 seconds, used by the shared client and by both the connect and read
	 * timeouts of uploads.
	 */
	private static final int TIMEOUT = 20 * 1000;
	private static final String CHARSET = "UTF-8";
	private static final String PREFIX = "--";
	private static final String LINEND = "\r\n";
	private static final String MULTIPART_FORM_DATA = "multipart/form-data";
	/** Form field every uploaded file is sent under. */
	private static final String FILE_FIELD = "file";

	/**
	 * Static and shared, so the timeout set once below applies to every GET and POST sent through
	 * this class.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	static {
		client.setTimeout(TIMEOUT);
	}

	/**
	 * post方式请求，地址由Protocol.generateUrl生成
	 */
	public static void requestHttpPost(Protocol.ProtocolService urlType,
			Map<String, String> params, TextHttpResponseHandler handler) {
		String url = Protocol.generateUrl(urlType);
		// A null map sends the request with an empty form.
		RequestParams requestParams = params == null ? new RequestParams()
				: new RequestParams(params);
		D.logi("post:" + url + " params:" + requestParams.toString());
		client.post(url, requestParams, handler);
	}

	/**
	 * get方式请求，地址由Protocol.generateUrl生成
	 */
	public static void requestHttpGet(Protocol.ProtocolService urlType,
			TextHttpResponseHandler handler) {
		requestHttpGet(Protocol.generateUrl(urlType), handler);
	}

	public static void requestHttpGet(String url, TextHttpResponseHandler handler) {
		D.logi("get:" + url);
		client.get(url, handler);
	}

	/**
	 * Blocking multipart POST of the form fields and files; each file goes under the "file"
	 * field with its own name as the file name. Returns the reply body for HTTP 200 and "" for
	 * any other status. Must not run on the main thread.
	 */
	public static String requestHttpUpLoadFiles(String url,
			Map<String, String> params, Map<String, File> files) throws IOException {
		// A random UUID serves as the boundary. The same string goes in the Content-Type header
		// and opens each part, and it closes the body at the end, so all three must match.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "keep-alive");
		conn.setRequestProperty("Charset", CHARSET);
		conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + ";boundary=" + boundary);

		String result = "";
		try {
			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				// Each field becomes one part. For example, {"name": "a"} yields "--" + boundary,
				// CRLF, the Content-Disposition, Content-Type and encoding headers, a blank line,
				// "a" and CRLF.
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> entry : params.entrySet()) {
					sb.append(PREFIX).append(boundary).append(LINEND);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
							.append("\"").append(LINEND);
					sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINEND);
					sb.append("Content-Transfer-Encoding: 8bit").append(LINEND);
					sb.append(LINEND);
					sb.append(entry.getValue());
					sb.append(LINEND);
				}
				outStream.write(sb.toString().getBytes(CHARSET));
			}

			if (files != null) {
				// Only the File values are used: every part is named "file", and the map keys are
				// never sent.
				for (Map.Entry<String, File> entry : files.entrySet()) {
					File file = entry.getValue();
					StringBuilder sb = new StringBuilder();
					sb.append(PREFIX).append(boundary).append(LINEND);
					sb.append("Content-Disposition: form-data; name=\"").append(FILE_FIELD)
							.append("\"; filename=\"").append(file.getName()).append("\"")
							.append(LINEND);
					sb.append("Content-Type: application/octet-stream; charset=").append(CHARSET)
							.append(LINEND);
					sb.append(LINEND);
					outStream.write(sb.toString().getBytes(CHARSET));

					InputStream is = new FileInputStream(file);
					try {
						byte[] buffer = new byte[4096];
						int len = 0;
						// Copies the file in 4096-byte chunks until read returns -1 at the end of
						// the file.
						while ((len = is.read(buffer)) != -1) {
							outStream.write(buffer, 0, len);
						}
					} finally {
						is.close();
					}
					// The CRLF ends this file's data before the next boundary line.
					outStream.write(LINEND.getBytes(CHARSET));
				}
			}

			// The closing delimiter "--" + boundary + "--" marks the end of the multipart body.
			byte[] endData = (PREFIX + boundary + PREFIX + LINEND).getBytes(CHARSET);
			outStream.write(endData);
			outStream.flush();
			outStream.close();

			int code = conn.getResponseCode();
			D.logi("upload:" + url + " status:" + code);
			// For any status other than 200, the body is not read and result stays "".
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len = 0;
					while ((len = in.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					result = new String(bos.toByteArray(), CHARSET);
				} finally {
					in.close();
				}
			}
		} finally {
			// Runs even when writing throws. The IOException still reaches the caller, after the
			// connection is released.
			conn.disconnect();
		}
		return result;
	}
}

// Stand-in for Google Drive (a sign-in and cloud service): a small local HTTP server that keeps
// the files in a folder (a Drive folder is a directory, a file's id is its path there) and answers
// the few Drive v2 REST calls the app's Drive client sends: list with a query, create a folder,
// multipart upload, multipart update, media download. It accepts one OAuth token.
package com.OBDELIN.android.cloud.drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStandIn implements HttpHandler
{
	static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
	
	public final File root;
	private final String token;
	private final HttpServer server;
	
	public DriveStandIn(File root, String token) throws IOException
	{
		this.root = root;
		this.token = token;
		root.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}
	
	/** The root URL to give the Drive client. */
	public String rootUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			byte[] body = read(ex.getRequestBody());
			
			if("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
				body = read(new GZIPInputStream(new ByteArrayInputStream(body)));
			
			if(!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization")))
				error(ex, 401, "Invalid Credentials");
			else if(method.equals("GET") && path.equals("/drive/v2/files"))
				list(ex, query.substring(query.indexOf("q=") + 2));
			else if(method.equals("POST") && path.equals("/drive/v2/files"))
				create(ex, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(), null);
			else if(method.equals("POST") && path.equals("/upload/drive/v2/files"))
				upload(ex, null, body);
			else if(method.equals("PUT") && path.startsWith("/upload/drive/v2/files/"))
				upload(ex, item(path), body);
			else if(method.equals("GET") && path.startsWith("/download/drive/v2/files/") && item(path).isFile())
				send(ex, 200, type(item(path)), Files.readAllBytes(item(path).toPath()));
			else
				error(ex, 404, "File not found");
		}
		catch(RuntimeException e)
		{
			error(ex, 400, String.valueOf(e));
		}
	}
	
	private File item(String path) throws IOException
	{
		return new File(root, URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
	}
	
	/**
	 * Ids here are paths relative to the folder, so they follow a file's name and place, unlike
	 * Drive's opaque ids.
	 */
	private String id(File file)
	{
		return root.toPath().relativize(file.toPath()).toString();
	}
	
	private JsonObject describe(File file)
	{
		JsonObject json = new JsonObject();
		json.addProperty("kind", "drive#file");
		json.addProperty("id", id(file));
		json.addProperty("title", file.getName());
		json.addProperty("mimeType", file.isDirectory() ? FOLDER_TYPE : type(file));
		JsonObject parent = new JsonObject();
		parent.addProperty("id", file.getParentFile().equals(root) ? "root" : id(file.getParentFile()));
		JsonArray parents = new JsonArray();
		parents.add(parent);
		json.add("parents", parents);
		return json;
	}
	
	/** Answers a query of conditions joined by "and": title =, mimeType = or !=, 'id' in parents, trashed = false. */
	private void list(HttpExchange ex, String rawQuery) throws IOException
	{
		// Only the q parameter is read, and every match goes out in one response with no
		// nextPageToken. Drive pages its list results and honours maxResults.
		String[] conditions = URLDecoder.decode(rawQuery.split("&")[0], "UTF-8").split(" and ");
		JsonArray items = new JsonArray();
		collect(root, conditions, items);
		JsonObject json = new JsonObject();
		json.addProperty("kind", "drive#fileList");
		json.add("items", items);
		send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}
	
	private void collect(File dir, String[] conditions, JsonArray items)
	{
		for(File file : dir.listFiles())
		{
			JsonObject json = describe(file);
			boolean match = true;
			
			for(String condition : conditions)
			{
				// "trashed = false" is accepted but filters nothing, since nothing here is ever
				// trashed; Drive leaves out files in the trash.
				Matcher m = Pattern.compile("(\\w+) (=|!=) '(.*)'|'(.*)' in parents|trashed = false").matcher(condition.trim());
				
				if(!m.matches())
					throw new IllegalArgumentException("Invalid query: " + condition);
				
				if(m.group(1) != null)
					match &= json.get(m.group(1)).getAsString().equals(m.group(3)) == m.group(2).equals("=");
				else if(m.group(4) != null)
					match &= json.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString().equals(m.group(4));
			}
			
			if(match)
				items.add(json);
			
			if(file.isDirectory())
				collect(file, conditions, items);
		}
	}
	
	/** Makes a file or folder from its metadata, in its first parent or the root. */
	private void create(HttpExchange ex, JsonObject meta, byte[] content) throws IOException
	{
		File dir = root;
		
		if(meta.has("parents") && !meta.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString().equals("root"))
			dir = new File(root, meta.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString());
		
		if(!dir.isDirectory())
		{
			error(ex, 404, "Parent not found");
			return;
		}
		
		// A title already in the parent is overwritten, or for a folder reused, whereas Drive
		// keeps both as separate files with the same title.
		File file = new File(dir, meta.get("title").getAsString());
		
		if(content == null && FOLDER_TYPE.equals(meta.has("mimeType") ? meta.get("mimeType").getAsString() : null))
			file.mkdir();
		else
			Files.write(file.toPath(), content == null ? new byte[0] : content);
		
		send(ex, 200, "application/json", describe(file).toString().getBytes(StandardCharsets.UTF_8));
	}
	
	/** A multipart/related body: the JSON metadata, then the content. */
	private void upload(HttpExchange ex, File existing, byte[] body) throws IOException
	{
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		byte[][] parts = new byte[2][];
		int start = indexOf(body, delimiter, 0) + delimiter.length;
		
		for(int i = 0; i < 2; i++)
		{
			int end = indexOf(body, delimiter, start);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 4;
			parts[i] = java.util.Arrays.copyOfRange(body, headersEnd, end - 2);
			start = end + delimiter.length;
		}
		
		if(existing == null)
		{
			create(ex, JsonParser.parseString(new String(parts[0], StandardCharsets.UTF_8)).getAsJsonObject(), parts[1]);
		}
		else if(existing.isFile())
		{
			Files.write(existing.toPath(), parts[1]);
			send(ex, 200, "application/json", describe(existing).toString().getBytes(StandardCharsets.UTF_8));
		}
		else
		{
			error(ex, 404, "File not found");
		}
	}
	
	private static String type(File file)
	{
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return type == null ? "application/octet-stream" : type;
	}
	
	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		for(int i = from; i <= data.length - pattern.length; i++)
		{
			int j = 0;
			
			while(j < pattern.length && data[i + j] == pattern[j])
				j++;
			
			if(j == pattern.length)
				return i;
		}
		
		throw new IllegalArgumentException("Bad multipart body");
	}
	
	private static void error(HttpExchange ex, int code, String message) throws IOException
	{
		String json = "{\"error\":{\"code\":" + code + ",\"message\":" + new com.google.gson.JsonPrimitive(message) + "}}";
		send(ex, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}
	
	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}
	
	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		
		for(int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		
		return out.toByteArray();
	}
}

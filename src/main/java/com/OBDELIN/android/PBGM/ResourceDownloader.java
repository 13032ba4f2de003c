/*
 * Fetches a JSON download index, then the per-meter resource descriptions and files it points to.
 * downloadInfoIndex must succeed first, because the getters, the file downloads and
 * downloadResInfo all read the parsed index in mIndex, and downloadResInfo caches its results by
 * meter code for getResInfo. Each network method checks connectivity, makes one blocking HTTP GET,
 * treats any status but 200 as failure and swallows URI and I/O errors, so callers see failure
 * only as false or null. Being blocking, these calls belong off the Android main thread.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;

import com.OBDELIN.android.PBGM.model.DownloadIndex;
import com.OBDELIN.android.PBGM.model.ResourceInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ResourceDownloader {
    /**
     * Null until a download succeeds; a later failed download keeps the earlier index.
     */
    private DownloadIndex mIndex;
    /**
     * Maps meter code to parsed info; a new download for the same code replaces the old entry.
     */
    private Map<Integer, ResourceInfo> mResInfos = new HashMap<>();

    private Context context;

    public ResourceDownloader(Context context) {
        this.context = context;
    }

    /**
     * True only once a 200 response has been read and parsed; offline, another status or an
     * exception gives false.
     */
    public boolean downloadInfoIndex() {
        boolean success = false;

        if (!FileUtils.isNetworkAvailable(context)) {
            return success;
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet();
        HttpResponse httpResponse;

        try {

            httpGet.setURI(new URI("http://downloads.example/Public/pbgm_download_index.json"));
            httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return success;
            }
            // UTF-8 is used only when the response names no charset of its own.
            String result = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);

            Gson gson = new Gson();

            mIndex = gson.fromJson(result, DownloadIndex.class);
            success = true;
        } catch (URISyntaxException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

        return success;
    }

    /**
     * Returns -1 when there is no index or any object on the path to the library entry is null.
     */
    public long getLatestVersion() {

        if (mIndex == null) {
            return -1L;
        }

        if (mIndex.payload == null) {
            return -1L;
        }

        if (mIndex.payload.library == null) {
            return -1L;
        }

        return mIndex.payload.library.version;
    }

    /**
     * Null when the index, payload, library or a non-empty URL is missing, or when downloadFile
     * fails.
     */
    public File getPackageFile() {

        File result = null;

        if (mIndex == null) {
            return result;
        }

        if (mIndex.payload == null) {
            return result;
        }

        if (mIndex.payload.library == null) {
            return result;
        }

        if (mIndex.payload.library.url == null || mIndex.payload.library.url.isEmpty()) {
            return result;
        }

        return downloadFile(mIndex.payload.library.url);
    }

    public File getHelperFile() {

        File result = null;

        if (mIndex == null) {
            return result;
        }

        if (mIndex.payload == null) {
            return result;
        }

        if (mIndex.payload.helperUrl == null || mIndex.payload.helperUrl.isEmpty()) {
            return result;
        }

        return downloadFile(mIndex.payload.helperUrl);
    }

    /**
     * Resolves the meter's description URL from the index's client object; false when offline,
     * without an index, with no entry for the code, or when the download fails.
     */
    public boolean downloadResInfo(int meterCode) {

        boolean success = false;

        if (!FileUtils.isNetworkAvailable(context) || mIndex == null || mIndex.client == null) {
            return success;
        }

        // Keys are the code zero-padded to three digits: 7 becomes "007", 42 becomes "042", while
        // 1234 stays "1234".
        JsonElement jsonElement = mIndex.client.getAsJsonObject()
                .get(String.format("%03d", meterCode));
        if (jsonElement == null) {
            return false;
        }

        String metaUrl = jsonElement.getAsString();

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet();
        HttpResponse httpResponse;

        try {

            httpGet.setURI(new URI(metaUrl));

            httpResponse = httpClient.execute(httpGet);
            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                AppLog.warn("DownloadHelper", "Http response: " + statusLine.getReasonPhrase());
                return success;
            }

            String result = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
            AppLog.verbose("test123", "json : " + result);

            Gson gson = new Gson();

            ResourceInfo resInfo = gson.fromJson(result, ResourceInfo.class);

            // Stored before the null check, so a null result replaces earlier info for this code
            // and getResInfo then throws.
            mResInfos.put(meterCode, resInfo);
            // an empty answer parses to no resource info
            success = resInfo != null;
        } catch (URISyntaxException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

        return success;
    }

    public DownloadIndex getIndex() {
        if (mIndex == null) {
            throw new RuntimeException("index is not exist, please call downloadInfoIndexSnc() first.");
        }
        return mIndex;
    }

    /**
     * Throws when no info, or a null one, is cached for the code.
     */
    public ResourceInfo getResInfo(int meterCode) {
        ResourceInfo out = mResInfos.get(meterCode);
        if (out == null) {
            throw new RuntimeException("Meter resource is not exist, please call downloadResInfoIndexSnc() first.");
        }
        return out;
    }

    /**
     * Saves the body of a 200 response to a new temp file in the app cache directory and returns
     * it; null when offline, on another status or on any failure.
     */
    public File downloadFile(String sUrl) {

        File temp = null;

        if (!FileUtils.isNetworkAvailable(context)) {
            return temp;
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet();
        HttpResponse httpResponse;

        try {
            httpGet.setURI(new URI(sUrl));

            httpResponse = httpClient.execute(httpGet);
            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                AppLog.warn("DownloadHelper", "Http response: " + statusLine.getReasonPhrase());
                return temp;
            }

            // From here the file exists, so the catch path below removes it if writing fails.
            temp = File.createTempFile("pbgm", ".tmp", context.getCacheDir());

            BufferedOutputStream out = new BufferedOutputStream(
                    new FileOutputStream(temp));
            try {
                httpResponse.getEntity().writeTo(out);
            } finally {
                // Closing in finally releases the file handle even when writeTo throws; that
                // exception then reaches the catches below.
                out.close();
            }

            temp.deleteOnExit();

            return temp;
        } catch (URISyntaxException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

        // Reached only after an exception, so a partly written file does not stay in the cache.
        if (temp != null) {
            temp.delete();
        }

        return null;
    }
}

package com.OBDELIN.android.cloud.drive;

import android.net.Uri;

import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.model.File;

import java.io.IOException;

/**
 * Keeps the merged data file (data.json) in its Drive folder: finds or makes the folder, fetches
 * the file and writes it back. Each call answers on the calling thread.
 */
public class DriveFileOperator
{
	public interface FileOperationListener
	{
		/**
		 * @param webFile the downloaded content, or null when there is none (no file yet)
		 */
		void onFileResult(boolean result, File file, HttpResponse webFile);
	}
	
	static final String DATA_FILE = "data.json";
	
	private final DriveAccess access;
	/**
	 * Set by createDirectory; downloadData searches this folder, so createDirectory has to run
	 * first.
	 */
	private String folderId;
	/**
	 * Set by downloadData. uploadFile reads it to choose between insert and update, so it reflects
	 * only the last fetch.
	 */
	private File dataFile;
	
	public DriveFileOperator(DriveAccess access)
	{
		this.access = access;
	}
	
	public void createDirectory(String name, FileOperationListener listener)
	{
		try
		{
			// Reuses an existing folder of that name, so repeated calls never make a second one.
			File folder = access.find(name, null, true);
			
			if(folder == null)
				folder = access.insert(name, null, null);
			
			folderId = folder.getId();
			listener.onFileResult(true, folder, null);
		}
		catch(DriveAccess.ConsentNeededException e)
		{
		}
		catch(IOException e)
		{
			e.printStackTrace();
			listener.onFileResult(false, null, null);
		}
	}
	
	public void downloadData(FileOperationListener listener)
	{
		try
		{
			dataFile = access.find(DATA_FILE, folderId, false);
			// With no data.json yet, the listener gets a null response instead of a download.
			HttpResponse content = dataFile == null ? null : access.service.files().get(dataFile.getId()).executeMedia();
			listener.onFileResult(true, dataFile, content);
		}
		catch(DriveAccess.ConsentNeededException e)
		{
		}
		catch(IOException e)
		{
			e.printStackTrace();
			listener.onFileResult(false, null, null);
		}
	}
	
	/**
	 * Writes the file:// Uri as the folder's data file, replacing the one fetched before.
	 */
	public void uploadFile(Uri fileUri, FileOperationListener listener)
	{
		try
		{
			java.io.File file = new java.io.File(fileUri.getPath());
			// Inserts only when the last fetch found no file; otherwise the file is overwritten in
			// place, so the folder keeps a single data.json.
			File result = dataFile == null ? access.insert(DATA_FILE, folderId, file) : access.update(dataFile.getId(), file);
			listener.onFileResult(true, result, null);
		}
		catch(DriveAccess.ConsentNeededException e)
		{
		}
		catch(IOException e)
		{
			e.printStackTrace();
			listener.onFileResult(false, null, null);
		}
	}
}

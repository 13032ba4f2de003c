package com.OBDELIN.android.cloud.drive;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Uploads a backup: creates its folder on Drive, then puts files into it. Each job runs on its own
 * thread and answers once the calling thread has gone on to wait for it.
 */
public class DriveUploader
{
	public interface UploadListener
	{
		void onComplete(boolean result);
	}
	
	private final DriveAccess access;
	/**
	 * Written by the folder job's thread and read by later file jobs, so a file job must start
	 * only after the folder job has answered.
	 */
	private String folderId;
	
	public DriveUploader(DriveAccess access)
	{
		this.access = access;
	}
	
	public void createDirectory(String name, UploadListener listener)
	{
		new Job(name, null, listener).start();
	}
	
	/**
	 * Uploads a file:// Uri into the folder made by createDirectory.
	 */
	public void uploadFile(Uri fileUri, UploadListener listener)
	{
		new Job(null, new File(fileUri.getPath()), listener).start();
	}
	
	private class Job extends Thread
	{
		final String folderName;
		final File file;
		final UploadListener listener;
		
		Job(String folderName, File file, UploadListener listener)
		{
			this.folderName = folderName;
			this.file = file;
			this.listener = listener;
		}
		
		@Override
		public void run()
		{
			boolean result = true;
			
			try
			{
				// A null file marks the folder job; every other job uploads into folderId.
				if(file == null)
					folderId = access.insert(folderName, null, null).getId();
				else
					access.insert(file.getName(), folderId, file);
			}
			catch(DriveAccess.ConsentNeededException e)
			{
				// Consent cases end the job without calling the listener.
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				result = false;
			}
			
			listener.onComplete(result);
		}
	}
}

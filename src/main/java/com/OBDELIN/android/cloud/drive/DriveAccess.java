package com.OBDELIN.android.cloud.drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;

/**
 * The Drive session of one Google account. The account is picked through the platform's
 * AccountManager (request 257), and each Drive request carries its OAuth token; a token that needs
 * the user's consent starts that screen (request 258). The Drive root URL comes from the system
 * property pbgm.drive.rootUrl, Drive's own by default.
 */
public class DriveAccess implements HttpRequestInitializer
{
	static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
	static final String SCOPE = "oauth2:" + DriveScopes.DRIVE_FILE;
	
	final Activity activity;
	private final AccountManager accountManager;
	private Account account;
	Drive service;
	
	/**
	 * Thrown by a request whose token waits for the user's consent; the listener is then not
	 * called, and the consent result restarts the job.
	 */
	static class ConsentNeededException extends IOException
	{
	}
	
	public DriveAccess(Activity activity)
	{
		this.activity = activity;
		accountManager = AccountManager.get(activity);
	}
	
	public void launchAccountPicker()
	{
		// Only Google-type accounts are offered; the choice comes back to the activity under
		// request 257.
		Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null);
		activity.startActivityForResult(intent, 257);
	}
	
	public void setAccountName(String name)
	{
		// Cleared first, so an unknown name leaves no account and restoreSession returns false.
		account = null;
		
		for(Account known : accountManager.getAccountsByType("com.google"))
		{
			// If names repeat, the last match wins.
			if(known.name.equals(name))
				account = known;
		}
	}
	
	/**
	 * Builds the Drive client for the selected account; false when that account is not on the
	 * device.
	 */
	public boolean restoreSession()
	{
		if(account == null)
			return false;
		
		// The Drive client calls initialize on this object for every request, which adds the
		// token.
		service = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), this)
				.setRootUrl(System.getProperty("pbgm.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
				.setApplicationName(activity.getPackageName()).build();
		return true;
	}
	
	/**
	 * Takes the account chosen in the picker; returns its name, or null when none was chosen.
	 */
	public String handleAuthResult(Intent data)
	{
		String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		
		if(name == null)
			return null;
		
		setAccountName(name);
		return restoreSession() ? name : null;
	}
	
	@Override
	public void initialize(HttpRequest request) throws IOException
	{
		Bundle result;
		
		try
		{
			// getResult blocks until the token arrives, so requests must not run on the UI thread.
			// With notifyAuthFailure false, a token that needs consent comes back as an intent
			// instead of a notification.
			result = accountManager.getAuthToken(account, SCOPE, null, false, null, null).getResult();
		}
		catch(OperationCanceledException | AuthenticatorException e)
		{
			// Cancel and authenticator errors become IOException, so the Drive call fails the way
			// a network error does.
			throw new IOException(e);
		}
		
		final Intent consent = result.getParcelable(AccountManager.KEY_INTENT);
		
		if(consent != null)
		{
			// Posted to the UI thread, since initialize runs on the thread making the request.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					activity.startActivityForResult(consent, 258);
				}
			});
			// The request is abandoned without an Authorization header.
			throw new ConsentNeededException();
		}
		
		request.getHeaders().setAuthorization("Bearer " + result.getString(AccountManager.KEY_AUTHTOKEN));
	}
	
	/**
	 * The first file or folder with this title in the given folder (null: anywhere), or null.
	 */
	File find(String title, String parentId, boolean folder) throws IOException
	{
		String query = "title = '" + title + "' and trashed = false";
		
		if(folder)
			query += " and mimeType = '" + FOLDER_TYPE + "'";
		
		if(parentId != null)
			query += " and '" + parentId + "' in parents";
		
		List<File> items = service.files().list().setQ(query).execute().getItems();
		// With several matches, the first item Drive returns is used.
		return items == null || items.isEmpty() ? null : items.get(0);
	}
	
	/**
	 * Creates a folder (content null) or uploads a file into the given folder (null: the root).
	 */
	File insert(String title, String parentId, java.io.File content) throws IOException
	{
		File meta = new File().setTitle(title);
		
		if(parentId != null)
			meta.setParents(Collections.singletonList(new ParentReference().setId(parentId)));
		
		if(content == null)
			return service.files().insert(meta.setMimeType(FOLDER_TYPE)).execute();
		
		Drive.Files.Insert insert = service.files().insert(meta, content(content));
		// Direct upload sends the whole file in one request instead of resumable chunks.
		insert.getMediaHttpUploader().setDirectUploadEnabled(true);
		return insert.execute();
	}
	
	File update(String fileId, java.io.File content) throws IOException
	{
		// An empty File leaves the metadata as it is; only the content is replaced.
		Drive.Files.Update update = service.files().update(fileId, new File(), content(content));
		update.getMediaHttpUploader().setDirectUploadEnabled(true);
		return update.execute();
	}
	
	private static FileContent content(java.io.File file)
	{
		// The MIME type is guessed from the file name; an unknown extension gives null.
		return new FileContent(URLConnection.guessContentTypeFromName(file.getName()), file);
	}
}

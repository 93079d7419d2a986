/*
 * Wraps jcifs to list, read, write, rename and delete files on one SMB server, in one of two
 * styles chosen by smbMode. Mode 1 (SMB1) builds each SmbFile from a URL whose user info carries
 * the stored credentials, as getAuthenticatedPath makes it. Higher modes resolve paths through the
 * CIFSContext from getSecurityContext: the one login authenticated, or else a guest one. The
 * constructor builds the version-limited base context; login stores the credentials and, above
 * mode 1, logs on to the server; logoff clears both. Listings become NetworkFile lists sorted by
 * name, and every transfer ends in copyStreams, which closes both streams.
 */
package com.bravimex.apps.apeappscore;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CloseableIterator;
import jcifs.SmbResource;
import jcifs.SmbTransportPool;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class SmbFunction
{	
	/**
	 * Credential-free context holding the protocol settings; login derives the authenticated
	 * context from it, and logoff closes it and sets it to null.
	 */
	private CIFSContext baseContext;
	/**
	 * Set only by login when smbMode is above 1; stays null on a failed logon, so
	 * getSecurityContext falls back to guest credentials.
	 */
	private CIFSContext authenticatedContext;
	
	/**
	 * Kept after login because getAuthenticatedPath rebuilds URL user info from these on every
	 * mode 1 call.
	 */
	private String username = null;
	private String password = null;
	private String domain = null;

	/**
	 * 1 limits the dialect to SMB1, 3 allows SMB2.0.2 up to SMB3.1.1, and any other value allows
	 * SMB2.0.2 up to SMB2.1.
	 */
	private int smbMode = 3;
	private String ipAddress = null;
	private SharedPreferences prefs;
	
	
	
	public SmbFunction(int smbMode, String ipAddress) 
	{
		
		this.smbMode = smbMode;
		this.ipAddress = ipAddress;
		this.setupBaseContext();
		
	}
	
	/**
	 * On a configuration failure baseContext stays null; login calls this again when it finds it
	 * null.
	 */
	private void setupBaseContext()
	{
		Properties prop = new Properties();
		prop.setProperty("jcifs.smb.client.dfs.disabled", "false");
		prop.setProperty("jcifs.smb.client.disableSpnegoIntegrity", "false");
		// Broadcast name lookup is tried before DNS when a host name is resolved.
		prop.setProperty("jcifs.resolveOrder", "BCAST,DNS");
		prop.setProperty("jcifs.smb.lmCompatibility", "3");
		prop.setProperty("jcifs.netbios.hostname", "AndroidNetworkBrowser");
		prop.setProperty("jcifs.smb.client.ipcSigningEnforced", "true");

		// Example: smbMode 2 skips both branches below and caps the dialect at SMB210.
		if(this.smbMode == 1)
		{
			prop.setProperty("jcifs.smb.client.minVersion", "SMB1");
			prop.setProperty("jcifs.smb.client.maxVersion", "SMB1");
		}
		else
		{
			prop.setProperty("jcifs.smb.client.minVersion", "SMB202");
			
			if(this.smbMode == 3)
				prop.setProperty("jcifs.smb.client.maxVersion", "SMB311");
			else
				prop.setProperty("jcifs.smb.client.maxVersion", "SMB210");
			
		}
				
		try
		{
			PropertyConfiguration cfg = new PropertyConfiguration(prop);
			baseContext = new BaseContext(cfg);
		}
		catch(Exception e)
		{
			Log.d("SmbFunction", "BASE CONTEXT DFAIL!");
			e.printStackTrace();
		}
				
	}
	
	/**
	 * Closing the base context also ends the connections made through it, so the authenticated
	 * context is dropped with it rather than closed on its own.
	 */
	public void logoff()
	{
		try {
			if(baseContext != null)
				baseContext.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		baseContext = null;
		authenticatedContext = null;
		username = null;
		password = null;
		domain = null;
	}
	
	public void login(String username, String password, String domain)
	{
		this.username = username;
		this.password = password;
		this.domain = domain;
		
		
		if(this.username != null)
			Log.d("Network Browser", "Logging in for " + this.username);
		else
			Log.d("Network Browser", "NULL USERNAME!");
		
		
		// Rebuilds the base context after logoff or after a failed first attempt, since the
		// credentials below are attached to it.
		if(this.baseContext == null)
			this.setupBaseContext();
		
		
		// SMB1 does no logon here; its credentials go into each URL through getAuthenticatedPath.
		if(this.smbMode > 1)
		{
			String serverName = ipAddress;
			
			if(serverName != null)
			{
				serverName = serverName.replace("smb://", "");
				String[] pieces = serverName.split("/");
				
				if(pieces.length > 0)
				{
					serverName = pieces[0];
				}
			}
			
			if(serverName == null)
			{
				authenticatedContext = null;
				return;
			}
		
			Log.d("Network Browser", "USING SERVER NAME: " + serverName);
		
			try {
				authenticatedContext = baseContext.withCredentials(new NtlmPasswordAuthentication(baseContext, this.domain, this.username, this.password));
				SmbTransportPool transportPool = authenticatedContext.getTransportPool();
				// Opens a session now, so bad credentials or an unreachable host show up here, not
				// on the first listing.
				transportPool.logon(authenticatedContext, authenticatedContext.getNameServiceClient().getByName(serverName));
			} catch (Exception e) {
				Log.d("Network Browser", "CANT LOG IN TO: " + serverName);
				e.printStackTrace();
				authenticatedContext = null;
			}
		
		}
	}
	
	/**
	 * Lists a directory through the path-based SmbFile constructor; getNetworkFiles uses it in
	 * mode 1 after putting the credentials in the path.
	 */
	public LinkedList<NetworkFile> getNetworkFilesOld(String path) throws Exception
	{
		LinkedList<NetworkFile> tmp = new LinkedList<NetworkFile>();
		
		Log.d("Network Browser", "Final Path: " + hideCredentials(path));
		SmbFile sf = new SmbFile(path);
		
		SmbFile[] fileList = sf.listFiles();
		
		for(int i = 0; i < fileList.length; i++)
		{
			SmbFile currentFile = fileList[i];
			
			// Names ending in "$/" are hidden or administrative shares such as IPC$, left out of
			// the listing.
			if(!currentFile.getName().endsWith("$/"))
			{
				NetworkFile nf = new NetworkFile(currentFile.getName());
				
				try
				{
					// Length failures, e.g. for a share or server entry, give a length of 0 and do
					// not drop the entry.
					nf.setLength(currentFile.length());
				}
				catch(Exception e)
				{
					nf.setLength(0);
				}
				
				nf.setLastModified(currentFile.getDate());
				nf.setPath(currentFile.getLocator().getPath());
				nf.setType(currentFile.getType());
				nf.canRead = currentFile.canRead();
				nf.server = currentFile.getLocator().getServer();
				
				tmp.add(nf);
			}
			else
			{
				Log.d("Network Browser", "- Rejecting File: " + currentFile.getName());				
			}
		}
		
		// Collator gives a locale-aware, case-insensitive-style alphabetical order rather than raw
		// Unicode order.
		Collections.sort(tmp, (o1, o2) -> {
			return Collator.getInstance().compare(o1.getFileName(), o2.getFileName());
		});
		
		return tmp;
	}
	
	public CIFSContext getSecurityContext()
	{
		if(this.authenticatedContext != null)
				return this.authenticatedContext;
		
		// Falls back to guest credentials on the shared singleton context, which does not carry
		// this object's protocol limits.
		return SingletonContext.getInstance().withGuestCrendentials();
	}
	
	/**
	 * Returns null, not an empty list, when the path does not exist; a path that exists but is not
	 * a readable directory gives an empty list.
	 */
	public LinkedList<NetworkFile> getNetworkFiles(String path) throws Exception
	{		
		if(baseContext == null)
			Log.d("Network Browser", "baseContext is null");
		

		if(authenticatedContext == null)
			Log.d("Network Browser", "authenticatedContext is null");

		
		CIFSContext ctx = authenticatedContext;

		
		if(this.smbMode == 1)
		{
			// Mode 1 carries credentials in the URL; the anonymous context set here is not used,
			// because the method returns before ctx is read.
			path = getAuthenticatedPath(path);
			ctx = SingletonContext.getInstance().withAnonymousCredentials();
		}
		
		Log.d("Network Browser", "*******************");
		Log.d("Network Browser", "* getNetworkFiles *");
		Log.d("Network Browser", "*******************");
		Log.d("Network Browser", hideCredentials(path));
		
		
		if(this.smbMode == 1)
		{
			Log.d("NetworkBrowser", "USING SMB1 Mode");
			return getNetworkFilesOld(path);
		}

		// Without an authenticated context (no login, or a failed logon) the listing is tried
		// anonymously.
		if(ctx != null)
		{
			SmbResource rsrc = ctx.get(path);
			
			if(rsrc.exists())
				return resourceToList(rsrc);
		}
		else
		{
			Log.d("Network Browser", "Trying with Anonymous");

			SmbResource rsrc = SingletonContext.getInstance().withAnonymousCredentials().get(path);

			if(rsrc.exists())
				return resourceToList(rsrc);
		}
		
		
		return null;
	}
	
	// Removes the user info part of an smb:// url so that it can be logged
	private static String hideCredentials(String path)
	{
		if(path == null)
			return null;
		
		return path.replaceAll("//[^/]*@", "//");
	}
	
	private LinkedList<NetworkFile> resourceToList(SmbResource rsrc) throws Exception
	{
		LinkedList<NetworkFile> tmp = new LinkedList<NetworkFile>();
		
		if(rsrc == null)
			return null;
		// A file, or a directory that cannot be read, skips the loop and yields an empty list.
		if(rsrc.isDirectory() && rsrc.canRead())
		{
			CloseableIterator<SmbResource> it = rsrc.children();
			
			if(it == null)
				return null;
			
			while(it.hasNext())
			{
				try
				{	
					// A child that throws is logged and skipped, so one bad entry does not lose
					// the rest of the listing.
					SmbResource currentFile = it.next();
					
					if(!currentFile.getName().endsWith("$/"))
					{
						Log.d("Network Browser", "* Adding File: " + currentFile.getName() + " (" + currentFile.getType() + ")");
	
						NetworkFile nf = new NetworkFile(currentFile.getName());
						
						try
						{
							nf.setLength(currentFile.length());
						}
						catch(Exception e)
						{
							nf.setLength(0);
						}
						
						nf.setPath(currentFile.getLocator().getPath());
						nf.setType(currentFile.getType());					
						nf.canRead = currentFile.canRead();
						nf.server = currentFile.getLocator().getServer();
						nf.setLastModified(currentFile.lastModified());
	
						tmp.add(nf);
					}
					else
					{
						Log.d("Network Browser", "- Rejecting File: " + currentFile.getName());				
					}
					// Each child is closed once its fields are copied into the NetworkFile.
					currentFile.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}				
			}
			it.close();
		}
		// The resource is closed here, so callers must not use it afterwards.
		rsrc.close();
		
		Collections.sort(tmp, new Comparator<NetworkFile>() {
			public int compare(NetworkFile o1, NetworkFile o2) {
				return Collator.getInstance().compare(o1.getFileName(), o2.getFileName());
			}
		});
			
		return tmp;		
	}

	
	private LinkedList<NetworkFile> fileToList(SmbFile rsrc) throws Exception
	{
		LinkedList<NetworkFile> tmp = new LinkedList<NetworkFile>();
		

		SmbFile[] fileList = rsrc.listFiles();
		
		for(int i = 0; i < fileList.length; i++)
		{
			if(!fileList[i].getName().endsWith("$/"))
			{
				Log.d("Network Browser", "* Adding File: " + fileList[i].getName());

				NetworkFile nf = new NetworkFile(fileList[i].getName());
				
				nf.setLength(fileList[i].getContentLength());
				nf.setPath(fileList[i].getPath());
				nf.setType(fileList[i].getType());					
				nf.canRead = fileList[i].canRead();
				nf.server = fileList[i].getServer();

				tmp.add(nf);
			}
			else
			{
				Log.d("Network Browser", "- Rejecting File: " + fileList[i].getName());				
			}
		}
				
		Collections.sort(tmp, (o1, o2) -> {
			return Collator.getInstance().compare(o1.getFileName(), o2.getFileName());
		});
			
		return tmp;		
	}
	
	/**
	 * Returns the path unchanged when both username and password are empty or null.
	 */
	public String getAuthenticatedPath(String path)
	{
		if((username == null || username.isEmpty()) && (password == null || password.isEmpty()))
		{
			return path;
		}
		
		
		String authenticatedCredentialsLocatorUrl = path;

		if(!authenticatedCredentialsLocatorUrl.contains(":") || !authenticatedCredentialsLocatorUrl.contains("@"))
		{
			authenticatedCredentialsLocatorUrl = "smb://" + escapeCredential(this.username) + ":" + escapeCredential(this.password) + "@" + path.replace("smb://", "");
			
			boolean userHasAt = this.username.contains("@");
			
			if(this.domain != null && !this.domain.trim().isEmpty() && !userHasAt)
				authenticatedCredentialsLocatorUrl = "smb://" + this.domain + ";" + escapeCredential(this.username) + ":" + escapeCredential(this.password) + "@" + path.replace("smb://", "");
			
			if(this.domain != null && this.domain.trim().isEmpty() && userHasAt)
			{
				String[] userParts = this.username.split("@");
				authenticatedCredentialsLocatorUrl = "smb://" + userParts[1] + ";" + escapeCredential(userParts[0]) + ":" + escapeCredential(this.password) + "@" + path.replace("smb://", "");				
			}
			
			// An empty password replaces any of the forms above with user-only user info, so the
			// domain is dropped in that case.
			if(this.password.isEmpty())
			{
				authenticatedCredentialsLocatorUrl = "smb://" + escapeCredential(this.username) + "@" + path.replace("smb://", "");
			}
			
			if(this.username.isEmpty())
				return path;
		}
		
		return authenticatedCredentialsLocatorUrl;
	}
	
	// Percent-encodes the characters that end or split the user info of a URL; jcifs decodes them
	private static String escapeCredential(String credential)
	{
		// "%" is encoded first so the escapes added afterwards are not encoded again; e.g. "a@b/c"
		// becomes "a%40b%2Fc".
		return credential.replace("%", "%25").replace("/", "%2F").replace("?", "%3F").replace("#", "%23").replace("@", "%40");
	}
	
	/**
	 * Returns false, with a console message, when the path is missing or is not a directory.
	 */
	public boolean checkDirectory(String path) throws Exception {
				
		if (!isExist(path)) {
			System.out.println(path + " not exist");
			return false;
		} else {
			if (!isDir(path)) {
				System.out.println(path + " not a directory");
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Each helper below builds a fresh SmbFile from the path with the stored credentials added,
	 * regardless of smbMode.
	 */
	public boolean isExist(String path) throws Exception
	{				
		return new SmbFile(getAuthenticatedPath(path)).exists(); 
	}
	
	public boolean isDir(String path) throws Exception
	{
		return new SmbFile(getAuthenticatedPath(path)).isDirectory();
	}
	
	/**
	 * Does nothing when anything, file or directory, already exists at the path.
	 */
	public void createDir(String path) throws Exception
	{
		if (isExist(path)) {
			return;
		} else {			
			new SmbFile(getAuthenticatedPath(path)).mkdir();
		}				
	}
	
	/**
	 * A missing or read-only target is logged and left in place; no exception is thrown for either
	 * case.
	 */
	public void delete(String path) throws Exception
	{
		if(this.smbMode == 1)
		{
			String newPath = getAuthenticatedPath(path);
			SmbFile f = new SmbFile(newPath);
			
			if(f.exists())
				f.delete();
			else
				Log.d("Network Browser", "FILE DOESNT EXIST: " + path);
		}
		else
		{
			Log.d("Network Browser", "DO DELETE FOR: " + path);
			
			// Mode 2 and 3 paths are resolved through the security context, so they carry no
			// credentials in the URL.
			SmbResource rsrc = getSecurityContext().get(path);
			rsrc.close();
			
			if(rsrc.exists())
			{
				if(rsrc.canWrite())
				{
					rsrc.delete();
				}
				else
					Log.d("Network Browser", "READ ONLY: " + path);
			}
			else
				Log.d("Network Browser", "FILE DOESNT EXIST: " + path);
			
		}
	}

	public long size(String path)throws Exception
	{
		return new SmbFile(getAuthenticatedPath(path)).length();
	}
	
	public String getFileName(String path)throws Exception
	{
		return new SmbFile(getAuthenticatedPath(path)).getName();
	}	
	
	public InputStream getFileStream(String path)throws Exception
	{
		return new SmbFile(getAuthenticatedPath(path)).getInputStream();
	}
	
	public SmbFileInputStream getFileSmbStream(String path) throws Exception
	{
		SmbFile file = new SmbFile(getAuthenticatedPath(path));
		return new SmbFileInputStream(file);
	}
	
	public void uploadFile(File file, String path) throws Exception {
				
		String fullPath =  path + file.getName();
		uploadFileToNetwork(file, new SmbFile(getAuthenticatedPath(fullPath)));
	}
	
	public void uploadUri(Context context, Uri uri, String path) throws Exception {
        String uriString = uri.toString(); // Get the string representation of the URI

        String fileName = null;
        long fileSize = -1;

        // For content URIs the name comes from the provider's display-name column when it returns
        // one.
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                String[] projection = new String[]{
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.SIZE // Optional: get file size
                };
                cursor = context.getContentResolver().query(uri, projection, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    int displayNameColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                    if (displayNameColumnIndex != -1) {
                        fileName = cursor.getString(displayNameColumnIndex);
                    }

                    int sizeColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                    if (sizeColumnIndex != -1) {
                        fileSize = cursor.getLong(sizeColumnIndex);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Fallback for filename if the query fails or scheme isn't "content"
        if (fileName == null) {
            String uriPath = uri.getPath();
            if (uriPath != null) {
                int lastSlash = uriPath.lastIndexOf('/');
                // Takes the last path segment; a path with no "/" is used whole, since lastIndexOf
                // gives -1.
                fileName = uriPath.substring(lastSlash + 1);
            } else {
                // Provide a default name or generate one
                fileName = "unknown_file_" + System.currentTimeMillis();
            }
        }

        // Keeps only the text after the last colon, e.g. "a:b.txt" becomes "b.txt".
        if(fileName.contains(":"))
        {
        	fileName = fileName.substring(fileName.lastIndexOf(":") + 1);
        }
               
        String fullPath =  path + fileName;
        Log.d("NetworkBrowser", "UPLOAD DEST: " + fullPath);
        // The destination gets the credentials in its URL, as in mode 1, whatever smbMode is.
        uploadFileToNetworkFromUri(context, uri, new SmbFile(getAuthenticatedPath(fullPath)));

	}
	
	/**
	 * Both streams are closed by copyStreams, whether the copy succeeds or fails.
	 */
	public static void uploadFileToNetworkFromUri(Context context, Uri source, SmbResource dest) throws Exception
	{
		BufferedInputStream sourceStream = new BufferedInputStream(context.getContentResolver().openInputStream(source));
		OutputStream destStream = new BufferedOutputStream(dest.openOutputStream());
		
		copyStreams(sourceStream, destStream);
	}
	
	public static void uploadFileToNetwork(File source, SmbResource dest) throws Exception
	{
		BufferedInputStream sourceStream = new BufferedInputStream(new FileInputStream(source));
		OutputStream destStream = new BufferedOutputStream(dest.openOutputStream());
		
		copyStreams(sourceStream, destStream);
	}
	
	
    private static void copyStreams(BufferedInputStream sourceStream, OutputStream destStream) throws Exception
	{
		// 2048 * 1024 bytes is a 2 MiB buffer, allocated once per copy.
		int bufferLength = 2048 * 1024;
		byte[] buffer = new byte[bufferLength];

		int len;
	
		try {
			// Stops at end of stream (-1); a read of 0 bytes, which a blocking stream returns only
			// for a zero-length buffer, would also end the loop.
			while ((len = sourceStream.read(buffer)) > 0) {
				destStream.write(buffer, 0, len);
			}
			// Flushes the buffered tail before the finally block closes both streams, so callers
			// must not close them again.
			destStream.flush();
		} finally {
			sourceStream.close();
			destStream.close();
		}
	}
    
    public void downloadSMBToDocumentFile(Context context, String src, DocumentFile dest) throws Exception
    {
        Uri destUri = dest.getUri();
                
        // The destination is opened before the source, so it is already open if the SMB side
        // fails.
        BufferedOutputStream destStream = new BufferedOutputStream(context.getContentResolver().openOutputStream(destUri));
        
        Log.d("NetworkBrowser", "DOWNLOAD SRC: " + src);

        try
        {
        	// In mode 1 src is used as given, without getAuthenticatedPath, so any credentials
        	// must already be in it.
        	if(this.smbMode == 1)
        	{
        		SmbFile file = new SmbFile(src);
        		BufferedInputStream srcStream = new BufferedInputStream(file.getInputStream());
            	copyStreams(srcStream, destStream);
        	}
        	else
        	{
        		SmbResource rsrc = getSecurityContext().get(src);
        		BufferedInputStream srcStream = new BufferedInputStream(rsrc.openInputStream());
            	copyStreams(srcStream, destStream);
        	}        	
        }        
        catch(Exception e)
        {
        	e.printStackTrace();
        	// Closes the destination when the failure came before copyStreams took it over, then
        	// rethrows for the caller.
        	destStream.close();
        	throw e;
        }      
    }
    
    public void downloadSMBToUri(Context context, String src, Uri dest) throws Exception
    {
    	// Opened in "w" mode; AutoCloseOutputStream closes the descriptor when the stream is
    	// closed by copyStreams or the catch block.
    	ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(dest, "w");
	    FileOutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
	    BufferedOutputStream destStream = new BufferedOutputStream(outputStream);
        
        Log.d("NetworkBrowser", "DOWNLOAD SRC: " + src);
        
        try
        {
        	if(this.smbMode == 1)
        	{
        		SmbFile file = new SmbFile(src);
	            BufferedInputStream srcStream = new BufferedInputStream(file.getInputStream());
	            
	            copyStreams(srcStream, destStream);	            	            
        	}
        	else
        	{
        		SmbResource rsrc = getSecurityContext().get(src);
        		BufferedInputStream srcStream = new BufferedInputStream(rsrc.openInputStream());
            	copyStreams(srcStream, destStream);
        	}
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	destStream.close();
        	throw e;
        }      
	}
    
    /**
     * Like the downloads above, but to a local file; both helpers open and close their own streams
     * through copyStreams.
     */
    public void downloadSMBToFile(String src, File dest) throws Exception
    {
        try {
        	if(this.smbMode == 1)
        		SmbFunction.downloadNetworkFileSMB1(new SmbFile(src), dest);
        	else
        		SmbFunction.downloadNetworkFile(getSecurityContext().get(src), dest);
        	
        } catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
    }
    
    public void renameSMBFile(String src, String dest) throws Exception
    {
        try {
        	// Mode 1 paths are used as given and must carry their own credentials; other modes
        	// resolve both paths through the same security context.
        	if(this.smbMode == 1)
        	{
        		SmbFile srcFile = new SmbFile(src);
        		SmbFile destFile = new SmbFile(dest);
        		srcFile.renameTo(destFile);
        	}
        	else
        	{
        		SmbResource srcRsrc = getSecurityContext().get(src);
        		srcRsrc.renameTo(getSecurityContext().get(dest));        		
        	}
        	
        } catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
    }
    
    /**
     * Opens the source before the destination file, so a missing remote file fails without
     * creating an empty local one.
     */
    public static void downloadNetworkFile(SmbResource src, File dest) throws Exception
    {        
        BufferedInputStream srcStream = new BufferedInputStream(src.openInputStream());
        OutputStream destStream = new BufferedOutputStream(new FileOutputStream(dest));
        
        copyStreams(srcStream, destStream);
	}
		
	public static void downloadNetworkFileSMB1(SmbFile src, File dest) throws Exception
	{
        BufferedInputStream srcStream = new BufferedInputStream(src.getInputStream());
        OutputStream destStream = new BufferedOutputStream(new FileOutputStream(dest));
        
        copyStreams(srcStream, destStream);
	}
	
	public int getSmbMode()
	{
		return this.smbMode;
	}

	public String getIpAddress()
	{
		return this.ipAddress;
	}
	
	public String getUsername()
	{
		return this.username;
	}
	
	public String getDomain()
	{
		return this.domain;
	}
	
	public String getPassword()
	{
		return this.password;
	}
	
}

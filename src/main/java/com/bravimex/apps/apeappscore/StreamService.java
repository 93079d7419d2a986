/*
 * Android service that, on a start action, logs on to an SMB server in the background, hands the
 * requested resource to the Streamer singleton and runs in the foreground with a playback
 * notification while media streams. The end action posts a notification, leaves the foreground and
 * stops the service. Connection details travel as Intent extras, and each notification takes a new
 * id from a shared counter.
 */
package com.bravimex.apps.apeappscore;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ServiceCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import jcifs.SmbResource;

public class StreamService extends Service 
{
	/**
	 * Incremented before each use, so the first notification gets id 101 and every later one a new
	 * id.
	 */
	private final AtomicInteger serviceId = new AtomicInteger(100);
	private static final String CHANNEL_ID = "5001";
	
	/**
	 * Intent actions compared in onStartCommand; an intent with neither action is ignored.
	 */
	public static final String ACTION_START_STREAM = "5001";
	public static final String ACTION_END_STREAM = "5002";
	
	private Streamer streamer;
	
	public void onCreate()
	{
		Log.d("Stream Service", "Stream Service onCreate!");
		super.onCreate();
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.d("Stream Service", "Stream Service onStartCommand!");
		super.onStartCommand(intent, flags, startId);		

		if (intent != null) {
			String action = intent.getAction();

			if (action != null && action.contentEquals(ACTION_START_STREAM)) {
				this.startStream(intent);
			}

			if (action != null && action.contentEquals(ACTION_END_STREAM)) {
				this.endStream();	
			}
		}
				
		// START_STICKY asks the system to recreate the service after it is killed; such a restart
		// may bring a null intent, which the check above handles.
		return START_STICKY;
	}
	
	// Expects the extras smbLevel, ip, username, password, domain and path
	private void startStream(Intent intent)
	{
		Bundle extras = intent.getExtras();

		int smbLevel = extras.getInt("smbLevel");
		final String ip = extras.getString("ip");
		final String username = extras.getString("username");
		final String password = extras.getString("password");
		final String domain = extras.getString("domain");
		final String path = extras.getString("path");


		ExecutorService exec = Executors.newSingleThreadExecutor();

		exec.execute(() -> {

			SmbFunction smbFunction = new SmbFunction(smbLevel, ip);
			smbFunction.login(username, password, domain);
			streamer = Streamer.getInstance();

			SmbResource rsrc = null;

			try {

				// On any failure here the error is only logged; the notification and foreground
				// start below still happen.
				rsrc = smbFunction.getSecurityContext().get(path);
				streamer.setStreamSrc(rsrc, null, smbFunction, path);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String channelTitle = "Streaming Media";
			String channelDescription = "Media is currently streaming from your network.";

			int id = serviceId.incrementAndGet();
			Notification notif = new NotificationHelper(this, "network-browser-file-streaming", "Network Stream Channel", "Channel for network streaming notifications").postOrUpdateNotification(id, channelTitle, channelDescription, 0, 0, false, R.mipmap.ic_launcher, null, null, true);

			int type = 0;

			// The media playback foreground type is passed from Android R (API 30) on; older
			// versions get 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
			}

			ServiceCompat.startForeground(this, id, notif, type);
			Log.d("Stream Service", "Stream Service Started!");
		});
		// shutdown lets the one queued task finish and then ends the executor's thread.
		exec.shutdown();
	}

	public void endStream()
	{
		String channelTitle = "Streaming Media";
		String channelDescription = "Media is currently streaming from your network.";
		
		int id = serviceId.incrementAndGet();
		Notification notif = new NotificationHelper(this, "network-browser-file-streaming", "Network Stream Channel", "Channel for network streaming notifications").postOrUpdateNotification(id, channelTitle, channelDescription, 0, 0, false, R.mipmap.ic_launcher, null, null, true);

		int type = 0;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
		}
		
		// The service goes into the foreground under a new notification id, then straight out of
		// it before stopping.
		ServiceCompat.startForeground(this, id, notif, type);
		
		
		// true removes the foreground notification as the service leaves the foreground.
		stopForeground(true);
		stopSelf();
		
		Log.d("Stream Service", "Stream Service Ended!");
	}
	
	public IBinder onBind(Intent intent)
	{
		Log.d("Stream Service", "Stream Service onBind!");
		return null;
	}
	
	public boolean onUnbind(Intent intent)
	{
		Log.d("Stream Service", "Stream Service onUnbind!");
		super.onUnbind(intent);
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}
	
	public void onRebind(Intent intent)
	{
		Log.d("Stream Service", "Stream Service onRebind!");
		super.onRebind(intent);
	}	
	
	public void onDestroy()
	{
		Log.d("Stream Service", "Stream Service Destroyed!");
		super.onDestroy();
	}
	
}

/*
 * Downloads map overlay tile packages one at a time through a single-worker WorkQueue held as a
 * process-wide singleton. It reports each result to a per-call OnStringListener, and queue counts
 * and percentages to registered MapOverlayDownloadListener objects. download settles a request in
 * one of four ways: already queued (ignored), cached in Prefs (answered at once), offline
 * (answered with null), or queued as a FileDownloader. mUriInProgress links addTask and the
 * downloader's onFinish: a URL is added when it is queued and removed when it finishes, so each
 * URL has at most one pending download.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.widget.Toast;

import com.selbero.azimov.interfaces.OnFileDownloadingListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.model.OverlayMap;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.MapOverlaysUtils;
import com.selbero.azimov.util.NetworkUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class MapTileDownloader extends WorkQueue {
	
	private static MapTileDownloader instance = null;
	/**
	 * Receives queue counts from notifyListeners and download percentages from the running
	 * FileDownloader.
	 */
	private ArrayList<MapOverlayDownloadListener> mListners = new ArrayList<MapOverlayDownloadListener>();
	
	/**
	 * URLs that are queued or downloading; every access synchronizes on the list itself.
	 */
	private final ArrayList<String> mUriInProgress = new ArrayList<String>();
	
	public interface MapOverlayDownloadListener {
		public void onUpdate(int runningTasks ,int queuedTasks);
		public void onProgress(int percentage);
	}

	/**
	 * Initialise for 1 thread (serialised)
	 */
	private MapTileDownloader(){
		super(1);
	}
	
	/**
	 * Creates the shared instance on first call; later calls return the same queue and listener
	 * list.
	 */
	public static MapTileDownloader getInstance(){
		if (instance==null)
			instance = new MapTileDownloader();
		return instance;		
	}
	
	public void addListener(MapOverlayDownloadListener listener){
		mListners.add(listener);
	}
	
	public void removeListener(MapOverlayDownloadListener listener){
		mListners.remove(listener);
	}
	
	public void notifyListeners(){
		for (MapOverlayDownloadListener listener: mListners){
			listener.onUpdate(getNumTasksInRunningQueue(), getNumTasksInQueue());
		}
	}
	
	/**
	 * Reports one running task fewer than the queue holds; in this class it is called only from a
	 * download's onFinish, so the count leaves out the task that is finishing.
	 */
	public void notifyListenersHack(){
		for (MapOverlayDownloadListener listener: mListners){
			listener.onUpdate(getNumTasksInRunningQueue()-1, getNumTasksInQueue());
		}
	}
	
	public static void downloadTilePackage(Activity activity, String overlayUrl, OnStringListener stringListener){
		getInstance().download(activity, overlayUrl, stringListener);
	}
	
	public void download(final Activity activity, final String overlayUrl, final OnStringListener stringListener){
		synchronized (mUriInProgress) {
			// A URL that is already queued or downloading returns here with no callback to
			// stringListener and no listener update.
			if (mUriInProgress.contains(overlayUrl)) return;
		}
		
		// Prefs key under which a finished download stores the overlay file name without its
		// extension, e.g. a URL ending in venue.zip stores venue.
		final String PREFS_TILES_DOWNLOADED ="" + overlayUrl +"_tiles_downloaded";
		
		final URL url;

		try {
			url = new URL(overlayUrl);
		} catch (MalformedURLException e2) {
			if (stringListener!=null) stringListener.onStringReady(null, false);
			notifyListeners();
			return;
		}
		
		
		// Check if in the shared prefs
		if (Prefs.getInstance(activity).contains(PREFS_TILES_DOWNLOADED)){
			// A cached name skips the network: the listener gets it with false as the second
			// argument, which this method passes as true only after a fresh download finishes.
			String overlayFileNameNoExtension = Prefs.getInstance(activity).get(PREFS_TILES_DOWNLOADED, null);
			if (stringListener!=null) stringListener.onStringReady(overlayFileNameNoExtension, false);
			notifyListeners();
		}
		
		// Check if there is a data connection (wifi/3g)
		else if (!NetworkUtil.isInternetConnected(activity)){

			// The toast shows only when the flag exists and is false. Every queued download sets
			// it false and every offline attempt sets it true, so after going offline the toast
			// appears once, and while the flag is absent no toast appears.
			if (Prefs.getInstance(activity.getApplicationContext()).contains("PREF_MAP_TILE_DOWNLOADER_OFFLINE_TOAST_SHOWN")){
				if (!Prefs.getInstance(activity.getApplicationContext()).get("PREF_MAP_TILE_DOWNLOADER_OFFLINE_TOAST_SHOWN", false)){
					Toast.makeText(activity, "Access venue maps with a data connection.", Toast.LENGTH_SHORT).show();
				}
			}
			
			Prefs.getInstance(activity.getApplicationContext()).put("PREF_MAP_TILE_DOWNLOADER_OFFLINE_TOAST_SHOWN", true);
			
			if (stringListener!=null) stringListener.onStringReady(null, false);
			notifyListeners();
		}

		// Queue download 
		else {
			Prefs.getInstance(activity.getApplicationContext()).put("PREF_MAP_TILE_DOWNLOADER_OFFLINE_TOAST_SHOWN", false);
			
			final OnFileDownloadingListener fileDownloadingListener = new OnFileDownloadingListener() {
				@Override
				public void onFileDownloading(long contentDownloaded, long contentLength) {
					for (MapOverlayDownloadListener listener: mListners){
						// Integer percentage from long arithmetic: 512 of 2048 bytes gives
						// 51200/2048 = 25.
						listener.onProgress((int) (100*contentDownloaded/contentLength));
					}
				}
			};
			
			// getName keeps the last path segment of the URL's file part, so .../tiles/venue.zip
			// gives venue.zip and then venue; the zip is saved in the osmdroid folder under that
			// name.
			final String overlayFileName = new File(url.getFile()).getName();
			final String overlayFileNameNoExtension = overlayFileName.replace(".zip", "");
			
			final File file = new File(MapOverlaysUtils.getOsmdroidFolder() + overlayFileName);

			FileDownloader downloader = new FileDownloader(file, overlayUrl, fileDownloadingListener){
				@Override
				public void onFinish(boolean success) {
					if (success){		
						Prefs.getInstance(activity).put(PREFS_TILES_DOWNLOADED, overlayFileNameNoExtension);
						OverlayMap.getOverlayMinMaxZooms(activity, overlayUrl);
						if (stringListener!=null) stringListener.onStringReady(overlayFileNameNoExtension, true);
					} else {						
						if (stringListener!=null) stringListener.onStringReady(null, true);
					}
					
					synchronized (mUriInProgress) {
						// Releases the URL so a later download call for it is no longer ignored; a
						// failed download writes no Prefs entry, so it can be tried again.
						mUriInProgress.remove(uri());	
					}
					
					notifyListenersHack();
				}
			};
			
			// Priority 4, placed at the front of the queue; addTask also records the URL in
			// mUriInProgress.
			addTask(4, downloader);
			notifyListeners();
		}
	}
	
	
	/**
	 * Add map overlay file download task to queue
	 */
	public void addTask(int priority, FileDownloader r) {
		super.addTaskToFront(priority,r);
		
		synchronized (mUriInProgress) {
			mUriInProgress.add(r.uri());
		}
		
		notifyListeners();
	}
	
}

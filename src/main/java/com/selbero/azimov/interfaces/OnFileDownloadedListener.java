/*
 * Callback for the end of a download, carrying the resulting file and whether it was fetched.
 */
package com.selbero.azimov.interfaces;

import java.io.File;

/**
 * Told the file (or folder) a download produced, null when it failed, and whether it was freshly
 * fetched.
 */
public interface OnFileDownloadedListener {
	public void onFileDownloaded(File file, boolean fetched);
}

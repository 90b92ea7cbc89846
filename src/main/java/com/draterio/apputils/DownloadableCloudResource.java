package com.draterio.apputils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Base class for a cloud resource that is intended to be downloaded to the device.
 * The class defines some descriptions that will be shown for the user and it manages 
 * a storage location and download id for a download, and helps cleanup old files.
 */
public abstract class DownloadableCloudResource extends CloudResource {
    
    /**
     * 14 days in milliseconds: 14*24*60*60*1000 = 1,209,600,000. This fits in an int before it is
     * widened to long.
     */
    private static final long MAXFILEAGE = 14 * 24 * 60 * 60 * 1000; // 2 weeks
    
    protected long downloadId;
    
    /**
     * Set the downloadId as returned by DownloadManger.enqueue()
     */
    public void setDownloadId(final long downloadId){
        // The value 0 is read by DownloadableResourceProxy.getDownloadState as never downloaded.
        this.downloadId = downloadId;
    }
    
    /**
     * Get the downloadId
     */
    public long getDownloadId(){
        return this.downloadId;
    }

    /**
     * Get the title that will be shown on the notification bar
     * when this resource is being downloaded.
     */
    public abstract String getTitle();
    
    /**
     * Get the description that will be show in the notification bar
     * when this resource is being downloaded.
     */
    public abstract String getDescription();
    
    /**
     * Return the file name of this resource within the storage folder.
     */
    public abstract String getFileName();
    
    /**
     * Get the storage location for this resource.
     */
	public File getStorageLocation(Context context) {
		File storage = getStorageFolder(context);
		// A null folder gives a null location, so callers must check for null.
		return storage == null ? null : new File(storage, getFileName());
	}
	
	/**
	 * Get the folder to which downloadable resources can be saved,
	 * preferring the external cache directory when it is mounted.
	 */
	public static File getStorageFolder(Context context) {
		String state = Environment.getExternalStorageState();
		File storage = null;
		// The external cache is only tried when storage is mounted. When it is unmounted, or
		// getExternalCacheDir returns null, the internal cache is used instead.
		if ( Environment.MEDIA_MOUNTED.equals(state)) {
			storage = context.getExternalCacheDir();
		}
		if (storage == null) {
			storage = context.getCacheDir();
		}
		return storage;
	}

	/**
	 * Delete files in the storage folder that have not been updated for a long time.
	 */
	public static void purgeOldFilesInStorage(Context context) {
		File storage = getStorageFolder(context);
		if (storage != null) {
			for (File file : storage.listFiles()) {
				// Only plain files are removed; directories are left alone. For example, a file
				// last modified 15 days ago is deleted, and one modified 13 days ago is kept.
				if (file.isFile() && file.lastModified() + MAXFILEAGE < System.currentTimeMillis())
					file.delete();
			}
		}
	}

	/**
     * Set the query params needed for this resource.
     */
    public abstract void setQueryParams(Uri.Builder builder);
    
}

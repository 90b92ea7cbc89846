package com.draterio.apputils;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.Random;

/**
 * Base class for a ResourceProxy that is intended to download data to
 * the device. It utilizes the {@see DownloadManager} to perform downloads
 * in the background.
 */
public abstract class DownloadableResourceProxy<T extends DownloadableCloudResource> extends ResourceProxy<T> {
    
    private static final String TAG = DownloadableResourceProxy.class.getSimpleName();
    
    private static final String BINARY_RESOURCE_PATH = "Downlink.svc/binaryresource/";
    
    public enum DownloadState {
        NOT_DOWNLOADED,
        DOWNLOADING,
        DOWNLOADED,
        FAILED
    }
    
    private Context context;
    
    public DownloadableResourceProxy(final Context context, T templateObject) {
        super(context, templateObject);
        // The application context is kept so the proxy does not hold on to an activity. The
        // IFSApplication check in download relies on this.
        this.context = context.getApplicationContext();
    }
    
    /**
     * Called by subclasses to get the application {@see Context}.
     */
    protected Context getContext(){
        return this.context;
    }

    /**
     * @return the resource name appended to the URL after
     * "Downlink.svc/binaryresource/".
     */
    protected abstract String getResourceName();
    
    /**
     * Download the given resource.
     * The downloadId will be set on the downloadableResource, which means that the resource itself will also need to
     * be persisted for later access. That way its download status can be queried.
     */
    public void download(final T downloadableResource){
        AsyncTask<T, Void, T> task = new AsyncTask<T, Void, T>(){
            
            // Only a single argument is handled. With any other count, null is returned and passed
            // to onDownloadQueued.
            protected T doInBackground(T... downloadables) {
                T returnValue = null;
                if (downloadables.length == 1) {
                    returnValue = downloadables[0];
                    IFSAccount account = AccountHelper.getCurrentAccount(context);
                    if (account != null) {
                        StringBuilder resourceString = new StringBuilder();
                        String address = account.getCloudAddress();
                        resourceString.append(address);
                        if (!address.endsWith("/")){
                            resourceString.append("/");
                        }
                        resourceString.append(BINARY_RESOURCE_PATH);
                        resourceString.append(DownloadableResourceProxy.this.getResourceName());
                        Uri uri = Uri.parse(resourceString.toString());
                        Uri.Builder builder = uri.buildUpon();
                        // Add query params for this resource
                        returnValue.setQueryParams(builder);
                        
                        DownloadManager.Request request = new DownloadManager.Request(builder.build());
                        // Add headers including auth tokens
                        request.addRequestHeader("Accept-Encoding", "gzip");
                        request.addRequestHeader("Connection", "Keep-Alive");
                        String token = null;
                        if (account != null) {
                            token = account.getAuthToken(true);
                        }
                        request.addRequestHeader("X-IFSCloud-Authorization", 
                                "authenticate:" + token);
                        
                        if (context instanceof IFSApplication) {
                            IFSApplication app = (IFSApplication) context;
                            // The fields are joined with '^', for example
                            // "name^id^Android^osVersion^appVersion".
                            request.addRequestHeader("X-IFSCloud-App", app.getAppName()
                                    + "^" + app.getAppID() + "^Android^"
                                    + app.getOsVersion() + "^"
                                    + app.getAppVersion());
                        }
                        
                        // Configure the request
                        request.setShowRunningNotification(true);
                        // The download is hidden from the system Downloads app and only shows as a
                        // notification.
                        request.setVisibleInDownloadsUi(false);
                        request.setTitle(returnValue.getTitle());
                        request.setDescription(returnValue.getDescription());
                        // The MIME type comes from the file name extension. An unknown extension
                        // gives null.
                        request.setMimeType(getMimeType(returnValue.getFileName()));
                        
                        // Enqueue the request
                        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        // The id returned by enqueue is only kept on the resource, so the resource
                        // has to be persisted for its state to be queried later.
                        long downloadId = manager.enqueue(request);
                        returnValue.setDownloadId(downloadId);
                        
                    } else {
                        // No account. Nothing will actually be downloaded,
                        // just set some fake download id
                        Random r = new Random();
                        returnValue.setDownloadId(r.nextLong());
                    }
                }
                return returnValue;
            }
            
            protected void onPostExecute(T downloadableResource) {
                // Runs on the UI thread and may receive null when download was not given exactly
                // one resource.
                onDownloadQueued(downloadableResource);
            }
        };
        task.execute(downloadableResource);
    }
    
    /**
     * This gets called on the UI thread after a download has been enqueued.
     * The downloadableResource.getDownloadId() will return the corresponding download ID.
     * Subclasses shouldn't do any necessary persistence logic in here, but rather
     * to refresh any visual displays.
     */
	protected void onDownloadQueued(T downloadableResource) {
	}

    /**
     * Call to get the download state for the given resource.
     */
    public DownloadState getDownloadState(T downloadableResource){
        
        File file = downloadableResource.getStorageLocation(this.context);
        
        DownloadState state = DownloadState.NOT_DOWNLOADED;
        
        // Id 0 is checked before the file, so a file left behind counts as not downloaded until an
        // id is set.
        if (downloadableResource.getDownloadId() == 0){
            state = DownloadState.NOT_DOWNLOADED;
        } else if (file.exists()){
            state = DownloadState.DOWNLOADED;
        } else {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadableResource.getDownloadId());
            DownloadManager manager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = manager.query(query);

            // No row means DownloadManager no longer knows this id.
            if (c == null || c.getCount() == 0){
                state = DownloadState.NOT_DOWNLOADED;
            } else {
                if (c.moveToFirst()){
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status){
                        
                        case DownloadManager.STATUS_FAILED:
                            state = DownloadState.FAILED;
                            break;
                            
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_RUNNING:
                            state = DownloadState.DOWNLOADING;
                            break;
                            
                        // Sends the broadcast for this id so listeners refresh. The state reported
                        // here stays DOWNLOADING.
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // Make sure detail views get refreshed by 
                            // Sending download complete broadcast
                            Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                            intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadableResource.getDownloadId());
                            this.context.sendBroadcast(intent);
                            state = DownloadState.DOWNLOADING;
                            break;
                            
                        // Any other status keeps NOT_DOWNLOADED.
                        default:
                            break;
                    }
                }
            }
            
            // The cursor is closed on every path that queried it.
            if (c != null){
                c.close();
            }
        }

        return state;
    }

    /**
     * Call this to open an already downloaded file
     */
    public void open(T downloadableResource) {
        File file = downloadableResource.getStorageLocation(context);
        if (file != null && file.exists()) {
            Uri docUri = Uri.fromFile(file);
            // Lower-casing the extension lets upper-case names such as "REPORT.PDF" still map to a
            // MIME type.
            String extension = MimeTypeMap.getFileExtensionFromUrl(downloadableResource.getFileName()).toLowerCase(Locale.getDefault());
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(docUri, mimetype);
            // A new task is needed because the context is the application context, not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // The error text receives the MIME type, which is null when the extension is
                // unknown.
                Toast.makeText(context, String.format(context.getString(com.draterio.auditcompanion.R.string.detail_view_noviewer_error), mimetype), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase(Locale.getDefault());
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimetype;
    }
}

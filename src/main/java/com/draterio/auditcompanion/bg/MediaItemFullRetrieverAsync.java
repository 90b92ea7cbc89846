package com.draterio.auditcompanion.bg;

import android.app.Activity;
import android.content.Context;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;

/**
 * Gets the full image of a media item.  This task is asynchronous.
 *
 */
public final class MediaItemFullRetrieverAsync extends ConfigAwareAsyncTask<Long, Void, String> {
  private Context context;

  public MediaItemFullRetrieverAsync(Activity activity, ConfigAwareActivity confAware) {
  	super(confAware);
    this.context = activity.getApplicationContext();
  }

  @Override
  protected String doInBackground(Long ... query) {
    String result = null;
    boolean isOk = true;

    // get the full media item for the given item id
    if (isOk) {
      try {
        MediaItemFullRetriever.getMediaItemFull(context, query[0]);
      }
      catch (Exception e) {
        result = e.getMessage();
      }
    }
    return result;
  }
}

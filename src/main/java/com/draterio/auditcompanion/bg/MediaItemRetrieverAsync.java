/*
 * Runs MediaItemRetriever.getMediaItems off the main thread and hands back null on success or the
 * exception's message on failure.
 */
package com.draterio.auditcompanion.bg;

import android.app.Activity;
import android.content.Context;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;

public final class MediaItemRetrieverAsync extends ConfigAwareAsyncTask<String, Void, String> {

    private Context context;

    public MediaItemRetrieverAsync( Activity activity, ConfigAwareActivity confAware ) {
        super( confAware );
        context = activity.getApplicationContext();
    }

    @Override
    protected String doInBackground( String... query ) {

        String result = null;

        boolean isOk = true;

        if ( isOk ) {
            try {
                // query must hold rowId, lu and primaryKey in that order; fewer than three values
                // throws, and that exception's message is returned too.
                MediaItemRetriever.getMediaItems( context, query[ 0 ], query[ 1 ], query[ 2 ] );
            } catch ( Exception e ) {
                result = e.getMessage();
            }
        }
        return result;

    }
}

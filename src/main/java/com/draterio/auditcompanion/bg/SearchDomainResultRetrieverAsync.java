/*
 * Runs the search-domain fetch off the main thread when params[0] equals "SearchDomain" in any
 * case, with params[1] as the where clause. It returns null on success or when nothing ran, and
 * otherwise the exception's message.
 */
package com.draterio.auditcompanion.bg;

import android.app.Activity;
import android.content.Context;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;

public class SearchDomainResultRetrieverAsync extends ConfigAwareAsyncTask<String, String, String> {

    private Context context;

    public SearchDomainResultRetrieverAsync( Activity activity, ConfigAwareActivity confAware ) {
        super( confAware );
        context = activity.getApplicationContext();
    }

    @Override
    protected String doInBackground( String... params ) {

        String result = null;

        boolean isOk = true;

        if ( isOk ) {
            try {
                // Any other first value does nothing and returns null, which looks the same as
                // success.
                if (params[0].equalsIgnoreCase("SearchDomain")){
                    SearchDomainResultRetriever.getAuditsFromSearchDomain( context, params[1]);
                }
            } catch ( Exception e ) {
                result = e.getMessage();
            }
        }
        return result;
    }
}

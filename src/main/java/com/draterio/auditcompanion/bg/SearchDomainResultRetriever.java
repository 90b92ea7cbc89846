/*
 * Replaces the locally stored search-domain audits with those the cloud returns for a where
 * clause, fetched in pages of 200. getAuditsFromSearchDomain fetches page 0 and throws if its
 * first record is an error. Otherwise it deletes stored audits chosen by transfer state and
 * auditor, clears the search-domain flag on the rest, and commits. Each page's audits, their focus
 * areas and document info are then saved as current search-domain results, one transaction per
 * page, until a page shorter than 200 arrives. currentUser is a static field rewritten on every
 * call.
 */
package com.draterio.auditcompanion.bg;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.util.Log;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.IFSAccount;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.TransferState;
import com.draterio.auditcompanion.storage.Audit;
import com.draterio.auditcompanion.storage.AuditProxy;
import com.draterio.auditcompanion.storage.DocumentDBA;
import com.draterio.auditcompanion.storage.FocusArea;

final class SearchDomainResultRetriever {

    private final static String TAG = SearchDomainResultRetriever.class.getSimpleName();
    /**
     * Bound twice in the delete, once per transfer state.
     */
    private static final String whereTransferState = "transfer_state = ? ";
    /**
     * The IS NULL branch is needed because SQL's != is never true against NULL, so audits without
     * an auditor would otherwise be kept.
     */
    private static final String whereNotUser = "(auditor_id != ? OR auditor_id IS NULL)";
    static SharedPreferences sharedPref;
    private static String currentUser;

    /**
     * - Use to fetch all audits from Search Domain.
     * @param context - Application context
     * @param whereClause - where clause for cloud query parameters
     * @throws SQLException
     * @throws UnauthorizedException
     * @throws CloudException
     */
    static void getAuditsFromSearchDomain( final Context context, final String whereClause )
            throws SQLException, UnauthorizedException, CloudException {

        final int pageSize = 200;
        int page = 0;

        AuditProxy proxy = new AuditProxy( context );

        IFSAccount account = AccountHelper.getCurrentAccount( context );
        // Upper-cased, so auditor_id must be stored upper-case to match the current user.
        currentUser = account.getUserName().toUpperCase();

        Audit[] results = getFromCloudFromSearchDomain( proxy, pageSize, page, whereClause );
        // An error on the first page is thrown before the cleanup too, so it also leaves them.
        if ( results != null && results.length > 0 && results[ 0 ].hasError() ) {
            throw new SQLException( results[ 0 ].getError().getErrorText() );
        }

        Transaction tx = DbHelper.createTransaction( context );

        tx.begin();
        // AND binds tighter than OR, so this reads state = SENT_OK OR (state = NOT_SENT AND
        // auditor not the current user). The three arguments bind in that order. A NOT_SENT audit
        // whose auditor is the current user is kept.
        Audit.deleteAllWhere( tx, whereTransferState + " OR " + whereTransferState + " AND " + whereNotUser, new String[]{ Integer.toString( TransferState.SENT_OK.getDbValue() ), Integer.toString( TransferState.NOT_SENT.getDbValue() ),
                currentUser } );
        Audit.setAllSearchDomainResultToFalse( tx );
        tx.commit();

        // A transaction is opened for page 0 only when there is something to save, since the loop
        // creates one just for page > 0.
        if ( results != null && results.length > 0 && !results[ 0 ].hasError() ) {
            tx = DbHelper.createTransaction( context );
            tx.begin();
        }


        while ( results != null ) {
            if ( results.length > 0 ) {
                if ( results[ 0 ].hasError() ) {
                    throw new SQLException( results[ 0 ].getError().getErrorText() );
                }

                try {
                    if ( page > 0 ) {
                        tx = DbHelper.createTransaction( context );
                        tx.begin();
                    }

                    for ( Audit audit : results ) {
                        audit.setCurrent( true );
                        audit.setSearchDomainResult( true );
                        audit.save( tx );
                        // Focus areas and documents go into the same page transaction as their
                        // audit, so a failure rolls back the whole page.
                        for ( FocusArea fa : audit.focusAreas ) {
                            Log.d( TAG, "Saving focus area:" + fa.toString() );
                            fa.setCurrent( true );
                            fa.save( tx );
                            DocumentDBA.saveFocusAreaDocumentInfo( tx, fa.documents, fa.getAuditId(), fa.getReferenceStandard(),
                                    fa.getReferenceId() );
                        }
                        DocumentDBA.saveAuditDocumentInfo( tx, audit.documents, audit.getAuditId() );

                    }
                    tx.commit();
                } catch ( SQLException se ) {
                    if ( tx.isActive() )
                        tx.rollback();

                    throw se;
                }
            }
            // For 200 audits, page 1 is fetched, comes back empty and ends the loop. For 199, the
            // loop ends at once.
            if ( results.length == pageSize ) {
                page++;
                results = getFromCloudFromSearchDomain( proxy, pageSize, page, whereClause );
            } else {
                Log.d( TAG, "audits fetched" );
                results = null;
            }
        }
    }

    /**
     * Sets the page parameters on the shared proxy, replacing those of the previous call.
     */
    private static Audit[] getFromCloudFromSearchDomain( final AuditProxy proxy, final int pageSize, final int page,
            final String whereClause ) throws UnauthorizedException, CloudException {

        proxy.setURLParameter( "pageSize", Integer.toString( pageSize ) );
        proxy.setURLParameter( "page", Integer.toString( page ) );

        CloudRecord queryParams = new CloudRecord();
        queryParams.addParam( "RecordAction", "SearchDomain" );
        queryParams.addParam( "WhereClause", whereClause );

        return proxy.get( "AuditCompanion.Audit", queryParams );
    }
}

/*
 * Fetches the media items of one audit or focus area from the cloud in pages of 200 and replaces
 * the stored copies with them. getMediaItems asks for page 0 first. If the record has a media
 * library id and that page carries no error, it deletes the stored items of that library in a
 * transaction that page 0's saves then reuse. Each later page is saved in its own transaction. A
 * page shorter than 200 ends the loop. Offline and cloud exceptions are caught and leave the
 * stored items as they were, while an error record in the first slot of a page becomes an
 * SQLException.
 */
package com.draterio.auditcompanion.bg;

import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.storage.Audit;
import com.draterio.auditcompanion.storage.FocusArea;
import com.draterio.auditcompanion.storage.MediaItem;
import com.draterio.auditcompanion.storage.MediaItemProxy;

/**
 * Contains the logic to fetch all the media items(photos) for a audit object,
 */
final class MediaItemRetriever {

    private final static String TAG = MediaItemRetriever.class.getSimpleName();

    /**
     * rowId must parse as a long. lu picks the table, matched case-insensitively against
     * "AudAudit" or "AudAuditFocusArea", and any other value skips the delete. lu and primaryKey
     * also go into every cloud query.
     */
    static void getMediaItems( final Context context, final String rowId, final String lu, final String primaryKey ) throws SQLException,
    UnauthorizedException, CloudException {
        final int pageSize = 200;
        int page = 0;

        MediaItemProxy proxy = new MediaItemProxy( context );

        try {

            MediaItem[] results = getFromCloud( proxy, pageSize, page, lu, primaryKey );
            Transaction tx = DbHelper.createTransaction( context );

            if ( lu.equalsIgnoreCase( "AudAudit" ) ) {
                Audit selectedAudit = Audit.getByRowId( context, Long.valueOf( rowId ) );
                // Skipping the delete when the first record is an error keeps a failed fetch from
                // wiping local items. An empty first page still deletes, so a library emptied in
                // the cloud is emptied locally too.
                if ( selectedAudit.getMediaLibraryId() != null && ( results.length == 0 || !results[ 0 ].hasError() ) ) {
                    tx.begin();
                    MediaItem.deleteLibraryId( tx, selectedAudit.getMediaLibraryId() );
                }

            }
            else if ( lu.equalsIgnoreCase( "AudAuditFocusArea" ) ) {
                FocusArea selectedFocusArea = FocusArea.getByRowId( context, Long.valueOf( rowId ) );
                if ( selectedFocusArea.getMediaLibraryId() != null && ( results.length == 0 || !results[ 0 ].hasError() ) ) {
                    tx.begin();
                    MediaItem.deleteLibraryId( tx, selectedFocusArea.getMediaLibraryId() );
                }

            }

            // Commit here only when no first-page saves will follow. Otherwise an open
            // transaction is reused for page 0.
            if ( results == null || results.length == 0 || results[ 0 ].hasError() ) {
                tx.commit();
            }

            while ( results != null ) {
                if ( results.length > 0 ) {

                    // An error on a later page is thrown after earlier pages were committed, so
                    // those pages stay saved.
                    if ( results[ 0 ].hasError() ) {
                        throw new SQLException( results[ 0 ].getError().getErrorText() );
                    }

                    try {
                        // Page 0 reuses the transaction opened above for the delete, if any. Each
                        // later page, and page 0 without a delete, gets its own transaction.
                        if ( page > 0 || !tx.isActive() ) {
                            tx = DbHelper.createTransaction( context );
                            tx.begin();
                        }

                        for ( MediaItem mi : results ) {
                            mi.save( tx );
                        }

                        tx.commit();

                    } catch ( SQLException se ) {
                        // The rollback undoes only this page's saves, plus the library delete when
                        // this is page 0 reusing that transaction.
                        if ( tx.isActive() )
                            tx.rollback();
                        throw se;
                    }
                }

                // For 450 items, pages 0 and 1 hold 200 each and page 2 holds 50, which ends the
                // loop. For exactly 400 items, page 2 comes back empty, and 0 is not 200, so it
                // stops.
                if ( results.length == pageSize ) {
                    page++;
                    results = getFromCloud( proxy, pageSize, page, lu, primaryKey );
                }
                else {
                    results = null;
                }

            }

        } catch ( OfflineException oe ) {
            // offline: media items are left as they are
        } catch ( CloudException ce ) {
            // cloud not reachable: media items are left as they are
        }
    }

    /**
     * The page parameters are set again on the shared proxy on each call, which replaces the
     * previous page's values.
     */
    private static MediaItem[] getFromCloud( final MediaItemProxy proxy, final int pageSize, final int page, final String lu, final String primaryKey )
            throws UnauthorizedException,
            CloudException {

        proxy.setURLParameter( "pageSize", Integer.toString( pageSize ) );
        proxy.setURLParameter( "page", Integer.toString( page ) );

        CloudRecord queryParams = new CloudRecord();
        queryParams.addParam( "Lu", lu );
        queryParams.addParam( "PrimaryKey", primaryKey );

        return proxy.get( "AuditCompanion.MediaItem", queryParams );
    }
}

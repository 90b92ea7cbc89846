/*
 * Fetches the full image for one media item id from the cloud and stores it locally through
 * MediaItem.setImageString in a single transaction. An error in the first reply element is thrown
 * as SQLException, and cloud exceptions propagate unchanged. Only page 0 of up to 200 records is
 * requested.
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
import com.draterio.auditcompanion.storage.MediaItem;
import com.draterio.auditcompanion.storage.MediaItemProxy;

final class MediaItemFullRetriever {
  private static final String TAG = MediaItemFullRetriever.class.getSimpleName();

  static void getMediaItemFull(Context context, Long itemId) throws SQLException, UnauthorizedException, CloudException {
    int pageSize = 200;
    int page = 0;
    MediaItemProxy proxy = new MediaItemProxy(context);
    try {
      MediaItem[] results = getFromCloud(proxy, pageSize, page, itemId);
      Transaction tx = DbHelper.createTransaction(context);
      // The transaction is begun only for a non-empty reply without an error; the other cases
      // never write.
      if (results != null && results.length > 0 && !results[0].hasError()) {
        tx.begin();
      }

      // Runs at most once, because results is set to null at the end of the body.
      while (results != null) {
        if (results.length > 0) {
          if (results[0].hasError()) {
            throw new SQLException(results[0].getError().getErrorText());
          } else {
            try {
              for (MediaItem image : results) {
                // Every reply element is written under the requested itemId.
                MediaItem.setImageString(tx, image.getImageString(), itemId);
              }
              tx.commit();
            } catch (SQLException se) {
              if (tx.isActive()) {
                tx.rollback();
              }
              throw se;
            }
          }
        }
        // Stop looping
        results = null;
      }
    } catch (OfflineException e) {
      // Passed on, so the caller reports the failure instead of success; nothing was stored.
      throw e;
    } catch (CloudException e) {
      throw e;
    }
  }

  private static MediaItem[] getFromCloud(MediaItemProxy proxy, int pageSize, int page, Long itemId) throws UnauthorizedException, CloudException {
    proxy.setURLParameter("pageSize", Integer.toString(pageSize));
    proxy.setURLParameter("page", Integer.toString(page));
    CloudRecord queryParams = new CloudRecord();
    // The id is sent as a double value.
    queryParams.addParam("ItemId", itemId.doubleValue());
    return proxy.get("AuditCompanion.MediaItemFull", queryParams);
  }
}

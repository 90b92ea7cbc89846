/*
 * Fetches the first cloud configuration record and copies three flags into the local
 * Configuration: media handling, patch registration and whether the current user is an auditor.
 * Those flags are saved in one transaction. An empty reply or a reply whose first element has an
 * error leaves the local configuration unchanged, and proxy exceptions propagate to the caller.
 */
package com.draterio.auditcompanion.bg;

import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.cloud.CloudConfiguration;
import com.draterio.auditcompanion.cloud.CloudConfigurationProxy;
import com.draterio.auditcompanion.storage.Configuration;

final class CloudConfigurationRetriever {
  private static final String TAG = CloudConfigurationRetriever.class.getSimpleName();

  static void getCloudConfiguration(Context context) throws SQLException, UnauthorizedException, CloudException {
    CloudConfiguration[] results = getFromCloud(context);

    // A business error in the reply is silently ignored here.
    if (results != null && results.length > 0 && !results[0].hasError()) {
      Configuration localConfig = Configuration.get(context);
      CloudConfiguration configFromCloud = results[0];

      Transaction tx = DbHelper.createTransaction(context);
      try {
        // update configuration values from cloud
        localConfig.setCanHandleMedia(configFromCloud.canHandleMedia);
        localConfig.setPatchRegistered(configFromCloud.isPatchInstalled);
        localConfig.setCurrentUserAuditor(configFromCloud.isCurrentUserAuditor);
        tx.begin();
        localConfig.save(tx);
        tx.commit();
      } finally {
        // Still active means commit was not reached, so the save failed and is undone.
        if (tx.isActive()) {
          Log.e(TAG, "Database error when saving configuration");
          tx.rollback();
        }
      }
    }
  }

  private static CloudConfiguration[] getFromCloud(Context context) throws UnauthorizedException, CloudException {
    CloudConfigurationProxy proxy = new CloudConfigurationProxy(context);
    // Asks for page 0 with one record, since only results[0] is used.
    proxy.setURLParameter("pageSize", "1");
    proxy.setURLParameter("page", "0");
    return proxy.get("AuditCompanion.AuditCompanionConfiguration", new CloudRecord());
  }
}

package com.draterio.auditcompanion.bg;

import android.app.Activity;
import android.content.Context;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;
import com.draterio.apputils.db.DbHelper;
import com.draterio.auditcompanion.R;
import com.draterio.auditcompanion.storage.Configuration;

/**
 * Gets data that should be there in the local database: the cloud
 * configuration and the current user audits.
 * 
 */
public class BasicDataRetrieverAsync extends ConfigAwareAsyncTask<Boolean, String, String> {
  private Context context;

  public BasicDataRetrieverAsync(Activity activity, ConfigAwareActivity confAware) {
    super(confAware);
    this.context = activity.getApplicationContext();
  }

  /**
   * Returns null on success, otherwise a message for the user.
   */
  @Override
  protected String doInBackground(Boolean... params) {
    String result = null;

    // If the local database does not belong to the current account nothing is fetched and null is
    // returned.
    boolean isOk = DbHelper.isDbValidForAccount(context, AccountHelper.getCurrentAccount(context));

    // try to get cloud configuration, bail out if patch is not registered
    if (isOk) {
      try {
        publishProgress(context.getString(R.string.basic_data_retriever_configuration_progress));

        CloudConfigurationRetriever.getCloudConfiguration(context);

        // Audits are fetched only when the configuration was read and the patch is registered.
        if (!Configuration.get(context).isPatchRegistered()) {
          isOk = false;
          result = context.getString(R.string.login_activity_patch_not_registered);
        }
      } catch (Exception e) {
        result = e.getMessage();
        isOk = false;
      }
    }

    // get audits for current user
    if (isOk) {
      try {
        publishProgress(context.getString(R.string.basic_data_retriever_current_user_audit_progress));

        AuditRetriever.getAuditsForUser(context);
      } catch (Exception e) {
        // A failure here sets the message, but the configuration already saved is kept.
        result = e.getMessage();
      }
    }

    return result;
  }
}

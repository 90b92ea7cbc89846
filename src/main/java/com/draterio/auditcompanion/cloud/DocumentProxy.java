/*
 * Downloads documents of the "AuditCompanion.Document" resource and, once a download is queued,
 * writes the updated Document back to the local store in its own transaction.
 */
package com.draterio.auditcompanion.cloud;

import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import com.draterio.apputils.DownloadableResourceProxy;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.storage.DocumentDBA;

public class DocumentProxy extends DownloadableResourceProxy<Document> {
    private static final String RESOURCE_NAME = "AuditCompanion.Document";
    private static final String TAG = DocumentProxy.class.getSimpleName();

    public DocumentProxy(Context context) {
        super(context, new Document());
    }

    @Override
    protected String getResourceName() {
        return RESOURCE_NAME;
    }

    @Override
    protected void onDownloadQueued(Document document) {
        Transaction tx = DbHelper.createTransaction(getContext());
        
        try {
            tx.begin();
            DocumentDBA.upateDocument(tx, document);
            tx.commit();
        } catch (SQLException ex) {
            Log.e(TAG, "Error updating case document with download reference id", ex);
            if (tx.isActive()) {
                tx.rollback();
            }
        }
    }
}

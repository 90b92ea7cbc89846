package com.draterio.auditcompanion.bg;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.DownloadableCloudResource;
import com.draterio.apputils.IFSAccount;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.TransferState;
import com.draterio.auditcompanion.cloud.Document;
import com.draterio.auditcompanion.storage.Audit;
import com.draterio.auditcompanion.storage.AuditProxy;
import com.draterio.auditcompanion.storage.DocumentDBA;
import com.draterio.auditcompanion.storage.DocumentDS;
import com.draterio.auditcompanion.storage.FocusArea;

final class AuditRetriever {
    private static final String TAG = AuditRetriever.class.getSimpleName();
    
	private final static String whereTransferState = "transfer_state = ? ";
	private final static String whereFocusAreaCurrent = "is_current = ? ";
	private final static String whereCurrent = "current = ? ";
	private final static String whereUser = "auditor_id = ?";
	private final static String whereNotOtherUsersAudit = "audit_id NOT IN (SELECT audit_id FROM audit_tab WHERE auditor_id != ? OR auditor_id IS NULL)";
	
	/**
	 * Static and shared by every call. It is overwritten on each getAuditsForUser.
	 */
	private static String currentUser;

	/**
	 * This method fetches the audits for the current user from the cloud (any network error will throw an exception).
	 * It goes through all the fetched audits and related focus areas. It first deletes sent audits and focus areas
	 * and marks the remaining ones as old. After that is done, it inserts the audits and focus areas received from
	 * the cloud. Unsent audits of the current user, and unsent focus areas not of another user's audit,
	 * still marked as old will be deleted. Also
	 * orphaned (no references to audit or focus area) documents will be deleted.
	 * @param context
	 * @throws UnauthorizedException 
	 */
	static void getAuditsForUser(Context context) throws SQLException, UnauthorizedException, CloudException {
		// A page shorter than PAGE_SIZE ends paging. A full final page of 200 costs one more
		// fetch, which returns empty.
		final int PAGE_SIZE =  200;
		int page = 0;				
		Transaction tx;

		AuditProxy ap = new AuditProxy(context);
		IFSAccount currentAccount = AccountHelper.getCurrentAccount(context);
		// Upper-cased before it is used as both the cloud filter and the auditor_id match.
		currentUser = currentAccount.getUserName().toUpperCase();
		
		Audit[] audits = getFromCloud(ap, PAGE_SIZE, page, currentUser);  // Get first batch
		
		tx = DbHelper.createTransaction(context);

		// Transform current audits
		if (audits != null && audits.length > 0 && !audits[0].hasError()) {
			// This transaction is left open and is committed with page 0's inserts. The deletion,
			// the marking as old and the first inserts therefore succeed or fail together.
			tx.begin();
			int i = Audit.deleteAllWhere(tx,
					whereTransferState + " AND " + whereUser,  new String[] {
							Integer.toString(TransferState.SENT_OK.getDbValue()),
							currentUser});
			Audit.setAllCurrentToOld(tx);
			Log.d(TAG, "number of records deleted: " + i);			
			FocusArea.deleteAllWhere(tx, whereTransferState, new String[] {
					Integer.toString(TransferState.SENT_OK.getDbValue())});
			FocusArea.setAllCurrentToOld(tx);
		}
		
		while (audits != null) {
			if (audits.length > 0) { // handle the audits
				Log.d(TAG, "Number of audits in result: " + audits.length);
	
				// Only the first element is checked for an error. It is raised as SQLException,
				// and no transaction is open at that point on page 0.
				if (audits[0].hasError()) {
					throw new SQLException(audits[0].getError().getErrorText());
				}
	
				try {
					// begin a new transaction, unless this is the first page
					// (the first is already started)
					if (page > 0) {
						tx = DbHelper.createTransaction(context);
						tx.begin();
					}
					for (Audit audit : audits) {
						audit.setCurrent(true);
						audit.save(tx);
						
						FocusArea[] focusAreas = audit.focusAreas;
						for (FocusArea fa : focusAreas) {
							Log.d(TAG, "Saving focus area:" + fa.toString());
							fa.setCurrent(true);
							fa.save(tx);
														
							DocumentDBA.saveFocusAreaDocumentInfo(tx, fa.documents, fa.getAuditId(), 
									fa.getReferenceStandard(), fa.getReferenceId());
						}
						
						DocumentDBA.saveAuditDocumentInfo(tx, audit.documents, audit.getAuditId());
					}
					tx.commit();
				} catch (SQLException se) {
					Log.d(TAG, "Exception in getAudits: " + se.toString());
					// An SQLException rolls back only the current page and aborts the whole
					// retrieval.
					if (tx.isActive()) {
						tx.rollback();
					}
					throw se;
				} catch (Exception e) {
					// Any other exception also rolls back the current page and aborts the retrieval.
					Log.d(TAG, "Exception in getAudits: " + e.toString());
					if (tx.isActive()) {
						tx.rollback();
					}
					throw e;
				}
			}
	
			// get more audits if there are more
			if (audits.length == PAGE_SIZE) {
				Log.d(TAG, "Fetching next chunk of audits");
				page++;
				audits = getFromCloud(ap, PAGE_SIZE, page, currentUser);
			}
			else {
				Log.d(TAG, "audits fetched");
				audits = null;
			}
		}

		// Unsent rows of the current user still marked old were not in the cloud result and are
		// removed; audits of other users (stored search hits) and their focus areas stay. Audits
		// use the column "current", focus areas use "is_current".
		tx = DbHelper.createTransaction(context);
		tx.begin();
		// Delete old audits
		Audit.deleteAllWhere(tx, whereTransferState + " AND " + whereCurrent + " AND " + whereUser,
				new String[] { Integer.toString(TransferState.NOT_SENT.getDbValue()),
							   Integer.toString(0), currentUser });
		FocusArea.deleteAllWhere(tx, whereTransferState + " AND " + whereFocusAreaCurrent + " AND " + whereNotOtherUsersAudit, new String[] {
				Integer.toString(TransferState.NOT_SENT.getDbValue()), 
				Integer.toString(0), currentUser});
		tx.commit();
 	
		// Delete orphaned documents (no audit or focus area referencing them)
		tx = DbHelper.createTransaction(context);
		tx.begin();
		Cursor docCursor = DocumentDBA.getOrphanedAuditDocuments(tx);
		Document doc;
		
		Log.d(TAG, "Size of audit document cursor: " + docCursor.getCount());
		while (docCursor.moveToNext()) {
			doc = DocumentDS.getObject(docCursor);
			Log.d(TAG, "deleting document: " + doc.getFileName());
			DocumentDBA.deleteDocument(tx, doc);			
		}
		docCursor.close();
		
		docCursor = DocumentDBA.getOrphanedFocusAreaDocuments(tx);
		Log.d(TAG, "Size of focus area document cursor: " + docCursor.getCount());
		while (docCursor.moveToNext()) {
			doc = DocumentDS.getObject(docCursor);
			Log.d(TAG, "deleting document: " + doc.getFileName());
			DocumentDBA.deleteDocument(tx, doc);			
		}
		docCursor.close();
		
		tx.commit();
		
		// Delete any files in storage without database references
		DownloadableCloudResource.purgeOldFilesInStorage(context);
		
		// After audits have been fetched, broadcast an intent so that activities can
		// update their displays
		Intent i = new Intent();
		i.setAction("com.draterio.auditcompanion.AUDIT_UPDATED_ALARM_INTENT");
		context.sendBroadcast(i);
	}
	

	/**
	 * Retrieves a batch of audits for the specified user from the cloud.
	 * @param ap
	 * @param pageSize
	 * @param page
	 * @param currentUser
	 * @return
	 * @throws UnauthorizedException
	 * @throws CloudException
	 */
	private static Audit[] getFromCloud(AuditProxy ap, int pageSize, int page, String currentUser) 
			throws UnauthorizedException, CloudException {
		// The proxy keeps these parameters between calls. Each call overwrites page.
		ap.setURLParameter("pageSize", Integer.toString(pageSize));
		ap.setURLParameter("page", Integer.toString(page));
		
		CloudRecord cr = new CloudRecord();
		// An empty user name sends no CurrentUser filter.
		if (!currentUser.equals("")) {
			cr.addParam("CurrentUser", currentUser);
		}
		
		Log.d(TAG, "Fetching current users audits, page " + page + ", page size " + pageSize);
		return ap.get("AuditCompanion.Audit", cr);		
	}
}

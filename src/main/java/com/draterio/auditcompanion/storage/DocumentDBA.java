package com.draterio.auditcompanion.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.IFSAuditCompanionApplication;
import com.draterio.auditcompanion.cloud.Document;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Data access for document_tab. Rows with a null reference standard and reference id belong to an
 * audit. Rows with both set belong to one focus area.
 */
public class DocumentDBA implements IDbObject {
	public static final String DB_TABLE = "document_tab";
	private static final String TAG = DocumentDBA.class.getSimpleName();
	
	public static final String WHERE_AUDIT_ID = DocumentDS.AUDIT_ID + " = ?";
	
	public static final String WHERE_FOCUS_AREA_PK = DocumentDS.AUDIT_ID + " = ? AND "
												   + DocumentDS.REFERENCE_STANDARD + " = ? AND "
												   + DocumentDS.REFERENCE_ID + " = ?";
	
	public static final String WHERE_AUDIT_ID_HAS_VALUE_AND_REF_IS_NULL = DocumentDS.AUDIT_ID + " = ?"
	 																	+ " AND " + DocumentDS.REFERENCE_STANDARD + " IS NULL"
																		+ " AND " + DocumentDS.REFERENCE_ID + " IS NULL";
	
	/**
	 * Audit-level documents whose audit id no longer appears in audit_tab.
	 */
	public static final String WHERE_ORPHANED_AUDIT_DOCUMENTS = DocumentDS.AUDIT_ID + " NOT IN (SELECT " 
															  + DocumentDS.AUDIT_ID + " FROM audit_tab)" 
	                                                          + " AND " + DocumentDS.REFERENCE_STANDARD + " IS NULL"
	                                                          + " AND " + DocumentDS.REFERENCE_ID + " IS NULL";
	
	/**
	 * A focus-area document counts here when it is not among the documents that match some focus
	 * area on all three key columns.
	 */
	public static final String WHERE_ORPHANED_FOCUS_AREA_DOCUMENTS = "_id NOT IN (SELECT d._id FROM focus_area_tab AS fa, "
	                                                               + DB_TABLE + " AS d "
	                                                               + " WHERE "
	                                                               + "  fa." + DocumentDS.AUDIT_ID + " =  d." + DocumentDS.AUDIT_ID
	                                                               + " AND "
	                                                               + " fa." + DocumentDS.REFERENCE_STANDARD + " =  d." + DocumentDS.REFERENCE_STANDARD
	                                                               + " AND "
	                                                               + " fa." + DocumentDS.REFERENCE_ID + " =  d." + DocumentDS.REFERENCE_ID + ")"
                                		                                 + " AND " + DocumentDS.REFERENCE_STANDARD + " IS NOT NULL"
                                		                                 + " AND " + DocumentDS.REFERENCE_ID + " IS NOT NULL";
 
	public static final String WHERE_DOWNLOAD_ID = "download_id = ?";
	
	/**
	 * SQLite applies type affinity and does not enforce varchar lengths, so values longer than one
	 * character are stored whole.
	 */
	private static final String CREATE_TABLE = "create table "
			+ DB_TABLE
			+ "(\n _id integer primary key autoincrement,\n "
			+ DocumentDS.AUDIT_ID + " varchar(1),\n "
			+ DocumentDS.REFERENCE_STANDARD + " varchar(1),\n "
			+ DocumentDS.REFERENCE_ID + " varchar(1),\n "
			+ DocumentDS.DOC_CLASS + " varchar(1),\n "
			+ DocumentDS.DOC_NO + " varchar(1),\n "
			+ DocumentDS.DOC_SHEET + " varchar(1),\n "
			+ DocumentDS.DOC_REV + " varchar(1),\n "
			+ DocumentDS.FILE_NO + " varchar(1),\n "
			+ DocumentDS.FILE_EXTENSION + " varchar(1),\n "
			+ DocumentDS.DOC_TITLE + " varchar(1),\n "
			+ DocumentDS.DOWNLOADABLE + " boolean,\n"
			+ DocumentDS.DOWNLOAD_ID + " varchar(1))";

	public static final String[] DB_COLUMNS = new String[] {
			"_id",
			DocumentDS.AUDIT_ID,
			DocumentDS.REFERENCE_STANDARD,
			DocumentDS.REFERENCE_ID,
			DocumentDS.DOC_CLASS,
			DocumentDS.DOC_NO,
			DocumentDS.DOC_SHEET,
			DocumentDS.DOC_REV,
			DocumentDS.FILE_NO,
			DocumentDS.FILE_EXTENSION,
			DocumentDS.DOC_TITLE,
			DocumentDS.DOWNLOADABLE,
			DocumentDS.DOWNLOAD_ID
		};
	
	public void doCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	/**
	 * The table is the same in every schema version, so upgrades leave it untouched.
	 */
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
	}
	
	

	/**
	 * Indicates the number of documents that exist in the database for the
	 * given audit.
	 * 
	 * @param context
	 * @param auditId
	 * @return
	 * @throws SQLException
	 */
	public static int getAuditDocumentCount(Context context, String auditId) throws SQLException {
		String[] whereParams = new String[] {auditId};
		int count = 0;
		Cursor c = null;
		try {
			// Counts only audit-level rows; focus-area documents of the same audit are excluded.
			// Returns 0 when nothing matches.
			c = DbHelper.query(context, DB_TABLE, 
					new String[] {"count(*)"}, 
					WHERE_AUDIT_ID_HAS_VALUE_AND_REF_IS_NULL, whereParams, null);
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return count;
	}
	
	/**
	 * Indicates the number of documents that exist in the database for the
	 * given focus area.
	 * 
	 * @param context
	 * @param auditId
	 * @return
	 * @throws SQLException
	 */
	public static int getFocusAreaDocumentCount(Context context, String auditId, String refStandard, String refId) throws SQLException {
		String[] whereParams = new String[] {auditId, refStandard, refId};
		int count = 0;
		Cursor c = null;
		try {
			c = DbHelper.query(context, DB_TABLE, 
					new String[] {"count(*)"}, 
					WHERE_FOCUS_AREA_PK, whereParams, null);
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return count;
	}
	
	/**
	 * Returns with a Cursor containing all audit documents for the given 
	 * Audit. Includes all columns from the database table.
	 * 
	 * The caller is completely responsible for closing the Cursor when its
	 * used are done with it.
	 * 
	 * @param ctxt
	 * @param auditId
	 * @return
	 */
	public static Cursor getAuditDocumentsAsCursor(Context ctxt, String auditId) {
		final String[] whereParams = new String[] {auditId};
		final Cursor c = DbHelper.query(ctxt, DB_TABLE, DB_COLUMNS, WHERE_AUDIT_ID_HAS_VALUE_AND_REF_IS_NULL, whereParams);
		return c;
	}
	
	/**
	 * Returns with a Cursor containing all focus area documents for the given 
	 * Focus Area. Includes all columns from the database table.
	 * 
	 * The caller is completely responsible for closing the Cursor when its
	 * used are done with it.
	 * 
	 * @param ctxt
	 * @param auditId
	 * @param refStandard
	 * @param refId
	 * @return
	 */
	public static Cursor getFocusAreaDocumentsAsCursor(Context ctxt, String auditId, 
			String refStandard, String refId) {
		final String[] whereParams = new String[] {auditId, refStandard, refId};
		final Cursor c = DbHelper.query(ctxt, DB_TABLE, DB_COLUMNS, WHERE_FOCUS_AREA_PK, whereParams);
		return c;
	}

	/**
	 * Gets a Cursor over all orphaned audit documents.
	 * 
	 * The caller is responsible for closing the Cursor after use.
	 * 
	 * @param tx
	 * @return
	 */
	public static Cursor getOrphanedAuditDocuments(Transaction tx) {
		// The argument array is empty because this where clause has no placeholders.
		return tx.query(DB_TABLE, DB_COLUMNS, WHERE_ORPHANED_AUDIT_DOCUMENTS,
				new String[] {});
	}
	
	/**
	 * Gets a Cursor over all orphaned focus area documents.
	 * 
	 * The caller is responsible for closing the Cursor after use.
	 * 
	 * @param tx
	 * @return
	 */
	public static Cursor getOrphanedFocusAreaDocuments(Transaction tx) {
		Log.d(TAG, "getOrphanedFocusAreaDocuments()");
		return tx.query(DB_TABLE, DB_COLUMNS, WHERE_ORPHANED_FOCUS_AREA_DOCUMENTS,
				new String[] {});
	}

	/**
	 * Loads a document based on the download Id.
	 * 
	 * @param ctxt
	 * @param downloadId
	 * @return
	 */
	public static Document getDocumentByDownloadId(Context ctxt,
			long downloadId) {
		// Returns null when no row matches. If several rows share a download id, only the first is
		// used.
		final Cursor c = DbHelper.query(ctxt, DB_TABLE, DB_COLUMNS, WHERE_DOWNLOAD_ID, new String[] { Long.toString(downloadId) });
		Document document = null;
		if (c != null) {
			if (c.moveToFirst()) {
				document = DocumentDS.getObject(c);
			}
			c.close();
		}
		return document;
	}
	
	/**
	 * Writes every document column. Audit id and reference columns are not in the values, so they
	 * keep their stored values.
	 */
	public static void upateDocument(Transaction tx, Document document) {
		final ContentValues values = new ContentValues();
		DocumentDS.fieldsToAllColumns(values, document);
		tx.update(DB_TABLE, values, "_id = ?", new String[] {
				Long.toString(document.getRowId())
		});
	}
	
	public static void deleteDocument(Transaction tx, Document document) {
		// The row is deleted whether or not the local file could be removed.
		File file = document.getStorageLocation(IFSAuditCompanionApplication.getContext());
		if (file.exists()) {
			file.delete();
		}
		tx.delete(DocumentDBA.DB_TABLE, "_id = ?", new String[] { Long.toString(document.getRowId()) });
	}
	
	/**
	 * Brings the stored audit-level rows in line with the given list, matching on file name.
	 * Changed rows are updated, new ones inserted, and unmatched rows deleted with their files. A
	 * null or empty list deletes them all. Returns true only for inserts or updates; deletions
	 * alone leave it false.
	 */
	public static boolean saveAuditDocumentInfo(Transaction tx, List<Document> documents, String auditId) {
		boolean documentsModified = false;
		final Cursor c = tx.query(DocumentDBA.DB_TABLE, DocumentDBA.DB_COLUMNS, 
				DocumentDBA.WHERE_AUDIT_ID_HAS_VALUE_AND_REF_IS_NULL, new String[] { auditId });
		
		HashMap<String, Document> map = new HashMap<String, Document>();
		while(c.moveToNext()) {
			final Document document = DocumentDS.getObject(c);
			// If stored rows share a file name, the later one replaces the earlier in the map. The
			// earlier row is then neither updated nor deleted.
			map.put(document.getFileName(), document);
		}
		c.close();
		
		if (documents != null && documents.size() > 0) {
			for (Document document : documents) {
				final Document oldDocument = map.get(document.getFileName());
				if (oldDocument != null) {
					// document already exists, check if anything has changed
					boolean changed = false;
					// The stored title must be non-null here, since equals is called on it.
					if (!oldDocument.getDocTitle().equals(document.getDocTitle())) {
						oldDocument.setDocTitle(document.getDocTitle());
						changed = true;
					}
					if (oldDocument.isDownloadable() != document.isDownloadable()) {
						oldDocument.setDownloadable(document.isDownloadable());
						changed = true;
					}
					if (changed) {
						documentsModified = true;
						upateDocument(tx, oldDocument);
					}
					// Removing the match leaves only rows missing from the new list for the delete
					// loop below. A repeated file name in the incoming list then finds no match
					// and is inserted again.
					map.remove(document.getFileName());
				} else {
					documentsModified = true;
					ContentValues documentValues = new ContentValues();
					// Only the audit id is set, so the reference columns stay null, which marks
					// the row as audit-level.
					documentValues.put(DocumentDS.AUDIT_ID, auditId);
					tx.insert(DocumentDBA.DB_TABLE, DocumentDS.fieldsToAllColumns(documentValues, document));
				}
			}
		}
		
		// delete all old documents
		for (Document deleteDocument : map.values()) {
			deleteDocument(tx, deleteDocument);
		}
		
		return documentsModified;
	}
	
	/**
	 * Same rules as saveAuditDocumentInfo, scoped to one focus area. New rows carry all three key
	 * columns.
	 */
	public static boolean saveFocusAreaDocumentInfo(Transaction tx, List<Document> documents, 
			String auditId, String referenceStandard, String referenceId) {
		boolean documentsModified = false;
		final Cursor c = tx.query(DocumentDBA.DB_TABLE, DocumentDBA.DB_COLUMNS, 
				DocumentDBA.WHERE_FOCUS_AREA_PK, new String[] { auditId, referenceStandard, referenceId });
		
		HashMap<String, Document> map = new HashMap<String, Document>();
		while(c.moveToNext()) {
			final Document document = DocumentDS.getObject(c);
			map.put(document.getFileName(), document);
		}
		c.close();
		
		if (documents != null && documents.size() > 0) {
			for (Document document : documents) {
				final Document oldDocument = map.get(document.getFileName());
				if (oldDocument != null) {
					// document already exists, check if anything has changed
					boolean changed = false;
					if (!oldDocument.getDocTitle().equals(document.getDocTitle())) {
						oldDocument.setDocTitle(document.getDocTitle());
						changed = true;
					}
					if (oldDocument.isDownloadable() != document.isDownloadable()) {
						oldDocument.setDownloadable(document.isDownloadable());
						changed = true;
					}
					if (changed) {
						documentsModified = true;
						upateDocument(tx, oldDocument);
					}
					map.remove(document.getFileName());
				} else {
					documentsModified = true;
					ContentValues documentValues = new ContentValues();
					documentValues.put(DocumentDS.AUDIT_ID, auditId);
					documentValues.put(DocumentDS.REFERENCE_STANDARD, referenceStandard);
					documentValues.put(DocumentDS.REFERENCE_ID, referenceId);
					tx.insert(DocumentDBA.DB_TABLE, DocumentDS.fieldsToAllColumns(documentValues, document));
				}
			}
		}
		
		// delete all old documents
		for (Document deleteDocument : map.values()) {
			deleteDocument(tx, deleteDocument);
		}
		
		return documentsModified;
	}
	
	/**
	 * Always inserts a new row, without checking for an existing one. The key columns come from
	 * the document itself.
	 */
	public static void saveDocumentForTryMe(Transaction tx, final Document doc) {
		ContentValues documentValues = new ContentValues();
		documentValues.put(DocumentDS.AUDIT_ID, doc.getAuditId());
		documentValues.put(DocumentDS.REFERENCE_STANDARD, doc.getReferenceStandard());
		documentValues.put(DocumentDS.REFERENCE_ID, doc.getReferenceId());
		tx.insert(DocumentDBA.DB_TABLE, DocumentDS.fieldsToAllColumns(documentValues, doc));		
	}
	
	public static int deleteAll(Transaction tx) {
		// A null where clause deletes every row.
		return tx.delete(DocumentDBA.DB_TABLE, null, null);
	}
}

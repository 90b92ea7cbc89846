/*
 * Names the document table's columns and converts between a cursor row and a Document. getObject
 * reads a row into a new Document, and fieldsToAllColumns copies a Document's descriptive fields
 * into ContentValues for insert or update.
 */
package com.draterio.auditcompanion.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.draterio.auditcompanion.ValueHandler;
import com.draterio.auditcompanion.cloud.Document;

public class DocumentDS {
	public static final String AUDIT_ID = "audit_id";
	public static final String REFERENCE_STANDARD = "reference_standard";
	public static final String REFERENCE_ID = "reference_id";
	public static final String DOC_CLASS = "doc_class";
	public static final String DOC_NO = "doc_no";
	public static final String DOC_SHEET = "doc_sheet";
	public static final String DOC_REV = "doc_rev";
	public static final String FILE_NO = "file_no";
	public static final String FILE_EXTENSION = "file_extension";
	public static final String DOC_TITLE = "doc_title";
	public static final String DOWNLOADABLE = "downloadable";
	public static final String DOWNLOAD_ID = "download_id";
	
	/**
	 * Builds a new Document from the cursor's current row, reading each column by name, so the
	 * cursor must include every column listed here. The audit id and the two reference columns are
	 * not copied into the Document, even when the cursor holds them.
	 */
	public static Document getObject(Cursor c) {
		final Document tmp = new Document();
		tmp.setRowId(ValueHandler.getCursorLong(c, "_id"));
		tmp.setDocClass(ValueHandler.getCursorString(c, DOC_CLASS));
		tmp.setDocNo(ValueHandler.getCursorString(c, DOC_NO));
		tmp.setDocSheet(ValueHandler.getCursorString(c, DOC_SHEET));
		tmp.setDocRev(ValueHandler.getCursorString(c, DOC_REV));
		tmp.setFileNo(ValueHandler.getCursorInt(c, FILE_NO));
		tmp.setFileExtension(ValueHandler.getCursorString(c, FILE_EXTENSION));
		tmp.setDocTitle(ValueHandler.getCursorString(c, DOC_TITLE));
		tmp.setDownloadable(ValueHandler.getCursorBoolean(c, DOWNLOADABLE));
		tmp.setDownloadId(ValueHandler.getCursorLong(c, DOWNLOAD_ID));
		return tmp;
	}
	
	/**
	 * Writes into the caller's values and returns that same object. This lets callers first add
	 * the audit id and reference columns and then pass the result straight to insert. The _id and
	 * the three key columns are never set here, so an update built from these values leaves them
	 * unchanged.
	 */
	public static ContentValues fieldsToAllColumns(ContentValues values, Document document) {
		values.put(DOC_CLASS, document.getDocClass());
		values.put(DOC_NO, document.getDocNo());
		values.put(DOC_SHEET, document.getDocSheet());
		values.put(DOC_REV, document.getDocRev());
		values.put(FILE_NO, document.getFileNo());
		values.put(FILE_EXTENSION, document.getFileExtension());
		values.put(DOC_TITLE, document.getDocTitle());
		values.put(DOWNLOADABLE, document.isDownloadable());
		values.put(DOWNLOAD_ID, document.getDownloadId());
		return values;
	}
}

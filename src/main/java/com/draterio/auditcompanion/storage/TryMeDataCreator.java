/*
 * Replaces stored audits, focus areas and documents with demo data from three JSON asset files,
 * then copies a sample PDF into the app's storage folder. Parsing finishes before any database
 * work, so a parse or read failure returns false with the database unchanged. All deletes and
 * saves run in one transaction, and the method returns true only when that transaction commits.
 * The PDF copy runs whatever the database outcome, and its failure is logged and shown but does
 * not change the return value. Errors are shown as long toasts, so the caller needs a thread that
 * can show a Toast.
 */
package com.draterio.auditcompanion.storage;

import android.content.Context;
import android.database.SQLException;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.draterio.apputils.DownloadableCloudResource;
import com.draterio.apputils.GsonParser;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.R;
import com.draterio.auditcompanion.cloud.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class TryMeDataCreator {
	private static final String TAG = TryMeDataCreator.class.getSimpleName();
	
	private TryMeDataCreator() { }
	
	public static boolean createTryMeData(Context context) {
		Audit[] audits;
		FocusArea[] focusAreas;
		Document[] documents;
		Gson gson = GsonParser.createGsonParser();
		
		try (InputStreamReader auditReader = new InputStreamReader(context.getAssets().open("tryme/audit.txt"));
				InputStreamReader focusAreaReader = new InputStreamReader(context.getAssets().open("tryme/focusarea.txt"));
				InputStreamReader documentReader = new InputStreamReader(context.getAssets().open("tryme/document.txt"))) {
			// All three files are parsed before the transaction starts, so a parse error leaves
			// the database untouched. The readers are closed either way.
			audits = gson.fromJson(auditReader, Audit[].class);
			focusAreas = gson.fromJson(focusAreaReader, FocusArea[].class);
			documents = gson.fromJson(documentReader, Document[].class);
		} catch (JsonSyntaxException e) {
			Toast.makeText(context, R.string.tryme_creator_syntax_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		} catch (JsonIOException e) {
			Toast.makeText(context, R.string.tryme_creator_json_io_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Toast.makeText(context, R.string.tryme_creator_general_io_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		}
		
		// Stays false unless commit is reached.
		boolean success = false;
		Transaction tx = DbHelper.createTransaction(context);
		try {
			tx.begin();
			
			// First delete all old Try Me data
			Audit.deleteAll(tx);
			FocusArea.deleteAll(tx);
			DocumentDBA.deleteAll(tx);
			
			// Saving all three kinds in the same transaction makes the new data visible together
			// on commit, or not at all after a rollback.
			for (Audit a : audits) {
				a.save(tx);
			}
			
			for (FocusArea fa : focusAreas) {
				fa.save(tx);
			}
			
			for (Document doc : documents) {
				// Documents are saved through DocumentDBA instead of a method on Document.
				DocumentDBA.saveDocumentForTryMe(tx, doc);
			}
			
			tx.commit();
			success = true;
		} catch (SQLException e) {
			success = false;
			// The rollback and its toast happen only while the transaction is still active.
			if (tx.isActive()) {
				tx.rollback();
				Toast.makeText(context, R.string.tryme_creator_db_error, Toast.LENGTH_LONG).show();
			}
		}
		
		// Runs even when the transaction failed, so the PDF can be present without the matching
		// database rows.
		try (InputStream is = context.getAssets().open("tryme/TRYME-9000-1-3-1.pdf")) {
			File outputFile = new File(DownloadableCloudResource.getStorageFolder(context), "TRYME-9000-1-3-1.pdf");
			// Any existing file with this name is overwritten. Copying uses 1024-byte chunks. Both
			// streams are closed even when the copy fails.
			try (FileOutputStream fos = new FileOutputStream(outputFile)) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Error saving document for Try Me", e);
			// A failed copy shows the same database error message as a failed transaction.
			Toast.makeText(context, R.string.tryme_creator_db_error, Toast.LENGTH_LONG).show();
		}
		
		return success;
	}
}

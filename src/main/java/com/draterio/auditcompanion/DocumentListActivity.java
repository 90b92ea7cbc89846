/*
 * Lists the documents of one audit from the local database. It shows either the documents of one
 * focus area, when both a reference standard and a reference id are passed, or those of the whole
 * audit. An inner CursorAdapter turns each row into a title and, for downloadable documents, an
 * icon that shows the download state. Tapping the icon downloads or opens the document through a
 * shared DocumentProxy. When the extras or the audit id are missing, no adapter is set and the
 * list stays empty.
 */
package com.draterio.auditcompanion;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draterio.apputils.DownloadableResourceProxy;
import com.draterio.apputils.IFSListActivity;
import com.draterio.auditcompanion.cloud.Document;
import com.draterio.auditcompanion.cloud.DocumentProxy;
import com.draterio.auditcompanion.storage.DocumentDBA;
import com.draterio.auditcompanion.storage.DocumentDS;

public class DocumentListActivity extends IFSListActivity implements View.OnClickListener {

	private static final String TAG = DocumentListActivity.class.getSimpleName();
	
	public static final String QUERY_STRING_DOCUMENT = "AuditCompanion.Document";
	
	private DocumentAdapter documentAdapter = null; 
	private String auditId;
	private String referenceStandard;
	private String referenceId;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		IFSAuditCompanionApplication application = (IFSAuditCompanionApplication) getApplication();		
		
		setContentView(R.layout.document_list_activity);
		
		//Populate the list from the database
		if (extras != null) {
			auditId = extras.getString("auditId");
			referenceStandard = extras.getString("referenceStandard");
			referenceId = extras.getString("referenceId");
			
			if (auditId != null) {
				Cursor documentCursor = null;
				// Both reference values are needed. If either one is null, the whole audit's
				// documents are shown instead.
				if ((referenceStandard != null) && (referenceId != null)) 
					documentCursor = DocumentDBA.getFocusAreaDocumentsAsCursor(this, auditId, referenceStandard, referenceId);
				else
					documentCursor = DocumentDBA.getAuditDocumentsAsCursor(this, auditId);
				
				documentAdapter = new DocumentAdapter(this, documentCursor);
				getListView().setAdapter(documentAdapter);
				Log.d(TAG, "Document list of audit id " + auditId + " populated");
			}
		}		
	}

	@Override
	public void onClick(View v) {
	}
	
	private class DocumentAdapter extends CursorAdapter {
		final String TAG = DocumentAdapter.class.getSimpleName();
		/**
		 * One proxy serves every row of the list, so all download state lookups and actions go
		 * through the same instance.
		 */
		final DocumentProxy proxy = new DocumentProxy(DocumentListActivity.this);

		
		public DocumentAdapter(Context context, Cursor c) {
			super(context, c);			
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// attachToRoot is false because the list view adds the row itself. The parent only
			// supplies layout parameters.
			View layout = inflater.inflate(R.layout.list_document_item, parent, false);					
			return layout;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Caches the child view lookups on the row. A recycled row reuses them, and only a
			// newly inflated row gets its tag built.
			ViewTag tag = (ViewTag) view.getTag();
			if (tag == null) {
				tag = new ViewTag();
				tag.title = (TextView) view.findViewById(R.id.document_doc_title);
				tag.icon = (ImageView) view.findViewById(R.id.document);
				view.setTag(tag);
			}
			
			// Bind data to the views
			final Document document = DocumentDS.getObject(cursor);
			tag.title.setText(document.getDocTitle());

			if (document.isDownloadable()) {				
				tag.icon.setVisibility(View.VISIBLE);
				// The listener reads the document back from the icon's tag instead of capturing
				// the local variable.
				tag.icon.setTag(document);
				
				// State is read once per bind. The click listener uses this captured value, so a
				// tap acts on the state as of the row's last bind, not the current one.
				final DownloadableResourceProxy.DownloadState state = proxy.getDownloadState(document);
				switch(state) {					
				// A failed download looks the same as one never started, and tapping it starts the
				// download again.
				case FAILED  : /* FALL-THROUGH */
				case NOT_DOWNLOADED: {
					tag.icon.setImageResource(R.drawable.button_document_fdl);
					break;
				}
				case DOWNLOADING: {
					tag.icon.setImageResource(R.drawable.button_document_waitanim);
					// The cast requires the wait resource to be an animation drawable. It is
					// started explicitly because setting it on the view does not start it.
					AnimationDrawable waitAnimation = (AnimationDrawable) tag.icon.getDrawable();
					waitAnimation.start();
					break;
				}
				case DOWNLOADED:
					tag.icon.setImageResource(R.drawable.button_document);
					break;
				}

				tag.icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Document document = (Document) v.getTag();

						switch(state) {
						case FAILED :
						case NOT_DOWNLOADED:
							proxy.download(document);
							break;
						case DOWNLOADED:
							proxy.open(document);
							break;
						// A tap while downloading does nothing.
						default:
							break;
						}
					}
				});

			}				
		}

		/**
		 * Holder for the row's two views, stored as the row's tag.
		 */
		class ViewTag {
			TextView title;
			ImageView icon;
		}

	}
	
}

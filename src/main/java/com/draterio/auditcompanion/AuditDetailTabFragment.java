package com.draterio.auditcompanion;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.Utils;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.bg.MediaItemFullRetrieverAsync;
import com.draterio.auditcompanion.bg.MediaItemRetrieverAsync;
import com.draterio.auditcompanion.storage.Audit;
import com.draterio.auditcompanion.storage.DocumentDBA;
import com.draterio.auditcompanion.storage.LocalMediaReference;
import com.draterio.auditcompanion.storage.MediaItem;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AuditDetailTabFragment extends Fragment implements View.OnClickListener, ConfigAwareActivity {

	private static final String TAG = AuditDetailTabFragment.class.getSimpleName();

	// activity request codes
	private static final int REQUEST_CODE_ADD_PHOTO = 6;

	// labels
	private TextView lblDetailHeader;
	private TextView lblState;
	private TextView lblDateCreated;
	private TextView lblDateAuditExpected;
	private TextView lblAuditAuthorityId;	
	private TextView lblAuditAuthorityDesc;
	private TextView lblAuthorityTypeId;
	private TextView lblAuthorityTypeDesc;
	private TextView lblCreatedBy;
	private TextView lblAuditorName;
	private TextView lblAuditTypeId;
	private TextView lblAuditTypeDesc;
	private TextView lblFocusType;
	private TextView lblSite;
	private TextView lblDescription;
	private TextView lblAuditGroupId;
	private TextView lblAuditGroupDesc;
	private TextView lblExternalAuditorName;
	private TextView lblBusinessAreaId;
	private TextView lblBusinessAreaDesc;
	private TextView lblDateAuditScheduled;
	private TextView lblDateAuditCompleted;
	private TextView lblDateCaAgreed;
	private TextView lblDateCaCompleted;
	private TextView lblDateAuditClosed;
	private TextView lblDateRecommendedReview;
	private TextView lblAuditLocation;
	private TextView lblDefaultInternalOwnerName;
	private TextView lblDefaultInternalOrg;
	private TextView lblProjectId;
	private TextView lblProjectIdDesc;
	private TextView lblActivitySeq;
	private TextView lblActivitySeqDesc;
	private TextView lblSupplierId;
	private TextView lblSupplierName;
	private TextView lblSupplierPhone;
	private TextView lblSupplierEmail;
	private TextView lblCustomerId;
	private TextView lblCustomerName;
	private TextView lblCustomerPhone;
	private TextView lblCustomerEmail;


	private ImageButton btnWaitingForSync;
	private ImageButton btnError;

	private ViewGroup errorLayout;
	private TextView errorText;

	private ImageButton btnShowDocuments;

	private ViewGroup progressLayout;

	private long rowId;
	private String auditId;
	private String uuid;
	private String dateCreated;
	private String dateAuditExpected;
	private String dateAuditScheduled;
	private String dateAuditCompleted;
	private String dateCaAgreed;
	private String dateCaCompleted;
	private String dateAuditClosed;
	private String dateRecommendedReview;
	private String authorityId;
	private String authorityIdDesc;
	private String company;
	private String createdByName;
	private String auditorName;
	private String auditTypeId;
	private String auditTypeDesc;
	private String focusType;
	private String site;
	private String description;
	private String auditGroupId;
	private String auditGroupDesc;
	private String externalAuditorName;
	private String businessAreaId;
	private String businessAreaDesc;
	private String auditLocation;
	private String defaultInternalOwnerName;
	private String defaultInternalOrg;
	private String projectId;
	private String projectDesc;
	private int activitySeq;
	private String activitySeqDesc;
	private String supplierId;
	private String supplierName;
	private String supplierPhone;
	private String supplierEmail;
	private String customerId;
	private String customerName;
	private String customerPhone;
	private String customerEmail;
	private TransferState transferState;
	private String transferMessage;
	private boolean mediaConnected;
	private String mediaLibraryId;
	private String state;

	private DateFormat dateFormat;

	private IFSAuditCompanionApplication app;

	private String authorityTypeId;
	private String authorityTypeDesc;

	private Audit audit;

	private LocalMediaReference localMediaReference;

	// for photo gallery
	private ViewGroup galleryView;
	private Gallery imageGallery;
	public static final int MEDIA_TYPE_IMAGE = 1;
	private ImageAdapter imgAdapt;
	private ImageAdapter.GalleryObject galleryItem;
	ImageAdapter.GalleryObject item;
	private Uri fileUri;
	private ImageButton btnAddPhoto;

	private BroadcastReceiver bcrUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a rowId extra reads as 0, so it only refreshes when the shown
			// rowId is also 0.
			if (intent.getAction().equals("com.draterio.auditcompanion.AUDIT_UPDATED_ALARM_INTENT") && intent.getLongExtra("rowId", 0) == rowId) {
				refresh(rowId);
				hideEmptyViews((ViewGroup)getActivity().findViewById(R.id.audit_detail_bottom_layout));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.audit_detail_activity, container, false);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		app = (IFSAuditCompanionApplication) getActivity().getApplication();
		initiateUI(view);

		// The audit comes from the host activity's intent; a missing extra gives rowId 0.
		rowId = getActivity().getIntent().getLongExtra("rowId", 0);
		refresh(rowId);
		hideEmptyViews((ViewGroup)view.findViewById(R.id.audit_detail_bottom_layout));

		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Refresh data on #rowid
	 * @param rowId
	 */
	private void refresh(long rowId) {
		populateByRowId(rowId);
		retrieveMediaThumbsFromCloud();
		setupGallery();
	}	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// register broadcast receiver, so that we can react to audit update broadcasts
		Log.d(TAG, "onAttach() register broadcast reciever");
		// Registered on the application context, and onDetach must unregister on the same context.
		// The receiver stays live from attach to detach, including while the view is stopped.
		getActivity().getApplicationContext().registerReceiver(bcrUpdated, new IntentFilter("com.draterio.auditcompanion.AUDIT_UPDATED_ALARM_INTENT"));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// unregister broadcast receiver		
		Log.d(TAG, "onDetach() unregister broadcast reciever");
		getActivity().getApplicationContext().unregisterReceiver(bcrUpdated);
	}

	/**
	 * Find all views and initiate fields.
	 */
	private void initiateUI(View contentView) {
		lblDetailHeader = (TextView)contentView.findViewById(R.id.audit_detail_header_text);
		lblState = (TextView) contentView.findViewById(R.id.audit_detail_state);		
		lblDateCreated = (TextView) contentView.findViewById(R.id.audit_detail_date_created);		
		lblDateAuditExpected = (TextView) contentView.findViewById(R.id.audit_detail_date_audit_expected);
		lblAuditAuthorityId = (TextView) contentView.findViewById(R.id.audit_detail_audit_authority_id);
		lblAuditAuthorityDesc = (TextView) contentView.findViewById(R.id.audit_detail_audit_authority_desc);
		lblAuthorityTypeId = (TextView) contentView.findViewById(R.id.audit_detail_authority_type_id);
		lblAuthorityTypeDesc = (TextView) contentView.findViewById(R.id.audit_detail_authority_type_desc);
		lblCreatedBy = (TextView) contentView.findViewById(R.id.audit_detail_created_by);
		lblAuditorName = (TextView) contentView.findViewById(R.id.audit_detail_auditor_name);
		lblAuditTypeId = (TextView) contentView.findViewById(R.id.audit_detail_audit_type);
		lblAuditTypeDesc = (TextView) contentView.findViewById(R.id.audit_detail_audit_type_desc);
		lblFocusType = (TextView) contentView.findViewById(R.id.audit_detail_focus_type);
		lblSite = (TextView) contentView.findViewById(R.id.audit_detail_site);
		lblDescription = (TextView) contentView.findViewById(R.id.audit_detail_description);
		lblAuditGroupId = (TextView) contentView.findViewById(R.id.audit_detail_audit_group_id);
		lblAuditGroupDesc = (TextView) contentView.findViewById(R.id.audit_detail_audit_group_desc);
		lblExternalAuditorName = (TextView) contentView.findViewById(R.id.audit_detail_external_auditor_name);
		lblBusinessAreaId = (TextView) contentView.findViewById(R.id.audit_detail_business_area_id);
		lblBusinessAreaDesc = (TextView) contentView.findViewById(R.id.audit_detail_business_area_desc);
		lblDateAuditScheduled = (TextView) contentView.findViewById(R.id.audit_detail_date_audit_scheduled);
		lblDateAuditCompleted = (TextView) contentView.findViewById(R.id.audit_detail_date_audit_completed);
		lblDateCaAgreed = (TextView) contentView.findViewById(R.id.audit_detail_date_ca_agreed);
		lblDateCaCompleted = (TextView) contentView.findViewById(R.id.audit_detail_date_ca_completed);
		lblDateAuditClosed = (TextView) contentView.findViewById(R.id.audit_detail_date_audit_closed);
		lblDateRecommendedReview = (TextView) contentView.findViewById(R.id.audit_detail_date_recommended_review);
		lblAuditLocation = (TextView) contentView.findViewById(R.id.audit_detail_audit_location);
		lblDefaultInternalOwnerName = (TextView) contentView.findViewById(R.id.audit_detail_default_internal_owner_desc);
		lblDefaultInternalOrg = (TextView) contentView.findViewById(R.id.audit_detail_default_internal_org);
		lblProjectId = (TextView) contentView.findViewById(R.id.audit_detail_project_id);
		lblProjectIdDesc = (TextView) contentView.findViewById(R.id.audit_detail_project_id_desc);
		lblActivitySeq = (TextView) contentView.findViewById(R.id.audit_detail_activity_seq);
		lblActivitySeqDesc = (TextView) contentView.findViewById(R.id.audit_detail_activity_seq_desc);
		lblSupplierId = (TextView) contentView.findViewById(R.id.audit_detail_supplier_id);
		lblSupplierName = (TextView) contentView.findViewById(R.id.audit_detail_supplier_name);
		lblSupplierPhone = (TextView) contentView.findViewById(R.id.audit_detail_supplier_phone);
		lblSupplierEmail = (TextView) contentView.findViewById(R.id.audit_detail_supplier_email);
		lblCustomerId = (TextView) contentView.findViewById(R.id.audit_detail_customer_id);
		lblCustomerName = (TextView) contentView.findViewById(R.id.audit_detail_customer_name);
		lblCustomerPhone = (TextView) contentView.findViewById(R.id.audit_detail_customer_phone);
		lblCustomerEmail = (TextView) contentView.findViewById(R.id.audit_detail_customer_email);

		// views
		// progress
		btnWaitingForSync = (ImageButton)contentView.findViewById(R.id.audit_detail_btn_waiting_for_sync);

		// error
		btnError = (ImageButton)contentView.findViewById(R.id.audit_detail_btn_error);
		errorLayout = (ViewGroup)contentView.findViewById(R.id.audit_detail_error_layout);
		errorText = (TextView)contentView.findViewById(R.id.audit_detail_error);

		// document
		btnShowDocuments = (ImageButton)contentView.findViewById(R.id.audit_detail_btn_show_documents);
		btnShowDocuments.setOnClickListener(this);

		// this contains everything beneath our photogallery
		galleryView = (ViewGroup) contentView.findViewById(R.id.audit_detail_gallery_view);
		// picturegallery
		imageGallery = (Gallery) contentView.findViewById(R.id.audit_gallery);
		// this is our gallery progressbar, displayed when syncing gallery
		progressLayout = (ViewGroup) contentView.findViewById(R.id.audit_gallery_progress_layout);

		// add photo button
		btnAddPhoto = (ImageButton)contentView.findViewById(R.id.audit_detail_btn_add_photo);
		btnAddPhoto.setOnClickListener(this);

		btnWaitingForSync.setOnClickListener(this);
		btnError.setOnClickListener(this);
	}

	/**
	 * Reads by #rowId and populates UI.
	 * @param rowId DB ref.
	 */
	private void populateByRowId(long rowId) {
		Log.d(TAG, "in populate: " + rowId);
		audit = Audit.getByRowId(getActivity(), rowId);
		Cursor auditCursor = DbHelper.query(getActivity(),
				"audit_tab", Audit.ALL_VIEW_COLUMNS, "_id = ?",
				new String[] { Long.toString(rowId) });
		Log.d(TAG, "after query in populate: " + rowId);
		if (auditCursor.moveToFirst()) {
			Log.d(TAG, "in cursor: " + rowId);
			auditId = auditCursor.getString(auditCursor.getColumnIndex("audit_id"));
			description = auditCursor.getString(auditCursor.getColumnIndex("description"));
			company = auditCursor.getString(auditCursor.getColumnIndex("company"));
			site = auditCursor.getString(auditCursor.getColumnIndex("contract"));
			authorityId = auditCursor.getString(auditCursor.getColumnIndex("authority_id"));
			authorityIdDesc = auditCursor.getString(auditCursor.getColumnIndex("authority_id_desc"));
			authorityTypeId = auditCursor.getString(auditCursor.getColumnIndex("authority_type_id"));
			authorityTypeDesc = auditCursor.getString(auditCursor.getColumnIndex("authority_type_desc"));
			auditTypeId = auditCursor.getString(auditCursor.getColumnIndex("audit_type_id"));
			auditTypeDesc = auditCursor.getString(auditCursor.getColumnIndex("audit_type_desc"));
			focusType = auditCursor.getString(auditCursor.getColumnIndex("focus_type"));
			auditGroupId = auditCursor.getString(auditCursor.getColumnIndex("audit_group_id"));
			auditGroupDesc = auditCursor.getString(auditCursor.getColumnIndex("audit_group_desc"));
			businessAreaId = auditCursor.getString(auditCursor.getColumnIndex("business_area_id"));
			businessAreaDesc = auditCursor.getString(auditCursor.getColumnIndex("business_area_desc"));
			auditLocation = auditCursor.getString(auditCursor.getColumnIndex("audit_location"));
			auditorName = auditCursor.getString(auditCursor.getColumnIndex("auditor_name"));
			externalAuditorName = auditCursor.getString(auditCursor.getColumnIndex("external_auditor_name"));
			defaultInternalOwnerName = auditCursor.getString(auditCursor.getColumnIndex("default_internal_owner_name"));
			defaultInternalOrg = auditCursor.getString(auditCursor.getColumnIndex("default_internal_org"));
			dateAuditExpected = auditCursor.getString(auditCursor.getColumnIndex("date_audit_expected"));
			dateAuditScheduled = auditCursor.getString(auditCursor.getColumnIndex("date_audit_scheduled"));
			dateAuditCompleted = auditCursor.getString(auditCursor.getColumnIndex("date_audit_completed"));
			dateAuditClosed = auditCursor.getString(auditCursor.getColumnIndex("date_audit_closed"));
			dateRecommendedReview = auditCursor.getString(auditCursor.getColumnIndex("date_recommended_review"));
			dateCaAgreed = auditCursor.getString(auditCursor.getColumnIndex("date_ca_agreed"));
			dateCaCompleted =auditCursor.getString(auditCursor.getColumnIndex("date_ca_completed"));
			dateCreated = auditCursor.getString(auditCursor.getColumnIndex("date_created"));
			createdByName = auditCursor.getString(auditCursor.getColumnIndex("created_by_name"));
			supplierId = auditCursor.getString(auditCursor.getColumnIndex("supplier_id"));
			supplierName = auditCursor.getString(auditCursor.getColumnIndex("supplier_name"));
			supplierPhone = auditCursor.getString(auditCursor.getColumnIndex("supplier_phone"));
			supplierEmail = auditCursor.getString(auditCursor.getColumnIndex("supplier_email"));
			customerId = auditCursor.getString(auditCursor.getColumnIndex("customer_id"));
			customerName = auditCursor.getString(auditCursor.getColumnIndex("customer_name"));
			customerPhone = auditCursor.getString(auditCursor.getColumnIndex("customer_phone"));
			customerEmail = auditCursor.getString(auditCursor.getColumnIndex("customer_email"));
			projectId = auditCursor.getString(auditCursor.getColumnIndex("project_id"));
			projectDesc = auditCursor.getString(auditCursor.getColumnIndex("project_desc"));
			activitySeq = auditCursor.getInt(auditCursor.getColumnIndex("activity_seq"));
			activitySeqDesc = auditCursor.getString(auditCursor.getColumnIndex("activity_desc"));
			state = auditCursor.getString(auditCursor.getColumnIndex("state"));
			// transfer_state is read as text and parsed, so a null or non-numeric value throws
			// here.
			transferState = TransferState.getValue(Integer.parseInt(auditCursor.getString(auditCursor.getColumnIndex("transfer_state"))));
			transferMessage = auditCursor.getString(auditCursor.getColumnIndex("transfer_message"));
			mediaLibraryId = auditCursor.getString(auditCursor.getColumnIndex("media_library_id"));
			// Any value other than 1, including NULL, counts as not connected.
			mediaConnected = auditCursor.getInt(auditCursor.getColumnIndex("media_connected")) == 1;
			uuid = auditCursor.getString(auditCursor.getColumnIndex("uuid"));	    

		} else {
			Log.d(TAG, "audit cursor empty.. ");
		}
		auditCursor.close();

		// header
		if (auditId != null) {
			lblDetailHeader.setText(company + " - " + auditId);
		} else {
			lblDetailHeader.setText(company);
		}

		// state
		lblState.setText(Audit.stateToLocalizedString(getActivity(), state));

		// These two dates have no zero or empty guard. They must hold epoch milliseconds as text,
		// and a null or non-numeric value throws NumberFormatException.
		lblDateCreated.setText(formatDate(new Date(Long.parseLong(dateCreated))));
		lblDateAuditExpected.setText(formatDate(new Date(Long.parseLong(dateAuditExpected))));
		lblAuditAuthorityId.setText(authorityId);
		lblAuditAuthorityDesc.setText(authorityIdDesc);
		lblAuthorityTypeId.setText(authorityTypeId);
		lblAuthorityTypeDesc.setText(authorityTypeDesc);
		lblCreatedBy.setText(createdByName);
		lblAuditorName.setText(auditorName);
		lblAuditTypeId.setText(auditTypeId);
		lblAuditTypeDesc.setText(auditTypeDesc);
		lblFocusType.setText(focusType);

		lblSite.setText(site);
		lblDescription.setText(description);
		lblAuditGroupId.setText(auditGroupId);
		lblAuditGroupDesc.setText(auditGroupDesc);
		lblExternalAuditorName.setText(externalAuditorName);
		lblBusinessAreaId.setText(businessAreaId);
		lblBusinessAreaDesc.setText(businessAreaDesc);

		// Don't display date if it is 0 
		if ("0".equalsIgnoreCase(dateAuditScheduled) || "".equalsIgnoreCase(dateAuditScheduled) || dateAuditScheduled == null) {
			lblDateAuditScheduled.setText("");
		} else {
			lblDateAuditScheduled.setText(formatDate(new Date(Long.parseLong(dateAuditScheduled))));
		}

		// Don't display date if it is 0 
		if ("0".equalsIgnoreCase(dateAuditCompleted) || "".equalsIgnoreCase(dateAuditCompleted) || dateAuditCompleted == null) {
			lblDateAuditCompleted.setText("");
		} else {
			lblDateAuditCompleted.setText(formatDate(new Date(Long.parseLong(dateAuditCompleted))));
		}

		// Don't display date if it is 0 
		if ("0".equalsIgnoreCase(dateCaAgreed) || "".equalsIgnoreCase(dateCaAgreed) || dateCaAgreed == null) {
			lblDateCaAgreed.setText("");
		} else {
			lblDateCaAgreed.setText(formatDate(new Date(Long.parseLong(dateCaAgreed))));
		}

		// Don't display date if it is 0 
		if ("0".equalsIgnoreCase(dateCaCompleted) || "".equalsIgnoreCase(dateCaCompleted) || dateCaCompleted == null) {
			lblDateCaCompleted.setText("");
		} else {
			lblDateCaCompleted.setText(formatDate(new Date(Long.parseLong(dateCaCompleted))));
		}

		// Don't display date if it is 0 
		if ("0".equalsIgnoreCase(dateAuditClosed) || "".equalsIgnoreCase(dateAuditClosed) || dateAuditClosed == null) {
			lblDateAuditClosed.setText("");
		} else {
			lblDateAuditClosed.setText(formatDate(new Date(Long.parseLong(dateAuditClosed))));
		}

		// Don't display date if it is 0 
		if ("0".equalsIgnoreCase(dateRecommendedReview) || "".equalsIgnoreCase(dateRecommendedReview) || dateRecommendedReview == null) {
			lblDateRecommendedReview.setText("");
		} else {
			lblDateRecommendedReview.setText(formatDate(new Date(Long.parseLong(dateRecommendedReview))));
		}

		lblAuditLocation.setText(auditLocation);
		lblDefaultInternalOwnerName.setText(defaultInternalOwnerName);
		lblDefaultInternalOrg.setText(defaultInternalOrg);
		lblProjectId.setText(projectId);
		lblProjectIdDesc.setText(projectDesc);

		// A NULL activity_seq reads as 0, and 0 or below is shown as blank.
		if (activitySeq > 0) {
			lblActivitySeq.setText(String.valueOf(activitySeq));	
		} else {
			lblActivitySeq.setText("");
		}

		lblActivitySeqDesc.setText(activitySeqDesc);
		lblSupplierId.setText(supplierId);
		lblSupplierName.setText(supplierName);
		lblSupplierPhone.setText(supplierPhone);
		lblSupplierEmail.setText(supplierEmail);
		lblCustomerId.setText(customerId);
		lblCustomerName.setText(customerName);
		lblCustomerPhone.setText(customerPhone);
		lblCustomerEmail.setText(customerEmail);

		// Only show error info if there is a transfer error
		if (transferState.getDbValue() == TransferState.BUSINESS_ERROR.getDbValue()) {
			btnError.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.VISIBLE);
			errorText.setText(transferMessage);
		} else {
			btnError.setVisibility(View.GONE);
			errorLayout.setVisibility(View.GONE);
			errorText.setText("");
		}

		// Only show progress if the Audit is queued, and thus waiting for sync to begin
		if (transferState.getDbValue() == TransferState.QUEUED.getDbValue()) {
			btnWaitingForSync.setVisibility(View.VISIBLE);
		} else {
			btnWaitingForSync.setVisibility(View.GONE);
		}

		// init documents button
		int numberOfDocuments = DocumentDBA.getAuditDocumentCount(getActivity(), auditId);
		if (numberOfDocuments > 0) {
			btnShowDocuments.setVisibility(View.VISIBLE);
		} else {
			btnShowDocuments.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Creates ImageAdapter and binds to UI.
	 */
	private void setupGallery() {
		// try to use the most current FragmentActivity reference
		FragmentActivity fa = getActivity();
		// getActivity() is null once the fragment is detached, which can happen before an async
		// retriever calls back.
		if (fa!= null) {
			// create an adapter
			imgAdapt = new ImageAdapter(getActivity(), auditId, uuid, mediaLibraryId, true);
			// Binds to UI
			imageGallery.setAdapter(imgAdapt);
			
			imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// get adapter
					ImageAdapter galAdapter = (ImageAdapter) parent.getAdapter();
					// Kept in a field, not a local, because popupImage reads it later. This
					// includes the call from onAsyncTaskFinished, which shows whichever item was
					// tapped last.
					galleryItem = galAdapter.getGalleryObject(position);
					
					switch(galleryItem.getType()) {
					
					case TYPE_IMAGE_FROM_CLOUD:
						// first we need to check if the image havent been retrieved to device
						MediaItem mi = MediaItem.getByItemId(getActivity().getApplicationContext(), galleryItem.getItemId());
						// An item with no stored MediaItem does nothing on tap.
						if (mi != null) {
							if (mi.getImage() == null) {
								// full image is not available, go get it if we are online
								retrieveFullImageFromCloud(galleryItem.getItemId());

							} else {
								// full image is available, pop it up
								popupImage(true);
							}
						}
						break;
						
					case TYPE_LOCAL_IMAGE_PATH:
						popupImage(false);
						break;

					default:
						break;
					}
				}
			});
			
			// if gallery count is 0, we do not show it
			if (imageGallery.getCount() == 0) {
				galleryView.setVisibility(View.GONE);
			} else {
				galleryView.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Create a file Uri for saving an image or video */
	private Uri getOutputMediaFileUri(int type) throws IOException {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(int type) throws IOException {
		// To be safe, check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		String state = Environment.getExternalStorageState();
		// Any IOException from here is caught in addPhoto, which shows a toast and does not open
		// the chooser.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			throw new IOException("SD Card is not mounted.  It is " + state + ".");
		}

		// ToDo: refactor dir to constant
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Audit Companion");
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()){
			if (!mediaStorageDir.mkdirs()){
				throw new IOException("Path to file could not be created.");
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;
		// MEDIA_TYPE_IMAGE is the only type accepted; any other type throws.
		if (type == MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + File.separator 	+ "IMG_"+ timeStamp + ".jpg");
		} else {
			//caught in addPhoto
			throw new IOException("Media type not supported.");
		}

		return mediaFile;
	}

	/**
	 * Retrieves media thumbs. 
	 * Media can only be retrievied if media is connected, we have an mediaLibraryId 
	 * and we are online.
	 */
	private void retrieveMediaThumbsFromCloud() {
		// can only reply if we are online, have enabled media collaboration and have an ID
		if (Utils.isOnline(getActivity()) && mediaConnected && !"".equals(mediaLibraryId) && !app.isTrying()) {
			// initiate async task that takes care of media retrieval to the audit details activity
			MediaItemRetrieverAsync mediaItemRetriever = new MediaItemRetrieverAsync(getActivity(), this);
			// Progress shown below is hidden again only in onAsyncTaskFinished.
			mediaItemRetriever.execute(Long.toString(rowId), "AudAudit", "AUDIT_ID="+auditId+"^");
			// show progress otherwise we wont be able to tell the user if we are syncing or not
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Get full image from the cloud.
	 * @param itemId 
	 */
	private void retrieveFullImageFromCloud(long itemId) {
		// can only reply if we are online, have an item ID and are not in trying mode
		if (Utils.isOnline(getActivity()) && itemId > 0 && !app.isTrying()) {
			// Shown until onAsyncTaskFinished receives the full-image result.
			progressLayout.setVisibility(View.VISIBLE);
			// initiate async task that takes care of media retrieval to the audit details activity
			MediaItemFullRetrieverAsync mediaItemFullRetriever = new MediaItemFullRetrieverAsync(getActivity(), this);
			mediaItemFullRetriever.execute(itemId);
		}
	}

	/**
	 * Popup image in gallery.
	 * @param fromCloud if image is loaded from MEDIA.
	 */
	private void popupImage(boolean fromCloud) {

		// init picture dialog
		final Dialog imgDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		imgDialog.setCancelable(true);
		imgDialog.setContentView(R.layout.full_size_image_layout);

		WindowManager.LayoutParams lp = imgDialog.getWindow().getAttributes();
		lp.dimAmount=0.9f;
		imgDialog.getWindow().setAttributes(lp);
		imgDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// get reference to image view
		ImageView imageView =(ImageView) imgDialog.findViewById(R.id.full_size_image_view);
		// set the correct image, depending on cloud/local
		Bitmap imageBitMap;
		if (fromCloud) {
			// first we need to access the MediaItem to get hold of the image.
			MediaItem mi = MediaItem.getByItemId(getActivity().getApplicationContext(), galleryItem.getItemId());

			if (mi != null) {
				// convert to bitmap
				byte[] image = mi.getImage();
				if (image != null) {
					imageBitMap = BitmapFactory.decodeByteArray(image, 0, image.length);
					if (imageBitMap != null) {
						// fix rotation, depending on portrait/landscape
						imageBitMap = rotateImage(imageBitMap);
						// set and show full size picture
						imageView.setImageBitmap(imageBitMap);  
					}
				}
			}
		} else if (galleryItem.getPath() != "" && galleryItem.getPath() != null) {
			//save our options
			BitmapFactory.Options inOptions = new BitmapFactory.Options();
			BitmapFactory.Options outOptions = new BitmapFactory.Options();
			// Disables density scaling so the bounds and the sample size apply to the file's real
			// pixels.
			inOptions.inScaled = false;
			outOptions.inScaled = false;

			//Just decode the attributes to figure it how much we must scale it down
			inOptions.inJustDecodeBounds = true; 

			BitmapFactory.decodeFile(galleryItem.getPath(), inOptions);

			//Scale it down if it bigger than make the scale a power of two to further decrease the memory usage
			if(inOptions.outHeight > Constants.MAX_IMAGE_EDGE_SIZE || inOptions.outWidth > Constants.MAX_IMAGE_EDGE_SIZE) {
				// Picks a power-of-two sample size near the ratio of the longest edge to
				// Constants.MAX_IMAGE_EDGE_SIZE. For a 4000-pixel long edge against a limit of
				// 1024: 1024/4000 is 0.256, log base 0.5 of that is about 1.97, which rounds to 2,
				// so the sample size is 4 and about 1000 pixels are decoded. The exponent is
				// rounded to nearest, not up, so the result can still exceed the limit. A
				// 2500-pixel edge gives exponent 1.29, which rounds to 1, so the sample size is 2
				// and 1250 pixels are decoded.
				int scale = (int)Math.pow(2, (int) Math.round(Math.log(Constants.MAX_IMAGE_EDGE_SIZE / (double) Math.max(inOptions.outHeight, inOptions.outWidth)) / Math.log(0.5)));
				outOptions.inSampleSize = scale;
				imageBitMap = BitmapFactory.decodeFile(galleryItem.getPath(), outOptions);

			} else {
				outOptions.inSampleSize = 1;
				imageBitMap = BitmapFactory.decodeFile(galleryItem.getPath(), outOptions);
			}


			// fix rotation, depending on portrait/landscape
			if (imageBitMap != null) {
				imageBitMap = rotateImage(imageBitMap);
				// set and show full size picture
				imageView.setImageBitmap(imageBitMap);
			}			
		}

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// when the image is clicked , we close the picture dialog
				imgDialog.dismiss();
			}
		});
		imgDialog.show();		
	}

	/**
	 * Rotate image.
	 * @param imageBitMap
	 * @return
	 */
	private Bitmap rotateImage(Bitmap imageBitMap) {
		// Only the pixel aspect is checked, no EXIF orientation is read. Landscape bitmaps are
		// turned 90 degrees so they display upright in portrait, and square ones are left as they
		// are.
		int height = imageBitMap.getHeight();
		int width = imageBitMap.getWidth();
		// check if we have a landscape picture
		if (height < width) {
			// we need to rotate the bitmap 90 degrees
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			// Returns a new bitmap; the caller's reference is replaced with it.
			imageBitMap = Bitmap.createBitmap(imageBitMap, 0, 0, imageBitMap.getWidth(), imageBitMap.getHeight(), matrix, true); // 90 is the angle						
		}
		return imageBitMap;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// if we have successfully taken an image for the image gallery
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ADD_PHOTO) {
			// a missing result intent, or one with no action and no data, means the camera wrote to
			// our own file uri
			boolean isCamera;
			if (data == null) {
				isCamera = true;
			} else {
				final String action = data.getAction();
				if (action == null) {
					isCamera = data.getData() == null;
				} else {
					isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
				}
			}
			Uri selectedImageUri;
			if (isCamera) {
				// fileUri must survive recreation while the camera is open. It is saved in
				// onSaveInstanceState and restored in onActivityCreated.
				selectedImageUri = fileUri;
			} else {
				// A gallery pick returns a content uri in the result data. A null uri leaves the
				// gallery unchanged below.
				selectedImageUri = data == null ? null : data.getData();
			}
			// get path for image to save
			String imagePath;
			String[] medData = { MediaStore.Images.Media.DATA };
			Cursor picCursor = selectedImageUri == null ? null : getActivity().managedQuery(selectedImageUri, medData, null, null, null);
			if(picCursor!=null) {
				int index = picCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				picCursor.moveToFirst();
				imagePath = picCursor.getString(index);
			} else {
				// just take it from uri
				imagePath = fileUri.getPath();
			}
			if (selectedImageUri != null) {
				// resample it to keep the size small, but good enough
				int desiredHeight = 400;
				int desiredWidth = 600;
				BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
				// just check bounds of file
				bmpOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imagePath,bmpOptions);
				// calculate resample size
				int currHeight = bmpOptions.outHeight;
				int currWidth = bmpOptions.outWidth;

				// Only scale if we need to 
				int scale = 1;
				if (currHeight  <= desiredHeight && currWidth <= desiredWidth) {
					scale = 1;
				} else if (currWidth > currHeight) {
					// The shorter edge is compared against its target. For a 3264x2448 landscape
					// shot, 2448/400 is 6.12, which rounds to 6. BitmapFactory rounds a sample
					// size down to a power of two, so 4 is used and the bitmap comes out at
					// 816x612. An edge just over target rounds to 1 and is not reduced, and a
					// ratio under 0.5 rounds to 0, which the decoder treats as 1.
					scale = Math.round((float)currHeight / (float)desiredHeight);
				} else {
					scale = Math.round((float)currWidth / (float)desiredWidth);
				}

				bmpOptions.inSampleSize = scale;
				bmpOptions.inJustDecodeBounds = false;
				// get our resampled bitmap 
				Bitmap pic = BitmapFactory.decodeFile(imagePath,bmpOptions);

				//This bitmap will be resampled. its full path will be the key in the hashmap
				// add the path of our local picture and populate gallery again
				imgAdapt.addPic(pic, imagePath);
				imageGallery.setAdapter(imgAdapt);

				// Save the local media reference, connecting path to our audit and preparing it for mediaqueuer
				saveLocalMediaReference(imagePath);
				
				// check visibility
				galleryView.setVisibility(View.VISIBLE);			
			}
		}
	}

	/**
	 * Save a mediareference
	 * @param imagePath path to local image
	 */
	private void saveLocalMediaReference(String imagePath) {
		// save our reference to the imagepath and auditid
		localMediaReference = new LocalMediaReference();
		// do we have a uuid?
		if (uuid == null) {
			// Generated once per audit. It is stored on the audit and reused for every later
			// photo.
			uuid = LocalMediaReference.generateUUID();
		}

		localMediaReference.setAuditId(auditId);
		localMediaReference.setUuid(uuid);
		audit.setUuid(uuid);

		// media is now connected for sure
		audit.setMediaConnected(true);

		// set as queued, ready for media queuer, unless we are in trying mode
		if (!app.isTrying()) {
			audit.setTransferState(TransferState.QUEUED); 
		} else {
			audit.setTransferState(TransferState.SENT_OK);
		}

		localMediaReference.setLocalMediaPath(imagePath);
		localMediaReference.setTryMe(app.isTrying());
		// sqlite transaction
		Transaction tx = DbHelper.createTransaction(getActivity());
		try {
			tx.begin();
			localMediaReference.save(tx);
			audit.save(tx);
			tx.commit();
		} catch (SQLException e) {
			if(tx.isActive()) {
				tx.rollback();
			}	     
			Toast.makeText(getActivity(), R.string.general_save_error, Toast.LENGTH_LONG).show();
			return;
		}
		// notify that the audit was edited locally
		Intent i = new Intent();
		i.setAction("com.draterio.auditcompanion.AUDIT_EDITED_LOCALLY_ALARM_INTENT");
		i.putExtra("rowId", audit.getRowId());
		// This broadcast uses the edited-locally action, not the updated action that bcrUpdated
		// listens for, so this fragment does not refresh itself from it. It is sent only after the
		// commit above succeeded.
		getActivity().sendBroadcast(i);
	}

	@Override
	public void onAsyncTaskFinished(Object sender, Object result) {
		// Both retrievers report through this one callback and are told apart only by the sender's
		// type. A fragment whose screen was left meanwhile has nothing to show them on.
		if (getActivity() == null)
			return;
		if (sender instanceof MediaItemRetrieverAsync) {
			// now reset gallery onto UI
			setupGallery();
			// progress layout is no longer needed
			progressLayout.setVisibility(View.GONE);
		}
		if(sender instanceof MediaItemFullRetrieverAsync) {
			// now pop up full sized image
			popupImage(true);
			// progress layout is no longer needed
			progressLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAsyncTaskProgress(Object sender, Object[] progress) {
		// do nothing
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the buttons found in initiateUI.
		if(v == btnAddPhoto) {
			addPhoto();
		} else if (v == btnShowDocuments) {
			// launch documents list activity
			showDocuments();
		} else if (v == btnWaitingForSync) {
			Toast.makeText(getActivity(), getString(R.string.audit_waiting_for_sync), Toast.LENGTH_LONG).show();
		} else if (v == btnError) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Create and show the dialog.
			ErrorDialog newFragment = new ErrorDialog(Constants.AUDIT_ERROR_DIALOG, transferMessage);
			newFragment.show(ft, getTag());
		} 
	}

	/**
	 * View documents to audit
	 */
	private void showDocuments() {
		Intent intent = new Intent(getActivity(), DocumentListActivity.class);
		// pass our auditId to list activity
		intent.putExtra("auditId", auditId);
		startActivity(intent);
	}

	/**
	 * Adds a photo.
	 */
	private void addPhoto() {
		// create Intent to take a picture and return control to the calling application
		try {
			// Only the directory is created here. The file itself is left to the camera app. The
			// uri is reserved even when the user ends up picking from the gallery.
			fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		} catch (IOException e) {
			Log.e(TAG, "Error getting file name.", e);
			Toast.makeText(getActivity(), getString(R.string.audit_file_write_error), Toast.LENGTH_LONG).show();
			return;
		}
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getActivity().getPackageManager();
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		// Each camera app gets its own explicit intent carrying EXTRA_OUTPUT, so it writes to
		// fileUri and may return no result data. onActivityResult relies on that.
		for(final ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			cameraIntents.add(intent);
		}
		// add gallery
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		// create chooser
		final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
		// add our camera actions, to choosable application
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
		// start activity for result
		startActivityForResult(chooserIntent, REQUEST_CODE_ADD_PHOTO);
	}

	/**
	 * Hide fields on UI with no value.
	 * @param parent
	 */
	private void hideEmptyViews(ViewGroup parent) {
		// Each non-prompt TextView sets the visibility of its own parent group, so the last such
		// TextView in a group decides it. A row holding a "prompt" label and an empty value is
		// hidden. Hidden groups are still walked, so a later refresh that fills a value shows them
		// again.
		if (parent != null) {
			for (int i = 0; i < parent.getChildCount(); i++) {
				View view = parent.getChildAt(i);
				if (view instanceof TextView) {
					// Labels tagged "prompt" are captions and never decide visibility.
					if (((TextView) view).getTag() != null && ((TextView) view).getTag().toString().equalsIgnoreCase("prompt")) {
						continue;
					}

					if (((TextView) view).getText().toString().equalsIgnoreCase("")) {
						parent.setVisibility(View.GONE);
					} else {
						parent.setVisibility(View.VISIBLE);
					}
				}
				if (view instanceof ViewGroup) {
					if (((ViewGroup)view).getChildCount() > 0) {
						// Recurses so nested rows inside the bottom layout are handled the same
						// way.
						hideEmptyViews((ViewGroup)view);
					}
				}
			}
		}
	}


	/**
	 * SHORT date only, in GMT, so stored millis show as their UTC calendar day whatever the device
	 * zone. The formatter is created once and reused. A null date yields null.
	 */
	private String formatDate(Date date) {
		String result = null;
		if (date != null) {
			if (dateFormat == null) {
				// TODO: separate date and time formatting
				dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			}
			result = dateFormat.format(date);
		}

		return result;
	}

	/**
	 * Stores FILEURI after orientation changes
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saved only when a photo request is pending. The "imageURI" key must match the one read
		// in onActivityCreated.
		super.onSaveInstanceState(savedInstanceState);
		if (fileUri != null) {
			//Save the fileUri after orientation changes
			savedInstanceState.putString("imageURI",fileUri.toString());
		}
	}

	/**
	 * Retrieves fileUri
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Restores the target uri so that a camera result delivered after recreation can still be
		// located.
		super.onActivityCreated(savedInstanceState);
		// get lost fileUri
		if (savedInstanceState != null && savedInstanceState.containsKey("imageURI")) {
			//Try to recover with saved instance state
			fileUri = Uri.parse(savedInstanceState.getString("imageURI"));
		}
	}
}

/*
 * Shows one focus area of an audit, loaded by the row ids in the launching intent, and lets the
 * user edit its notes, toggle its completion flag, add photos from a camera or image picker, open
 * its documents and browse its image gallery. Every edit saves the focus area together with its
 * audit in one database transaction, sets both transfer states, and then sends an edited
 * broadcast. Cloud thumbnails and full-size images come from async tasks that report back through
 * onAsyncTaskFinished, which either rebuilds the gallery or opens the full-size popup. Two fields
 * link separate calls: galleryItem is set by a gallery click and read by popupImage, and fileUri
 * is set before the photo chooser starts and read when its result arrives, surviving recreation
 * through the instance state.
 */
package com.draterio.auditcompanion;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.LongTextEditor;
import com.draterio.apputils.Utils;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.bg.MediaItemFullRetrieverAsync;
import com.draterio.auditcompanion.bg.MediaItemRetrieverAsync;
import com.draterio.auditcompanion.storage.Audit;
import com.draterio.auditcompanion.storage.DocumentDBA;
import com.draterio.auditcompanion.storage.FocusArea;
import com.draterio.auditcompanion.storage.LocalMediaReference;
import com.draterio.auditcompanion.storage.MediaItem;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FocusAreaDetailActivity extends Activity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener, ConfigAwareActivity {

	/**
	 * Request codes let onActivityResult tell a returning notes editor apart from a returning
	 * photo source.
	 */
	private static final int REQUEST_CODE_EDIT_FOCUS_NOTES = 1;
	private static final int REQUEST_CODE_ADD_PHOTO = 6;

	private static final String TAG = FocusAreaDetailActivity.class
			.getSimpleName();
	/**
	 * Its isTrying flag decides whether edits are queued for sync or marked as already sent, and
	 * whether any cloud retrieval starts at all.
	 */
	private IFSAuditCompanionApplication app;

	private long faRowId;
	private long auditRowId;
	private FocusArea currentFocusArea;
	private Audit currentAudit;

	private Gallery imageGallery;
	private ImageAdapter imgAdapt;

	/**
	 * Target file for a camera shot. It is created by addPhoto before the chooser opens and read
	 * back in onActivityResult.
	 */
	private Uri fileUri;

	private TextView lblDetailHeader;
	private TextView lblReferenceDesc;
	private TextView lblBusinessAreaDesc;
	private TextView lblFocusNotes;
	private CheckBox chkComplete;
	private ImageButton btnFocusNotes;
	private ImageButton btnAddPhoto;
	private ImageButton btnShowDocuments;
	/**
	 * Copied from the focus area on create. It may be null until saveLocalMediaReference generates
	 * one for the first photo.
	 */
	private String uuid;
	private LocalMediaReference localMediaReference;
	private String auditId;

	private ViewGroup galleryView;
	private ViewGroup progressLayout;
	/**
	 * The gallery entry last clicked. popupImage(true) reads it, including when a full-image fetch
	 * finishes later.
	 */
	private ImageAdapter.GalleryObject galleryItem;
	ImageAdapter.GalleryObject item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.focus_area_activity);

		app = (IFSAuditCompanionApplication) this.getApplication();
		if (app.isTrying()) {
			setTitle(String.format("%s %s", getText(R.string.manifest_login_label), getText(R.string.manifest_app_label_tryme_suffix)));
		}

		// Must run before the fields below are filled in, because it binds the views they are
		// written into.
		initiateUI();

		Intent intent = getIntent();
		// Missing extras fall back to 0.
		this.auditRowId = intent.getLongExtra("auditRowId", 0);
		this.faRowId = intent.getLongExtra("focusAreaRowId", 0);

		currentAudit = Audit.getByRowId(this, auditRowId);
		currentFocusArea = FocusArea.getByRowId(this, faRowId);
		uuid = currentFocusArea.getUuid();
		auditId = currentFocusArea.getAuditId();

		chkComplete.setChecked(currentFocusArea.isCompleted());
		lblDetailHeader.setText(String.format("%s - %s",
				currentFocusArea.getReferenceStandard(),
				currentFocusArea.getReferenceId()));
		lblReferenceDesc.setText(currentFocusArea.getReferenceStandardDesc());
		lblBusinessAreaDesc.setText(String.format("%s - %s",
				currentFocusArea.getBusinessAreaId(),
				currentFocusArea.getBusinessAreaDesc()));
		lblFocusNotes.setText(currentFocusArea.getFocusNotes());

		int numberOfDocuments = DocumentDBA.getFocusAreaDocumentCount(this,
				currentFocusArea.getAuditId(),
				currentFocusArea.getReferenceStandard(),
				currentFocusArea.getReferenceId());
		// INVISIBLE rather than GONE keeps the button's space in the layout when the focus area
		// has no documents.
		if (numberOfDocuments > 0)
			btnShowDocuments.setVisibility(View.VISIBLE);
		else
			btnShowDocuments.setVisibility(View.INVISIBLE);

		// Retrieval starts first, but it finishes asynchronously. The gallery below first shows
		// only what the adapter finds already stored, and it is rebuilt when the thumbnails
		// arrive.
		retrieveMediaThumbsFromCloud();

		setupGallery();

	}

	private void initiateUI() {
		this.lblDetailHeader = (TextView) findViewById(R.id.focus_area_header_text);
		this.lblReferenceDesc = (TextView) findViewById(R.id.focus_area_description);
		this.lblBusinessAreaDesc = (TextView) findViewById(R.id.focus_area_business_area);
		this.lblFocusNotes = (TextView) findViewById(R.id.focus_area_notes);
		this.chkComplete = (CheckBox) findViewById(R.id.focus_area_chk_complete);
		this.btnFocusNotes = (ImageButton) findViewById(R.id.focus_area_btn_edit_notes);
		this.btnAddPhoto = (ImageButton) findViewById(R.id.focus_area_btn_add_photo);
		this.btnShowDocuments = (ImageButton) findViewById(R.id.focus_area_btn_show_documents);
		this.galleryView = (ViewGroup) findViewById(R.id.focus_area_gallery_view);
		this.imageGallery = (Gallery) findViewById(R.id.audit_gallery);
		this.progressLayout = (ViewGroup) findViewById(R.id.audit_gallery_progress_layout);

		this.chkComplete.setOnClickListener(this);
		this.btnFocusNotes.setOnClickListener(this);
		this.btnAddPhoto.setOnClickListener(this);
		this.btnShowDocuments.setOnClickListener(this);
	}

	/**
	 * Builds a fresh adapter on each call, so calling it again picks up items stored since the
	 * last call. A click on a cloud item whose full image is not stored yet starts a fetch, and
	 * the popup opens only when that fetch finishes. A stored image opens at once.
	 */
	private void setupGallery() {
		this.imgAdapt = new ImageAdapter(this, currentFocusArea.getAuditId(),
				currentFocusArea.getUuid(), currentFocusArea
						.getMediaLibraryId(), true);
		this.imageGallery.setAdapter(imgAdapt);
		this.imageGallery
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						galleryItem = ((ImageAdapter) parent.getAdapter())
								.getGalleryObject(position);

						switch (galleryItem.getType()) {
						case TYPE_IMAGE_FROM_CLOUD:
							MediaItem mi = MediaItem
									.getByItemId(
											FocusAreaDetailActivity.this
													.getApplicationContext(),
											galleryItem.getItemId());
							// An item id with no stored media item does nothing.
							if (mi != null) {
								if (mi.getImage() == null) {
									retrieveFullImageFromCloud(galleryItem
											.getItemId());
								} else {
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
		// The gallery container is hidden when it has no entries and shown otherwise.
		if (imageGallery.getCount() == 0) {
			galleryView.setVisibility(View.GONE);
		} else {
			galleryView.setVisibility(View.VISIBLE);
		}
	}

	private Uri getOutputMediaFileUri(int type) throws IOException {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Only builds the path. No file is created here; the camera app is expected to write to it
	 * through EXTRA_OUTPUT. Throws IOException when external storage is not mounted, when the
	 * folder cannot be made, or for any type other than MEDIA_TYPE_IMAGE.
	 */
	private static File getOutputMediaFile(int type) throws IOException {
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			throw new IOException(
					"SD Card is not mounted.  It is " + state + ".");
		}

		File mediaStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Audit Companion");
		// This location works best if we want the created images to be shared
		// between applications and persist after our app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				throw new IOException("Path to file could not be created.");
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile;
		switch (type) {
		case MEDIA_TYPE_IMAGE:
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
			break;
		default:
			throw new IOException("Media type not supported.");
		}
		return mediaFile;
	}

	/**
	 * Runs only for a media-connected focus area with a non-empty library id outside try mode. The
	 * key is a run of NAME=value pairs, each ended by "^"; for audit A1, reference R2 and standard
	 * S3 it reads "AUDIT_ID=A1^REFERENCE_ID=R2^REFERENCE_STANDARD=S3^". The progress layout shown
	 * here is hidden again in onAsyncTaskFinished.
	 */
	private void retrieveMediaThumbsFromCloud() {
		if (currentFocusArea.isMediaConnected()
				&& !"".equals(currentFocusArea.getMediaLibraryId()) && !app.isTrying()) {
			MediaItemRetrieverAsync mediaItemRetriever = new MediaItemRetrieverAsync(
					this, this);
			mediaItemRetriever
					.execute(Long.toString(currentFocusArea.getRowId()),
							"AudAuditFocusArea",
							"AUDIT_ID=" + currentFocusArea.getAuditId()
									+ "^REFERENCE_ID="
									+ currentFocusArea.getReferenceId()
									+ "^REFERENCE_STANDARD="
									+ currentFocusArea.getReferenceStandard()
									+ "^");
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the guard fails nothing happens and no popup opens. Otherwise the result arrives in
	 * onAsyncTaskFinished, which calls popupImage(true).
	 */
	private void retrieveFullImageFromCloud(long itemId) {
		if (Utils.isOnline(this) && itemId > 0 && !app.isTrying()) {
			progressLayout.setVisibility(View.VISIBLE);
			MediaItemFullRetrieverAsync mediaItemFullRetriever = new MediaItemFullRetrieverAsync(
					this, this);
			mediaItemFullRetriever.execute(itemId);
		}
	}

	/**
	 * Shows the image in a dimmed, full-screen dialog that closes on a tap or back. A cloud image
	 * is decoded from the bytes stored for galleryItem's id. A local one is read from
	 * galleryItem's path, with a sample size when it is too large. If nothing can be decoded, the
	 * dialog still opens with an empty view.
	 */
	private void popupImage(boolean fromCloud) {
		final Dialog imgDialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		imgDialog.setCancelable(true);
		imgDialog.setContentView(R.layout.full_size_image_layout);
		WindowManager.LayoutParams lp = imgDialog.getWindow().getAttributes();
		lp.dimAmount = 0.9f;
		imgDialog.getWindow().setAttributes(lp);
		imgDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		ImageView imageView = (ImageView) imgDialog
				.findViewById(R.id.full_size_image_view);

		Bitmap imageBitMap;

		if (fromCloud) {
			MediaItem mi = MediaItem.getByItemId(getApplicationContext(),
					galleryItem.getItemId());
			if (mi != null) {
				byte[] image = mi.getImage();
				if (image != null) {
					imageBitMap = BitmapFactory.decodeByteArray(image, 0,
							image.length);
					if (imageBitMap != null) {
						imageBitMap = rotateImage(imageBitMap);
						imageView.setImageBitmap(imageBitMap);
					}
				}

			}
		} else {
			if (galleryItem.getPath() != null && !galleryItem.getPath().equals("")) {

				// A first decode with inJustDecodeBounds fills only outWidth and outHeight. The
				// second decode loads pixels using the sample size derived from those bounds.
				BitmapFactory.Options inOptions = new BitmapFactory.Options();
				BitmapFactory.Options outOptions = new BitmapFactory.Options();
				inOptions.inScaled = false;
				outOptions.inScaled = false;
				inOptions.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(galleryItem.getPath(), inOptions);

				if (inOptions.outHeight > Constants.MAX_IMAGE_EDGE_SIZE
						|| inOptions.outWidth > Constants.MAX_IMAGE_EDGE_SIZE) {
					final double MAX_SCALE_FACTOR = 0.5d;
					// The sample size is 2 raised to the rounded number of halvings needed. A
					// longer edge four times the limit gives scaleFactor 0.25, log(0.25)/log(0.5)
					// = 2 and inSampleSize 4. At 2.5 times the limit the count is 1.32, which
					// rounds to 1 and gives inSampleSize 2, so the loaded edge can still be above
					// the limit.
					double scaleFactor = (double) Constants.MAX_IMAGE_EDGE_SIZE
							/ Math.max(inOptions.outHeight, inOptions.outWidth);
					int zoomIterations = (int) Math.round((Math.log(scaleFactor)
							/ Math.log(MAX_SCALE_FACTOR)));
					int scaleValue = (int) Math.pow(2.0, zoomIterations);
					outOptions.inSampleSize = scaleValue;
					imageBitMap = BitmapFactory.decodeFile(galleryItem.getPath(),
							outOptions);
				} else {
					outOptions.inSampleSize = 1;
					imageBitMap = BitmapFactory.decodeFile(galleryItem.getPath(),
							outOptions);
				}
				if (imageBitMap != null) {
					imageBitMap = rotateImage(imageBitMap);
					imageView.setImageBitmap(imageBitMap);
				}
			}	
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imgDialog.dismiss();
			}
		});

		imgDialog.show();

	}

	/**
	 * Any landscape bitmap is turned 90 degrees so it shows as portrait: an 800x600 (width x
	 * height) image becomes 600x800. Square and portrait bitmaps are returned unchanged.
	 */
	private Bitmap rotateImage(Bitmap imageBitMap) {
		int height = imageBitMap.getHeight();
		int width = imageBitMap.getWidth();
		if (height < width) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			imageBitMap = Bitmap.createBitmap(imageBitMap, 0, 0,
					imageBitMap.getWidth(), imageBitMap.getHeight(), matrix,
					true);
		}

		return imageBitMap;
	}

	/**
	 * Takes the notes from the label, which onActivityResult has just filled. On an SQLException
	 * the transaction is rolled back if still open, a toast is shown and no broadcast is sent.
	 */
	private void saveNotes() {
		currentFocusArea.setFocusNotes(lblFocusNotes.getText().toString());

		Transaction tx = DbHelper.createTransaction(this);
		try {
			//Don't sync again if we are in try me-mode
			if (!app.isTrying()) {
				// QUEUED leaves the rows for a later sync. Try mode marks them SENT_OK so they are
				// not picked up.
				currentFocusArea.setTransferState(TransferState.QUEUED);
				currentAudit.setTransferState(TransferState.QUEUED);
			} else {
				currentFocusArea.setTransferState(TransferState.SENT_OK);
				currentAudit.setTransferState(TransferState.SENT_OK);
			}
			tx.begin();
			currentFocusArea.save(tx);
			currentAudit.save(tx);
			tx.commit();

		} catch (SQLException e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			Toast.makeText(this, R.string.general_save_error, Toast.LENGTH_LONG).show();
			return;
		}
		sendEditedBroadcast();
	}

	/**
	 * Runs after the click has already toggled the checkbox, so the box's new state is the value
	 * saved.
	 */
	private void saveCompleted() {
		currentFocusArea.setCompleted(chkComplete.isChecked());

		// Same save sequence as saveNotes, but for the completed flag.
		Transaction tx = DbHelper.createTransaction(this);
		try {
			//Don't sync again if we are in try me-mode
			if (!app.isTrying()) {
				currentFocusArea.setTransferState(TransferState.QUEUED);
				currentAudit.setTransferState(TransferState.QUEUED);
			} else {
				currentFocusArea.setTransferState(TransferState.SENT_OK);
				currentAudit.setTransferState(TransferState.SENT_OK);
			}
			tx.begin();
			currentFocusArea.save(tx);
			currentAudit.save(tx);
			tx.commit();

		} catch (SQLException e) {
			if (tx.isActive()) {
				tx.rollback();
			}
		}
		sendEditedBroadcast();
	}

	/**
	 * Sends a broadcast with only this action and no extras, so receivers learn that something
	 * changed but not what.
	 */
	private void sendEditedBroadcast() {
		Intent i = new Intent();
		i.setAction("com.draterio.auditcompanion.AUDIT_EDITED_LOCALLY_ALARM_INTENT");
		sendBroadcast(i);
	}

	/**
	 * Passes the current notes, allows an empty result and passes a 4000 character limit. The
	 * edited text comes back under "edit_text" in onActivityResult.
	 */
	private void startFocusNotesEditor() {
		Intent i = new Intent(this, LongTextEditor.class);
		i.putExtra("caption",
				getString(R.string.audit_notes_edit_internal_notes_caption));
		i.putExtra("edit_text", lblFocusNotes.getText().toString());
		i.putExtra("empty_text_allowed", true);
		i.putExtra("max_length", 4000);

		startActivityForResult(i, REQUEST_CODE_EDIT_FOCUS_NOTES);
		return;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than RESULT_OK is ignored, so cancelling leaves the notes and the
		// gallery as they were.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_EDIT_FOCUS_NOTES) {
				lblFocusNotes.setText(data.getStringExtra("edit_text"));
				saveNotes();
			}
			if (requestCode == REQUEST_CODE_ADD_PHOTO) {
				boolean isCamera;
				// A camera app that was given EXTRA_OUTPUT may return no Intent at all, or one
				// with no action and no data, so both count as a camera shot. A result with no
				// action but with data counts as a gallery pick.
				if (data == null) {
					isCamera = true;
				} else {
					final String action = data.getAction();
					if (action == null) {
						isCamera = data.getData() == null;
					} else {
						isCamera = action
								.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}

				Uri selectedImageUri;
				if (isCamera) {
					selectedImageUri = fileUri;
				} else {
					selectedImageUri = data == null ? null : data.getData();
				}
				// Querying the MediaStore DATA column turns the chosen uri into a file path that
				// BitmapFactory can read. When no cursor comes back, the path of fileUri is used
				// instead.
				String[] medData = { MediaStore.Images.Media.DATA };
				// A result without a uri is ignored below.
				Cursor picCursor = selectedImageUri == null ? null : managedQuery(selectedImageUri, medData,
						null, null, null);
				String imgPath;

				if (picCursor != null) {
					int index = picCursor.getColumnIndexOrThrow(
							MediaStore.Images.Media.DATA);
					picCursor.moveToFirst();
					imgPath = picCursor.getString(index);
				} else {
					imgPath = fileUri.getPath();
				}

				if (selectedImageUri != null) {
					// The sample size divides the shorter edge by its target. A 3264x2448 (width x
					// height) landscape photo gives round(2448 / 400) = 6. A 2448x3264 portrait
					// photo gives round(2448 / 600) = 4. Images within both targets keep a sample
					// size of 1.
					final int targetHeight = 400;
					final int targetWidth = 600;
					// Read only the image bounds first
					BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
					bmpOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imgPath, bmpOptions);
					int currHeight = bmpOptions.outHeight;
					int currWidth = bmpOptions.outWidth;
					int sampleSize = 1;

					if (currHeight > targetHeight || currWidth > targetWidth) {
						if (currWidth > currHeight)
							sampleSize = Math.round((float) currHeight
									/ (float) targetHeight);
						else
							sampleSize = Math.round((float) currWidth
									/ (float) targetWidth);
					}
					// Create the bitmap from file

					bmpOptions.inSampleSize = sampleSize;
					bmpOptions.inJustDecodeBounds = false;
					Bitmap pic = BitmapFactory.decodeFile(imgPath, bmpOptions);

					imgAdapt.addPic(pic, imgPath);
					// Setting the adapter again makes the gallery show the picture just added.
					imageGallery.setAdapter(imgAdapt);
					saveLocalMediaReference(imgPath);
					galleryView.setVisibility(ImageView.VISIBLE);
				}

			}

		}
	}

	/**
	 * Records the image path as a local media reference under the focus area's uuid and audit id,
	 * together with the try-mode flag. It also marks the focus area media-connected, which
	 * retrieveMediaThumbsFromCloud checks, and sets the transfer states in the same way as
	 * saveNotes.
	 */
	private void saveLocalMediaReference(String imagePath) {
		localMediaReference = new LocalMediaReference();
		// The focus area's uuid is generated with its first photo and reused for every later one.
		if (uuid == null)
			uuid = LocalMediaReference.generateUUID();
		localMediaReference.setAuditId(auditId);
		localMediaReference.setUuid(uuid);
		//Don't sync again if we are in try me-mode
		if (!app.isTrying()) {
			currentAudit.setTransferState(TransferState.QUEUED);
			currentFocusArea.setTransferState(TransferState.QUEUED);
		} else {
			currentAudit.setTransferState(TransferState.SENT_OK);
			currentFocusArea.setTransferState(TransferState.SENT_OK);
		}
		currentFocusArea.setUuid(uuid);
		currentFocusArea.setMediaConnected(true);
		localMediaReference.setLocalMediaPath(imagePath);
		
		localMediaReference.setTryMe(app.isTrying());
		// The media reference, audit and focus area are saved in one transaction so they commit or
		// roll back together. The broadcast below is sent only after a commit.
		Transaction tx = DbHelper.createTransaction(this);
		try {
			tx.begin();
			localMediaReference.save(tx);
			currentAudit.save(tx);
			currentFocusArea.save(tx);
			tx.commit();
		} catch (SQLException e) {
			if (tx.isActive())
				tx.rollback();
			Toast.makeText(this, R.string.general_save_error, Toast.LENGTH_LONG).show();
			return;
		}
		sendEditedBroadcast();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * For a CheckBox the checked state has already flipped when this runs, so a refused change is
	 * undone by flipping it back. Completion may change only in Planned or Scheduled audits, and
	 * notes only when the audit is not Closed. Adding photos and showing documents are not checked
	 * against the audit state.
	 */
	@Override
	public void onClick(View v) {
		if (v == chkComplete) {
			if (this.checkCompleteChangeAllowed()) {
				saveCompleted();
			} else {
				chkComplete.setChecked(!chkComplete.isChecked());
				Toast.makeText(
						this,
						getString(R.string.focus_area_info_message_complete_change_allowed),
						Toast.LENGTH_SHORT).show();
			}
		} else if (v == btnFocusNotes) {
			if (this.checkModifyAllowed()) {
				startFocusNotesEditor();
			} else {
				Toast.makeText(this,
						getString(R.string.audit_info_message_change_not_allowed),
						Toast.LENGTH_SHORT).show();
			}


		} else if (v == btnAddPhoto) {
			addPhoto();
		} else if (v == btnShowDocuments) {
			showDocuments();
		}
	}

	/**
	 * Passes the same three keys that onCreate used to count the documents, so the list matches
	 * the button's visibility.
	 */
	private void showDocuments() {
		Intent intent = new Intent(this, DocumentListActivity.class);
		intent.putExtra("auditId", currentFocusArea.getAuditId());
		intent.putExtra("referenceStandard",
				currentFocusArea.getReferenceStandard());
		intent.putExtra("referenceId", currentFocusArea.getReferenceId());
		startActivity(intent);
	}

	/**
	 * The output file is chosen before the chooser opens, so a camera app can write straight to
	 * it. One explicit capture intent is built for each activity that answers
	 * ACTION_IMAGE_CAPTURE, each carrying EXTRA_OUTPUT. These are offered beside the image-picker
	 * chooser, and both kinds of result return under REQUEST_CODE_ADD_PHOTO.
	 */
	private void addPhoto() {
		try {
			this.fileUri = this.getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		} catch (IOException e) {
			Log.e(TAG, "Error getting file name.", e);
			Toast.makeText(this,
					getString(R.string.audit_file_write_error),
					Toast.LENGTH_LONG).show();
			return;
		}
		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> listCam = packageManager.queryIntentActivities(
				captureIntent, 0);
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName,
					res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, this.fileUri);
			cameraIntents.add(intent);
		}

		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		final Intent chooserIntent = Intent.createChooser(galleryIntent,
				"Select Source");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				cameraIntents.toArray(new Parcelable[0]));
		startActivityForResult(chooserIntent, REQUEST_CODE_ADD_PHOTO);

	}

	/**
	 * Only an audit in the Closed state blocks editing. Every other state allows it.
	 */
	private boolean checkModifyAllowed() {
		if (this.currentAudit.getState().equals("Closed"))
			return false;
		else
			return true;
	}

	/**
	 * Unlike checkModifyAllowed, this is an allow list: any state other than Planned or Scheduled,
	 * Closed included, refuses the change.
	 */
	private boolean checkCompleteChangeAllowed() {
		String state = this.currentAudit.getState();
		if (state.equals("Planned") || state.equals("Scheduled"))
			return true;
		else
			return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Camera output URI to survive device rotates
		if (this.fileUri != null) {
			outState.putString("imageURI", this.fileUri.toString());
		}

	}

	/**
	 * Restores the camera target so that a photo result arriving after the activity was recreated
	 * still finds the file chosen in addPhoto.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("imageURI")) {
			this.fileUri = Uri.parse(savedInstanceState.getString("imageURI"));
		}
	}

	/**
	 * The only type getOutputMediaFile accepts.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;

	/**
	 * Progress updates are not shown. Only completion changes the UI.
	 */
	@Override
	public void onAsyncTaskProgress(Object sender, Object[] progress) {

	}

	@Override
	public void onAsyncTaskFinished(Object sender, Object result) {
		// When the thumbnails arrive, the gallery is rebuilt so the adapter picks up the stored
		// items. A screen that was left meanwhile shows nothing.
		if (isFinishing())
			return;
		if (sender instanceof MediaItemRetrieverAsync) {
			setupGallery();
			progressLayout.setVisibility(View.GONE);
		}
		// The popup reads galleryItem, which still holds the entry whose click started this fetch.
		if (sender instanceof MediaItemFullRetrieverAsync) {
			popupImage(true);
			progressLayout.setVisibility(View.GONE);
		}

	}
}

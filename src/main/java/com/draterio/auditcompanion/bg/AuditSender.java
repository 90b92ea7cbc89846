/*
 * Pushes each audit waiting for transfer to the cloud when the device is online. For each audit it
 * first sends that audit's queued focus areas, then the audit itself, and uploads their local
 * images when the configuration allows media. Each outcome is recorded in the local database as a
 * transfer state and message. A business error posts a notification that opens the audit, and a
 * completed send broadcasts an update intent. doWorkWhileAwake must run first, because it sets the
 * context and config fields that the other methods read.
 */
package com.draterio.auditcompanion.bg;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.Utils;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.AuditState;
import com.draterio.auditcompanion.AuditTabActivity;
import com.draterio.auditcompanion.R;
import com.draterio.auditcompanion.TransferState;
import com.draterio.auditcompanion.cloud.CloudAudit;
import com.draterio.auditcompanion.cloud.CloudAuditProxy;
import com.draterio.auditcompanion.cloud.CloudFocusArea;
import com.draterio.auditcompanion.cloud.CloudFocusAreaProxy;
import com.draterio.auditcompanion.cloud.CloudMedia;
import com.draterio.auditcompanion.cloud.CloudMediaProxy;
import com.draterio.auditcompanion.storage.Audit;
import com.draterio.auditcompanion.storage.Configuration;
import com.draterio.auditcompanion.storage.FocusArea;
import com.draterio.auditcompanion.storage.LocalMediaReference;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class AuditSender extends AwakeIntentService {
  private static final String TAG = AuditSender.class.getSimpleName();
  /**
   * The focus-area and audit error notifications share this id, so a later error notification
   * replaces the one already shown.
   */
  private static final int NOTIFICTAION_ID = 1;
  /**
   * Limit in pixels for the longer image edge before resizeImage samples the image down.
   */
  private static int MAX_IMAGE_EDGE_SIZE = 1024;
  /**
   * JPEG quality on the 0 to 100 scale of Bitmap.compress.
   */
  private static int JPEG_QUALITY_INDEX = 50;

  /**
   * Application context, set at the start of each run and used by every helper for database, cloud
   * and broadcast calls.
   */
  private Context context;

  /**
   * Reloaded each run; its media flag decides whether any images are uploaded.
   */
  Configuration config;

  public AuditSender() {
    super("AuditSender");
  }

  /**
   * Sends all audits that are waiting for transfer.
   * 
   */
  @Override
  protected void doWorkWhileAwake(Intent intent) {
    context = getApplicationContext();

    config = Configuration.get(this);

    // When offline, nothing is read or changed, and the audits keep their states until a later
    // run.
    if (Utils.isOnline(context)) {
      Log.d(TAG, "doWorkWhileAwake(): online..sending audits");
      try {
        // The list is a snapshot, so each audit is reloaded by row id inside its own transaction
        // to pick up changes made since the listing.
        for (Audit audit : Audit.getWaitingForTransfer(context)) {
          Audit currentAudit = null;

          {
            Transaction tx = DbHelper.createTransaction(context);
            tx.begin();
            currentAudit = Audit.getByRowId(tx, audit.getRowId());
            // audits marked as not sent, or removed since, are left as they are
            if (currentAudit != null && currentAudit.getTransferState() != TransferState.NOT_SENT) {
              currentAudit.setTransferState(TransferState.IN_TRANSIT);
              currentAudit.setTransferMessage(null);
              currentAudit.save(tx);
            }
            tx.commit();
          }

          // True only when the reload found the row and the block above moved it to IN_TRANSIT, so
          // an audit that is NOT_SENT or deleted is skipped.
          if (currentAudit != null && currentAudit.getTransferState() == TransferState.IN_TRANSIT) {
            sendAuditToCloud(currentAudit);
          }
        }
      } catch (Exception e) {
        // sendAuditToCloud handles its own cloud and runtime errors, so this catch is typically
        // reached by failures in listing or reloading audits, and it ends the loop for all
        // remaining audits.
        Log.e(TAG, "doWorkWhileAwake(): sending stopped", e);
      }
    }
  }

  /**
   * Focus areas go first, and the audit is sent only if none of them failed, so the audit is never
   * marked sent or completed while a focus area is in error. Each save runs in its own
   * transaction, so progress made before a failure stays stored.
   */
  private void sendAuditToCloud(Audit currentAudit) {
    try {
      boolean hasError = false;

      // Checked again because connectivity can drop while earlier audits are being sent.
      if (Utils.isOnline(context)) {
        Log.d(TAG, "sendAuditToCloud(): online");

        List<FocusArea> focusAreas = FocusArea.getAllForAuditIdAsList(context, currentAudit.getAuditId());

        // modify focus areas first
        for (FocusArea focusArea : focusAreas) {
          Log.d(TAG, "sending focus area to cloud");
          // Only QUEUED focus areas are sent; any other state is left untouched.
          if (focusArea.getTransferState().equals(TransferState.QUEUED)) {
            CloudFocusArea result = modifyFocusArea(focusArea, currentAudit);
            // A business error comes back inside the response rather than as an exception.
            if (result.hasError()) {
              Log.d(TAG, "modifyFocusArea(): has error!");
              // Blocks the audit send below, but the loop still goes on with the remaining focus
              // areas.
              hasError = true;
              focusArea.setTransferState(TransferState.BUSINESS_ERROR);
              focusArea.setTransferMessage(result.getError().getErrorText());
              NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.notification48x)
                  .setContentTitle(getText(R.string.focus_area_send_error_notification))
                  .setContentText(result.getError().getErrorText()).setAutoCancel(true);
              // when the user clicks on the notification, go to the failing audit
              Intent resultIntent = new Intent(this, AuditTabActivity.class);
              // These extras tell AuditTabActivity which audit to show.
              resultIntent.putExtra("rowId", currentAudit.getRowId());
              resultIntent.putExtra("company", currentAudit.getCompany());
              TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
              // Add back stack
              stackBuilder.addParentStack(AuditTabActivity.class);
              // Add Intent that starts the Activity
              stackBuilder.addNextIntent(resultIntent);
              // Request code 0 is reused for every notification, so FLAG_UPDATE_CURRENT replaces
              // the extras of any existing pending intent with this audit's.
              PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
              mBuilder.setContentIntent(resultPendingIntent);
              NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
              mNotificationManager.notify(NOTIFICTAION_ID, mBuilder.build());
            } else {
              // Keeps the server id and version so the next MODIFY addresses the same cloud
              // record.
              focusArea.setObjId(result.objId);
              focusArea.setObjVersion(result.objVersion);
              focusArea.setTransferState(TransferState.SENT_OK);
            }
            // The finally block rolls back only when commit was not reached, for example after
            // save throws.
            Transaction tx = DbHelper.createTransaction(context);
            try {
              tx.begin();
              focusArea.save(tx);
              tx.commit();
            } finally {
              if (tx.isActive())
                tx.rollback();
            }

            // handle attached images, if any
            if (!result.hasError() && focusArea.getUuid() != null && config.isCanHandleMedia()) {
              String mediaLibraryId = "";

              Log.d(TAG, "trying to send focus area images to cloud");
              Log.d(TAG, "current focus area UUID: " + focusArea.getUuid());

              for (LocalMediaReference lmi : LocalMediaReference.getAllAsListForUuid(context, focusArea.getUuid())) {
                CloudMedia picResult = createMedia(focusArea, "IMAGE", lmi.getLocalMediaPath(), focusArea.getReferenceStandardDesc(), mediaLibraryId, result.objId);
                // A failed image keeps its local reference, and hasError stays unchanged, so the
                // audit is still sent; the stored state reflects the last image processed.
                if (picResult.hasError()) {
                  focusArea.setTransferState(TransferState.BUSINESS_ERROR);
                  focusArea.setTransferMessage(picResult.getError().getErrorText());
                } else {
                  focusArea.setTransferState(TransferState.SENT_OK);
                  focusArea.setMediaLibraryId(picResult.mediaLibraryId);
                  Log.d(TAG, "setting media library id for focus area: " + picResult.mediaLibraryId);
                  tx = DbHelper.createTransaction(context);
                  try {
                    tx.begin();
                    // Removing the reference after a successful upload stops a later run from
                    // uploading the same image again.
                    int count = LocalMediaReference.deleteByRowId(tx, lmi.getRowId());
                    Log.d(TAG, "Deleting local media references to avoid duplicates, count: " + count);
                    tx.commit();
                  } finally {
                    if (tx.isActive()) {
                      tx.rollback();
                    }
                  }
                }
                // Saved after every image so the stored state and library id keep pace with the
                // uploads.
                tx = DbHelper.createTransaction(context);
                try {
                  tx.begin();
                  focusArea.save(tx);
                  tx.commit();
                } finally {
                  if (tx.isActive())
                    tx.rollback();
                }
              }
            }
          }
        }

        // When a focus area failed, the audit is neither sent nor saved here, so it keeps the
        // IN_TRANSIT state set before this call, and no update broadcast goes out.
        if (!hasError) {
          // Sent with the COMPLETE action when the audit is complete, otherwise with MODIFY.
          CloudAudit audit = modifyAudit(currentAudit);
          if (audit.hasError()) {
            Log.d(TAG, "sendAuditToCloud(): has error!");
            currentAudit.setTransferState(TransferState.BUSINESS_ERROR);
            currentAudit.setTransferMessage(audit.getError().getErrorText());
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.notification48x)
                .setContentTitle(getText(R.string.audit_send_error_notification)).setContentText(audit.getError().getErrorText()).setAutoCancel(true);
            // when the user clicks on the notification, go to the failing audit
            Intent resultIntent = new Intent(this, AuditTabActivity.class);
            resultIntent.putExtra("rowId", currentAudit.getRowId());
            resultIntent.putExtra("company", currentAudit.getCompany());
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Add back stack
            stackBuilder.addParentStack(AuditTabActivity.class);
            // Add Intent that starts the Activity
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIFICTAION_ID, mBuilder.build());
          } else {
            currentAudit.setObjId(audit.objId);
            currentAudit.setObjVersion(audit.objVersion);
            currentAudit.setTransferState(TransferState.SENT_OK);

            // if audit is complete set state
            if (currentAudit.isComplete()) {
              // The local state becomes Completed only after the cloud accepted the COMPLETE
              // action.
              currentAudit.setState(AuditState.Completed.toString());
            }
          }
          Transaction tx = DbHelper.createTransaction(context);
          try {
            tx.begin();
            currentAudit.save(tx);
            tx.commit();
          } finally {
            if (tx.isActive())
              tx.rollback();
          }

          // handle attached images, if any
          if (!audit.hasError() && currentAudit.getUuid() != null && config.isCanHandleMedia()) {
            String mediaLibraryId = "";

            Log.d(TAG, "trying to send audit images to cloud");
            Log.d(TAG, "current audit UUID: " + currentAudit.getUuid());

            for (LocalMediaReference lmi : LocalMediaReference.getAllAsListForUuid(context, currentAudit.getUuid())) {
              // For audit images the audit id serves as the media description.
              CloudMedia picResult = createMedia(currentAudit, "IMAGE", lmi.getLocalMediaPath(), currentAudit.getAuditId(), mediaLibraryId, audit.objId);
              if (picResult.hasError()) {
                currentAudit.setTransferState(TransferState.BUSINESS_ERROR);
                currentAudit.setTransferMessage(picResult.getError().getErrorText());
              } else {
                currentAudit.setTransferState(TransferState.SENT_OK);
                currentAudit.setMediaLibraryId(picResult.mediaLibraryId);
                Log.d(TAG, "setting media library id for current audit: " + picResult.mediaLibraryId);
                tx = DbHelper.createTransaction(context);
                try {
                  tx.begin();
                  int count = LocalMediaReference.deleteByRowId(tx, lmi.getRowId());
                  Log.d(TAG, "Deleting local media references to avoid duplicates, count: " + count);
                  tx.commit();
                } finally {
                  if (tx.isActive()) {
                    tx.rollback();
                  }
                }
              }
              tx = DbHelper.createTransaction(context);
              try {
                tx.begin();
                currentAudit.save(tx);
                tx.commit();
              } finally {
                if (tx.isActive())
                  tx.rollback();
              }
            }
          }

          // Broadcast after both success and a business error, carrying the row id so listeners
          // can refresh that audit.
          Intent i = new Intent();
          i.setAction("com.draterio.auditcompanion.AUDIT_UPDATED_ALARM_INTENT");
          i.putExtra("rowId", currentAudit.getRowId());
          context.sendBroadcast(i);
        }
      }
    } catch (UnauthorizedException e) {
      // These three cases are only logged, and the audit keeps its last saved state; for example,
      // it stays IN_TRANSIT if a focus-area call threw.
      Log.d(TAG, "Error: Unauthorized.");
    } catch (OfflineException e) {
      Log.d(TAG, "Error: Not online.");
    } catch (CloudException ex) {
      Log.e(TAG, "Error: Cloud exception: " + ex.getMessage());
    } catch (RuntimeException ex) {
      // Any other error ends the sending of this audit only. The audit shows it instead of staying
      // in transit, and the remaining audits are still sent.
      Log.e(TAG, "Error sending audit " + currentAudit.getAuditId(), ex);
      currentAudit.setTransferState(TransferState.BUSINESS_ERROR);
      // The stored message is the exception's class name and message.
      currentAudit.setTransferMessage(ex.toString());
      Transaction tx = DbHelper.createTransaction(context);
      try {
        tx.begin();
        currentAudit.save(tx);
        tx.commit();
      } finally {
        if (tx.isActive())
          tx.rollback();
      }
    }
  }

  /**
   * Sends the focus area's current fields as a MODIFY record under its stored id and version, and
   * returns the first element of the proxy's reply.
   */
  private CloudFocusArea modifyFocusArea(FocusArea focusArea, Audit currentAudit) throws UnauthorizedException, OfflineException, CloudException {
    Log.d(TAG, "modifyFocusArea()");
    CloudRecord rec = new CloudRecord();
    rec.addParam("ObjId", focusArea.getObjId());
    rec.addParam("ObjVersion", focusArea.getObjVersion());
    rec.addParam("AuditId", focusArea.getAuditId());
    rec.addParam("ReferenceStandard", focusArea.getReferenceStandard());
    rec.addParam("ReferenceId", focusArea.getReferenceId());
    rec.addParam("FocusNotes", focusArea.getFocusNotes());
    // The completion flag travels as the string TRUE or FALSE in the CompletedDb field.
    String completed = "";
    if (focusArea.isCompleted()) {
      completed = "TRUE";
    } else {
      completed = "FALSE";
    }
    rec.addParam("CompletedDb", completed);
    rec.addParam("RecordAction", "MODIFY");

    return new CloudFocusAreaProxy(context).put("AuditCompanion.AudAuditFocusArea", rec)[0];
  }

  /**
   * The record action is COMPLETE when the audit is complete, which lets sendAuditToCloud set the
   * local Completed state on success.
   */
  private CloudAudit modifyAudit(Audit audit) throws UnauthorizedException, OfflineException, CloudException {
    Log.d(TAG, "modifyAudit()");
    CloudRecord rec = new CloudRecord();
    rec.addParam("ObjId", audit.getObjId());
    rec.addParam("ObjVersion", audit.getObjVersion());
    rec.addParam("AuditId", audit.getAuditId());
    rec.addParam("InternalNotes", audit.getInternalNotes());
    rec.addParam("GeneralNotes", audit.getGeneralNotes());
    if (audit.isComplete()) {
      rec.addParam("RecordAction", "COMPLETE");
    } else {
      rec.addParam("RecordAction", "MODIFY");
    }

    return new CloudAuditProxy(context).put("AuditCompanion.Audit", rec)[0];
  }

  /**
   * The type of record chooses the cloud entity and its key fields. Any type other than Audit or
   * FocusArea throws IllegalArgumentException, which sendAuditToCloud turns into BUSINESS_ERROR.
   */
  private CloudMedia createMedia(Object record, String mediaType, String mediaFileName, String mediaDescription, String mediaLibraryId, String ifsappObjId)
      throws UnauthorizedException, OfflineException, CloudException {

    Log.d(TAG, "createMedia()");
    // Keeps the text after the last slash; for example, /pics/a.jpg gives a.jpg, and a path
    // without a slash gives lastIndexOf -1 plus 1, which is 0, so the whole string is kept.
    String filename = mediaFileName.substring(mediaFileName.lastIndexOf("/") + 1, mediaFileName.length());

    CloudRecord rec = new CloudRecord();
    rec.addParam("Name", filename);
    rec.addParam("Description", mediaDescription);
    rec.addParam("MediaItemTypeDb", mediaType);
    rec.addParam("IfsappObjId", ifsappObjId);
    rec.addParam("MediaLibraryId", mediaLibraryId);

    // add image only if its an image file
    if ("IMAGE".equals(mediaType)) {
      // resizeImage can return null when the file cannot be decoded.
      rec.addParam("Media", resizeImage(mediaFileName));
    }

    // create media item

    CloudMedia[] response;
    if (record instanceof Audit) {
      rec.addParam("AuditId", ((Audit) record).getAuditId());
      response = new CloudMediaProxy(context).put("AuditCompanion.AuditMedia", rec);
    } else if (record instanceof FocusArea) {
      rec.addParam("AuditId", ((FocusArea) record).getAuditId());
      rec.addParam("ReferenceStandard", ((FocusArea) record).getReferenceStandard());
      rec.addParam("ReferenceId", ((FocusArea) record).getReferenceId());
      response = new CloudMediaProxy(context).put("AuditCompanion.FocusAreaMedia", rec);
    } else {
      throw new IllegalArgumentException("Not a valid object type");
    }

    // Only the first reply element is used.
    return response[0];
  }

  /**
   * Returns the image as JPEG bytes at quality JPEG_QUALITY_INDEX, sampled down when an edge
   * exceeds MAX_IMAGE_EDGE_SIZE; null when the file is gone or cannot be decoded, so no media is
   * sent and the cloud's answer reports it.
   */
  private byte[] resizeImage(String fileName) {
    // The first options object only reads the bounds, and the second controls the real decode.
    BitmapFactory.Options inOptions = new BitmapFactory.Options();
    BitmapFactory.Options outOptions = new BitmapFactory.Options();

    // do not change density.
    inOptions.inScaled = false;
    outOptions.inScaled = false;

    // With this set, decodeFile returns no bitmap and only fills outWidth and outHeight.
    inOptions.inJustDecodeBounds = true;

    @SuppressWarnings("unused")
    Bitmap bitmap = BitmapFactory.decodeFile(fileName, inOptions);

    // if dimensions have been read check if they exceed maximum
    if (inOptions.outHeight > MAX_IMAGE_EDGE_SIZE || inOptions.outWidth > MAX_IMAGE_EDGE_SIZE) {
      // calculate sample size

      int scale = (int) Math.pow(
          2,
          Math.round(Math.log((MAX_IMAGE_EDGE_SIZE / ((double) Math.max(inOptions.outHeight, inOptions.outWidth)))) / Math.log(0.5)));

      // Scale is 2 raised to round(log2(longest edge / 1024)). For 4000 px: 4000/1024 is about
      // 3.91, log2 gives 1.97, which rounds to 2, so the scale is 4 and the edge becomes 1000 px.
      // For 1100 px the exponent rounds to 0, so the scale is 1 and the image keeps 1100 px; a
      // scale of 2 starts at about 1449 px.
      outOptions.inSampleSize = scale;
      bitmap = BitmapFactory.decodeFile(fileName, outOptions);
    } else {
      // Images within the limit are decoded at full size.
      outOptions.inSampleSize = 1;
      bitmap = BitmapFactory.decodeFile(fileName, outOptions);
    }

    // The decode returns null when the file is gone or unreadable.
    if (bitmap == null) {
      return null;
    }
    // create byte array output stream
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // write bitmap to bytearray and perform jpeg compression
    bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY_INDEX, bos);
    // convert to byte array
    byte[] bytes = bos.toByteArray();
    return bytes;
  }
}

/*
 * Describes one downloadable document that belongs to an audit, or through reference standard and
 * id to a focus area, together with its local row id. It builds the download request and the file
 * name from five identifying parts plus the extension.
 */
package com.draterio.auditcompanion.cloud;

import android.net.Uri;

import com.draterio.apputils.DownloadableCloudResource;

public class Document extends DownloadableCloudResource {

    /**
     * Local database row id, kept apart from the cloud identifiers.
     */
    private long rowId;
    private String auditId;
    private String referenceStandard;
    private String referenceId;

    private String docClass;
    private String docNo;
    private String docSheet;
    private String docRev;
    private int fileNo;
    private String fileExtension;
    private String docTitle;

    private boolean downloadable;

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getAuditId() {
        return auditId;
    }

    public void setAuditId(String auditId) {
        this.auditId = auditId;
    }

    public String getReferenceStandard() {
        return referenceStandard;
    }

    public void setReferenceStandard(String referenceStandard) {
        this.referenceStandard = referenceStandard;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getDocClass() {
        return docClass;
    }

    public void setDocClass(String docClass) {
        this.docClass = docClass;
    }

    public String getDocNo() {
        return docNo;
    }

    public void setDocNo(String docNo) {
        this.docNo = docNo;
    }

    public String getDocSheet() {
        return docSheet;
    }

    public void setDocSheet(String docSheet) {
        this.docSheet = docSheet;
    }

    public String getDocRev() {
        return docRev;
    }

    public void setDocRev(String docRev) {
        this.docRev = docRev;
    }

    public int getFileNo() {
        return fileNo;
    }

    public void setFileNo(int fileNo) {
        this.fileNo = fileNo;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getDocTitle() {
        return docTitle;
    }

    public void setDocTitle(String docTitle) {
        this.docTitle = docTitle;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    @Override
    public String getFileName() {
        // With docClass "A", docNo "1", docSheet "2", docRev "B", fileNo 3 and fileExtension "pdf"
        // this gives "A-1-2-B-3.pdf". A null field appears as "null" through string concatenation.
        return docClass + "-" + docNo + "-" + docSheet + "-" + docRev + "-" + fileNo + "." + fileExtension;
    }
    
    @Override
    public void setQueryParams(Uri.Builder uriBuilder) {
        // Only the five identifying parts are sent; the extension and title are not.
        uriBuilder.appendQueryParameter("docClass", docClass);
        uriBuilder.appendQueryParameter("docNo", docNo);
        uriBuilder.appendQueryParameter("docSheet", docSheet);        
        uriBuilder.appendQueryParameter("docRev", docRev);
        uriBuilder.appendQueryParameter("fileNo", Integer.toString(fileNo));
    }
    
    @Override
    public String getTitle() {
        return docTitle;
    }
    
    @Override
    public String getDescription() {
        // The description is the file name, so both change with the same fields.
        return getFileName();
    }
}

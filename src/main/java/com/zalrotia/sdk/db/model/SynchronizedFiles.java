/*
 * Copies an upload record into the synchronized_files table and keeps the source row's local id
 * alongside the copy. Its one static method, storeUploadFile, reads each listed field from an
 * UploadFiles instance through its getter. It writes the value into a fresh SynchronizedFiles
 * through the matching setter and saves the result as a new row.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(id = "_id", name = "synchronized_files")
public class SynchronizedFiles extends UploadFiles {

  /**
   * Database id of the UploadFiles row this copy was made from. It is stored as a plain long, so
   * loading a SynchronizedFiles does not fetch that source row.
   */
  @Column(name = "upload_file_local_id")
  private long uploadFileLocalId;

  public void setUploadFileLocalId(long id)
  {
    this.uploadFileLocalId = id;
  }

  /**
   * A null argument is ignored. Each call builds and saves a new row, so calling twice for the
   * same source yields two rows with the same upload_file_local_id; nothing here looks for an
   * existing copy.
   */
  public static void storeUploadFile(UploadFiles uploadFiles)
  {
    if (uploadFiles == null)
      return;

    SynchronizedFiles file = new SynchronizedFiles();
    // getId() returns the source's boxed database id. If the source was never saved it is null,
    // and unboxing it into the long parameter throws a NullPointerException before anything is
    // stored.
    file.setUploadFileLocalId(uploadFiles.getId());
    file.setUploadFileLocalId(uploadFiles.getId());
    file.setType(uploadFiles.getType());
    file.setClaims(uploadFiles.getClaims());
    file.setDemonstration(uploadFiles.getDemonstration());
    // The user, claims and demonstration references are copied as they are, so the new row points
    // at the same related records as the source.
    file.setUser(uploadFiles.getUser());
    file.setStatus(uploadFiles.getStatus());
    file.setClaimId(uploadFiles.getClaimId());
    file.setDemonstrationId(uploadFiles.getDemonstrationId());
    file.setDemonstrationUUID(uploadFiles.getDemonstrationUUID());
    file.setVideoUUID(uploadFiles.getVideoUUID());
    file.setPhotoUUID(uploadFiles.getPhotoUUID());
    file.setAttachmentUUID(uploadFiles.getAttachmentUUID());
    file.setLongitude(uploadFiles.getLongitude());
    file.setLatitude(uploadFiles.getLatitude());
    file.setOffset(uploadFiles.getOffset());
    file.setFileSize(uploadFiles.getFileSize());
    file.setFilePath(uploadFiles.getFilePath());
    file.setChecksum(uploadFiles.getChecksum());
    file.setDuration(uploadFiles.getDuration());
    file.setAudioStatus(uploadFiles.getAudioStatus());
    file.setVideoBitrate(uploadFiles.getVideoBitrate());
    file.setWidth(uploadFiles.getWidth());
    file.setHeight(uploadFiles.getHeight());
    file.setAudioChannels(uploadFiles.getAudioChannels());
    file.setAudioBitrate(uploadFiles.getAudioBitrate());
    file.setFps(uploadFiles.getFps());
    file.setAuditStreamType(uploadFiles.getAuditStreamType());
    file.setCallStatus(uploadFiles.isCallStatus());
    file.setDemonstrationCode(uploadFiles.getDemonstrationCode());
    file.setCreateDateTime(uploadFiles.getCreateDateTime());
    file.setDemoRequestID(uploadFiles.getDemoRequestID());
    file.setVideoRequestID(uploadFiles.getVideoRequestID());
    file.setPhotoRequestID(uploadFiles.getPhotoRequestID());
    file.setAttachmentRequestID(uploadFiles.getAttachmentRequestID());
    file.setThumbnailPath(uploadFiles.getThumbnailPath());
    file.setSyncTimestamp(uploadFiles.getSyncTimestamp());
    file.setAwsIsUpload(uploadFiles.isAwsIsUpload());
    file.setAwsKey(uploadFiles.getAwsKey());
    file.setAwsPolicy(uploadFiles.getAwsPolicy());
    file.setAwsUploadId(uploadFiles.getAwsUploadId());
    file.setAwsSignature(uploadFiles.getAwsSignature());
    file.setVideoLinkId(uploadFiles.getVideoLinkId());
    file.setCreateLinkTimestamp(uploadFiles.getCreateLinkTimestamp());
    file.setPosition(uploadFiles.getPosition());
    file.setUploadPriority(uploadFiles.getUploadPriority());
    file.setTitle(uploadFiles.getTitle());
    file.setAttachmentType(uploadFiles.getAttachmentType());
    file.setRemoteId(uploadFiles.getRemoteId());
    file.setFileExtension(uploadFiles.getFileExtension());
    file.setMimeType(uploadFiles.getMimeType());
    file.setContentCreatedAt(uploadFiles.getContentCreatedAt());
    file.setExternalFilePath(uploadFiles.getExternalFilePath());
    // save() writes the copy as its own row with its own id; the source UploadFiles row is left
    // unchanged.
    file.save();
  }
}

/*
 * Stores the ETag and part number of each finished part of an S3 multipart upload, tied to either
 * an UploadFiles or a BackupFiles row, so the part list can be rebuilt later. addPartETag records
 * one part per call, getPartETags reads them back sorted by part number as PartETag objects, and
 * clearPartETags deletes all parts of a row. Each public method first checks that the model is one
 * of those two types and throws a RuntimeException otherwise.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.amazonaws.services.s3.model.PartETag;

import java.util.ArrayList;
import java.util.List;

@Table(id = "_id", name = "upload_file_etag")
public class UploadFileETag extends Model {

  @Column(name = "e_tag")
  private String eTag;

  @Column(name = "part_number")
  private int partNumber;

  /**
   * On any row written by addPartETag exactly one of upload_files and backup_files is set; the
   * other stays null.
   */
  @Column(name = "upload_files")
  private UploadFiles uploadFiles;

  @Column(name = "backup_files")
  private BackupFiles backupFiles;

  /**
   * Runs in a transaction, so the row is committed only if validation and save both succeed. An
   * exception skips setTransactionSuccessful, and endTransaction then rolls back.
   */
  public static void addPartETag(Model model, PartETag partETag) {
    ActiveAndroid.beginTransaction();
    try {
      filesTypeValidating(model);
      UploadFileETag uploadFileETag = new UploadFileETag();
      // Subclasses of UploadFiles, such as SynchronizedFiles, also take this branch. Past
      // validation the only other type is BackupFiles, so the cast in the else branch holds.
      if (model instanceof UploadFiles) {
        uploadFileETag.uploadFiles = (UploadFiles) model;
      } else {
        uploadFileETag.backupFiles = (BackupFiles) model;
      }
      addPartETagAndSave(uploadFileETag, partETag);
      ActiveAndroid.setTransactionSuccessful();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }

  private static void addPartETagAndSave(UploadFileETag uploadFileETag, PartETag partETag)
  {
    uploadFileETag.eTag = partETag.getETag();
    uploadFileETag.partNumber = partETag.getPartNumber();
    uploadFileETag.save();
  }

  public static List<PartETag> getPartETags(Model model) {
    filesTypeValidating(model);
    List<UploadFileETag> uploadFileETags;
    if (model instanceof UploadFiles) {
      // Rows are sorted by part number: parts saved in the order 3, 1, 2 come back as 1, 2, 3.
      // This read runs without a transaction.
      uploadFileETags = new Select()
          .from(UploadFileETag.class)
          .where("upload_files=?", model.getId())
          .orderBy("part_number asc")
          .execute();
    } else {
      uploadFileETags = new Select()
          .from(UploadFileETag.class)
          .where("backup_files=?", model.getId())
          .orderBy("part_number asc")
          .execute();
    }
    return getPartETags(uploadFileETags);
  }

  /**
   * Returns an empty list, never null, when no rows match.
   */
  private static List<PartETag> getPartETags(List<UploadFileETag> uploadFileETags) {
    List<PartETag> partETags = new ArrayList<>();
    if (!uploadFileETags.isEmpty())
    {
      for (UploadFileETag uploadFileETag : uploadFileETags)
      {
        partETags.add(new PartETag(uploadFileETag.partNumber, uploadFileETag.eTag));
      }
    }
    return partETags;
  }

  /**
   * Deletes every stored part of the row in one transaction. An invalid type throws inside the try
   * before any delete runs, and the transaction is ended without being marked successful.
   */
  public static void clearPartETags(Model model) {
    ActiveAndroid.beginTransaction();
    try {
      filesTypeValidating(model);
      if (model instanceof UploadFiles)
      {
        new Delete()
            .from(UploadFileETag.class)
            .where("upload_files=?", model.getId())
            .execute();
      } else {
        new Delete()
            .from(UploadFileETag.class)
            .where("backup_files=?", model.getId())
            .execute();
      }
      ActiveAndroid.setTransactionSuccessful();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }

  private static void filesTypeValidating(Model model) throws RuntimeException {
    if (!(model instanceof UploadFiles) && !(model instanceof BackupFiles)) {
      throw new RuntimeException("Invalid file type");
    }
  }
}

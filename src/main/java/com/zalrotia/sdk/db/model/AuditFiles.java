/*
 * Stores audit file records, each a path and a type string, in the audit_file table. add builds,
 * saves and returns one row, and getAuditFiles returns every stored row with no filter or
 * ordering.
 */
package com.zalrotia.sdk.db.model;

import android.provider.BaseColumns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "audit_file", id = BaseColumns._ID)
public class AuditFiles extends Model {

    @Column(name = "audit_file_path")
    private String auditFilePath;

    @Column(name = "audit_file_type")
    private String auditFileType;

    public AuditFiles() {
        super();
    }

    public String getAuditFilePath() {
        return auditFilePath;
    }

    public String getAuditFileType() {
        return auditFileType;
    }

    /**
     * The row is saved before return, so the caller gets an instance that already has its database
     * id.
     */
    public static AuditFiles add(String auditFilePath, String auditFileType) {
        AuditFiles file = new AuditFiles();
        file.auditFilePath = auditFilePath;
        file.auditFileType = auditFileType;
        file.save();
        return file;
    }

    public static List<AuditFiles> getAuditFiles() {
        From select = new Select().from(AuditFiles.class);
        return select.execute();
    }
}

/*
 * Builds diagnostic report emails and queues them for sending as SEND_EMAIL sync tasks. An Email
 * carries a result tag, subject, body, exception text and file info, and its setters trim subject,
 * body and result. The static builders put together a body from getBaseInformation (user, device,
 * network, upload statistics, exception details) and getOfflineFileInformation (the upload queue),
 * then hand the Email to SyncTasks.addTask. getSyncTask and updateExistSyncTask turn an Email into
 * JSON plus a hash, and getEmailFromSyncTask turns a task's JSON back into an Email.
 */
package restmodule.models;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.OfflineUploadStatistic;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.helpers.EmailBlockHelper;
import com.zalrotia.sdk.managers.LvgFirebaseDatabaseManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.NetworkUtils;
import com.zalrotia.sdk.utils.SendEmail;
import com.jaredrummler.android.device.DeviceName;
import com.zalrotia.sdk2.R;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import restmodule.net.Rest;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class Email {

    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";
    public static final String CRITICAL = "CRITICAL";// critical error in app on client
    /**
     * Result tag used for manual log-and-database reports and for backup notices.
     */
    public static final String LOGS_AND_DB = "LOGS_AND_DB";

    /**
     * Has only SOURCE retention, so it marks the intended result strings for readers and tools but
     * is gone at runtime and does not restrict the value.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Result {
    }

    @SerializedName("result")
    private String result;

    @SerializedName("subject")
    private String subject;

    @SerializedName("body")
    private String body;

    @SerializedName("exception")
    private String exception;

    @SerializedName("file_info")
    private String fileInfo;

    public String getResult() {
        return result;
    }

    /**
     * Trims the value, so a null result throws NullPointerException. makeErrorEmail replaces null
     * with FAILURE before it gets here.
     */
    public void setResult(@Result String result) {
        this.result = result.trim();
    }

    public String getException() {
        // Turns a missing exception into an empty string on first read, so getHash and the callers
        // never see null from this getter.
        if (exception == null) {
            exception = "";
        }
        return exception;
    }

    public void setException(String value) {
        exception = value;
    }

    public String getFileInfo() {
        if (fileInfo == null) {
            fileInfo = "";
        }
        return fileInfo;
    }

    public void setFileInfo(String value) {
        fileInfo = value;
    }

    public String getSubject() {
        if (subject == null) {
            subject = "";
        }
        return subject;
    }

    public void setSubject(String value) {
        // Trims the subject, so a null subject throws NullPointerException.
        this.subject = value.trim();
    }

    public String getBody() {
        if (body == null) {
            body = "";
        }
        // Trims again on every read. This covers bodies that Gson wrote straight into the field
        // during deserialization, which does not go through setBody.
        return body.trim();
    }

    public void setBody(String value) {
        this.body = value.trim();
    }

    /**
     * Sets exception and fileInfo to empty strings, so the result of getHash depends only on
     * result and subject.
     */
    public Email(@Result String result, String subject, String body) {
        setResult(result);
        setSubject(subject);
        setBody(body);
        setException("");
        setFileInfo("");
    }

    /**
     * exeption and fileInfo are stored without trimming and may be null; their getters later turn
     * null into an empty string.
     */
    public Email(@Result String result, String subject, String body, String exeption, String fileInfo) {
        setResult(result);
        setSubject(subject);
        setBody(body);
        setException(exeption);
        setFileInfo(fileInfo);
    }

    /**
     * Decodes the task's JSON only when the task exists, has type SEND_EMAIL and has non-empty
     * JSON. In every other case it returns an Email with empty result, subject and body, for which
     * isEmpty is true.
     */
    public static Email getEmailFromSyncTask(SyncTasks syncTask) {
        Email emailReports;
        if (syncTask != null && syncTask.getType() == SyncTasks.Type.SEND_EMAIL && !TextUtils.isEmpty(syncTask.getJson())) {
            String json = syncTask.getJson();
            emailReports = BaseModel.getGson().fromJson(json, getEmailReflectType());
        } else {
            emailReports = new Email("", "", "");
        }
        return emailReports;
    }

    /**
     * Creates a new anonymous TypeToken on each call; the Type is not cached here.
     */
    private static Type getEmailReflectType() {
        return new TypeToken<Email>() {
        }.getType();
    }

    /**
     * True when either the subject or the body is empty; the result tag and the exception are not
     * checked.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(getSubject()) || TextUtils.isEmpty(getBody());
    }

    @Override
    public String toString() {
        return "Email result = " + getResult() + ", " + "subject = " + getSubject();
    }

    /**
     * Joins the decimal hashCodes of result, subject, exception and fileInfo, in that order. The
     * body is left out, so two emails that differ only in body get the same hash. For example,
     * four empty strings each hash to 0, which gives "0000". A negative hashCode adds its minus
     * sign to the string.
     */
    public String getHash() {
        String hash = "";
        hash += getResult().hashCode();
        hash += getSubject().hashCode();
        hash += getException().hashCode();
        hash += getFileInfo().hashCode();
        return hash;
    }

    /**
     * Creates a new task stamped with the current time. updateExistSyncTask does the same but
     * keeps the existing task's timestamp.
     */
    public SyncTasks getSyncTask() {
        SyncTasks syncTasks = new SyncTasks();
        String json = BaseModel.getGson().toJson(this, getEmailReflectType());

        syncTasks.setType(SyncTasks.Type.SEND_EMAIL);
        syncTasks.setJson(json);
        syncTasks.setTaskHash(getHash());
        syncTasks.setTimestamp(new Date(System.currentTimeMillis()));
        return syncTasks;
    }

    /**
     * Overwrites type, JSON and hash on the task it is given and returns that same object; the
     * timestamp is left unchanged.
     */
    public SyncTasks updateExistSyncTask(SyncTasks syncTasks) {
        String json = BaseModel.getGson().toJson(this, getEmailReflectType());

        syncTasks.setType(SyncTasks.Type.SEND_EMAIL);
        syncTasks.setJson(json);
        syncTasks.setTaskHash(getHash());
        return syncTasks;
    }

    /**
     * Returns false and queues nothing when EmailBlockHelper blocks emails for this file.
     * Otherwise it builds the error email, queues it and returns true. The method is synchronized
     * on the Email class, as are the other builders.
     */
    public synchronized static boolean sendError(@Result String result, String subject, UploadFiles uploadFile, Exception exception) {
        if (EmailBlockHelper.isEmailBlockedForFile(uploadFile)) {
            return false;
        }
        Email emailReport = makeErrorEmail(result, subject, uploadFile, exception);
        SyncTasks.addTask(emailReport);
        return true;
    }

    private synchronized static Email makeErrorEmail(@Result String result, String subject, UploadFiles uploadFile, Exception exception) {
        // A SUCCESS tag or a missing tag becomes FAILURE, so an upload error is never reported as
        // a success.
        if (Email.SUCCESS.equals(result) || result == null) {
            result = Email.FAILURE;
        }
        // The subject is turned into the full title before getBaseInformation runs, so the body's
        // "subject =" line shows the whole title.
        subject = Email.getMailTitle("Upload Error: " + subject);
        String fileInfo = uploadFile == null ? "" : uploadFile.getFilePath();
        String info = "";
        info += "UPLOAD ERROR.\n\n";
        info += Email.getBaseInformation(result, subject, exception);
        info += Email.getOfflineFileInformation(uploadFile);
        // Uses the cause's toString when there is a cause, and otherwise the exception's own
        // message, which may be null.
        String exceptionInfo = exception == null ? "" : (exception.getCause() == null ? exception.getMessage() : exception.getCause().toString());
        return new Email(result, subject, info, exceptionInfo, fileInfo);
    }

    /**
     * Joins the app name resource, the environment tag and the title with spaces. For example, app
     * name "X" in staging with title "Upload Error: t" gives "X STAGING Upload Error: t". An empty
     * title leaves a trailing space.
     */
    public static String getMailTitle(String title) {
        String tagEnv = CommonSingleton.getInstance().isStagingEnvironment() ? "STAGING" : "PRODUCTION";
        String tagAppName = LvgApplication.getContext().getResources().getString(R.string.app_name_long);
        return tagAppName + " " + tagEnv + " " + title;
    }

    /**
     * Builds the report header in this order: user and report type, device information, upload
     * statistics, and, only when an exception is given, exception details.
     */
    public synchronized static String getBaseInformation(@Result String result, String subjectIn, Exception exception) {
        String subject = subjectIn;
        Session session = SessionPrefs.getSession();

        String email = null;
        if (session != null) {
            email = session.getEmail();
            // An empty session email is treated as missing, so the header prints "no user auth".
            if (email != null && email.isEmpty()) {
                email = null;
            }
        }
        Context context = LvgApplication.getContext().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String netType = NetworkUtils.getNetworkType();
        boolean mobileEnabled = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Mobile is reported as enabled only when the active network is connected or connecting
        // and is of mobile type. WiFi is read separately from WifiManager, so the report can show
        // WiFi ENABLED while mobile shows DISABLED.
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            if (isConnected) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    mobileEnabled = true;
                }
            }
        }

        TelephonyManager tm = null;
        // The TelephonyManager is fetched only when READ_PHONE_STATE has been granted. Without
        // that permission the carrier is "Not found"; if the operator name itself comes back null,
        // the line prints "none".
        if (CommonUtils.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        String carrierName = tm == null ? "Not found" : tm.getNetworkOperatorName();

        // A null result or subject leaves out that part; getDefaultBody and sendManualReport use
        // this.
        String userAndReportTypeInfo = "User: " + (email == null ? "no user auth" : email) + " " +
                (result == null ? "" : "report type = " + result + ", ") +
                (subject == null ? "" : "subject = " + subject);
        String initInfo = userAndReportTypeInfo + "\n\n\n";
        // Reuses the subject variable to hold the app name and environment from getMailTitle(""),
        // which then prefixes the app version line.
        subject = Email.getMailTitle("");
        String deviceInformation = "";
        deviceInformation += "\tDEVICE INFORMATION";
        deviceInformation += "\n\n";
        deviceInformation += "Device ID: " + CommonUtils.getDeviceAppUUID() + "\n";
        deviceInformation += "Device: " + DeviceName.getDeviceName() + "\n";
        deviceInformation += "App version: " + subject + " " + CommonUtils.getVersionName() + " " + "(" + CommonUtils.getVersionCode() + ")" + "\n";
        deviceInformation += "WiFi: " + (wifiManager != null && wifiManager.isWifiEnabled() ? "ENABLED" : "DISABLED") + "\n";
        deviceInformation += "Mobile Network: " + (mobileEnabled ? "ENABLED" : "DISABLED") + "\n";
        deviceInformation += "NetworkType: " + netType + "\n";
        deviceInformation += "Mobile operator: " + (carrierName == null ? "none" : carrierName) + "\n";
        String wifiSync = "Set sync as \"only WIFI:\" ";
        wifiSync += CommonSingleton.getInstance().getAppSetting().isWifiSync() ? "YES" : "NO";
        deviceInformation += wifiSync + "\n";
        deviceInformation += "\n\n\n";
        String statistics = "";
        statistics += OfflineUploadStatistic.buildStatisticReport();
        String uploadStatistics = "";
        uploadStatistics += "\tUPLOAD STATISTIC\n\n";
        uploadStatistics += statistics;
        uploadStatistics += "\n\n\n";

        String exceptionInfo = "";
        if (exception != null) {
            exceptionInfo += "\tEXCEPTION INFORMATION";
            exceptionInfo += "\n\n";
            exceptionInfo += "Message:";
            exceptionInfo += exception.getMessage();
            // For a RetrofitError, the raw response body bytes are appended as the server
            // response. If there is no response, no body, or the body is not a TypedByteArray, the
            // catch writes only the stack trace.
            if (exception instanceof RetrofitError) {
                try {
                    RetrofitError retrofitError = (RetrofitError) exception;
                    String responseJson = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                    exceptionInfo += Log.getStackTraceString(exception);
                    exceptionInfo += "\n\n\n";
                    exceptionInfo += "\tSERVER RESPONSE ";
                    exceptionInfo += "\n\n";
                    exceptionInfo += responseJson;
                    exceptionInfo += "\n\n\n";
                } catch (Exception e) {
                    exceptionInfo += Log.getStackTraceString(exception);
                    exceptionInfo += "\n\n\n";
                }
            } else {
                exceptionInfo += Log.getStackTraceString(exception);
                exceptionInfo += "\n\n\n";
            }
        }
        return initInfo + deviceInformation + uploadStatistics + exceptionInfo;
    }

    /**
     * Lists the given file first, if there is one, then summarizes every uploading file: total
     * count, counts for types 0, 1 and 2, and a per-file listing.
     */
    public synchronized static String getOfflineFileInformation(UploadFiles uploadFile) {
        String info = "";
        if (uploadFile != null) {
            info += "\tFILE INFORMATION";
            info += "\n\n";
            info += uploadFile.toString();
            info += "\n\n\n";
        }
        info += "\tUPLOAD QUEUE";
        info += "\n";
        List<UploadFiles> allUploadFiles = UploadFiles.getAllUploadingFiles();

        int videoCount = 0;
        int photoCount = 0;
        int attachmentCount = 0;
        // file types: 0 - video, 1 - photo, 2 - attachment
        for (UploadFiles uploadFileI : allUploadFiles) {
            // A file whose type is outside 0 to 2 is counted only in the total.
            if (uploadFileI.getType() == 0) {
                videoCount++;
            }
            if (uploadFileI.getType() == 1) {
                photoCount++;
            }
            if (uploadFileI.getType() == 2) {
                attachmentCount++;
            }
        }

        info += "Total file:";
        info += allUploadFiles.size();
        info += "\n";
        info += "Video file:";
        info += videoCount;
        info += "\n";
        info += "Photo file:";
        info += photoCount;
        info += "\n";
        info += "Attachment file:";
        info += attachmentCount;
        info += "\n";

        // The counter starts at 1 and goes up after each file is printed. When it reaches 20,
        // after the 19th file, the loop stops, so at most 19 files are listed even though the
        // totals cover all of them.
        int fileCount = 1;
        for (UploadFiles uploadFile_i : allUploadFiles) {
            info += "\t\t\t";
            info += "File:";
            info += fileCount++;
            info += "\n";
            info += uploadFile_i.toString();
            info += "\n";
            if (fileCount == 20) {
                break;
            }
        }
        return info;
    }

    /**
     * Returns null for a null file, a file that does not exist, or a file with an empty name.
     * Otherwise it returns a MIME part that reads the file through a FileDataSource and carries
     * the file's own name.
     */
    public static BodyPart bodyPartFromFile(File file) throws MessagingException {
        if (file == null || !file.exists() || TextUtils.isEmpty(file.getName())) {
            return null;
        }

        MimeBodyPart messageBodyPart = new MimeBodyPart();
        FileDataSource dataSource = new FileDataSource(file);
        messageBodyPart.setDataHandler(new DataHandler(dataSource));
        messageBodyPart.setFileName(file.getName());
        return messageBodyPart;
    }

    /**
     * Header tagged SUCCESS with no exception, followed by the queue summary with no particular
     * file.
     */
    public static String getDefaultBody() {
        return getBaseInformation(SUCCESS, "File information", null) + getOfflineFileInformation(null);
    }

    /**
     * Returns false without queuing anything when there are no files at all. Otherwise each file
     * with status 1 is switched to -5 and saved before the daily report is queued, and the method
     * returns true even when no file had status 1.
     */
    public static boolean sendReportAboutSuccessUploadedFiles() {
        List<UploadFiles> uploadedFiles = UploadFiles.getAllFiles();
        if (uploadedFiles.isEmpty()) {
            return false;
        }
        // status 1: uploaded, -5: included in the sent report
        for (UploadFiles uploadFile : uploadedFiles) {
            if (uploadFile.getStatus() == 1) {
                uploadFile.setStatus(-5);
                uploadFile.save();
            }
        }

        String subject = Email.getMailTitle("Upload daily report");
        String body = Email.getDefaultBody();
        SyncTasks.addTask(new Email(SUCCESS, subject, body));
        return true;
    }

    /**
     * Same as the two-argument form with forse false.
     */
    public static void sendManualReport(String subject) {
        sendManualReport(subject, false);
    }

    /**
     * An empty subject is replaced with a default. The header is built with no result, subject or
     * exception, so those parts are left out. When forse is true, this email's hash is passed to
     * SendEmail.clearEmailHash before the email is queued, and SyncTasks.runSyncTicketSyncTasks is
     * called after queuing.
     */
    public static void sendManualReport(String subject, boolean forse) {
        if (TextUtils.isEmpty(subject)) {
            subject = "Force send db and logs";
        }
        String info = "";
        info += "There are Logs and the Database from user.\n\n";
        info += Email.getBaseInformation(null, null, null);
        info += Email.getOfflineFileInformation(null);

        Email emailForSend = new Email(Email.LOGS_AND_DB, subject, info);
        if (forse) {
            String emailHash = emailForSend.getHash();
            SendEmail.clearEmailHash(emailHash);
        }
        SyncTasks.addTask(emailForSend);
        SyncTasks.runSyncTicketSyncTasks();
    }

    public static void sendBackupNotify() {

        String title = Email.getMailTitle("- NEW BACKUP");

        HashMap<String, Object> serverInfo = LvgFirebaseDatabaseManager.getUpdateMap();

        // An explicit generic Type makes Gson serialize the map as a HashMap of String to Object.
        Type mType = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        Gson gson = BaseModel.getGson();
        StringBuilder logText = new StringBuilder("");
        logText.append("Please note: NEW BACKUP file was sent just now!\n");
        // The endpoint line is added only when Rest reports a non-null endpoint.
        if (Rest.getEndPoint() != null) {
            logText.append("For current endpoint: ");
            logText.append(Rest.getEndPoint());
        }
        logText.append("\n\n");
        logText.append("Service information as json:\n");
        logText.append(gson.toJson(serverInfo, mType));
        logText.append("\n\n");

        String body = logText.toString();
        SyncTasks.addTask(new Email(Email.LOGS_AND_DB, title, body));
        SyncTasks.runSyncTicketSyncTasks();
    }

}

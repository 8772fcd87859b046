/*
 * Emails queued sync tasks to a fixed alert mailbox over SMTP, skipping ones sent recently.
 * syncEmailsList turns the tasks into Email objects through getSendingList, which reads and
 * updates the static hash-to-time map. It then sends each email on an IO thread with sending and,
 * back on the main thread, records the send time and removes the matching sync task. The staging
 * flag from CommonSingleton picks the account, and the result code decides whether database and
 * log files are attached.
 */
package com.zalrotia.sdk.utils;

import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.singletons.CommonSingleton;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import restmodule.models.Email;

public class SendEmail {

  public static final String TAG = "SendEmail";

  public static final String USR_STAGING = "alerts-staging@mailer.example";
  public static final String PWD_STAGING = "<STAGING_PASSWORD>";

  public static final String USR_PROD = "alerts@mailer.example";
  public static final String PWD_PROD = "<PROD_PASSWORD>";
  /**
   * Fifteen minutes, or 900000 ms: how long a recorded hash blocks the same email from being sent
   * again.
   */
  public static final long SEND_TIMEOUT = TimeUnit.MINUTES.toMillis(15);

  /**
   * Maps an email hash to a millisecond timestamp, and a hash is skipped until its time plus
   * SEND_TIMEOUT is in the past. getSendingList writes it from the calling thread, and the success
   * callback writes it from the main thread.
   */
  private static final Map<String, Long> timeOfEmails = new HashMap<>();

  static Map<String, Long> getTimesOfEmails() {
    return timeOfEmails;
  }

  public static void syncEmailsList(List<SyncTasks> list) {
    if (list == null || list.isEmpty()) {
      return;
    }

    // List building and the success callback share this one timestamp, so a sent email is recorded
    // with the time its batch started.
    final long currentTimeMs = System.currentTimeMillis();

    final List<Email> sendingList = getSendingList(list, currentTimeMs);

    // Sending is blocking network work, so it runs on the IO scheduler. An exception from sending
    // ends the stream, so the emails after it in this batch are not tried on this call.
    Observable.fromIterable(sendingList)
        .filter(email -> !email.isEmpty())
        .map(email -> {
          sending(email.getResult(), email.getSubject(), email.getBody());
          return email;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(email -> {
          Log.i(TAG, "Email from SYNC has sent successfully. " + email.toString());
          // Replacing the short provisional time with the batch time makes the hash block resends
          // for the full 15 minutes.
          getTimesOfEmails().put(email.getHash(), currentTimeMs);
          SyncTasks.removeEmailSyncTask(email.getHash());
        }, e -> {
          Log.e(TAG, "Email from SYNC not has sent. " + (e.getMessage() == null ?
              "Unknown reason." :
              "Reason: " + e.getMessage()));
          e.printStackTrace();
        });
  }

  /**
   * Builds the batch to send and reserves each new hash. Empty emails and hashes already in the
   * map are left out, and a hash repeated within one list is added only once.
   */
  static List<Email> getSendingList(List<SyncTasks> list, long currentTimeMs) {
    final List<Email> sendingList = new ArrayList<>();
    final List<String> added = new ArrayList<>();

    if (list != null && !list.isEmpty()) {
      for (SyncTasks s : list) {
        Email e = Email.getEmailFromSyncTask(s);
        if (e.isEmpty()) {
          continue;
        }

        if (!getTimesOfEmails().containsKey(e.getHash())) {
          if (!added.contains(e.getHash())) {
            Log.d(TAG, "new email. getHash() = " + e.getHash());
            added.add(e.getHash());
            sendingList.add(e);
            // Provisional entry that expires 10 seconds later. With now = T it stores T - 900000 +
            // 10000, and T - 890000 + 900000 < now holds once now passes T + 10000. If the send
            // fails, this lets a later call retry; a success overwrites it.
            getTimesOfEmails().put(e.getHash(), currentTimeMs - SEND_TIMEOUT + TimeUnit.SECONDS.toMillis(10));
          }
        } else {
          final Long stored = getTimesOfEmails().get(e.getHash());
          Log.d(TAG, "stored email. getHash() = " + e.getHash());

          // An expired hash is only removed here, not re-added, so the email is picked up on the
          // call after this one.
          if (stored != null && stored + SEND_TIMEOUT < currentTimeMs) {
            Log.d(TAG, "remove stored email by timeout. getHash() = " + e.getHash());
            clearEmailHash(e.getHash());
          }
        }
      }
    }

    return sendingList;
  }

  private static void sending(String result, String title, String bodyText) throws Exception {
    // Sender and recipient are the same account, chosen by the staging flag.
    boolean staging = CommonSingleton.getInstance().isStagingEnvironment();
    String from = staging ? USR_STAGING : USR_PROD;
    String to = staging ? USR_STAGING : USR_PROD;
    String password = staging ? PWD_STAGING : PWD_PROD;

    // These keys are set on the process-wide system properties, so they stay set after this call.
    Properties props = System.getProperties();

    props.setProperty("mail.transport.protocol", "smtp");
    props.setProperty("mail.smtp.starttls.enable", "true");
    // -Dzalrotia.smtp=host:port points the mail at that server (stubs/localserver's MailServer).
    String[] smtp = System.getProperty("zalrotia.smtp", "smtp.gmail.com:465").split(":");
    // The value must contain a colon; without one, smtp[1] throws ArrayIndexOutOfBoundsException.
    props.setProperty("mail.smtp.host", smtp[0]);
    props.setProperty("mail.smtp.port", smtp[1]);
    props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
    props.setProperty("mail.smtp.auth", "true");

    // getDefaultInstance creates the shared session once per process and returns that same session
    // afterwards, so the properties and authenticator from the first call stay in effect.
    Session session = Session.getDefaultInstance(props, new Authenticator() {
      protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(from, password);
      }
    });


    session.getTransport();

    MimeMessage message = new MimeMessage(session);
    message.setFrom(new InternetAddress(from));
    message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));

    // A fixed suffix is added to every subject.
    message.setSubject(title + " (Android)");

    BodyPart messageBodyPart = new MimeBodyPart();
    messageBodyPart.setText(bodyText);
    Multipart multipart = new MimeMultipart();
    multipart.addBodyPart(messageBodyPart);

    // Only this result code adds attachments: a database copy and a zipped log. Each one is
    // skipped when its file is missing or bodyPartFromFile returns null.
    if ("LOGS_AND_DB".equals(result)) {
      File db = FileUtils.getDatabaseFileCopy();
      if (db != null && db.exists()) {
        if (Email.bodyPartFromFile(db) != null)
          multipart.addBodyPart(Email.bodyPartFromFile(db));
      }

      File log = FileUtils.getLogFileAsZip();
      if (log != null && log.exists()) {
        BodyPart attachmentPart = Email.bodyPartFromFile(log);
        if (attachmentPart != null)
          multipart.addBodyPart(attachmentPart);
      }
    }

    message.setContent(multipart);

    Transport.send(message);
    Log.i(TAG, "SendMail. status = " + result + ", title = " + title + ", to = " + to + ", from = " + from);
  }

  /**
   * Removing a hash lets the next getSendingList call treat that email as new.
   */
  public static void clearEmailHash(String hash) {
    getTimesOfEmails().remove(hash);
  }
}

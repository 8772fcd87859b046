package localserver;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in, beside LocalServer, for the mail server of com.zalrotia.sdk.utils.SendEmail (an SMTP
 * server with implicit TLS on port 465): GreenMail's SMTPS server on loopback, with the local
 * server's certificate (stubs/localserver/localhost.p12). It accepts any account's login and keeps
 * each message in that recipient's mailbox; each one is also written to the local server's outbox
 * as its recipient, subject and attachment names. The app is pointed at it by
 * -Dzalrotia.smtp=localhost:PORT.
 */
class MailServer {
    /** Where each received mail is reported: the local server's outbox. */
    interface Outbox {
        void mail(String to, String text) throws IOException;
    }

    private final GreenMail greenMail;

    /** Port 0 takes a free port. */
    MailServer(int port, Outbox outbox) {
        System.setProperty("greenmail.tls.keystore.file", "stubs/localserver/localhost.p12");
        System.setProperty("greenmail.tls.keystore.password", "localserver");
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        greenMail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        MessageDeliveryHandler keep = greenMail.getUserManager().getMessageDeliveryHandler();
        greenMail.getUserManager().setMessageDeliveryHandler((message, address) -> {
            MimeMessage mail = message.getMessage();
            try {
                outbox.mail(address.getEmail(), "mail \"" + mail.getSubject() + "\", attachments: " + attachments(mail));
            } catch (IOException e) {
                throw new MessagingException("outbox", e);
            }
            return keep.handle(message, address);
        });
        greenMail.start();
    }

    private static List<String> attachments(MimeMessage mail) throws MessagingException {
        List<String> names = new ArrayList<>();
        try {
            if (mail.getContent() instanceof Multipart) {
                Multipart parts = (Multipart) mail.getContent();
                for (int i = 0; i < parts.getCount(); i++) {
                    BodyPart part = parts.getBodyPart(i);
                    if (part.getFileName() != null) {
                        names.add(part.getFileName());
                    }
                }
            }
        } catch (IOException e) {
            throw new MessagingException("content", e);
        }
        return names;
    }

    int port() {
        return greenMail.getSmtps().getPort();
    }

    void stop() {
        greenMail.stop();
    }
}

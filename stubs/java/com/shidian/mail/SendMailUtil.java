// Stand-in for the mail helper com.shidian.mail (not served by any registry): sends through
// JavaMail for Android to the SMTP server that the system properties mail.smtp.host (default
// localhost) and mail.smtp.port (default 25) name; mail.from sets the sender (default: the
// recipient).
package com.shidian.mail;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendMailUtil {

    /** Sends the text to the address, with the file attached when it exists; false on any failure. */
    public static boolean send(Context context, File attachment, String to, String text) {
        try {
            Properties props = new Properties();
            props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
            props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
            props.setProperty("mail.smtp.connectiontimeout", "15000");
            props.setProperty("mail.smtp.timeout", "15000");
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(System.getProperty("mail.from", to)));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
            message.setSubject(context.getApplicationInfo().loadLabel(context.getPackageManager())
                    + " " + getVersionName(context), "UTF-8");
            if (attachment != null && attachment.exists()) {
                MimeBodyPart body = new MimeBodyPart();
                body.setText(text, "UTF-8");
                MimeBodyPart file = new MimeBodyPart();
                file.attachFile(attachment);
                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(body);
                multipart.addBodyPart(file);
                message.setContent(multipart);
            } else {
                message.setText(text, "UTF-8");
            }
            Transport.send(message);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The app's versionName, or "" when it can't be read. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

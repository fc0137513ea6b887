package mellano.core.bbbptracker.notification;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one HTML e-mail with file attachments over SMTP. The attachments are left in place.
 */
class EmailSender {

	private EmailSender() {
	}

	/**
	 * @param user the SMTP user; blank means no authentication
	 * @param serverProperties JavaMail properties such as mail.smtp.host and mail.smtp.port
	 * @param headers extra headers, name to value
	 * @throws Exception on any failure, nothing being sent then
	 */
	static void sendEmail(String user, String password, String from, String[] to, String[] cc, String[] bcc,
			String subject, String htmlBody, String[] attachmentPaths, Properties serverProperties,
			Properties headers) throws Exception {
		Session session = Session.getInstance(serverProperties);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		addRecipients(message, Message.RecipientType.TO, to);
		addRecipients(message, Message.RecipientType.CC, cc);
		addRecipients(message, Message.RecipientType.BCC, bcc);
		message.setSubject(subject, "UTF-8");

		MimeMultipart multipart = new MimeMultipart("mixed");
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(htmlBody, "text/html; charset=UTF-8");
		multipart.addBodyPart(body);
		for (String path : attachmentPaths) {
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.setDataHandler(new DataHandler(new FileDataSource(path)));
			attachment.setFileName(new File(path).getName());
			multipart.addBodyPart(attachment);
		}
		message.setContent(multipart);
		for (Map.Entry<Object, Object> header : headers.entrySet()) {
			message.setHeader((String) header.getKey(), (String) header.getValue());
		}

		if (user != null && user.trim().length() > 0) {
			Transport.send(message, user, password);
		} else {
			Transport.send(message);
		}
	}

	private static void addRecipients(MimeMessage message, Message.RecipientType type, String[] addresses)
			throws Exception {
		for (String address : addresses) {
			message.addRecipient(type, new InternetAddress(address));
		}
	}
}

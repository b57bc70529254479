// Stands in for the maker's shared emailing utility: sends through Jakarta Mail.
package com.i2c.utils.emailing;

import com.i2c.utils.logging.I2cLogger;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

public class I2cEmailer {

	public static final I2cEmailer emailer = new I2cEmailer();

	public final String ERROR_SUBJECT = "Error in HSM database information";

	/**
	 * Sends a plain-text mail to the mail.to system property through the SMTP server that the
	 * mail.smtp.* system properties name; a failure is logged, not thrown.
	 */
	public void sendEmail(String subject, String body) {
		try {
			MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()));
			msg.setFrom();
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(System.getProperty("mail.to", "")));
			msg.setSubject(subject);
			msg.setText(body);
			Transport.send(msg);
		} catch (MessagingException e) {
			I2cLogger.logger.log(I2cLogger.WARNING, "Could not send email: " + e.getMessage(), e);
		}
	}
}

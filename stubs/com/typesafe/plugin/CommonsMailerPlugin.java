// Stand-in for the mailer plugin that play-easymail calls, which no registry serves.
package com.typesafe.plugin;

import java.io.File;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Application;
import play.Plugin;

/**
 * Registered by play-easymail; delivers each mail by writing it whole to the log, with no SMTP.
 */
public class CommonsMailerPlugin extends Plugin implements MailerPlugin {

	private static final Logger LOGGER = LoggerFactory.getLogger(CommonsMailerPlugin.class);

	public CommonsMailerPlugin(final Application app) {
	}

	@Override
	public MailerAPI email() {
		return new LoggedMail();
	}

	/**
	 * Keeps each header line it is given and logs them with the bodies on send.
	 */
	private static class LoggedMail implements MailerAPI {

		private final StringBuilder head = new StringBuilder();

		private MailerAPI add(final String name, final Object value) {
			head.append(name).append(": ").append(value).append('\n');
			return this;
		}

		public MailerAPI setSubject(String subject) {
			return add("Subject", subject);
		}

		public MailerAPI setRecipient(String... recipients) {
			return add("To", Arrays.toString(recipients));
		}

		public MailerAPI setCc(String... cc) {
			return add("Cc", Arrays.toString(cc));
		}

		public MailerAPI setBcc(String... bcc) {
			return add("Bcc", Arrays.toString(bcc));
		}

		public MailerAPI setFrom(String from) {
			return add("From", from);
		}

		public MailerAPI addHeader(String name, String value) {
			return add(name, value);
		}

		public MailerAPI setReplyTo(String replyTo) {
			return add("Reply-To", replyTo);
		}

		public MailerAPI addAttachment(String name, byte[] data, String mimeType, String description, String disposition) {
			return add("Attachment", name + " (" + mimeType + ", " + data.length + " bytes)");
		}

		public MailerAPI addAttachment(String name, File file, String description, String disposition) {
			return add("Attachment", name + " (" + file + ")");
		}

		public void send(String text, String html) {
			LOGGER.info("Mail sent\n{}\n{}\n\n{}", head, text, html);
		}

		public void send(String text) {
			send(text, "");
		}

		public void sendHtml(String html) {
			send("", html);
		}
	}
}

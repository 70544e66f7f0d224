// Stand-in for the mailer plugin that play-easymail calls, which no registry serves.
package com.typesafe.plugin;

import java.io.File;

/**
 * A mail being written: the members play-easymail calls.
 */
public interface MailerAPI {

	MailerAPI setSubject(String subject);

	MailerAPI setRecipient(String... recipients);

	MailerAPI setCc(String... cc);

	MailerAPI setBcc(String... bcc);

	MailerAPI setFrom(String from);

	MailerAPI addHeader(String name, String value);

	MailerAPI setReplyTo(String replyTo);

	MailerAPI addAttachment(String name, byte[] data, String mimeType, String description, String disposition);

	MailerAPI addAttachment(String name, File file, String description, String disposition);

	/**
	 * Sends the mail with a text and an HTML body.
	 */
	void send(String text, String html);

	/**
	 * Sends the mail with a text body.
	 */
	void send(String text);

	/**
	 * Sends the mail with an HTML body.
	 */
	void sendHtml(String html);
}

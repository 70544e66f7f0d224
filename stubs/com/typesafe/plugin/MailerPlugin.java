// Stand-in for the mailer plugin that play-easymail calls, which no registry serves.
package com.typesafe.plugin;

/**
 * The plugin that play-easymail asks for a mail.
 */
public interface MailerPlugin {

	/**
	 * Starts a new mail.
	 */
	MailerAPI email();
}

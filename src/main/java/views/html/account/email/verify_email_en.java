package views.html.account.email;

import static play.twirl.api.HtmlFormat.escape;

import play.twirl.api.Html;

/**
 * The HTML body of the English verification mail.
 */
public class verify_email_en {

	/**
	 * Greets the name, links to the verification url and names the email.
	 */
	public static Html render(String url, String token, String name, String email) {
		return new Html("<p>Hello " + escape(name) + ",</p><p>please verify " + escape(email)
				+ " by following <a href=\"" + escape(url) + "\">" + escape(url) + "</a> (token "
				+ escape(token) + ").</p>");
	}
}

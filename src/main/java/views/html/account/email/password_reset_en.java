package views.html.account.email;

import static play.twirl.api.HtmlFormat.escape;

import play.twirl.api.Html;

/**
 * The HTML body of the English password reset mail.
 */
public class password_reset_en {

	/**
	 * Greets the name, links to the reset url and names the email.
	 */
	public static Html render(String url, String token, String name, String email) {
		return new Html("<p>Hello " + escape(name) + ",</p><p>reset the password of " + escape(email)
				+ " at <a href=\"" + escape(url) + "\">" + escape(url) + "</a> (token "
				+ escape(token) + ").</p>");
	}
}

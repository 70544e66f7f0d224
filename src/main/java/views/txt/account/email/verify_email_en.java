package views.txt.account.email;

import play.twirl.api.Txt;

/**
 * The text body of the English verification mail.
 */
public class verify_email_en {

	/**
	 * Greets the name, gives the verification url and names the email.
	 */
	public static Txt render(String url, String token, String name, String email) {
		return new Txt("Hello " + name + ",\n\nplease verify " + email + " by following " + url
				+ " (token " + token + ").\n");
	}
}

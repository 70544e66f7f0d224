package views.txt.account.email;

import play.twirl.api.Txt;

/**
 * The text body of the English password reset mail.
 */
public class password_reset_en {

	/**
	 * Greets the name, gives the reset url and names the email.
	 */
	public static Txt render(String url, String token, String name, String email) {
		return new Txt("Hello " + name + ",\n\nreset the password of " + email + " at " + url
				+ " (token " + token + ").\n");
	}
}

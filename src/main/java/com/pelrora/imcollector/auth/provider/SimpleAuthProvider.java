/*
 * Email-and-password provider for play-authenticate: it decides signup and login outcomes against
 * the UserDAO, stores one-time tokens through the TokenActionDAO, and builds verification and
 * password-reset mails. Both DAOs are fetched from AuthFactoryBuilder on each call rather than
 * held in fields. A token is a random UUID saved with its TokenType before the mail carrying it is
 * built, except when the signup user cannot be found. Mail bodies come from compiled template
 * classes loaded by name plus a language suffix and rendered reflectively, and subclasses supply
 * the routes the links point to.
 */
package com.pelrora.imcollector.auth.provider;

import com.feth.play.module.mail.Mailer.Mail.Body;
import com.feth.play.module.pa.PlayAuthenticate;
import com.feth.play.module.pa.providers.password.UsernamePasswordAuthProvider;
import com.pelrora.imcollector.auth.LinkedAccount;
import com.pelrora.imcollector.auth.TokenType;
import com.pelrora.imcollector.auth.User;
import com.pelrora.imcollector.auth.UserNotFoundException;
import com.pelrora.imcollector.auth.dao.AuthFactoryBuilder;
import com.pelrora.imcollector.auth.dao.UserDAO;
import com.pelrora.imcollector.auth.form.SimpleLogin;
import com.pelrora.imcollector.auth.form.SimpleSignup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Application;
import play.data.Form;
import play.i18n.Lang;
import play.i18n.Messages;
import play.mvc.Call;
import play.mvc.Http.Context;

/**
 * Implements the account authentication process using email and password
 * 
 */

public abstract class SimpleAuthProvider
		extends
		UsernamePasswordAuthProvider<String, SimpleLoginAuthUser, SimpleSignupAuthUser, SimpleLogin, SimpleSignup> {

	private final static Logger LOGGER = LoggerFactory.getLogger(SimpleAuthProvider.class);

	private static final String SETTING_KEY_VERIFICATION_LINK_SECURE = "mail.verificationLink.secure";
	private static final String SETTING_KEY_PASSWORD_RESET_LINK_SECURE = "mail.passwordResetLink.secure";

	private static final String SETTING_KEY_LINK_LOGIN_AFTER_PASSWORD_RESET = "loginAfterPasswordReset";

	private static final String EMAIL_TEMPLATE_FALLBACK_LANGUAGE = "en";

	public SimpleAuthProvider(Application app) {
		super(app);
		LOGGER.trace("Instantiated");
	}

	/**
	 * Returns the instance play-authenticate registered under the key "password". The cast throws
	 * ClassCastException if that key maps to another provider type.
	 */
	public static SimpleAuthProvider getProvider() {
		return (SimpleAuthProvider) PlayAuthenticate.getProvider("password");
	}

	@Override
	protected List<String> neededSettingKeys() {
		// Copies the parent's keys into a new list, then adds the three settings this class reads
		// from its configuration.
		List<String> needed = new ArrayList<String>(super.neededSettingKeys());
		needed.add(SETTING_KEY_VERIFICATION_LINK_SECURE);
		needed.add(SETTING_KEY_PASSWORD_RESET_LINK_SECURE);
		needed.add(SETTING_KEY_LINK_LOGIN_AFTER_PASSWORD_RESET);
		return needed;
	}
	
	public boolean isLoginAfterPasswordReset() {
		// Reads the loginAfterPasswordReset flag from the provider configuration on each call.
		return getConfiguration().getBoolean(SETTING_KEY_LINK_LOGIN_AFTER_PASSWORD_RESET);
	}
	
	@Override
	protected SimpleLoginAuthUser buildLoginAuthUser(final SimpleLogin login, Context ctx) {
		return new SimpleLoginAuthUser(login);
	}

	@Override
	protected SimpleSignupAuthUser buildSignupAuthUser(final SimpleSignup signup, Context ctx) {
		return new SimpleSignupAuthUser(signup);
	}
	
	/**
	 * Resolves the stored user for the signup data and delegates to the User overload, which saves
	 * an EMAIL_VERIFICATION record.
	 */
	@Override
	protected String generateVerificationRecord(final SimpleSignupAuthUser user) {
		try {
			UserDAO dao = AuthFactoryBuilder.getFactory().getUserDAO();
			return generateVerificationRecord(dao.find(user)); 
		} catch (UserNotFoundException e) {
			// A missing user is logged, and a fresh token is still returned, so the caller gets a
			// value instead of an exception.
			LOGGER.error("Could not generate verification record for {}", user, e);
			// The returned token is not stored
			return generateToken();
		}
	}
	
	protected String generateVerificationRecord(final User user) {
		// The token is generated and saved under EMAIL_VERIFICATION for this user before it is
		// returned for use in the link.
		final String token = generateToken();
		AuthFactoryBuilder.getFactory().getTokenActionDAO()
				.create(TokenType.EMAIL_VERIFICATION, token, user);
		return token;
	}

	protected Form<SimpleLogin> getLoginForm() {
		return SimpleLogin.LOGIN_FORM;
	}

	protected Form<SimpleSignup> getSignupForm() {
		return SimpleSignup.FORM;
	}

	@Override
	protected Body getVerifyEmailMailingBody(final String token, final SimpleSignupAuthUser user, Context ctx) {
		// The secure flag decides whether the absolute link uses https, and the host comes from
		// the current request.
		final boolean isSecure = getConfiguration().getBoolean(
				SETTING_KEY_VERIFICATION_LINK_SECURE);
		final String url = getAccountVerifyCall(token).absoluteURL(
				ctx.request(), isSecure);

		// Picks the best match between the request's Accept-Language list and the languages the
		// application supports. Its code becomes the template suffix.
		Lang lang = Lang.preferred(ctx.request().acceptLanguages());
		String langCode = lang.code();
		
		// The same four arguments feed both the HTML and the text template. Body takes the text
		// first, then the HTML.
		final String html = getEmailTemplate("views.html.account.email.verify_email", langCode, url, token, user.getName(),
				user.getEmail());
		String text = getEmailTemplate("views.txt.account.email.verify_email", langCode, url, token, user.getName(),
				user.getEmail());

		return new Body(text, html);
	}

	@Override
	protected String getVerifyEmailMailingSubject(final SimpleSignupAuthUser user, Context ctx) {
		return Messages.get("imcollector.auth.email.subject.verify_email");
	}
	
	protected abstract Call getAccountVerifyCall(final String token);
	
	/**
	 * Outcomes come in this order: an unknown user gives NOT_FOUND, then an unverified email gives
	 * USER_UNVERIFIED before any password check, and only then does the password decide.
	 */
	@Override
	protected LoginResult loginUser(final SimpleLoginAuthUser authUser) {
		try {
			UserDAO dao = AuthFactoryBuilder.getFactory().getUserDAO();
			final User u = dao.find(authUser);
			
			if (!u.isEmailValidated()) {
				return LoginResult.USER_UNVERIFIED;
			} else {
				// Only the first linked account whose provider equals this provider's key is
				// checked. Its user id is passed to checkPassword as the stored value that the
				// typed password is compared against, and a user with no such account gets
				// WRONG_PASSWORD.
				for (final LinkedAccount acc : u.getLinkedAccounts()) {
					if (getKey().equals(acc.getProvider())) {
						if (authUser.checkPassword(acc.getUserId(), authUser.getPassword())) {
							// Password was correct
							return LoginResult.USER_LOGGED_IN;
						} else {
							return LoginResult.WRONG_PASSWORD;
						}
					}
				}
				return LoginResult.WRONG_PASSWORD;
			}
		} catch (UserNotFoundException e) {
			return LoginResult.NOT_FOUND;
		}
	}
	
	@Override
	protected SignupResult signupUser(final SimpleSignupAuthUser user) {
		// An existing user, verified or not, is never recreated. Only UserNotFoundException leads
		// to dao.create, and the new user is only logged here.
		UserDAO dao = AuthFactoryBuilder.getFactory().getUserDAO();
		try {
			User u = dao.find(user);
			if (u.isEmailValidated()) {
				return SignupResult.USER_EXISTS;
			} else {
				return SignupResult.USER_EXISTS_UNVERIFIED;
			}
		} catch (UserNotFoundException e) {
			final User newUser = dao.create(user);
			LOGGER.debug("New user created {}", newUser);
			return SignupResult.USER_CREATED_UNVERIFIED;
		}
	}

	@Override
	protected SimpleLoginAuthUser transformAuthUser(
			final SimpleSignupAuthUser authUser, Context context) {
		// Carries only the email with a null password, so the resulting login user holds no clear
		// password.
		return new SimpleLoginAuthUser(authUser.getEmail());
	}
	
	private Class<?> loadTemplateClass(final String templateClassName) throws ClassNotFoundException {
		// Uses the thread's context class loader rather than this class's own loader to reach
		// template classes compiled into the application.
		return Thread.currentThread().getContextClassLoader()
				.loadClass(templateClassName);
	}
	
	/**
	 * Tries the template in the requested language, then in the fallback language. For example,
	 * password_reset with lang fr tries views.txt.account.email.password_reset_fr, then
	 * views.txt.account.email.password_reset_en, and returns null if neither loads.
	 */
	private Class<?> findTemplateClass(final String template, final String lang)
	{
		try {
			return loadTemplateClass(template + '_' + lang);
		} catch (ClassNotFoundException e) {
			LOGGER.warn("Template {} could not be found in requested language {}", template, lang);
			try {
				return loadTemplateClass(template + '_' + EMAIL_TEMPLATE_FALLBACK_LANGUAGE);
			} catch (ClassNotFoundException ee) {
				LOGGER.error("Template {} could not be found in fallback language {}", template, EMAIL_TEMPLATE_FALLBACK_LANGUAGE);
				return null;
			}
		}
	}

	private String getEmailTemplate(final String template, final String langCode,
			final String url, final String token, final String name, final String email) {
		// A null class skips straight to the IllegalArgumentException at the end.
		Class<?> cls = findTemplateClass(template, langCode);
		if (cls != null) {
			Method render;
			try {
				// Looks up a static render taking four Strings, so the arguments must stay in url,
				// token, name, email order to match the templates. invoke gets a null target
				// because the method is static, and toString turns the rendered result into mail
				// text.
				render = cls.getMethod("render", String.class, String.class,
						String.class, String.class);
				return render.invoke(null, url, token, name, email)
						.toString();
			} catch (Exception e) {
				// Any lookup or invocation failure, including an exception thrown inside the
				// template, becomes an IllegalStateException.
				LOGGER.error("Cannot invoke render for emailTemplate {}", template, e);
				throw new IllegalStateException("Failed to render email template", e);
			}
		}
		throw new IllegalArgumentException("No email template available for " + template);

	}
	
	public void sendPasswordResetMailing(final User user, Context ctx) {
		// The reset record is saved first, so the link in the mail matches a stored PASSWORD_RESET
		// token.
		final String token = generatePasswordResetRecord(user);

		final String subject = getPasswordResetMailingSubject(user, ctx);
		final Body body = getPasswordResetMailingBody(token, user, ctx);

		// The recipient is the user's name and email, combined by the inherited getEmailName.
		sendMail(subject, body, getEmailName(user));
	}
	
	/**
	 * Same flow as the password reset mailing, but for a stored User after signup, with the
	 * verify_signup subject and an EMAIL_VERIFICATION token.
	 */
	public void sendVerifyEmailMailingAfterSignup(final User user, Context ctx) {

		final String subject = getVerifyEmailMailingSubjectAfterSignup(user, ctx);
		final String token = generateVerificationRecord(user);
		final Body body = getVerifyEmailMailingBodyAfterSignup(token, user, ctx);

		sendMail(subject, body, getEmailName(user));
	}
	
	/**
	 * Mirrors getVerifyEmailMailingBody, but reads the name and email from the stored User instead
	 * of the signup data.
	 */
	private Body getVerifyEmailMailingBodyAfterSignup(final String token, final User user, Context ctx) {
		final boolean isSecure = getConfiguration().getBoolean(
				SETTING_KEY_VERIFICATION_LINK_SECURE);
		final String url = getAccountVerifyCall(token).absoluteURL(
				ctx.request(), isSecure);

		Lang lang = Lang.preferred(ctx.request().acceptLanguages());
		String langCode = lang.code();
		
		final String html = getEmailTemplate("views.html.account.email.verify_email", langCode, url, token, user.getName(),
				user.getEmail());
		String text = getEmailTemplate("views.txt.account.email.verify_email", langCode, url, token, user.getName(),
				user.getEmail());

		return new Body(text, html);
	}

	private String getVerifyEmailMailingSubjectAfterSignup(final User user, Context ctx) {
		return Messages.get("imcollector.auth.email.subject.verify_signup");
	}
	
	private Body getPasswordResetMailingBody(final String token, final User user, final Context ctx) {
		// Uses its own secure setting and the subclass's reset route, so reset links and
		// verification links can differ in scheme.
		final boolean isSecure = getConfiguration().getBoolean(SETTING_KEY_PASSWORD_RESET_LINK_SECURE);
		final String url = getAccountResetPasswordCall(token).absoluteURL(ctx.request(), isSecure);
		Lang lang = Lang.preferred(ctx.request().acceptLanguages());
		String langCode = lang.code();
		
		final String html = getEmailTemplate("views.html.account.email.password_reset", langCode, url, token, user.getName(),
				user.getEmail());
		String text = getEmailTemplate("views.txt.account.email.password_reset", langCode, url, token, user.getName(),
				user.getEmail());

		return new Body(text, html);
	}
	
	protected abstract Call getAccountResetPasswordCall(final String token);
	
	private String getPasswordResetMailingSubject(final User user, Context ctx) {
		return Messages.get("imcollector.auth.email.subject.password_reset");
	}
	
	private String getEmailName(final User user) {
		return getEmailName(user.getEmail(), user.getName());
	}
	
	private String generatePasswordResetRecord(final User user) {
		// Saved under PASSWORD_RESET for this user, and the caller embeds the returned token in
		// the reset link.
		final String token = generateToken();
		AuthFactoryBuilder.getFactory().getTokenActionDAO().create(
				TokenType.PASSWORD_RESET, token, user);
		return token;
	}
	
	private static String generateToken() {
		// A random UUID string, 36 characters including hyphens, serves as the token value.
		return UUID.randomUUID().toString();
	}
}

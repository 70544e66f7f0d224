/*
 * Drives the example application end to end through fake requests, starting a fresh application
 * before each test and stopping it after. Mails are captured by attaching a logback appender to
 * the mailer's logger, which puts each formatted message on a blocking queue; tests poll that
 * queue, check the subject and pull tokens out of links with a regular expression. Login state is
 * checked by copying the session of one result into a request for the home page.
 */
package com.pelrora.imcollector.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeApplication;
import static play.test.Helpers.fakeRequest;
import static play.test.Helpers.redirectLocation;
import static play.test.Helpers.route;
import static play.test.Helpers.session;
import static play.test.Helpers.start;
import static play.test.Helpers.status;
import static play.test.Helpers.stop;

import com.pelrora.imcollector.auth.dao.AuthFactory;
import com.pelrora.imcollector.auth.dao.AuthFactoryBuilder;
import com.pelrora.imcollector.dao.FactoryBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import play.i18n.Messages;
import play.mvc.Result;
import play.test.FakeApplication;
import play.test.FakeRequest;

/**
 * Signup, login, verification, password reset and factory lookup, driven through the example
 * application's routes; mails are read from the log.
 */
public class AuthModuleTest {

	/**
	 * Blocking so mail can wait up to a timeout for the next logged message.
	 */
	private final BlockingQueue<String> mails = new LinkedBlockingQueue<String>();

	private FakeApplication app;

	@Before
	public void startApplication() {
		startApplication(fakeApplication());
	}

	private void startApplication(final FakeApplication application) {
		// Kept in the field so stopApplication stops whichever application was started last,
		// including the one mailFallsBackToTheEnglishTemplates starts.
		start(app = application);
		final AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
			protected void append(final ILoggingEvent event) {
				mails.add(event.getFormattedMessage());
			}
		};
		// An appender drops events until it is started.
		appender.start();
		((Logger) LoggerFactory.getLogger("com.typesafe.plugin.CommonsMailerPlugin")).addAppender(appender);
	}

	@After
	public void stopApplication() {
		stop(app);
	}

	private static Result post(final String url, final String... fields) {
		final Map<String, String> form = new HashMap<String, String>();
		// Fields come as name, value pairs; an odd count would index past the end of the array.
		for (int i = 0; i < fields.length; i += 2) {
			form.put(fields[i], fields[i + 1]);
		}
		return route(fakeRequest("POST", url).withFormUrlEncodedBody(form));
	}

	private static Result login(final String email, final String password) {
		return post("/login", "email", email, "password", password);
	}

	/**
	 * The home page as the session of this result sees it.
	 */
	private static String home(final Result result) {
		final FakeRequest request = fakeRequest("GET", "/");
		// Copying each entry carries the result's session, and with it the login, into the home
		// page request.
		for (final Map.Entry<String, String> entry : session(result).entrySet()) {
			request.withSession(entry.getKey(), entry.getValue());
		}
		return contentAsString(route(request));
	}

	/**
	 * The next mail, waiting for it at most ten seconds.
	 */
	private String mail(final String subjectKey) throws InterruptedException {
		final String mail = mails.poll(10, TimeUnit.SECONDS);
		assertNotNull("no mail", mail);
		// The subject key goes through Messages, so the check follows the configured wording
		// instead of a fixed string.
		assertTrue(mail, mail.contains("Subject: " + Messages.get(subjectKey)));
		return mail;
	}

	private static String token(final String mail, final String path) {
		// Example: for a mail containing "/verify?token=abc-1 " the group is "abc-1"; the token
		// ends at whitespace, a quote or "<", which stops it at the end of the href in the HTML
		// part.
		final Matcher matcher = Pattern.compile(path + "\\?token=([^\\s\"<]+)").matcher(mail);
		assertTrue(mail, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void signupMailsAVerificationLinkUntilVerified() throws InterruptedException {
		// A fresh signup redirects to /unverified, the route ExampleAuthProvider gives for
		// userUnverified.
		assertEquals("/unverified", redirectLocation(post("/signup", "email", "s@x.org", "password", "pw", "name", "Sam")));
		final String first = mail("imcollector.auth.email.subject.verify_email");
		assertTrue(first, first.contains("Hello Sam") && first.contains("<p>Hello Sam"));
		assertEquals(36, token(first, "/verify").length());

		// Signing up again with an unverified email mails a new token rather than the same one.
		assertEquals("/unverified", redirectLocation(post("/signup", "email", "s@x.org", "password", "pw", "name", "Sam")));
		assertNotEquals(token(first, "/verify"), token(mail("imcollector.auth.email.subject.verify_email"), "/verify"));

		assertEquals(200, status(route(fakeRequest("GET", "/verify?token=" + token(first, "/verify")))));
		// Once the email is verified, the same signup is redirected to /exists instead.
		assertEquals("/exists", redirectLocation(post("/signup", "email", "s@x.org", "password", "pw", "name", "Sam")));
		post("/verify/resend", "email", "s@x.org");
		// The resend route mails under a different subject key than the signup mail.
		mail("imcollector.auth.email.subject.verify_signup");
	}

	@Test
	public void loginNeedsAKnownVerifiedUserAndTheRightPassword() throws InterruptedException {
		assertEquals("/", redirectLocation(login("nobody@x.org", "pw")));
		// An unknown email leaves no user id in the session.
		assertNull(session(login("nobody@x.org", "pw")).get("pa.u.id"));
		post("/signup", "email", "l@x.org", "password", "pw", "name", "Sam");
		final String token = token(mail("imcollector.auth.email.subject.verify_email"), "/verify");
		// The right password is still refused with /unverified until the email is verified.
		assertEquals("/unverified", redirectLocation(login("l@x.org", "pw")));

		route(fakeRequest("GET", "/verify?token=" + token));
		assertEquals("/", redirectLocation(login("l@x.org", "wrong")));
		assertNull(session(login("l@x.org", "wrong")).get("pa.u.id"));
		// home shows the logged-in user's id, which for a password login is the email.
		assertEquals("Logged in as l@x.org", home(login("l@x.org", "pw")));
	}

	@Test
	public void verificationLinkVerifiesOnlyAKnownToken() throws Exception {
		post("/signup", "email", "v@x.org", "password", "pw", "name", "Sam");
		final String token = token(mail("imcollector.auth.email.subject.verify_email"), "/verify");
		assertEquals(200, status(route(fakeRequest("GET", "/verify?token=" + token))));
		assertTrue(AuthFactoryBuilder.getFactory().getUserDAO().forEmail("v@x.org").isEmailValidated());
		// The token was deleted on first use, so the second attempt gets 400 for an invalid token.
		assertEquals(400, status(route(fakeRequest("GET", "/verify?token=" + token))));
	}

	@Test
	public void resendMailsANewLinkUnderTheSignupSubject() throws InterruptedException {
		post("/signup", "email", "r@x.org", "password", "pw", "name", "Sam");
		final String first = token(mail("imcollector.auth.email.subject.verify_email"), "/verify");
		assertEquals(200, status(post("/verify/resend", "email", "r@x.org")));
		assertNotEquals(first, token(mail("imcollector.auth.email.subject.verify_signup"), "/verify"));
		// An unknown email on resend gets 400 through Global's UserNotFoundException mapping.
		assertEquals(400, status(post("/verify/resend", "email", "nobody@x.org")));
	}

	@Test
	public void passwordResetSetsTheNewPasswordAndLogsIn() throws InterruptedException {
		post("/signup", "email", "p@x.org", "password", "old", "name", "Sam");
		final String verification = token(mail("imcollector.auth.email.subject.verify_email"), "/verify");
		assertEquals(200, status(route(fakeRequest("GET", "/verify?token=" + verification))));
		post("/password/forgot", "email", "p@x.org");
		final String token = token(mail("imcollector.auth.email.subject.password_reset"), "/reset");
		// The reset result's own session already holds a login, because the provider logs in after
		// a reset.
		assertEquals("Logged in as p@x.org", home(post("/reset?token=" + token, "password", "new")));
		assertEquals("Logged in as p@x.org", home(login("p@x.org", "new")));
		// The old password no longer logs in.
		assertNull(session(login("p@x.org", "old")).get("pa.u.id"));
		// The reset token was deleted, so it works only once.
		assertEquals(400, status(post("/reset?token=" + token, "password", "other")));
	}

	@Test
	public void factoryIsFoundOnceByItsResource() {
		// The same instance twice shows the builder keeps one factory per name.
		assertSame(AuthFactoryBuilder.getFactory(), AuthFactoryBuilder.getFactory());
		try {
			// No resource exists for this name, so the lookup must end in IllegalStateException.
			FactoryBuilder.getFactory("no.such.factory", AuthFactory.class);
			throw new AssertionError("no IllegalStateException");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void mailFallsBackToTheEnglishTemplates() throws InterruptedException {
		stop(app);
		// The application is restarted with German among its languages, so a German
		// Accept-Language is accepted and the mail must still carry the English text.
		startApplication(fakeApplication(Collections.singletonMap("application.langs", "en,de")));
		final Map<String, String> form = new HashMap<String, String>();
		form.put("email", "de@x.org");
		form.put("name", "Sam");
		// No password field is sent; only the language of the mail is checked here.
		route(fakeRequest("POST", "/signup").withHeader("Accept-Language", "de").withFormUrlEncodedBody(form));
		assertTrue(mail("imcollector.auth.email.subject.verify_email").contains("Hello"));
	}
}

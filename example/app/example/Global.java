/*
 * Routes requests by matching "METHOD path" text against a fixed set of strings, and hands every
 * other request to the default router. Each matched route wraps a JavaAction in a Play action
 * through handler, which builds a Java Context and binds it as the current context while the
 * action runs. Token routes read the token from the query string, look it up by type, load the
 * user it names, change that user and then delete that user's tokens of the type. call turns an
 * unknown email or an invalid token from any action into a 400 response.
 */
package example;

import com.feth.play.module.pa.PlayAuthenticate;
import com.feth.play.module.pa.providers.password.UsernamePasswordAuthProvider;
import com.feth.play.module.pa.user.AuthUser;
import com.pelrora.imcollector.auth.InvalidTokenException;
import com.pelrora.imcollector.auth.TokenType;
import com.pelrora.imcollector.auth.User;
import com.pelrora.imcollector.auth.UserNotFoundException;
import com.pelrora.imcollector.auth.dao.AuthFactory;
import com.pelrora.imcollector.auth.dao.AuthFactoryBuilder;
import com.pelrora.imcollector.auth.provider.SimpleAuthProvider;
import com.pelrora.imcollector.auth.provider.SimpleLoginAuthUser;
import com.pelrora.imcollector.auth.provider.SimpleSignupAuthUser;

import play.GlobalSettings;
import play.api.mvc.Handler;
import play.api.mvc.Request;
import play.core.j.JavaHelpers$;
import play.core.j.JavaParsers$;
import play.data.DynamicForm;
import play.mvc.Http;
import play.mvc.Http.Context;
import play.mvc.Result;
import play.mvc.Results;
import scala.runtime.AbstractFunction1;

/**
 * The example's routes, since there is no routes compiler.
 */
public class Global extends GlobalSettings {

	/**
	 * A Java action that may throw the module's checked exceptions.
	 */
	interface JavaAction {
		Result call(Context ctx) throws UserNotFoundException, InvalidTokenException;
	}

	@Override
	public Handler onRouteRequest(final Http.RequestHeader request) {
		// Example: a POST to /signup gives "POST /signup"; the path leaves out the query string,
		// so "/verify?token=abc" still matches "GET /verify".
		final String route = request.method() + " " + request.path();
		switch (route) {
		case "POST /signup":
			return handler(UsernamePasswordAuthProvider::handleSignup);
		case "POST /login":
			return handler(UsernamePasswordAuthProvider::handleLogin);
		case "GET /verify":
			return handler(Global::verify);
		case "POST /verify/resend":
			return handler(ctx -> {
				// field reads the form of the current Context, which handler has set before this
				// lambda runs.
				SimpleAuthProvider.getProvider().sendVerifyEmailMailingAfterSignup(userOf(field("email")), ctx);
				return Results.ok("Verification mail sent");
			});
		case "POST /password/forgot":
			return handler(ctx -> {
				SimpleAuthProvider.getProvider().sendPasswordResetMailing(userOf(field("email")), ctx);
				return Results.ok("Password reset mail sent");
			});
		case "POST /reset":
			return handler(Global::reset);
		case "GET /":
			return handler(ctx -> {
				// The page shows the session user's id; the tests expect it to be the email for a
				// password login.
				final AuthUser user = PlayAuthenticate.getUser(ctx.session());
				return Results.ok(user == null ? "Nobody is logged in" : "Logged in as " + user.getId());
			});
		case "GET /unverified":
			return handler(ctx -> Results.ok("The email is not verified yet"));
		case "GET /exists":
			return handler(ctx -> Results.ok("A user with this email exists already"));
		default:
			return super.onRouteRequest(request);
		}
	}

	private static AuthFactory factory() {
		return AuthFactoryBuilder.getFactory();
	}

	private static String field(final String name) {
		// Binds from Context.current, so it only works inside an action run by handler.
		return DynamicForm.form().bindFromRequest().get(name);
	}

	private static User userOf(final String email) throws UserNotFoundException {
		return factory().getUserDAO().forEmail(email);
	}

	private static User tokenUser(final TokenType type, final Context ctx)
			throws UserNotFoundException, InvalidTokenException {
		final String token = ctx.request().getQueryString("token");
		// The DAO finds the token by type and value, and the user id stored on it is then looked
		// up, so either step can throw.
		return factory().getUserDAO().find(factory().getTokenActionDAO().find(type, token).getUserId());
	}

	/**
	 * Verifies the user of an EMAIL_VERIFICATION token and deletes that user's verification tokens.
	 */
	private static Result verify(final Context ctx) throws UserNotFoundException, InvalidTokenException {
		final User user = tokenUser(TokenType.EMAIL_VERIFICATION, ctx);
		factory().getUserDAO().verify(user);
		// Deleting after verifying makes the same link fail with 400 the second time.
		factory().getTokenActionDAO().delete(TokenType.EMAIL_VERIFICATION, user);
		return Results.ok("Verified " + user.getEmail());
	}

	/**
	 * Sets the password of a PASSWORD_RESET token's user, deletes that user's reset tokens, and
	 * logs the user in when the provider says so.
	 */
	private static Result reset(final Context ctx) throws UserNotFoundException, InvalidTokenException {
		final User user = tokenUser(TokenType.PASSWORD_RESET, ctx);
		// The new password goes to the DAO as a signup user; true asks the DAO to add a password
		// entry when the user has none.
		factory().getUserDAO().resetPassword(user, new SimpleSignupAuthUser(field("password")), true);
		factory().getTokenActionDAO().delete(TokenType.PASSWORD_RESET, user);
		// Either logs the user in and redirects, or sends them to the Resolver's login call, which
		// ExampleUserService sets to the root path.
		if (SimpleAuthProvider.getProvider().isLoginAfterPasswordReset()) {
			return PlayAuthenticate.loginAndRedirect(ctx, new SimpleLoginAuthUser(user.getEmail()));
		}
		return Results.redirect(PlayAuthenticate.getResolver().login());
	}

	/**
	 * Runs the action in a Java context; an unknown email or an invalid token answers 400.
	 */
	private static Handler handler(final JavaAction action) {
		// Builds a Scala Action whose body parser accepts any content, so GET and form POST routes
		// share the same wrapper.
		return play.api.mvc.Action$.MODULE$.apply(JavaParsers$.MODULE$.anyContent(-1),
				new AbstractFunction1<Request<Http.RequestBody>, play.api.mvc.Result>() {
					public play.api.mvc.Result apply(final Request<Http.RequestBody> request) {
						final Context ctx = JavaHelpers$.MODULE$.createJavaContext(request);
						// Set before the action so form binding and session access see this
						// request.
						Context.current.set(ctx);
						try {
							return JavaHelpers$.MODULE$.createResult(ctx, call(action, ctx));
						} finally {
							// Removed in finally so the context does not stay on the thread after
							// the request, even when the action throws.
							Context.current.remove();
						}
					}
				});
	}

	private static Result call(final JavaAction action, final Context ctx) {
		try {
			// Only the two checked exceptions are mapped; any other exception propagates to Play.
			return action.call(ctx);
		} catch (UserNotFoundException e) {
			return Results.badRequest("Unknown email");
		} catch (InvalidTokenException e) {
			return Results.badRequest("Invalid token");
		}
	}
}

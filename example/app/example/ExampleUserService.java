/*
 * Connects the authentication library's user callbacks to the module's user store, fetching the
 * UserDAO from the shared factory on each call. On start it installs a Resolver that sends login,
 * after-login and after-logout to the root path; auth, askMerge and askLink give null. save and
 * getLocalIdentity answer with the local user's id, and getLocalIdentity gives null when no local
 * user matches.
 */
package example;

import com.feth.play.module.pa.PlayAuthenticate;
import com.feth.play.module.pa.service.UserServicePlugin;
import com.feth.play.module.pa.user.AuthUser;
import com.feth.play.module.pa.user.AuthUserIdentity;
import com.pelrora.imcollector.auth.UserNotFoundException;
import com.pelrora.imcollector.auth.dao.AuthFactoryBuilder;
import com.pelrora.imcollector.auth.dao.UserDAO;

import play.Application;
import play.mvc.Call;

/**
 * play-authenticate's user service, backed by the module's UserDAO; sets the Resolver on start.
 */
public class ExampleUserService extends UserServicePlugin {

	public ExampleUserService(final Application app) {
		super(app);
	}

	/**
	 * Asks the builder each time instead of holding a field; the test shows the builder returns
	 * the same factory on repeated calls.
	 */
	private static UserDAO dao() {
		return AuthFactoryBuilder.getFactory().getUserDAO();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set statically, so it replaces any Resolver set earlier for the whole application.
		PlayAuthenticate.setResolver(new PlayAuthenticate.Resolver() {
			public Call login() {
				return ExampleAuthProvider.get("/");
			}

			public Call afterAuth() {
				return ExampleAuthProvider.get("/");
			}

			public Call afterLogout() {
				return ExampleAuthProvider.get("/");
			}

			public Call auth(final String provider) {
				return null;
			}

			public Call askMerge() {
				return null;
			}

			public Call askLink() {
				return null;
			}
		});
	}

	@Override
	public Object save(final AuthUser authUser) {
		return dao().create(authUser).getId();
	}

	@Override
	public Object getLocalIdentity(final AuthUserIdentity identity) {
		try {
			return dao().find(identity).getId();
		} catch (UserNotFoundException e) {
			// An identity with no local user yields null instead of an exception.
			return null;
		}
	}

	@Override
	public AuthUser update(final AuthUser knownUser) {
		try {
			// Finds the local user for the known user and stamps its last login; when none exists
			// nothing is recorded and the user is still returned.
			dao().updateLastLogin(dao().find(knownUser));
		} catch (UserNotFoundException e) {
			// No local user to record the login for.
		}
		return knownUser;
	}

	@Override
	public AuthUser merge(final AuthUser newUser, final AuthUser oldUser) {
		// The DAO takes the kept user first: newUser's accounts move into oldUser's local user,
		// which is why oldUser is returned.
		dao().merge(oldUser, newUser);
		return oldUser;
	}

	@Override
	public AuthUser link(final AuthUser oldUser, final AuthUser newUser) {
		dao().link(oldUser, newUser);
		return newUser;
	}
}

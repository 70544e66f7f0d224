/*
 * Acts as both the user store and the token store by returning itself from both DAO getters, and
 * keeps all data in two lists that live only as long as the instance. Users are found by a linear
 * scan with a predicate, the earliest added match wins, and a miss becomes UserNotFoundException.
 * Each user holds provider accounts; for the password provider the account's userId holds the
 * password hash, which changePassword overwrites. Tokens carry an expiry computed from the
 * configured lifetime, are found only while unexpired and are removed per user and type.
 */
package example;

import com.feth.play.module.pa.providers.password.UsernamePasswordAuthUser;
import com.feth.play.module.pa.user.AuthUser;
import com.feth.play.module.pa.user.AuthUserIdentity;
import com.feth.play.module.pa.user.EmailIdentity;
import com.feth.play.module.pa.user.FirstLastNameIdentity;
import com.feth.play.module.pa.user.NameIdentity;
import com.pelrora.imcollector.auth.InvalidTokenException;
import com.pelrora.imcollector.auth.LinkedAccount;
import com.pelrora.imcollector.auth.TokenAction;
import com.pelrora.imcollector.auth.TokenType;
import com.pelrora.imcollector.auth.User;
import com.pelrora.imcollector.auth.UserNotFoundException;
import com.pelrora.imcollector.auth.dao.AuthFactoryBuilder;
import com.pelrora.imcollector.auth.dao.DAOFactory;
import com.pelrora.imcollector.auth.dao.TokenActionDAO;
import com.pelrora.imcollector.auth.dao.UserDAO;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import play.Configuration;

/**
 * The example's storage: users and tokens kept in memory, found through
 * META-INF/com.pelrora.imcollector.auth.properties.
 */
public class MemoryFactory extends DAOFactory implements UserDAO, TokenActionDAO {

	/**
	 * Copy-on-write so the streams, loops and removeIf can iterate without locking while other
	 * requests add entries.
	 */
	private final List<MemoryUser> users = new CopyOnWriteArrayList<MemoryUser>();

	private final List<Token> tokens = new CopyOnWriteArrayList<Token>();

	/**
	 * In seconds; create multiplies it by 1000 to get milliseconds.
	 */
	private long tokenLifetime;

	public MemoryFactory() {
		// Loads the default configuration itself because the factory builder creates instances
		// through the no-argument constructor.
		setConfiguration(AuthFactoryBuilder.getDefaultConfiguration());
	}

	/**
	 * Reads the token lifetime in seconds.
	 */
	@Override
	public void setConfiguration(final Configuration configuration) {
		// The key must be present, since the Long returned is unboxed into a long field.
		tokenLifetime = configuration.getLong("tokenLifetime");
	}

	@Override
	public UserDAO getUserDAO() {
		return this;
	}

	@Override
	public TokenActionDAO getTokenActionDAO() {
		return this;
	}

	@Override
	public User find(final UsernamePasswordAuthUser authUser) throws UserNotFoundException {
		// Password users are identified by email alone.
		return forEmail(authUser.getEmail());
	}

	@Override
	public User find(final AuthUserIdentity identity) throws UserNotFoundException {
		// Matching is left to MemoryUser.matches; when several users match, the earliest added
		// wins.
		return user(user -> user.matches(identity), "for " + identity);
	}

	@Override
	public User find(final String id) throws UserNotFoundException {
		return user(user -> user.id.equals(id), "with id " + id);
	}

	@Override
	public User forEmail(final String email) throws UserNotFoundException {
		return user(user -> user.email.equals(email), "with email " + email);
	}

	/**
	 * The first user that passes the test.
	 */
	private MemoryUser user(final Predicate<MemoryUser> test, final String what) throws UserNotFoundException {
		// what is used only in the exception message.
		return users.stream().filter(test).findFirst().orElseThrow(() -> new UserNotFoundException("No user " + what));
	}

	/**
	 * Keeps email, name and one account of the auth user's provider and id; starts unverified.
	 */
	@Override
	public User create(final AuthUser authUser) {
		// Fields are copied only for the identity interfaces the auth user implements; the others
		// stay null.
		final MemoryUser user = new MemoryUser();
		if (authUser instanceof EmailIdentity) {
			user.email = ((EmailIdentity) authUser).getEmail();
		}
		if (authUser instanceof NameIdentity) {
			user.name = ((NameIdentity) authUser).getName();
		}
		if (authUser instanceof FirstLastNameIdentity) {
			user.firstName = ((FirstLastNameIdentity) authUser).getFirstName();
			user.lastName = ((FirstLastNameIdentity) authUser).getLastName();
		}
		// Each new user starts with exactly this one account and with emailValidated false until
		// verify.
		user.accounts.add(new Account(authUser.getProvider(), authUser.getId()));
		users.add(user);
		return user;
	}

	/**
	 * Moves the accounts of the new user's local user to the old one's and removes the former.
	 */
	@Override
	public void merge(final AuthUser oldUser, final AuthUser newUser) {
		try {
			final MemoryUser kept = (MemoryUser) find(oldUser);
			final MemoryUser merged = (MemoryUser) find(newUser);
			// Accounts are copied before the merged user is removed, so they stay reachable
			// throughout.
			kept.accounts.addAll(merged.accounts);
			users.remove(merged);
		} catch (UserNotFoundException e) {
			// The method declares no checked exception, so a missing local user on either side is
			// thrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Adds the new user's provider and id to the old user's local user.
	 */
	@Override
	public void link(final AuthUser oldUser, final AuthUser newUser) {
		try {
			((MemoryUser) find(oldUser)).accounts.add(new Account(newUser.getProvider(), newUser.getId()));
		} catch (UserNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void updateLastLogin(final User user) {
		((MemoryUser) user).lastLogin = System.currentTimeMillis();
	}

	@Override
	public void verify(final User user) {
		((MemoryUser) user).emailValidated = true;
	}

	@Override
	public boolean exists(final AuthUserIdentity identity) {
		try {
			find(identity);
			return true;
		} catch (UserNotFoundException e) {
			return false;
		}
	}

	@Override
	public void changePassword(final User user, final UsernamePasswordAuthUser authUser, final boolean create) {
		// Only the first account of the auth user's provider is updated; for a password account
		// this replaces the stored hash.
		for (final Account account : ((MemoryUser) user).accounts) {
			if (account.provider.equals(authUser.getProvider())) {
				account.userId = authUser.getHashedPassword();
				return;
			}
		}
		// With create false and no account of that provider, nothing changes.
		if (create) {
			((MemoryUser) user).accounts.add(new Account(authUser.getProvider(), authUser.getHashedPassword()));
		}
	}

	@Override
	public void resetPassword(final User user, final UsernamePasswordAuthUser authUser, final boolean create) {
		changePassword(user, authUser, create);
	}

	@Override
	public TokenAction create(final TokenType type, final String token, final User user) {
		final long now = System.currentTimeMillis();
		// Example: a lifetime of 3600 seconds created at t ms gives an expiry of t + 3 600 000 ms.
		final Token action = new Token(type, token, user.getId(), now, now + tokenLifetime * 1000);
		tokens.add(action);
		return action;
	}

	@Override
	public TokenAction find(final TokenType type, final String token) throws InvalidTokenException {
		// Expired tokens are skipped here but stay in the list until delete removes them.
		return tokens.stream().filter(action -> action.type == type && action.token.equals(token) && action.isValid())
				.findFirst().orElseThrow(() -> new InvalidTokenException("No valid " + type + " token " + token));
	}

	@Override
	public void delete(final TokenType type, final User user) {
		// Removes every token of that type for the user, not only the one used, so earlier links
		// stop working too.
		tokens.removeIf(action -> action.type == type && action.userId.equals(user.getId()));
	}

	/**
	 * A user kept in memory.
	 */
	static class MemoryUser implements User {

		/**
		 * Random UUID text, set at construction and never changed.
		 */
		final String id = UUID.randomUUID().toString();

		final List<Account> accounts = new CopyOnWriteArrayList<Account>();

		String email;

		String name;

		String firstName;

		String lastName;

		/**
		 * Milliseconds since the epoch; zero until updateLastLogin runs.
		 */
		long lastLogin;

		boolean emailValidated;

		public String getId() {
			return id;
		}

		public String getEmail() {
			return email;
		}

		public String getName() {
			return name;
		}

		public String getFirstName() {
			return firstName;
		}

		public String getLastName() {
			return lastName;
		}

		public boolean isActive() {
			return true;
		}

		public List<Account> getLinkedAccounts() {
			return accounts;
		}

		public long getLastLogin() {
			return lastLogin;
		}

		public boolean isEmailValidated() {
			return emailValidated;
		}

		/**
		 * A password identity matches by email, any other by a linked account's provider and id.
		 */
		public boolean matches(final AuthUserIdentity identity) {
			if (identity instanceof UsernamePasswordAuthUser) {
				// Compared through the identity's email, so a user created without an email never
				// matches a password identity.
				return ((UsernamePasswordAuthUser) identity).getEmail().equals(email);
			}
			for (final Account account : accounts) {
				// Both provider and id must match; password identities return above, so stored
				// hashes are never compared here.
				if (account.provider.equals(identity.getProvider()) && account.userId.equals(identity.getId())) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A provider and the user's id there; for the password provider, the password hash.
	 */
	static class Account implements LinkedAccount {

		final String provider;

		/**
		 * Not final because changePassword overwrites it with a new hash.
		 */
		String userId;

		Account(final String provider, final String userId) {
			this.provider = provider;
			this.userId = userId;
		}

		public String getProvider() {
			return provider;
		}

		public String getUserId() {
			return userId;
		}
	}

	/**
	 * A token kept in memory until it is deleted.
	 */
	static class Token implements TokenAction {

		final TokenType type;

		final String token;

		final String userId;

		final long created;

		final long expires;

		Token(final TokenType type, final String token, final String userId, final long created, final long expires) {
			this.type = type;
			this.token = token;
			this.userId = userId;
			this.created = created;
			this.expires = expires;
		}

		public TokenType getType() {
			return type;
		}

		public String getToken() {
			return token;
		}

		public long getCreated() {
			return created;
		}

		public long getExpires() {
			return expires;
		}

		public String getUserId() {
			return userId;
		}

		public boolean isValid() {
			// Strictly before expiry: at the expiry millisecond the token is already invalid.
			return System.currentTimeMillis() < expires;
		}
	}
}

package example;

import com.feth.play.module.pa.providers.password.UsernamePasswordAuthUser;
import com.pelrora.imcollector.auth.provider.SimpleAuthProvider;

import play.Application;
import play.mvc.Call;

/**
 * The example's provider: points the module's links and redirects at the example's routes.
 */
public class ExampleAuthProvider extends SimpleAuthProvider {

	public ExampleAuthProvider(final Application app) {
		super(app);
	}

	/**
	 * A GET of this application's url.
	 */
	static Call get(final String url) {
		return new play.api.mvc.Call("GET", url);
	}

	@Override
	protected Call getAccountVerifyCall(final String token) {
		return get("/verify?token=" + token);
	}

	@Override
	protected Call getAccountResetPasswordCall(final String token) {
		return get("/reset?token=" + token);
	}

	@Override
	protected Call userExists(final UsernamePasswordAuthUser authUser) {
		return get("/exists");
	}

	@Override
	protected Call userUnverified(final UsernamePasswordAuthUser authUser) {
		return get("/unverified");
	}
}

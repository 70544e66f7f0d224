/*
 * Storage operations on users that SimpleAuthProvider reaches through AuthFactoryBuilder: lookups
 * by login data, identity, id or email, then creation, merging, linking and account updates.
 */
package com.pelrora.imcollector.auth.dao;

import com.feth.play.module.pa.providers.password.UsernamePasswordAuthUser;
import com.feth.play.module.pa.user.AuthUser;
import com.feth.play.module.pa.user.AuthUserIdentity;
import com.pelrora.imcollector.auth.User;
import com.pelrora.imcollector.auth.UserNotFoundException;
import com.pelrora.imcollector.dao.DAO;

public interface UserDAO extends DAO {

	/**
	 * A missing user is reported by UserNotFoundException, which SimpleAuthProvider turns into
	 * NOT_FOUND on login and into account creation on signup.
	 */
	User find(UsernamePasswordAuthUser authUser) throws UserNotFoundException;
	
	User find(AuthUserIdentity identity) throws UserNotFoundException;

	User find(String id) throws UserNotFoundException;
	
	User forEmail(String email) throws UserNotFoundException;
	
	User create(AuthUser authUser);
	
	void merge(AuthUser oldUser, AuthUser newUser);
	
	void link(AuthUser oldUser, AuthUser newUser);
	
	void updateLastLogin(User user);
	
	void verify(User user);
	
	boolean exists(AuthUserIdentity identity);
	
	void changePassword(User user, UsernamePasswordAuthUser authUser, boolean create);
	
	void resetPassword(User user, UsernamePasswordAuthUser authUser, boolean create);
}

/*
 * Persists one-time tokens keyed by TokenType and token value, and SimpleAuthProvider creates its
 * EMAIL_VERIFICATION and PASSWORD_RESET records through create.
 */
package com.pelrora.imcollector.auth.dao;

import com.pelrora.imcollector.auth.InvalidTokenException;
import com.pelrora.imcollector.auth.TokenAction;
import com.pelrora.imcollector.auth.TokenType;
import com.pelrora.imcollector.auth.User;
import com.pelrora.imcollector.dao.DAO;

public interface TokenActionDAO extends DAO {

	TokenAction create(TokenType type, String token, User user);
	
	TokenAction find(TokenType type, String token) throws InvalidTokenException;

	void delete(TokenType type, User user);

}

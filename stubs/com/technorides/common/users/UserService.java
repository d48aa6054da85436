// Replacement for the maker's common library: what the socket sender needs from a user service, written from this project's callers.
package com.technorides.common.users;

public interface UserService {
	UserInfo userInfo();
}

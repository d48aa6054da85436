/*
 * Base type for a message sender that holds a display name and an id, with subclasses deciding
 * through is(Credentials) whether given credentials match.
 */
package com.zenvobex.android.taxista.genericdriver.socket;

import com.zenvobex.android.model.driver.Credentials;

public abstract class Sender {
	protected final String mName;
	protected final String mId;

	public Sender(String name, String id) {
		mName = name;
		mId = id;
	}

	public abstract boolean is(Credentials cred);

	public String getName() {
		return mName;
	}
}

package com.zenvobex.android.taxista.genericdriver.socket;

import com.zenvobex.android.model.driver.Credentials;

/**
 * A driver as the author of an audio message; it is the signed-in driver when the ids match.
 */
public class SenderDriver extends Sender {

	public SenderDriver(String name, String id) {
		super(name, id);
	}

	@Override
	public boolean is(Credentials cred) {
		return cred != null && mId != null && mId.equals(cred.getId());
	}
}

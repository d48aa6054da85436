package com.zenvobex.android.taxista.genericdriver.socket;

import com.zenvobex.android.model.driver.Credentials;

/**
 * An operator as the author of an audio message; never the signed-in driver.
 */
public class SenderOperator extends Sender {

	public SenderOperator(String name, String id) {
		super(name, id);
	}

	@Override
	public boolean is(Credentials cred) {
		return false;
	}
}

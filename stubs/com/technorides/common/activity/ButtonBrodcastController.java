// Replacement for the maker's common library: push-to-talk button callbacks, written from this project's callers.
package com.technorides.common.activity;

public interface ButtonBrodcastController {
	void onStartPressBroadcast();

	void onEndPressBroadcast();
}

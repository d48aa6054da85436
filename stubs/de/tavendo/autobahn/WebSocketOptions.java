// Replacement for the Autobahn|Android websocket library: connection options the callers set.
package de.tavendo.autobahn;

public class WebSocketOptions {
	/**
	 * These two settings are only stored; unlike Autobahn, no size limit or UTF-8 check is
	 * applied.
	 */
	private int mMaxMessagePayloadSize = Integer.MAX_VALUE;
	private boolean mValidateIncomingUtf8 = true;
	private boolean mTcpNoDelay = true;

	public void setMaxMessagePayloadSize(int size) {
		mMaxMessagePayloadSize = size;
	}

	public void setValidateIncomingUtf8(boolean validate) {
		mValidateIncomingUtf8 = validate;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		mTcpNoDelay = tcpNoDelay;
	}

	boolean getTcpNoDelay() {
		return mTcpNoDelay;
	}
}

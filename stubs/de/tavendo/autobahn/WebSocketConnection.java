// Replacement for the Autobahn|Android websocket library, handing on to org.java-websocket's client. Handler callbacks
// are posted to the main looper; onClose carries the server's close code.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

public class WebSocketConnection {
	private static final String TAG = "WebSocketConnection";
	private volatile WebSocketClient mClient;

	public void connect(String uri, WebSocketConnectionHandler handler) throws WebSocketException {
		connect(uri, handler, new WebSocketOptions());
	}

	public synchronized void connect(String uri, final WebSocketConnectionHandler handler, WebSocketOptions options)
			throws WebSocketException {
		// Autobahn throws WebSocketException ("already connected") when connect is called on a
		// live connection; this stub only logs and returns, so the first handler stays in charge.
		if (mClient != null && !mClient.isClosed()) {
			Log.d(TAG, "connect ignored: a connection is already open or opening");
			return;
		}
		WebSocketClient client;
		try {
			client = new WebSocketClient(new URI(uri)) {
				@Override
				public void onOpen(ServerHandshake handshake) {
					post(new Runnable() {
						public void run() {
							handler.onOpen();
						}
					});
				}

				@Override
				public void onMessage(final String message) {
					post(new Runnable() {
						public void run() {
							handler.onTextMessage(message);
						}
					});
				}

				@Override
				public void onClose(final int code, final String reason, boolean remote) {
					synchronized (WebSocketConnection.this) {
						if (mClient == this)
							mClient = null;
					}
					post(new Runnable() {
						public void run() {
							// Autobahn reports its own small close codes here (CLOSE_NORMAL is 1,
							// CLOSE_CONNECTION_LOST is 3); this stub passes on java-websocket's
							// standard codes, such as 1000, so callers comparing against Autobahn
							// constants will not match.
							handler.onClose(code, reason);
						}
					});
				}

				@Override
				public void onError(Exception error) {
					Log.d(TAG, "socket error: " + error);
				}
			};
		} catch (Exception e) {
			throw new WebSocketException("cannot connect to " + uri, e);
		}
		client.setTcpNoDelay(options.getTcpNoDelay());
		mClient = client;
		client.connect();
	}

	private void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}

	public boolean isConnected() {
		WebSocketClient client = mClient;
		return client != null && client.isOpen();
	}

	public void sendTextMessage(String payload) {
		WebSocketClient client = mClient;
		try {
			if (client != null && client.isOpen()) {
				client.send(payload);
				return;
			}
		} catch (Exception e) {
			Log.d(TAG, "send failed: " + e);
		}
		Log.w(TAG, "not connected, message dropped: " + payload);
	}

	public void disconnect() {
		WebSocketClient client = mClient;
		if (client != null)
			client.close();
	}

	public void forceDisconnect() {
		WebSocketClient client = mClient;
		if (client != null)
			client.closeConnection(CloseFrame.ABNORMAL_CLOSE, "forced");
	}
}

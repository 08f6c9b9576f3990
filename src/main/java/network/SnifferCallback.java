package network;

import java.math.BigInteger;

/**
 * Receives the messages that a Sniffer intercepts.
 */
public interface SnifferCallback {
	/**
	 * Called once per intercepted message, with n as a number.
	 */
	void onMessageIntercepted(String ciphertext, BigInteger n);
}

/*
 * Runs a thread named "sniffer" that endlessly picks a message from SnifferData.MESSAGES through
 * RandomSet, hands its ciphertext and n to the callback, then sleeps five seconds.
 */
package network;

import java.math.BigInteger;

import network.autogen.SnifferData;

import se.evsavia.cs.util.RandomSet;
import se.evsavia.cs.util.ThreadUtil;

public class Sniffer extends Thread {
	private static final long MESSAGE_PERIOD = 5000;

	public static class Message {
		public final String ciphertext;
		public final BigInteger n;

		public Message(String ciphertext, String nText) {
			this.ciphertext = ciphertext;
			// nText is read as base 36, so malformed text throws NumberFormatException here.
			this.n = new BigInteger(nText, 36);
		}
	}

	public Sniffer(SnifferCallback callback) {
		super(() -> {
			RandomSet<Message> set = new RandomSet<>(SnifferData.MESSAGES);
			while (true) {
				Message message = set.pick();
				callback.onMessageIntercepted(message.ciphertext, message.n);
				ThreadUtil.sleepUninterruptibly(MESSAGE_PERIOD);
			}
		}, "sniffer");
	}

}

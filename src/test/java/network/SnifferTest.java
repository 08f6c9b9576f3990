/*
 * Starts a Sniffer thread and checks that the first message it hands to its callback, a ciphertext
 * with its n, is one of the pairs in SnifferData.MESSAGES, with n parsed as a large number.
 */
package network;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import network.autogen.SnifferData;

class SnifferTest {

	@Test
	void startedSnifferHandsOnAMessageOfItsData() throws InterruptedException {
		// A SynchronousQueue's offer only succeeds while the test thread waits in poll; offers
		// made at any other time are dropped.
		SynchronousQueue<Object[]> intercepted = new SynchronousQueue<>();
		Sniffer sniffer = new Sniffer((ciphertext, n) -> intercepted.offer(new Object[] { ciphertext, n }));
		// Daemon, so a sniffer that keeps running does not hold the JVM open after the test.
		sniffer.setDaemon(true);
		sniffer.start();

		Object[] message = intercepted.poll(30, TimeUnit.SECONDS);
		assertNotNull(message);
		assertTrue(Arrays.stream(SnifferData.MESSAGES)
			.anyMatch(m -> m.ciphertext.equals(message[0]) && m.n.equals(message[1])));
		BigInteger n = (BigInteger) message[1];
		assertTrue(n.bitLength() > 64, "n is the radix-36 value, not a decimal reading of it");
	}
}

package network;

/**
 * Starts a Sniffer and prints every message it intercepts.
 */
public class SnifferExample {
	public static void main(String[] args) {
		// Prints each message as it arrives.
		new Sniffer((ciphertext, n) ->
			System.out.println("intercepted: ciphertext=" + ciphertext + " n=" + n)).start();
	}
}

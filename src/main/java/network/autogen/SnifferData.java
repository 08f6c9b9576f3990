package network.autogen;

import network.Sniffer;

/**
 * Intercepted messages, generated once by a script: for each short text, two random 50-bit primes
 * p and q (p - 1 and q - 1 not divisible by 65537) were drawn, and n = p * q is written in radix
 * 36. The ciphertext is c = m^65537 mod n written in decimal digits, where m is the text's UTF-8
 * bytes read as one unsigned big-endian integer (m < n).
 */
public class SnifferData {
	/**
	 * In each Message, the first string has decimal digits only and the second also has letters,
	 * as the ciphertext and n are written above. They parse with new BigInteger(s) and new
	 * BigInteger(s, 36).
	 */
	public static final Sniffer.Message[] MESSAGES = {
		new Sniffer.Message("362789225207054675895832524671", "229numy5ulg087mu1p83"),
		new Sniffer.Message("102669000537430866249299979250", "x5e1djbbguv098bxchi"),
		new Sniffer.Message("232738863851084402272383755278", "1qc4cr6tw9uwsq9k6mix"),
		new Sniffer.Message("157694527821513706774774343341", "1nzti0rf6tjtywf03hn3"),
		new Sniffer.Message("512602439849066872620441659664", "1pzh9vopsjckbm0211oi"),
	};
}

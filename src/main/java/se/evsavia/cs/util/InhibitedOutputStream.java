/*
 * Drops every byte written to it, and prints a one-line notice to the given status stream on the
 * first write only.
 */
package se.evsavia.cs.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class InhibitedOutputStream extends OutputStream
{
	private final PrintStream statusOutput;
	private boolean statusMessagePrinted = false;

	public InhibitedOutputStream(PrintStream statusOutput)
	{
		this.statusOutput = statusOutput;
	}

	@Override
	public void write(int b) throws IOException
	{
		// The flag keeps the notice to a single line, however many bytes arrive; each byte is
		// otherwise ignored.
		if (!statusMessagePrinted)
		{
			statusOutput.println("[console output temporarily disabled to ensure maximal test performance]");
			statusMessagePrinted = true;
		}
	}
}

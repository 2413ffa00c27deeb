package com.ixrato.clupdate;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Test helper: runs command lines through Main as the program does and captures what they print.
 */
final class Console implements AutoCloseable
{
	private final PrintStream console = System.out;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	Console()
	{
		System.setOut(new PrintStream(this.buffer, true));
	}

	/** Runs one command line and returns all that was printed so far. */
	static String run(final String... args)
	{
		try (Console console = new Console())
		{
			new Main().process(args);
			return console.text();
		}
	}

	/** Runs a command line in a thread of its own. */
	Thread start(final String... args)
	{
		final Thread thread = new Thread(() -> new Main().process(args));
		thread.start();
		return thread;
	}

	/** Waits until the output holds text, e.g. until a command listens on its port. */
	void await(final String text) throws InterruptedException
	{
		final long deadline = System.currentTimeMillis() + 30000;
		while (!text().contains(text))
		{
			if (System.currentTimeMillis() > deadline)
			{
				throw new AssertionError("no '" + text + "' in:\n" + text());
			}
			Thread.sleep(20);
		}
	}

	String text()
	{
		return this.buffer.toString();
	}

	@Override
	public void close()
	{
		System.setOut(this.console);
	}
}

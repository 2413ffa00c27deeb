/*
 * Wraps another command and pauses for a fixed number of milliseconds after it finishes, which
 * leaves a gap between the controller script steps. The wrapped result passes through unchanged,
 * so the chain behaves as it would with the bare command.
 */
package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.exception.TimeoutException;
import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WaitDecoratorCommand implements Command {

	private static final Logger logger = LogManager
			.getLogger(WaitDecoratorCommand.class);
	private final Command command;
	private final long waitTimeAfterCommandMS;

	public WaitDecoratorCommand(Command command, long waitTimeAfterCommandMS) {
		assert command != null;

		this.command = command;
		this.waitTimeAfterCommandMS = waitTimeAfterCommandMS;
	}

	@Override
	public boolean execute(Context context) throws Exception {
		assert context != null;

		final String METHOD_NAME = "execute";

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		// The wrapped command runs first; if it throws, there is no pause and the exception leaves
		// execute.
		boolean result = command.execute(context);

		// Zero or a negative value skips the pause entirely, so a waitTimeAfterCommandMS of 0
		// makes this a plain pass-through.
		if (waitTimeAfterCommandMS > 0) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug(FormatUtil.action(
							METHOD_NAME,
							"enter",
							String.format("[waitTimeAfterCommandMS: %d]",
									waitTimeAfterCommandMS)));
				}
				// Blocks the thread that is running the chain, so every later command in the array
				// also waits.
				Thread.sleep(waitTimeAfterCommandMS);
				if (logger.isDebugEnabled()) {
					logger.debug(FormatUtil.action(
							METHOD_NAME,
							"leave",
							String.format("[waitTimeAfterCommandMS: %d]",
									waitTimeAfterCommandMS)));
				}
			} catch (TimeoutException e) {
				if (logger.isDebugEnabled()) {
					logger.debug(FormatUtil.action(
							METHOD_NAME,
							"Exception",
							String.format("[waitTimeAfterCommandMS: %d]",
									waitTimeAfterCommandMS)));
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", FormatUtil.commandReturn(result)));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}

		return result;
	}
}

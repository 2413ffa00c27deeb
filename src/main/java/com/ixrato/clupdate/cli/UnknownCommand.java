/*
 * Rejects command-line input by always throwing an `UnknownCommandException`. The exception
 * carries the arguments from the context joined with spaces, and trace and debug entries are
 * logged on the way out.
 */
package com.ixrato.clupdate.cli;

import com.ixrato.clupdate.exception.UnknownCommandException;
import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnknownCommand implements Command {

	private static final Logger logger = LogManager.getLogger(UnknownCommand.class);

	public UnknownCommand() {
	}

	@Override
	public boolean execute(Context context) throws Exception {

		assert context != null;

		final String METHOD_NAME = "execute";

		boolean result = true;
		if (logger.isTraceEnabled()) logger.trace(FormatUtil.enter(METHOD_NAME));

		String[] args = (String[]) context.get(CliContextKeys.ARGUMENTS);
		StringBuffer sb = new StringBuffer();
		// With no arguments in the context, the exception message is an empty string.
		if (args != null) {
			for (String arg:args) {
				sb.append(arg).append(" ");
			}
		}
		try {
			// The throw sits inside `try` so the `finally` block still logs; the method never
			// returns normally, and the "returns" debug line reports a value that is never
			// delivered.
			throw new UnknownCommandException(sb.toString());
		} finally {
			if (logger.isDebugEnabled()) logger.debug(FormatUtil.action(METHOD_NAME, "returns", FormatUtil.commandReturn(result)));
			if (logger.isTraceEnabled()) logger.trace(FormatUtil.leave(METHOD_NAME));
		}
	}
}

/*
 * Runs a command array as one ChainBase, over and over against a shared context, until the
 * context's LEAVE flag is true or the serial link's exit handler reports an abort. Each pass stops
 * at the first command that returns true, so the next pass starts again from the top of the array.
 */
package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.exception.AbortException;
import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Chain;
import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.commons.chain.impl.ChainBase;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProtocolHandlerFacade implements Command {
	private static final Logger logger = LogManager
			.getLogger(ProtocolHandlerFacade.class);
	private final SerialProtocol serialProtocol;
	private final Chain chain;

	public ProtocolHandlerFacade(SerialProtocol serialProtocol,
			Command[] commandArray) {
		assert serialProtocol != null;
		assert commandArray != null;

		this.serialProtocol = serialProtocol;
		this.chain = new ChainBase(commandArray);
	}

	@Override
	public boolean execute(Context context) throws Exception {
		assert context != null;

		final String METHOD_NAME = "execute";
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		// Starts true, so a context already marked LEAVE, or an abort requested before the first
		// pass, returns true without running the chain.
		boolean result = true;

		// Run the chain until leave is set or an abort is requested
		while (!((Boolean) context.get(ProtocolContextKeys.LEAVE))
				&& !serialProtocol.getExitRequestHandler()
						.isAbortRequested()) {
			if (logger.isDebugEnabled()) {
				logger.debug(FormatUtil.action(METHOD_NAME, "whileLoop",
						FormatUtil.commandReturn(result)));
			}

			try {
				// Holds the result of the last pass. The loop itself ignores it; only the LEAVE
				// flag, an abort or an exception ends the run.
				result = chain.execute(context);
			} catch (AbortException e) {
				// If the user has requested this command be aborted, we need
				// to drop out of the loop and return success
				if (logger.isWarnEnabled()) {
					logger.warn(FormatUtil.action(METHOD_NAME, "Exception", e.getMessage()));
				}
				result = true;
				break;
			} catch (Exception e) {
				System.out.format(FormatUtil.error(e));
				if (logger.isWarnEnabled()) {
					logger.warn(FormatUtil.action(METHOD_NAME, "Exception", e.getMessage()));
				}
				// Any other failure stops the loop at once and is reported as false after the
				// error has been printed.
				result = false;
				break;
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

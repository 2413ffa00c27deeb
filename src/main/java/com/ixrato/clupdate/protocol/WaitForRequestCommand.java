/*
 * Waits for one frame from the serial protocol and records it in a commons-chain context so that
 * later commands can act on it. A known frame becomes the REQUEST entry and the old REQUEST moves
 * to PREVIOUS_REQUEST; execute then returns false so the chain carries on. A timeout or an UNKNOW
 * frame returns true, which ends the chain.
 */
package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.exception.TimeoutException;
import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WaitForRequestCommand implements Command {
	private static final Logger logger = LogManager.getLogger(WaitForRequestCommand.class);
	private final SerialProtocol serialProtocol;

	public WaitForRequestCommand(final SerialProtocol serialProtocol) {
		assert serialProtocol != null;
		this.serialProtocol = serialProtocol;
	}

	@Override
	@SuppressWarnings("squid:S2228") // Console logging should not be used
	public boolean execute(Context context) throws Exception {
		assert context != null;
		final String METHOD_NAME = "execute";
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		// Starts as true so that both a timeout and an UNKNOW frame end the chain.
		boolean result = true;
		try {
			// Execute a read of the serial port.
			final ProtocolFrame requestReceived = serialProtocol.waitForProtocolFrame();
			// If a known request was received
			if (requestReceived != ProtocolFrame.UNKNOW) {
				// Read before the put below, since that put overwrites the same key.
				final ProtocolFrame previousRequest = (ProtocolFrame) context.get(ProtocolContextKeys.REQUEST);
				// Store the current request, and previous request.
				context.put(ProtocolContextKeys.REQUEST, requestReceived);
				// On the first known frame there is no earlier request, so PREVIOUS_REQUEST is
				// left untouched.
				if (previousRequest != null) {
					context.put(ProtocolContextKeys.PREVIOUS_REQUEST, previousRequest);
					if (logger.isDebugEnabled()) {
						logger.debug(FormatUtil.action(METHOD_NAME, "previousRequest", previousRequest.toString()));
					}
				}
				// Continue processing
				if (logger.isDebugEnabled()) {
					logger.debug(FormatUtil.action(METHOD_NAME, "requestReceived ", requestReceived.toString()));
				}
				result = false;
			}
		} catch (TimeoutException e) {
			// Only a timeout is absorbed here; any other exception from the read leaves execute.
			if (logger.isDebugEnabled()) {
				logger.debug(FormatUtil.action(METHOD_NAME, "Exception", e.getMessage()));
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

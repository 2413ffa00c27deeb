/*
 * Drives one exchange from the controller side: it sends the request frame, then calls
 * waitForProtocolFrame for the expected response, printing and logging each step.
 */
package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RequestReplyInitiatorCommand implements Command {
	private static final Logger logger = LogManager
			.getLogger(RequestReplyInitiatorCommand.class);
	private final SerialProtocol serialProtocol;
	private final ProtocolFrame request;
	private final ProtocolFrame response;

	public RequestReplyInitiatorCommand(SerialProtocol serialProtocol,
			ProtocolFrame request, ProtocolFrame response) {
		assert serialProtocol != null;
		assert request != null;
		assert response != null;

		this.serialProtocol = serialProtocol;
		this.request = request;
		this.response = response;
	}

	@Override
	public boolean execute(Context context) throws Exception {
		assert context != null;

		final String METHOD_NAME = "execute";

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		// Never set to true, so execute always returns false, and a ChainBase goes on to the next
		// command in the same pass.
		boolean result = false;

		serialProtocol.sendProtocolFrame(request);
		System.out.print(FormatUtil.header("Sent", request));
		if (logger.isInfoEnabled()) {
			logger.info(FormatUtil.action(METHOD_NAME, "Sent", request.toString()));
		}

		// Runs only after the send, so the response awaited is the one for the request just
		// written. How a wrong or missing frame is handled is decided inside waitForProtocolFrame.
		serialProtocol.waitForProtocolFrame(response);
		System.out.print(FormatUtil.header("Received", response));
		if (logger.isInfoEnabled()) {
			logger.info(FormatUtil.action(METHOD_NAME, "Received", response.toString()));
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

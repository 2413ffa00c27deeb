/*
 * Answers one kind of incoming request on the slave side. When the frame stored under REQUEST is
 * this command's request frame, it sends the paired response frame and returns true.
 */
package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RequestReplyHandlerCommand implements Command {
	private static final Logger logger = LogManager
			.getLogger(RequestReplyHandlerCommand.class);
	private final SerialProtocol serialProtocol;
	private final ProtocolFrame request;
	private final ProtocolFrame response;

	public RequestReplyHandlerCommand(SerialProtocol serialProtocol,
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

		boolean result = false;

		ProtocolFrame requestReceived = (ProtocolFrame) context
				.get(ProtocolContextKeys.REQUEST);
		// An enum identity check. On a mismatch nothing is sent and false is returned, so
		// ChainBase offers the context to the next handler; on a match, true ends the current
		// chain pass.
		if (requestReceived == request) {
			result = true;
			System.out.print(FormatUtil.header("Received", requestReceived));
			if (logger.isInfoEnabled()) {
				logger.info(FormatUtil.action(METHOD_NAME, "Received",
						requestReceived.toString()));
			}

			// The reply is sent before it is reported as sent. An exception from the send leaves
			// execute before true is returned, and ProtocolHandlerFacade then ends its loop with
			// false.
			serialProtocol.sendProtocolFrame(response);

			System.out.print(FormatUtil.header("Sent", response));
			if (logger.isInfoEnabled()) {
				logger.info(FormatUtil.action(METHOD_NAME, "Sent", response.toString()));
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

package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command to respond to a any ProtocolFrame which is not followed by a
 * page number.
 *
 */
public final class NotificationHandlerCommand implements Command
{
    /** Instance of log facility */
    private static final Logger logger = LogManager.getLogger(NotificationHandlerCommand.class);

    /** Expected protocol frame to degrade the notification byte onto */
    private final ProtocolFrame request;

    /**
     * Constructs a request handler command to pick up the notification byte and
     * determine whether it correspond to the expected protocol frame passed as
     * parameter.
     *
     * @param request
     * Expected protocol frame to degrade the notification byte onto
     */
    public NotificationHandlerCommand(final ProtocolFrame request)
    {
        assert request != null;

        this.request = request;
    }

    /**
     * Claims only the frame given to the constructor and returns true for it, which ends the
     * chain. Nothing is read from the serial port, since these frames carry no page number.
     */
    @Override
    public boolean execute(final Context context) throws Exception
    {
        assert context != null;

        final String METHOD_NAME = "execute";
        if (logger.isTraceEnabled())
        {
            logger.trace(FormatUtil.enter(METHOD_NAME));
        }

        boolean result = false;

        final ProtocolFrame requestReceived = (ProtocolFrame) context.get(ProtocolContextKeys.REQUEST);
        // Identity comparison, so the context must hold the same ProtocolFrame instance as the one
        // given to the constructor.
        if (requestReceived == this.request)
        {
            result = true;

            System.out.print(FormatUtil.header("Received", requestReceived));
            if (logger.isInfoEnabled())
            {
                logger.info(FormatUtil.action(METHOD_NAME, "Received", this.request.toString()));
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(FormatUtil.action(METHOD_NAME, "returns", FormatUtil.commandReturn(result)));
        }

        if (logger.isTraceEnabled())
        {
            logger.trace(FormatUtil.leave(METHOD_NAME));
        }

        return result;
    }
}

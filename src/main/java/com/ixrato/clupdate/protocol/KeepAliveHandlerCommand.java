package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command to respond to a ProtocolFrame.KEEP_ALIVE.
 *
 */
public final class KeepAliveHandlerCommand implements Command
{
    /** Instance of log facility */
    private static final Logger logger = LogManager.getLogger(KeepAliveHandlerCommand.class);

    /** Maximum number of keep alive to receive without outputting a new line */
    private final int maxSuccessiveKeepAliveCount;

    /** Counter of successive keep alive receive so far */
    private int successiveKeepAliveCount;

    /** Expected protocol frame to degrade the '!' onto */
    private final ProtocolFrame request;

    /**
     * Constructs a request handler command to pick up the '!' byte
     * and determine whether it correspond to a keep alive frame.
     *
     * @param maxSuccessiveKeepAliveCount
     * Maximum number of keep alive to receive without outputting a new line
     */
    public KeepAliveHandlerCommand(final int maxSuccessiveKeepAliveCount)
    {
        // Zero is allowed. The count test then never passes and every keep alive prints a full
        // header.
        assert maxSuccessiveKeepAliveCount >= 0;

        this.maxSuccessiveKeepAliveCount = maxSuccessiveKeepAliveCount;
        this.successiveKeepAliveCount = 0;

        this.request = ProtocolFrame.KEEP_ALIVE;
    }

    /**
     * Claims only KEEP_ALIVE frames. It returns true for them and false otherwise. The counter
     * persists across calls, so one instance tracks one stream.
     */
    @Override
    public boolean execute(final Context context) throws Exception
    {
        final String METHOD_NAME = "execute";
        if (logger.isTraceEnabled())
        {
            logger.trace(FormatUtil.enter(METHOD_NAME));
        }

        boolean result = false;

        final ProtocolFrame requestReceived = (ProtocolFrame) context.get(ProtocolContextKeys.REQUEST);
        if (requestReceived == this.request)
        {
            result = true;

            final ProtocolFrame previousRequestReceived = (ProtocolFrame) context.get(ProtocolContextKeys.PREVIOUS_REQUEST);
            // A run of keep alives prints one header followed by ")" marks, up to the maximum per
            // line. With a maximum of 3 the output is a header, ")", ")", then a header again.
            if (requestReceived == previousRequestReceived && this.successiveKeepAliveCount < this.maxSuccessiveKeepAliveCount)
            {
                this.successiveKeepAliveCount++;
                System.out.print(")");
            }
            else
            {
                // Reset to 1 rather than 0 because this frame is the first of the new run.
                this.successiveKeepAliveCount = 1;
                System.out.print(FormatUtil.header("Received", requestReceived));
            }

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

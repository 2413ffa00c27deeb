package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command to set the leave flag to true when its contained {@link Command}
 * return with status true.
 *
 */


public class LeaveIfCompleteDecoratorCommand implements Command
{
    /** Instance of log facility */
    private static final Logger logger = LogManager.getLogger(LeaveIfCompleteDecoratorCommand.class);

    /** Reference to the contained {@link Command} */
    private final Command command;

    /**
     * Constructs a new {@link Command} leave-if-complete decorator.
     *
     * @param command
     * Reference to the contained {@link Command}
     */
    public LeaveIfCompleteDecoratorCommand(final Command command)
    {
        assert command != null;

        this.command = command;
    }

    /**
     * Passes the inner result through unchanged. The leave flag is set only when that result is
     * true. A false result leaves any existing flag as it was.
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

        final boolean result = this.command.execute(context);

        if (result)
        {
            // Set only after the inner command has claimed the frame, so an unclaimed frame never
            // ends the exchange.
            context.put(ProtocolContextKeys.LEAVE, Boolean.TRUE);

            if (logger.isInfoEnabled())
            {
                logger.info(FormatUtil.message(METHOD_NAME, "context.put(ProtocolContextKeys.LEAVE, true)"));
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

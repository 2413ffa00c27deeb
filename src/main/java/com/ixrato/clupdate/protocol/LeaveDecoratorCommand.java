package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command to run its contained {@link Command} and then always set the
 * leave flag in the context.
 *
 */
public class LeaveDecoratorCommand implements Command
{
    /** Instance of log facility */
    private static final Logger logger = LogManager.getLogger(LeaveDecoratorCommand.class);

    /** Reference to the contained {@link Command} */
    private final Command command;

    /**
     * Constructs a new {@link Command} leave decorator.
     *
     * @param command
     * Reference to the contained {@link Command}
     */
    public LeaveDecoratorCommand(final Command command)
    {
        assert command != null;

        this.command = command;
    }

    /**
     * The inner result is ignored. The leave flag is always set and true is returned, which stops
     * the chain. If the inner command throws, the flag is not set.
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

        this.command.execute(context);

        context.put(ProtocolContextKeys.LEAVE, Boolean.TRUE);
        final boolean result = true;

        if (logger.isInfoEnabled())
        {
            logger.info(FormatUtil.message(METHOD_NAME, "context.put(ProtocolContextKeys.LEAVE, true)"));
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

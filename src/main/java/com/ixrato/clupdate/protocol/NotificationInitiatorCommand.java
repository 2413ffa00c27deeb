package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command to initiate a ProtocolFrame.
 *
 */
public class NotificationInitiatorCommand implements Command
{
    /** Instance of log facility */
    private static final Logger logger = LogManager.getLogger(NotificationInitiatorCommand.class);

    /** A reference to the serial protocol implementation */
    private final SerialProtocol serialProtocol;

    /** Protocol frame to sent onto the serial port */
    private final ProtocolFrame notification;

    /**
     * Default constructor.
     *
     * @param serialProtocol
     * A reference to the serial protocol implementation
     * @param notification
     * Protocol frame to be sent out to the serial port
     */
    public NotificationInitiatorCommand(final SerialProtocol serialProtocol, final ProtocolFrame notification)
    {
        assert serialProtocol != null;
        assert notification != null;

        this.serialProtocol = serialProtocol;
        this.notification = notification;
    }

    /**
     * Sends its frame and prints it, then returns false so the chain continues with the next
     * command.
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

        // Kept false so sending a notification never ends the chain.
        final boolean result = false;

        // Sent before printing, so "Sent" appears only if the send did not throw.
        this.serialProtocol.sendProtocolFrame(this.notification);

        System.out.print(FormatUtil.header("Sent", this.notification));
        if (logger.isInfoEnabled())
        {
            logger.info(FormatUtil.action(METHOD_NAME, "Sent", this.notification.toString()));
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

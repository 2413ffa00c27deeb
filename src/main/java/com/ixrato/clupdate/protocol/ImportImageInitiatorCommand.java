package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.ByteUtil;
import com.ixrato.clupdate.tools.FileUtil;
import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command to request an image page over the serial port and save it to a file.
 *
 */

public class ImportImageInitiatorCommand implements Command
{
    /** Instance of log facility */
    private static final Logger logger = LogManager.getLogger(ImportImageInitiatorCommand.class);
    
    /** A reference to the serial protocol implementation */
    private SerialProtocol serialProtocol;
    
    /** Protocol frame to sent onto the serial port */
    private final ProtocolFrame request;

    /** Page number to be sent onto the serial port */
    private final int pageNumber;

    /**
     * Default constructor.
     *
     * @param serialProtocol
     * A reference to the serial protocol implementation
     * @param request
     * Protocol frame to be sent onto the serial port
     * @param pageNumber
     * Page number to be sent onto the serial port
     */
    public ImportImageInitiatorCommand(final SerialProtocol serialProtocol, final ProtocolFrame request, final int pageNumber)
    {
        assert serialProtocol != null;
        assert request != null;

        this.serialProtocol = serialProtocol;
        this.request = request;
        this.pageNumber = pageNumber;
    }

    /**
     * Sends the frame and then the page number, in that order. It then blocks for the image, swaps
     * it and writes it to a file. It always returns false, so the chain goes on to the next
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

        // Kept false so this command never ends the chain.
        final boolean result = false;

        this.serialProtocol.sendProtocolFrame(this.request);
        this.serialProtocol.sendPageNumber(this.pageNumber);

        System.out.print(String.format("%s [Page:0x%03X]", FormatUtil.header("Sent", this.request), Integer.valueOf(this.pageNumber)));
        if (logger.isInfoEnabled())
        {
            logger.info(FormatUtil.action(METHOD_NAME, "Sent", String.format("%s [Page:0x%03X]", this.request.toString(), Integer.valueOf(this.pageNumber))));
        }

        // %03X gives three uppercase hex digits, so page 31 is saved as "PAGE-01F.ROM".
        final String fileName = String.format("PAGE-%03X.ROM", Integer.valueOf(this.pageNumber));
        if (logger.isDebugEnabled())
        {
            logger.debug(FormatUtil.action(METHOD_NAME, "Waiting", String.format("for %s image", fileName)));
        }

        final byte[] imageBuffer = this.serialProtocol.waitForImageFile();

        if (logger.isDebugEnabled())
        {
            logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:Before",
                String.format("[ %s]", ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));
        }

        // The received buffer is swapped in place. The saved file therefore holds the swapped
        // order, which matches what ImportImageHandlerCommand swaps back before sending.
        ByteUtil.swapBytes(imageBuffer);

        if (logger.isDebugEnabled())
        {
            logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:After ",
                String.format("[ %s]", ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));
        }

        FileUtil.write(imageBuffer, fileName);

        System.out.print(FormatUtil.file(fileName, "Saved"));
        if (logger.isInfoEnabled())
        {
            logger.info(FormatUtil.action(METHOD_NAME, "Saved", String.format("[fileName: %s]", fileName)));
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

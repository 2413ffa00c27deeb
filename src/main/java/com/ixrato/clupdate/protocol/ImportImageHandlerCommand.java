/*
 * Answers an import-image frame inside a Commons Chain by checking the frame stored under REQUEST
 * and the board generation stored under BOARD in the shared context. If no board has been
 * identified yet, it reads the page number from the serial link and only prints a warning. If the
 * board matches the configured generation, it reads the page number, checks it against the flash
 * size, looks up that page's module, and sends either a byte-swapped copy of the module image or a
 * page filled with 0xFF. It returns true only when one of these two branches runs, so any other
 * frame or board passes on to later commands.
 */
package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.constant.BoardGeneration;
import com.ixrato.clupdate.constant.Value;
import com.ixrato.clupdate.exception.InvalidPageNumberException;
import com.ixrato.clupdate.file.Module;
import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.ByteUtil;
import com.ixrato.clupdate.tools.FormatUtil;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command to respond to a ProtocolFrame.IMPORT_IMAGE.
 *
 */
public final class ImportImageHandlerCommand implements Command
{
    /** Instance of log facility */
    private static final Logger logger = LogManager.getLogger(ImportImageHandlerCommand.class);

    /** A reference to the serial protocol implementation */
    private final SerialProtocol serialProtocol;

    /** Expected protocol frame to degrade the '!' onto */
    private final ProtocolFrame request;

    /** A board generation of what is eventually connected to the serial port */
    private final BoardGeneration boardGeneration;

    /** A map of identified modules */
    private final Map<Integer, Module> moduleMap;

    /**
     * Constructs a request handler command to pick up the '!' byte and
     * determine whether it correspond to the expected protocol frame passed as
     * parameter.
     *
     * @param serialProtocol
     * A reference to the serial protocol implementation
     * @param request
     * Expected protocol frame to degrade the '!' to
     * @param boardGeneration
     * A board-.generation according to the fusion of all the identified modules
     * @param moduleMap
     * A map of all the identified modules with their version
     */
    public ImportImageHandlerCommand(final SerialProtocol serialProtocol, final ProtocolFrame request,
        final BoardGeneration boardGeneration, final Map<Integer, Module> moduleMap)
    {
        assert serialProtocol != null;
        assert request != null;
        assert boardGeneration != null;

        this.serialProtocol = serialProtocol;
        this.request = request;
        this.boardGeneration = boardGeneration;
        // The module map may be null; execute then reports the board generation as unsupported
        // instead of sending any image.
        this.moduleMap = moduleMap;
    }

    @Override
    public boolean execute(final Context context) throws Exception
    {
        assert context != null;

        final String METHOD_NAME = "execute";
        if (logger.isTraceEnabled())
        {
            logger.trace(FormatUtil.enter(METHOD_NAME));
        }

        // In Commons Chain, returning true stops the chain, so false leaves the frame to the next
        // handler.
        boolean result = false;

        final ProtocolFrame requestReceived = (ProtocolFrame) context.get(ProtocolContextKeys.REQUEST);
        // This is a reference comparison, so it matches only when the context holds the same
        // instance that was passed to the constructor.
        if (requestReceived == this.request)
        {
            final BoardGeneration contextBoard = (BoardGeneration) context.get(ProtocolContextKeys.BOARD);
            // With no identified board, the page number is still read from the link, but no image
            // is sent back.
            if (contextBoard == null || contextBoard == BoardGeneration.UNKNOW)
            {
                result = true;

                final int pageNumber = this.serialProtocol.waitForPageNumber();

                System.out.print(String.format("%s [Page:0x%03X]", FormatUtil.header("Received", requestReceived), pageNumber));
                if (logger.isInfoEnabled())
                {
                    logger.info(FormatUtil.action(METHOD_NAME, "Received", String.format("%s [Page:0x%03X]", requestReceived.toString(), pageNumber)));
                }

                String message = String.format("unfortunately the connected 41CL has not been identified yet, "
                    + "please use CDBIMP or CDBEXP before continuing further");

                System.out.print(FormatUtil.header("Warning", message));
                if (logger.isInfoEnabled())
                {
                    logger.info(FormatUtil.action(METHOD_NAME, "Warning", message));
                }
            }
            else if (contextBoard == this.boardGeneration)
            {
                result = true;

                int pageNumber = this.serialProtocol.waitForPageNumber();

                System.out.print(String.format("%s [Page:0x%03X]", FormatUtil.header("Received", requestReceived), Integer.valueOf(pageNumber)));
                if (logger.isInfoEnabled())
                {
                    logger.info(FormatUtil.action(METHOD_NAME, "Received", String.format("%s [Page:0x%03X]", requestReceived.toString(), Integer.valueOf(pageNumber))));
                }

                if (this.moduleMap != null)
                {
                    // Integer division drops any partial page. For example, a flash size of four
                    // ROM images gives 4 pages, so pages 0 to 3 are accepted and page 4 throws.
                    int numberOfPages = this.boardGeneration.getFlashSize() / Value.ROM_IMAGE_SIZE;

                    if (pageNumber >= numberOfPages)
                    {
                        throw new InvalidPageNumberException(String.format("Page: 0x%03X", Integer.valueOf(pageNumber)));
                    }

                    // The page number is used directly as the key into the module map.
                    Module module = this.moduleMap.get(Integer.valueOf(pageNumber));

                    byte[] moduleImage = null;
                    if (module.getImage() == null)
                    {
                        // A module without an image is sent as a full ROM_IMAGE_SIZE buffer of
                        // 0xFF bytes, so the receiver always gets a complete page.
                        moduleImage = new byte[Value.ROM_IMAGE_SIZE];
                        Arrays.fill(moduleImage, (byte) 0xFF);

                        String format = "%s [Warning: image file not found, filling space with 0xFF]";
                        System.out.print(String.format(format, FormatUtil.header("Image", module.toShortString())));
                        if (logger.isWarnEnabled())
                        {
                            logger.warn(FormatUtil.action(METHOD_NAME, "Image", String.format(format, module.toShortString())));
                        }
                    }
                    else
                    {
                        System.out.print(FormatUtil.header("Image", module.toShortString()));
                        if (logger.isInfoEnabled())
                        {
                            logger.info(FormatUtil.action(METHOD_NAME, "Image", module.toShortString()));
                        }

                        // The array is cloned because swapBytes changes its argument in place (its
                        // return value is unused). Without the clone, every request would change
                        // the module's stored image, and a later request for the same page would
                        // send bytes swapped twice.
                        moduleImage = module.getImage().clone();

                        if (logger.isDebugEnabled())
                        {
                            logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:Before",
                                String.format("[ %s]", ByteUtil.toAsciiHex(moduleImage, moduleImage.length))));
                        }

                        // ImportImageInitiatorCommand applies the same swap to pages it receives
                        // before saving them, so images cross the link in swapped order and are
                        // stored in file order.
                        ByteUtil.swapBytes(moduleImage);

                        if (logger.isDebugEnabled())
                        {
                            logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:After ",
                                String.format("[ %s]", ByteUtil.toAsciiHex(moduleImage, moduleImage.length))));
                        }
                    }

                    // Either the swapped copy or the 0xFF fill is sent here, always after the page
                    // number has been read and the page announced on the console.
                    this.serialProtocol.sendImageFile(moduleImage);
                }
                else
                {
                    // A null module map puts the configured generation into this branch, which
                    // warns on every page request but still returns true.
                    String format = "%s generation board is currently not supported";
                    String message = String.format(format, this.boardGeneration.name().toLowerCase());

                    System.out.print(FormatUtil.header("Warning", message));
                    if (logger.isInfoEnabled())
                    {
                        logger.info(FormatUtil.action(METHOD_NAME, "Warning", message));
                    }
                }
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

        // True means the frame was consumed here, whether or not an image was sent.
        return result;
    }
}

/*
 * Prints the command summary table: a title row, a dashed separator and then each line of the help
 * array given to the constructor, in array order. Each row is also logged at info level.
 */
package com.ixrato.clupdate.cli;

import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Help command support.
 */
public class HelpCommand extends AbstractCommand {
	
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Data
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	/** 
	 * Declare commands options and associated configuration data.
	 * Configuration settings are used to launch this command.
	 */
	public static final String OPTION_CMD="--help";
	public static final String OPTION_HELP_SHORT = "--help";
	public static final String OPTION_HELP_LONG = "--help                                          | list available commands";
	public static final String OPTION_NAME = "help";
	public static final String OPTION_MANUAL = "\n" +
			"Command ...: --help\n" +
			"Description: Show list of available commands and their parameters\n" +
			
			"Summary ...: --help\n" +
			"Windows ex.: java -jar clupdate-1.1.0.jar --help\n" +
			"Linux   ex.: java -jar clupdate-1.1.0.jar --help\n" +
			"macOS   ex.: java -jar clupdate-1.1.0.jar --help";

	/**
	 * Only the command token itself; the command takes no parameters.
	 */
	public static final int OPTION_ARGC = 1;
    public static final int OPTION_CMD_INDEX = 0;
    
    
	/**
	 * Options list.
	 */
	private String[] help;
    
	/**
	 * Command logger.
	 */
	private static final Logger logger
		= LogManager.getLogger (HelpCommand.class);

	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Constructor
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * Initializes object's internals.
     * It sets command options and valid command parameters.
     * @param inHelp Help configuration.
     */
	public HelpCommand(final String[] inHelp) {
		super (OPTION_ARGC, CliContextKeys.ARGUMENTS,
				OPTION_CMD, OPTION_CMD_INDEX, OPTION_HELP_SHORT, logger);
		assert inHelp != null;
		assert logger != null;

		// The array reference is stored without copying, so the caller's later changes to its
		// elements appear in the listing.
		help = inHelp;
	}
	
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// AbstractCommand
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	/**
	 * Lists commands.
	 */
    @Override
    protected boolean executeImpl(final String[] inArgs) throws Exception {
    	final String METHOD_NAME = "executeImpl";
		assert inArgs != null;

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

    	boolean result = true;

    	final String tag = "help";
    	// The titles and the separator are fixed-width text meant to line up with the help lines,
    	// which are printed as given, without padding.
    	final String cmdColumnTitles = "command     parameter(s)                          description";
    	final String separator = "----------- ----------------------------------- + -----------------------------";
    	
		System.out.format("%s\n%s", cmdColumnTitles, separator);
		if (logger.isInfoEnabled()) {
			logger.info(FormatUtil.action(METHOD_NAME, tag, cmdColumnTitles));
		}
		if (logger.isInfoEnabled()) {
				logger.info(FormatUtil.action(METHOD_NAME, tag, separator));
		}
		// Each entry is preceded by a newline, so the separator row stays open until the first
		// entry. An empty array prints only the title and separator, and the println below ends
		// the line.
		for (final String h : help) {
    		System.out.format("\n%s", h);
    		if (logger.isInfoEnabled()) {
    			logger.info(FormatUtil.action(METHOD_NAME, tag, String.format("%s", h)));
    		}
    	}
        System.out.println();
        

		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns",
					FormatUtil.commandReturn(result)));
		}

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
    	
        // Always true when reached.
        return result;
    }
}

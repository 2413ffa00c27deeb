/*
 * Prints the embedded users' manual to standard output, one entry per manual text held by the
 * command. It is built with two parallel arrays, command names and manual texts, and `executeImpl`
 * walks them by index. It prints a banner framed by two equal-sign rules, then prints each manual
 * text followed by a dash rule. It also logs the banner and each command/manual pair at info
 * level, and always returns true.
 */
package com.ixrato.clupdate.cli;

import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ManualCommand extends AbstractCommand {

	public static final String OPTION_CMD   = "--manual";
	public static final String OPTION_HELP_SHORT = OPTION_CMD;
	public static final String OPTION_HELP_LONG  = "--manual                                        | show users' manual";
	public static final String OPTION_NAME  = "manual";
	public static final String OPTION_MANUAL        =
"\n" +
"Command ...: --manual\n" +
"Description: Show embedded users' manual\n" +
"Summary ...: --manual\n" +
"Windows ex.: java -jar clupdate-1.1.0.jar --manual\n" +
"Linux   ex.: java -jar clupdate-1.1.0.jar --manual\n" +
"macOS   ex.: java -jar clupdate-1.1.0.jar --manual" +
"";

	/**
	 * Argument count given to the superclass, counting the option token at index 0, so `--manual`
	 * takes no further arguments.
	 */
	public static final int OPTION_ARGC      = 1;
	public static final int OPTION_CMD_INDEX = 0;

	/**
	 * `commands[i]` names the option whose text is `manuals[i]`; `commands` is used only in the
	 * info log, while `manuals` is what gets printed.
	 */
	private String[] commands;
	private String[] manuals;

	private static final Logger logger = LogManager.getLogger(ManualCommand.class);

	public ManualCommand(String[] commands,String[] manuals) {
		//@formatter:off
		super(OPTION_ARGC, CliContextKeys.ARGUMENTS, OPTION_CMD, OPTION_CMD_INDEX, OPTION_CMD, logger);
		//@formatter:on

		assert commands != null;
		assert manuals != null;
		// The loop bounds by `commands.length` but reads `manuals[i]`, so a shorter `manuals`
		// array would raise `ArrayIndexOutOfBoundsException`.
		assert commands.length == manuals.length;
		assert logger != null;

		this.commands = commands;
		this.manuals = manuals;

	}

	@Override
	protected boolean executeImpl(String[] args) throws Exception {

		assert args != null;

		final String METHOD_NAME = "executeImpl";
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		// Never changes; the manual listing always reports success.
		boolean result = true;
		String tag = OPTION_NAME;

		if (logger.isDebugEnabled()) logger.debug(FormatUtil.action(METHOD_NAME, tag, "===[BEGIN]==="));

        // The banner ends without a newline; each `OPTION_MANUAL` text in these commands starts
        // with "\n", so every entry begins on its own line right after the preceding rule.
        System.out.format("\n%s\nUsers' manual\n%s","==========================================================================================================================================","==========================================================================================================================================");
        if (logger.isInfoEnabled()) logger.info(FormatUtil.action(METHOD_NAME, tag, "Users' manual"));
        for(int i = 0; i < this.commands.length;i++) {
            System.out.format("%s\n%s", this.manuals[i],"------------------------------------------------------------------------------------------------------------------------------------------");
            // Unlike the console output, the log line carries the command name ahead of its manual
            // text.
            if (logger.isInfoEnabled()) logger.info(FormatUtil.action(METHOD_NAME, tag, String.format("%s\n%s\n",this.commands[i],this.manuals[i])));
        }

		if (logger.isDebugEnabled()) logger.debug(FormatUtil.action(METHOD_NAME, tag, "====[END]===="));

		if (logger.isTraceEnabled()) logger.trace(FormatUtil.leave(METHOD_NAME) + FormatUtil.parm("return", FormatUtil.commandReturn(result)));

		return result;
	}
}

/*
 * Base of each command in the chain. execute reads the argument array from the context under
 * argsKey and acts only when the token at optionCmdIndex equals optionCmd, ignoring case. A
 * matching command must receive exactly argc arguments, counting the option itself, before
 * executeImpl gets them. A command that does not match returns false, so the chain moves on to its
 * next command.
 */
package com.ixrato.clupdate.cli;

import com.ixrato.clupdate.exception.MissingArgumentException;
import com.ixrato.clupdate.exception.TooManyArgumentsException;
import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.Logger;

public abstract class AbstractCommand implements Command
{
	///////////////////////////////////////////////////////////////////////////
	// Fields
	private final int argc;
	private final String argsKey;
	private final String optionCmd;
	/**
	 * Index of the argument compared with optionCmd; execute asserts that it is below the argument
	 * count.
	 */
	private final int optionCmdIndex;
	private final String optionHelpShort;
	private final Logger logger;

	///////////////////////////////////////////////////////////////////////////
	// Methods

	/** Constructor */
	public AbstractCommand(final int argc,
						   final String argsKey,
						   final String optionCmd,
						   final int optionCmdIndex,
						   final String optionHelpShort,
						   final Logger logger)
	{
		///////////////////////////////////////////////////////////////////////
		// Require
		assert argsKey != null;
		assert optionCmd != null;
		assert optionHelpShort != null;
		assert optionCmdIndex >= 0;
		assert logger != null;

		this.argc = argc;
		this.argsKey = argsKey;
		this.optionCmd = optionCmd;
		this.optionCmdIndex = optionCmdIndex;
		this.optionHelpShort = optionHelpShort;
		this.logger = logger;
	}

	/** executeImpl, abstract implementation for sub-classes
	 *
	 * @return (boolean)
	 */
	abstract protected boolean executeImpl(final String[] args) throws Exception;

	/** execute
	 *
	 * @return (boolean)
	 */
	@Override
	public boolean execute(final Context context) throws Exception
	{
		///////////////////////////////////////////////////////////////////////
		// Require
		assert context != null;
		assert context.containsKey(this.argsKey);

		final String[] args = (String[]) context.get(this.argsKey);
		assert args != null;
		assert args.length > 0;
		assert this.optionCmdIndex < args.length;

		final String METHOD_NAME = "execute";

		if (logger.isTraceEnabled())
		{
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		// Stays false when the option does not match, which lets the chain continue.
		boolean result = false;

		// If this command is the one to process
		if (this.optionCmd.equalsIgnoreCase(args[this.optionCmdIndex]))
		{
			// Check arguments validity
            if (args.length < this.argc)
        	{
        		// The exception carries optionHelpShort, the short usage text of this command.
        		throw new MissingArgumentException(this.optionHelpShort);
            }

            if (args.length > this.argc)
        	{
    			final StringBuffer sb = new StringBuffer();

    			if (args != null)
    			{
    				for (final String arg : args)
    				{
    					sb.append(arg).append(" ");
    				}
    			}

        		// Example: with argc 2 and arguments --list a.zip Err, the message is "--list
        		// a.zip Err ", with every argument followed by one space.
        		throw new TooManyArgumentsException(sb.toString());
            }

            // Do the protected stuff
			result = this.executeImpl(args);
		}

		// Tracing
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

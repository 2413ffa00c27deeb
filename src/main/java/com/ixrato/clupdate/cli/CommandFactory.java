package com.ixrato.clupdate.cli;

import com.ixrato.clupdate.constant.Value;
import com.ixrato.clupdate.crc.YCRC;
import com.ixrato.clupdate.tools.ExitRequestHandler;

import org.apache.commons.chain.Chain;
import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.commons.chain.impl.ChainBase;
import org.apache.commons.chain.impl.ContextBase;

/**
 * Builds the command chain and its context. COMMAND_ARRAY, HELP_ARRAY and MANUAL_ARRAY each hold
 * eleven entries in the same command order. COMMAND_ARRAY goes to ManualCommand together with
 * MANUAL_ARRAY, so a new command needs an entry at the same position in all three and an instance
 * in createChain. Help lines are padded so their '|' column lines up.
 */
public class CommandFactory
{
	///////////////////////////////////////////////////////////////////////////
	// Constants
	private final static String[] COMMAND_ARRAY =
	{
		HelpCommand.OPTION_CMD,
		ManualCommand.OPTION_CMD,
		ListCommand.OPTION_CMD,
		ValidateCommand.OPTION_CMD,
		DiffCommand.OPTION_CMD,
		UpdateCommand.OPTION_CMD,
		UploadCommand.OPTION_CMD,
		DownloadCommand.OPTION_CMD,
		SimulatorCommand.OPTION_CMD,
		ImpExpCommand.OPTION_CMD,
		TestCommand.OPTION_CMD,
	};

	// Short help
	private final static String[] HELP_ARRAY =
	{
		HelpCommand.OPTION_HELP_LONG,
		ManualCommand.OPTION_HELP_LONG,
		ListCommand.OPTION_HELP_LONG,
		ValidateCommand.OPTION_HELP_LONG,
		DiffCommand.OPTION_HELP_LONG,
		UpdateCommand.OPTION_HELP_LONG,
		UploadCommand.OPTION_HELP_LONG,
		DownloadCommand.OPTION_HELP_LONG,
		SimulatorCommand.OPTION_HELP_LONG,
		ImpExpCommand.OPTION_HELP_LONG,
		TestCommand.OPTION_HELP_LONG
	};

	// User's manual contents
	private final static String[] MANUAL_ARRAY =
	{
		HelpCommand.OPTION_MANUAL,

		ManualCommand.OPTION_MANUAL,

		ListCommand.OPTION_MANUAL,

		ValidateCommand.OPTION_MANUAL,

		DiffCommand.OPTION_MANUAL,

		UpdateCommand.OPTION_MANUAL,

		UploadCommand.OPTION_MANUAL,

		DownloadCommand.OPTION_MANUAL,

		SimulatorCommand.OPTION_MANUAL,

		ImpExpCommand.OPTION_MANUAL,

		TestCommand.OPTION_MANUAL
	};

	///////////////////////////////////////////////////////////////////////////
	// Static methods

	///////////////////////////////////////////////////////////////////////////
	/** Returns HelpCommand
	 *
	 * @return HelpCommand
	 */
	public static Command createHelpCommand()
	{
		// A separate HelpCommand built from the same HELP_ARRAY as the one at the head of the
		// chain.
		return new HelpCommand(HELP_ARRAY);
	}

	///////////////////////////////////////////////////////////////////////////
	/** Returns the chain of commands to execute.
	 *
	 * @return (Chain) of commands
	 */
	public static Chain createChain()
	{
		// ChainBase runs these in array order and stops at the first one that returns true or
		// throws. UnknownCommand stays last so it runs only when no command before it ended the
		// chain.
		final Command[] commandArray =
		{
			new HelpCommand(HELP_ARRAY),
			new ManualCommand(COMMAND_ARRAY, MANUAL_ARRAY),
			new ListCommand(),
			new ValidateCommand(),
			new DiffCommand(),
			new UpdateCommand(),
			new UploadCommand(Value.SLEEP_BEFORE_SENDING_FILE_MS),
			new DownloadCommand(),
			new SimulatorCommand(new YCRC(), new ExitRequestHandler(5000, 2000, 30000)),
			new ImpExpCommand(new YCRC(), new ExitRequestHandler(5000, 2000, 30000)),
			new TestCommand(),
			new UnknownCommand()
		};

		// A fresh chain with fresh command instances on every call. Commons-chain does not allow
		// adding commands to a ChainBase once it has executed.
		final Chain chain = new ChainBase(commandArray);
		assert chain != null;

		return chain;
	}

	///////////////////////////////////////////////////////////////////////////
	/** Returns the command context.
	 *
	 * @return (Context)
	 * @param arguments (String[]:required)
	 */
	public static Context createContext(final String[] arguments)
	{
		// Require
		assert arguments != null;

		// ContextBase is a Map. The array goes under CliContextKeys.ARGUMENTS, which every
		// AbstractCommand asserts is present.
		final Context context = new ContextBase();
		assert context != null;

		// Store arguments into the context under the key
		context.put(CliContextKeys.ARGUMENTS, arguments);

		return context;
	}
}

package com.ixrato.clupdate.cli;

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
		"--help",
		"--manual",
		"--list",
		"--validate",
		"--diff",
		"--update",
		"--upload",
		"--download",
		SimulatorCommand.OPTION_CMD,
		ImpExpCommand.OPTION_CMD,
		TestCommand.OPTION_CMD,
	};

	// Short help
	private final static String[] HELP_ARRAY =
	{
		"--help                                          | list available commands",
		"--manual                                        | show users' manual",
		"--list      file-or-dir-name                    | list rom_files content",
		"--validate  file-or-dir-name                    | validate rom_files content",
		"--diff      file-or-dir-name file-or-dir-name   | show diff between rom files",
		"--update    file-dir-name serial-port baud-rate | update to rom_files content",
		"--upload    filename serial-port baud-rate      | upload ROM image to a 41CL",
		"--download  filename serial-port baud-rate      | dwnload ROM image from a 41CL",
		SimulatorCommand.OPTION_HELP_LONG,
		ImpExpCommand.OPTION_HELP_LONG,
		TestCommand.OPTION_HELP_LONG
	};

	// User's manual contents
	private final static String[] MANUAL_ARRAY =
	{
		"\nCommand ...: --help\nDescription: Show list of available commands and their parameters\nSummary ...: --help\nWindows ex.: java -jar clupdate-1.1.0.jar --help\nLinux   ex.: java -jar clupdate-1.1.0.jar --help\nmacOS   ex.: java -jar clupdate-1.1.0.jar --help",

		"\nCommand ...: --manual\nDescription: Show embedded users' manual\nSummary ...: --manual\nWindows ex.: java -jar clupdate-1.1.0.jar --manual\nLinux   ex.: java -jar clupdate-1.1.0.jar --manual\nmacOS   ex.: java -jar clupdate-1.1.0.jar --manual",

		"\nCommand ...: --list\nDescription: Validate mem_ref*.txt, FLDB*.ROM, all *.ROM files and list all entries.\n...........: For v2 board ...\n...........:    mem_ref_v2.txt is loaded first, then FLDB_V2.ROM is loaded, then if found, all ROMs are loaded.\n...........:    Finally, each ROM YCRC is calculated then a full report is printed on the console.\n...........: For v3/4 boards ...\n...........:    mem_ref.txt is loaded first, then FLDB.ROM is loaded, then if found, all ROMs are loaded.\n...........:    Finally, each ROM YCRC is calculated then a full report is printed on the console.\n...........: For v5 board ...\n...........:    mem_ref_v5.txt is loaded first, then FLDB.ROM is loaded, then if found, all ROMs are loaded.\n...........:    Finally, each ROM YCRC is calculated then a full report is printed on the console.\nSummary ...: --list file-or-dir-name\nArgument #1: zip filename or folder name (containing: mem_ref_v2.txt, mem_ref.txt, mem_ref_v5.txt and *.ROM files)\nWindows ex.: zip file: java -jar clupdate-1.1.0.jar --list c:\\clupdate\\rom_files_YYMMDD.zip\nLinux   ex.:   folder: java -jar clupdate-1.1.0.jar --list ~/tmp/rom_files_YYMMDD\nmacOS   ex.: zip file: java -jar clupdate-1.1.0.jar --list rom_files_YYMMDD.zip",

		"\nCommand ...: --validate\nDescription: Validate mem_ref*.txt, FLDB*.ROM, all *.ROM files and list inconsistencies.\n...........: For v2 board ...\n...........:    mem_ref_v2.txt is loaded first, then FLDB_V2.ROM is loaded, then if found, all ROMs are loaded.\n...........:    Finally, each ROM YCRC is calculated then an inconsistency report is printed on the console.\n...........: For v3/4 boards ...\n...........:    mem_ref.txt is loaded first, then FLDB.ROM is loaded, then if found, all ROMs are loaded.\n...........:    Finally, each ROM YCRC is calculated then an inconsistency report is printed on the console.\n...........: For v5 board ...\n...........:    mem_ref_v5.txt is loaded first, then FLDB.ROM is loaded, then if found, all ROMs are loaded.\n...........:    Finally, each ROM YCRC is calculated then an inconsistency report is printed on the console.\nSummary ...: --validate file-or-dir-name\nArgument #1: zip filename or folder name (containing: mem_ref_v2.txt, mem_ref.txt, mem_ref_v5.txt and *.ROM files)\nWindows ex.: zip file: java -jar clupdate-1.1.0.jar --validate c:\\clupdate\\rom_files_YYMMDD.zip\nLinux   ex.:   folder: java -jar clupdate-1.1.0.jar --validate ~/tmp/rom_files_YYMMDD\nmacOS   ex.: zip file: java -jar clupdate-1.1.0.jar --validate rom_files_YYMMDD.zip",

		"\nCommand ...: --diff\nDescription: Show differences between the two update setup.\nSummary ...: --diff file-or-dir-name file-or-dir-name\nArgument #1: zip filename or folder name (containing: mem_ref.txt, mem_ref_v2.txt, mem_ref_v5.txt and *.ROM files)\nArgument #2: zip filename or folder name (containing: mem_ref.txt, mem_ref_v2.txt, mem_ref_v5.txt and *.ROM files)\nWindows ex.: zip file: java -jar clupdate-1.1.0.jar --diff c:\\tmp\\rom_files_YYMMDD-1.zip c:\\tmp\\rom_files_YYMMDD-2.zip\nLinux   ex.:   folder: java -jar clupdate-1.1.0.jar --diff ~/tmp/rom_files_YYMMDD-1 ~/tmp/rom_files_YYMMDD-2\nmacOS   ex.:  zip+dir: java -jar clupdate-1.1.0.jar --diff rom_files_YYMMDD-1.zip rom_files_YYMMDD-2",

		"\nCommand ...: --update\nDescription: Synchronize all ROM images of a connected 41CL with the files version contained in the specified zip file or folder.\n...........: read cl_update.pdf manual for detailed explanation of the process (ref.: http://systemyde.com/pdf/cl_update.pdf)\nSummary ...: --update file-or-dir-name serial-port baud-rate\nArgument #1: zip filename or folder name (containing: mem_ref.txt, mem_ref_v2.txt, mem_ref_v5.txt and *.ROM files)\nArgument #2: serial communication port, valid values are COM[*] or /dev/tty[*]\nArgument #3: baud rate, valid values are: 1200, 2400, 4800, 9600\nWindows ex.: zip file: java -jar clupdate-1.1.0.jar --update c:\\clupdate\\rom_files_YYMMDD.zip COM2 4800\nLinux   ex.:   folder: java -jar clupdate-1.1.0.jar --update ~/tmp/rom_files_YYMMDD /dev/ttyUSB0 9600\nmacOS   ex.: zip file: java -jar clupdate-1.1.0.jar --update rom_files_YYMMDD.zip /dev/tty.usbserial 9600",

		"\nCommand ...: --upload\nDescription: Upload a 4K Word (8KB) ROM image to a 41CL\nSummary ...: --upload filename serial-port baud-rate\nArgument #1: filename of the ROM image\nArgument #2: serial communication port, valid values are COM[*] or /dev/tty[*]\nArgument #3: baud rate, valid values are: 1200, 2400, 4800, 9600\nWindows ex.: java -jar clupdate-1.1.0.jar --upload UPDAT-3B.ROM COM3 9600\nLinux   ex.: java -jar clupdate-1.1.0.jar --upload UPDAT-3B.ROM /dev/ttyUSB0 4800\nmacOS   ex.: java -jar clupdate-1.1.0.jar --upload UPDAT-3B.ROM /dev/tty.usbserial 9600",

		"\nCommand ...: --download\nDescription: Download a 4K Word (8KB) ROM image from the 41CL\nSummary ...: --download filename serial-port baud-rate\nArgument #1: filename of the ROM image\nArgument #2: serial communication port, valid values are COM[*] or /dev/tty[*]\nArgument #3: baud rate, valid values are: 1200, 2400, 4800, 9600\nWindows ex.: java -jar clupdate-1.1.0.jar --download ROM_IMG.ROM COM11 4800\nLinux   ex.: java -jar clupdate-1.1.0.jar --download ROM_IMG.ROM /dev/ttyUSB0 9600\nmacOS   ex.: java -jar clupdate-1.1.0.jar --download ROM_IMG.ROM /dev/tty.usbserial 4800",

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
			new UploadCommand(5000L),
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

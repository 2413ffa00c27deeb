/*
 * Starts the command-line tool. main enables assertions for the com.ixrato.clupdate package,
 * points Log4j at a log4j2.xml found through DirFileHolder, passes the arguments through
 * argumentsSelector and hands them to process. process puts the arguments in a context from
 * CommandFactory.createContext and runs the chain from CommandFactory.createChain, where each
 * command decides from the arguments whether it handles them. Any Throwable from the chain is
 * printed and logged, not rethrown, so the program still ends normally.
 */
package com.ixrato.clupdate;

import com.ixrato.clupdate.cli.CommandFactory;
import com.ixrato.clupdate.file.DirFileHolder;
import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Chain;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Main
{
	///////////////////////////////////////////////////////////////////////////
	// Fields
	private final Logger logger = LogManager.getLogger(Main.class);

	///////////////////////////////////////////////////////////////////////////
	// Methods
	/** Constructor */
	public Main()
	{
		assert this.logger != null;
	}

	/** process */
	public void process(final String[] args)
	{
		assert args != null;

		final String METHOD_NAME = "process";

		if (logger.isTraceEnabled())
		{
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		try
		{
			// An empty command line runs as --help, because AbstractCommand.execute asserts at
			// least one argument and reads the option at its index.
			final String[] arguments = args.length != 0 ? args : new String[] { "--help" };
			final Context context = CommandFactory.createContext(arguments);
			final Chain commandChain = CommandFactory.createChain();

			// Commons Chain calls the commands in order and stops at the first one that returns
			// true; a command whose option does not match returns false, so control passes to the
			// next command.
			commandChain.execute(context);
		}
		catch (Throwable e)
		{
			// Errors from commands, such as missing or extra arguments, reach the user here on
			// standard output, and the method then returns normally.
			System.out.println("\nException: " + FormatUtil.exception(e));

			if (logger.isErrorEnabled())
			{
				logger.error(FormatUtil.exceptionCatch(METHOD_NAME, e));
			}
		}
		finally
		{
			if (logger.isTraceEnabled())
			{
				logger.trace(FormatUtil.leave(METHOD_NAME));
			}
		}

		System.out.println();
	}

	///////////////////////////////////////////////////////////////////////////
	// Static methods

	/** configureLog4J */
	public static void configureLog4J()
	{
		try
		{
			final String configFileName = "log4j2.xml";
			final DirFileHolder dirFileHolder = new DirFileHolder();

			if (dirFileHolder.isExist(configFileName))
			{
				// The property joins the directory name from DirFileHolder and the file name with
				// '/'. If the file is absent or the lookup throws, the property stays unset and
				// Log4j finds its configuration by its own lookup.
				System.setProperty("log4j.configurationFile", String.format("%s/%s", dirFileHolder.getName(), configFileName));
			}
		}
		catch (Exception ignore)
		{
		}
	}

	/** argumentsSelector */
	public static String[] argumentsSelector(final String[] args)
	{
		final String fileName1z = "zip/rom_files_2017-05-27.zip";
		final String fileName1d = "dir/rom_files_2017-05-27";
		final String fileName2z = "zip/rom_files_2017-05-04.zip";
		final String fileName2d = "dir/rom_files_2017-05-04";
		final String fileName3z = "zip/rom_files_2017-04-18.zip";
		final String fileName3d = "dir/rom_files_2017-04-18";
		
		final String boardType = "2";

		final String testPattern = "3";

		final String serialPortName1 = "/dev/tty.usbserial-A20e1irC";
		
		final String serialPortName2 = "/dev/tty.usbserial";
		
		final String serialPortSpeed = "4800";

		final String uploadFileName = "tst/GAMES-1A.ROM";
		
		final String downloadFileName = "tst/DOWNLOAD.ROM";
		
		final String[] noArgs = new String[] {};

		final String[] invalidArgs = new String[] { "Err" };

		final String[] helpArgs = new String[] { "--help" };
		final String[] helpArgsTMP = new String[] { "--help", "Err" };

		final String[] manualArgs = new String[] { "--manual" };
		final String[] manualArgsTMP = new String[] { "--manual", "Err" };

		final String[] listArgs = new String[] { "--list", fileName1z };
		final String[] listArgsNEP = new String[] { "--list" };
		final String[] listArgsTMP = new String[] { "--list", fileName1z, "Err" };

		final String[] validateArgs = new String[] { "--validate", fileName1z };
		final String[] validateArgsNEP = new String[] { "--validate" };
		final String[] validateArgsTMP = new String[] { "--validate", fileName1z, "Err" };

		final String[] diffArgs = new String[] { "--diff", fileName2z, fileName1z };
		final String[] diffArgsNEP = new String[] { "--diff", fileName2z };
		final String[] diffArgsTMP = new String[] { "--diff", fileName2z, fileName1z, "Err" };

		final String[] downloadArgs = new String[] { "--download", downloadFileName, serialPortName1, serialPortSpeed };
		final String[] downloadArgsNEP = new String[] { "--download", downloadFileName, serialPortName1 };
		final String[] downloadArgsTMP = new String[] { "--download", downloadFileName, serialPortName1, serialPortSpeed, "Err" };

		final String[] uploadArgs = new String[] { "--upload", uploadFileName, serialPortName1, serialPortSpeed };
		final String[] uploadArgsNEP = new String[] { "--upload", uploadFileName, serialPortName1 };
		final String[] uploadArgsTMP = new String[] { "--upload", uploadFileName, serialPortName1, serialPortSpeed, "Err" };

		final String[] simulatorArgs = new String[] { "--simulator", boardType, serialPortName1, serialPortSpeed };

		final String[] updateArgs = new String[] { "--update", fileName1z, serialPortName1, serialPortSpeed };

		final String[] threadedArgs = new String[] { "--test", fileName1z, boardType, testPattern };

		final String[] noProcessArgs = null;

		// While noProcessArgs is null, the caller's arguments are returned unchanged; assigning
		// one of the arrays above to it makes that array replace the command line.
		return noProcessArgs == null ? args : noProcessArgs;
	}

	/**
	 * Main entry point
	 *
	 * @param args Command line arguments
	 */
	public static void main(String[] args)
	{
		try
		{
			// Setting assertion status through the class loader affects package classes loaded
			// after this call, such as the commands built later by CommandFactory.
			ClassLoader.getSystemClassLoader().setPackageAssertionStatus("com.ixrato.clupdate", true);
			// Runs before Main is constructed, because Main's logger is obtained at construction
			// and Log4j reads the configurationFile property when it first configures itself.
			configureLog4J();
			assert args != null;
			final String[] arguments = argumentsSelector(args);
			assert arguments != null;
			final Main app = new Main();
			assert app != null;
			app.process(arguments);
		}
		catch (Throwable t)
		{
			// Catches anything thrown outside process's own handler, such as a failing assertion
			// here, and prints its stack trace.
			t.printStackTrace();
		}
	}
}

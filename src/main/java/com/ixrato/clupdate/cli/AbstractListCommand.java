/*
 * Prints a module report for each of three board generations, taken from a path given on the
 * command line. executeImpl checks that the path exists, then for FIRST, SECOND and THIRD gets the
 * modules keyed by page index from ModulesLoader. It writes a row to standard output and the info
 * log for each module with a CRC disagreement or a missing image, or for every module when
 * completeList is set. Each generation ends with its counts, or with a warning if its CSV file is
 * missing. A legend closes the report.
 */
package com.ixrato.clupdate.cli;

import com.ixrato.clupdate.constant.BoardGeneration;
import com.ixrato.clupdate.exception.MissingFileException;
import com.ixrato.clupdate.file.Module;
import com.ixrato.clupdate.file.ModulesLoader;
import com.ixrato.clupdate.tools.FormatUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public abstract class AbstractListCommand extends AbstractCommand
{
	///////////////////////////////////////////////////////////////////////////
	// Fields
	private final Logger logger;
	/**
	 * Argument index of the path; the constructor asserts it is above zero.
	 */
	private final int optionFilesIndex;
	/**
	 * When true every module is printed; when false, only modules with a CRC mismatch or a missing
	 * image are printed.
	 */
	private final boolean completeList;

	///////////////////////////////////////////////////////////////////////////
	// Methods

	/** Constructor */
	public AbstractListCommand(final int argc,
							   final String argsKey,
							   final String optionCmd,
							   final int optionCmdIndex,
							   final String optionHelpShort,
							   final Logger logger,
							   final int optionFilesIndex,
							   final boolean completeList)
	{
		super(argc,
			  argsKey,
			  optionCmd,
			  optionCmdIndex,
			  optionHelpShort,
			  logger);

		///////////////////////////////////////////////////////////////////////
		// Require
		assert optionFilesIndex > 0;

		this.logger = logger;
		this.optionFilesIndex = optionFilesIndex;
		this.completeList = completeList;
	}

	/** executeImpl, sub-concrete class implementation of abstract execute
	 *
	 * @param args (String[])
	 * @return (boolean)
	 */
	@Override
	protected boolean executeImpl(final String[] args) throws Exception
	{
		///////////////////////////////////////////////////////////////////////
		// Require
		assert args != null;
		assert this.optionFilesIndex < args.length;

		final String filename = args[this.optionFilesIndex];
		assert filename != null;

		final String METHOD_NAME = "executeImpl";
		final String REPORT = "report";

		if (logger.isTraceEnabled())
		{
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		if (logger.isDebugEnabled())
		{
			logger.debug(FormatUtil.action(METHOD_NAME, "parameters", String.format("[fileName: %s] [completeList: %s]", filename, Boolean.toString(completeList))));
		}

		boolean result = true;
		final File file = new File(filename);

		// Check argument
		if (!file.exists())
		{
			// This check runs before the separator is computed, so an empty path throws here
			// rather than failing at charAt(-1).
			throw new FileNotFoundException(filename);
		}

		///////////////////////////////////////////////////////////////////////
		final String separator = filename.charAt(filename.length() - 1) != '/' ? "/" : "";

		final BoardGeneration[] boardGenerationArray =
		{
			BoardGeneration.FIRST,
			BoardGeneration.SECOND,
			BoardGeneration.THIRD
		};

		Map<Integer, Module> modulesMap;
		final ModulesLoader modulesLoader = new ModulesLoader();

		// For each board type
		for (final BoardGeneration boardGeneration : boardGenerationArray)
		{
			System.out.format("\n%s\nCSV filename: %s%s%s\n%s", "==========================================================================================================================================", filename, separator, boardGeneration.getCsvFileName(), "==========================================================================================================================================");

			if (logger.isInfoEnabled())
			{
				logger.info(FormatUtil.action(METHOD_NAME, REPORT, String.format("CSV filename: %s%s%s", filename, separator, boardGeneration.getCsvFileName())));
			}

			modulesMap = null;

			try
			{
				// Load module list
				modulesMap = modulesLoader.load(filename, boardGeneration);

				///////////////////////////////////////////////////////////////
				// Initialisations
				boolean printHeader = true;
				// The counters restart for every generation, so the printed totals are per
				// generation.
				int invalidCrcCount = 0;
				int fileMissingCount = 0;

				// List all modules config
				for (int pageIndex = 0; pageIndex < boardGeneration.getFldbEntries(); pageIndex++)
				{
					// Each page index from 0 up to getFldbEntries() minus one needs an entry in
					// the map; a missing key gives null, and module.getImage() then throws
					// NullPointerException.
					final Module module = modulesMap.get(pageIndex);
					final boolean missingFile = module.getImage() == null;
					// Invalid when getYcrcValue differs from getFldbYcrc, or when an image is
					// present and getFldbYcrc differs from getCalcYcrc. For example, values 10, 10
					// and 11 are invalid with an image, but without one only the missing file is
					// reported.
					final boolean invalidCrc = (module.getYcrcValue() != module.getFldbYcrc()) || (!missingFile && module.getFldbYcrc() != module.getCalcYcrc());

					// Log the module only if something wrong detected or a complete list is requested
					if (invalidCrc || missingFile || this.completeList)
					{
						// If header not already printed
						if (printHeader)
						{
							// Disable header printing
							printHeader = false;

							// Print header
							System.out.format("\n%s", Module.getReportHeader());
						}

						// Print module record
						final String modstr = String.format("%s", module.getReportLine());
						// Rows follow a header printed only before the first reported module, so a
						// generation with nothing to report shows just its counts.
						System.out.format("\n%s", modstr);

						if (logger.isInfoEnabled())
						{
							logger.info(FormatUtil.action(METHOD_NAME, REPORT, modstr));
						}
					}

					if (invalidCrc)
					{
						invalidCrcCount++;
					}

					// Counted separately from the CRC check, so one module can add to both totals.
					fileMissingCount += missingFile ? 1 : 0;
				}

				System.out.format("\n%s\nInvalid CRC: %d / Missing files: %d\n%s\n", "------------------------------------------------------------------------------------------------------------------------------------------", invalidCrcCount, fileMissingCount, "------------------------------------------------------------------------------------------------------------------------------------------");

				if (logger.isInfoEnabled())
				{
					logger.info(FormatUtil.action(METHOD_NAME, REPORT, String.format("Invalid CRC: %d / Missing files: %d", invalidCrcCount, fileMissingCount)));
				}
			}
			catch (MissingFileException e)
			{
				// A MissingFileException only produces this warning, and the loop moves on to the
				// next generation; any other exception leaves executeImpl.
				System.out.format("\n%s\nWarning: %s%s%s not found\n%s\n", "------------------------------------------------------------------------------------------------------------------------------------------", filename, separator, boardGeneration.getCsvFileName(), "------------------------------------------------------------------------------------------------------------------------------------------");

				if (logger.isInfoEnabled())
				{
					logger.info(FormatUtil.action(METHOD_NAME, REPORT, String.format("Warning: %s%s%s not found", filename, separator, boardGeneration.getCsvFileName())));
				}
			}
		}

		// The legend is printed once after all generations, whether or not their CSV files were
		// found.
		System.out.format("\n%s\n%s\n%s\n", "------------------------------------------------------------------------------------------------------------------------------------------", Module.getReportLegend(), "------------------------------------------------------------------------------------------------------------------------------------------");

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

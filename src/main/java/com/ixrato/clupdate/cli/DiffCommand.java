/*
 * Compares two update setups, each given as a folder or zip path, and prints the pages that differ
 * for each of three board generations. executeImpl first checks that both paths exist. For each
 * generation it then loads both module maps with a new ModulesLoader, compares YCRC values index
 * by index, and prints a header, one line per differing page and a summary with an estimated
 * update time. A generation whose reference file is missing on either side is reported as a
 * warning and skipped, and the loop moves on to the next generation. Every printed result is also
 * logged at info level.
 */
package com.ixrato.clupdate.cli;

import com.ixrato.clupdate.constant.BoardGeneration;
import com.ixrato.clupdate.constant.ExecutionTime;
import com.ixrato.clupdate.exception.MissingFileException;
import com.ixrato.clupdate.file.Module;
import com.ixrato.clupdate.file.ModulesLoader;
import com.ixrato.clupdate.tools.FormatUtil;

import java.io.File;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Diff command support.
 * When started with a valid folder/zip parameter, it prints a
 * side-by-side view of the two given update setups.
 * @see com.ixrato.clupdate.file.ModulesLoader
 * @see AbstractCommand
 */
public class DiffCommand extends AbstractCommand {

	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Data
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	/** 
	 * Declare commands options and associated configuration data.
	 * Configuration settings are used to launch this command.
	 */

	public static final String OPTION_CMD ="--diff";
	public static final String OPTION_HELP_SHORT = "--diff file-or-dir-name file-or-dir-name";
	public static final String OPTION_HELP_LONG = "--diff      file-or-dir-name file-or-dir-name   | show diff between rom files";
	public static final String OPTION_NAME = "diff";
	public static final String OPTION_MANUAL = "\n" +
			"Command ...: --diff\n" +
			"Description: Show differences between the two update setup.\n" +
			"Summary ...: --diff file-or-dir-name file-or-dir-name\n" +
			"Argument #1: zip filename or folder name " +
			"(containing: mem_ref.txt, mem_ref_v2.txt, mem_ref_v5.txt and *.ROM files)\n" +
			"Argument #2: zip filename or folder name " +
			"(containing: mem_ref.txt, mem_ref_v2.txt, mem_ref_v5.txt and *.ROM files)\n" +
			"Windows ex.: zip file: java -jar clupdate-1.1.0.jar --diff c:\\tmp\\rom_files_YYMMDD-1.zip c:\\tmp\\rom_files_YYMMDD-2.zip\n" +
			"Linux   ex.:   folder: java -jar clupdate-1.1.0.jar --diff ~/tmp/rom_files_YYMMDD-1 ~/tmp/rom_files_YYMMDD-2\n" +
			"macOS   ex.:  zip+dir: java -jar clupdate-1.1.0.jar --diff rom_files_YYMMDD-1.zip rom_files_YYMMDD-2";
			
	/**
	 * Counts the command token too, so a valid line is the option followed by exactly two paths,
	 * read at OPTION_FILES1_INDEX and OPTION_FILES2_INDEX.
	 */
	public static final int OPTION_ARGC = 3;
    public static final int OPTION_CMD_INDEX = 0;
    public static final int OPTION_FILES1_INDEX = 1;
    public static final int OPTION_FILES2_INDEX = 2;

	/**
	 * Command logger.
	 */
	private static final Logger logger =
			LogManager.getLogger (DiffCommand.class);

	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Constructor
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * Initializes object's internals.
     * It sets command options and sets help message.
     */
	public DiffCommand() {
		// The argument count, context key, option text, command index and short help are handed to
		// AbstractCommand along with this class's logger.
		super (OPTION_ARGC, CliContextKeys.ARGUMENTS, OPTION_CMD,
				OPTION_CMD_INDEX, OPTION_HELP_SHORT, logger);
		assert logger != null;
	}
	
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// AbstractCommand
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * Does the command work of comparing a folder containing an update
     * setup with a folder or zip file containing another update setup.
     * @param inArgs command parameters.
     * @return true if successful.
     * @throws Exception when any error occurs.
     */
    @Override
    protected boolean executeImpl(final String[] inArgs) throws Exception {
    	final String METHOD_NAME = "executeImpl";
		assert inArgs != null;
		assert inArgs[OPTION_FILES1_INDEX] != null;
		assert inArgs[OPTION_FILES2_INDEX] != null;

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		boolean result = false;
		
		// data source 1
		boolean isMissingCsv1 = false;
		final String fileName1 = inArgs[OPTION_FILES1_INDEX];
		final File f1 = new File(fileName1);
		// A missing path aborts the whole command before any generation is compared; this check
		// also runs before the charAt below.
		if (!f1.exists()) {
			throw new MissingFileException(
					OPTION_CMD + " : " + fileName1 + " not found");
		}
		// Adds a slash between the path and the reference file name only when the path does not
		// already end in one, so "rom_files" becomes "rom_files/" plus the CSV name, while
		// "rom_files/" is used as is. This string is only printed; the loader gets the raw path.
		String sep1 = fileName1.charAt(
				fileName1.length() - 1) != '/' ? "/" : "";

		// data source 2
		boolean isMissingCsv2 = false;
		final String fileName2 = inArgs[OPTION_FILES2_INDEX];
		final File f2 = new File(fileName2);
		if (!f2.exists()) {
			throw new MissingFileException(
					OPTION_CMD + " : " + fileName2 + " not found");
		}
		String sep2 = fileName2.charAt(
				fileName2.length() - 1) != '/' ? "/" : "";
		
		// Fixes the order of the report: the first generation, then the second, then the third.
		final BoardGeneration[] boardGenerations = {
				BoardGeneration.FIRST,
				BoardGeneration.SECOND,
				BoardGeneration.THIRD,
		};
		
		for (BoardGeneration boardVersion : boardGenerations) {
		
			// A new loader is made for each generation and is shared by both sides of that
			// generation.
			final ModulesLoader modulesLoader = new ModulesLoader();
			Map<Integer, Module> modulesMap1 = null;
			Map<Integer, Module> modulesMap2 = null;

			isMissingCsv1 = false;
			isMissingCsv2 = false;
			
			// Each side is loaded in its own try, so a missing file on one side still lets the
			// other side be tried, and both warnings can be printed.
			try {
				modulesMap1 = modulesLoader.load(fileName1, boardVersion);
			} catch (MissingFileException mf1) {
				isMissingCsv1 = true;
			}
			try {
				modulesMap2 = modulesLoader.load(fileName2, boardVersion);
			} catch (MissingFileException mf2) {
				isMissingCsv2 = true;
			}

			if (!isMissingCsv1 && !isMissingCsv2) {
				
				// print diff header for each board version
				System.out.format("\n%s\n%67s vs %s\n%s",
					"==========================================================================================================================================",
					"[" + fileName1 + sep1 + boardVersion.getCsvFileName() + "]",
					"[" + fileName2 + sep2 + boardVersion.getCsvFileName() + "]",
					"==========================================================================================================================================");
				
				if (logger.isInfoEnabled()) {
					logger.info(FormatUtil.action(METHOD_NAME, "diff",
						String.format("%67s vs %s",
							"[" + fileName1 + sep1 + boardVersion.getCsvFileName() + "]",
							"[" + fileName2 + sep2 + boardVersion.getCsvFileName() + "]")));
				}
				// differences counts the pages whose YCRC values differ. blocks counts the
				// distinct 8-page groups holding at least one such page. lastBlock starts at -1,
				// so the first difference always opens a block.
				int differences = 0;
				int blocks = 0;
				int lastBlock = -1;
		
				// Assumes both maps hold an entry for every index from 0 to getFldbEntries() - 1.
				// Pages are paired by index, not by name.
				for (int idx = 0; idx < boardVersion.getFldbEntries(); idx++) {
					Module m1 = modulesMap1.get(idx);
					Module m2 = modulesMap2.get(idx);
					if (m1.getYcrcValue() != m2.getYcrcValue()) {
						differences += 1;
						// Pages are grouped eight to a block, so pages 0-7 form block 0 and pages
						// 8-15 form block 1. Since idx only rises, comparing with the last block
						// seen is enough: differences at pages 3, 5 and 9 give 3 differences in 2
						// blocks.
						int curBlock = idx / 8;
						if (curBlock != lastBlock) {
							blocks += 1;
							lastBlock = curBlock;
						}
						System.out.format("\n%s != %s",
								m1.toShortString(), m2.toShortString());
						if (logger.isInfoEnabled()) {
							logger.info(FormatUtil.action(METHOD_NAME, "diff",
									String.format("%s != %s",
											m1.toShortString(), m2.toShortString())));
						}
					} /* if */
				} /* for */
				// Each touched block costs one P8BFR, one P8ERASE and one P8UPD step, and each
				// differing page costs one PGIMP. The split below treats the total as seconds.
				long outputOperationsTime =
						blocks * (
								ExecutionTime.P8BFR.value() +
								ExecutionTime.P8ERASE.value() +
								ExecutionTime.P8UPD.value())
								+ ((long) differences * ExecutionTime.PGIMP.value());
				// Splits the total into hours, minutes and seconds. For example, 3725 gives sec 5,
				// minute (3720 / 60) % 60 = 2 and hours (3725 - 120 - 5) / 3600 = 1, printed as
				// "01h 02m 05s".
				long sec = (outputOperationsTime) % 60L;
				long minute = (outputOperationsTime - sec) / 60L % 60L;
				long hours = (outputOperationsTime - (minute * 60L) - sec) / (60L * 60L);
				String updateTime = String.format("%02dh %02dm %02ds", hours, minute, sec);

				// print diff footer for each board version
				String summary = String.format(
						"Summary: %d outdated pages, out of %d pages, spread over %d Flash blocks, " +
								"estimated update time: %s",
								differences, boardVersion.getFldbEntries(), blocks, updateTime);
				System.out.format("\n%s\n%s\n%s\n",
					"------------------------------------------------------------------------------------------------------------------------------------------",
					summary,
					"------------------------------------------------------------------------------------------------------------------------------------------");
				if (logger.isInfoEnabled()) {
					logger.info(FormatUtil.action(METHOD_NAME, "diff", summary));
				}
			} else {
				// When either file is missing, this generation prints only a framed block with one
				// warning line per missing side, and no pages are compared.
				System.out.format("\n%s",
					"==========================================================================================================================================");

				if (isMissingCsv1) {
					System.out.format("\nWarning: %s%s%s not found",
							fileName1, sep1, boardVersion.getCsvFileName());
					if (logger.isInfoEnabled()) {
						logger.info(FormatUtil.message(METHOD_NAME,
								String.format("warning: %s%s%s not found",
										fileName1, sep1, boardVersion.getCsvFileName())));
					}
				}
				if (isMissingCsv2) {
					System.out.format("\nWarning: %s%s%s not found",
							fileName2, sep2, boardVersion.getCsvFileName());
					if (logger.isInfoEnabled()) {
						logger.info(FormatUtil.message(METHOD_NAME,
								String.format("warning: %s%s%s not found",
										fileName2, sep2, boardVersion.getCsvFileName())));
					}
				}
				System.out.format("\n%s\n\n",
					"==========================================================================================================================================");

				isMissingCsv1 = false;
				isMissingCsv2 = false;
			} /*if */
		} /* for */

		// Reached whenever no exception was thrown, even if every generation was skipped for
		// missing files.
		result = true;

		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns",
					FormatUtil.commandReturn(result)));
		}

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
		
		return result;
    }
}

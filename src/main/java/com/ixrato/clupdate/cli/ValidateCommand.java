/*
 * Declares the --validate option, which checks the contents of a rom_files zip file or folder
 * against its mem_ref files and ROM images. The class holds only option constants and a
 * constructor. It passes the argument count, the command and file indexes and the short help to
 * AbstractListCommand, which does the actual loading and reporting. The manual text sets out the
 * order of steps for each board generation.
 */
package com.ixrato.clupdate.cli;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ValidateCommand - validate the content of a rom_files zip file or folder.
 */
public class ValidateCommand extends AbstractListCommand {
	public static final String OPTION_CMD       = "--validate";
	public static final String OPTION_HELP_SHORT= "--validate file-or-dir-name";
	public static final String OPTION_HELP_LONG = "--validate  file-or-dir-name                    | validate rom_files content";
	public static final String OPTION_NAME      = "validate";
	public static final String OPTION_MANUAL    = "\n" + 
		"Command ...: --validate\n" + 
		"Description: Validate mem_ref*.txt, FLDB*.ROM, all *.ROM files and list inconsistencies.\n" + 
		"...........: For v2 board ...\n" +
		"...........:    mem_ref_v2.txt is loaded first, then FLDB_V2.ROM is loaded, then if found, all ROMs are loaded.\n" +
		"...........:    Finally, each ROM YCRC is calculated then an inconsistency report is printed on the console.\n" + 
		"...........: For v3/4 boards ...\n" +
		"...........:    mem_ref.txt is loaded first, then FLDB.ROM is loaded, then if found, all ROMs are loaded.\n" +
		"...........:    Finally, each ROM YCRC is calculated then an inconsistency report is printed on the console.\n" + 
		"...........: For v5 board ...\n" +
		"...........:    mem_ref_v5.txt is loaded first, then FLDB.ROM is loaded, then if found, all ROMs are loaded.\n" +
		"...........:    Finally, each ROM YCRC is calculated then an inconsistency report is printed on the console.\n" + 
		"Summary ...: --validate file-or-dir-name\n" + 
		"Argument #1: zip filename or folder name (containing: mem_ref_v2.txt, mem_ref.txt, mem_ref_v5.txt and *.ROM files)\n" + 
		"Windows ex.: zip file: java -jar clupdate-1.1.0.jar --validate c:\\clupdate\\rom_files_YYMMDD.zip\n" +
		"Linux   ex.:   folder: java -jar clupdate-1.1.0.jar --validate ~/tmp/rom_files_YYMMDD\n" + 
		"macOS   ex.: zip file: java -jar clupdate-1.1.0.jar --validate rom_files_YYMMDD.zip";

	/**
	 * Two arguments: the command token at index 0 and the zip or folder path at index 1.
	 */
	public static final int     OPTION_ARGC     = 2;
	public static final int     OPTION_CMD_INDEX  = 0;
	public static final int     OPTION_FILES_INDEX = 1;
	
	private static final Logger logger = LogManager.getLogger(ValidateCommand.class);
	
	/**
	 * Constructor.
	 */
	public ValidateCommand() {
		// Besides the usual command settings, the superclass gets the index of the path argument
		// and a false flag that it interprets.
		super(
			OPTION_ARGC, 
			CliContextKeys.ARGUMENTS, 
			OPTION_CMD, 
			OPTION_CMD_INDEX, 
			OPTION_HELP_SHORT,
			logger,
			OPTION_FILES_INDEX,
			false);
		assert(logger != null);
	}
}

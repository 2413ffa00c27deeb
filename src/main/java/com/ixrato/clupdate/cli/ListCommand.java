/*
 * Declares the option name, help strings and argument layout of the list command, and passes them
 * with its logger to AbstractListCommand, which holds the behaviour. This class adds only a
 * constructor. The manual text describes three board variants, each with its own reference file,
 * which is loaded before the ROM files.
 */
package com.ixrato.clupdate.cli;

import org.apache.commons.chain.Command;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * List command support.
 * When started with a valid folder/zip parameter, it
 * validates CSVs and ROMS then prints them on the console.
 * @see com.ixrato.clupdate.file.ModulesLoader
 */
public class ListCommand extends AbstractListCommand implements Command {

	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Data
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	/** 
	 * Declare commands options and associated configuration data.
	 * @see AbstractListCommand
	 */
    public static final String OPTION_CMD = "--list";
	public static final String OPTION_HELP_SHORT = "--list file-or-dir-name";
	public static final String OPTION_HELP_LONG = "--list      file-or-dir-name" +
			"                    | list rom_files content";
	public static final String OPTION_NAME = "list";
	public static final String OPTION_MANUAL = "\n" +
			"Command ...: --list\n" +
			"Description: Validate mem_ref*.txt, FLDB*.ROM, all *.ROM files and list all entries.\n" +
			"...........: For v2 board ...\n" + 
			"...........:    mem_ref_v2.txt is loaded first, then FLDB_V2.ROM is loaded, then if found, all ROMs are loaded.\n" +
			"...........:    Finally, each ROM YCRC is calculated then a full report is printed on the console.\n" +
			"...........: For v3/4 boards ...\n" +
			"...........:    mem_ref.txt is loaded first, then FLDB.ROM is loaded, then if found, all ROMs are loaded.\n" +
			"...........:    Finally, each ROM YCRC is calculated then a full report is printed on the console.\n" +
			"...........: For v5 board ...\n" +
			"...........:    mem_ref_v5.txt is loaded first, then FLDB.ROM is loaded, then if found, all ROMs are loaded.\n" +
			"...........:    Finally, each ROM YCRC is calculated then a full report is printed on the console.\n" +			
			"Summary ...: --list file-or-dir-name\n" +
			"Argument #1: zip filename or folder name " + 
			"(containing: mem_ref_v2.txt, mem_ref.txt, mem_ref_v5.txt and *.ROM files)\n" +
			"Windows ex.: zip file: java -jar clupdate-1.1.0.jar --list c:\\clupdate\\rom_files_YYMMDD.zip\n" +
			"Linux   ex.:   folder: java -jar clupdate-1.1.0.jar --list ~/tmp/rom_files_YYMMDD\n" +
			"macOS   ex.: zip file: java -jar clupdate-1.1.0.jar --list rom_files_YYMMDD.zip";
    /**
     * The command token plus one folder or zip path, read at OPTION_FILES_INDEX.
     */
    public static final int OPTION_ARGC = 2;
    public static final int OPTION_CMD_INDEX = 0;
    public static final int OPTION_FILES_INDEX = 1;
	/**
	 * Command logger.
	 */
	private static final Logger logger = LogManager.getLogger (ListCommand.class);

	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Constructor
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * Initializes object's internals.
     * It sets command options and sets help message.
     */
	public ListCommand() {
		// Besides the settings every AbstractCommand takes, the base class receives the index of
		// the path argument and a true flag; what they control lives in AbstractListCommand.
		super (OPTION_ARGC, CliContextKeys.ARGUMENTS, OPTION_CMD,
				OPTION_CMD_INDEX, OPTION_HELP_SHORT, logger, OPTION_FILES_INDEX, true);
		assert logger != null;
	}

}

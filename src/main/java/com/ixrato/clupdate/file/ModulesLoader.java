package com.ixrato.clupdate.file;

import com.ixrato.clupdate.constant.BoardGeneration;
import com.ixrato.clupdate.crc.CRC;
import com.ixrato.clupdate.crc.YCRC;
import com.ixrato.clupdate.exception.MissingCsvEntryException;
import com.ixrato.clupdate.exception.MissingFileException;
import com.ixrato.clupdate.exception.MissingModuleException;
import com.ixrato.clupdate.tools.ByteUtil;
import com.ixrato.clupdate.tools.FileUtil;
import com.ixrato.clupdate.tools.FormatUtil;
import com.ixrato.clupdate.tools.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ROM image modules loader class
 *
 */
public final class ModulesLoader {
	/**
	 * Builds the page-indexed module map in a fixed order: CSV entries, then ROM images, then the
	 * calculated YCRCs, then the YCRCs stored in the FLDB image.
	 */
	private static final Logger logger = LogManager.getLogger(ModulesLoader.class);
	
	private CRC			crc				= new YCRC();
	
	private CsvRecordParser	csvRecordParser	= new CsvRecordParser();
	private CsvFileParser	csvFileParser	= new CsvFileParser(csvRecordParser);
	
	/**
	 * Constructor
	 */
	public ModulesLoader() {
		assert crc != null;
		assert csvRecordParser != null;
		assert csvFileParser != null;
	}

	/**
	 * Loads the specified ROM images CSV file
	 * @param fileHolder the directory or ZIP file containing the CSV file
	 * @param board the board generation
	 * @return a map of modules
	 * @throws Exception when an error is occurred
	 */
	private Map<Integer, Module> loadCsvFile(FileHolder fileHolder, BoardGeneration board) throws Exception {
		final String METHOD_NAME = "loadCsvFile"; 
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.enter(METHOD_NAME));
		if (logger.isDebugEnabled())
			logger.debug(FormatUtil.action(METHOD_NAME, "parameter(s)", FormatUtil.parm("fileHolder", fileHolder.getName() + " | " + fileHolder.getType()) + FormatUtil.parm("board", board.name())));
		
		// Checked first so that a missing CSV is reported by its name.
		if (!fileHolder.isExist(board.getCsvFileName()))
			throw new MissingFileException(board.getCsvFileName());
		
		final Map<Integer, Module> modules;
		try (InputStream csvInputStream = fileHolder.getInputStream(board.getCsvFileName())) {
			modules = csvFileParser.parse(csvInputStream);
		}
		
		if (logger.isDebugEnabled())
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", FormatUtil.parm("modules", FormatUtil.isNull(modules))));
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.leave(METHOD_NAME));
		
		return modules;
	}
	
	/**
	 * Loads the ROM image files specified in the CSV modules map
	 * @param fileHolder the holder of the ROM image files
	 * @param board the generation of the board
	 * @param modules the modules map as loaded from the CSV file
	 * @throws Exception when an error is occurred
	 */
	private void loadRomImages(FileHolder fileHolder, BoardGeneration board, Map<Integer, Module> modules) throws Exception {
		final String METHOD_NAME = "loadRomImages"; 
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.enter(METHOD_NAME));
		if (logger.isDebugEnabled())
			logger.debug(FormatUtil.action(METHOD_NAME, "parameter(s)", FormatUtil.parm("fileHolder", fileHolder.getName() + " | " + fileHolder.getType()) + FormatUtil.parm("board", board.name())));
				
		// The CSV keys must run without gaps from 0 to size-1, because size is the loop bound.
		// Keys 0, 1 and 3 (size 3) throw at index 2.
		for (int i = 0; i < modules.size(); i++) {
			final Module module = modules.get(i);
			
			if (module == null)
				throw new MissingModuleException("index: " + i);
			
			// An empty filename or an absent file is not an error here. Image and revision are
			// cleared so later steps skip the page. Only the FLDB and IMDB pages are required
			// below.
			if (StringUtil.emptyToNull(module.getFilename()) == null || !fileHolder.isExist(module.getFilename())) {
				module.setImageRevision(null);
				module.setImage(null);
				if (logger.isDebugEnabled())
					logger.debug(FormatUtil.action(METHOD_NAME, String.format(" Page: %s Filename: %-15s", module.getPage(), StringUtil.nullToEmpty(module.getFilename()).trim()), "Warning: file not found"));
			} else {
				module.setImageRevision(fileHolder.getTime(module.getFilename()));
				// The read length is the board's ROM size.
				module.setImage(FileUtil.read(fileHolder.getInputStream(module.getFilename()), board.getRomSize()));
				if (logger.isDebugEnabled())
					logger.debug(FormatUtil.action(METHOD_NAME, String.format(" Page: %s Filename: %-15s", module.getPage(), StringUtil.nullToEmpty(module.getFilename()).trim()), String.format("[ %s]", ByteUtil.toAsciiHex(module.getImage()))));
			}
		}
		
		// Check for FLDB.BIN file
		final Module fldbModule = modules.get(board.getFldbPageNumber());
		// A page missing from the CSV and a page whose file is absent raise different exceptions.
		if (fldbModule == null)
			throw new MissingCsvEntryException(board.getFldbFileName());
		if (fldbModule.getImage() == null)
			throw new MissingFileException(board.getFldbFileName());
		
		// Check for IMDB.BIN file
		final Module imdbModule = modules.get(board.getImdbPageNumber());
		if (imdbModule == null)
			throw new MissingCsvEntryException(board.getImdbFileName());
		if (imdbModule.getImage() == null)
			throw new MissingFileException(board.getImdbFileName());
				
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.leave(METHOD_NAME));
	}
	
	/**
	 * Updates the YCRC of the modules which are currently supported
	 * @param board the board generation
	 * @param modules the modules loaded from the file system
	 */
	private void updateCalcYcrc(BoardGeneration board, Map<Integer, Module> modules) {
		// Only pages below getFldbEntries get a calculated YCRC. A page without an image keeps
		// whatever calcYcrc it already had.
		final String METHOD_NAME = "updateCalcYcrc"; 
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.enter(METHOD_NAME));
		if (logger.isDebugEnabled())
			logger.debug(FormatUtil.action(METHOD_NAME, "parameter(s)", FormatUtil.parm("board", board.name())));
				
		// The Ycrc of the FLDB module is always valid
		final Module fldbModule = modules.get(board.getFldbPageNumber());		
		
		// Calculate the Ycrc of every module having an image
		for (int i = 0; i < board.getFldbEntries(); i++) {
			final Module module = modules.get(i);
			
			if (module != null && module.getImage() != null) 
				module.setCalcYcrc(crc.calculate(module.getImage()));
		}
		
		// This must stay after the loop, or the loop would overwrite it. Copying the FLDB page's
		// own YCRC value means that page never shows a mismatch against itself.
		fldbModule.setCalcYcrc(fldbModule.getYcrcValue());
		
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.leave(METHOD_NAME));
	}

	/**
	 * Updates the FLDB YCRC of the modules out of the FLDB image
	 * @param boardGeneration the board generation
	 * @param modules the modules loaded from the file system
	 */
	private void updateFldbYcrc(BoardGeneration boardGeneration, Map<Integer, Module> modules) {
		final String METHOD_NAME = "updateFldbYcrc";
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.enter(METHOD_NAME));
		if (logger.isDebugEnabled())
			logger.debug(FormatUtil.action(METHOD_NAME, "parameter(s)", FormatUtil.parm("board", boardGeneration.name())));
		
		// Retrieve the FLDB module
		final Module fldbModule = modules.get(boardGeneration.getFldbPageNumber());
		
		// Work on a copy so the word swap leaves the stored FLDB image unchanged.
		final byte[] fldbModuleImage = fldbModule.getImage().clone();
		
		// Swaps word bytes
		ByteUtil.swapWords(fldbModuleImage);
		
		// Retrieves the Ycrc values out of the FLDB image
		for (int i = 0; i < boardGeneration.getFldbEntries(); i++) {
			// Retrieve the module of this page
			final Module module = modules.get(i);
			// Each entry is a 4-byte big-endian int (the ByteBuffer default) at fldbAddress(i) in
			// the word-swapped copy.
			final int fldbYcrc = ByteBuffer.wrap(fldbModuleImage, boardGeneration.fldbAddress(i),4).getInt();
			// Every index below getFldbEntries needs a module. loadRomImages only guarantees keys
			// below modules.size().
			if (module == null)
				throw new MissingModuleException("index: " + i);
			module.setFldbYcrc(fldbYcrc);
		}
		
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.leave(METHOD_NAME));
	}
	
	/**
	 * Load ROM images CSV file plus the files identified by the CSV file content.
	 * The Map of modules is updated with the images and other info of the ROM images
	 * @param fileOrDirName the directory or ZIP file containing the CSV file
	 * @param board the board generation
	 * @return a map of modules
	 * @throws Exception when an error is occurred
	 */
	public Map<Integer, Module> load(String fileOrDirName, BoardGeneration board) throws Exception {
		// These asserts run only when assertions are enabled.
		assert fileOrDirName != null;
		assert board != null;
		assert board != BoardGeneration.UNKNOW;
		
		final String METHOD_NAME = "load"; 
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.enter(METHOD_NAME));
		if (logger.isDebugEnabled())
			logger.debug(FormatUtil.action(METHOD_NAME, "parameter(s)", FormatUtil.parm("fileOrDirName", fileOrDirName) + FormatUtil.parm("board", board.name())));
		
		FileHolder	fileHolder = null;
		final File file = new File(fileOrDirName);
		if (!file.exists())
			throw new FileNotFoundException(fileOrDirName);
		// Any existing path that is not a directory is opened as a ZIP. ZipFile fails if it is not
		// one.
		fileHolder = file.isDirectory() ? new DirFileHolder(fileOrDirName) : new ZipFileHolder(fileOrDirName);
		
		if (logger.isDebugEnabled())
			logger.debug(FormatUtil.action(METHOD_NAME, "info", FormatUtil.parm("FileHolder type", fileHolder.getType())));
		
		final Map<Integer, Module> modules;
		try {
			modules = load(fileHolder, board);
		} finally {
			fileHolder.close();
		}

		if (logger.isDebugEnabled())
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", FormatUtil.parm("modules", FormatUtil.isNull(modules))));
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.leave(METHOD_NAME));
		
		return modules;
	}
	
	/**
	 * Load ROM images CSV file plus the files identified by the CSV file content.
	 * The Map of modules is updated with the images and other info of the ROM images
	 * @param fileHolder the directory or ZIP file containing the CSV file
	 * @param board the board generation
	 * @return a map of modules
	 * @throws Exception when an error is occurred
	 */
	public Map<Integer, Module> load(FileHolder fileHolder, BoardGeneration board) throws Exception {
		assert fileHolder != null;
		assert board != null;
		assert board != BoardGeneration.UNKNOW;
		
		final String METHOD_NAME = "load"; 
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.enter(METHOD_NAME));
		if (logger.isDebugEnabled())
			logger.debug(FormatUtil.action(METHOD_NAME, "parameter(s)", FormatUtil.parm("fileHolder", fileHolder != null ? fileHolder.getName() + " | " + fileHolder.getType() : "null") + FormatUtil.parm("board", board.name())));
		
		// The order matters. The CRC steps need the images, and updateFldbYcrc relies on the FLDB
		// image check in loadRomImages.
		final Map<Integer, Module> modules = loadCsvFile(fileHolder, board);
		assert modules != null;
		loadRomImages(fileHolder, board, modules);
		updateCalcYcrc(board, modules);
		updateFldbYcrc(board, modules);

		if (logger.isDebugEnabled())
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", FormatUtil.parm("modules", FormatUtil.isNull(modules))));
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.leave(METHOD_NAME));
		
		return modules;
	}
}

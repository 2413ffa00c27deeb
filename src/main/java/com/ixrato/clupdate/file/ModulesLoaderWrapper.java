package com.ixrato.clupdate.file;

import com.ixrato.clupdate.constant.BoardGeneration;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

/**
 * ModulesLoaderWrapper
 *
 */
public class ModulesLoaderWrapper {
	
	private final BoardGeneration			boardGeneration;
	private final ModulesLoader				loader;
	private Map<Integer, Module>	modules;
	private FileHolder				fileHolder;
	
	/**
	 * @param boardGeneration the board generation
	 * @param fileOrDirName the directory or ZIP file containing the CSV file
	 * @throws Exception when an error is occurred
	 */
	public ModulesLoaderWrapper(BoardGeneration boardGeneration, String fileOrDirName) throws Exception {
		assert boardGeneration != null;
		assert fileOrDirName != null;
		
		// The directory or ZIP is opened here, at construction. The modules stay null until load()
		// is called.
		final File file = new File(fileOrDirName);
		if (!file.exists())
			throw new FileNotFoundException(fileOrDirName);
		
		this.boardGeneration = boardGeneration;
		this.fileHolder = file.isDirectory() ? new DirFileHolder(fileOrDirName) : new ZipFileHolder(fileOrDirName);
		this.loader = new ModulesLoader();
	}
	
	/**
	 * Loads the modules map from the ZIP or directory
	 * @throws Exception when an error occurs
	 */
	public void load() throws Exception{
		// Each call builds a new map from the same file holder.
		this.modules = loader.load(fileHolder, boardGeneration);
	}

	/**
	 * Closes the ZIP or directory opened by the constructor
	 * @throws Exception when an error occurs
	 */
	public void close() throws Exception {
		fileHolder.close();
	}

	/**
	 * @return the boardGeneration
	 */
	public BoardGeneration getBoardGeneration() {
		return boardGeneration;
	}

	/**
	 * @return the loader
	 */
	public ModulesLoader getLoader() {
		return loader;
	}

	/**
	 * @return the modules
	 */
	public Map<Integer, Module> getModules() {
		// This is null until load() has run.
		return modules;
	}

	/**
	 * @return the fileHolder
	 */
	public FileHolder getFileHolder() {
		return fileHolder;
	}
}

package com.ixrato.clupdate.cli;

/**
 * Key under which CommandFactory.createContext stores the String[] command line that each command
 * reads.
 */
public final class CliContextKeys
{
	///////////////////////////////////////////////////////////////////////////
	// Constants
	/**
	 * Command line arguments value.
	 * Type: String[]
	 */
	public static final String ARGUMENTS = "ARGS";
}

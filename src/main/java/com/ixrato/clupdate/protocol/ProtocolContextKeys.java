/*
 * Names the keys under which protocol commands share request, board and leave state in a chain
 * context.
 */
package com.ixrato.clupdate.protocol;

public final class ProtocolContextKeys {
	public static final String REQUEST = "request";
	public static final String PREVIOUS_REQUEST = "previousRequest";
	public static final String BOARD = "board";
	public static final String LEAVE = "leave";

}

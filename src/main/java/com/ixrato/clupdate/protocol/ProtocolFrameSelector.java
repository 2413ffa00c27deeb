/*
 * Picks the FLDB import request and the corrected FLDB export request and response frames that
 * match a board generation, so the controller script carries the right size variant. All three
 * methods share one mapping: FIRST gives the 2MB frames, SECOND the 4MB frames and THIRD the 8MB
 * frames. Any other generation, such as UNKNOW, throws InvalidBoardException.
 */
package com.ixrato.clupdate.protocol;

import static com.ixrato.clupdate.protocol.ProtocolFrame.*;

import com.ixrato.clupdate.constant.BoardGeneration;
import com.ixrato.clupdate.exception.InvalidBoardException;

public class ProtocolFrameSelector {

	public static ProtocolFrame selectFldbImportRequest(
			BoardGeneration boardGeneration) {
		switch (boardGeneration) {
		case FIRST:
			return FLDB_2MB_IMPORT_REQUEST;
		case SECOND:
			return FLDB_4MB_IMPORT_REQUEST;
		case THIRD:
			return FLDB_8MB_IMPORT_REQUEST;
		default:
			throw new InvalidBoardException();
		}
	}

	public static ProtocolFrame selectFldbExportRequest(
			BoardGeneration boardGeneration) {
		switch (boardGeneration) {
		case FIRST:
			return CORR_FLDB_2MB_EXPORT_REQUEST;
		case SECOND:
			return CORR_FLDB_4MB_EXPORT_REQUEST;
		case THIRD:
			return CORR_FLDB_8MB_EXPORT_REQUEST;
		default:
			throw new InvalidBoardException();
		}
	}

	public static ProtocolFrame selectFldbExportResponse(
			BoardGeneration boardGeneration) {
		switch (boardGeneration) {
		case FIRST:
			return CORR_FLDB_2MB_EXPORT_RESPONSE;
		case SECOND:
			return CORR_FLDB_4MB_EXPORT_RESPONSE;
		case THIRD:
			return CORR_FLDB_8MB_EXPORT_RESPONSE;
		default:
			throw new InvalidBoardException();
		}
	}
}

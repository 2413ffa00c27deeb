/*
 * Runs the --test command through Console.run on ROM fixtures built by RomFiles under a temporary
 * directory, then checks the printed output and the files the run leaves in the working directory.
 * The arguments after the source are a board number and then a pattern number. Before each test,
 * those output files are deleted so that a run cannot pass on files left over from an earlier one.
 */
package com.ixrato.clupdate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrato.clupdate.constant.BoardGeneration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --test runs both sides of an update in one process. Its files land in the working directory,
 * which the build sets to target/test-work.
 */
class TestCommandTest
{
	@TempDir
	Path temp;

	/**
	 * An empty path made absolute is the process working directory, where --test writes CFLDB.ROM,
	 * FLDB.ROM.OUT and PAGE-082.ROM.
	 */
	private final Path work = Paths.get("").toAbsolutePath();

	@BeforeEach
	void clean() throws Exception
	{
		// deleteIfExists does not fail when a name is absent, so a first run or a failed earlier
		// run needs no special case.
		for (final String name : new String[] { "CFLDB.ROM", "CFLDB.ROM.REF", "FLDB.ROM.OUT", "PAGE-082.ROM" })
		{
			Files.deleteIfExists(this.work.resolve(name));
		}
	}

	@Test
	void pattern3RunsTheFullUpdateOnBothSides() throws Exception
	{
		final Path dir = RomFiles.create(this.temp.resolve("rom_files"), RomFiles.ALL);
		// Writes the CFLDB.ROM that the run must reproduce, for comparison at the end of this
		// test.
		RomFiles.writeCorrectedFldb(dir, BoardGeneration.SECOND, this.work.resolve("CFLDB.ROM.REF"), 0, 9);

		final String out = Console.run("--test", dir.toString(), "3", "3");

		// With a limit of -1, split keeps trailing empty pieces, so pieces minus one counts
		// occurrences even when the marker ends the output. Two means one completion per side.
		assertEquals(2, out.split("--test completed", -1).length - 1, out);
		assertTrue(out.contains("Report     MOD000.ROM "), out);
		assertTrue(out.contains("Report     EMPTY.ROM       [Page:  009 "), out);
		assertTrue(out.contains("2 outdated pages, out of 512 pages, spread over 2 Flash blocks, estimated update time: 00h 06m 10s"), out);
		assertArrayEquals(Files.readAllBytes(dir.resolve("FLDB.ROM")), Files.readAllBytes(this.work.resolve("FLDB.ROM.OUT")));
		assertArrayEquals(Files.readAllBytes(this.work.resolve("CFLDB.ROM.REF")), Files.readAllBytes(this.work.resolve("CFLDB.ROM")));
		assertArrayEquals(Files.readAllBytes(dir.resolve("PAGE082.ROM")), Files.readAllBytes(this.work.resolve("PAGE-082.ROM")));
	}

	@Test
	void pattern2OpensKeepsAliveAndCloses() throws Exception
	{
		// Passes a zip archive of the same fixtures instead of a directory.
		final Path zip = RomFiles.zip(RomFiles.create(this.temp.resolve("rom_files"), RomFiles.ALL), this.temp.resolve("rom_files.zip"));

		final String out = Console.run("--test", zip.toString(), "5", "2");

		// Counted the same way as the completion markers: four keep-alives for this board and
		// pattern.
		assertEquals(4, out.split("Sent       KEEP_ALIVE", -1).length - 1, out);
		assertTrue(out.contains("Sent       CLOSE_CHANNEL_RESPONSE(0x58)"), out);
		assertEquals(2, out.split("--test completed", -1).length - 1, out);
	}

	@Test
	void anUnknownBoardOrAPatternThatIsNoNumberStopsBeforeTheRun() throws Exception
	{
		final Path dir = RomFiles.create(this.temp.resolve("rom_files"), RomFiles.ALL);

		// Board 9 is rejected, while pattern "x" fails number parsing. Both errors must appear in
		// the printed output.
		assertTrue(Console.run("--test", dir.toString(), "9", "3").contains("Exception: InvalidBoardException"));
		assertTrue(Console.run("--test", dir.toString(), "3", "x").contains("Exception: NumberFormatException"));
	}
}

/*
 * Runs the commands that use no serial port through Console.run, which calls Main.process and
 * returns what it printed, and checks that output by substring and by counting occurrences. The
 * listing tests first build a seeded setup with RomFiles in a fresh temporary directory, so the
 * flagged pages and totals asserted here follow from how RomFiles writes the CSV tables, images
 * and FLDBs.
 */
package com.ixrato.clupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrato.clupdate.constant.BoardGeneration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commands that need no serial port, run through Main. */
class CliTest
{
	@TempDir
	Path temp;

	/**
	 * Counts non-overlapping literal occurrences: the limit -1 keeps trailing empty pieces, so n
	 * matches always give n+1 pieces, e.g. "a;b;" split on ";" gives three pieces and a count of
	 * 2.
	 */
	private static int count(final String text, final String part)
	{
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void helpAndEmptyCommandLineListEveryCommand()
	{
		for (final String[] args : new String[][] { {}, { "--help" } })
		{
			final String out = Console.run(args);
			for (final String command : new String[] { "--help", "--manual", "--list", "--validate", "--diff", "--update", "--upload", "--download", "--simulator", "--impexp", "--test" })
			{
				// The newline before and the space after require each command to start a line, not
				// just appear inside other text.
				assertTrue(out.contains("\n" + command + " "), command + " missing in:\n" + out);
			}
			assertFalse(out.contains("Exception"), out);
		}
	}

	@Test
	void manualPrintsEveryCommandsText()
	{
		final String out = Console.run("--manual");
		assertTrue(out.contains("Users' manual"), out);
		// Eleven, one per command in the help test's list.
		assertEquals(11, count(out, "Command ...: "), out);
		assertTrue(out.contains("Command ...: --impexp\nDescription: Import/export"), out);
	}

	@Test
	void listPrintsEveryPageWithItsFlagsAndTotals() throws Exception
	{
		// All three generations are listed, so each summary line appears three times: pages 1 and
		// 2 fail a CRC check and page 0x10 has no file.
		final Path dir = RomFiles.create(this.temp.resolve("rom_files"), RomFiles.ALL);
		final String out = Console.run("--list", dir.toString());

		assertTrue(out.contains("000;   ;    0x"), out);
		assertTrue(out.contains("001;   C#F; "), out);
		assertTrue(out.contains("002;   C#c; "), out);
		assertTrue(out.contains("010;   FNF; 0x53D36BD2; 0x53D36BD2; 0xFFFFFFFF; ;              F.NotFound;"), out);
		assertTrue(out.contains("3FF;   ;    0x53D36BD2; 0x53D36BD2; 0x53D36BD2; EMPTY.ROM;"), out);
		assertEquals(3, count(out, "Invalid CRC: 2 / Missing files: 1"), out);
		// Each row starts with its three-digit hex page number, whose first digit is 0 to 3, so
		// these line starts add up to the pages of all three generations, 256 + 512 + 1024.
		assertEquals(256 + 512 + 1024, count(out, "\n0") + count(out, "\n1") + count(out, "\n2") + count(out, "\n3"), out);
		assertTrue(out.contains("Legend: FNF = File not found"), out);
	}

	@Test
	void validateOfAZipPrintsOnlyTheFlaggedPages() throws Exception
	{
		final Path zip = RomFiles.zip(RomFiles.create(this.temp.resolve("rom_files"), RomFiles.ALL), this.temp.resolve("rom_files.zip"));
		final String out = Console.run("--validate", zip.toString());

		// Files inside the zip are named as if the zip were a directory.
		assertTrue(out.contains("CSV filename: " + zip + "/mem_ref_v5.txt"), out);
		assertEquals(3, count(out, "\n001;   C#F; "), out);
		assertEquals(3, count(out, "\n002;   C#c; "), out);
		assertEquals(3, count(out, "\n010;   FNF; "), out);
		assertFalse(out.contains("\n000;"), out);
		assertEquals(3, count(out, "Invalid CRC: 2 / Missing files: 1"), out);
	}

	@Test
	void diffCountsOutdatedPagesBlocksAndTime() throws Exception
	{
		final Path a = RomFiles.create(this.temp.resolve("a"), RomFiles.ALL);
		final Path b = RomFiles.create(this.temp.resolve("b"), BoardGeneration.FIRST, BoardGeneration.SECOND);
		final Path csv = b.resolve("mem_ref.txt");
		// Replaces the YCRC field of pages 003, 00A, 00B and 012 in b's mem_ref.txt with
		// 0x00000000; group 2 keeps the name, ID, empty and module fields, so only these four rows
		// differ from a.
		Files.writeString(csv, Files.readString(csv).replaceAll("(?m)^(003|00A|00B|012)(;[^;]*;[^;]*;;[^;]*;)0x[0-9A-F]{8}", "$1$20x00000000"));

		final String out = Console.run("--diff", a.toString(), b.toString());

		assertTrue(out.contains("Summary: 0 outdated pages, out of 256 pages, spread over 0 Flash blocks, estimated update time: 00h 00m 00s"), out);
		assertTrue(out.contains("MOD003.ROM      [Page:  003 "), out);
		assertEquals(4, count(out, " != "), out);
		// Four outdated pages in three Flash blocks means two of them share a block; b lacks the
		// third generation, so its table only gets a warning.
		assertTrue(out.contains("Summary: 4 outdated pages, out of 512 pages, spread over 3 Flash blocks, estimated update time: 00h 09m 33s"), out);
		assertTrue(out.contains("Warning: " + b + "/mem_ref_v5.txt not found"), out);
	}

	@Test
	void aSetupWithoutOneGenerationWarnsAndListsTheNext() throws Exception
	{
		final Path dir = RomFiles.create(this.temp.resolve("rom_files"), BoardGeneration.SECOND, BoardGeneration.THIRD);
		final String out = Console.run("--list", dir + "/");

		assertTrue(out.contains("Warning: " + dir + "/mem_ref_v2.txt not found"), out);
		assertTrue(out.contains("CSV filename: " + dir + "/mem_ref.txt"), out);
		assertEquals(2, count(out, "Invalid CRC: 2 / Missing files: 1"), out);
	}

	@Test
	void mistakesOnTheCommandLine() throws Exception
	{
		// Unknown and surplus arguments are echoed, each followed by a space; missing arguments
		// show the expected usage instead.
		assertTrue(Console.run("Err").contains("Exception: UnknownCommandException [message: Err ]"));
		assertTrue(Console.run("--list").contains("Exception: MissingArgumentException [message: --list file-or-dir-name]"));
		assertTrue(Console.run("--diff", "a").contains("Exception: MissingArgumentException [message: --diff file-or-dir-name file-or-dir-name]"));
		assertTrue(Console.run("--validate", "a", "Err").contains("Exception: TooManyArgumentsException [message: --validate a Err ]"));
		final String missing = this.temp.resolve("missing").toString();
		// A missing path for --list surfaces as FileNotFoundException, while --diff reports its
		// own MissingFileException.
		assertTrue(Console.run("--list", missing).contains("Exception: FileNotFoundException [message: " + missing + "]"));
		assertTrue(Console.run("--diff", this.temp.toString(), missing).contains("Exception: MissingFileException [message: --diff : " + missing + " not found]"));
	}
}

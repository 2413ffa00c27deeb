/*
 * Builds on-disk fixtures for the tests: create writes one CSV table per board generation, one
 * file per distinct image name from fileName and one FLDB per FLDB file name, all from a fixed
 * seed so every run yields the same bytes. writeCorrectedFldb reads an FLDB that create wrote and
 * derives a corrected one with chosen outdated pages, so create must run first. zip packs a setup
 * flat into one archive.
 */
package com.ixrato.clupdate;

import com.ixrato.clupdate.constant.BoardGeneration;
import com.ixrato.clupdate.crc.YCRC;
import com.ixrato.clupdate.tools.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: writes a small rom_files setup. Pages 0-3 and 0x82 have seeded images, page 0x10
 * has no file, 0xDE/0xDF are the FLDB and IMDB, every other page points to EMPTY.ROM (all 0xFF).
 * The FLDB disagrees with the CSV on page 1 (C#F), and the CSV and FLDB both disagree with the
 * image of page 2 (C#c).
 */
final class RomFiles
{
	/**
	 * YCRC written for pages without a file, such as 0x10.
	 */
	static final int EMPTY_YCRC = 0x53D36BD2;
	/**
	 * YCRC recorded for the FLDB page itself, whose bytes come from the FLDB buffer, not from the
	 * images map.
	 */
	static final int FLDB_YCRC = 0x12345678;

	static final BoardGeneration[] ALL = { BoardGeneration.FIRST, BoardGeneration.SECOND, BoardGeneration.THIRD };

	private RomFiles()
	{
	}

	static String fileName(final BoardGeneration generation, final int page)
	{
		// The FLDB and IMDB checks come first, so those pages take the generation's file names
		// even where a later rule would match.
		if (page == generation.getFldbPageNumber())
		{
			return generation.getFldbFileName();
		}
		if (page == generation.getImdbPageNumber())
		{
			return generation.getImdbFileName();
		}
		if (page < 4)
		{
			return String.format("MOD%03X.ROM", page);
		}
		if (page == 0x82)
		{
			return "PAGE082.ROM";
		}
		// null marks page 0x10 as having no file.
		return page == 0x10 ? null : "EMPTY.ROM";
	}

	/** Writes the mem_ref tables of the given generations, their images and FLDBs into dir. */
	static Path create(final Path dir, final BoardGeneration... generations) throws IOException
	{
		Files.createDirectories(dir);
		// One generator feeds all images and is drawn on only the first time a name appears, so
		// the bytes depend on the order of generations and pages.
		final Random random = new Random(41);
		final Map<String, byte[]> images = new HashMap<>();
		final Map<String, ByteBuffer> fldbs = new HashMap<>();

		for (final BoardGeneration generation : generations)
		{
			final StringBuilder csv = new StringBuilder();
			// Generations with the same FLDB file name fill one shared 8192-byte buffer.
			final ByteBuffer fldb = fldbs.computeIfAbsent(generation.getFldbFileName(), k -> ByteBuffer.allocate(8192));

			for (int page = 0; page < generation.getFldbEntries(); page++)
			{
				final String name = fileName(generation, page);
				int ycrc = EMPTY_YCRC;
				if (name != null && page == generation.getFldbPageNumber())
				{
					ycrc = FLDB_YCRC;
				}
				else if (name != null)
				{
					// Images are cached by name, so every page and generation naming the same file
					// gets the same bytes.
					final byte[] image = images.computeIfAbsent(name, k -> image(random, k));
					ycrc = new YCRC().calculate(image);
				}
				// Page 2 flips the low bit in both the CSV and the FLDB, so both disagree with its
				// image (C#c).
				final int csvYcrc = page == 2 ? ycrc ^ 1 : ycrc;
				// Page 1 flips the low bit once more only in the FLDB, so the FLDB disagrees with
				// the CSV while the CSV matches the image (C#F); ByteBuffer writes the int
				// big-endian at the generation's FLDB offset.
				fldb.putInt(generation.fldbAddress(page), page == 1 ? csvYcrc ^ 1 : csvYcrc);
				// Fields: three-digit hex page, file name, ID, an empty field, module text, CSV
				// YCRC and a fixed last field; page 0x10 leaves name, ID and module empty.
				csv.append(String.format("%03X;%s;%s;;%s;0x%08X;03/01/10\n", page, name == null ? "" : name,
						name == null ? "" : "ID" + page, name == null ? "" : "Module " + page, csvYcrc));
			}
			Files.writeString(dir.resolve(generation.getCsvFileName()), csv);
		}
		for (final Map.Entry<String, byte[]> image : images.entrySet())
		{
			Files.write(dir.resolve(image.getKey()), image.getValue());
		}
		for (final Map.Entry<String, ByteBuffer> fldb : fldbs.entrySet())
		{
			// The swap works on a copy; writeCorrectedFldb applies swapWords after reading, before
			// it takes entries out.
			final byte[] bytes = fldb.getValue().array().clone();
			ByteUtil.swapWords(bytes);
			Files.write(dir.resolve(fldb.getKey()), bytes);
		}
		return dir;
	}

	private static byte[] image(final Random random, final String name)
	{
		final byte[] image = new byte[8192];
		if (name.equals("EMPTY.ROM"))
		{
			Arrays.fill(image, (byte) 0xFF);
		}
		else
		{
			random.nextBytes(image);
		}
		return image;
	}

	/** Writes a corrected FLDB whose correct YCRC differs from the calculated one on the given pages. */
	static void writeCorrectedFldb(final Path setup, final BoardGeneration generation, final Path target, final int... outdated) throws IOException
	{
		final byte[] fldb = Files.readAllBytes(setup.resolve(generation.getFldbFileName()));
		ByteUtil.swapWords(fldb);
		final ByteBuffer in = ByteBuffer.wrap(fldb);
		final ByteBuffer out = ByteBuffer.allocate(8192);
		for (int page = 0; page < generation.getFldbEntries(); page++)
		{
			// Each entry gets the calculated YCRC in its first four bytes and again in the next
			// four, so by default no page is outdated.
			final int calc = in.getInt(generation.fldbAddress(page));
			out.putInt(generation.fldbAddress(page), calc);
			out.putInt(generation.fldbAddress(page) + 4, calc);
		}
		for (final int page : outdated)
		{
			// A bitwise complement never equals its input, so each listed page always differs,
			// e.g. 0x12345678 becomes 0xEDCBA987.
			out.putInt(generation.fldbAddress(page) + 4, ~in.getInt(generation.fldbAddress(page)));
		}
		final byte[] bytes = out.array();
		ByteUtil.swapWords(bytes);
		Files.write(target, bytes);
	}

	static Path zip(final Path dir, final Path zip) throws IOException
	{
		try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file))
		{
			try (var files = Files.list(dir))
			{
				// The cast lets for-each walk the stream's iterator once; Files.list is not
				// recursive, so entries carry bare file names.
				for (final Path path : (Iterable<Path>) files::iterator)
				{
					out.putNextEntry(new ZipEntry(path.getFileName().toString()));
					out.write(Files.readAllBytes(path));
					out.closeEntry();
				}
			}
		}
		return zip;
	}
}

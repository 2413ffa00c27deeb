package com.ixrato.clupdate.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How a mem_ref row takes empty fields from the row before it. */
class CsvRecordParserTest
{
	@TempDir
	Path temp;

	@Test
	void emptyFieldsCarryDownExceptIntoRowsWithoutFilenameOrWithTheEmptyRomYcrc() throws Exception
	{
		final String csv = "000;first;ID0;X1;Desc\u0007 zero;0x00001234;03/01/10\n"
				+ "001;second.rom;;;;;\n"
				+ "002;;;;;;\n"
				+ "003;third;;;;0x53D36BD2;\n";
		final Map<Integer, Module> modules = new CsvFileParser(new CsvRecordParser())
				.parse(new ByteArrayInputStream(csv.getBytes(StandardCharsets.US_ASCII)));

		final Module first = modules.get(0);
		assertEquals("FIRST.ROM", first.getFilename());
		assertEquals("Desc zero", first.getDescription());

		final Module carried = modules.get(1);
		assertEquals("SECOND.ROM", carried.getFilename());
		assertEquals("ID0", carried.getId());
		assertEquals("X1", carried.getXrom());
		assertEquals("Desc zero", carried.getDescription());
		assertEquals(0x1234, carried.getYcrcValue());
		assertEquals("2010-03-01", carried.getRevision());

		final Module noFile = modules.get(2);
		assertNull(noFile.getFilename());
		assertNull(noFile.getId());
		assertNull(noFile.getDescription());
		assertEquals(-1, noFile.getYcrcValue());

		final Module emptyRom = modules.get(3);
		assertEquals("THIRD.ROM", emptyRom.getFilename());
		assertNull(emptyRom.getId());
		assertNull(emptyRom.getRevision());
		assertEquals(0x53D36BD2, emptyRom.getYcrcValue());
	}

	@Test
	void parsingAFileByNameClosesItWhetherItSucceedsOrThrows() throws Exception
	{
		final CsvFileParser parser = new CsvFileParser(new CsvRecordParser());
		final Path good = Files.writeString(this.temp.resolve("good.txt"), "000;first;ID0;;Desc;0x00001234;03/01/10\n");
		final Path bad = Files.writeString(this.temp.resolve("bad.txt"), "XYZ;first;ID0;;Desc;0x00001234;03/01/10\n");

		assertEquals(1, parser.parse(good.toString()).size());
		assertThrows(NumberFormatException.class, () -> parser.parse(bad.toString()));

		assertFalse(isOpen(good), good + " left open");
		assertFalse(isOpen(bad), bad + " left open");
	}

	/** Whether this process holds a handle on the file (Linux). */
	private static boolean isOpen(final Path file) throws IOException
	{
		try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd")))
		{
			return handles.anyMatch(handle -> {
				try
				{
					return Files.readSymbolicLink(handle).equals(file);
				}
				catch (final IOException gone)
				{
					return false;
				}
			});
		}
	}
}

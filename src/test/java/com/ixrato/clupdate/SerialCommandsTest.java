/*
 * Runs --update, --upload, --download, --impexp and --simulator through Main against a socat
 * pseudo-terminal pair made fresh for each test and destroyed after it. The program under test
 * runs through Console.run or in a thread from Console.start; the far side is either the
 * Calculator41CL stub in a separate java process working in the temp directory, or a second Main
 * thread running --simulator. Where one side must be listening first, the test waits for its
 * printed text before starting the other. Results are checked from printed text and from files in
 * the temp and working directories.
 */
package com.ixrato.clupdate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrato.clupdate.constant.BoardGeneration;
import com.ixrato.clupdate.crc.YCRC;
import com.ixrato.clupdate.tools.ByteUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The serial commands through Main, over a socat pseudo-terminal pair: the program opens ttyA,
 * the calculator's side (stubs/Calculator41CL.java, or the program's own --simulator) opens ttyB.
 * Files the commands write land in the working directory, which the build sets to
 * target/test-work.
 */
class SerialCommandsTest
{
	/**
	 * Holds the pty links, the generated images and the stub's files.
	 */
	@TempDir
	Path temp;

	/**
	 * Absolute working directory, where the commands under test save their files.
	 */
	private final Path work = Paths.get("").toAbsolutePath();
	private Process socat;
	private String ttyA;
	private String ttyB;

	@BeforeEach
	void openPair() throws Exception
	{
		this.ttyA = this.temp.resolve("ttyA").toString();
		this.ttyB = this.temp.resolve("ttyB").toString();
		// raw and echo=0 pass bytes unchanged and send nothing back; link makes the two paths
		// symlinks to the ptys; stderr is merged into one stream.
		this.socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + this.ttyA, "pty,raw,echo=0,link=" + this.ttyB)
				.redirectErrorStream(true).start();
		// socat creates the links asynchronously, so poll up to 10 seconds for both.
		final long deadline = System.currentTimeMillis() + 10000;
		while (!Files.exists(Paths.get(this.ttyA)) || !Files.exists(Paths.get(this.ttyB)))
		{
			assertTrue(System.currentTimeMillis() < deadline, "socat made no pty pair");
			Thread.sleep(20);
		}
		// Removes earlier runs' outputs, so checks see only this run's files, and Files.copy in
		// the impexp test, which does not replace an existing target, does not fail.
		for (final String name : new String[] { "CFLDB.ROM", "CFLDB.ROM.REF", "FLDB.ROM.OUT", "PAGE-082.ROM", "PAGE-0A0.ROM", "DOWNLOAD.ROM" })
		{
			Files.deleteIfExists(this.work.resolve(name));
		}
	}

	@AfterEach
	void closePair() throws Exception
	{
		// Ends the pair so the next test gets a new one.
		this.socat.destroy();
		this.socat.waitFor(10, TimeUnit.SECONDS);
	}

	/** Starts the calculator's stand-in on ttyB. */
	private Process calculator(final String... args) throws Exception
	{
		// Launches the stub as a Java source file: args[0] is the mode, then ttyB, then the rest,
		// e.g. (receive, received.rom) gives java Calculator41CL.java receive ttyB received.rom;
		// args must not be empty.
		final String[] command = new String[args.length + 3];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Without a basedir property the stubs directory is looked up under the working
		// directory's parent.
		command[1] = Paths.get(System.getProperty("basedir", ".."), "stubs", "Calculator41CL.java").toString();
		command[2] = args[0];
		command[3] = this.ttyB;
		System.arraycopy(args, 1, command, 4, args.length - 1);
		return new ProcessBuilder(command).directory(this.temp.toFile()).redirectErrorStream(true).start();
	}

	private static String finish(final Process process) throws Exception
	{
		// Fails if the stub runs over 60 seconds or exits non-zero, with its output in the
		// message.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "calculator side did not end");
		final String out = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.exitValue(), out);
		return out;
	}

	private Path image(final String name) throws Exception
	{
		final byte[] image = new byte[8192];
		// Seeding with the name's hash gives each name the same 8192 bytes on every call.
		new Random(name.hashCode()).nextBytes(image);
		return Files.write(this.temp.resolve(name), image);
	}

	private static byte[] swapped(final Path file) throws Exception
	{
		final byte[] bytes = Files.readAllBytes(file);
		// The tests expect transferred data to equal the source after ByteUtil.swapBytes.
		ByteUtil.swapBytes(bytes);
		return bytes;
	}

	@Test
	void updateAnswersTheSimulatorsUpdateRun() throws Exception
	{
		final Path dir = RomFiles.create(this.temp.resolve("rom_files"), RomFiles.ALL);
		// The reference marks only page 3 of the second generation outdated; the CFLDB.ROM the
		// update saves must match it byte for byte.
		RomFiles.writeCorrectedFldb(dir, BoardGeneration.SECOND, this.work.resolve("CFLDB.ROM.REF"), 3);

		try (Console console = new Console())
		{
			final Thread update = console.start("--update", dir.toString(), this.ttyA, "9600");
			// The simulator starts only once the update is listening, so its first frames do not
			// arrive before the port is open.
			console.await("Waiting    for 41CL commands");
			final Thread simulator = console.start("--simulator", "3", this.ttyB, "9600");
			simulator.join(60000);
			update.join(60000);
			final String out = console.text();

			assertTrue(out.contains("Option     41CL V3 simulator completed."), out);
			assertTrue(out.contains("File       CFLDB.ROM saved"), out);
			assertTrue(out.contains("Report     MOD003.ROM "), out);
			// Page 3 is the only outdated page of the 512-page generation.
			assertTrue(out.contains("1 outdated pages, out of 512 pages, spread over 1 Flash blocks"), out);
			assertTrue(out.contains("Image      PAGE082.ROM "), out);
			assertTrue(out.contains("File       PAGE-082.ROM saved"), out);
			assertTrue(out.contains("Serial     " + this.ttyA + " closed."), out);
			assertFalse(out.contains("Exception"), out);
		}
		// Unlike the --upload and --download data, the page image comes back unswapped.
		assertArrayEquals(Files.readAllBytes(dir.resolve("PAGE082.ROM")), Files.readAllBytes(this.work.resolve("PAGE-082.ROM")));
		assertArrayEquals(Files.readAllBytes(this.work.resolve("CFLDB.ROM.REF")), Files.readAllBytes(this.work.resolve("CFLDB.ROM")));
	}

	@Test
	void uploadSendsTheImageSwappedInEachWord() throws Exception
	{
		final Path rom = image("UPLOAD.ROM");
		// The receiver starts first and waits on ttyB for the upload.
		final Process calculator = calculator("receive", "received.rom");

		final String out = Console.run("--upload", rom.toString(), this.ttyA, "4800");

		finish(calculator);
		// The image is 8192 bytes; a 100-byte image is refused further down.
		assertTrue(out.contains("8192 = 8192 bytes sent"), out);
		assertArrayEquals(swapped(rom), Files.readAllBytes(this.temp.resolve("received.rom")));
	}

	@Test
	void downloadSavesWhatArrivesSwappedAndPrintsItsYcrc() throws Exception
	{
		final Path rom = image("SENT.ROM");

		try (Console console = new Console())
		{
			final Thread download = console.start("--download", "DOWNLOAD.ROM", this.ttyA, "9600");
			// The stub starts sending only after the port is open, so no bytes are lost.
			console.await("opened.");
			finish(calculator("send", rom.toString()));
			download.join(60000);

			final byte[] saved = Files.readAllBytes(this.work.resolve("DOWNLOAD.ROM"));
			assertArrayEquals(swapped(rom), saved);
			// The printed YCRC is that of the saved, swapped bytes.
			assertTrue(console.text().contains(String.format(" done [YCRC=0x%08X]", new YCRC().calculate(saved))), console.text());
		}
	}

	@Test
	void impexpServesAnImportSavesAnExportAndAnswersTheClose() throws Exception
	{
		final Path page = image("PAGE-082.ROM");
		// The import of page 082 is served from PAGE-082.ROM in the working directory; the export
		// to page 0A0 lands in PAGE-0A0.ROM there.
		Files.copy(page, this.work.resolve("PAGE-082.ROM"));
		final Path export = image("EXPORT.ROM");

		try (Console console = new Console())
		{
			final Thread impexp = console.start("--impexp", this.ttyA, "2400");
			console.await("Waiting    for 41CL commands");
			// The stub imports page 082 into imported.rom, exports EXPORT.ROM as page 0A0 and
			// closes the session; its output must show received X.
			final String calculator = finish(calculator("impexp", "import", "082", "imported.rom", "export", "0A0", export.toString()));
			impexp.join(60000);

			assertTrue(calculator.contains("received X"), calculator);
			assertTrue(console.text().contains("Command    --impexp completed."), console.text());
		}
		assertArrayEquals(swapped(page), Files.readAllBytes(this.temp.resolve("imported.rom")));
		assertArrayEquals(swapped(export), Files.readAllBytes(this.work.resolve("PAGE-0A0.ROM")));
	}

	@Test
	void mistakesTheSerialCommandsCheck() throws Exception
	{
		final Path rom = image("GOOD.ROM");
		final Path plainFile = Files.writeString(this.temp.resolve("not-a-port"), "");
		final String nowhere = this.temp.resolve("no-such-port").toString();

		String out = Console.run("--download", "x.rom", nowhere, "1234");
		// The baud rate is rejected even though the port path does not exist.
		assertTrue(out.contains("Exception: InvalidBaudRateException [message: --download : baud rate is 1234]"), out);
		out = Console.run("--upload", rom.toString(), nowhere, "9600");
		assertTrue(out.contains("Exception: SerialPortInvalidPortException"), out);
		out = Console.run("--impexp", plainFile.toString(), "9600");
		assertTrue(out.contains("Exception: CommunicationException [message: --impexp : failed to open serial port " + plainFile + "]"), out);
		// The port here exists, so only the 100-byte image size fails.
		out = Console.run("--upload", Files.write(this.temp.resolve("SHORT.ROM"), new byte[100]).toString(), this.ttyA, "9600");
		assertTrue(out.contains("Exception: InvalidImageSizeException [message: --upload : " + this.temp.resolve("SHORT.ROM") + " size is 100]"), out);
		out = Console.run("--simulator", "0", this.ttyB, "9600");
		assertTrue(out.contains("Exception: InvalidBoardException [message: --simulator : board type is 0]"), out);
	}
}

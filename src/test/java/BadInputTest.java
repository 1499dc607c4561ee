/*
 * Each rejected stream must print exactly its message on a click, start no download thread and add
 * nothing to the played file.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A stream that fails leaves the player waiting in the decoded FIFO of its applet, so these cases
 * run in a JVM of their own.
 */
public class BadInputTest {

	// What begin prints for the stream
	static String begin(String url) throws Exception {
		idtAudio applet = idtAudioTest.load("AudioStreamURL", url);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes the printed text visible to toString at once.
		System.setOut(new PrintStream(printed, true));
		try {
			applet.mouseDown(null, 0, 0);
		} finally {
			System.setOut(out);
		}
		assertNull(applet.downloadThread);
		return printed.toString();
	}

	@Test
	public void badStreamsPrintTheirErrorAndPlayNothing() throws Exception {
		File header = new File("target/capabilities.stream");
		// Forty-four bytes, zero but for the long 1 in the first eight, which begin rejects as an
		// invalid audio file.
		Files.write(header.toPath(), ByteBuffer.allocate(44).putLong(1).array());
		long played = idtAudioTest.PLAYED.length();

		assertEquals("Invalid audio file", begin(header.toURI().toString()));
		assertEquals("IO Error in URL stream", begin("missing.stream"));
		assertEquals("URL Expression error", begin("nosuch:stream"));
		// A second's wait gives any playing that did start time to reach the file.
		Thread.sleep(1000);
		assertEquals(played, idtAudioTest.PLAYED.length());
	}
}

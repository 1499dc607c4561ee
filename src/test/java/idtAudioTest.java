/*
 * Loads the applet in a frame with a fake stub and context, then drives it by clicks, start, stop
 * and destroy, checking the played file's length and content and the LED colours read from a fresh
 * paint. load, led, dark and awaitPlayed are shared with the other tests, and most waits poll the
 * file instead of joining threads.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The applet's jobs, run as a host runs them: the page is web/, the applet is shown in a frame,
 * and what the player plays lands in target/played.ul through stubs/asound.conf. Stops wait a
 * second after a start, since Thread.stop() in the middle of a paint breaks the AWT lock.
 */
public class idtAudioTest {

	static final File PLAYED = new File("target/played.ul");

	// Creates, shows and initializes the applet with the given parameters, as a host does.
	static idtAudio load(String... nameValues) throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		// Arguments go as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], nameValues[i + 1]);
		final URL base = new File("web/").toURI().toURL();
		// The host's context serves the applet's pictures
		final AppletContext context = (AppletContext) Proxy.newProxyInstance(null, new Class<?>[] { AppletContext.class },
			(proxy, method, args) -> Toolkit.getDefaultToolkit().getImage((URL) args[0]));

		idtAudio applet = new idtAudio();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int width, int height) { }
		});
		Frame frame = new Frame();
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		applet.init();
		return applet;
	}

	// The colour of the LED at x, as the applet paints it
	static Color led(idtAudio applet, int x) {
		// The image has the applet's 80 by 30 size, and row 15 crosses the LEDs.
		BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		applet.paint(image.getGraphics());
		return new Color(image.getRGB(x, 15));
	}

	static boolean dark(idtAudio applet) {
		// Black at 52, 62 and 72 means all three LEDs are idle.
		return led(applet, 52).equals(Color.black) && led(applet, 62).equals(Color.black) && led(applet, 72).equals(Color.black);
	}

	// Waits until the player has played bytes more than before and the LEDs are dark.
	static void awaitPlayed(idtAudio applet, long bytes) throws Exception {
		// At most 300 tries of 100 ms, so the wait gives up after 30 seconds and the asserts then
		// fail.
		for (int i = 0; i < 300 && !(PLAYED.length() >= bytes && dark(applet)); i++)
			Thread.sleep(100);
		assertEquals(bytes, PLAYED.length());
		assertTrue(dark(applet));
	}

	// Checks that nothing more is played, and returns what was.
	static long awaitSilence() throws Exception {
		// The first half second lets a stop settle; an unchanged length over the next second shows
		// the player is quiet.
		Thread.sleep(500);
		long played = PLAYED.length();
		Thread.sleep(1000);
		assertEquals(played, PLAYED.length());
		return played;
	}

	@Test
	public void loadSizesAndPaintsTheLeds() throws Exception {
		idtAudio applet = load("AudioStreamURL", "sample.stream", "Debug", "true");
		assertEquals(80, applet.getWidth());
		assertEquals(30, applet.getHeight());
		// Thirty seconds by default: 8000 decoded bytes a second, and a quarter of that encoded,
		// at four codes a byte.
		assertEquals(30 * 8000, applet.decodedStream.size);
		assertEquals(30 * 2000, applet.encodedStream.size);
		// Three LEDs, black when idle, with the cabinet between them
		assertTrue(dark(applet));
		assertFalse(led(applet, 57).equals(Color.black));

		// One large play LED without Debug
		applet = load("AudioStreamURL", "sample.stream", "SequenceLength", "10");
		assertEquals(led(applet, 57), Color.black);
		// The decoded FIFO follows SequenceLength.
		assertEquals(10 * 8000, applet.decodedStream.size);

		try {
			// 9 is rejected by init with a RuntimeException carrying this message.
			load("SequenceLength", "9");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Invalid SequenceLength parameter", e.getMessage());
		}
	}

	@Test
	public void aClickPlaysTheStreamAndAnotherPlaysItAgain() throws Exception {
		idtAudio applet = load("AudioStreamURL", "sample.stream", "Debug", "true");
		long before = PLAYED.length();

		applet.mouseDown(null, 0, 0);
		assertEquals(0, applet.capabilities);
		assertEquals(4 * applet.encoded_size, applet.decoded_size);
		assertFalse(dark(applet));
		awaitPlayed(applet, before + applet.decoded_size);
		assertFalse(applet.downloadThread.isAlive());
		byte[] stream = Files.readAllBytes(Paths.get("web/sample.stream"));
		// The first 40 bytes of the stream are skipped, and the played bytes must be DeT's
		// decoding of the rest, unchanged by the player.
		assertArrayEquals(DeTTest.decode(Arrays.copyOfRange(stream, 40, stream.length)),
			Arrays.copyOfRange(Files.readAllBytes(PLAYED.toPath()), (int) before, (int) PLAYED.length()));

		applet.mouseDown(null, 0, 0);
		// A second click plays the whole stream again, so the file grows by the same amount.
		awaitPlayed(applet, before + 2 * applet.decoded_size);
	}

	@Test
	public void autoPlayBeginsPlayingOnStart() throws Exception {
		idtAudio applet = load("AudioStreamURL", "sample.stream", "Debug", "true");
		applet.start();
		// Without AutoPlay, start begins nothing.
		assertTrue(dark(applet));

		applet = load("AudioStreamURL", "sample.stream", "Debug", "true", "AutoPlay", "true");
		applet.start();
		assertFalse(dark(applet));
		Thread.sleep(1000);
		applet.stop();
	}

	@Test
	public void aClickWhilePlayingStopsAndTheNextPlaysAgain() throws Exception {
		idtAudio applet = load("AudioStreamURL", "sample.stream", "Debug", "true");
		applet.mouseDown(null, 0, 0);
		Thread.sleep(1000);

		applet.mouseDown(null, 0, 0);
		assertTrue(dark(applet));
		// One second each for the threads to end after the stop.
		applet.decodeThread.join(1000);
		applet.downloadThread.join(1000);
		assertFalse(applet.decodeThread.isAlive() || applet.downloadThread.isAlive());
		long stopped = awaitSilence();

		applet.mouseDown(null, 0, 0);
		awaitPlayed(applet, stopped + applet.decoded_size);
	}

	@Test
	public void leavingThePageStopsPlaying() throws Exception {
		idtAudio applet = load("AudioStreamURL", "sample.stream", "Debug", "true");
		applet.mouseDown(null, 0, 0);
		Thread.sleep(1000);
		applet.stop();
		assertTrue(dark(applet));
		awaitSilence();
		applet.destroy();
		assertTrue(dark(applet));
	}

	@Test
	public void answersTheHost() throws Exception {
		idtAudio applet = new idtAudio();
		assertTrue(applet.getAppletInfo().startsWith("idtAudio Applet"));
		String[][] info = applet.getParameterInfo();
		// Five parameters, AudioStreamURL first and Debug last.
		assertEquals(5, info.length);
		assertEquals("AudioStreamURL", info[0][0]);
		assertEquals("Debug", info[4][0]);
	}
}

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
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The applet's jobs, run as a host runs them: the page is web/, the applet is shown in a frame,
 * and what the player plays lands in target/played.ul through stubs/asound.conf.
 */
public class idtAudioTest {

	static final File PLAYED = new File("target/played.ul");

	// Creates, shows and initializes the applet with the given parameters, as a host does.
	static idtAudio load(String... nameValues) throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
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
		BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		applet.paint(image.getGraphics());
		return new Color(image.getRGB(x, 15));
	}

	static boolean dark(idtAudio applet) {
		return led(applet, 52).equals(Color.black) && led(applet, 62).equals(Color.black) && led(applet, 72).equals(Color.black);
	}

	// Waits until the player has played bytes more than before and the LEDs are dark.
	static void awaitPlayed(idtAudio applet, long bytes) throws Exception {
		for (int i = 0; i < 300 && !(PLAYED.length() >= bytes && dark(applet)); i++)
			Thread.sleep(100);
		assertEquals(bytes, PLAYED.length());
		assertTrue(dark(applet));
	}

	@Test
	public void loadSizesAndPaintsTheLeds() throws Exception {
		idtAudio applet = load("AudioStreamURL", "sample.stream", "Debug", "true");
		assertEquals(80, applet.getWidth());
		assertEquals(30, applet.getHeight());
		assertEquals(30 * 8000, applet.decodedStream.size);
		assertEquals(30 * 2000, applet.encodedStream.size);
		// Three LEDs, black when idle, with the cabinet between them
		assertTrue(dark(applet));
		assertFalse(led(applet, 57).equals(Color.black));

		// One large play LED without Debug
		applet = load("AudioStreamURL", "sample.stream", "SequenceLength", "10");
		assertEquals(led(applet, 57), Color.black);
		assertEquals(10 * 8000, applet.decodedStream.size);

		try {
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

		applet.mouseDown(null, 0, 0);
		awaitPlayed(applet, before + 2 * applet.decoded_size);
	}
}

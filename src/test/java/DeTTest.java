/*
 * Decodes codes through a DeT placed between two FIFOs and checks the result against the tone they
 * were made from, then checks the FIFO's order, its wrap and its end-of-data answers. decode is
 * also used by idtAudioTest to predict the player's bytes.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/**
 * The decode thread between two FIFOs, and the FIFO's own rules, with a shown applet as parent.
 */
public class DeTTest {

	// G.711 mu-law to 16-bit linear
	static int linear(int u) {
		u = ~u & 0xff;
		// 0xff inverts to 0, so t = 0x84 and the sample is 0.
		int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
		return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
	}

	// Runs the codes through DeT between two FIFOs, as begin() joins them.
	static byte[] decode(byte[] codes) throws Exception {
		idtAudio parent = idtAudioTest.load();
		FIS encoded = new FIS(parent, 1, codes.length);
		FIS decoded = new FIS(parent, 0, 4 * codes.length);
		encoded.write(codes, codes.length);
		encoded.setEOF();

		// DeT starts itself in its constructor, so join waits for its run to finish.
		new DeT(parent, encoded, decoded).join();

		byte[] samples = new byte[4 * codes.length];
		for (int n = 0; n < samples.length; n++)
			samples[n] = (byte) decoded.read();
		// -1 after exactly four samples a code shows the end mark that DeT's finally block sets.
		assertEquals(-1, decoded.read());
		return samples;
	}

	@Test(timeout = 20000)
	public void decodesAToneBackToTheTone() throws Exception {
		// Half a second of a 500 Hz sine at half of full scale, made with sox and encoded by ffmpeg
		// as G.726 at 16 kbit/s
		byte[] samples = decode(Files.readAllBytes(Paths.get("src/test/resources/tone.g726")));

		double signal = 0, noise = 0;
		for (int n = 0; n < samples.length; n++) {
			double tone = 16384 * Math.sin(2 * Math.PI * 500 * n / 8000);
			signal += tone * tone;
			noise += (linear(samples[n]) - tone) * (linear(samples[n]) - tone);
		}
		// Signal above 30 times the noise power is an SNR above about 14.8 dB.
		assertTrue("SNR " + 10 * Math.log10(signal / noise), signal > 30 * noise);
	}

	@Test
	public void theFifoKeepsOrderAcrossTheWrapAndEnds() throws Exception {
		FIS fifo = new FIS(idtAudioTest.load(), 1, 10);
		byte[] out = new byte[10];
		fifo.write(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 8);
		assertEquals(6, fifo.read(out, 0, 6));
		// Eight in and six out leave 7 and 8, so five more reach past the tenth slot and must
		// wrap.
		fifo.write(new byte[] { 9, 10, 11, 12, 13 }, 5);
		fifo.setEOF();

		assertEquals(7, fifo.read());
		assertEquals(6, fifo.read(out, 0, 10));
		assertArrayEquals(new byte[] { 8, 9, 10, 11, 12, 13 }, Arrays.copyOf(out, 6));
		assertEquals(-1, fifo.read(out, 0, 10));
		assertEquals(-1, fifo.read());
	}
}

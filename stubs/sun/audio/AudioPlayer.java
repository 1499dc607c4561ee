/*
 * Stand-in for the JDK's sun.audio.AudioPlayer, which left the JDK in Java 9. It has only the
 * members idtAudio calls, and plays the started stream as 8000 Hz 8-bit mu-law mono through
 * javax.sound.sampled.
 */
package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer extends Thread {

	public static final AudioPlayer player = new AudioPlayer();

	// The stream being played, null when idle
	private InputStream stream;

	private AudioPlayer() {

		super("Audio Player");

		setDaemon(true);
		this.start();
	}

	/**
	 * start replaces any stream being played, whereas the JDK's AudioPlayer mixes every started
	 * stream.
	 */
	public synchronized void start(InputStream in) {
		stream = in;
		notify();
	}

	// Forgets the stream at once; a read in progress is dropped when it returns.
	public synchronized void stop(InputStream in) {
		if (stream == in) stream = null;
	}

	public void run() {

		InputStream in;
		SourceDataLine line = null;
		boolean playing;
		int len;
		long due = 0;
		byte[] buf = new byte[800];
		AudioFormat format = new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false);

		try {
			while (true) {
				synchronized (this) {
					while (stream == null && line == null) wait();
					in = stream;
				}

				len = -1;
				if (in != null) {
					if (line == null) {
						line = AudioSystem.getSourceDataLine(format);
						line.open(format);
						line.start();
					}

					try { len = in.read(buf, 0, buf.length); } catch (IOException e) { }
				}

				synchronized (this) {
					playing = in != null && stream == in;
					// A read of less than one byte ends the stream.
					if (playing && len < 1) stream = null;
				}

				if (playing && len > 0) {
					line.write(buf, 0, len);
					// Keeps to 8000 bytes a second, within half a second, on a line with no clock of
					// its own, such as the stand-in sound card
					due = Math.max(due, System.currentTimeMillis()) + len / 8;
					Thread.sleep(Math.max(0, due - System.currentTimeMillis() - 500));
				} else {
					// Every byte of an ended stream is played; a stopped one is cut off.
					if (playing) line.drain();
					line.close();
					line = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

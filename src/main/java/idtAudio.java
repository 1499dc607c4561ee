import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import sun.audio.AudioPlayer;

/**
 * Applet that copies the remote stream into encodedStream through DoT, has DeT turn it into
 * decodedStream, and plays that with the Sun AudioPlayer, showing thread states as LEDs.
 */
public class idtAudio extends Applet {

	/**
	 * Bytes per second in each FIFO; sizes are SequenceLength times these, so 30 seconds gives
	 * 60000 encoded and 240000 decoded bytes.
	 */
	final int ENCODEDSPS = 2000;
	final int DECODEDSPS = 8000;
	DoT downloadThread;
	DeT decodeThread;

	FIS decodedStream;
	FIS encodedStream;

	public long capabilities, encoded_size, decoded_size, expiration_date, registration;

	//Cabinet graphic
	private Image cabinetPicture;

	//LED positions
	// LED 1 (below): Streaming/Idle
	// LED 2 (below): Decoding/Idle
	// LED 3 (below): Playing/Idle
	// LED 4 (below): Playing/Idle, single LED of the normal display
	private final Rectangle indicator1 = new Rectangle(49, 5, 6, 20);
	private final Rectangle indicator2 = new Rectangle(59, 5, 6, 20);
	private final Rectangle indicator3 = new Rectangle(69, 5, 6, 20);
	private final Rectangle indicator4 = new Rectangle(48, 4, 28, 22);

	//Applet parameters
	private String AudioStreamURL; //URL of audio file
	private int SequenceLength = 30; //Audio buffer length in seconds
	private boolean AutoPlay; //Whether we should start playing as soon as the applet starts
	private boolean Show = true; //Display graphic display
	private boolean Debug; //Debug display rather than normal display

	//LED states
	public final int STATEOFF = 0;
	/**
	 * FIS reports these values through setFifo, and state2Color maps 0 to 3 to black, green, blue
	 * and red.
	 */
	public final int STATEOK = 1;
	public final int STATEDONE = 2;
	public final int STATEWAIT = 3;

	//Current states of the LED indicators
	private int isPlaying;
	private int isDownloading;
	private int isDecoding;

	//Names of html parameters
	private final String PARAM_AudioStreamURL = "AudioStreamURL";
	private final String PARAM_SequenceLength = "SequenceLength";
	private final String PARAM_AutoPlay = "AutoPlay";
	private final String PARAM_Show = "Show";
	private final String PARAM_Debug = "Debug";

	/**
		 Sets the state of the download LED and repaints the display
	 */
	void setDownloading(int state) {
		isDownloading = state;

		paintNow();
	}

	/**
	 * Paints at once on the calling thread, which may be the download thread or a FIFO reader
	 * rather than the AWT thread.
	 */
	public void paintNow() {

		java.awt.Graphics g = getGraphics();
		paint(g);
		g.dispose();

	}
	/**
		Overridden starting point for Applet processing.
	 */
	public void start() {

		// Based on the parameter AutoPlay, start playing
		if (AutoPlay) {

			begin();

		}

	}
	/**
		Returns information on applet parameters.
	 */
	public String[][] getParameterInfo() {

		String info[][] = {
			{ PARAM_AudioStreamURL, "String", "URL pointer to the audio stream" },
			{ PARAM_SequenceLength, "int", "Audio buffer length in seconds" }, 
			{ PARAM_AutoPlay, "boolean", "Flags whether the applet should immediately begin playing audio" }, 
			{ PARAM_Show, "boolean", "Flags whether player should be displayed on html page or not" }, 
			{ PARAM_Debug, "boolean", "Flags whether player uses debug display" }
		};

		return info;

	}

	/**
		Overidden to stop playing when the page is unloaded.
	 */
	public void stop() {

		stopPlaying();
	}
	/**
		very similar to setDownloading
	 */
	void setDecoding(int state) {
		isDecoding = state;
		paintNow();
	}
	/**
		This routine stops all player activity and resources.
		All threads are terminated.
	 */
	public void stopPlaying() {

		// States are never negative, so a nonzero sum means some LED is lit.
		if ((isPlaying + isDecoding + isDownloading) != 0) {

			//Stop the player
			AudioPlayer.player.stop(decodedStream);

			if (downloadThread != null) {
				downloadThread.stop();
			}

			try { if (downloadThread != null && downloadThread.inputStream != null) downloadThread.inputStream.close(); }
			catch (IOException e) { };

			if (decodeThread != null) {
				decodeThread.stop();
			}

			repaint();

		}

		// Cleared even when nothing ran, so the next click calls begin.
		isDownloading = STATEOFF;
		isDecoding = STATEOFF;
		isPlaying = STATEOFF;

	}
	/**
	 * Overridden method is called every time the applet is clicked.
	 * 
	 * It simply checks if any threads are running, since the LED's
	 * are a reflection of those thread's states.  If any are, we stop,
	 * otherwise we start.
	 */
	public boolean mouseDown(Event evt, int x, int y) {

		if ((isPlaying + isDecoding + isDownloading) != 0) {

			stopPlaying();

		} else {

			begin();

		}

		return true;
	}

	void setFifo(int id, int state) {

		switch (id) {
			case 0 :
				switch (state) {
					// State 2 from the decoded FIFO means playback read its last byte, so
					// everything is shut down.
					case STATEDONE :
						//The decoded stream is exhausted.  Kill threads, fix LED's
						isPlaying = STATEOFF;
						isDecoding = STATEOFF;
						isDownloading = STATEOFF;
						downloadThread.stop();
						decodeThread.stop();

						paintNow();
						break;

					default :
						//Playing state changed
						isPlaying = state;
						paintNow();
				}
				break;

			case 1 :
				switch (state) {
					// An exhausted encoded FIFO only repaints, since the decoded FIFO may still
					// hold audio.
					case STATEDONE :

						//The encoded stream is exhausted
						paintNow();
						break;

					default :
						//Decoding state changed
						isDecoding = state;
						paintNow();
						break;
				}
				break;

			default :
				//Unspecified event
				paintNow();

		}
	}

	/**
		Returns basic information and copyright about this applet
	 */
	public String getAppletInfo() {

		return new StringBuffer().append("idtAudio Applet V1.0 Beta 1\r\n"). // Version Number
append("by J. Example\r\n"). // Credit's
append("Copyright (c) 1996, 1997").append("All Rights Reserved.").toString(); // Copyright
	}

	/**
	 * Used to set the color or the various LED's which
	 * light up when audio streaming is playing
	 */
	Color state2Color(int s) {

		switch (s) {
			case STATEOFF :
				return Color.black;

			case STATEOK :
				return Color.green;

			case STATEDONE :
				return Color.blue;
			case STATEWAIT :
				return Color.red;
			default : //Else
				return Color.orange;
		}
	}

	/**
		This tells the applet to release all of its resources, which
		basically means to stop the player.
	 */
	public void destroy() {
		stopPlaying();
	}

	/**
		This method steps through each applet parameter and sets
		a class variable if the parameter is set for the tag.  If
		not, the default is used instead.  A minimum size of 10
		seconds is set on the playing sequence length.
	 */
	public void init() {

		String param;

		// PARAM_AudioStreamURL
		param = getParameter(PARAM_AudioStreamURL);
		if (param != null) AudioStreamURL = param;

		// PARAM_SequenceLength
		param = getParameter(PARAM_SequenceLength);
		// A non-numeric value throws NumberFormatException and stops init.
		if (param != null) SequenceLength = Integer.parseInt(param);

		//PARAM_SequenceLength
		if (SequenceLength < 10) {
			// Values below 10 seconds are rejected rather than clamped.
			throw new RuntimeException("Invalid SequenceLength parameter");
		}

		// PARAM_AutoPlay
		param = getParameter(PARAM_AutoPlay);
		if (param != null) AutoPlay = Boolean.valueOf(param).booleanValue();

		// PARAM_Show
		param = getParameter(PARAM_Show);
		if (param != null) Show = Boolean.valueOf(param).booleanValue();

		// PARAM_Debug
		param = getParameter(PARAM_Debug);
		if (param != null) Debug = Boolean.valueOf(param).booleanValue();

		//Make sure we are properly sized and pull in the picture

		resize(80, 30);

		if (Show) {

			try {

				// retrieve the player cabinet image from remote server
				cabinetPicture = getImage(getDocumentBase(), "idtAudio.gif");

				// make sure the remote image has loaded before continuing
				MediaTracker tracker = new MediaTracker(this);
				tracker.addImage(cabinetPicture, 0);
				// Blocks init until the image has loaded or failed, so the first paint can draw
				// it.
				tracker.waitForAll();

				// clear tracker, to avoid future resource usage
				tracker = null;

			} catch (InterruptedException ex) {

				throw new RuntimeException("Could not load image");
			}
		}

		decodedStream = new FIS(this, 0, SequenceLength * DECODEDSPS);
		encodedStream = new FIS(this, 1, SequenceLength * ENCODEDSPS);

	}

	/**
		Called from start and mouseDown, opens the audio stream, reads
		its header and starts the download and decode threads which
		feed the Sun player.

		Note: This method is synchronized
	 */
	public synchronized void begin() {

		boolean haderror = false;
		InputStream is = null;

		//Reset the fifos
		encodedStream.reset();
		// Both FIFOs drop data and EOF left by a previous run before the player reads again.
		decodedStream.reset();

		try {

			// The player starts before the header is read; its reads wait in FIS until half the
			// decoded FIFO fills or EOF is set.
			System.gc();

			// start the audio stream playing
			AudioPlayer.player.start(decodedStream);

			// open the audio stream specified in the parameters and read its header
			URL url = new URL(getDocumentBase(), AudioStreamURL);
			is = url.openStream();
			DataInputStream dis = new DataInputStream(is);
			// The header is five big-endian 8-byte longs, 40 bytes; only capabilities, which must
			// be 0, is checked, and is is left at the first byte after it for DoT.
			capabilities = dis.readLong();
			if (capabilities != 0L) {
				System.out.print("Invalid audio file");
				haderror = true;
			}
			encoded_size = dis.readLong();
			decoded_size = dis.readLong();
			expiration_date = dis.readLong();
			registration = dis.readLong();

			if (!haderror) {

				//start the downloading and decoding threads
				isPlaying = STATEOK;
				paintNow();
				// Each thread starts in its constructor.
				downloadThread = new DoT(this, is, encodedStream);
				decodeThread = new DeT(this, encodedStream, decodedStream);
			}

		} // if needed url is wrong
catch (MalformedURLException e) {
			System.out.print("URL Expression error");
			haderror = true;
		}

		// if there was a read error
		catch (IOException e) {
			System.out.print("IO Error in URL stream");
			haderror = true;
		} finally { // Cleanup when an error occured. Stop the player.
			// On error this call started no threads, so only the player needs stopping and the
			// stream closing.
			if (haderror) {
				AudioPlayer.player.stop(decodedStream);
				try { if (is != null) is.close(); } catch (IOException e) { };
			}
		}
	}

	// Paint the LED's in their various states to the screen.
	public void paint(Graphics g) {

		// redraw the player's cabinet image
		g.drawImage(cabinetPicture, 0, 0, null);

		// Debug shows download, decode and play LEDs; otherwise only the play state is shown in
		// the larger LED.
		if (Debug) {

			// fill the left LED
			g.setColor(state2Color(isDownloading));
			g.fillRect(indicator1.x, indicator1.y, indicator1.width, indicator1.height);

			// fill the middle LED
			g.setColor(state2Color(isDecoding));
			g.fillRect(indicator2.x, indicator2.y, indicator2.width, indicator2.height);

			// fill the right LED
			g.setColor(state2Color(isPlaying));
			g.fillRect(indicator3.x, indicator3.y, indicator3.width, indicator3.height);

		} else {

			// fill the single status LED
			g.setColor(state2Color(isPlaying));
			g.fillRect(indicator4.x, indicator4.y, indicator4.width, indicator4.height);
		}
	}
}

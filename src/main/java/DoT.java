/*
 * Copies an input stream into an FIS buffer on its own thread, which the constructor starts, in
 * chunks of up to 2000 bytes, reporting download state to the parent before and after.
 */
import java.io.InputStream;

class DoT extends Thread {

	InputStream inputStream;
	FIS outputStream;
	idtAudio parent;

	public DoT(
		idtAudio Parent, 
		InputStream InputStream, 
		FIS OutputStream) {

		super();

		parent = Parent;
		inputStream = InputStream;
		outputStream = OutputStream;

		this.start();
	}

	public void run() {

		int len;
		int bufsize = 2000;
		byte[] buf = new byte[bufsize];

		Thread.currentThread().setPriority(Thread.currentThread().getPriority() + 1);

		parent.setDownloading(parent.STATEOK);

		//This try block is here to clean up after thread death
		try {
			len = inputStream.read(buf, 0, bufsize);

			// A read returning zero or -1 ends the copy.
			while (len > 0) {
				outputStream.write(buf, len);
				len = inputStream.read(buf, 0, bufsize);
				Thread.currentThread().yield();
			}
		} catch (Exception e) {} finally {
			// Marks end of data even after an exception, so FIS readers stop waiting.
			outputStream.setEOF();
		}

		parent.setDownloading(parent.STATEDONE);
		Thread.currentThread().suspend();
	}
}

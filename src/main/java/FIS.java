import java.io.InputStream;

//Class extends InputStream, so may get passed to AudioStream
class FIS extends InputStream {
	static final int WAITLOOPTIME = 50;

	byte[] buffer; // place holder for stream data
	/**
	 * Ring buffer: head is the next write index, tail the next read index, and full the bytes
	 * held, always between 0 and size.
	 */
	int size, head, tail, full;
	boolean eof;
	idtAudio parent;
	int id;

	/**
	 * @Constructor Arguments:
	 * 				Parent - The object to which we send state information for debugging
	 * 				ID - 0 for decoded FIFO, 1 for encoded FIFO
	 * 				Size - Size of FIS, adjusted by <SequenceLength*SampleRate>
	 * 				
	 */
	public FIS(idtAudio Parent, int ID, int Size) {
		super();

		id = ID;
		parent = Parent;
		size = Size;
		buffer = new byte[size];

		this.reset();

	}

	public void setEOF() {
		eof = true;
	}

	public void reset() {
		synchronized (this) { tail = 0; head = 0; full = 0; eof = false; }
	}

	/**
	 * A len above size can never fit, so this loop would wait forever.
	 */
	public void write(byte[] src, int len) {

		//Put producer to sleep if buffer can't hold the data it needs to write
		while (full + len > size) {
			try { Thread.currentThread().sleep(WAITLOOPTIME); } catch (InterruptedException e) { };
		}

		//Wrap if necesary
		synchronized (this) {
			// With size 10, head 8 and len 5, bytes go to 8-9 and 0-2, and head ends at 3.
			if ((len + head) > size) {
				int split = size - head;
				System.arraycopy(src, 0, buffer, head, split);
				System.arraycopy(src, split, buffer, 0, len - split);
				
			} else {
				System.arraycopy(src, 0, buffer, head, len);
			}
			full += len;
		}

		head += len;
		if (head >= size)
			head -= size;

	}

	//The perpherial read
	public int read(byte[] b, int off, int bytes) {

		//Put the consumer to sleep if he wants more data that is available and the producer isn't done
		if (full < bytes) {
			parent.setFifo(id, parent.STATEWAIT);

			// Waits for half a buffer rather than just the requested bytes, so the consumer
			// resumes with a reserve.
			while ((full < (size / 2)) && (!eof)) {
				try { Thread.currentThread().sleep(WAITLOOPTIME); } catch (InterruptedException e) { };
			}

			parent.setFifo(id, parent.STATEOK);
		}

		//Adjust the bytes he gets if he wants more data that exist (his way of asking for it all)
		if ((eof) && (bytes > full))
			bytes = full;

		//Wrap if necesary
		synchronized (this) {
			if ((bytes + tail) > size) {
				int split = size - tail;
				System.arraycopy(buffer, tail, b, off, split);
				System.arraycopy(buffer, 0, b, off + split, bytes - split);
			} else {
				System.arraycopy(buffer, tail, b, off, bytes);
			}
			full -= bytes;
		}
		tail += bytes;
		if (tail >= size)
			tail -= size;

		// At end of data with nothing left this returns -1 and reports the stream done.
		if (bytes <= 0) {
			parent.setFifo(id, parent.STATEDONE);
			return -1;
		}

		return bytes;
	}

	//The internal read
	public int read() {

		int temp = 0;

		//Put the consumer to sleep if he wants data and the producer isn't done
		if (full == 0) {
			parent.setFifo(id, parent.STATEWAIT);

			while ((full == 0) && (!eof)) {
				try { Thread.currentThread().sleep(WAITLOOPTIME); } catch (InterruptedException e) { };
			}

			parent.setFifo(id, parent.STATEOK);

		}

		//There is no more data in the buffer and the producer can't add anymore, indicate EOF
		if ((eof) && (full == 0)) return -1;

		synchronized (this) {
			temp = buffer[tail];
			--full;
		}
		temp = 0x000000ff & temp;
		++tail;
		if (tail >= size)
			tail -= size;

		if (temp < 0) 
			parent.setFifo(id, parent.STATEDONE);
		
		return temp;

	}

}

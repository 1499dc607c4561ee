/**
 * Decode thread: turns the G.726 16 kbit/s codes of encodedStream into the 8 kHz mu-law bytes
 * of decodedStream, as ITU-T G.726 gives the decoder.
 */
class DeT extends Thread {

	// ITU-T G.726 at 16 kbit/s, indexed by the 2-bit code: log2 of the quantizer output
	// (DQLN), scale factor multiplier (WI) and transition rate (FI).
	static final int[] DQLN = { 116, 365, 365, 116 };
	static final int[] WI = { -22, 439, 439, -22 };
	static final int[] FI = { 0, 7, 7, 0 };

	FIS inputStream;
	FIS outputStream;
	idtAudio parent;

	// Decoder state, in the Recommendation's names; A and B are the predictor's pole and zero
	// coefficients, DQ and SR its past values in floating point (32 is zero).
	int yu = 544, yl = 34816, dms, dml, ap, td, pk1, pk2, sr1 = 32, sr2 = 32;
	int a1, a2;
	int[] b = new int[6];
	int[] dq = { 32, 32, 32, 32, 32, 32 };

	public DeT(
		idtAudio Parent, 
		FIS InputStream, 
		FIS OutputStream) {

		super();

		parent = Parent;
		inputStream = InputStream;
		outputStream = OutputStream;

		// Starts itself; calling start again would throw.
		this.start();
	}

	public void run() {

		int code;
		int len = 0;
		int bufsize = 400;
		byte[] buf = new byte[bufsize];

		parent.setDecoding(parent.STATEOK);

		//This try block is here to clean up after thread death
		try {
			code = inputStream.read();

			while (code >= 0) {
				// Four 2-bit codes a byte, the first sample in the highest bits
				for (int shift = 6; shift >= 0; shift -= 2)
					buf[len++] = decode((code >> shift) & 3);

				// 400 is a multiple of four, so len reaches bufsize exactly after 100 input bytes
				// and never runs past it.
				if (len == bufsize) {
					outputStream.write(buf, len);
					len = 0;
				}
				code = inputStream.read();
			}
			outputStream.write(buf, len);
		} finally {
			// Runs even after a stop, so the player stops waiting and sees end of data.
			outputStream.setEOF();
		}

		// STATEDONE is set only when the loop ends normally; a thrown error or a stop skips it,
		// though the finally block still calls setEOF.
		parent.setDecoding(parent.STATEDONE);
	}

	// Turns one code into one mu-law byte, without the synchronous coding adjustment.
	byte decode(int i) {

		int k, al, se, sez, y, dql, dqmag, dqs, sr, dqsez, pk0, a1p, a2p, tr, tdp;

		// FMULT and ACCUM: the signal estimate from the six zeros and two poles
		sez = 0;
		for (k = 0; k < 6; k++)
			sez += fmult(b[k], dq[k]);
		se = (short) (sez + fmult(a1, sr1) + fmult(a2, sr2)) >> 1;
		sez = (short) sez >> 1;

		// LIMA and MIX: the scale factor, between fast and slow as the speed control says
		al = ap > 255 ? 64 : ap >> 2;
		k = yu - (yl >> 6);
		y = (yl >> 6) + (k < 0 ? -(-k * al >> 6) : k * al >> 6);

		// RECONST, ADDA and ANTILOG: the quantized difference signal, sign and magnitude
		dqs = i >> 1;
		// From the start, y >> 2 = 136: code 1 gives dql = 501, exponent 3 and mantissa 117, so
		// dqmag = (245 << 7) >> 11 = 15; code 0 gives dqmag 3. Bit 2048 marks a negative log and
		// gives 0.
		dql = DQLN[i] + (y >> 2);
		dqmag = (dql & 2048) != 0 ? 0 : (128 + (dql & 127)) << 7 >> (14 - ((dql >> 7) & 15));

		// ADDB and ADDC: the reconstructed signal and the sign of the partial estimate
		k = dqs != 0 ? -dqmag : dqmag;
		sr = (short) (k + se);
		dqsez = (short) (k + sez);
		pk0 = dqsez < 0 ? 1 : 0;

		// TRANS: a transition from a tone ends the adaptation
		k = (32 + ((yl >> 10) & 31)) << (yl >> 15);
		if ((yl >> 15) > 9) k = 31 << 10;
		// dqmag must exceed three quarters of k; from yl = 34816, k = 34 << 1 = 68 and the bound
		// is 51.
		tr = (td == 1 && dqmag > (k + (k >> 1)) >> 1) ? 1 : 0;

		// UPA2 and LIMC: the second pole
		k = (pk0 ^ pk2) == 0 ? 16384 : -16384;
		k += (pk0 ^ pk1) == 1 ? clamp(a1, 8191) << 2 : -(clamp(a1, 8191) << 2);
		a2p = clamp(a2 + (dqsez == 0 ? 0 : k >> 7) - (a2 >> 7), 12288);

		// UPA1 and LIMD: the first pole
		k = dqsez == 0 ? 0 : (pk0 ^ pk1) == 0 ? 192 : -192;
		// The bound uses the new a2p, so UPA2 must run before this; with a2p at most 12288 it
		// never falls below 3072.
		a1p = clamp(a1 + k - (a1 >> 8), 15360 - a2p);

		// UPB: the zeros, each moved by the agreement of the signs of its difference signal
		for (k = 0; k < 6; k++)
			b[k] = (short) (b[k] - (b[k] >> 8) + (dqmag == 0 ? 0 : (dqs ^ (dq[k] >> 10)) == 0 ? 128 : -128));

		// TONE and TRIGB: a tone holds the second pole low; a transition clears the predictor
		tdp = a2p < -11776 ? 1 : 0;
		a1 = tr == 1 ? 0 : a1p;
		a2 = tr == 1 ? 0 : a2p;
		if (tr == 1) b = new int[6];

		// FUNCTF, FILTA, FILTB, SUBTC, FILTC and TRIGA: the speed control
		dms += ((FI[i] << 9) - dms) >> 5;
		dml += ((FI[i] << 11) - dml) >> 7;
		k = (dms << 2) - dml;
		k = (y >= 1536 && Math.abs(k) < (dml >> 3) && tdp == 0) ? 0 : 1;
		ap = tr == 1 ? 256 : ap + (((k << 9) - ap) >> 4);
		td = tr == 1 ? 0 : tdp;

		// FUNCTW, FILTD, LIMB and FILTE: the fast and slow scale factors
		yu = Math.min(Math.max(y + (((WI[i] << 5) - y) >> 5), 544), 5120);
		yl += yu + ((-yl) >> 6);

		// FLOATA, FLOATB and DELAY: the past values, in floating point
		System.arraycopy(dq, 0, dq, 1, 5);
		dq[0] = toFloat(dqs, dqmag);
		sr2 = sr1;
		sr1 = toFloat(sr < 0 ? 1 : 0, Math.abs(sr) & 32767);
		pk2 = pk1;
		pk1 = pk0;

		return compress(sr);
	}

	static int clamp(int v, int limit) {
		return v > limit ? limit : v < -limit ? -limit : v;
	}

	// Sign, 4-bit exponent and 6-bit mantissa of a magnitude
	static int toFloat(int sign, int mag) {
		// mag 15 gives exp 4 and mantissa 60, so 256 + 60 = 316; mag 0 gives 32, the float zero.
		int exp = 32 - Integer.numberOfLeadingZeros(mag);
		return (sign << 10) + (exp << 6) + (mag == 0 ? 32 : (mag << 6) >> exp);
	}

	// FMULT: a coefficient times a past value in floating point
	static int fmult(int an, int srn) {
		int mag = an < 0 ? (-(an >> 2)) & 8191 : an >> 2;
		int exp = 32 - Integer.numberOfLeadingZeros(mag);
		int mant = mag == 0 ? 32 : (mag << 6) >> exp;
		exp += (srn >> 6) & 15;
		mant = ((srn & 63) * mant + 48) >> 4;
		mag = exp <= 26 ? (mant << 7) >> (26 - exp) : ((mant << 7) << (exp - 26)) & 32767;
		return ((srn >> 10) ^ (an < 0 ? 1 : 0)) == 0 ? mag : -mag;
	}

	// COMPRESS: G.711 mu-law of a 14-bit sample
	static byte compress(int sr) {
		// Bias 33 and the clip at 8158 keep mag within 13 bits: mag 33 to 63 gives segment 0, 8191
		// gives 7.
		int mag = Math.min(Math.abs(sr), 8158) + 33;
		int seg = 26 - Integer.numberOfLeadingZeros(mag);
		// Positive samples have every bit inverted, negative ones all but the sign; sr = 0 encodes
		// as 0xff.
		return (byte) (((seg << 4) | ((mag >> (seg + 1)) & 15)) ^ (sr < 0 ? 0x7f : 0xff));
	}
}

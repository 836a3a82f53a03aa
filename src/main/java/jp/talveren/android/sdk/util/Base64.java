/*
 * Wraps an output stream so that bytes written to it come out Base64-encoded; SSOAuthActivity uses
 * it to turn a PNG into a data URL. The inner stream encodes only whole 3-byte groups on each
 * write and holds up to two leftover bytes between writes.
 */
package jp.talveren.android.sdk.util;

import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Base64 のストリーム。符号化は android.util.Base64 が行う。
 */
public class Base64 {

	/**
	 * 書かれたバイトを Base64 文字にして下のストリームへ渡す。
	 * 3 バイトに満たない残りは flush か close で書き出す。
	 */
	public static class OutputStream extends FilterOutputStream {
		private final byte[] rest_ = new byte[2];
		private int restLength_ = 0;

		public OutputStream(java.io.OutputStream aOut) {
			super(aOut);
		}

		@Override
		public void write(int aByte) throws IOException {
			write(new byte[] { (byte) aByte }, 0, 1);
		}

		@Override
		public void write(byte[] aBuffer, int aOffset, int aLength) throws IOException {
			// With 1 byte held and 5 written, aData has 6 bytes, all 6 are encoded and none are
			// kept. With 1 held and 3 written, 3 are encoded and 1 is kept.
			byte[] aData = new byte[restLength_ + aLength];
			System.arraycopy(rest_, 0, aData, 0, restLength_);
			System.arraycopy(aBuffer, aOffset, aData, restLength_, aLength);
			int aWhole = aData.length - aData.length % 3;
			restLength_ = aData.length - aWhole;
			System.arraycopy(aData, aWhole, rest_, 0, restLength_);
			out.write(android.util.Base64.encode(aData, 0, aWhole, android.util.Base64.NO_WRAP));
		}

		@Override
		public void flush() throws IOException {
			if (restLength_ > 0) {
				// The remainder is encoded with "=" padding, so flush belongs where the data ends;
				// close calls it.
				out.write(android.util.Base64.encode(rest_, 0, restLength_, android.util.Base64.NO_WRAP));
				restLength_ = 0;
			}
			out.flush();
		}

		@Override
		public void close() throws IOException {
			flush();
			out.close();
		}
	}
}

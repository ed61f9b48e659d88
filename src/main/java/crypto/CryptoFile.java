/*
 * Detects and reads an encrypted-file header through RandomAccessFile and writes one back in
 * place. isIxFile reads the first 4 bytes, and when they start with "IXF" it parses the next 10552
 * bytes into a FileHeader for getHeader. writeFileHeader builds the header bytes with CryptoUtils.
 */
package crypto;

import android.util.Log;

import util.AppLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public class CryptoFile extends RandomAccessFile {

	/**
	 * Stays null until isIxFile has found the magic; getHeader never reads the file itself.
	 */
	private FileHeader header;
	private boolean ixFile;

	public CryptoFile(File file, String mode) throws FileNotFoundException {
		super(file, mode);
	}

	public CryptoFile(String fileName, String mode) throws FileNotFoundException {
		super(fileName, mode);
	}
	
	private void readHeader() {
        FileChannel channel = this.getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(4);
        try {
            channel.read(buffer);
            String magic = new String(buffer.array());

			AppLogger.logInfoIfEnabled("#_CryptoFile", "magic string = " + magic);
            // Only the first three bytes are compared, so the fourth (version) byte isn't checked.
            if (magic.startsWith("IXF")) {
                this.ixFile = true;
                buffer = ByteBuffer.allocate(10552);
                channel.read(buffer);
                header = new FileHeader(magic, buffer.array());
				AppLogger.logInfoIfEnabled("#_CryptoFile", "IX_FILE: " + header.toString());
			} else {
				Log.i("#_CryptoFile", "NONE_IX_FILE");
				this.ixFile = false;
			}

			channel.close();

		} catch (IOException e) {
			Log.w("#_CryptoFile", Log.getStackTraceString(e));
		}
	}

	public FileHeader getHeader() {
		return header;
	}

	public boolean isIxFile() {
		readHeader();
		return ixFile;
	}

	public void writeFileHeader(byte[] headHash, byte[] vector, List secretTupleList) throws IOException {
		byte[] header = CryptoUtils.formatFileHeaderWithHash(headHash, vector, secretTupleList);
		// Needs a file opened in a writable mode; the write starts at offset 0 and overwrites the
		// leading bytes.
		this.seek(0);
		this.write(header);
		Log.i("#_CryptoFile", "writeFileHeader done");
	}
}

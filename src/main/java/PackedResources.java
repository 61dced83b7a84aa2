/*
 * Reads a packed archive resource, a 12-byte header of three ints, an index of sizes and names,
 * then all entry bytes back to back, into memory. indexOf finds an entry by name, and loadImage,
 * loadString and loadBytes slice data by that entry's offset and size. loadBytes also
 * LZSS-decompresses entries that start with the headerPrefix marker. Lookups need a successful
 * readArchive first, and clear drops the arrays so no lookup may follow it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PackedResources {
	// Entry header of compressed data; the alternative marks stored data
	public static final byte headerPrefix[] = { 10, 11, 12, 33 };
	public static final byte headerPrefixAlt[] = { 10, 11, 12, 46 };

	public byte[] data;
	private byte[][] entryNames;
	private int[] entrySizes;
	/**
	 * Offsets count from the start of data, not from the start of the archive.
	 */
	public int[] entryOffsets;

	private int entryCount;
	/**
	 * Counts the whole archive, including the 12 header bytes and the index.
	 */
	private int totalSize;
	private int indexSize;
	public boolean loaded;

	/**
	 * A missing resource or read failure is swallowed here and leaves loaded false.
	 */
	public PackedResources(String path) {
		try {
			InputStream is = PackedResources.class.getResourceAsStream(path);
			readArchive(is);
			is.close();
			is = null;
		} catch (Exception e) {
		}
	}

	public void readArchive(InputStream input) {
		if (input == null)
			return;
		try {
			byte[] buff = new byte[4];
			// A read may return fewer bytes than asked for; readFully waits for them all.
			DataInputStream in = new DataInputStream(input);

			in.readFully(buff);
			totalSize = GameCanvas.readInt(buff);

			in.readFully(buff);
			indexSize = GameCanvas.readInt(buff);

			in.readFully(buff);
			entryCount = GameCanvas.readInt(buff);

			byte[] index = new byte[indexSize];
			in.readFully(index);
			parseIndex(index);

			// 减去头部信息的长度即为实际数据的长度
			data = new byte[totalSize - indexSize - 12];
			// 读取文件内容
			in.readFully(data);
			loaded = true;
		} catch (IOException e) {
			loaded = false;
			System.out.println("readData Error!");
		}
	}

	public void clear() {
		entryNames = null;
		entrySizes = null;
		entryOffsets = null;
		data = null;
		System.gc();
	}

	/**
	 * Returns null for an unknown name or bytes the platform cannot decode as an image.
	 */
	public Image loadImage(String name) {
		Image image = null;
		int index = indexOf(name);
		if (index == -1)
			return null;

		try {
			image = Image.createImage(data, entryOffsets[index],
					entrySizes[index]);
		} catch (Exception e) {
			e.printStackTrace();
			image = null;
		}
		return image;
	}

	public String loadString(String name) {
		int index = indexOf(name);
		if (index == -1)
			return null;

		// The decoded text drops its first character, as decodeUtf8 does.
		return decodeUtf8(data, entryOffsets[index], entrySizes[index]);
	}

	public byte[] loadBytes(String name) {
		byte[] result;
		int fileType = 0;
		int index = indexOf(name);

		result = new byte[entrySizes[index]];
		System.arraycopy(data, entryOffsets[index], result, 0, result.length);
		ByteArrayInputStream bis = new ByteArrayInputStream(result);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] preData = new byte[4];

			// Bytes 0 to 2 must equal headerPrefix for compression; then byte 3 picks compressed
			// (33), stored (46) or anything else, which counts as plain.
			bis.read(preData);
			for (int i = 2; i >= 0; i--) {
				if (preData[i] != headerPrefix[i]) {
					fileType = 1;
					break;
				}
			}
			if (fileType == 0 && preData[3] != headerPrefix[3]) {
				if (preData[3] == headerPrefixAlt[3])
					fileType = 2;
				else
					fileType = 1;
			}
			// Only compressed entries are expanded, reading on from byte 4; stored and plain
			// entries return the raw copy, header bytes included.
			if (fileType == 0) {
				decompress(bis, bos, 0, 1);
				result = bos.toByteArray();
			}

		} catch (Exception e) {

		}
		return result;
	}

	// 解压缩 返回解压缩成功数
	public final int decompress(ByteArrayInputStream in,
			ByteArrayOutputStream out, int destLen, int decompType) {
		// Window of 4096 bytes, matches of up to 18 bytes, and references only for runs longer
		// than 2.
		final int N = 4096;
		final int F = 18;
		final int THRESHOLD = 2;
		int globalState = 0;
		int ch;
		ch = 0;
		int flags = 0;
		int r = 0;
		int matchIndex = 0;
		int matchLength = 0;
		int matchPos = 0;
		int effectiveFlags = 0;

		byte[] window = new byte[N + F - 1];

		// LZSS
		if (globalState == 0) {
			// Writing starts at 4078 in a zero-filled window, so early references can copy zeros.
			r = N - F;
			flags = 0;
		}
		while (true) {
			if (globalState == 2 && matchIndex <= matchLength) {
				ch = window[matchPos + matchIndex & N - 1];
				window[r++] = (byte) ch;
				out.write(ch);
				destLen++;
				r &= N - 1;
				matchIndex++;
				effectiveFlags++;
			} else {
				flags >>>= 1;
				if ((flags & 256) == 0) {
					int x;
					if ((x = in.read()) == -1)
						break;
					// OR-ing 0xFF00 makes bit 8 a sentinel: after eight shifts it is gone, and a
					// new flag byte is read.
					flags = x | 65280;
				}

				if ((flags & 1) == 1) {
					int x;
					if ((x = in.read()) == -1)
						break;
					window[r++] = (byte) x;
					r &= N - 1;
					out.write(x);
					destLen++;
					effectiveFlags++;
					globalState = 1;
				} else {
					int x;
					int y;
					if ((x = in.read()) == -1 || (y = in.read()) == -1)
						break;
					// The 12-bit position takes the high nibble of y as its top bits; e.g. x 0x10
					// and y 0x23 give 528 and length 5, and six bytes are copied because
					// matchIndex runs 0 to matchLength inclusive.
					matchPos = x | (y & 240) << 4;
					matchLength = (y & 15) + THRESHOLD;
					matchIndex = 0;
					globalState = 2;
				}
			}
		}

		// Returns the number of bytes written, or -1 when nothing was produced.
		if (effectiveFlags == 0)
			return -1;

		return effectiveFlags;
	}

	public int indexOf(String resName) {
		byte[] name = resName.trim().getBytes();
		for (int i = 0; i < entryOffsets.length; i++) {
			if (matchesName(i, name))
				return i;
		}
		return -1;
	}

	private boolean matchesName(int index, byte[] name) {
		// The query's first byte is skipped, so a query must be one byte longer than the stored
		// name; e.g. "/a.png" matches a stored "a.png".
		if (name.length - 1 != entryNames[index].length)
			return false;
		for (int i = 1; i < name.length; i++) {
			if (name[i] != entryNames[index][i - 1])
				return false;
		}
		return true;
	}

	private void parseIndex(byte[] indexArr) {
		entryNames = new byte[entryCount][];
		entryOffsets = new int[entryCount];
		entrySizes = new int[entryCount];

		int beginIndex = 0;
		int currentEntry = 0;

		int beginChar = 0;

		// Records end at '\r' or the index's last byte; each has a 4-byte size followed by its
		// name. Offsets are running totals of the sizes in index order.
		for (int i = 0; i < indexArr.length; i++) {
			if (indexArr[i] == '\r' || i == indexArr.length - 1) {
				if ((i - beginIndex - 4) > 0) {
					int size = indexArr[beginIndex] << 24
							| (indexArr[beginIndex + 1] & 0xff) << 16
							| (indexArr[beginIndex + 2] & 0xff) << 8 | indexArr[beginIndex + 3]
							& 0xff;

					entrySizes[currentEntry] = size;
					entryOffsets[currentEntry] = beginChar;
					beginChar += entrySizes[currentEntry];

					int length = i - beginIndex - 4;
					entryNames[currentEntry] = new byte[length];
					for (int j = 0; j < length; j++)
						entryNames[currentEntry][j] = indexArr[beginIndex + 4
								+ j];
					beginIndex = i + 1;
					currentEntry++;
				}
			}
		}
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 forms; e.g. C3 A9 becomes U+00E9. The first decoded
	 * character (the byte order mark) is not part of the returned string.
	 */
	public static String decodeUtf8(byte[] data, int offset, int len) {
		char[] chars = new char[len * 2];
		int p = 0;
		int i = 0;
		while (p < len) {
			try {
				char c;
				// A lead byte with 0x20 set is read as a three-byte form, otherwise as a two-byte
				// form.
				if ((data[p + offset] & 0x80) != 0) {
					if ((data[p + offset] & 0x20) != 0) {
						c = (char) (((data[p + offset] & 0x0F) << 12) + ((data[p
								+ 1 + offset] & 0x3F) << 6) + (data[p + 2 + offset] & 0x3F));
						p += 3;
					} else {
						c = (char) (((data[p + offset] & 0x1F) << 6) + (data[p
								+ 1 + offset] & 0x3F));
						p += 2;
					}
				} else {
					c = (char) data[p + offset];
					p++;
				}
				chars[i++] = c;
			} catch (Exception e) {

			}
		}
		return i > 0 ? new String(chars, 1, i - 1) : "";
	}
}

/*
 * Reads the whole file, checks its first int against XML_MAGIC, then walks its chunks in order.
 * The string pool fills a lookup table, namespace chunks queue xmlns attributes for the next start
 * tag, and element and text chunks are written out as indented XML. All reads are absolute
 * little-endian gets, so a bad offset surfaces as an exception that is rethrown as IOException.
 */
package com.valdaza.file.manager.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes Android's binary XML file format (a compiled AndroidManifest.xml) to XML text.
 */
public class AndroidXMLDecompress {

	private static final int XML_MAGIC = 0x00080003;
	private static final int STRING_POOL = 0x0001, START_NAMESPACE = 0x0100,
			START_ELEMENT = 0x0102, END_ELEMENT = 0x0103, CDATA = 0x0104;

	/**
	 * Returns the file's XML text. Throws IOException when the file is unreadable or not in the
	 * binary format (a plain-text manifest, for one).
	 */
	public static String parseAndroidManifest(String path) throws IOException {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		// The file is loaded into memory whole, with its length cast to int.
		byte[] bytes = new byte[(int) file.length()];
		try {
			file.readFully(bytes);
		} finally {
			file.close();
		}
		ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		try {
			if (buf.getInt(0) != XML_MAGIC) {
				throw new IOException(path + " is not a binary XML file");
			}
			return decode(buf);
		} catch (BufferUnderflowException e) {
			throw new IOException(path + " is truncated", e);
		} catch (IndexOutOfBoundsException e) {
			// Absolute gets past the buffer's limit throw IndexOutOfBoundsException, which is what
			// a bad offset inside the file leads to.
			throw new IOException(path + " is damaged", e);
		}
	}

	private static String decode(ByteBuffer buf) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		// Empty until a string-pool chunk is met, so names looked up before then come out as null.
		String[] strings = new String[0];
		Map<String, String> prefixes = new HashMap<String, String>();
		StringBuilder newNamespaces = new StringBuilder();
		int depth = 0;
		// The short at offset 2 is the file header's size, so the walk starts at the first chunk
		// after it.
		int pos = buf.getShort(2);
		while (pos < buf.limit()) {
			int type = buf.getShort(pos) & 0xffff;
			int size = buf.getInt(pos + 4);
			// pos += size must move forward, or a zero size would make the loop spin forever.
			if (size <= 0) throw new IOException("Bad chunk size at " + pos);
			if (type == STRING_POOL) {
				strings = readStrings(buf, pos);
			} else if (type == START_NAMESPACE) {
				String prefix = get(strings, buf.getInt(pos + 16));
				String uri = get(strings, buf.getInt(pos + 20));
				// Keyed by URI, so an attribute's namespace string can be turned back into its
				// prefix.
				prefixes.put(uri, prefix);
				// Held until the next start tag, which receives these declarations and then clears
				// them.
				newNamespaces.append(" xmlns:").append(prefix).append("=\"").append(escape(uri)).append('"');
			} else if (type == START_ELEMENT) {
				// Every chunk stores its header size at pos + 2, so ext is where the chunk's own
				// fields begin.
				int ext = pos + (buf.getShort(pos + 2) & 0xffff);
				indent(xml, depth++).append('<').append(get(strings, buf.getInt(ext + 4))).append(newNamespaces);
				newNamespaces.setLength(0);
				// Attributes begin at ext plus the offset stored at ext + 8 and lie attrSize bytes
				// apart; count says how many there are.
				int attrStart = ext + (buf.getShort(ext + 8) & 0xffff);
				int attrSize = buf.getShort(ext + 10) & 0xffff;
				int count = buf.getShort(ext + 12) & 0xffff;
				for (int i = 0; i < count; i++) {
					int attr = attrStart + i * attrSize;
					String ns = get(strings, buf.getInt(attr));
					xml.append(' ');
					// An attribute without a known namespace is written without a prefix.
					if (ns != null && prefixes.containsKey(ns)) xml.append(prefixes.get(ns)).append(':');
					xml.append(get(strings, buf.getInt(attr + 4))).append("=\"")
							.append(escape(value(buf, attr, strings))).append('"');
				}
				xml.append(">\n");
			} else if (type == END_ELEMENT) {
				int ext = pos + (buf.getShort(pos + 2) & 0xffff);
				// depth is decremented before indenting, so the closing tag lines up with its
				// opening tag.
				indent(xml, --depth).append("</").append(get(strings, buf.getInt(ext + 4))).append(">\n");
			} else if (type == CDATA) {
				int ext = pos + (buf.getShort(pos + 2) & 0xffff);
				indent(xml, depth).append(escape(get(strings, buf.getInt(ext)))).append('\n');
			}
			pos += size;
		}
		return xml.toString();
	}

	/** The attribute's value as text, from its typed value (Res_value) at attr + 12. */
	private static String value(ByteBuffer buf, int attr, String[] strings) {
		int raw = buf.getInt(attr + 8);
		int dataType = buf.get(attr + 15) & 0xff;
		int data = buf.getInt(attr + 16);
		switch (dataType) {
		case 0x01:
			return String.format("@0x%08X", data);
		case 0x02:
			return String.format("?0x%08X", data);
		case 0x03:
			// Uses the raw string index unless it is -1, and otherwise uses the typed data as the
			// index.
			return get(strings, raw != -1 ? raw : data);
		case 0x04:
			return Float.toString(Float.intBitsToFloat(data));
		case 0x10:
			return Integer.toString(data);
		case 0x12:
			return data != 0 ? "true" : "false";
		default:
			// Any other type is shown as its data in eight hex digits.
			return String.format("0x%08X", data);
		}
	}

	private static String[] readStrings(ByteBuffer buf, int pos) throws IOException {
		// The count is at pos + 8, the flags at pos + 16 (bit 0x100 selects UTF-8), and the string
		// data at pos plus the offset stored at pos + 20; the per-string offset table follows the
		// chunk header.
		int count = buf.getInt(pos + 8);
		boolean utf8 = (buf.getInt(pos + 16) & 0x100) != 0;
		int start = pos + buf.getInt(pos + 20);
		String[] strings = new String[count];
		for (int i = 0; i < count; i++) {
			int at = start + buf.getInt(pos + buf.getShort(pos + 2) + i * 4);
			if (utf8) {
				at += (buf.get(at) & 0x80) != 0 ? 2 : 1; // length in characters
				// Next comes the byte length, in one byte or, when its top bit is set, two: 0x81
				// 0x20 gives (0x01 << 8) | 0x20 = 288.
				int len = buf.get(at) & 0xff;
				if ((len & 0x80) != 0) {
					len = ((len & 0x7f) << 8) | (buf.get(at + 1) & 0xff);
					at++;
				}
				byte[] bytes = new byte[len];
				for (int j = 0; j < len; j++) bytes[j] = buf.get(at + 1 + j);
				strings[i] = new String(bytes, "UTF-8");
			} else {
				// UTF-16 strings carry a length in chars, in one short or, when its top bit is
				// set, two: 0x8001 0x0000 gives 1 << 16 = 65536.
				int len = buf.getShort(at) & 0xffff;
				if ((len & 0x8000) != 0) {
					len = ((len & 0x7fff) << 16) | (buf.getShort(at + 2) & 0xffff);
					at += 2;
				}
				char[] chars = new char[len];
				for (int j = 0; j < len; j++) chars[j] = buf.getChar(at + 2 + j * 2);
				strings[i] = new String(chars);
			}
		}
		return strings;
	}

	private static String get(String[] strings, int index) {
		// An out-of-range index, -1 included, yields null rather than throwing.
		return index >= 0 && index < strings.length ? strings[index] : null;
	}

	private static StringBuilder indent(StringBuilder xml, int depth) {
		for (int i = 0; i < depth; i++) xml.append("    ");
		return xml;
	}

	private static String escape(String s) {
		// Null becomes the empty string, so a missing name or value prints as empty.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}

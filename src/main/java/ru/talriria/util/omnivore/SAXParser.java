package ru.talriria.util.omnivore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class SAXParser {

	// generative parser

	public static void parse(InputStream is, DefaultHandler handler)
			throws IOException {
		parse(new InputStreamReader(is, "UTF-8"), handler);
	}

	/**
	 * Text is parsed in chunks; an unclosed tag stays in txt until more input arrives, and all tag
	 * and attribute names are lower-cased.
	 */
	public static void parse(Reader reader, DefaultHandler handler)
			throws IOException {
		int ofs = 0;
		handler.startDocument();
		String txt = "";
		char[] cbuf = new char[1024];
		while (true) {
			int toRead = reader.read(cbuf);
			if (toRead == -1)
				break;
			if (toRead > 0)
				txt += new String(cbuf, 0, toRead);
			while (true) {
				// find start of tag
				int tagStart = txt.indexOf('<', ofs);
				if (-1 == tagStart) {
					break;
				}
				// find end of tag
				int tagEnd = txt.indexOf('>', tagStart);
				if (-1 == tagEnd) {
					// incomplete tag - readnew buffer
					break;
				}
				String stag = txt.substring(tagStart + 1, tagEnd).trim();
				// Text between tags is passed raw, with no entity decoding and possibly split
				// across chunk boundaries.
				String chars = txt.substring(ofs, tagStart);
				if (!chars.isEmpty()) {
					handler.characters(chars);
				}
				if (stag.startsWith("!--")) {
					int commentEnd = txt.indexOf("-->", tagStart+1);
					if (-1 == commentEnd) {
						// incomplete comment - keep it from its '<' and read new buffer
						ofs = tagStart;
						break;
					}
					ofs = commentEnd + 3;
					continue;
				}
				else ofs = tagEnd + 1;
				if (stag.startsWith("/")) {
					handler.endElement(stag.substring(1).toLowerCase());
					continue;
				}
				Map<String, String> atts = new HashMap<String, String>();
				String tagName;
				boolean trailingSlash = false;
				// A self-closing tag "<x/>" yields both startElement and endElement.
				if (stag.endsWith("/")) {
					stag = stag.substring(0, stag.length() - 1);
					trailingSlash = true;
				}
				int attsPos = indexOfSpace(stag, 0);
				if (attsPos != -1) {
					tagName = stag.substring(0, attsPos).toLowerCase();
					int eqPos = -1;
					while ((eqPos = stag.indexOf('=', attsPos)) != -1) {

						String attName = stag.substring(attsPos, eqPos).trim()
								.toLowerCase();

						// attValue
						int attVPos = eqPos + 1;
						int followPos = -1;
						if (stag.charAt(attVPos) == '"') {
							attVPos++;
							followPos = stag.indexOf('"', attVPos);
						} else if (stag.charAt(attVPos) == '\'') {
							attVPos++;
							followPos = stag.indexOf('\'', attVPos);
						} else {
							// Unquoted values end at the next white space or at the end of the tag.
							followPos = indexOfSpace(stag, attVPos);
						}
						String attValue = followPos == -1 ? stag
								.substring(attVPos) : stag.substring(attVPos,
								followPos);
						atts.put(attName, attValue.trim());
						// continue
						if (followPos == -1)
							break;
						attsPos = followPos + 1;
					}
				} else {
					tagName = stag.toLowerCase();
				}
				handler.startElement(tagName, atts);
				if (trailingSlash)
					handler.endElement(tagName);
			}
			// cut data and reparse
			txt = txt.substring(ofs);
			ofs = 0;
		}
		handler.endDocument();
	}

	/** Index of the first white space character (space, tab, newline) from the given index, or -1. */
	private static int indexOfSpace(String text, int from) {
		while (from < text.length() && !Character.isWhitespace(text.charAt(from)))
			from++;
		return from < text.length() ? from : -1;
	}

}

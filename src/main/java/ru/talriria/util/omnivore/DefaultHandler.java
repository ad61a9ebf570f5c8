package ru.talriria.util.omnivore;

import java.util.Map;

/**
 * No-op callbacks; subclasses override only the events they need.
 */
public class DefaultHandler {

	public void characters(String aText) {
	}

	public void endDocument() {
	}

	public void endElement(String aName) {
	}

	public void startDocument() {
	}

	public void startElement(String aName, Map<String, String> aAttr) {
	}

}

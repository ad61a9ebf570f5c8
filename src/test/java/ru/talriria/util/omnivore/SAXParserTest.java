package ru.talriria.util.omnivore;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class SAXParserTest {

	private static class Recorder extends DefaultHandler {
		final List<String> events = new ArrayList<String>();
		@Override public void startDocument() { events.add("start"); }
		@Override public void endDocument() { events.add("end"); }
		@Override public void characters(String text) { events.add("'" + text + "'"); }
		@Override public void endElement(String name) { events.add("/" + name); }
		@Override public void startElement(String name, Map<String, String> attributes) {
			// Sorting the attributes makes the recorded string independent of map order.
			events.add(name + (attributes.isEmpty() ? "" : new TreeMap<String, String>(attributes).toString()));
		}
	}

	@Test
	public void tolerantTagsAttributesAndComments() throws Exception {
		Recorder recorder = new Recorder();
		// Tag and attribute names come out lower-cased. The ">" inside the comment must not end
		// it. Quotes may be double, single or absent, and a tab or newline separates attributes. A
		// self-closing tag gives both a start and an end.
		String html = "<HTML><!-- a > b --><P Class=\"x y\" id=7 title='it is'>Hi<BR/>there<IMG\tSRC=a.png\nALT='x y'/></p></html>";
		SAXParser.parse(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), recorder);
		assertEquals(Arrays.asList("start", "html", "p{class=x y, id=7, title=it is}", "'Hi'", "br", "/br",
			"'there'", "img{alt=x y, src=a.png}", "/img", "/p", "/html", "end"), recorder.events);
	}

	@Test
	public void tagSplitAcrossReadsIsJoined() throws Exception {
		StringBuilder text = new StringBuilder();
		// The length puts the item tag across the parser's read boundary.
		for (int i = 0; i < 1020; i++)
			text.append('a');
		Recorder recorder = new Recorder();
		SAXParser.parse(new StringReader("<doc>" + text + "<item key=\"value\"/></doc>"), recorder);
		assertEquals(Arrays.asList("start", "doc", "'" + text + "'", "item{key=value}", "/item", "/doc", "end"),
			recorder.events);
	}

	/**
	 * The timeout catches a parse that never ends on a comment split across reads.
	 */
	@Test(timeout = 5000)
	public void commentCutByReadIsJoined() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 1000; i++)
			text.append('a');
		Recorder recorder = new Recorder();
		SAXParser.parse(new StringReader("<html>" + text
			+ "<!--[if IE]><p>old browser</p><![endif]--><p>after</p></html>"), recorder);
		assertEquals(Arrays.asList("start", "html", "'" + text + "'", "p", "'after'", "/p", "/html", "end"),
			recorder.events);
	}
}

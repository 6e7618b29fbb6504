package com.pelnebex.deviant.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelnebex.deviant.AppTestCase;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

public class ParseUtilTest extends AppTestCase {

	private static DataItem parse(String item) throws Exception {
		String rss = "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><item>" + item + "</item></channel></rss>";
		Element e = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(rss))).getElementsByTagName("item").item(0);
		return ParseUtil.getDataItemFromElement(e);
	}

	@Test
	public void readsEveryField() throws Exception {
		DataItem d = parse("<title>T</title><link>http://l</link><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
				+ "<media:rating>adult</media:rating><media:category label=\"Fantasy\">a/b</media:category>"
				+ "<media:credit>joe</media:credit><media:credit>http://a.png</media:credit>"
				+ "<media:description>&lt;b&gt;D&lt;/b&gt;</media:description><media:text>X</media:text>"
				+ "<media:thumbnail url=\"http://t1\" width=\"10\" height=\"20\"/><media:thumbnail url=\"http://t2\"/>"
				+ "<media:content url=\"http://c1\" width=\"30\" height=\"40\"/><media:content url=\"http://c2\"/>"
				+ "<media:copyright url=\"http://cr\">C</media:copyright>");
		assertEquals("T|http://l|Mon, 01 Jan 2024 10:00:00 GMT|adult|a/b|Fantasy|joe|http://a.png|<b>D</b>|X",
				d.ititle + "|" + d.ilink + "|" + d.ipubdate + "|" + d.irating + "|" + d.icategory + "|" + d.icategorylabel
						+ "|" + d.icredit + "|" + d.icredit2 + "|" + d.idescription + "|" + d.itext);
		assertEquals("http://t1 10x20 http://t2 http://c1 30x40 http://c2 C http://cr",
				d.ithumb + " " + d.ithumbwidth + "x" + d.ithumbheight + " " + d.ithumb2 + " " + d.icontent + " "
						+ d.icontentwidth + "x" + d.icontentheight + " " + d.icontent2 + " " + d.icopy + " " + d.icopy2);
	}

	@Test
	public void missingOrBadSizesAreZeroAndSecondsNull() throws Exception {
		DataItem d = parse("<title>T</title><media:credit>joe</media:credit>"
				+ "<media:thumbnail url=\"http://t1\" height=\"big\"/><media:content url=\"http://c1\"/>");
		assertEquals(0, d.ithumbwidth);
		assertEquals(0, d.ithumbheight);
		assertEquals(0, d.icontentwidth);
		assertNull(d.icredit2);
		assertNull(d.ithumb2);
		assertNull(d.icontent2);
		assertNull(d.itext);
	}
}

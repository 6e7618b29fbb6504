/*
 * Maps one feed item element into a DataItem. getDataItemFromElement calls four private lookups,
 * and each of them runs getElementsByTagName on the item. So every field comes from the first or
 * second matching descendant in document order, matched by the tag name as written, prefix
 * included. Missing tags or attributes give null strings, and the four numeric size fields fall
 * back to 0 when their attribute is absent or not an integer.
 */
package com.pelnebex.deviant.util;

import android.util.Log;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ParseUtil {
    private static final String TAG = "ParseUtil";
    

	/**
	 * Returns the node value of the first child of the first matching descendant, so
	 * <title>Sky</title> gives "Sky". It gives null when nothing matches, when the element is
	 * empty, or when its first child is an element rather than text.
	 */
	private static String getFirst(Element itemElement, String what) {
		String result = null;

	    NodeList nameList = itemElement.getElementsByTagName(what);
	    if (nameList != null && nameList.getLength() > 0) {
	        Element nameElement = (Element) nameList.item(0);
	        nameList = nameElement.getChildNodes();
	        if (nameList != null && nameList.getLength() > 0) {
		        result = nameList.item(0).getNodeValue();
		    }
	    }
		return result;
	}

	/**
	 * Reads attribute attr from the first matching descendant, so url from <media:thumbnail
	 * url="t.jpg"/> gives "t.jpg". It returns null if the tag or the attribute is absent.
	 */
	private static String getFirstAttr(Element itemElement, String what, String attr) {
		String result = null;

	    NodeList nameList = itemElement.getElementsByTagName(what);
        if (nameList.getLength() > 0) {
		    NamedNodeMap attrs = nameList.item(0).getAttributes();
	        for (int i = 0; i < attrs.getLength(); i++) {
	            Attr a = (Attr) attrs.item(i);
	            if (a.getName().equals(attr)) {
	            	result = a.getValue();
				}
			}
			return result;
        }
		return result;


	}

	/**
	 * Same as getFirstAttr but on the second match (index 1), so it needs at least two matching
	 * elements; with only one match it returns null.
	 */
	private static String getSecondAttr(Element itemElement, String what, String attr) {
		String result = null;

	    NodeList nameList = itemElement.getElementsByTagName(what);
        if (nameList.getLength() > 1) {
		    NamedNodeMap attrs = nameList.item(1).getAttributes();
	        for (int i = 0; i < attrs.getLength(); i++) {
	            Attr a = (Attr) attrs.item(i);
	            if (a.getName().equals(attr)) {
	            	result = a.getValue();
				}
			}
			return result;
        }
		return result;


	}



	/**
	 * Like getFirst but on the second match; with a single <media:credit> it returns null.
	 */
	private static String getSecond(Element itemElement, String what) {
		String result = null;

	    NodeList nameList = itemElement.getElementsByTagName(what);
	    if (nameList.getLength() > 1) {
	        Element nameElement = (Element) nameList.item(1);
	        nameList = nameElement.getChildNodes();
	        if (nameList != null && nameList.getLength() > 0) {
		        result = nameList.item(0).getNodeValue();
		    }
	    }
		return result;
	}

    /**
     * Each lookup is independent, so a missing tag leaves only its own field null or 0.
     */
    public static DataItem getDataItemFromElement(Element itemElement) {
		DataItem ni = new DataItem();

		ni.ititle = getFirst(itemElement, "title");
    	ni.ilink = getFirst(itemElement, "link");
    	ni.ipubdate = getFirst(itemElement, "pubDate");
        ni.irating = getFirst(itemElement, "media:rating");
        ni.icategory = getFirst(itemElement, "media:category");
        // Label attribute of the same first media:category element whose text goes into icategory.
        ni.icategorylabel = getFirstAttr(itemElement, "media:category", "label");
        ni.icredit = getFirst(itemElement, "media:credit");
        ni.icredit2 = getSecond(itemElement, "media:credit");
        
        ni.idescription = getFirst(itemElement, "media:description");
        ni.itext = getFirst(itemElement, "media:text");
        
        ni.ithumb = getFirstAttr(itemElement, "media:thumbnail", "url");
        // The field is set to 0 before parsing. A missing width makes getFirstAttr return null,
        // and Integer.parseInt(null) throws, which is caught below, so 0 stays. width="150" gives
        // 150, while width="auto" also leaves 0.
        ni.ithumbwidth = 0;
        try {
        	ni.ithumbwidth = Integer.parseInt(getFirstAttr(itemElement, "media:thumbnail", "width"));
        } catch (Exception e) {
        	Log.v(TAG, "IconThumbWidth missing");
        }
        ni.ithumbheight = 0;
        try {
        	ni.ithumbheight = Integer.parseInt(getFirstAttr(itemElement, "media:thumbnail", "height"));
        } catch (Exception e) {
        	Log.v(TAG, "IconThumbHeight missing");
        }
        // url of the second media:thumbnail; with a single thumbnail this is null.
        ni.ithumb2 = getSecondAttr(itemElement, "media:thumbnail", "url");
        
        // Mirrors the thumbnail block: url from the first media:content, then width and height
        // parsed with the same fallback to 0.
        ni.icontent = getFirstAttr(itemElement, "media:content", "url");
        ni.icontentwidth = 0;
        try {
        	ni.icontentwidth = Integer.parseInt(getFirstAttr(itemElement, "media:content", "width"));
        } catch (Exception e) {
        	Log.v(TAG, "IconThumbWidth missing");
        }
        ni.icontentheight = 0;
        try {
        	ni.icontentheight = Integer.parseInt(getFirstAttr(itemElement, "media:content", "height"));
        } catch (Exception e) {
        	Log.v(TAG, "IconThumbHeight missing");
        }
        ni.icopy = getFirst(itemElement, "media:copyright");
        ni.icopy2 = getFirstAttr(itemElement, "media:copyright", "url");
        ni.icontent2 = getSecondAttr(itemElement, "media:content", "url");

        return ni;
    }

}

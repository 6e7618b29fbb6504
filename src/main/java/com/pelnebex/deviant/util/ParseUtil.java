package com.pelnebex.deviant.util;

import android.util.Log;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ParseUtil {
    private static final String TAG = "ParseUtil";
    

	/**
	 * Returns the text of the first child node of the first matching descendant; returns null if
	 * there is no match or the element is empty. Only that first child is read, so text split
	 * across several nodes is cut short.
	 */
	private static String getFirst(Element fstElmnt, String what) {
		String result = null;

	    NodeList nameList = fstElmnt.getElementsByTagName(what);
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
	 * Returns the named attribute of the first matching descendant, or null. If the attribute name
	 * appears more than once, the last match wins.
	 */
	private static String getFirstAttr(Element fstElmnt, String what, String attr) {
		String result = null;

	    NodeList nameList = fstElmnt.getElementsByTagName(what);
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
	 * Same as getFirstAttr but for the second match; needs at least two matches, otherwise returns
	 * null.
	 */
	private static String getSecondAttr(Element fstElmnt, String what, String attr) {
		String result = null;

	    NodeList nameList = fstElmnt.getElementsByTagName(what);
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
	 * Same as getFirst for the second match; returns null when fewer than two exist.
	 */
	private static String getSecond(Element fstElmnt, String what) {
		String result = null;

	    NodeList nameList = fstElmnt.getElementsByTagName(what);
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
     * Tag names include the "media:" prefix literally, so they match only when the document is
     * parsed without namespace awareness and uses that exact prefix.
     */
    public static DataItem getDataItemFromElement(Element fstElmnt) {
		DataItem ni = new DataItem();

		ni.ititle = getFirst(fstElmnt, "title");
    	ni.ilink = getFirst(fstElmnt, "link");
    	ni.ipubdate = getFirst(fstElmnt, "pubDate");
        ni.irating = getFirst(fstElmnt, "media:rating");
        ni.icategory = getFirst(fstElmnt, "media:category");
        ni.icategorylabel = getFirstAttr(fstElmnt, "media:category", "label");
        ni.icredit = getFirst(fstElmnt, "media:credit");
        ni.icredit2 = getSecond(fstElmnt, "media:credit");
        
        ni.idescription = getFirst(fstElmnt, "media:description");
        ni.itext = getFirst(fstElmnt, "media:text");
        
        ni.ithumb = getFirstAttr(fstElmnt, "media:thumbnail", "url");
        // Stays 0 when the attribute is missing or not an integer, because parseInt of null
        // throws.
        ni.ithumbwidth = 0;
        try {
        	ni.ithumbwidth = Integer.parseInt(getFirstAttr(fstElmnt, "media:thumbnail", "width"));
        } catch (Exception e) {
        	Log.v(TAG, "IconThumbWidth missing");
        }
        ni.ithumbheight = 0;
        try {
        	ni.ithumbheight = Integer.parseInt(getFirstAttr(fstElmnt, "media:thumbnail", "height"));
        } catch (Exception e) {
        	Log.v(TAG, "IconThumbHeight missing");
        }
        ni.ithumb2 = getSecondAttr(fstElmnt, "media:thumbnail", "url");
        
        ni.icontent = getFirstAttr(fstElmnt, "media:content", "url");
        ni.icontentwidth = 0;
        try {
        	ni.icontentwidth = Integer.parseInt(getFirstAttr(fstElmnt, "media:content", "width"));
        } catch (Exception e) {
        	Log.v(TAG, "IconThumbWidth missing");
        }
        ni.icontentheight = 0;
        try {
        	ni.icontentheight = Integer.parseInt(getFirstAttr(fstElmnt, "media:content", "height"));
        } catch (Exception e) {
        	Log.v(TAG, "IconThumbHeight missing");
        }
        ni.icopy = getFirst(fstElmnt, "media:copyright");
        ni.icopy2 = getFirstAttr(fstElmnt, "media:copyright", "url");
        ni.icontent2 = getSecondAttr(fstElmnt, "media:content", "url");

        return ni;
    }

}

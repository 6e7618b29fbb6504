/*
 * Mutable record of one entry's string fields plus thumbnail and content widths and heights, which
 * stay 0 until set.
 */
package com.pelnebex.deviant.util;

public class DataItem {
	
	public String icategory;
	public String icategorylabel;
	
	public String ititle;
	public String idescription;
	public String icopy;
	public String ithumb;
	public int ithumbwidth = 0;
	public int ithumbheight = 0;
	public String ilink;
	
	public String icontent;
	public int icontentwidth = 0;
	public int icontentheight = 0;
	
	public String icontent2;
	public String ithumb2;
	
	public String icredit;
	public String icredit2;
	
	public String icopy2;
	
	public String irating;
	public String ipubdate;
	
	public String itext;
	
}

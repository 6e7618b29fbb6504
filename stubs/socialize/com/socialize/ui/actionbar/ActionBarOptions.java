// Stand-in for the social share SDK's ActionBarOptions (com.socialize), which no registry serves:
// only the background colour is drawn by the stand-in bar; the other colours are taken and unused.
package com.socialize.ui.actionbar;

public class ActionBarOptions {

	int backgroundColor;

	public void setStrokeColor(int color) {
	}

	public void setAccentColor(int color) {
	}

	public void setFillColor(int color) {
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setHighlightColor(int color) {
	}
}

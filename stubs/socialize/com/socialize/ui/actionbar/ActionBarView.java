// Stand-in for the social share SDK's ActionBarView (com.socialize), which no registry serves: a
// plain bar that shows the name of the entity being viewed.
package com.socialize.ui.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.socialize.entity.Entity;

public class ActionBarView extends TextView {

	private Entity entity;

	public ActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActionBarOptions(ActionBarOptions options) {
		setBackgroundColor(options.backgroundColor);
	}

	public void setEntity(Entity entity) {
		this.entity = entity;
	}

	public void refresh() {
		setText(entity == null ? "" : entity.getName());
	}
}

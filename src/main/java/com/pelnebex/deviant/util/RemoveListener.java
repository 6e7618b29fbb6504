/*
 * Callback receiving one int, which, for a removal.
 */
package com.pelnebex.deviant.util;

public interface RemoveListener {
	void onRemove(int which);
}

/*
 * Callback that receives the from and to positions of a drop.
 */
package com.pelnebex.deviant.util;

public interface DropListener {
	void onDrop(int from, int to);
}

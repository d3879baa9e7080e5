package com.galsaren.DragNDrop;

/**
 * Told where a dragged row was dropped. to is the row's index after it has been taken out of
 * its old place.
 */
public interface DropListener {

	void onDrop(int from, int to);
}

package com.galsaren.DragNDrop;

/**
 * Told when a dragged row is dropped outside the list.
 */
public interface RemoveListener {

	void onRemove(int which);
}

package com.mivorio.dev137436.app270580;

/**
 * The listener roles of the station list that Radio71045 takes on. Their methods are those of
 * ListListeners' listeners.
 */
public interface RadioListAdapter {

	interface RadioClickListener extends ListListeners.ItemClickListener {
	}

	interface RadioMenuListener extends ListListeners.ContextMenuListener {
	}
}

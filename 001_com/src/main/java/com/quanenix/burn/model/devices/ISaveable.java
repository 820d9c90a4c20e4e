package com.quanenix.burn.model.devices;

/**
 * Something with unsaved changes the user is asked about; the answer is an ISaveablePart2 code.
 */
public interface ISaveable {

	int promptToSave(boolean canCancel);
}

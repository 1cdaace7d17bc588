package com.telvizo.labs.enviz.ui;

/**
 * Whether an existing output file is overwritten silently or only after the user agrees.
 */
enum OverwriteMode {
	CHECK_TO_OVERWRITE, OVERWRITE_OK
}

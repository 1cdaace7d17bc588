/*
 * Chooses which chooser dialog showFileDialog opens: open, save or custom.
 */
package com.telvizo.labs.enviz.utils;

public enum FileDialogMode
{
	LOAD, SAVE, CUSTOM;
}

/*
 * The four log views that LogWindow switches between.
 */
package it.oberon.eem.gui;

public enum LogLevel {
	INFO,
	WARN,
	ERROR,
	SERVICE
}

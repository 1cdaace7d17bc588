package it.oberon.eem.a;

import java.util.ArrayList;

/**
 * The printers of the current operation run, set by the timer task and read by the scan thread.
 */
public final class PrinterRegistry {

	private volatile ArrayList printers = new ArrayList();

	public ArrayList getPrinters() {
		return printers;
	}

	public void setPrinters(ArrayList printers) {
		this.printers = printers;
	}
}

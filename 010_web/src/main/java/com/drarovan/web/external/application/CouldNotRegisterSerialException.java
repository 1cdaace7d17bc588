/*
 * Checked exception from serial registration. The client's registerSerial lets it propagate
 * unchanged.
 */
package com.drarovan.web.external.application;

public class CouldNotRegisterSerialException  extends Exception 
{
	private static final long serialVersionUID = 734782022918761291L;
	
	public CouldNotRegisterSerialException(){ }
	public CouldNotRegisterSerialException(final String message) { super(message); }
}

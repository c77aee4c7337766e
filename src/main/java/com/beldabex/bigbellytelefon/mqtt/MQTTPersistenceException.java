/*
 * Checked exception that carries only a message string and adds no fields or other behaviour.
 */
package com.beldabex.bigbellytelefon.mqtt;

public class MQTTPersistenceException extends Exception {
	private static final long	serialVersionUID	= 4743279955418652547L;

	public MQTTPersistenceException(String message) {
		super(message);
	
	}
}

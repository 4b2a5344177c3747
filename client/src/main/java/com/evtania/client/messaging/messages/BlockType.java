/*
 * Enumerates four block kinds: Null, KeyString, Properties and Dependencies.
 */
package com.evtania.client.messaging.messages;

public enum BlockType {
	Null,
	KeyString,
	Properties,
	Dependencies;
}

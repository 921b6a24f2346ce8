/*
 * Transport choices for reaching the TURN server.
 */
package org.fenvavia.ngn.model;

public enum MsTurnTPType {
	MsTurnTPType_UDP,
	MsTurnTPType_TCP,
	MsTurnTPType_TLS
}

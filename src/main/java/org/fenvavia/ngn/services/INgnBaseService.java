package org.fenvavia.ngn.services;

public interface INgnBaseService {
	boolean start();

	boolean stop();
}

package org.fenvavia.ngn.media;

public enum NgnMediaType {
	Audio
}

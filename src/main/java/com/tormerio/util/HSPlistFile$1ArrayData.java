/*
 * Mutable holder for one raw ArrayList in a public field, null until assigned.
 */
package com.tormerio.util;

import java.util.ArrayList;

class ArrayData {
	public ArrayList dataarray;
}

/*
 * Three quality grades. CallQualityMonitor sums their ordinals into its score.
 */
package com.belrino.gvphone.callstaff;

public enum QualityLevel {
	Poor, // 0
	Weak, // 1
	Good // 2
}

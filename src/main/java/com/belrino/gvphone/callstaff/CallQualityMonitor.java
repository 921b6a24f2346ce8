/*
 * Polls the XMPP session's media statistics and grades call quality. Each fetch increments
 * sampleCount and parses key=value lines into a map that is never cleared. A key missing from a
 * later report therefore keeps its old value. The constructor's reading seeds the smoothed values.
 * Each sample() call then smooths, grades, and adds the grade's ordinal to qualityScore, which
 * feeds getScore.
 */
package com.belrino.gvphone.callstaff;

import com.tellenix.XMPPSessionManager;

import java.util.HashMap;

public class CallQualityMonitor {

	private String rawStats;

	private HashMap stats = new HashMap();

	private QualityLevel quality;
	/**
	 * Counts every fetch, including the constructor's, so it is always one more than the number of
	 * sample() calls.
	 */
	private int sampleCount = 0;
	private float smoothedFps = 0;
	private float smoothedLossPct = 0;
	private float currentFps = 0;
	private float currentLossPct = 0;

	private float totalFps = 0;

	private float totalLossPct = 0;

	private int qualityScore = 0;

	public CallQualityMonitor() {
		init();
	}

	private void init() {
		fetchStats();
		parseStats();
		smoothedFps = readFps();
		smoothedLossPct = readLossPct();
	}

	private float readFps() {
		Object fcur = stats.get("fcur");
		// An absent key reads as 0 but is still added to the total.
		float fps = fcur == null ? 0 : ((Integer) fcur).intValue();
		totalFps += fps;
		return fps;
	}

	private float readLossPct() {
		Object losspct = stats.get("losspct");
		float pct = losspct == null ? 0 : ((Integer) losspct).intValue();
		totalLossPct += pct;
		return pct;
	}

	private void fetchStats() {
		rawStats = XMPPSessionManager.instance.fetchMediaStat();
		sampleCount++;
	}

	// parses "key=value" lines into the stats map
	private void parseStats() {
		if (null != rawStats) {
			String[] splits = rawStats.split("\n");
			for (String s : splits) {
				// A line without "=" throws ArrayIndexOutOfBoundsException, and a non-integer
				// value throws NumberFormatException.
				String[] kv = s.split("\\=", 2);
				stats.put(kv[0].trim(), Integer.parseInt(kv[1].trim()));
			}
		}
	}

	private void updateQuality() {
		// New and previous values are weighted equally. For example, 100 and 300 give 200, which
		// scales by 0.02 to 4. That exceeds 2, so the grade is Weak unless loss divided by 10
		// exceeds 8.
		float fps = currentFps * 0.5f + smoothedFps * 0.5f;
		float lossPct = currentLossPct * 0.5f + smoothedLossPct * 0.5f;
		smoothedFps = fps;
		smoothedLossPct = lossPct;
		float normalFps = fps * 0.02f;
		float normalLossPct = lossPct / 10;
		if (normalFps > 5 || normalLossPct > 8) {
			quality = QualityLevel.Poor;
		} else if (normalFps > 2 || normalLossPct > 3) {
			quality = QualityLevel.Weak;
		} else {
			quality = QualityLevel.Good;
		}
		qualityScore += quality.ordinal();
	}

	public String getRawStats() {
		return rawStats;
	}

	public void sample() {
		fetchStats();
		parseStats();
		currentFps = readFps();
		currentLossPct = readLossPct();
		updateQuality();
	}

	/**
	 * Null until the first sample() call.
	 */
	public QualityLevel getQuality() {
		return quality;
	}

	public float getAverageFps() {
		return totalFps * 0.02f / sampleCount;
	}

	public float getAverageLossPct() {
		return totalLossPct / 10 / sampleCount;
	}

	public float getScore() {
		if (sampleCount == 1) {
			float normalFps = smoothedFps * 0.02f;
			float normalLossPct = smoothedLossPct / 10;
			QualityLevel quality;
			if (normalFps > 5 || normalLossPct > 8) {
				quality = QualityLevel.Poor;
			} else if (normalFps > 2 || normalLossPct > 3) {
				quality = QualityLevel.Weak;
			} else {
				quality = QualityLevel.Good;
			}
			return quality.ordinal() / 2f * 5;
		} else {
			// Averages the grade ordinals over the sample() calls and maps 0–2 onto 0–5. For
			// example, Weak then Good gives 3 / 2 / 2 * 5 = 3.75.
			return (float) qualityScore / (sampleCount - 1) / 2f * 5;
		}
	}
}

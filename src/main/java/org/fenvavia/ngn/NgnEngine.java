package org.fenvavia.ngn;

import android.content.Context;
import android.media.AudioManager;

import com.tormerio.chatlib.Data;

import org.fenvavia.ngn.services.INgnMediaService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.impl.NgnMediaService;
import org.fenvavia.ngn.services.impl.NgnNetworkService;

public class NgnEngine {
	private static NgnEngine instance;
	private INgnMediaService mediaService;
	private INgnNetworkService networkService;

	public static synchronized NgnEngine getInstance() {
		if (instance == null)
			instance = new NgnEngine();
		return instance;
	}

	public static AudioManager getAudioManager() {
		return (AudioManager) Data.Global.context.getSystemService(Context.AUDIO_SERVICE);
	}

	public synchronized INgnMediaService getMediaService() {
		if (mediaService == null)
			mediaService = new NgnMediaService();
		return mediaService;
	}

	public synchronized INgnNetworkService getNetworkService() {
		if (networkService == null)
			networkService = new NgnNetworkService();
		return networkService;
	}
}

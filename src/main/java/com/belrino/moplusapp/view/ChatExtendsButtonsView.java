/*
 * Compound view that inflates a row of chat extension buttons (albums, camera, location, more and
 * audio) and exposes each through a getter. It attaches no listeners itself, so the hosting screen
 * looks up the buttons it needs and sets their click handling.
 */
package com.belrino.moplusapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrino.gvphone.R;

public class ChatExtendsButtonsView extends LinearLayout {

	private LayoutInflater inflater = null;
	private Button btAlbums;
	private Button btCamera;
	private Button btLocation;
	private Button btMore;
	private Button btAudio;
	public ChatExtendsButtonsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(getContext());
		// Inflated into this view, so findViews can look up the buttons among its children.
		inflater.inflate(R.layout.multi_button_item_more, this);
		findViews();
		initListeners();
	}

	private void findViews() {
		btAlbums = (Button) findViewById(R.id.bt_albums);
		btCamera = (Button) findViewById(R.id.bt_camera);
		btLocation = (Button) findViewById(R.id.bt_location);
		btMore = (Button) findViewById(R.id.bt_more);
		btAudio = (Button) findViewById(R.id.bt_audio);
	}

	private void initListeners() {
	}
	
	

	public Button getBtAlbums() {
		return btAlbums;
	}

	public Button getBtAudio() {
		return btAudio;
	}

	public Button getBtCamera() {
		return btCamera;
	}

	public Button getBtLocation() {
		return btLocation;
	}

	public Button getBtMore() {
		return btMore;
	}
	
}

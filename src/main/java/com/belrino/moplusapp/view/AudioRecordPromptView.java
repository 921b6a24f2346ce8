/*
 * Compound view for the voice-recording prompt. It inflates its own layout and keeps references to
 * the recording-time text, the cancel text, the cancel tips and the prompt icon. Callers switch
 * the icon between the recording animation and the delete image, toggle the cancel tips, and
 * update the two text views through the getters.
 */
package com.belrino.moplusapp.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrino.gvphone.R;

public class AudioRecordPromptView extends RelativeLayout {

	private TextView tvRecordingTime;
	private TextView tvAudioCancel;
	private ImageView promptIcon;
	private TextView tvCancelTips;
	public AudioRecordPromptView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is inflated into this view, so the lookups in initViews find its children.
		LayoutInflater.from(getContext()).inflate(R.layout.chat_audio_record_prompt, this);
		initViews();
		initListeners();
	}

	private void initViews() {
		
		tvRecordingTime = (TextView) findViewById(R.id.tv_audio_recording_time);
		tvAudioCancel = (TextView) findViewById(R.id.tv_audio_cancel);
		promptIcon = (ImageView) findViewById(R.id.iv_audio_recoding_prompt);
		tvCancelTips = (TextView) findViewById(R.id.tv_audio_recording_canceltips);
	}

	private void initListeners() {
	}
	
	public void showRecordingAnim(){
		// Sets the animation drawable but does not start it; startRecordingAnim also starts it.
		promptIcon.setImageResource(R.drawable.chat_recoder_process_anim);
	}
	
	public void setCancelTipsVisible(boolean showCanceltips){
		// INVISIBLE rather than GONE keeps the tips' space, so the layout does not shift when they
		// toggle.
		tvCancelTips.setVisibility(showCanceltips?View.VISIBLE:View.INVISIBLE);
	}

	public void startRecordingAnim() {
		promptIcon.setImageResource(R.drawable.chat_recoder_process_anim);
		// The animation only starts when the resource resolves to an AnimationDrawable; otherwise
		// the image is shown static.
		if(promptIcon.getDrawable() instanceof AnimationDrawable){
			AnimationDrawable anim = (AnimationDrawable)promptIcon.getDrawable();
			// A running animation is left alone rather than restarted.
			if(!anim.isRunning()){
				anim.start();
			}
		}
	}
	
	public void showDeleteIcon(){
		// Replaces the animation drawable, which stops the recording animation from showing.
		promptIcon.setImageResource(R.drawable.chat_multimedia_audio_recoder_delete);
	}

	public TextView getTvAudioCancel() {
		return tvAudioCancel;
	}

	public TextView getTvRecordingTime() {
		return tvRecordingTime;
	}

}

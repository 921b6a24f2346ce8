/*
 * Builds the chat input bar from R.layout.message_botton_menu and switches it between text entry
 * and voice mode, a panel of extra buttons and an ad area. The host activity must call
 * setListeners, which routes clicks on the more icon, the voice icon and the panel buttons to one
 * MenuClickListener and also hooks typing and taps in the input. Album and camera picks start
 * activities for result with request codes 1 and 2, and the host passes the outcome to
 * handleActivityResult, which previews the image through a PreViewPhotoView. The camera path
 * depends on photoPath being set before launch and read when the result comes back.
 */
package com.belrino.moplusapp.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.app.framework.ApplicationHolder;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.message.MultiMediaChatActivity;
import com.belrino.moplusapp.message.SendMessageActivity;
import com.belrino.tiger.api.storage.PathType;
import com.belrino.tiger.util.CountryCodeProvider;
import com.belrino.tiger.phone.PhoneManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MessageButtonMenuView extends LinearLayout {

    /**
     * Kept for the Toast and the media-scan broadcast in handleActivityResult.
     */
    private Context context;
    private LayoutInflater inflater = null;
    // bottom menu keys
    private ImageView moreIcon;
    private ImageView voiceSelectIcon;
    private ImageView sendVoiceIcon;
    // top menu
    private EditText smsContent; // uses to display the message's content which
                                 // the user edit
    private Button sendButton; // shown while the text input holds text
    /**
     * Panel of extra buttons; its visibility is the open/closed state that isExtendButtonsShown
     * reads, and a 45-degree rotation of moreIcon marks it open.
     */
    private ChatExtendsButtonsView extendButtons;
    /**
     * Hidden whenever the keyboard or the panel opens; closing them shows it again unless the host
     * is a SendMessageActivity.
     */
    private RelativeLayout adArea;
    /**
     * Stays null until setListeners runs, so no menu click does anything before then.
     */
    private MenuClickListener clickListener;
    /**
     * Used only below Honeycomb, where View.setRotation is not available.
     */
    private Animation expandAnim;
    private Animation collapseAnim;
    private InputMethodManager inputMethodManager;

    /**
     * Absolute path of the file the camera was told to write; set in onCameraClicked and read for
     * request code 2, and it keeps its last value between launches.
     */
    private String photoPath;

    public MessageButtonMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.message_botton_menu, this);
        // Rotates from 45 to 0 degrees about the icon's centre in 50 ms; fillAfter keeps the final
        // angle once the animation ends.
        collapseAnim = new RotateAnimation(45, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        collapseAnim.setDuration(50);
        collapseAnim.setFillAfter(true);

        expandAnim = new RotateAnimation(45, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        expandAnim.setDuration(50);
        expandAnim.setFillAfter(true);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Must follow inflate, because initViews looks up the children the layout just added.
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void toggleExtendButtons(Activity activity) {
        // The keyboard is hidden whichever way the panel toggles.
        inputMethodManager.hideSoftInputFromWindow(smsContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, null);
        if (isExtendButtonsShown()) {
            if (activity instanceof SendMessageActivity) {
                hideAdArea();
            } else {
                showAdArea();
            }
            extendButtons.setVisibility(View.GONE);
            // Before API 11 the angle is set with a one-shot animation; from API 11 it is set
            // directly, 0 degrees when the panel closes and 45 when it opens.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                moreIcon.setAnimation(collapseAnim);
                collapseAnim.start();
            } else {
                moreIcon.setRotation(0);
            }
        } else {
            hideAdArea();
            extendButtons.setVisibility(View.VISIBLE);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                moreIcon.setAnimation(expandAnim);
                expandAnim.start();
            } else {
                moreIcon.setRotation(45);
            }
        }
    }

    /**
     * Swaps the voice icon for the send button as soon as the input holds text and allows three
     * lines instead of one; e.g. typing "a" shows sendButton, hides voiceSelectIcon and allows 3
     * lines, and deleting it brings back the voice icon with its audio background and 1 line. Does
     * nothing while the input is hidden in voice mode.
     */
    private void updateSendState(String text) {
        if (smsContent.getVisibility() == View.VISIBLE) {
            if (text.length() == 0) {
                // 判断字符为空, 设置sendButton 隐藏, voiceSelectButton 显示, voiceSelectButton
                // 恢复原来状态
                sendButton.setVisibility(View.GONE);
                voiceSelectIcon.setVisibility(View.VISIBLE);
                voiceSelectIcon.setBackgroundResource(R.drawable.chat_select_send_audio_bt);
                smsContent.setMaxLines(1);
            } else {
                sendButton.setVisibility(View.VISIBLE);
                voiceSelectIcon.setVisibility(View.GONE);
                smsContent.setMaxLines(3);
            }
        }
    }

    /**
     * Dispatches clicks by view id; it holds the host activity to tag analytics events and to
     * start pickers for result on it.
     */
    public class MenuClickListener implements OnClickListener {
        private Activity hostActivity;

        public MenuClickListener(Activity activity) {
            this.hostActivity = activity;
        }

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
            case R.id.iv_sms_type_select:
                // "From" is "Chat" for a MultiMediaChatActivity host and "New Message" for any
                // other host.
                Map<String, String> moreClickValue = new HashMap<String, String>();
                moreClickValue.put("From", hostActivity instanceof MultiMediaChatActivity ? "Chat" : "New Message");
                Analytics.logEvent("Chat_MoreButton_Clicked", moreClickValue);
                Logger.log("Chat_MoreButton_Clicked = " + moreClickValue.toString());

                // In SendMessageActivity the panel cannot open until a recipient number exists;
                // the click is still logged first.
                if (hostActivity instanceof SendMessageActivity && TextUtils.isEmpty(((SendMessageActivity) hostActivity).getRouteInfo().remoteNumber))
                    return;
                toggleExtendButtons(hostActivity);
                smsContent.findFocus();
                smsContent.requestFocus();
                break;

            case R.id.iv_select_voice:
                Map<String, String> audioClickValue = new HashMap<String, String>();
                audioClickValue.put("From", hostActivity instanceof MultiMediaChatActivity ? "Chat" : "New Message");
                Analytics.logEvent("Chat_AudioButton_Clicked", audioClickValue);
                Logger.log("Chat_AudioButton_Clicked = " + audioClickValue.toString());

                // Same recipient guard as the more icon: no switch to or from voice mode without a
                // remote number.
                if (hostActivity instanceof SendMessageActivity && TextUtils.isEmpty(((SendMessageActivity) hostActivity).getRouteInfo().remoteNumber))
                    return;

                toggleTextInput(hostActivity);
                smsContent.findFocus();
                smsContent.requestFocus();
                break;
            // The three panel buttons share closing the panel and the ad handling; only the action
            // between those steps differs.
            case R.id.bt_albums:
            case R.id.bt_camera:
            case R.id.bt_location:
                hideExtendButtons();
                // In voice mode the voice icon gets the text-mode background.
                if (!isTextInputShown()) {
                    voiceSelectIcon.setBackgroundResource(R.drawable.chat_select_send_text_bt);
                }
                if (view.getId() == R.id.bt_albums) {
                    this.onAlbumsClicked();

                } else if (view.getId() == R.id.bt_camera) {
                    this.onCameraClicked();

                } else if (view.getId() == R.id.bt_location) {
                    this.onLocationClicked();

                }
                if (hostActivity instanceof SendMessageActivity) {
                    hideAdArea();
                } else {
                    showAdArea();
                }
                break;
            // Switches to voice mode if text mode is on, forcing the send button away and the
            // voice icon back whatever text is typed, then closes the panel.
            case R.id.bt_audio:
                Map<String, String> audioinMoreClickValue = new HashMap<String, String>();
                audioinMoreClickValue.put("From", hostActivity instanceof MultiMediaChatActivity ? "Chat" : "New Message");
                Analytics.logEvent("Chat_AudioinMore_Clicked", audioinMoreClickValue);
                Logger.log("Chat_AudioinMore_Clicked = " + audioinMoreClickValue.toString());
                if (isTextInputShown()) {
                    toggleTextInput(hostActivity);
                    sendButton.setVisibility(View.GONE);
                    voiceSelectIcon.setVisibility(View.VISIBLE);
                    voiceSelectIcon.setBackgroundResource(R.drawable.chat_select_send_text_bt);
                }
                hideExtendButtons();
                // Only hosts other than SendMessageActivity get the ad area back here.
                if (!(hostActivity instanceof SendMessageActivity)) {
                    showAdArea();
                }
                break;

            default:
            }
        }

        private void onAlbumsClicked() {
            Map<String, String> albumsClickValue = new HashMap<String, String>();
            albumsClickValue.put("From", hostActivity instanceof MultiMediaChatActivity ? "Chat" : "New Message");
            Analytics.logEvent("Chat_AlbuminMore_Clicked", albumsClickValue);
            Logger.log("Chat_AlbuminMore_Clicked = " + albumsClickValue.toString());

            // Without mounted external storage only a toast appears and no picker opens.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(getContext(), R.string.no_sdcard_error, Toast.LENGTH_SHORT).show();
            } else {
                // Any openable image picker; request code 1 must match the album branch of
                // handleActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                hostActivity.startActivityForResult(intent, 1);
            }
        }

        private void onCameraClicked() {
            Map<String, String> cameraClickValue = new HashMap<String, String>();
            cameraClickValue.put("From", hostActivity instanceof MultiMediaChatActivity ? "Chat" : "New Message");
            Analytics.logEvent("Chat_CamerainMore_Clicked", cameraClickValue);
            Logger.log("Chat_CamerainMore_Clicked = " + cameraClickValue.toString());

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(getContext(), R.string.no_sdcard_error, Toast.LENGTH_SHORT).show();
            } else {

                // If the path is empty or the directory cannot be ensured, nothing happens and the
                // user gets no message.
                String root = PhoneManager.getInstance().getPathProvider().getPath(PathType.CAMERA_DIR);
                if (!TextUtils.isEmpty(root)) {
                    if (CountryCodeProvider.ensureDirectory(root)) {
                        File imagesFolder = new File(root);
                        // Named after the current time in milliseconds, so shots get distinct
                        // names unless two fall in the same millisecond.
                        File file = new File(imagesFolder, System.currentTimeMillis() + ".jpg");
                        // The camera writes to the EXTRA_OUTPUT file, so the path is remembered
                        // here to find the image when the result arrives.
                        photoPath = file.getAbsolutePath();
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        // Request code 2 must match the camera branch of handleActivityResult.
                        hostActivity.startActivityForResult(intent, 2);
                    }
                }
            }
        }

        private void onLocationClicked() {
            return;
        }
    }

    public InputMethodManager getInputMethodManager() {
        return inputMethodManager;
    }

    /**
     * Flips between voice mode (sendVoiceIcon shown, input hidden, keyboard hidden) and text mode
     * (input shown and focused, keyboard toggled); the panel is closed first in both directions.
     */
    private void toggleTextInput(Activity activity) {
        hideExtendButtons();

        if (isTextInputShown()) {
            if (activity instanceof SendMessageActivity) {
                hideAdArea();
            } else {
                showAdArea();
            }
            inputMethodManager.hideSoftInputFromWindow(smsContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, null);
            sendVoiceIcon.setVisibility(View.VISIBLE);
            smsContent.setVisibility(View.GONE);
            voiceSelectIcon.setBackgroundResource(R.drawable.chat_select_send_text_bt);
        } else {
            inputMethodManager.toggleSoftInputFromWindow(smsContent.getWindowToken(), 0, InputMethodManager.HIDE_NOT_ALWAYS);
            sendVoiceIcon.setVisibility(View.GONE);
            smsContent.setVisibility(View.VISIBLE);
            smsContent.requestFocus();
            smsContent.findFocus();
            // Text kept while the input was hidden decides again which of the send button and
            // voice icon shows.
            this.updateSendState(smsContent.getText().toString());
            hideAdArea();
        }
    }

    /**
     * Sets the start state: panel and ad area hidden, and the input one line when empty or three
     * lines otherwise.
     */
    private void initViews() {
        moreIcon = (ImageView) findViewById(R.id.iv_sms_type_select);
        voiceSelectIcon = (ImageView) findViewById(R.id.iv_select_voice);
        sendButton = (Button) findViewById(R.id.bt_sms_send);
        sendVoiceIcon = (ImageView) findViewById(R.id.iv_send_voice);
        smsContent = (EditText) findViewById(R.id.et_sms_content);

        if (TextUtils.isEmpty(smsContent.getText().toString()))
            smsContent.setMaxLines(1);
        else
            smsContent.setMaxLines(3);
        this.extendButtons = (ChatExtendsButtonsView) findViewById(R.id.rl_multimedia_buttons);
        extendButtons.setVisibility(View.GONE);
        adArea = (RelativeLayout) findViewById(R.id.re_ad_area);
        adArea.setVisibility(View.GONE);
    }

    /**
     * The host calls this from its onActivityResult; cancelled results and request codes other
     * than 1 and 2 are ignored. For code 1 the content Uri is resolved to a file path through the
     * MediaStore DATA column, and if the query throws IllegalArgumentException, returns no row or
     * gives no path, the picked Uri itself is previewed. For code 2 the remembered photoPath is
     * scanned into the media store and previewed.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent, PreViewPhotoView preViewPhotoView,
            PreViewPhotoView.OnSaveListener onSaveListener) {
        Logger.debug("onActivityResult(), requestCode =" + requestCode + ",resultCode=" + resultCode + ",Intent =" + imageReturnedIntent);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
                Uri selectedImage = imageReturnedIntent.getData();
                if (selectedImage != null) {
                    String filePath = null;

                    Cursor cursor = null;
                    try {
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        // Queries through the application context rather than this view's context.
                        cursor = ApplicationHolder.getContext().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            filePath = cursor.getString(columnIndex);
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } finally {
                        // Closed in finally so the cursor is released even when the query throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    if (!TextUtils.isEmpty(filePath)) {
                        preViewPhotoView.displayFilePhoto2(Uri.fromFile(new File(filePath)), onSaveListener);
                    } else {
                        preViewPhotoView.displayFilePhoto2(selectedImage, onSaveListener);
                    }
                    // Runs on both preview paths and logs the picked Uri, not the resolved file
                    // path.
                    Logger.debug("onActivityResult(), imageUri =" + selectedImage + ",imageUri.toString()=" + selectedImage.toString());

                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                if (!TextUtils.isEmpty(photoPath)) {
                    // Asks the media scanner to index the new photo so it appears in galleries.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File photoFile = new File(photoPath);
                    Uri contentUri = Uri.fromFile(photoFile);
                    mediaScanIntent.setData(contentUri);
                    context.sendBroadcast(mediaScanIntent);
                    preViewPhotoView.displayFilePhoto2(Uri.fromFile(new File(photoPath)), onSaveListener);
                } else {
                    // An empty path is reported to the user only when debug logging is enabled.
                    if (Logger.isDebugEnabled())
                        Toast.makeText(context, "get the photo file path fail !", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * check whether the extend buttons is shown
     * 
     * @return true if the buttons is shown ,false otherwise
     */
    public boolean isExtendButtonsShown() {
        return extendButtons.getVisibility() == View.VISIBLE;
    }

    /**
     * check if the text input is shown

     * @return true if the text input is shown,false otherwise
     */
    public boolean isTextInputShown() {
        return smsContent.getVisibility() == View.VISIBLE;
    }

    /**
     * check if the ad area is shown
     * 
     * @return true if the ad area is shown,false otherwise
     */
    public boolean isAdAreaShown() {
        return adArea.getVisibility() == View.VISIBLE;
    }

    /**
     * hide ad area
     */
    public void hideAdArea() {
        // The visibility checks in this and showAdArea make repeated calls harmless.
        if (isAdAreaShown()) {
            adArea.setVisibility(View.GONE);
        }
    }

    /**
     * show ad area
     */
    public void showAdArea() {
        if (!isAdAreaShown()) {
            adArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * hide extend buttons
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideExtendButtons() {
        // No-op when the panel is closed, so the icon angle is reset only when the panel actually
        // closes.
        if (isExtendButtonsShown()) {
            extendButtons.setVisibility(View.GONE);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                moreIcon.setAnimation(collapseAnim);
                collapseAnim.start();
            } else {
                moreIcon.setRotation(0);
            }
        }
    }

    public void releaseListener() {
        if (clickListener != null) {
            clickListener = null;
        }
    }

    public Button getBt_sms_send() {
        return sendButton;
    }

    public EditText getEt_sms_content() {
        return smsContent;
    }

    public ImageView getIv_send_voice() {
        return sendVoiceIcon;
    }

    public RelativeLayout getRl_ad_area() {
        return adArea;
    }

    /**
     * 
     * @param id
     *            the background resource id of the send voice icon
     */
    public void setIvSendVoiceBackground(int id) {
        this.sendVoiceIcon.setBackgroundResource(id);
    }

    public final int firstMode = 1;
    public final int secondMode = 2;

    /**
     * Call once after construction; each call makes a new MenuClickListener and adds another
     * TextWatcher and replaces the touch listener.
     */
    public void setListeners(Activity activity) {
        clickListener = new MenuClickListener(activity);
        moreIcon.setOnClickListener(clickListener);
        voiceSelectIcon.setOnClickListener(clickListener);
        extendButtons.getBtAlbums().setOnClickListener(clickListener);
        extendButtons.getBtAudio().setOnClickListener(clickListener);
        extendButtons.getBtCamera().setOnClickListener(clickListener);
        extendButtons.getBtMore().setOnClickListener(clickListener);
        extendButtons.getBtLocation().setOnClickListener(clickListener);
        smsContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.log("addTextChangedListener(), afterTextChanged ");
                // Keeps the send button and line limit in step with every edit, including text set
                // in code.
                updateSendState(s.toString());
            }
        });

        // The host is matched later by simple class name rather than instanceof.
        final String activityName = activity.getClass().getSimpleName();
        smsContent.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                // Only ACTION_UP is logged, so a tap records one event; the steps below run for
                // every touch event.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    Map<String, String> clickValue = new HashMap<String, String>();
                    clickValue.put("From", activityName.equals(MultiMediaChatActivity.class.getSimpleName()) ? "Chat" : "New Message");
                    Analytics.logEvent("Chat_InputField_Clicked", clickValue);
                    Logger.log("Chat_InputField_Clicked = " + clickValue.toString());

                }
                smsContent.findFocus();
                smsContent.requestFocus();
                hideExtendButtons();
                // Sets GONE directly, which has the same effect as hideAdArea.
                adArea.setVisibility(View.GONE);
                // Returning false lets the EditText still handle the touch, so the cursor and
                // keyboard behave as normal.
                return false;
            }
        });
    }
}

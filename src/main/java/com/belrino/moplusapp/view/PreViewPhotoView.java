/*
 * Full-screen overlay that previews an image from either a chat message or a local file Uri, and
 * then either saves it to the gallery or hands it back for sending. displayMessagePhoto2 and
 * displayFilePhoto2 each set one source and clear the other. update2 then picks a loading path
 * from which source is set, the message direction and its download status. Decoding runs on a new
 * thread, and results are posted through handler back to the thread that built the view. There the
 * single currentBitmap is swapped in and the previous one is recycled. hide unbinds and recycles
 * that bitmap.
 */
package com.belrino.moplusapp.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.tiger.api.ImageMessage;
import com.belrino.tiger.api.Message2;
import com.belrino.tiger.util.CountryCodeProvider;

import java.io.File;
import java.io.IOException;

public class PreViewPhotoView extends RelativeLayout {
    /**
     * Callback for the send path; it receives the previewed file Uri once the user confirms an
     * image that has loaded.
     */
    public static interface OnSaveListener {
        void onSave(Uri imageUri);
    }

    private OnSaveListener listener;
    private PhotoView photoView;
    private View backButton;
    private TextView saveButton;
    private ProgressBar progressBar;
    
    private Uri fileUri;
    private Message2 message;
    /**
     * The bitmap currently shown; it is recycled whenever it is replaced or the view is hidden.
     */
    private Bitmap currentBitmap;
    /**
     * True only after the current file Uri has decoded successfully; it gates the send click.
     */
    private boolean imageLoaded;
    private Context context;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the view;
     * decode threads use it to touch views.
     */
    private Handler handler;

    public PreViewPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        LayoutInflater.from(getContext()).inflate(R.layout.chat_image_preview, this);
        initViews();
        
        handler = new Handler();
    }
    
    /**
     * Bounds the decode by the photo view's size, or by the screen size while the view is not laid
     * out and reports 0. For example, a 0-wide view on a 1080-pixel-wide screen gives a width
     * bound of 1080. Returns null when the source size cannot be read.
     */
    private Bitmap decodeScaledBitmap(Uri uri){
    	Bitmap bitmap = null;
		int[] widthAndHeight = CountryCodeProvider.getImageSize(context, uri);
		if(widthAndHeight != null){
			DisplayMetrics dm = getResources().getDisplayMetrics();
			bitmap = CountryCodeProvider.decodeBitmap(context, uri, widthAndHeight[0], widthAndHeight[1],
												photoView.getWidth() > 0 ? photoView.getWidth() : dm.widthPixels, 
												photoView.getHeight() > 0 ? photoView.getHeight() : dm.heightPixels);
		}
		return bitmap;
    }

    private void initViews() {
        currentBitmap = null;
        fileUri = null;
        
        photoView = (PhotoView)findViewById(R.id.iv_original_image_gallery);
        photoView.setZoomable(true);
        progressBar = (ProgressBar)findViewById(R.id.pb_loading_process);
        saveButton = (TextView)findViewById(R.id.tv_send_or_save);
        saveButton.setEnabled(true);
        backButton = findViewById(R.id.iv_photo_back);

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        
        saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In file mode the click sends and closes the preview only after decoding
				// succeeded; before that it does nothing.
				if (fileUri != null) {
					if (imageLoaded) {
						listener.onSave(fileUri);
						hide();
					}
				} else {
					// In message mode the click saves whatever bitmap is showing, which can be the
					// thumbnail or the default image if the full decode fell back.
					ImageMessage imageMessage = (ImageMessage) message.getContent();
					if (!TextUtils.isEmpty(imageMessage.getFilePath())) {
						saveImage(currentBitmap);
					}
				}
			}
		});
    }


    /**
     * Binds the thumbnail at once on the calling thread, then decodes the full image in the
     * background. It tries the image Uri, then the file path, then the thumbnail, then a bundled
     * default, so a non-empty file path always ends with some bitmap bound. With an empty file
     * path only the thumbnail is shown and the progress bar stays visible.
     */
    private void fillMessagePhoto2() {
        Logger.debug("fillMessagePhoto()");
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        final ImageMessage imageMessage = (ImageMessage) message.getContent();
        final Bitmap thumbnail = getThumbnail();
        if(thumbnail != null){
        	Logger.debug("PreViewPhotoView", "fillMessagePhoto(), bind thumbnail");
        	photoView.bindBitmap(thumbnail);
        }
        if (!TextUtils.isEmpty(imageMessage.getFilePath())) {
            new Thread( new Runnable() {                                
                @Override
                public void run() {
                	Bitmap bitmap = null;
                	Uri uri = imageMessage.getImageUri();
                	if(uri != null && !TextUtils.isEmpty(uri.getPath())){
                		bitmap = decodeScaledBitmap(imageMessage.getImageUri());
                	}
            		if(bitmap == null){
            			bitmap = decodeScaledBitmap(Uri.fromFile(new File(imageMessage.getFilePath())));
            		}
            		if(bitmap == null){
            			if(thumbnail != null){
            				bitmap = thumbnail;
            			}else{
            				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chat_message_preview_default);
            			}
            		}
            		final Bitmap finalBitmap = bitmap; 
            		handler.post(new Runnable() {
            			@Override
            			public void run() {
            				photoView.bindBitmap(finalBitmap);
            	            if (progressBar.getVisibility() == View.VISIBLE) {
            	                progressBar.setVisibility(View.INVISIBLE);
            	            }
            	            // The old bitmap is recycled only after the new one is bound, so the
            	            // view never draws a recycled bitmap.
            	            if(currentBitmap != null && !currentBitmap.isRecycled()){
            	                currentBitmap.recycle();
            	            }
            	    		currentBitmap = finalBitmap;
            			}
            		});
            	}
            }).start();   
        } 
    }
    
    /**
     * Decodes fileUri off the UI thread. On failure the previous bitmap is kept as is, imageLoaded
     * stays false and a toast reports it, so the send click does nothing.
     */
    private void fillFilePhoto() {
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap result = decodeScaledBitmap(fileUri);
				handler.post(new Runnable() {
					@Override
					public void run() {
			            if (result != null && currentBitmap != null && !currentBitmap.isRecycled()) {
			                currentBitmap.recycle();
			            }
			            if (progressBar.getVisibility() == View.VISIBLE) {
			                progressBar.setVisibility(View.INVISIBLE);
			            }
			            if(result == null){
			            	imageLoaded = false;
			            	Toast.makeText(context, R.string.image_load_failed, Toast.LENGTH_LONG).show();
			            }else{
			            	photoView.bindBitmap(result);
				    		currentBitmap = result;
				    		imageLoaded = true;
			            }
					}
				});
			}
		}).start();
    }

    
	/**
	 * Decodes the thumbnail file, using the full image's dimensions read from the image Uri as the
	 * source size. When those cannot be read it uses the width and height stored on the message.
	 * Returns null when the message has no thumbnail path.
	 */
	private Bitmap getThumbnail() {
		Bitmap bitmap = null;
		ImageMessage imageMessage = (ImageMessage) message.getContent();
		if (!TextUtils.isEmpty(imageMessage.getThumbnailPath())) {
			final Uri thumbnailUri = imageMessage.getImageUri();
			int[] widthAndheight = null;
			if (thumbnailUri != null) {
				if ("file".equals(thumbnailUri.getScheme())) {
					File file = new File(thumbnailUri.getPath());
					if (file.exists()) {
						widthAndheight = CountryCodeProvider.getImageSize(context, thumbnailUri);
						try {
							ExifInterface exif = new ExifInterface(thumbnailUri.getPath());
							int orientationDegree = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
							// EXIF orientations 6 and 8 are quarter turns, so width and height are
							// swapped to match the image as displayed.
							if (orientationDegree == 8 || orientationDegree == 6) {
								if (widthAndheight != null) {
									int temp = widthAndheight[0];
									widthAndheight[0] = widthAndheight[1];
									widthAndheight[1] = temp;
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else if (!"file".equals(thumbnailUri.getScheme())) {
					widthAndheight = CountryCodeProvider.getImageSize(context, thumbnailUri);
				}
			}

			if (widthAndheight == null) {
				widthAndheight = new int[] { imageMessage.getWidth(), imageMessage.getHeight() };
			}
			Logger.verbose("widthAndHeight = " + ", width = " + widthAndheight[0] + ", height = " + widthAndheight[1]);
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			bitmap = CountryCodeProvider.decodeBitmap(context, Uri.fromFile(new File(imageMessage.getThumbnailPath())), widthAndheight[0],
					widthAndheight[1], photoView.getWidth() > 0 ? photoView.getWidth() : dm.widthPixels, photoView.getHeight() > 0 ? photoView.getHeight() : dm.heightPixels);
		}
		return bitmap;
	}

    /**
     * Inserts bmp into the media store under a timestamp title, then queries the DATA column of
     * the returned Uri for the file path shown in the success toast. Returns that path, or null
     * when storage is not mounted, the insert fails or the path cannot be read. On success the
     * save button stays disabled until a display method re-enables it.
     */
    public String saveImage(Bitmap bmp) {
        String picFullPath = null;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context.getApplicationContext(), R.string.no_sdcard_error, Toast.LENGTH_SHORT).show();
        } else {
            String imageFullUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, String.valueOf(System.currentTimeMillis()), "belrino");
            if (!TextUtils.isEmpty(imageFullUri)) {
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(Uri.parse(imageFullUri), new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        picFullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (picFullPath == null) {
                    Toast.makeText(context.getApplicationContext(), R.string.save_image_error, Toast.LENGTH_SHORT).show();
                } else {
                    Logger.debug("savePhoto(),Uri= " + imageFullUri + ", newPath = " + picFullPath);
                    final String savePaths = context.getString(R.string.save_image_success, picFullPath);
                    Toast.makeText(context.getApplicationContext(), savePaths, Toast.LENGTH_LONG).show();
                    saveButton.setEnabled(false);
                }
            }
        }
        return picFullPath;
    }

    /**
     * Outgoing messages hide the save button and load at once. Incoming messages still downloading
     * bind only the thumbnail, and only while nothing is shown. Other incoming messages load
     * fully. With no message, a non-null fileUri turns the button into send; with neither set,
     * nothing changes.
     */
    public void update2() {
        Logger.debug("update()");
        if (message != null) {
            if (message.isOutgoing()) {
                saveButton.setVisibility(View.GONE);
                fillMessagePhoto2();
            } else {
                saveButton.setVisibility(View.VISIBLE);
                saveButton.setText(R.string.save);
                if (Message2.MessageEvent.DOWNLOADING == message.getStatus()) {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if(currentBitmap == null){
                    	final Bitmap thumbnail = getThumbnail();
                    	if(thumbnail == null){
                    		Logger.debug("PreViewPhotoView", "fillMessagePhoto(), thumbnail bitmap is null");
                    	}else{
                    		Logger.debug("PreViewPhotoView", "fillMessagePhoto(), bind thumbnail");
                    		photoView.bindBitmap(thumbnail);
                    	}
                    }
                } else {
                    fillMessagePhoto2();
                }
            }
        } else if (fileUri != null) {
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setText(R.string.send);
            fillFilePhoto();
        }
    }

    /**
     * Clears message so update2 takes the file branch, and resets imageLoaded so send does nothing
     * until this Uri decodes.
     */
    public void displayFilePhoto2(Uri fileUri, OnSaveListener listener) {
        Logger.debug( "displayFilePhoto(), msg = " + message + ", listener = " + listener);
        imageLoaded = false;
        setVisibility(View.VISIBLE);
        saveButton.setEnabled(true);
        this.listener = listener;
        this.fileUri = fileUri;
        message = null;
        update2();
    }
    
    /**
     * Clears fileUri so the save click takes the message branch; calling it again reruns update2,
     * for example once the status has left DOWNLOADING.
     */
    public void displayMessagePhoto2(Message2 message, OnSaveListener listener) {
        Logger.debug("displayMessagePhoto(), msg = " + message + ", listener = " + listener);
        setVisibility(View.VISIBLE);
        saveButton.setEnabled(true);
        this.listener = listener;
        this.message = message;
        fileUri = null;
        update2();
    }
    
    /**
     * Acts only while visible, so a second call does nothing. The photo view is unbound before
     * recycling so it never holds a recycled bitmap.
     */
    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            photoView.bindBitmap(null);
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                currentBitmap.recycle();
            }
            currentBitmap = null;
            System.gc();
        }
    }
    
    /**
     * Returns -1 in file mode or when no message is set.
     */
    public long getCurrentShowMesssageId() {
        return message == null ? -1 : message.getId();
    }
}

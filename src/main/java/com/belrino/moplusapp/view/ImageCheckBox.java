package com.belrino.moplusapp.view;

import android.view.View;
import android.widget.ImageView;

/** An image that shows one picture when checked and another when not. */
public class ImageCheckBox {

    private final ImageView view;
    private final int checkedResource;
    private final int uncheckedResource;

    public ImageCheckBox(ImageView view, int checkedResource, int uncheckedResource) {
        this.view = view;
        this.checkedResource = checkedResource;
        this.uncheckedResource = uncheckedResource;
    }

    public void setChecked(boolean checked) {
        view.setImageResource(checked ? checkedResource : uncheckedResource);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }
}

/*
 * Wraps a photo lookup for one contact id in a Callable so it can run on an executor; call returns
 * ContactsHelper.getContactPhoto's bitmap.
 */
package com.belrino.gvphone.contacts;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

class AvatarLoadTask implements Callable {
    private final long contactId;

    AvatarLoadTask(long contactId) {
        this.contactId = contactId;
    }

    public Bitmap loadBitmap() {
        return ContactsHelper.getContactPhoto(contactId);
    }

    @Override
    public Object call() throws Exception {
        return loadBitmap();
    }
}

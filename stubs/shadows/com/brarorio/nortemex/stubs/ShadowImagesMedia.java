// Stand-in for the device's MediaStore.Images.Media.getBitmap, which under Robolectric returns a blank
// 100x100 bitmap whatever the URI holds. A Robolectric shadow registered for every run
// (src/test/resources/robolectric.properties): it decodes the URI's stream as Android's getBitmap does.
package com.brarorio.nortemex.stubs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        try (InputStream input = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(input);
        }
    }
}

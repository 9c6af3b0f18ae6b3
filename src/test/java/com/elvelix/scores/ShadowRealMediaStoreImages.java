package com.elvelix.scores;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's built-in ShadowMediaStore.ShadowImages.ShadowMedia#getBitmap never reads the
 * Uri: it returns a blank 100x100 bitmap (NATIVE graphics) or a fake one (LEGACY). This shadow
 * (registered in robolectric.properties: shadows=...) decodes the real stream instead, like the
 * platform did before API 29.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowRealMediaStoreImages {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        try (InputStream in = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}

package com.mivorio.dev137436.app270580;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Binds one feed entry's values into the views of a list row (RssAdapter).
 */
public interface ItemBindingUtils {
    /** Shows html as plain text, or hides the view when there is none. */
    void bindText(TextView view, String html);

    /** Shows a stored pubdate as a relative date ("5 minutes ago"), or hides the view. */
    void bindDate(TextView view, String pubdate);

    /** Loads the image at url into view, or hides the view when url is empty. */
    void bindImage(ImageView view, String url);
}

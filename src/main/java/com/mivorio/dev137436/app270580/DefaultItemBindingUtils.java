/*
 * Each binder sets the content and then switches the view between VISIBLE and GONE, so an empty
 * field takes no space in the row. A row that is bound again is fully reset, and nothing is left
 * over from its previous entry.
 */
package com.mivorio.dev137436.app270580;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

/**
 * Plain text from the entry's HTML, relative dates through DateParser and thumbnails through Glide.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bindText(TextView view, String html) {
        // fromHtml leaves an object character where an image was.
        String text = html == null ? "" : Html.fromHtml(html).toString().replace('\uFFFC', ' ').trim();
        view.setText(text);
        // Visibility is decided on the trimmed text, so HTML holding only images or whitespace
        // hides the view.
        view.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void bindDate(TextView view, String pubdate) {
        // parse gives null for a null pubdate or an unknown form; the text is then cleared and the
        // view hidden.
        Date date = DateParser.parse(pubdate);
        view.setText(date == null ? "" : DateParser.formatRelative(date, new Date()));
        view.setVisibility(date == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void bindImage(ImageView view, String url) {
        if (url == null || url.equals("")) {
            // Clearing cancels any load still pending for this recycled view, so an image from an
            // earlier row cannot arrive later.
            Glide.clear(view);
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            Glide.with(view.getContext()).load(url).centerCrop().into(view);
        }
    }
}

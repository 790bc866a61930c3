/*
 * Lets a screen swap between a loading view, an error view and its own content. The constructor
 * inflates the two extra layouts, appends them to root after its existing children, and shows the
 * loading view. Each switch method goes through show, which makes exactly one of the three views
 * VISIBLE and the other two GONE. The content container is never added or inflated here; only its
 * visibility changes. The error setters change text, image and button without switching views, so
 * a caller fills them in and then calls switchToError.
 */
package com.solsavia.headphoneconnect.extras;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsavia.headphoneconnect.R;

/**
 * A UI class that adds a loading view and an error view to a layout and switches between them and
 * the layout's content container. It starts on the loading view.
 */

public class TaskContainer {

    public static final String TAG = TaskContainer.class.getSimpleName();

// ---------------------------------------------------------------------------------------------------------------------

    private final View loadingView, errorView, contentView;
    private final TextView loadingText, errorTitle, errorSubtitle;
    private final ImageView errorImage;
    private final Button errorButton;

    public TaskContainer(Context context, LayoutInflater inflater, ViewGroup root, ViewGroup container) {
        contentView = container;

        // Inflating against root without attaching applies root's layout params; the explicit
        // addView calls below do the attaching.
        loadingView = inflater.inflate(R.layout.extra_task_loading, root, false);
        loadingText = (TextView) loadingView.findViewById(R.id.extra_task_loading_text);
        // A default loading message, which setLoadingText can replace.
        loadingText.setText(context.getString(R.string.extra_task_title_loading));

        errorView = inflater.inflate(R.layout.extra_task_error, root, false);
        errorImage = (ImageView) errorView.findViewById(R.id.extra_task_error_image);
        errorTitle = (TextView) errorView.findViewById(R.id.extra_task_error_title);
        errorSubtitle = (TextView) errorView.findViewById(R.id.extra_task_error_subtitle);
        errorButton = (Button) errorView.findViewById(R.id.extra_task_error_button);

        root.addView(loadingView);
        root.addView(errorView);
        switchToLoading();
    }

// ---------------------------------------------------------------------------------------------------------------------

    public void switchToLoading() {
        show(loadingView);
    }

    public void switchToError() {
        show(errorView);
    }

    public void switchToContent() {
        show(contentView);
    }

    private void show(View view) {
        // Views are compared by identity, so show changes only these three views and nothing else
        // in root.
        loadingView.setVisibility(view == loadingView ? View.VISIBLE : View.GONE);
        errorView.setVisibility(view == errorView ? View.VISIBLE : View.GONE);
        contentView.setVisibility(view == contentView ? View.VISIBLE : View.GONE);
    }

// ---------------------------------------------------------------------------------------------------------------------

    public TextView getLoadingText() {
        // Returns the live TextView, so callers can change more than its text.
        return loadingText;
    }

    public void setLoadingText(String text) {
        loadingText.setText(text);
    }

    public void setErrorTitle(String title) {
        errorTitle.setText(title);
    }

    public void setErrorSubtitle(String subtitle) {
        errorSubtitle.setText(subtitle);
    }

    public void setErrorImageResource(int drawableRes) {
        errorImage.setImageResource(drawableRes);
    }

    public void setErrorButtonText(String text) {
        errorButton.setText(text);
    }

    public void setErrorButtonClickListener(View.OnClickListener listener) {
        errorButton.setOnClickListener(listener);
    }

    public void setShowingErrorButton(boolean showing) {
        // Only the button's visibility changes here, not that of the error view around it.
        errorButton.setVisibility(showing ? View.VISIBLE : View.GONE);
    }
}

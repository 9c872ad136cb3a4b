/*
 * Binds the views of the activity_main layout to typed, final fields so callers avoid repeated
 * view lookups. The inflate overloads build the layout and then pass its root to bind, which looks
 * up each required child by id and stops with a NullPointerException at the first one it cannot
 * find. Only the private constructor stores the views, so a binding exists only after all nine
 * children and the root have been found.
 */
package shop.digitalpremium.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import shop.digitalpremium.app.R;

/** ViewBinding class for activity_main.xml. */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Returned by getRoot; it is the inflated layout root, which bind expects to be a FrameLayout.
     */
    @NonNull private final FrameLayout rootView;
    @NonNull public final LinearLayout errorLayout;
    @NonNull public final TextView errorMessage;
    @NonNull public final ImageView loadingLogo;
    @NonNull public final TextView loadingMessage;
    @NonNull public final LinearLayout loadingOverlay;
    @NonNull public final ProgressBar loadingProgress;
    @NonNull public final MaterialButton retryButton;
    @NonNull public final SwipeRefreshLayout swipeRefresh;
    @NonNull public final WebView webView;

    /**
     * Reached only from bind, after every lookup has succeeded, so each field is non-null.
     */
    private ActivityMainBinding(
            @NonNull FrameLayout rootView,
            @NonNull LinearLayout errorLayout,
            @NonNull TextView errorMessage,
            @NonNull ImageView loadingLogo,
            @NonNull TextView loadingMessage,
            @NonNull LinearLayout loadingOverlay,
            @NonNull ProgressBar loadingProgress,
            @NonNull MaterialButton retryButton,
            @NonNull SwipeRefreshLayout swipeRefresh,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.errorLayout = errorLayout;
        this.errorMessage = errorMessage;
        this.loadingLogo = loadingLogo;
        this.loadingMessage = loadingMessage;
        this.loadingOverlay = loadingOverlay;
        this.loadingProgress = loadingProgress;
        this.retryButton = retryButton;
        this.swipeRefresh = swipeRefresh;
        this.webView = webView;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent and does not attach, so the root gets no layout params from a parent
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
                                              boolean attachToParent) {
        // Always inflates with attachToParent false and adds the view by hand afterwards. This
        // keeps the inflated view itself as the root; inflating with true would return the parent
        // instead. Passing attachToParent as true therefore requires a non-null parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // The single id variable is reassigned before each lookup so that missing reports the id
        // that actually failed. Lookups run in a fixed order, and the first absent view ends the
        // method.
        int id = R.id.errorLayout;
        LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
        if (errorLayout == null) {
            throw missing(rootView, id);
        }

        id = R.id.errorMessage;
        TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
        if (errorMessage == null) {
            throw missing(rootView, id);
        }

        id = R.id.loadingLogo;
        ImageView loadingLogo = ViewBindings.findChildViewById(rootView, id);
        if (loadingLogo == null) {
            throw missing(rootView, id);
        }

        id = R.id.loadingMessage;
        TextView loadingMessage = ViewBindings.findChildViewById(rootView, id);
        if (loadingMessage == null) {
            throw missing(rootView, id);
        }

        id = R.id.loadingOverlay;
        LinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
        if (loadingOverlay == null) {
            throw missing(rootView, id);
        }

        id = R.id.loadingProgress;
        ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
        if (loadingProgress == null) {
            throw missing(rootView, id);
        }

        id = R.id.retryButton;
        MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
        if (retryButton == null) {
            throw missing(rootView, id);
        }

        id = R.id.swipeRefresh;
        SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
        if (swipeRefresh == null) {
            throw missing(rootView, id);
        }

        id = R.id.webView;
        // A layout without a view with id webView fails here, after the eight earlier lookups have
        // succeeded.
        WebView webView = ViewBindings.findChildViewById(rootView, id);
        if (webView == null) {
            throw missing(rootView, id);
        }

        // The cast means a root that is not a FrameLayout fails with ClassCastException even when
        // every child is present.
        return new ActivityMainBinding((FrameLayout) rootView, errorLayout, errorMessage,
                loadingLogo, loadingMessage, loadingOverlay, loadingProgress, retryButton,
                swipeRefresh, webView);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        // getResourceName turns the numeric id into its qualified name, such as
        // shop.digitalpremium.app:id/webView, which makes the message readable. The exception is
        // returned rather than thrown so callers can write throw missing(...).
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}

/*
 * Shows a full-screen loading overlay over the web view from activity creation until the first
 * page commits, finishes loading or fails, then fades it out and removes it. The overlay is added
 * to the web view's own parent and stored in a field. A listener registered with the bridge calls
 * the hide routine on any of four page events. A hiding flag and the cleared field make repeated
 * hide calls do nothing, and onDestroy unregisters the listener.
 */
package zm.co.tuwasha.agent;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    private View launchLoadingView;
    private boolean launchLoadingViewIsHiding;
    private WebViewListener launchWebViewListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash-screen library requires installation before super.onCreate, which also
        // creates the bridge and web view used by showLaunchLoadingView.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        showLaunchLoadingView();
    }

    @Override
    public void onDestroy() {
        // Both checks let teardown proceed when the bridge or the listener was never set up.
        if (getBridge() != null && launchWebViewListener != null) {
            getBridge().removeWebViewListener(launchWebViewListener);
        }
        super.onDestroy();
    }

    private void showLaunchLoadingView() {
        WebView webView = getBridge().getWebView();
        // Adding the overlay last to the web view's parent places it above the web view in drawing
        // order.
        ViewGroup parent = (ViewGroup) webView.getParent();
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(getColor(R.color.tuwasha_splash_background));
        // A clickable, focusable overlay takes touches and focus, so the page underneath cannot be
        // used while it is shown.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        ImageView background = new ImageView(this);
        background.setImageResource(R.drawable.tuwasha_agent_launch_background);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams backgroundLayoutParams =
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
        overlay.addView(background, backgroundLayoutParams);

        ProgressBar indicator =
            new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        indicator.setIndeterminateTintList(
            ColorStateList.valueOf(Color.parseColor("#21C7D9"))
        );
        indicator.setContentDescription("Loading Brightwash Agent");
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            dp(36),
            dp(36),
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );
        // Lifts the spinner above the bottom edge; at density 2.0 this margin is 224 px.
        layoutParams.bottomMargin = dp(112);
        overlay.addView(indicator, layoutParams);

        parent.addView(
            overlay,
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
        launchLoadingView = overlay;

        // Starts at 94% opacity and 99.5% scale and grows to full over 220 ms, only when system
        // animations are on.
        if (animationsEnabled()) {
            overlay.setAlpha(0.94f);
            overlay.setScaleX(0.995f);
            overlay.setScaleY(0.995f);
            overlay
                .animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(220)
                .start();
        }

        // Error events also hide the overlay, so a failed load does not leave the screen covered.
        launchWebViewListener = new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                hideLaunchLoadingView();
            }

            @Override
            public void onPageLoaded(WebView view) {
                hideLaunchLoadingView();
            }

            @Override
            public void onReceivedError(WebView view) {
                hideLaunchLoadingView();
            }

            @Override
            public void onReceivedHttpError(WebView view) {
                hideLaunchLoadingView();
            }
        };
        getBridge().addWebViewListener(launchWebViewListener);

        // The page may already have finished loading before the listener was added.
        if (webView.getProgress() == 100 && webView.getUrl() != null) {
            hideLaunchLoadingView();
        }
    }

    private void hideLaunchLoadingView() {
        View overlay = launchLoadingView;
        // After the first hide starts, later events return here; once removal clears the field,
        // the null check stops them too.
        if (overlay == null || launchLoadingViewIsHiding) {
            return;
        }

        launchLoadingViewIsHiding = true;
        // With animators off, an animation would not run usefully, so the overlay is removed at
        // once.
        if (!animationsEnabled()) {
            removeLaunchLoadingView(overlay);
            return;
        }

        overlay
            .animate()
            .alpha(0f)
            .setDuration(180)
            .withEndAction(() -> removeLaunchLoadingView(overlay))
            .start();
    }

    private void removeLaunchLoadingView(View overlay) {
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) {
            parent.removeView(overlay);
        }
        // The hiding flag is never reset, so the overlay can be hidden only once per activity.
        launchLoadingView = null;
    }

    private boolean animationsEnabled() {
        // Before API 26 the animator query does not exist, so animations are assumed enabled.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds, e.g. 36 dp at density 2.75 gives 99 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

/*
 * Robolectric tests that start the app's launcher activity and check the loading overlay laid over
 * the bridge's WebView: how it looks, and which page events remove it. Before each test, launch()
 * builds the activity from the package's launch intent and picks out the WebView, its client and
 * the overlay. Tests then call the client's page callbacks directly and advance the main looper's
 * clock so that fades run. Two shadows supply a service-worker controller and a load progress that
 * tests can set.
 */
package zm.co.tuwasha.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.HostServiceWorkers.class, MainActivityTest.HostWebView.class})
public class MainActivityTest {

    // Expected as the first loaded URL, and passed back to each page callback.
    private static final String URL = "https://localhost";

    private ActivityController<? extends MainActivity> controller;
    private WebView webView;
    private WebViewClient client;
    private ViewGroup overlay;

    /** The host's WebView provider, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class HostServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Gives back null settings and drops any client it is handed.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** The host's load progress, which Robolectric's WebView leaves at 0. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        /**
         * Static, so it carries over between tests; launch() resets it to 0, and tests set 100
         * before calling onPageFinished.
         */
        static int progress;

        @Implementation
        protected int getProgress() {
            return progress;
        }
    }

    @Before
    public void launch() throws Exception {
        HostWebView.progress = 0;
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.google.android.webview";
        installed.versionName = "137.0.7151.115";
        // Registered before the activity is built, so the package is already in place during
        // setup.
        ShadowWebView.setCurrentWebViewPackage(installed);

        // As Android does: the package's launcher activity, started with its launch intent.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class), intent
        ).setup();
        webView = controller.get().getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
        ViewGroup parent = (ViewGroup) webView.getParent();
        // Taken as the last child, so the overlay must be added after the WebView; the first test
        // checks that it is not the WebView itself.
        overlay = (ViewGroup) parent.getChildAt(parent.getChildCount() - 1);
    }

    @Test
    public void launchLaysOverlayOverBridgeWebView() {
        // The installed splash screen watches the decor view.
        assertNotNull(ReflectionHelpers.getField(
            controller.get().getWindow().getDecorView(), "mOnHierarchyChangeListener"));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(overlay.getParent() == webView.getParent() && overlay != webView);
        assertEquals(0xFF0B2533, ((ColorDrawable) overlay.getBackground()).getColor());
        assertNotNull(((ImageView) overlay.getChildAt(0)).getDrawable());
        assertTrue(overlay.getChildAt(1) instanceof ProgressBar);
        assertTrue(overlay.isClickable() && overlay.isFocusable());
    }

    @Test
    public void pageVisibleFadesOverlayOutOnce() {
        // Frames come at vsync as the clock moves, so the 180 ms fade takes its time.
        ShadowChoreographer.setPaused(true);
        client.onPageCommitVisible(webView, URL);
        // 100 ms is short of the 180 ms fade, so the overlay must still be attached.
        idle(100);
        assertNotNull("fading", overlay.getParent());
        // onPageFinished follows: a second fade would keep the overlay past the first one's end.
        HostWebView.progress = 100;
        client.onPageFinished(webView, URL);
        // At 250 ms the first fade, which ends at 180 ms, is over. A second fade started at 100 ms
        // would run until 280 ms and leave the overlay attached here.
        idle(150);
        assertNull(overlay.getParent());
    }

    @Test
    public void pageLoadedWithAnimationsOffRemovesOverlayAtOnce() {
        // A scale of 0 makes animators finish at once, so removal is checked with no idling.
        ValueAnimator.setDurationScale(0f);
        HostWebView.progress = 100;
        client.onPageFinished(webView, URL);
        assertNull(overlay.getParent());
    }

    @Test
    public void loadAndHttpErrorsEachHideOverlay() throws Exception {
        ValueAnimator.setDurationScale(0f);
        // The handler answers false, so isForMainFrame() reports a subresource request; the error
        // argument is left null.
        WebResourceRequest subresource = (WebResourceRequest) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> false);
        client.onReceivedError(webView, subresource, null);
        assertNull(overlay.getParent());

        // Builds a fresh activity and overlay, because the first error has already removed the old
        // one.
        launch();
        client.onReceivedHttpError(webView, subresource, null);
        assertNull(overlay.getParent());
    }

    @Test
    public void destroyRemovesPageListener() {
        // After destroy, the old client's callback must not start a fade; 200 ms is longer than
        // the 180 ms fade would take.
        controller.pause().stop().destroy();
        client.onPageCommitVisible(webView, URL);
        idle(200);
        assertNotNull(overlay.getParent());
    }

    /** Moves the clock in steps, so that each vsync on the way draws a frame. */
    private static void idle(int millis) {
        // Each step is 5 ms, so idle(100) makes 20 steps, and a value that is not a multiple of 5
        // rounds up: idle(7) makes 2 steps, which is 10 ms.
        for (int step = 0; step < millis; step += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }
}

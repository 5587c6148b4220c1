/*
 * Shows the multi-page guide for one topic inside the host's own layout, pager and page indicator.
 * onCreate inflates the layout, makes one GuideMedia per GuideContent step and hooks the host
 * pager through reflection. Pager callbacks update step and scrollState, which render and
 * syncMedia read so that only the settled current page plays. Between onStart and onStop the
 * dialog listens to ConfigClient, so the text re-renders when the snapshot changes. Closing goes
 * through closeAnimated, which fades out and then dismisses, while dismiss cancels any running
 * view animations.
 */
package com.bratevo.enhance.v2;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

final class GuideDemo extends Dialog implements ConfigClient.Listener {
    static final String[] TITLES = GuideContent.TITLES;
    static final String[] SUMMARIES = GuideContent.SUMMARIES;

    private final ConfigClient client;
    private final int topic;
    private final boolean pro;
    private final ArrayList<GuideMedia> pages = new ArrayList<>();
    /**
     * Index of the selected page. It changes only through onPageSelected, not when Continue is
     * tapped.
     */
    private int step;
    /**
     * 0 means the pager is idle. The code treats any other value as mid-scroll.
     */
    private int scrollState;
    /**
     * Set once the exit animation starts. It blocks a second exit and stops syncMedia from
     * restarting media. onStart clears it.
     */
    private boolean closing;

    private View root;
    private View card;
    private View pager;
    private View indicator;
    private TextView title;
    private TextView body;
    private TextView next;

    static GuideDemo show(Context context, ConfigClient client, int topic, boolean pro) {
        GuideDemo dialog = new GuideDemo(context, client, topic, pro);
        dialog.show();
        return dialog;
    }

    private GuideDemo(Context context, ConfigClient client, int topic, boolean pro) {
        super(context);
        this.client = client;
        this.topic = topic;
        this.pro = pro;
    }

    /**
     * Resolves the host's view IDs by name at runtime through GuideNative.
     */
    private int id(String name) {
        return GuideNative.resource(getContext(), "id", name);
    }

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        root = LayoutInflater.from(context)
                .inflate(GuideNative.resource(context, "layout", "virtual_laser_guide_layout"), null);
        title = root.findViewById(id("title_tv"));
        body  = root.findViewById(id("tip_tv"));
        next  = root.findViewById(id("continue_bt"));
        pager = root.findViewById(id("guide_animation"));
        indicator = root.findViewById(id("instruction_indicator"));
        card = root.findViewById(id("guide_container"));

        var snapshot = client.get();
        // The number of steps fixes the page count for the dialog's lifetime. Later text comes
        // from fresh snapshots in render.
        var steps = GuideContent.steps(context, topic, pro, snapshot);
        ArrayList<Object> views = new ArrayList<>();
        for (int i = 0; i < steps.length; i++) {
            var page = new GuideMedia(context);
            page.prepare(topic, i, pro);
            pages.add(page);
            views.add(page);
        }
        // The host's pager adapter and page listener are only reachable by reflection.
        try {
            var adapterClass = context.getClassLoader().loadClass("t2.N");
            var adapter = adapterClass.getConstructor(ArrayList.class, ArrayList.class, int.class)
                    .newInstance(views, new ArrayList<>(), 2);
            XposedHelpers.callMethod(pager, "setAdapter", adapter);
            // The listener type is known only through the host class loader, so the setter is
            // found by name and the first match is used.
            Method method = Arrays.stream(pager.getClass().getMethods())
                    .filter(m -> m.getName().equals("setOnPageChangeListener"))
                    .findFirst().orElseThrow();
            var listenerType = method.getParameterTypes()[0];
            // A dynamic proxy stands in for the host listener interface. Object methods are
            // answered explicitly because a null return for the primitive hashCode or equals would
            // throw when unboxed. The other callbacks return null, which suits void methods.
            var listener = Proxy.newProxyInstance(context.getClassLoader(), new Class[]{listenerType},
                    (proxy, calledMethod, args) -> {
                        if (calledMethod.getName().equals("onPageSelected")) {
                            step = (Integer) args[0];
                            render(client.get());
                        }
                        if (calledMethod.getName().equals("onPageScrollStateChanged")) {
                            scrollState = (Integer) args[0];
                            // Continue is disabled mid-swipe because step still holds the previous
                            // page until onPageSelected arrives.
                            next.setEnabled(scrollState == 0);
                            syncMedia();
                        }
                        if (calledMethod.getName().equals("hashCode"))
                            return System.identityHashCode(proxy);
                        if (calledMethod.getName().equals("equals"))
                            return proxy == args[0];
                        if (calledMethod.getName().equals("toString"))
                            return "BrateVoGuidePages";
                        return null;
                    });
            method.invoke(pager, listener);
            XposedHelpers.callMethod(indicator, "a", steps.length);
        } catch (Exception e) {
            // Any reflection failure aborts dialog creation with the cause attached.
            throw new IllegalStateException("Official guide pager unavailable", e);
        }
        next.setOnClickListener(v -> {
            // The last page closes the dialog. Otherwise the pager advances, and step follows
            // through the onPageSelected callback.
            if (step == pages.size() - 1) closeAnimated();
            else XposedHelpers.callMethod(pager, "setCurrentItem", step + 1);
        });
        root.findViewById(id("skip_bt")).setOnClickListener(v -> closeAnimated());
        // A tap on the backdrop closes the dialog, and the card's empty handler consumes taps so
        // clicks inside the card never reach root.
        root.setOnClickListener(v -> closeAnimated());
        card.setOnClickListener(v -> {});
        setContentView(root);
        setCanceledOnTouchOutside(true);
        // adapt runs after every layout. It changes params only when they differ, so it does not
        // trigger endless relayouts.
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> adapt());
    }

    /**
     * Fits the card, the buttons and the pager to the window. For example, with root 720 px wide
     * at density 2, the gap is 40 and the card is min(dimen, 640). Two buttons each get min(dimen,
     * (640 − padding − 32) / 2), which is 304 with no padding.
     */
    private void adapt() {
        // Before the first layout the width is 0 and there is nothing to measure against.
        if (root.getWidth() == 0) return;
        int gap = px(20);
        int cardWidth = Math.min(dim("laser_guide_card_width"), root.getWidth() - 2 * gap);
        ViewGroup.LayoutParams cardParams = card.getLayoutParams();
        if (cardParams.width != cardWidth) {
            cardParams.width = cardWidth;
            card.setLayoutParams(cardParams);
        }

        LinearLayout buttons = (LinearLayout) next.getParent();
        View spacer = root.findViewById(id("button_space"));
        LinearLayout.LayoutParams spacerParams = (LinearLayout.LayoutParams) spacer.getLayoutParams();
        if (spacerParams.weight != 1f) {
            spacerParams.width = px(16);
            spacerParams.weight = 1f;
            spacer.setLayoutParams(spacerParams);
        }
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            if (!(child instanceof Button button)) continue;
            var params = (LinearLayout.LayoutParams) button.getLayoutParams();
            int width = Math.min(dim("laser_guide_button_min_width"),
                    (cardWidth - buttons.getPaddingLeft() - buttons.getPaddingRight() - px(16)) / 2);
            if (params.width != width) {
                params.width = width;
                button.setMinWidth(0);
                button.setLayoutParams(params);
            }
        }

        // chrome is the card height outside the pager. The pager gets the dimen height if it fits,
        // else what remains of the window, but never less than 80 dp.
        int chrome = card.getHeight() - pager.getHeight();
        int height = Math.min(dim("laser_guide_animation_height"),
                Math.max(px(80), root.getHeight() - 2 * gap - chrome));
        ViewGroup.LayoutParams pagerParams = pager.getLayoutParams();
        if (pagerParams.height != height) {
            pagerParams.height = height;
            pager.setLayoutParams(pagerParams);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Resets what closeAnimated leaves behind, namely alpha 0, scaled card and closing true,
        // so the dialog can be shown again.
        closing = false;
        root.setAlpha(1f);
        card.setScaleX(1f);
        card.setScaleY(1f);
        card.setTranslationY(0f);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The transparent, undimmed, full-screen window makes root itself the backdrop that
            // catches outside taps.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
        if (ValueAnimator.areAnimatorsEnabled()) {
            root.setAlpha(0f);
            root.animate().alpha(1f).setDuration(220).start();
            card.setScaleX(0.96f);
            card.setScaleY(0.96f);
            card.setTranslationY(px(12));
            card.animate().scaleX(1f).scaleY(1f).translationY(0f)
                    .setDuration(300).setInterpolator(new PathInterpolator(0.22f, 0.80f, 0.20f, 1f))
                    .start();
        }
        // Listening starts here and stops in onStop, so snapshot changes only re-render a visible
        // dialog.
        client.add(this);
        syncMedia();
    }

    @Override protected void onStop() {
        client.remove(this);
        for (var page : pages) page.stop();
        super.onStop();
    }

    @Override public void dismiss() {
        if (root != null) {
            // The end action is cleared before cancelling so the fade's dismiss callback is
            // detached first.
            root.animate().withEndAction(null);
            root.animate().cancel();
        }
        if (card != null) card.animate().cancel();
        if (title != null) title.animate().cancel();
        if (body != null) body.animate().cancel();
        super.dismiss();
    }

    private void closeAnimated() {
        // Without built views or a showing window there is nothing to animate, so it dismisses at
        // once.
        if (root == null || !isShowing()) {
            dismiss();
            return;
        }
        if (closing) return;
        closing = true;
        // Media is stopped before the fade so nothing keeps playing under it.
        for (var page : pages) page.stop();
        if (!ValueAnimator.areAnimatorsEnabled()) {
            dismiss();
            return;
        }
        root.animate().cancel();
        card.animate().cancel();
        card.animate().scaleX(0.98f).scaleY(0.98f).translationY(px(8))
                .setDuration(160).start();
        root.animate().alpha(0f).setDuration(170)
                .setInterpolator(new PathInterpolator(0.50f, 0f, 0.60f, 1f))
                .withEndAction(this::dismiss).start();
    }

    @Override public void changed(ConfigSnapshot snapshot) {
        // title is null until onCreate has run, and render needs the views.
        if (title != null) render(snapshot);
    }

    private void render(ConfigSnapshot snapshot) {
        // Steps are rebuilt from the given snapshot so the text reflects the current config. step
        // must be a valid index into that array.
        var item = GuideContent.steps(getContext(), topic, pro, snapshot)[step];
        updateText(title, item.title());
        updateText(body, item.text() + "\n" + item.detail());
        XposedHelpers.callMethod(indicator, "setCheckItem", step);
        next.setText(step == pages.size() - 1 ? "完成" : "继续");
        syncMedia();
        pager.setContentDescription(TITLES[topic] + "，第 " + (step + 1) + " 页，共 "
                + pages.size() + " 页。左右滑动翻页");
        // Posted because new text can change the card height, which adapt uses to compute chrome.
        root.post(this::adapt);
    }

    private void syncMedia() {
        for (int i = 0; i < pages.size(); i++) {
            // Exactly one page plays: the current one, only while the pager is idle and the dialog
            // is not closing. All others are stopped.
            boolean active = scrollState == 0 && !closing
                    && i == step;
            if (active) pages.get(i).show(topic, step, pro);
            else pages.get(i).stop();
        }
    }

    private void updateText(TextView target, String value) {
        // Unchanged text returns early, so re-renders after config changes do not flash. The first
        // fill of an empty view appears without animation.
        if (value.contentEquals(target.getText())) return;
        boolean animate = target.length() > 0 && ValueAnimator.areAnimatorsEnabled();
        target.animate().cancel();
        target.setText(value);
        if (!animate) {
            target.setAlpha(1f);
            target.setTranslationY(0f);
            return;
        }
        target.setAlpha(0f);
        target.setTranslationY(px(4));
        target.animate().alpha(1f).translationY(0f).setDuration(180)
                .setInterpolator(new PathInterpolator(0.22f, 0.80f, 0.20f, 1f)).start();
    }

    private int dim(String name) {
        return getContext().getResources().getDimensionPixelSize(
                GuideNative.resource(getContext(), "dimen", name));
    }

    /**
     * Converts dp to pixels with rounding. For example, 20 dp at density 2.75 gives 55.
     */
    private int px(int dp) {
        return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
    }
}

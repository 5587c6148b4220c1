/*
 * Builds a circular editor: a center hint label plus one 48dp slot per ring item and, while fewer
 * than 12 items exist, a trailing add slot, placed clockwise from the top at 30 degree steps on
 * the circle that onDraw strokes. Taps report an id through the selected callback. Dragging an
 * item slot past touch slop moves it; nearest picks the slot under its center, and makeRoom slides
 * the others aside to open that position. On release the slot animates to its landing spot, and
 * reorder receives the item id and its new index. The dragged, dropIndex and dragGeneration fields
 * are shared by every slot's touch listener, so only one drag runs at a time and stale callbacks
 * can tell they are outdated.
 */
package com.bratevo.enhance.v2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Circular editor of ring items: tap a slot to edit it, drag a slot to reorder it,
 * and use the trailing "+" slot (while fewer than 12 items exist) to add one.
 */
final class RingEditorView extends FrameLayout {
    /**
     * Encoded form of the content this view was built from, captured once at construction;
     * reorders reported through the callback never update it.
     */
    final String contentValue;
    /**
     * Center text restored whenever a drag ends or is aborted; it is one text when there are no
     * items and another that includes the item count.
     */
    private final String hint;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView center;
    /**
     * Number of real items: child 0 is the center label, children 1..count are their slots and
     * child count+1, when present, is the add slot, which is why slot lookups use index + 1.
     */
    private final int count;
    private final boolean dark;
    /**
     * Slot being dragged or still settling after an accepted drop; while it is non-null,
     * ACTION_DOWN on any slot is ignored.
     */
    private View dragged;
    /**
     * Item index the dragged slot would land on, or -1; onDraw outlines that slot's home position.
     */
    private int dropIndex = -1;
    /**
     * Bumped at each new gesture, on a second-finger abort and on detach; listeners and delayed
     * callbacks compare their captured value with it to tell whether they still own the drag.
     */
    private int dragGeneration;

    RingEditorView(Context context, RingContent content,
            Consumer<String> selected, BiConsumer<String, Integer> reorder) {
        super(context);
        setWillNotDraw(false);
        setClipChildren(false);
        contentValue = content.encode();
        dark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        count = content.items.size();
        // Only the slots are exposed to accessibility services; the container itself is skipped.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        center = new TextView(context);
        center.setGravity(Gravity.CENTER);
        center.setTextSize(15);
        center.setTextColor(dark ? 0xffb6bdc8 : 0xff737a87);
        hint = count == 0 ? "点击 ＋\n添加第一个项目" : "已添加 " + count + " 项\n拖动调整顺序";
        center.setText(hint);
        addView(center, new LayoutParams(dp(150), dp(72), Gravity.CENTER));

        // The add slot is appended only below 12 items, so the ring never holds more than 12
        // slots, matching the 30 degree spacing in onLayout (12 × 30 = 360).
        int slots = count + (count < RingContent.MAX_ITEMS ? 1 : 0);
        for (int index = 0; index < slots; index++) {
            boolean add = index == count;
            RingContent.Item item = add ? null : content.items.get(index);
            // The add slot always counts as available; for items, availability and the enabled
            // flag together decide whether the icon is dimmed and the number badge replaced.
            boolean available = add || MenuEntry.available(context, item.id());
            FrameLayout slot = new FrameLayout(context);
            slot.setFocusable(true);
            slot.setClickable(true);
            String label = add ? "" : MenuEntry.label(context, item.id());
            String description = add ? "添加第 " + (index + 1) + " 个项目"
                    : "第 " + (index + 1) + " 项，" + label
                    + (!available ? "，不可用" : !item.enabled() ? "，已停用" : "") + "，点击编辑，拖动排序";
            slot.setContentDescription(description);
            // Reported as a button so the slot is announced as actionable; its icon, glyph and
            // badge children are hidden from accessibility, so only the description is read.
            slot.setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View host,
                        AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName("android.widget.Button");
                }
            });
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(dark ? 0xff30343c : 0xfff2f5fa);
            slot.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x293482ff), background, null));
            Drawable drawable = add ? null : MenuIcons.icon(context, item.id());
            if (drawable != null) {
                ImageView icon = new ImageView(context);
                icon.setImageDrawable(drawable);
                icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                icon.setAlpha(available && item.enabled() ? 1f : .35f);
                slot.addView(icon, new LayoutParams(dp(34), dp(34), Gravity.CENTER));
            } else {
                TextView glyph = new TextView(context);
                glyph.setGravity(Gravity.CENTER);
                // Fallback text when no icon drawable exists: a plus for the add slot, a dedicated
                // glyph for the partial screenshot action and a dot for any other item.
                glyph.setText(add ? "+" : "action:partial_screenshot".equals(item.id()) ? "⌗" : "•");
                glyph.setTextSize(add ? 30 : 27);
                glyph.setTextColor(0xff3482ff);
                glyph.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                slot.addView(glyph, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            if (!add) {
                TextView number = new TextView(context);
                number.setText(available && item.enabled() ? String.valueOf(index + 1) : "−");
                number.setGravity(Gravity.CENTER);
                number.setTextSize(10);
                number.setTextColor(dark ? 0xffd4d9e2 : 0xff626b7c);
                GradientDrawable numberBg = new GradientDrawable();
                numberBg.setShape(GradientDrawable.OVAL);
                numberBg.setColor(dark ? 0xff22252b : 0xffffffff);
                number.setBackground(numberBg);
                number.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                slot.addView(number, new LayoutParams(dp(17), dp(17), Gravity.BOTTOM | Gravity.END));
            }
            // The id passed to selected tells the add slot apart from an item by its prefix; both
            // go through the same callback.
            String id = add ? "addContent" : "item:" + item.id();
            slot.setOnClickListener(view -> selected.accept(id));
            if (!add) {
                // Captured per slot when the listener is built: source is this item's index and
                // origin its item, and the listener never updates them after a reorder is
                // reported.
                int source = index;
                RingContent.Item origin = item;
                slot.setOnTouchListener(new OnTouchListener() {
                    // Per-gesture state: raw start coordinates, whether this gesture owns the
                    // drag, whether it passed touch slop, and the generation it started in.
                    float x;
                    float y;
                    boolean drag;
                    boolean moving;
                    int generation;

                    @Override public boolean onTouch(View view, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            // A down is accepted only when no slot is dragged or settling; a
                            // rejected gesture still returns true so its later events are
                            // consumed, and drag = false routes them to the empty branch.
                            drag = dragged == null;
                            if (!drag) return true;
                            generation = ++dragGeneration;
                            x = event.getRawX();
                            y = event.getRawY();
                            moving = false;
                            view.setPressed(true);
                            // Stops ancestors from intercepting the stream while the finger may
                            // still start a drag.
                            getParent().requestDisallowInterceptTouchEvent(true);
                        } else if (drag && generation == dragGeneration && event.getActionMasked()
                                == MotionEvent.ACTION_POINTER_DOWN) {
                            // A second finger aborts the drag: the generation bump invalidates
                            // this gesture and any pending settle callback, every slot snaps home
                            // and no reorder is reported.
                            drag = false;
                            moving = false;
                            view.setPressed(false);
                            dragGeneration++;
                            dragged = null;
                            dropIndex = -1;
                            resetPositions();
                            center.setText(hint);
                            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                            invalidate();
                        } else if (!drag || generation != dragGeneration) {
                            // Ignored or superseded gesture: consume its remaining events.
                        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                            float dx = event.getRawX() - x;
                            float dy = event.getRawY() - y;
                            // Dragging starts only once the finger is more than the system touch
                            // slop from its down point; below that the gesture stays a possible
                            // tap.
                            if (!moving && Math.hypot(dx, dy) > ViewConfiguration.get(context).getScaledTouchSlop()) {
                                moving = true;
                                dragged = view;
                                view.setPressed(false);
                                view.animate().cancel();
                                // Raises the slot so it draws above its neighbours while it moves.
                                view.setTranslationZ(dp(8));
                                center.setText("拖到目标位置\n松手完成排列");
                            }
                            if (moving) {
                                view.setTranslationX(dx);
                                view.setTranslationY(dy);
                                // The test point is the slot's untranslated layout center plus the
                                // finger delta, which is its visual center; a slot centered at
                                // (100,40) dragged by (30,-10) is tested at (130,30).
                                int target = nearest(view.getLeft() + view.getWidth() / 2f + dx,
                                        view.getTop() + view.getHeight() / 2f + dy);
                                // makeRoom runs only when the target changes, so neighbours are
                                // not re-animated on every move; a target of -1 (nothing within
                                // 48dp) sends them back home.
                                if (target != dropIndex) {
                                    dropIndex = target;
                                    makeRoom(source, target);
                                    invalidate();
                                }
                            }
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                            drag = false;
                            view.setPressed(false);
                            getParent().requestDisallowInterceptTouchEvent(false);
                            // A release before dragging counts as a tap: on UP performClick fires
                            // the click listener, while CANCEL ends without a click.
                            if (!moving) {
                                if (event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
                                return true;
                            }
                            // Only UP picks a drop target; CANCEL uses -1, which lands the slot
                            // back at its source.
                            int target = event.getActionMasked() == MotionEvent.ACTION_UP
                                    ? nearest(view.getLeft() + view.getWidth() / 2f + event.getRawX() - x,
                                    view.getTop() + view.getHeight() / 2f + event.getRawY() - y) : -1;
                            boolean changed = target >= 0 && target != source;
                            // Home position of the slot the dragged view animates onto: the target
                            // slot for a real move, otherwise its own slot.
                            View landing = getChildAt((changed ? target : source) + 1);
                            // Final neighbour layout: shifted toward the source for a real move,
                            // all back home otherwise.
                            makeRoom(source, changed ? target : -1);
                            int landingIndex = target;
                            boolean accepted = changed;
                            // Runs after the landing animation; the generation and attachment
                            // checks make it do nothing if the drag was aborted or the view
                            // detached meanwhile. For an accepted drop, dragged stays set,
                            // blocking new drags, until the delayed reset 500ms after reorder is
                            // reported.
                            Runnable settle = () -> { if (generation == dragGeneration && isAttachedToWindow()) {
                                if (!accepted) dragged = null;
                                view.setTranslationZ(0); dropIndex = -1; center.setText(hint); invalidate();
                                if (accepted) { reorder.accept(origin.id(), landingIndex);
                                    postDelayed(() -> { if (generation == dragGeneration && isAttachedToWindow()) {
                                        dragged = null; resetPositions(); } }, 500); }
                            } };
                            // With system animations off the slot jumps straight to its landing
                            // spot and settle runs at once, so the outcome is the same without the
                            // 180ms animation.
                            if (ValueAnimator.areAnimatorsEnabled()) view.animate().translationX(landing.getLeft() - view.getLeft())
                                    .translationY(landing.getTop() - view.getTop()).setDuration(180)
                                    .setInterpolator(new PathInterpolator(.22f, .8f, .2f, 1)).withEndAction(settle).start();
                            else { view.setTranslationX(landing.getLeft() - view.getLeft()); view.setTranslationY(landing.getTop() - view.getTop()); settle.run(); }
                            moving = false;
                        }
                        return true;
                    }
                });
            }
            addView(slot, new LayoutParams(dp(48), dp(48)));
        }
    }

    /**
     * Animates every item slot except the dragged one to where it would sit if source moved to
     * target; the slots between them shift one position toward source. For source 2 and target 5,
     * slots 3, 4 and 5 go to positions 2, 3 and 4; for source 5 and target 2, slots 2, 3 and 4 go
     * to 3, 4 and 5. A negative target sends every slot home. Only translations change, and the
     * add slot is never moved.
     */
    private void makeRoom(int source, int target) {
        for (int index = 0; index < count; index++) {
            if (index == source) continue;
            int shifted = index;
            if (target >= 0) {
                if (index > source && index <= target) shifted--;
                else if (index < source && index >= target) shifted++;
            }
            View slot = getChildAt(index + 1);
            View destination = getChildAt(shifted + 1);
            slot.animate().cancel();
            if (ValueAnimator.areAnimatorsEnabled()) slot.animate().translationX(destination.getLeft() - slot.getLeft())
                    .translationY(destination.getTop() - slot.getTop()).setDuration(180)
                    .setInterpolator(new PathInterpolator(.22f, .8f, .2f, 1)).start();
            else { slot.setTranslationX(destination.getLeft() - slot.getLeft());
                slot.setTranslationY(destination.getTop() - slot.getTop()); }
        }
    }

    /**
     * Clears translation and elevation of every slot, the add slot included, and cancels running
     * animations first so none can overwrite the reset.
     */
    private void resetPositions() {
        for (int i = 1; i < getChildCount(); i++) { View slot = getChildAt(i); slot.animate().cancel();
            slot.setTranslationX(0); slot.setTranslationY(0); slot.setTranslationZ(0); }
    }

    /**
     * Bumps the generation so any running gesture or pending callback becomes inert, then restores
     * the idle state so a reattached view starts without a drag.
     */
    @Override protected void onDetachedFromWindow() {
        dragGeneration++;
        dragged = null; dropIndex = -1; center.setText(hint); resetPositions();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        super.onDetachedFromWindow();
    }

    /**
     * Returns the item whose slot layout center is closest to (x, y) among those closer than 48dp,
     * or -1 if none is. The add slot is never a candidate, and positions ignore translations, so
     * targets stay fixed while neighbours animate.
     */
    private int nearest(float x, float y) {
        int result = -1;
        double closest = dp(48);
        for (int index = 0; index < count; index++) {
            View slot = getChildAt(index + 1);
            double distance = Math.hypot(x - ((slot.getLeft() + slot.getRight()) / 2f),
                    y - ((slot.getTop() + slot.getBottom()) / 2f));
            if (distance < closest) { closest = distance; result = index; }
        }
        return result;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; 48dp at density 2.75 gives 132.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Height is set exactly to the width size capped at 364dp; a wider view keeps its width,
        // and the ring then follows the smaller dimension.
        int height = Math.min(MeasureSpec.getSize(widthSpec), dp(364));
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Leaves 32dp between the circle and the nearer edge, room for half of a 48dp slot; onDraw
        // strokes this same circle.
        float radius = Math.min(getWidth(), getHeight()) / 2f - dp(32);
        center.layout((int) cx - center.getMeasuredWidth() / 2, (int) cy - center.getMeasuredHeight() / 2,
                (int) cx + center.getMeasuredWidth() / 2, (int) cy + center.getMeasuredHeight() / 2);
        for (int index = 1; index < getChildCount(); index++) {
            View child = getChildAt(index);
            // Child i sits at -90 + 30·(i-1) degrees: the first slot is at the top and each next
            // one 30 degrees clockwise, since screen y grows downward; child 4 (item index 3) is
            // at 0 degrees, right of center.
            double degree = -90 + (index - 1) * 30;
            double angle = Math.toRadians(degree);
            int childX = Math.round(cx + (float) Math.cos(angle) * radius);
            int childY = Math.round(cy + (float) Math.sin(angle) * radius);
            int childHalf = child.getMeasuredWidth() / 2;
            child.layout(childX - childHalf, childY - childHalf, childX + childHalf, childY + childHalf);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(dark ? 0xff353b46 : 0xffe5eaf2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                Math.min(getWidth(), getHeight()) / 2f - dp(32), paint);
        // Outlines the home slot of the current drop target with a 28dp circle, just outside the
        // 24dp slot radius.
        if (dropIndex >= 0) {
            View child = getChildAt(dropIndex + 1);
            paint.setColor(0xff3482ff);
            canvas.drawCircle((child.getLeft() + child.getRight()) / 2f,
                    (child.getTop() + child.getBottom()) / 2f, dp(28), paint);
        }
    }
}

/*
 * Turns list rows into reorderable menu entries: bind adds a drag handle whose gesture drags the
 * row, shifts its neighbours, auto-scrolls the list and reports the chosen index through the move
 * callback, and it also offers accessibility move actions. Row bindings live in a weak map and are
 * refreshed from the current RingContent by syncPositions before use. Static state (pendingDrop,
 * animatedList, cancelDrag, dragGeneration) allows one drag at a time and lets stale events and
 * callbacks detect that they are outdated. The host must call beforeContentUpdate and
 * afterContentUpdate around applying a move, and beginGroupDraw and endGroupDraw around drawing
 * the list.
 */
package com.bratevo.enhance.v2;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

final class MenuPickerViews {
    /**
     * Weak keys let dropped rows be collected; each bind replaces the entry, and gestures compare
     * rows.get(row) with their own binding to notice that the row was rebound.
     */
    private static final WeakHashMap<View, Row> rows = new WeakHashMap<>();
    /**
     * While set, new drags are ignored on ACTION_DOWN; finish clears it.
     */
    private static DropHandoff pendingDrop;
    private static ViewGroup animatedList;
    /**
     * Cancels the active gesture; a new ACTION_DOWN runs it first so an older drag is reset.
     */
    private static Runnable cancelDrag;
    /**
     * Bumped by every ACTION_DOWN and every effective cancel; gestures keep their own copy and
     * drop events, frames and end actions once it no longer matches.
     */
    private static long dragGeneration;

    private static final class Row {
        final String id;
        /**
         * Index of the id in the content, or -1 once syncPositions cannot find it.
         */
        int position;

        Row(String id, int position) {
            this.id = id;
            this.position = position;
        }
    }

    // Keeps dragged rows in place until the list has laid out the reordered content.
    private static final class DropHandoff implements ViewTreeObserver.OnPreDrawListener,
            View.OnAttachStateChangeListener {
        final ViewGroup list;
        final ArrayList<View> views;
        final ViewTreeObserver observer;
        final Runnable finished;
        final Runnable timeout = this::finish;
        Object animator;
        Method setter;
        boolean prepared;
        boolean ready;
        boolean done;

        /**
         * Lifecycle: prepare runs before the content update, layout after it, and finish on the
         * first pre-draw after that layout, on detach, or when the 1500 ms timeout fires,
         * whichever comes first.
         */
        DropHandoff(ViewGroup list, ArrayList<View> views, Runnable finished) {
            this.list = list;
            // Copied so later edits to the gesture's sibling list do not change what finish
            // resets.
            this.views = new ArrayList<>(views);
            this.finished = finished;
            observer = list.getViewTreeObserver();
            list.addOnAttachStateChangeListener(this);
            list.postDelayed(timeout, 1500);
        }

        void prepare() {
            if (prepared || done) return;
            prepared = true;
            try {
                // Reflection reaches an item animator on any list class that has one; if
                // getItemAnimator is absent the exception skips the setter search, setter stays
                // null and finish restores nothing.
                animator = list.getClass().getMethod("getItemAnimator").invoke(list);
                for (Method method : list.getClass().getMethods()) {
                    if (method.getName().equals("setItemAnimator") && method.getParameterCount() == 1) {
                        setter = method;
                        break;
                    }
                }
                // Wrapping null in an array passes one null argument instead of a null argument
                // array.
                if (setter != null) setter.invoke(list, new Object[] {null});
            } catch (ReflectiveOperationException error) {
                Log.w("BrateVoSettings", "Cannot pause menu reorder animator", error);
            }
            // Clears drag offsets before the new order is laid out.
            reset(views);
            // Until ready, onPreDraw returns false and the frame is skipped, so the cleared
            // offsets are not shown over the old layout.
            observer.addOnPreDrawListener(this);
        }

        void layout() {
            if (!prepared || done) return;
            // Posting defers ready until after the current update has returned; the layout request
            // then makes the next pre-draw follow a layout of the new order.
            list.post(() -> {
                if (done) return;
                ready = true;
                list.requestLayout();
                list.invalidate();
            });
        }

        @Override
        public boolean onPreDraw() {
            // false cancels this draw pass; once ready, finish runs and the laid-out frame is
            // drawn.
            if (!ready) return false;
            finish();
            return true;
        }

        /**
         * Idempotent through done. Listeners and the timeout are removed before translations are
         * reset, pendingDrop is cleared before finished runs, so the gesture may start a new drag
         * at once.
         */
        void finish() {
            if (done) return;
            done = true;
            list.removeCallbacks(timeout);
            // The observer was captured at construction; removing from one that is no longer alive
            // would throw IllegalStateException.
            if (observer.isAlive()) observer.removeOnPreDrawListener(this);
            list.removeOnAttachStateChangeListener(this);
            reset(views);
            if (setter != null) {
                try {
                    setter.invoke(list, animator);
                } catch (ReflectiveOperationException error) {
                    Log.w("BrateVoSettings", "Cannot restore menu animator", error);
                }
            }
            if (pendingDrop == this) pendingDrop = null;
            finished.run();
            if (animatedList == list) animatedList = null;
        }

        @Override
        public void onViewAttachedToWindow(View view) {}

        @Override
        public void onViewDetachedFromWindow(View view) {
            finish();
        }
    }

    // Temporarily clears row translations so the group draws at layout positions.
    static Map<View, Float> beginGroupDraw(ViewGroup group) {
        // Returns null for any other group, which endGroupDraw ignores. A bound child at
        // translationY 40 is saved as 40, drawn at 0, then restored to 40; the two calls must be
        // paired around the draw.
        if (group != animatedList) return null;
        Map<View, Float> saved = new IdentityHashMap<>();
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (rows.containsKey(child) && child.getTranslationY() != 0f) {
                saved.put(child, child.getTranslationY());
                child.setTranslationY(0f);
            }
        }
        return saved;
    }

    static void endGroupDraw(Map<View, Float> saved) {
        if (saved == null) return;
        for (Map.Entry<View, Float> entry : saved.entrySet()) {
            entry.getKey().setTranslationY(entry.getValue());
        }
    }

    /**
     * Only acts when the pending drop belongs to this same list.
     */
    static void beforeContentUpdate(View group) {
        if (pendingDrop != null && pendingDrop.list == group) pendingDrop.prepare();
    }

    static void afterContentUpdate(View group) {
        if (pendingDrop != null && pendingDrop.list == group) pendingDrop.layout();
    }

    static void bind(View row, String id, Supplier<RingContent> content,
                     BiConsumer<String, Integer> move) {
        // Rows are reused, so every earlier animation, offset, handle, listener, pressed state and
        // binding is undone before the row is bound again.
        float density = row.getResources().getDisplayMetrics().density;
        row.animate().cancel();
        row.setTranslationY(0f);
        row.setTranslationZ(0f);
        View frame = row.findViewById(android.R.id.widget_frame);
        // Without a LinearLayout widget frame, or when the id is missing from the content, the row
        // gets no handle.
        if (!(frame instanceof LinearLayout)) return;
        LinearLayout box = (LinearLayout) frame;
        // The tag finds the handle added by an earlier bind so handles never stack.
        View old = box.findViewWithTag("bratevo.reorder");
        if (old != null) box.removeView(old);
        row.setOnDragListener(null);
        row.setPressed(false);
        rows.remove(row);
        RingContent boundContent = content.get();
        RingContent.Item item = boundContent.find(id);
        if (item == null) return;
        // The index at bind time; syncPositions refreshes it before each gesture and accessibility
        // query.
        Row binding = new Row(id, boundContent.items.indexOf(item));
        rows.put(row, binding);
        TextView handle = new TextView(row.getContext());
        handle.setTag("bratevo.reorder");
        handle.setText("≡");
        handle.setTextSize(26);
        handle.setGravity(Gravity.CENTER);
        boolean dark = (row.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        handle.setTextColor(dark ? 0xff959ba5 : 0xff858b96);
        // Spoken description built around the entry's label.
        handle.setContentDescription("拖动" + MenuEntry.label(row.getContext(), id) + "调整顺序");
        handle.setFocusable(true);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        // Handle touch target of 48×52 dp.
        box.addView(handle, new LinearLayout.LayoutParams(Math.round(48 * density),
                Math.round(52 * density)));
        class DragGesture implements View.OnTouchListener, View.OnAttachStateChangeListener {
            /**
             * Reusable buffer for screen coordinates.
             */
            final int[] location = new int[2];
            /**
             * Bound children of the list with valid positions; it includes the dragged row itself.
             */
            final ArrayList<View> siblings = new ArrayList<>();
            /**
             * Last offset requested per sibling, used to avoid restarting an identical animation.
             */
            final Map<View, Float> shifts = new IdentityHashMap<>();
            final Runnable cancellation = this::cancel;
            final Runnable scrollFrame = this::scroll;
            ViewGroup list;
            boolean tracking;
            boolean moving;
            boolean settling;
            long generation;
            int position;
            int itemCount;
            /**
             * Index the row would take if dropped now; position is its index when the drag began.
             */
            int destination;
            float startY;
            float pointerY;
            /**
             * Pointer offset inside the row, so the row does not jump under the finger.
             */
            float grabY;
            long lastFrame;
            /**
             * Fractional scroll pixels carried over to the next frame.
             */
            float scrollRemainder;
            Drawable background;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Every early exit still returns true so the handle keeps the event stream.
                    if (pendingDrop != null || settling || row.getParent() == null
                            || rows.get(row) != binding) return true;
                    RingContent current = content.get();
                    syncPositions(current);
                    // A -1 position means the id is no longer in the content.
                    if (binding.position < 0) return true;
                    if (cancelDrag != null) cancelDrag.run();
                    cancelDrag = cancellation;
                    ViewParent parent = row.getParent();
                    if (!(parent instanceof ViewGroup)) return true;
                    list = (ViewGroup) parent;
                    position = binding.position;
                    itemCount = current.items.size();
                    tracking = true;
                    generation = ++dragGeneration;
                    startY = event.getRawY();
                    pointerY = startY;
                    moving = false;
                    destination = position;
                    row.getLocationOnScreen(location);
                    // Pointer at raw Y 900 over a row whose screen top is 860 gives grabY 40; the
                    // row top then follows the pointer minus 40.
                    grabY = pointerY - location[1];
                    // Keeps the list from taking over the gesture as a scroll.
                    list.requestDisallowInterceptTouchEvent(true);
                    siblings.clear();
                    shifts.clear();
                    collect();
                    return true;
                }
                // Events after a cancel, a newer drag or a rebind are swallowed.
                if (!tracking || generation != dragGeneration || rows.get(row) != binding) return true;
                // A second finger cancels the drag.
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    cancel();
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    pointerY = event.getRawY();
                    float delta = pointerY - startY;
                    // The drag only lifts after the touch slop is passed; it then raises the row
                    // on a rounded background, marks the list for beginGroupDraw and starts the
                    // scroll frames.
                    if (!moving
                            && Math.abs(delta) > ViewConfiguration.get(view.getContext())
                            .getScaledTouchSlop()) {
                        moving = true;
                        animatedList = list;
                        background = row.getBackground();
                        GradientDrawable shade = new GradientDrawable();
                        shade.setColor(dark ? 0xff252527 : 0xffffffff);
                        shade.setCornerRadius(16 * density);
                        row.setBackground(shade);
                        row.setTranslationZ(8 * density);
                        lastFrame = SystemClock.uptimeMillis();
                        scrollRemainder = 0f;
                        row.postOnAnimation(scrollFrame);
                    }
                    if (moving) updatePosition();
                    return true;
                }
                if (event.getActionMasked() != MotionEvent.ACTION_UP
                        && event.getActionMasked() != MotionEvent.ACTION_CANCEL) return true;
                // Only ACTION_UP applies the final pointer; ACTION_CANCEL drops the row back in
                // its original slot.
                if (moving && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    pointerY = event.getRawY();
                    updatePosition();
                }
                tracking = false;
                row.removeCallbacks(scrollFrame);
                if (row.getParent() != null) row.getParent().requestDisallowInterceptTouchEvent(false);
                boolean needsMove = moving && event.getActionMasked() == MotionEvent.ACTION_UP
                        && destination != position;
                if (moving) {
                    row.setBackground(background);
                    row.setTranslationZ(0f);
                }
                if (needsMove) {
                    settling = true;
                    // Aligns the row with the destination slot. Moving down aligns bottoms: a row
                    // with top 100 and height 50 and a sibling bottom of 300 give 300 - 50 - 100 =
                    // 150. Moving up aligns tops.
                    float translation = 0f;
                    for (View sibling : siblings) {
                        Row siblingBinding = rows.get(sibling);
                        if (siblingBinding != null && siblingBinding.position == destination) {
                            translation = (destination > position ? sibling.getBottom() - row.getHeight()
                                    : sibling.getTop()) - row.getTop();
                        }
                    }
                    row.animate()
                            .translationY(translation)
                            .setDuration(100)
                            .withEndAction(() -> {
                                // Skipped when a newer drag began, the row was rebound or it left
                                // the window; cancel then ends the settling state and, for the
                                // current drag, puts the neighbours back.
                                if (generation != dragGeneration || rows.get(row) != binding
                                        || !row.isAttachedToWindow()) {
                                    cancel();
                                    return;
                                }
                                // The handoff exists before move runs, so the host's content
                                // update finds it through beforeContentUpdate; its finish callback
                                // ends the settling state.
                                pendingDrop = new DropHandoff(list, siblings, () -> {
                                    settling = false;
                                    if (cancelDrag == cancellation) cancelDrag = null;
                                });
                                move.accept(id, destination);
                            }).start();
                } else {
                    // siblings contains the row as well, so it also glides back; its end action
                    // clears animatedList only when no newer drag has started.
                    for (View sibling : siblings) {
                        sibling.animate().translationY(0f).setDuration(140);
                        if (sibling == row) {
                            sibling.animate().withEndAction(() -> {
                                if (generation == dragGeneration && animatedList == list) animatedList = null;
                            });
                        }
                        sibling.animate().start();
                    }
                    if (cancelDrag == cancellation) cancelDrag = null;
                }
                moving = false;
                return true;
            }

            /**
             * Drops views that left the list, were rebound or fall out of range, then adds newly
             * bound children; it runs before each update because scrolling can recycle rows.
             */
            private void collect() {
                siblings.removeIf(view -> {
                    Row siblingBinding = rows.get(view);
                    return view.getParent() != list || siblingBinding == null
                            || siblingBinding.position < 0 || siblingBinding.position >= itemCount;
                });
                shifts.keySet().retainAll(siblings);
                for (int index = 0; index < list.getChildCount(); index++) {
                    View child = list.getChildAt(index);
                    Row childBinding = rows.get(child);
                    if (childBinding != null && childBinding.position >= 0
                            && childBinding.position < itemCount && !siblings.contains(child)) {
                        siblings.add(child);
                    }
                }
            }

            private void updatePosition() {
                collect();
                list.getLocationOnScreen(location);
                // The row top that would keep the pointer at grabY, in list coordinates.
                float localY = pointerY - location[1] - grabY;
                float minimum = row.getTop();
                float maximum = row.getBottom() - row.getHeight();
                for (View sibling : siblings) {
                    minimum = Math.min(minimum, sibling.getTop());
                    maximum = Math.max(maximum, sibling.getBottom() - row.getHeight());
                }
                // Clamps to the span of the bound rows and the padded list area; listBottom never
                // falls below listTop, so the range cannot invert.
                float listTop = Math.max(minimum, list.getPaddingTop());
                float listBottom = Math.max(listTop,
                        Math.min(maximum, list.getHeight() - list.getPaddingBottom() - row.getHeight()));
                float top = Math.max(listTop, Math.min(listBottom, localY));
                row.setTranslationY(top - row.getTop());
                float draggedCenter = top + row.getHeight() / 2f;
                int target = position;
                // The target moves past a sibling once the dragged center reaches its center minus
                // half a row height. For position 2, row height 60 and a sibling at index 3
                // spanning 180 to 240, a dragged center of 180 or more makes the target 3.
                for (View sibling : siblings) {
                    Row siblingBinding = rows.get(sibling);
                    if (siblingBinding == null || sibling == row) continue;
                    float center = (sibling.getTop() + sibling.getBottom()) / 2f;
                    if (siblingBinding.position > position
                            && draggedCenter >= center - row.getHeight() / 2f) {
                        target = Math.max(target, siblingBinding.position);
                    }
                    if (siblingBinding.position < position
                            && draggedCenter <= center + row.getHeight() / 2f) {
                        target = Math.min(target, siblingBinding.position);
                    }
                }
                destination = target;
                // Rows between the start and destination step one row height against the drag;
                // with position 1 and destination 3, the rows at 2 and 3 move up by the height and
                // all others return to 0.
                for (View sibling : siblings) {
                    Row siblingBinding = rows.get(sibling);
                    if (sibling == row || siblingBinding == null) continue;
                    float shift = 0f;
                    if (siblingBinding.position > position && siblingBinding.position <= destination) {
                        shift = -row.getHeight();
                    } else if (siblingBinding.position < position && siblingBinding.position >= destination) {
                        shift = row.getHeight();
                    }
                    Float previous = shifts.put(sibling, shift);
                    // Unboxed float comparison; an unchanged shift does not restart its animation.
                    if (previous != null && previous == shift) continue;
                    sibling.animate().translationY(shift).setDuration(140).start();
                }
            }

            // Auto-scrolls the list while the pointer is near its top or bottom edge.
            private void scroll() {
                if (!tracking || !moving || generation != dragGeneration
                        || rows.get(row) != binding || row.getParent() != list) return;
                long now = SystemClock.uptimeMillis();
                // Frame time is clamped to 0..32 ms so a late frame does not jump.
                float deltaSeconds = Math.min(32, Math.max(0, now - lastFrame)) / 1000f;
                lastFrame = now;
                list.getLocationOnScreen(location);
                float pointerInList = pointerY - location[1];
                // The edge zone is 64 dp or a third of the padded height, whichever is smaller.
                float zone = Math.min(64 * density, (list.getHeight() - list.getPaddingTop()
                        - list.getPaddingBottom()) / 3f);
                float direction = 0f;
                if (zone > 0f && pointerInList < list.getPaddingTop() + zone) {
                    direction = -Math.min(1f, (list.getPaddingTop() + zone - pointerInList) / zone);
                } else if (zone > 0f && pointerInList > list.getHeight() - list.getPaddingBottom() - zone) {
                    direction = Math.min(1f, (pointerInList - list.getHeight() + list.getPaddingBottom()
                            + zone) / zone);
                }
                // Speed grows with the square of the zone depth and keeps its sign. At density 2
                // with a 128 px zone, a pointer 32 px below the padded top gives direction -0.75
                // and speed -675 px/s, about -10.8 px in a 16 ms frame.
                float speed = Math.signum(direction) * direction * direction * 600 * density;
                float delta = speed * deltaSeconds;
                if (direction == 0f || !list.canScrollVertically(direction < 0f ? -1 : 1)) {
                    scrollRemainder = 0f;
                } else {
                    collect();
                    // When the first or last item is bound, scrolling stops once it reaches the
                    // padded edge; otherwise it is unbounded.
                    float maximum = Float.MAX_VALUE;
                    for (View sibling : siblings) {
                        Row siblingBinding = rows.get(sibling);
                        if (siblingBinding == null) continue;
                        if (direction < 0f && siblingBinding.position == 0) {
                            maximum = Math.max(0, list.getPaddingTop() - sibling.getTop());
                        }
                        if (direction > 0f && siblingBinding.position == itemCount - 1) {
                            maximum = Math.max(0, sibling.getBottom() - list.getHeight()
                                    + list.getPaddingBottom());
                        }
                    }
                    float amount = Math.copySign(Math.min(Math.abs(delta + scrollRemainder), maximum),
                            direction);
                    // Truncation keeps the fraction; 10.8 px scrolls 10 and carries 0.8.
                    int pixels = (int) amount;
                    scrollRemainder = amount - pixels;
                    if (pixels != 0) list.scrollBy(0, pixels);
                }
                // Rechecked because scrolling can rebind or detach the row before the next frame
                // is scheduled.
                if (!tracking || generation != dragGeneration || rows.get(row) != binding
                        || row.getParent() != list) return;
                updatePosition();
                row.postOnAnimation(scrollFrame);
            }

            private void cancel() {
                tracking = false;
                settling = false;
                row.removeCallbacks(scrollFrame);
                if (cancelDrag == cancellation) cancelDrag = null;
                // Only the current gesture bumps the generation and undoes the visuals; an
                // outdated one just stops itself.
                if (generation != dragGeneration) return;
                dragGeneration++;
                if (moving) row.setBackground(background);
                moving = false;
                reset(siblings);
                if (animatedList == list) animatedList = null;
                if (row.getParent() != null) row.getParent().requestDisallowInterceptTouchEvent(false);
            }

            @Override
            public void onViewAttachedToWindow(View view) {}

            @Override
            public void onViewDetachedFromWindow(View view) {
                // During settling the drop handoff owns cleanup, so detaching does not cancel.
                if (!settling) cancel();
            }
        }
        DragGesture drag = new DragGesture();
        handle.setOnTouchListener(drag);
        handle.addOnAttachStateChangeListener(drag);
        handle.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                RingContent current = content.get();
                syncPositions(current);
                int position = binding.position;
                // Forward and backward actions are offered only where a neighbour slot exists.
                if (position > 0) {
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                            AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD.getId(),
                            "向前移动"));
                }
                if (position >= 0 && position < current.items.size() - 1) {
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                            AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD.getId(),
                            "向后移动"));
                }
            }

            @Override
            public boolean performAccessibilityAction(View view, int action, Bundle args) {
                RingContent current = content.get();
                syncPositions(current);
                int position = binding.position;
                if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD.getId()
                        && position > 0) {
                    // These moves go straight to the callback without a drop handoff.
                    move.accept(id, position - 1);
                    return true;
                }
                if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD.getId()
                        && position >= 0 && position < current.items.size() - 1) {
                    move.accept(id, position + 1);
                    return true;
                }
                return super.performAccessibilityAction(view, action, args);
            }
        });
    }

    /**
     * Refreshes every bound row, not only the caller's, so sibling positions match the content.
     */
    private static void syncPositions(RingContent current) {
        for (Row binding : rows.values()) {
            RingContent.Item item = current.find(binding.id);
            binding.position = item == null ? -1 : current.items.indexOf(item);
        }
    }

    private static void reset(ArrayList<View> views) {
        for (View view : views) {
            // Running animations are cancelled first so they cannot overwrite the zeroed offsets.
            view.animate().cancel();
            view.setTranslationY(0f);
            view.setTranslationZ(0f);
        }
    }

}

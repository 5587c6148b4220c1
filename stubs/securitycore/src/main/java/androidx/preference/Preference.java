// Stand-in for the settings host's androidx.preference.Preference (com.miui.securitycore): the
// members the module's settings pages call, by the names they call them.
package androidx.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Preference {
    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    private static long nextId;
    private final Context context;
    long mId = nextId++;
    private String key;
    private CharSequence title;
    private CharSequence summary;
    private Drawable icon;
    private int order = Integer.MAX_VALUE;
    private int layout;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean selectable = true;
    PreferenceGroup parent;
    PreferenceManager manager;
    private OnPreferenceChangeListener changeListener;
    private OnPreferenceClickListener clickListener;

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        // The host's default row (androidx's R.layout.preference).
        layout = context.getResources().getIdentifier("preference", "layout", context.getPackageName());
    }

    public Preference(Context context) { this(context, null); }

    public long getId() { return mId; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public CharSequence getTitle() { return title; }
    public void setTitle(CharSequence title) { this.title = title; }
    public void setSummary(CharSequence summary) { this.summary = summary; }
    public void setIcon(Drawable icon) { this.icon = icon; }
    public void setIcon(int id) { icon = context.getDrawable(id); }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public int getLayoutResource() { return layout; }
    public void setLayoutResource(int layout) { this.layout = layout; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setSelectable(boolean selectable) { this.selectable = selectable; }
    /**
     * Ignored here; androidx keeps this flag, which decides whether the value is saved.
     */
    public void setPersistent(boolean persistent) {}
    public void setIconSpaceReserved(boolean reserved) {}
    public PreferenceGroup getParent() { return parent; }
    public void onAttachedToHierarchy(PreferenceManager manager) { this.manager = manager; }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    public boolean callChangeListener(Object newValue) {
        return changeListener == null || changeListener.onPreferenceChange(this, newValue);
    }

    /** A tap on the row. */
    public void performClick() {
        if (!enabled || !selectable) return;
        onClick();
        // Unlike androidx, the listener's result is ignored, and no tree-click listener or intent
        // follows it.
        if (clickListener != null) clickListener.onPreferenceClick(this);
    }

    protected void onClick() {}

    public void onBindViewHolder(G holder) {
        View row = holder.itemView;
        row.setEnabled(enabled);
        if (row.findViewById(android.R.id.title) instanceof TextView text) text.setText(title);
        // Hidden only for null here; androidx also hides an empty summary, and an empty title
        // likewise.
        if (row.findViewById(android.R.id.summary) instanceof TextView text) {
            text.setText(summary);
            text.setVisibility(summary == null ? View.GONE : View.VISIBLE);
        }
        if (row.findViewById(android.R.id.icon) instanceof ImageView image) {
            image.setImageDrawable(icon);
            image.setVisibility(icon == null ? View.GONE : View.VISIBLE);
        }
    }
}

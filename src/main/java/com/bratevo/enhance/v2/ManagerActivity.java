/*
 * The module app's launcher window, built in code: the connection state of the four hooked
 * processes (runtimeStatus) with the adapter plugins (AdapterInfoCache), the display model, export
 * and import of the settings through the Storage Access Framework, and the update switch with a
 * manual check. onCreate syncs the daily update job with the switch; onResume rereads the status.
 */
package com.bratevo.enhance.v2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class ManagerActivity extends Activity {
    /**
     * Request codes for the two document pickers; onActivityResult tells export from import by
     * them, so they only need to differ.
     */
    private static final int EXPORT = 1, IMPORT = 2;
    /**
     * Pairs of entries: the even index is the key in the runtimeStatus bundle (read as a boolean,
     * and with "Version" appended as the version string), and the odd index is the label shown.
     */
    private static final String[] PROCESSES = {"input", "系统输入", "ui", "系统界面",
            "motion", "触控服务", "settings", "设置"};
    /**
     * Pairs of entries: the even index is the model key stored through UiPreferences and kept as
     * the radio button's tag, and the odd index is the label.
     */
    private static final String[] MODELS = {"auto", "自动识别", "standard", "标准版焦点笔",
            "pro", "焦点笔 Pro"};
    /**
     * status sits at the top of root and is rebuilt on every resume; the rest of root is built
     * once in onCreate.
     */
    private LinearLayout root, status;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Runs on every creation, so the scheduled job follows the stored switch state even if it
        // was changed elsewhere.
        UpdateCheckJob.sync(this);
        // The update check's notification shows only with this grant.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(8), dp(16), dp(16));
        // Left empty here; onResume, which always follows onCreate, fills it.
        status = new LinearLayout(this);
        status.setOrientation(LinearLayout.VERTICAL);
        root.addView(status);

        header(root, "界面型号");
        RadioGroup models = new RadioGroup(this);
        String current = UiPreferences.model(this);
        // Steps by two over the pairs. If the stored model matches no key, no button starts
        // checked.
        for (int i = 0; i < MODELS.length; i += 2) {
            RadioButton option = new RadioButton(this);
            option.setId(View.generateViewId());
            option.setText(MODELS[i + 1]);
            option.setTag(MODELS[i]);
            models.addView(option);
            // check() runs before the listener is set at the next step, so the initial selection
            // does not write the preference back.
            if (MODELS[i].equals(current)) models.check(option.getId());
        }
        models.setOnCheckedChangeListener((group, id) -> {
            try {
                // The checked button's tag holds the model key, not its label.
                UiPreferences.model(this, (String) group.findViewById(id).getTag());
            } catch (RuntimeException error) {
                toast("无法保存界面型号：" + error.getMessage());
            }
        });
        root.addView(models);

        header(root, "设置备份");
        LinearLayout backup = new LinearLayout(this);
        backup.addView(button("导出设置", v -> startActivityForResult(
                new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, "bratevo-settings.json"), EXPORT)));
        // Any MIME type is accepted so that backups not labelled as JSON can still be picked;
        // decode judges the content.
        backup.addView(button("导入设置", v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"), IMPORT)));
        root.addView(backup);

        header(root, "更新");
        Switch updates = new Switch(this);
        updates.setText("每天检查新版本");
        // Set before the listener, so the initial state does not call setEnabled.
        updates.setChecked(UpdateChecker.isEnabled(this));
        updates.setOnCheckedChangeListener((v, on) -> UpdateChecker.setEnabled(this, on));
        root.addView(updates);
        // The check runs on a new thread, off the UI thread.
        root.addView(button("立即检查更新", v -> new Thread(() ->
                UpdateChecker.check(getApplicationContext(), true, null)).start()));

        // The sections can be taller than the screen, so root scrolls.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without clearing, each resume would append a second copy of the status rows.
        status.removeAllViews();
        Bundle runtime = getContentResolver().call(ConfigProvider.URI, "runtimeStatus", null, null);
        header(status, "运行状态");
        for (int i = 0; i < PROCESSES.length; i += 2) {
            // Bundle.getBoolean returns false for a missing key, so a process absent from the
            // reply shows as not connected.
            boolean alive = runtime.getBoolean(PROCESSES[i]);
            status.addView(row(null, PROCESSES[i + 1], alive
                    ? "已连接 · " + runtime.getString(PROCESSES[i] + "Version") : "未连接"));
        }
        header(status, "适配插件");
        String[] plugins = runtime.getStringArray("writerPlugins");
        boolean[] alive = runtime.getBooleanArray("writerAlive");
        // Null arrays become empty ones, so refresh always receives arrays; it returns the list of
        // adapters to show.
        List<AdapterInfo> adapters = AdapterInfoCache.INSTANCE.refresh(this,
                plugins == null ? new String[0] : plugins, alive == null ? new boolean[0] : alive);
        if (adapters.isEmpty()) status.addView(row(null, "未安装适配插件", ""));
        for (AdapterInfo adapter : adapters) {
            status.addView(row(adapter, adapter.getLabel(), "版本 " + adapter.getVersionName()
                    + (adapter.getInstalled() ? " · 已安装" : " · 未安装")
                    + (adapter.getAlive() ? " · 已连接" : " · 未连接")));
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled picker can return null data, so both the result code and the uri are
        // checked.
        Uri uri = data == null ? null : data.getData();
        if (result != RESULT_OK || uri == null) return;
        if (request == EXPORT) {
            // Mode "wt" truncates the file, so a shorter export leaves no tail of an older file.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                out.write(ConfigBackup.encode(ConfigStore.read(this)).getBytes(StandardCharsets.UTF_8));
                toast("设置已导出");
            } catch (Exception error) {
                toast("导出失败：" + error.getMessage());
            }
        } else if (request == IMPORT) {
            // Decode validates the whole file before restore writes anything, so a damaged or
            // foreign file leaves the settings as they were.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                // Reading at most MAX_BYTES + 1 bytes bounds the read but keeps a longer file
                // distinguishable from one exactly at the limit. For example, if MAX_BYTES were
                // 1000, a 5000-byte file would yield 1001 bytes.
                String text = new String(in.readNBytes(ConfigBackup.MAX_BYTES + 1), StandardCharsets.UTF_8);
                // A false restore becomes an exception, so every failure reaches the one catch and
                // its toast.
                if (!ConfigStore.restore(this, ConfigBackup.decode(text)))
                    throw new IllegalStateException("无法保存设置");
                toast("设置已导入");
            } catch (Exception error) {
                // A JSONException shows a fixed "damaged file" text instead of the parser's
                // message; other errors show their own message.
                toast("导入失败，设置未更改：" + (error instanceof JSONException
                        ? "文件已损坏" : error.getMessage()));
            }
        }
    }

    /**
     * Only adapter rows get an icon, and only they indent the label by 12dp to clear it.
     */
    private View row(AdapterInfo adapter, String label, String state) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        if (adapter != null) {
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(adapter.getIcon());
            row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        }
        TextView name = new TextView(this);
        name.setText(label);
        name.setTextSize(16);
        name.setPadding(adapter == null ? 0 : dp(12), 0, 0, 0);
        // Width 0 with weight 1 gives the label all spare width, pushing the state text to the
        // row's right end.
        row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView value = new TextView(this);
        value.setText(state);
        row.addView(value);
        return row;
    }

    private void header(LinearLayout parent, String text) {
        TextView title = new TextView(this);
        title.setText(text);
        title.setTextSize(14);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xff1e88e5);
        // The 16dp top padding separates each section from the one above.
        title.setPadding(0, dp(16), 0, dp(4));
        parent.addView(title);
    }

    private Button button(String text, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(click);
        return button;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds half up: at density 2.75, dp(16) is 44 and dp(6) is
        // round(16.5), which is 17.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

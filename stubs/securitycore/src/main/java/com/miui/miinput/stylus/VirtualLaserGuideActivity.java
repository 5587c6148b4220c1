// Stand-in for the settings host's virtual laser guide: b shows guide page n with its caption in
// tip_tv.
package com.miui.miinput.stylus;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class VirtualLaserGuideActivity extends FragmentActivity {
    private TextView tip;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tip = new TextView(this);
        tip.setId(getResources().getIdentifier("tip_tv", "id", getPackageName()));
        setContentView(tip);
    }

    void b(int page) { tip.setText("第 " + (page + 1) + " 页"); }
}

// Stand-in for the settings host's androidx.fragment.app.Fragment. The lifecycle calls
// (onCreate, onViewCreated, onResume, onDestroy) are the caller's part: the module hooks them, so a
// run makes them through XposedBridge.invokeHooked as the patched host would.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class Fragment {
    Activity activity;
    String tag;

    public Activity getActivity() { return activity; }
    public Context requireContext() { return activity; }
    public String getTag() { return tag; }
    public void onCreate(Bundle savedInstanceState) {}
    public void onViewCreated(View view, Bundle savedInstanceState) {}
    public void onResume() {}
    public void onDestroy() {}
}

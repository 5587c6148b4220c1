// Stand-in for the settings host's androidx.recyclerview.widget.F (R8 name of RecyclerView.State).
package androidx.recyclerview.widget;

public class F {}

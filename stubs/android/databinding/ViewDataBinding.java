/*
 * Stand-in for the data-binding runtime's ViewDataBinding, which no registry here serves.
 * It holds only what this app uses: the root view of a bound layout.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View mRoot;

    protected ViewDataBinding(View root) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }
}

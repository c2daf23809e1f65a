// Stand-in for the data-binding runtime's ViewDataBinding (databinding-runtime is not served):
// a binding holds its layout's root view and refreshes its views in executeBindings.
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    /** Applies the bound variables to the views. */
    protected abstract void executeBindings();
}

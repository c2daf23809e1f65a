// Stand-in for the data-binding runtime's DataBindingUtil: reads the root view's
// "layout/<name>_0" tag and asks the app's generated-style mapper,
// androidx.databinding.DataBinderMapperImpl, for that layout's binding.
package androidx.databinding;

import android.view.View;

public final class DataBindingUtil {
    public interface Mapper {
        ViewDataBinding getDataBinder(View root, String layoutTag);
    }

    private static Mapper mapper;

    private DataBindingUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(View root) {
        Object tag = root.getTag();
        if (!(tag instanceof String)) {
            throw new IllegalArgumentException("View is not a binding layout");
        }
        // Asks the mapper anew on every call, whereas the runtime first returns a binding already
        // attached to the view.
        ViewDataBinding binding = getMapper().getDataBinder(root, (String) tag);
        if (binding == null) {
            throw new IllegalArgumentException("View is not a binding layout. Tag: " + tag);
        }
        return (T) binding;
    }

    private static synchronized Mapper getMapper() {
        if (mapper == null) {
            try {
                mapper = (Mapper) Class.forName("androidx.databinding.DataBinderMapperImpl").getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return mapper;
    }
}

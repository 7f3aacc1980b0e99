// Stand-in for AndroidX core's ContextCompat, which is not served here: only the member the app
// calls, doing the work through the framework's own Context.getDrawable.
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ContextCompat {
    private ContextCompat() {}

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}

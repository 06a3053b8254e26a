package app.core.common;

import android.content.Context;
import android.text.TextUtils;

import com.cool.tv.online.ro.R;

/**
 * The name a module shows in titles: its own name, or the app's name when it has none.
 */
public class ModuleNameUtils {
    public static String getDisplayName(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return context.getString(R.string.app_name);
        }
        return name.trim();
    }
}

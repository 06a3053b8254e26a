/*
 * Shows a single-choice list of article layouts from the layout_entries array, with the matching
 * value from layout_values checked. moduleId, module and listener are set on the instance after
 * newInstance. A choice is saved with app.db.setModuleLayout under moduleId and passed to
 * listener.onLayoutSelected, and then the dialog dismisses itself. On any dismissal the optional
 * dismiss listener runs, and so does the layout listener when it also implements DialogListener.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.cool.tv.online.ro.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

import app.feed.dialog.DialogListener;

/**
 * Lets the user pick a module's article layout; the choice is stored for the module and handed to
 * the listener.
 */
public class LayoutPickerDialog extends DialogFragment {
    public interface LayoutListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public com.appyet.data.Module module;
    public LayoutListener listener;
    public DialogInterface.OnDismissListener dismissListener;

    public static LayoutPickerDialog newInstance() {
        return new LayoutPickerDialog();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] layouts = getResources().getStringArray(R.array.layout_values);
        // checked is the index of the module's current layout, or -1 (nothing checked) when module
        // is null or its layout is not among the values.
        int checked = (module != null) ? Arrays.asList(layouts).indexOf(module.getLayout()) : -1;
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, checked, (dialog, which) -> {
                    ApplicationContext app = (ApplicationContext) requireActivity().getApplicationContext();
                    // The entries and values arrays are read by the same index, so both must list
                    // the layouts in the same order.
                    app.db.setModuleLayout(moduleId, layouts[which]);
                    listener.onLayoutSelected(layouts[which]);
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        if (listener instanceof DialogListener) {
            ((DialogListener) listener).onDialogAction();
        }
    }
}

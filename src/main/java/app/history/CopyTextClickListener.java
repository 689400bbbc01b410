/*
 * Copies a history entry's text to the clipboard when its view is clicked, shows a short
 * confirmation toast, then cancels the bottom sheet that offered the action; the fragment supplies
 * the activity for the clipboard service and the context for the toast.
 */
package app.history;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.renvorio.android.arziroqrplus.ui.fragments.HistoryFragment;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.melletra.android.st.R;

public final class CopyTextClickListener implements View.OnClickListener {
    public final HistoryFragment fragment;
    public final String text;
    public final BottomSheetDialog dialog;

    public CopyTextClickListener(HistoryFragment fragment, String text, BottomSheetDialog dialog) {
        this.fragment = fragment;
        this.text = text;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        ((ClipboardManager) fragment.requireActivity().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("QR", text));

        Context context = fragment.getContext();
        Toast.makeText(context, R.string.scan_result_text_copied, Toast.LENGTH_SHORT).show();
        // The sheet is cancelled only after the copy and toast, so it closes once the user has
        // their confirmation.
        dialog.cancel();
    }
}

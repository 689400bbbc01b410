/*
 * Carries out one action from a history entry's bottom sheet, chosen by the action code given at
 * construction: copy the entry's content to the clipboard with a toast, or hand it to the system
 * as a URI to view. Both paths log the list position first and cancel the sheet last.
 */
package app.history;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.util.LogFormatter;

import com.renvorio.android.arziroqrplus.ui.fragments.HistoryFragment;
import com.renvorio.android.arziroqrplus.util.Logger;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.melletra.android.st.R;

public final class ResultActionClickListener implements View.OnClickListener {
    public final HistoryFragment fragment;
    public final int position;
    public final String url;
    public final BottomSheetDialog dialog;
    public final int action;

    public ResultActionClickListener(HistoryFragment fragment, int position, String url, BottomSheetDialog bottomSheet, int action) {
        this.action = action;
        this.fragment = fragment;
        this.position = position;
        this.url = url;
        this.dialog = bottomSheet;
    }

    @Override
    public final void onClick(View view) {
        final String content = this.url;

        // action 0 copies the content, any other value opens it as a URI
        switch(this.action) {
            case 0:
                Logger.info(LogFormatter.format(position, "start to copy :: current position is:::"));
                ((ClipboardManager) fragment.requireActivity().getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("MSG", content));
                Context context = fragment.getContext();
                Toast.makeText(context, R.string.scan_result_text_copied, Toast.LENGTH_SHORT).show();
                dialog.cancel();
                break;
            default:
                Logger.info("start to open:: current position is:::" + position);
                // Empty content never becomes an intent; the sheet still closes below.
                if (!content.isEmpty()) {
                    // Parsing and launching share one try, so content no installed activity can
                    // handle, which makes startActivity throw, is logged as a warning instead of
                    // crashing the click.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
                        fragment.startActivity(intent);
                    } catch (Exception e) {
                        Logger.warn("Failed to open URL: " + content, e);
                    }
                }
                // Cancelled outside the empty check and the try, so the sheet closes whether
                // opening succeeded, failed or was skipped.
                dialog.cancel();
                break;
        }
    }
}

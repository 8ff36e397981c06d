package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

import model.DialogAction;
import model.ProgressMode;

public class Dialog {
    private final AlertDialog alertDialog;

    public Dialog(Context context, DialogSettings settings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(settings.getTitle())
                .setMessage(settings.getMessage());
        if (settings.getProgressMode() == ProgressMode.INDETERMINATE) {
            ProgressBar progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            builder.setView(progressBar);
        }
        if (settings.getActions().contains(DialogAction.YES)) {
            builder.setPositiveButton(android.R.string.yes, (d, which) -> report(settings, DialogAction.YES));
        }
        if (settings.getActions().contains(DialogAction.NO)) {
            builder.setNegativeButton(android.R.string.no, (d, which) -> report(settings, DialogAction.NO));
        }
        if (settings.getActions().contains(DialogAction.CANCEL)) {
            builder.setNeutralButton(android.R.string.cancel, (d, which) -> report(settings, DialogAction.CANCEL));
        }
        alertDialog = builder.create();
    }

    private void report(DialogSettings settings, DialogAction action) {
        if (settings.getListener() != null) {
            settings.getListener().onAction(this, action);
        }
    }

    public void show() {
        alertDialog.show();
    }

    public void dismiss() {
        alertDialog.dismiss();
    }
}

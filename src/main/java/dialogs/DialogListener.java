package dialogs;

import model.DialogAction;

public interface DialogListener {
    void onAction(Dialog dialog, DialogAction action);
}

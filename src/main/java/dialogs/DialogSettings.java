package dialogs;

import java.util.EnumSet;

import model.DialogAction;
import model.ProgressMode;

public class DialogSettings {
    private final String title;
    private final String message;
    private ProgressMode progressMode = ProgressMode.NONE;
    private EnumSet<DialogAction> actions = EnumSet.noneOf(DialogAction.class);
    private DialogListener listener;

    public DialogSettings(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ProgressMode getProgressMode() {
        return progressMode;
    }

    public void setProgressMode(ProgressMode progressMode) {
        this.progressMode = progressMode;
    }

    public EnumSet<DialogAction> getActions() {
        return actions;
    }

    public void setActions(EnumSet<DialogAction> actions) {
        this.actions = actions;
    }

    public DialogListener getListener() {
        return listener;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
}

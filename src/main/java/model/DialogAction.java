/*
 * The three answers a dialog can give: yes, no or cancel.
 */
package model;

public enum DialogAction {
    YES, NO, CANCEL
}

/*
 * Progress display states: none, or indeterminate with no known fraction.
 */
package model;

public enum ProgressMode {
    NONE, INDETERMINATE
}

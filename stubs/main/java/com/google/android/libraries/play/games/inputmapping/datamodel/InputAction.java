/*
 * Stand-in for the Play Games input-mapping SDK's InputAction: a value that keeps what it is given.
 */
package com.google.android.libraries.play.games.inputmapping.datamodel;

/**
 * Keeps the label, id and controls it is given; this stub exposes them only through toString.
 */
public final class InputAction {
    private final String actionLabel;
    private final long uniqueId;
    private final InputControls inputControls;

    private InputAction(String actionLabel, long uniqueId, InputControls inputControls) {
        this.actionLabel = actionLabel;
        this.uniqueId = uniqueId;
        this.inputControls = inputControls;
    }

    public static InputAction create(String actionLabel, long uniqueId, InputControls inputControls) {
        return new InputAction(actionLabel, uniqueId, inputControls);
    }

    @Override
    public String toString() {
        return "InputAction{actionLabel=" + actionLabel + ", uniqueId=" + uniqueId
                + ", inputControls=" + inputControls + "}";
    }
}

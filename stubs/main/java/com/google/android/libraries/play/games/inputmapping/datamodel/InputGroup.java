/*
 * Stand-in for the Play Games input-mapping SDK's InputGroup: a value that keeps what it is given.
 */
package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

public final class InputGroup {
    private final String groupLabel;
    private final List<InputAction> inputActions;

    private InputGroup(String groupLabel, List<InputAction> inputActions) {
        this.groupLabel = groupLabel;
        this.inputActions = inputActions;
    }

    public static InputGroup create(String groupLabel, List<InputAction> inputActions) {
        return new InputGroup(groupLabel, inputActions);
    }

    @Override
    public String toString() {
        return "InputGroup{groupLabel=" + groupLabel + ", inputActions=" + inputActions + "}";
    }
}

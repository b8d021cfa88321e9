/*
 * Stand-in for the Play Games input-mapping SDK's InputMap: a value that keeps what it is given.
 */
package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

public final class InputMap {
    private final List<InputGroup> inputGroups;
    private final MouseSettings mouseSettings;

    private InputMap(List<InputGroup> inputGroups, MouseSettings mouseSettings) {
        this.inputGroups = inputGroups;
        this.mouseSettings = mouseSettings;
    }

    public static InputMap create(List<InputGroup> inputGroups, MouseSettings mouseSettings) {
        return new InputMap(inputGroups, mouseSettings);
    }

    @Override
    public String toString() {
        return "InputMap{inputGroups=" + inputGroups + ", mouseSettings=" + mouseSettings + "}";
    }
}

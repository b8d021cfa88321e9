/*
 * Mirrors the input-mapping data model as plain public-field classes that Gson fills from JSON,
 * then converts them into the library's InputMap. Conversion runs once, in the constructor,
 * walking from map to groups to actions to controls, plus the mouse settings, with each level
 * calling convert on its children. The finished map is cached and handed back unchanged every time
 * the library asks for it.
 */
package com.ixtefen.playgames.input_sdk_unity;

import androidx.annotation.NonNull;

import com.google.android.libraries.play.games.inputmapping.InputMappingProvider;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputAction;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputControls;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputGroup;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;
import com.google.android.libraries.play.games.inputmapping.datamodel.MouseSettings;

import java.util.ArrayList;

public class UnityInputMapProvider implements InputMappingProvider
{
    /**
     * Holds the converted map, or null when the provider was built from a null model.
     */
    private InputMap _InputMap;

    public UnityInputMapProvider(UnityInputMap unityInputMap)
    {
        // Converting eagerly means a malformed nested element throws here, inside the caller's try
        // block, rather than later when the library asks for the map.
        _InputMap = (unityInputMap != null) ? unityInputMap.convert() : null;
    }

    @NonNull
    @Override
    public InputMap onProvideInputMap()
    {
        // Returns the same cached object on every call; a null model gives null here despite the
        // annotation.
        return _InputMap;
    }

    public class UnityInputMap
    {
        public UnityInputGroup[] InputGroups;
        public UnityMouseSettings MouseSettings;

        public InputMap convert()
        {
            ArrayList<InputGroup> inputGroups = null;
            // A null or empty array leaves the list null rather than empty, and that null is what
            // InputMap.create receives.
            if (this.InputGroups != null && this.InputGroups.length > 0)
            {
                inputGroups = new ArrayList<>(this.InputGroups.length);
                for (int i = 0; i < this.InputGroups.length; i++)
                {
                    // A null entry in the JSON array makes this call throw a NullPointerException,
                    // which aborts the whole conversion.
                    inputGroups.add(this.InputGroups[i].convert());
                }
            }
            // Mouse settings are optional; when they are absent, null is passed instead of
            // converted settings.
            return InputMap.create(inputGroups, (this.MouseSettings != null) ? this.MouseSettings.convert() : null);
        }
    }

    public class UnityInputGroup
    {
        public String GroupLabel;
        public UnityInputAction[] InputActions;

        public InputGroup convert()
        {
            // Same rule as the group level: no actions, or an empty array, passes null to
            // InputGroup.create.
            ArrayList<InputAction> inputActions = null;
            if (this.InputActions != null && this.InputActions.length > 0)
            {
                inputActions = new ArrayList<>(this.InputActions.length);
                for (int i = 0; i < this.InputActions.length; i++)
                {
                    inputActions.add(this.InputActions[i].convert());
                }
            }
            return InputGroup.create(this.GroupLabel, inputActions);
        }
    }

    public class UnityInputAction
    {
        public String ActionLabel;
        /**
         * A missing id in the JSON leaves the int default of 0, so several actions without ids
         * share 0.
         */
        public int UniqueId;
        public UnityInputControls InputControls;

        public InputAction convert()
        {
            // Controls are optional; without them the action is created with null controls.
            InputControls inputControls = (this.InputControls != null) ? this.InputControls.convert() : null;
            return InputAction.create(this.ActionLabel, this.UniqueId, inputControls);
        }
    }

    public class UnityInputControls
    {
        public int[] KeyCodes;
        public int[] MouseActions;

        public InputControls convert()
        {
            // Unlike the other levels, these start as empty lists, so a missing or empty array
            // yields an empty list, never null.
            ArrayList<Integer> keyCodes = new ArrayList<>();
            ArrayList<Integer> mouseActions = new ArrayList<>();
            if (this.KeyCodes != null && this.KeyCodes.length > 0)
            {
                keyCodes = new ArrayList<>(this.KeyCodes.length);
                for (int i = 0; i < this.KeyCodes.length; i++)
                {
                    // Each int is boxed into an Integer; for example, KeyCodes [29, 30] becomes
                    // the list [29, 30] in the same order.
                    keyCodes.add(this.KeyCodes[i]);
                }
            }
            if (this.MouseActions != null && this.MouseActions.length > 0)
            {
                mouseActions = new ArrayList<>(this.MouseActions.length);
                for (int i = 0; i < this.MouseActions.length; i++)
                {
                    mouseActions.add(this.MouseActions[i]);
                }
            }
            return InputControls.create(keyCodes, mouseActions);
        }
    }

    public class UnityMouseSettings
    {
        /**
         * Booleans missing from the JSON default to false, so both options are off unless set.
         */
        public boolean AllowMouseSensitivityAdjustment;
        public boolean InvertMouseMovement;

        public MouseSettings convert()
        {
            return MouseSettings.create(this.AllowMouseSensitivityAdjustment, this.InvertMouseMovement);
        }
    }
}

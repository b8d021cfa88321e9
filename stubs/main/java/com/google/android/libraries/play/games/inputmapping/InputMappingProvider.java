/*
 * Stand-in for the Play Games input-mapping SDK's InputMappingProvider: gives the game's input map.
 */
package com.google.android.libraries.play.games.inputmapping;

import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;

public interface InputMappingProvider {
    InputMap onProvideInputMap();
}

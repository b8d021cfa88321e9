/*
 * Stand-in for the Play Games input-mapping SDK's InputMappingClient: holds the provider that Google
 * Play Games asks for the game's input map (the PC host that asks is not here).
 */
package com.google.android.libraries.play.games.inputmapping;

public class InputMappingClient {
    private InputMappingProvider provider;

    InputMappingClient() {}

    public synchronized void setInputMappingProvider(InputMappingProvider provider) {
        this.provider = provider;
    }

    public synchronized void clearInputMappingProvider() {
        provider = null;
    }
}

/*
 * What differs between builds of the game: the package it is installed under.
 */
package com.soldanor.freefireth.variant;

import bootstrap.AppContextInitializer;

public class FreeFireBuildVariant {
    public static String GetPackageName() {
        return AppContextInitializer.getAppContext().getPackageName();
    }
}

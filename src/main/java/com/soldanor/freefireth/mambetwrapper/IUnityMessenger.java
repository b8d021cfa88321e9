/*
 * Outlet through which MambetWrapper sends a method name and string message to a named Unity game
 * object.
 */
package com.soldanor.freefireth.mambetwrapper;

public interface IUnityMessenger {
    public void Send(String gameObjectName, String methodName, String message);
}

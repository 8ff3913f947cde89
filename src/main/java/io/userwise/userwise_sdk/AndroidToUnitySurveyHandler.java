/*
 * Stores the Unity game object name supplied when constructed.
 */
package io.userwise.userwise_sdk;

class AndroidToUnitySurveyHandler {

    public AndroidToUnitySurveyHandler(String gameObjectName) {
        this.gameObjectName = gameObjectName;
    }

    /**
     * This initializer runs before the constructor body, which then overwrites it.
     */
    public String gameObjectName = "";
}

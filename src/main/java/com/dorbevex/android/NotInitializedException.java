/*
 * Unchecked exception for using the SDK before init. Instances come only from the static factory,
 * which fills in a fixed multi-line message telling the developer how to initialize.
 */
package com.dorbevex.android;

public class NotInitializedException extends RuntimeException {

    /**
     * Private, so notInitializedError is the only way to build one and every instance carries the
     * same text.
     */
    private NotInitializedException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Returns the exception rather than throwing it; the caller must throw it.
     */
    public static NotInitializedException notInitializedError(){

        String message = "DorbeVex is not initialized" + "\n";
        message += "Initialize the SDK by adding DorbeVex.init(this); in the onCreate() of your Application class." + "\n";
        message += "Be sure to do this in the Application Class of your application an nowhere else to avoid unpredictible behavior." + "\n";
        message += "Don't forget to reference your application class in your AndroidManifest.xml: <application ... android:name=\"YourApplication\">";

        return new NotInitializedException(message);
    }

}

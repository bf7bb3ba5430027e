// Stand-in for the User Messaging Platform's debug settings.
package com.google.android.ump;

public class ConsentDebugSettings {
}

// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult: no Play services or Firebase
// backend on this machine; the token is this install's own (see FirebaseInstanceId).
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}

/*
 * Stand-in for Firebase Authentication's signed-in user. The FirebaseAuth stand-in never signs
 * anyone in, so no instance is ever made.
 */
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract String getUid();
}

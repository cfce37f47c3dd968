// Stand-in for Firebase Auth's project reCAPTCHA config (firebase-auth-api zzagt): which sign-in
// providers have reCAPTCHA enforcement enabled.
package com.google.android.gms.internal.firebase_auth_api

class zzagt(private val enabledProviders: Set<String>) {
    fun zzc(provider: String): Boolean = provider in enabledProviders
}

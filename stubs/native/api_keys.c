/*
 * Stand-in for the app's native "api-keys" library, whose real build hides the app's API key.
 * This one hands back the key from the setting PROMO_API_KEY (an environment variable), the same
 * setting the backend stand-in checks api_key against; unset, the key is empty.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_com_mivitra_whatspromotion_MainActivity_getAPIKey(JNIEnv *env, jobject thiz) {
    const char *key = getenv("PROMO_API_KEY");
    return (*env)->NewStringUTF(env, key ? key : "");
}

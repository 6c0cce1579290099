// Stand-in for the JNI glue that gomobile would generate for milalin.Milalin: it exports the
// three natives the Java calls and hands each on to the Go package milalin. Built as libgojni.so.
package main

/*
#include <jni.h>

static const char* stringChars(JNIEnv* env, jstring s) { return (*env)->GetStringUTFChars(env, s, NULL); }
static void releaseChars(JNIEnv* env, jstring s, const char* c) { (*env)->ReleaseStringUTFChars(env, s, c); }
*/
import "C"

import "milalin"

func goString(env *C.JNIEnv, s C.jstring) string {
	chars := C.stringChars(env, s)
	defer C.releaseChars(env, s, chars)
	return C.GoString(chars)
}

func javaBoolean(b bool) C.jboolean {
	if b {
		return C.JNI_TRUE
	}
	return C.JNI_FALSE
}

//export Java_milalin_Milalin__1init
func Java_milalin_Milalin__1init(env *C.JNIEnv, class C.jclass) {}

//export Java_milalin_Milalin_isRootedEnvironment
func Java_milalin_Milalin_isRootedEnvironment(env *C.JNIEnv, class C.jclass, fingerprint, model, product, tags C.jstring) C.jboolean {
	return javaBoolean(milalin.IsRootedEnvironment(goString(env, fingerprint), goString(env, model), goString(env, product), goString(env, tags)))
}

//export Java_milalin_Milalin_verifySealedParcel
func Java_milalin_Milalin_verifySealedParcel(env *C.JNIEnv, class C.jclass, parcel, iv, key C.jstring) C.jboolean {
	return javaBoolean(milalin.VerifySealedParcel(goString(env, parcel), goString(env, iv), goString(env, key)))
}

func main() {}

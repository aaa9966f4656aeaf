/*
 * STAND-IN for the native engine libDashboardViewer.so, which can't be had. It holds the one
 * native method that the app declares and calls,
 * HttpBinaryRequestTransport.createControllerInstance, and answers it with a new
 * com.ralrerix.android.CControllerProxy (stubs/java), the Java stand-in that does the engine's
 * work. The build compiles this file with plain "gcc -shared", without the JDK's include path,
 * so the few JNI declarations used are written out below, as laid down by the JNI specification
 * (the function table of JNIEnv, by index).
 */
#include <stddef.h>

typedef unsigned char jboolean;
typedef int jint;
typedef long long jlong;
typedef void *jobject;
typedef jobject jclass;
typedef jobject jstring;
typedef jobject jbyteArray;
typedef void *jmethodID;

typedef union {
    jboolean z;
    jint i;
    jlong j;
    double d;
    jobject l;
} jvalue;

typedef const void *const *JNIEnv; /* pointer to the JNI function table */

#define JNI_FIND_CLASS 6
#define JNI_NEW_OBJECT_A 30
#define JNI_GET_METHOD_ID 33

typedef jclass (*FindClassFn)(JNIEnv *, const char *);
typedef jmethodID (*GetMethodIDFn)(JNIEnv *, jclass, const char *, const char *);
typedef jobject (*NewObjectAFn)(JNIEnv *, jclass, jmethodID, const jvalue *);

jobject Java_com_ralrerix_android_network_HttpBinaryRequestTransport_createControllerInstance(
    JNIEnv *env, jobject self, jstring config, jbyteArray state, jint length, jboolean persistent)
{
    (void) self;
    jclass cls = ((FindClassFn) (*env)[JNI_FIND_CLASS])(env, "com/ralrerix/android/CControllerProxy");
    if (cls == NULL) {
        return NULL; /* NoClassDefFoundError is pending */
    }
    jmethodID init = ((GetMethodIDFn) (*env)[JNI_GET_METHOD_ID])(env, cls, "<init>",
                                                                "(Ljava/lang/String;[BIZ)V");
    if (init == NULL) {
        return NULL; /* NoSuchMethodError is pending */
    }
    jvalue args[4];
    args[0].l = config;
    args[1].l = state;
    args[2].i = length;
    args[3].z = persistent;
    return ((NewObjectAFn) (*env)[JNI_NEW_OBJECT_A])(env, cls, init, args);
}

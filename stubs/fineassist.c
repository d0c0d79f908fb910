/*
 * Stand-in for the native FineAssist library (libFineAssist.so) that com.fr.jvm.assist.FineAssist
 * loads into its own JVM as an agent: the original library is not available, so this small JVMTI
 * agent gives the two native methods the class declares.
 *
 * Agent_OnAttach keeps the jvmtiEnv; FineAssist.forceGC() runs ForceGarbageCollection through it
 * and answers the JVMTI error code (0 on success); FineAssist.signature() answers a constant, which
 * FineAssist uses only to see whether the library is bound.
 * The JVM binds these native methods from the agent library it has loaded.
 * Built by stubs/build-fineassist.sh into target/native/libFineAssist.so.
 */
#include <jni.h>
#include <jvmti.h>

static jvmtiEnv *jvmti = NULL;

JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM *vm, char *options, void *reserved) {
    jvmtiEnv *env = NULL;
    if ((*vm)->GetEnv(vm, (void **) &env, JVMTI_VERSION_1_2) != JNI_OK) {
        return JNI_ERR;
    }
    jvmti = env;
    return JNI_OK;
}

JNIEXPORT jint JNICALL Java_com_fr_jvm_assist_FineAssist_forceGC(JNIEnv *env, jclass cls) {
    if (jvmti == NULL) {
        return JVMTI_ERROR_NOT_AVAILABLE;
    }
    return (jint) (*jvmti)->ForceGarbageCollection(jvmti);
}

JNIEXPORT jint JNICALL Java_com_fr_jvm_assist_FineAssist_signature(JNIEnv *env, jclass cls) {
    return 1;
}

#include <jni.h>

/* Names the activity that MainActivity opens once the game file is in place. */
JNIEXPORT jstring JNICALL
Java_com_lansaLia_heroesOfMarvelBatles_MainActivity_classGameWithName(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "com.cyderel.retrobox.emu.EmuActivity");
}

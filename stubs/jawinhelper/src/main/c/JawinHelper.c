/*
 * Stand-in of the JawinHelper native library that com.garvero.eclipse.JniWrappers loads. Each native
 * hands its call to the Java object that the workbench stand-in keeps in the system property
 * "JawinHelper", calling its method of the same name and arguments; 0 (failure) when there is none.
 */
#include <jni.h>

static jint forward(JNIEnv *env, const char *name, const char *sig, jobject a, jobject b, jobject c, jobject d)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperties = (*env)->GetStaticMethodID(env, system, "getProperties", "()Ljava/util/Properties;");
	jobject props = (*env)->CallStaticObjectMethod(env, system, getProperties);
	jclass map = (*env)->FindClass(env, "java/util/Map");
	jmethodID get = (*env)->GetMethodID(env, map, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
	jobject handler = (*env)->CallObjectMethod(env, props, get, (*env)->NewStringUTF(env, "JawinHelper"));
	if (handler == NULL)
		return 0;
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handler), name, sig);
	if (m == NULL)
		return 0;
	return (*env)->CallIntMethod(env, handler, m, a, b, c, d);
}

#define S "Ljava/lang/String;"
#define B "Ljava/lang/StringBuffer;"
#define NATIVE(name) JNIEXPORT jint JNICALL Java_com_garvero_eclipse_JniWrappers_##name

NATIVE(PlaceXMLFile)(JNIEnv *env, jobject self, jstring a, jstring b, jstring c)
{ return forward(env, "PlaceXMLFile", "(" S S S ")I", a, b, c, NULL); }
NATIVE(LoadProgram)(JNIEnv *env, jobject self, jstring a, jstring b, jstring c, jstring d)
{ return forward(env, "LoadProgram", "(" S S S S ")I", a, b, c, d); }
NATIVE(ExpandNode)(JNIEnv *env, jobject self, jstring a, jstring b, jstring c)
{ return forward(env, "ExpandNode", "(" S S S ")I", a, b, c, NULL); }
NATIVE(GetExpandNodeResult)(JNIEnv *env, jobject self, jobject a)
{ return forward(env, "GetExpandNodeResult", "(" B ")I", a, NULL, NULL, NULL); }
NATIVE(UnloadProgram)(JNIEnv *env, jobject self, jstring a)
{ return forward(env, "UnloadProgram", "(" S ")I", a, NULL, NULL, NULL); }
NATIVE(ExpandStmt)(JNIEnv *env, jobject self, jstring a, jstring b, jstring c)
{ return forward(env, "ExpandStmt", "(" S S S ")I", a, b, c, NULL); }
NATIVE(GetExpandStmtResult)(JNIEnv *env, jobject self, jobject a)
{ return forward(env, "GetExpandStmtResult", "(" B ")I", a, NULL, NULL, NULL); }
NATIVE(UpdateContext)(JNIEnv *env, jobject self, jstring a)
{ return forward(env, "UpdateContext", "(" S ")I", a, NULL, NULL, NULL); }
NATIVE(GetUpdateContextResult)(JNIEnv *env, jobject self, jobject a)
{ return forward(env, "GetUpdateContextResult", "(" B ")I", a, NULL, NULL, NULL); }

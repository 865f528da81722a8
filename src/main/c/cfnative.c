/*
 * cfnative: the native side of com.braririx.droidviewer.nativecode.Hash and Bonjour.
 *
 * Bonjour runs one native thread, attached to the JVM, that makes every call into Java:
 * initializationResult once it is up, processQueue once per signalQueue, the replies of the mDNS
 * service (mdns_standin.h) as they come, and stopComplete when stop() ends it. Bonjour.java calls
 * startLookup, startPublishing and stopNativeOperation only from within those calls, so the table
 * of operations below is only used on that thread. A native reference is the id of an entry;
 * ids are never reused, so stopping one that has already ended does nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

#include "mdns_standin.h"

/* CRC-32 (IEEE 802.3, reflected polynomial 0xEDB88320) step of one byte on the inverted register. */
static uint32_t crc_byte(uint32_t c, unsigned char b)
{
	int k;

	c ^= b;
	for(k = 0; k < 8; ++k)
	{
		c = (c >> 1) ^ (0xEDB88320u & (0u - (c & 1u)));
	}
	return c;
}

/*
 * CRC-32 of data continuing from crc (0 to begin), as zlib's crc32(crc, buf, len). The bytes are
 * the ones Hash.digest hashes: one per character up to 255, or UTF-8 once any character is above.
 */
JNIEXPORT jint JNICALL Java_com_braririx_droidviewer_nativecode_Hash_crc(JNIEnv *env, jclass cls, jint crc, jstring data)
{
	jsize len = (*env)->GetStringLength(env, data);
	const jchar *chars = (*env)->GetStringChars(env, data, NULL);
	uint32_t c = ~(uint32_t) crc;
	jsize i;

	for(i = 0; i < len && chars[i] <= 255; ++i)
	{
		c = crc_byte(c, (unsigned char) chars[i]);
	}
	(*env)->ReleaseStringChars(env, data, chars);
	if(i < len)
	{
		jclass string = (*env)->GetObjectClass(env, data);
		jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
		jbyteArray utf8 = (*env)->CallObjectMethod(env, data, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
		jsize n;
		jbyte *bytes;

		if((*env)->ExceptionCheck(env))
		{
			return 0;
		}
		n = (*env)->GetArrayLength(env, utf8);
		bytes = (*env)->GetByteArrayElements(env, utf8, NULL);
		c = ~(uint32_t) crc;
		for(i = 0; i < n; ++i)
		{
			c = crc_byte(c, (unsigned char) bytes[i]);
		}
		(*env)->ReleaseByteArrayElements(env, utf8, bytes, JNI_ABORT);
	}
	return (jint) ~c;
}

struct op
{
	jlong id;
	jint operation_id;
	mdns_ref *ref;
	struct op *next;
};

static JavaVM *jvm;
static jclass bonjour;
static jfieldID pending_field;
static jmethodID m_init, m_process, m_browse, m_resolve_start, m_resolve, m_address, m_publish, m_stop;
static JNIEnv *thread_env;
static struct op *ops;
static jlong last_id;

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static pthread_t thread;
static int thread_started, signalled, woken, stopping;

/* An exception from a reply method is printed and dropped, and the thread goes on. */
static void check(JNIEnv *env)
{
	if((*env)->ExceptionCheck(env))
	{
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static struct op *new_op(jint operation_id)
{
	struct op *op = calloc(1, sizeof *op);

	if(op != NULL)
	{
		op->id = ++last_id;
		op->operation_id = operation_id;
	}
	return op;
}

/* Lists op and returns its id when err is MDNS_OK; otherwise frees it and returns 0. */
static jlong list_op(struct op *op, int err)
{
	if(err != MDNS_OK)
	{
		free(op);
		return 0;
	}
	op->next = ops;
	ops = op;
	return op->id;
}

static void stop_op(jlong id)
{
	struct op **p;

	for(p = &ops; *p != NULL; p = &(*p)->next)
	{
		if((*p)->id == id)
		{
			struct op *op = *p;

			*p = op->next;
			mdns_stop(op->ref);
			free(op);
			return;
		}
	}
}

/* Lists op and returns its id, or frees it and throws BonjourException(err). */
static jlong started(JNIEnv *env, struct op *op, int err)
{
	jclass exception;
	jlong id = list_op(op, err);

	if(id != 0)
	{
		return id;
	}
	exception = (*env)->FindClass(env, "com/braririx/droidviewer/nativecode/BonjourException");
	(*env)->Throw(env, (*env)->NewObject(env, exception, (*env)->GetMethodID(env, exception, "<init>", "(I)V"), err));
	return 0;
}

static const char *utf(JNIEnv *env, jstring s)
{
	return s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *chars)
{
	if(s != NULL)
	{
		(*env)->ReleaseStringUTFChars(env, s, chars);
	}
}

static void on_register(void *ctx, const char *name)
{
	JNIEnv *env = thread_env;
	struct op *op = ctx;

	(*env)->PushLocalFrame(env, 4);
	(*env)->CallStaticVoidMethod(env, bonjour, m_publish, op->operation_id, op->id, 0, (*env)->NewStringUTF(env, name));
	check(env);
	(*env)->PopLocalFrame(env, NULL);
}

static void on_address(void *ctx, const char *addr, int ttl)
{
	JNIEnv *env = thread_env;
	struct op *op = ctx;

	(*env)->PushLocalFrame(env, 4);
	(*env)->CallStaticVoidMethod(env, bonjour, m_address, op->operation_id, op->id, 0, (*env)->NewStringUTF(env, addr), (jint) ttl, JNI_FALSE);
	check(env);
	(*env)->PopLocalFrame(env, NULL);
}

/* Starts the address lookup of the host and reports it with the resolution, which then ends. */
static void on_resolve(void *ctx, const char *host, int port, const unsigned char *txt, int txt_len)
{
	JNIEnv *env = thread_env;
	struct op *res = ctx;
	jint operation_id = res->operation_id;
	jlong id = res->id;
	struct op *addr = new_op(operation_id);
	int err = addr != NULL ? mdns_get_addr(&addr->ref, host, on_address, addr) : MDNS_ERR_NO_MEMORY;
	jlong addr_id = list_op(addr, err);
	jbyteArray record;

	(*env)->PushLocalFrame(env, 4);
	record = (*env)->NewByteArray(env, txt_len);
	(*env)->SetByteArrayRegion(env, record, 0, txt_len, (const jbyte *) txt);
	(*env)->CallStaticVoidMethod(env, bonjour, m_resolve, operation_id, id, err, (*env)->NewStringUTF(env, host), (jint) port, record, addr_id, JNI_FALSE);
	check(env);
	(*env)->PopLocalFrame(env, NULL);
	/* After a reply with moreComing false Bonjour forgets the reference, so it is stopped here. */
	stop_op(id);
}

/* A service new to the browse is resolved. */
static void on_browse(void *ctx, int add, const char *type, const char *name, const char *domain)
{
	JNIEnv *env = thread_env;
	jint operation_id = ((struct op *) ctx)->operation_id;
	jstring jtype, jname, jdomain;
	jboolean added;

	(*env)->PushLocalFrame(env, 8);
	jtype = (*env)->NewStringUTF(env, type);
	jname = (*env)->NewStringUTF(env, name);
	jdomain = (*env)->NewStringUTF(env, domain);
	added = (*env)->CallStaticBooleanMethod(env, bonjour, m_browse, operation_id, 0, add ? JNI_TRUE : JNI_FALSE, jtype, jname, jdomain);
	check(env);
	if(add && added)
	{
		struct op *res = new_op(operation_id);
		int err = res != NULL ? mdns_resolve(&res->ref, type, name, domain, on_resolve, res) : MDNS_ERR_NO_MEMORY;
		jlong res_id = list_op(res, err);

		if(res_id != 0)
		{
			(*env)->CallStaticVoidMethod(env, bonjour, m_resolve_start, operation_id, jtype, jname, jdomain, res_id);
		}
		else
		{
			(*env)->CallStaticVoidMethod(env, bonjour, m_resolve, operation_id, (jlong) 0, err, NULL, 0, NULL, (jlong) 0, JNI_FALSE);
		}
		check(env);
	}
	(*env)->PopLocalFrame(env, NULL);
}

static void wake(void)
{
	pthread_mutex_lock(&mutex);
	woken = 1;
	pthread_cond_signal(&cond);
	pthread_mutex_unlock(&mutex);
}

static void *run(void *arg)
{
	JNIEnv *env;
	jobject queue;

	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
	thread_env = env;
	mdns_init(wake);
	/*
	 * enqueueOperation sets INITIALIZING after start() returns, holding the pendingOperations
	 * lock; the result is reported once that lock is free, so that READY is not overwritten.
	 */
	queue = (*env)->GetStaticObjectField(env, bonjour, pending_field);
	(*env)->MonitorEnter(env, queue);
	(*env)->CallStaticVoidMethod(env, bonjour, m_init, 0);
	check(env);
	(*env)->MonitorExit(env, queue);
	(*env)->DeleteLocalRef(env, queue);

	pthread_mutex_lock(&mutex);
	while(!stopping)
	{
		int signal = signalled, events = woken;

		if(!signal && !events)
		{
			pthread_cond_wait(&cond, &mutex);
			continue;
		}
		signalled = woken = 0;
		pthread_mutex_unlock(&mutex);
		if(signal)
		{
			(*env)->CallStaticVoidMethod(env, bonjour, m_process);
			check(env);
		}
		if(events)
		{
			mdns_process();
		}
		pthread_mutex_lock(&mutex);
	}
	pthread_mutex_unlock(&mutex);

	while(ops != NULL)
	{
		stop_op(ops->id);
	}
	(*env)->CallStaticVoidMethod(env, bonjour, m_stop);
	check(env);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_braririx_droidviewer_nativecode_Bonjour_start(JNIEnv *env, jclass cls)
{
	int err;

	if(bonjour == NULL)
	{
		(*env)->GetJavaVM(env, &jvm);
		bonjour = (*env)->NewGlobalRef(env, cls);
		pending_field = (*env)->GetStaticFieldID(env, cls, "pendingOperations", "Ljava/util/List;");
		m_init = (*env)->GetStaticMethodID(env, cls, "initializationResult", "(I)V");
		m_process = (*env)->GetStaticMethodID(env, cls, "processQueue", "()V");
		m_browse = (*env)->GetStaticMethodID(env, cls, "browseServiceReply", "(IIZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
		m_resolve_start = (*env)->GetStaticMethodID(env, cls, "resolveServiceStart", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;J)V");
		m_resolve = (*env)->GetStaticMethodID(env, cls, "resolveServiceReply", "(IJILjava/lang/String;I[BJZ)V");
		m_address = (*env)->GetStaticMethodID(env, cls, "resolveAddressReply", "(IJILjava/lang/String;IZ)V");
		m_publish = (*env)->GetStaticMethodID(env, cls, "publishServiceReply", "(IJILjava/lang/String;)V");
		m_stop = (*env)->GetStaticMethodID(env, cls, "stopComplete", "()V");
	}
	/* A thread of an earlier start has called stopComplete and is ending. */
	if(thread_started)
	{
		pthread_join(thread, NULL);
		thread_started = 0;
	}
	signalled = woken = stopping = 0;
	if((err = pthread_create(&thread, NULL, run, NULL)) != 0)
	{
		return err;
	}
	thread_started = 1;
	return 0;
}

JNIEXPORT void JNICALL Java_com_braririx_droidviewer_nativecode_Bonjour_stop(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&mutex);
	stopping = 1;
	pthread_cond_signal(&cond);
	pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL Java_com_braririx_droidviewer_nativecode_Bonjour_signalQueue(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&mutex);
	signalled = 1;
	pthread_cond_signal(&cond);
	pthread_mutex_unlock(&mutex);
}

JNIEXPORT jlong JNICALL Java_com_braririx_droidviewer_nativecode_Bonjour_startLookup(JNIEnv *env, jclass cls,
		jint operation_id, jstring service_type, jstring domain)
{
	const char *type = utf(env, service_type), *dom = utf(env, domain);
	struct op *op = new_op(operation_id);
	int err = op != NULL ? mdns_browse(&op->ref, type, dom, on_browse, op) : MDNS_ERR_NO_MEMORY;

	release(env, service_type, type);
	release(env, domain, dom);
	return started(env, op, err);
}

JNIEXPORT jlong JNICALL Java_com_braririx_droidviewer_nativecode_Bonjour_startPublishing(JNIEnv *env, jclass cls,
		jint operation_id, jstring service_type, jstring service_name, jint port, jbyteArray txt_record)
{
	const char *type = utf(env, service_type), *name = utf(env, service_name);
	jsize txt_len = txt_record != NULL ? (*env)->GetArrayLength(env, txt_record) : 0;
	jbyte *txt = txt_record != NULL ? (*env)->GetByteArrayElements(env, txt_record, NULL) : NULL;
	struct op *op = new_op(operation_id);
	int err = op != NULL ? mdns_register(&op->ref, type, name, port, (const unsigned char *) txt, txt_len, on_register, op) : MDNS_ERR_NO_MEMORY;

	if(txt_record != NULL)
	{
		(*env)->ReleaseByteArrayElements(env, txt_record, txt, JNI_ABORT);
	}
	release(env, service_type, type);
	release(env, service_name, name);
	return started(env, op, err);
}

JNIEXPORT void JNICALL Java_com_braririx_droidviewer_nativecode_Bonjour_stopNativeOperation(JNIEnv *env, jclass cls, jlong native_ref)
{
	stop_op(native_ref);
}

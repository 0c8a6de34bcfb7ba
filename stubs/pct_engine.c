/*
 * Stand-in for the native engine library that PctApi.loadSo / RdnsApi.loadSo load; the real one
 * can't be had here. It implements the native methods of PctJni and RdnsJni: lookups through
 * getaddrinfo (IPv4) with a DNS cache, a task's HTTP request over a plain socket, and the callbacks
 * into Java. Each call it receives is appended, with its arguments, as one line to engine.log in
 * the work path (stderr before there is one).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <ctype.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define VERSION "pct-engine-stub-1.0"
#define LIST_LEN 1024
/* TaskOptions */
#define FINISH_FLAG_ERROR (-1)
#define FINISH_FLAG_DONE 0
#define FINISH_FLAG_READ_TIMEOUT 2
#define RSP_TYPE_PIECE 2
/* RdnsJni's modes and events */
#define DNS_MODE 0
#define CACHE_HIT_EVENT 1
#define DNS_NEW_IP_EVENT 2
#define DNS_END_ONE_EVENT 3
#define DNS_END_EVENT 4
#define DHT_END_EVENT 5

static JavaVM *jvm;
static jclass pct_class, rdns_class;
static jmethodID on_task_data, on_task_sla, on_metric, event_call_back;
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER, cache_lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int up;
static char work_path[512];
static int next_rdns_task, failed_tasks;

struct cache_entry {
    char domain[256];
    char list[LIST_LEN];
    struct cache_entry *next;
};
static struct cache_entry *cache;

struct rdns_task {
    char pre[256], black[64], list[LIST_LEN];
    int mode;
};

struct http_task {
    jlong id;
    char *host, *port, *method, *path, *body;
    int body_len, rsp_type, timeout;
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jvm = vm;
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    /* Found here through the loader of the class that loads this library, for the threads below. */
    pct_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/midara/core/PctJni"));
    rdns_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/network/rdns/RdnsJni"));
    on_task_data = (*env)->GetStaticMethodID(env, pct_class, "onTaskData", "(JI[BIZ)I");
    on_task_sla = (*env)->GetStaticMethodID(env, pct_class, "onTaskSLA", "(JFIIIIIIIII)V");
    on_metric = (*env)->GetStaticMethodID(env, pct_class, "onMetric", "(Ljava/lang/String;Ljava/lang/String;)V");
    event_call_back = (*env)->GetStaticMethodID(env, rdns_class, "eventCallBack",
            "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V");
    return JNI_VERSION_1_6;
}

static void engine_log(const char *fmt, ...) {
    char path[600];
    FILE *f = NULL;
    va_list ap;
    pthread_mutex_lock(&log_lock);
    if (work_path[0]) {
        snprintf(path, sizeof path, "%s/engine.log", work_path);
        f = fopen(path, "a");
    }
    va_start(ap, fmt);
    vfprintf(f ? f : stderr, fmt, ap);
    va_end(ap);
    fputc('\n', f ? f : stderr);
    if (f)
        fclose(f);
    pthread_mutex_unlock(&log_lock);
}

/* A malloc'd copy of a Java string; null gives "". */
static char *cstr(JNIEnv *env, jstring s) {
    const char *utf;
    char *copy;
    if (!s)
        return strdup("");
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* A Java String[] joined with ',', malloc'd. */
static char *join(JNIEnv *env, jobjectArray a) {
    jsize i, n = a ? (*env)->GetArrayLength(env, a) : 0;
    char *out = calloc(1, 1), *s;
    for (i = 0; i < n; i++) {
        s = cstr(env, (*env)->GetObjectArrayElement(env, a, i));
        out = realloc(out, strlen(out) + strlen(s) + 2);
        strcat(strcat(out, i ? "," : ""), s);
        free(s);
    }
    return out;
}

/* The value of "key=value" in a String[] of such entries, or def; malloc'd. */
static char *option(JNIEnv *env, jobjectArray a, const char *key, const char *def) {
    size_t k = strlen(key);
    jsize i;
    char *s;
    for (i = 0; i < (*env)->GetArrayLength(env, a); i++) {
        s = cstr(env, (*env)->GetObjectArrayElement(env, a, i));
        if (!strncmp(s, key, k) && s[k] == '=') {
            memmove(s, s + k + 1, strlen(s + k));
            return s;
        }
        free(s);
    }
    return strdup(def);
}

static void log_call(JNIEnv *env, const char *name, jstring arg) {
    char *s = cstr(env, arg);
    engine_log("%s %s", name, s);
    free(s);
}

/* A Java callback that throws has its exception printed and cleared. */
static void done(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
}

static void metric(JNIEnv *env, const char *name, const char *fmt, ...) {
    char kv[512];
    jstring n, v;
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(kv, sizeof kv, fmt, ap);
    va_end(ap);
    n = (*env)->NewStringUTF(env, name);
    v = (*env)->NewStringUTF(env, kv);
    (*env)->CallStaticVoidMethod(env, pct_class, on_metric, n, v);
    done(env);
    (*env)->DeleteLocalRef(env, n);
    (*env)->DeleteLocalRef(env, v);
}

static void start(const char *work) {
    pthread_mutex_lock(&log_lock);
    snprintf(work_path, sizeof work_path, "%s", work);
    pthread_mutex_unlock(&log_lock);
    up = 1;
}

JNIEXPORT jboolean JNICALL Java_com_midara_core_PctJni_initialize(JNIEnv *env, jobject thiz, jstring work,
        jstring log_server, jstring token, jstring app_key, jobjectArray trackers, jobjectArray seeders,
        jstring params, jint log_level) {
    char *w = cstr(env, work), *l = cstr(env, log_server), *t = cstr(env, token), *k = cstr(env, app_key);
    char *tr = join(env, trackers), *sp = join(env, seeders), *p = cstr(env, params);
    start(w);
    engine_log("initialize workPath=%s logServer=%s token=%s appKey=%s trackerDomains=%s seederProxyDomains=%s params=%s logLevel=%d",
            w, l, t, k, tr, sp, p, log_level);
    free(w), free(l), free(t), free(k), free(tr), free(sp), free(p);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_network_rdns_RdnsJni_initialize(JNIEnv *env, jobject thiz, jstring work,
        jstring log_server, jstring params) {
    char *w = cstr(env, work), *l = cstr(env, log_server), *p = cstr(env, params);
    start(w);
    engine_log("initialize workPath=%s logServer=%s params=%s", w, l, p);
    free(w), free(l), free(p);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_midara_core_PctJni_getVersion(JNIEnv *env, jobject thiz) {
    engine_log("getVersion");
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jstring JNICALL Java_com_network_rdns_RdnsJni_getVersion(JNIEnv *env, jobject thiz) {
    return Java_com_midara_core_PctJni_getVersion(env, thiz);
}

JNIEXPORT jboolean JNICALL Java_com_midara_core_PctJni_isConnected(JNIEnv *env, jobject thiz) {
    engine_log("isConnected");
    return up ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_midara_core_PctJni_updateNetworkType(JNIEnv *env, jobject thiz, jstring type) {
    log_call(env, "updateNetworkType", type);
}

JNIEXPORT void JNICALL Java_com_midara_core_PctJni_updateLogServer(JNIEnv *env, jobject thiz, jstring server) {
    log_call(env, "updateLogServer", server);
}

JNIEXPORT void JNICALL Java_com_midara_core_PctJni_updateConfig(JNIEnv *env, jobject thiz, jstring json) {
    log_call(env, "updateConfig", json);
}

JNIEXPORT void JNICALL Java_com_network_rdns_RdnsJni_updateConfig(JNIEnv *env, jobject thiz, jstring json) {
    log_call(env, "updateConfig", json);
}

JNIEXPORT void JNICALL Java_com_midara_core_PctJni_incFailedTaskMetric(JNIEnv *env, jobject thiz) {
    int n = __sync_add_and_fetch(&failed_tasks, 1);
    engine_log("incFailedTaskMetric");
    metric(env, "failed_task", "count=%d", n);
}

/* ---------- RDNS ---------- */

/* Normalizes a domain exactly as RdnsJni.domainPreProcessing does, since eventCallBack is keyed by it. */
static void pre_process(const char *domain, char *out, size_t n) {
    static const char *schemes[] = {"http://", "https://"};
    size_t i, k, len;
    char *p;
    snprintf(out, n, "%s", domain);
    for (i = 0; i < 2; i++) {
        k = strlen(schemes[i]);
        if (!strncmp(out, schemes[i], k))
            for (p = out; (p = strstr(p, schemes[i])); )
                memmove(p, p + k, strlen(p + k) + 1);
    }
    out[strcspn(out, ":")] = 0;
    for (p = out; *p && (unsigned char) *p <= ' '; p++);
    len = strlen(p);
    while (len && (unsigned char) p[len - 1] <= ' ')
        len--;
    memmove(out, p, len);
    out[len] = 0;
    for (p = out; *p; p++)
        *p = (char) toupper((unsigned char) *p);
}

static int contains(const char *list, const char *ip) {
    size_t k = strlen(ip);
    const char *p;
    for (p = list; (p = strstr(p, ip)); p += k)
        if ((p == list || p[-1] == ',') && (p[k] == ',' || !p[k]))
            return 1;
    return 0;
}

/* Resolves t->pre into t->list, without t->black and repeats; DNS mode answers from and fills the
 * cache. Returns the event: CACHE_HIT_EVENT, DNS_END_EVENT or DHT_END_EVENT. */
static int lookup(struct rdns_task *t) {
    struct cache_entry *e;
    struct addrinfo hints = {0}, *res, *ai;
    char ip[INET_ADDRSTRLEN];
    t->list[0] = 0;
    if (t->mode == DNS_MODE) {
        pthread_mutex_lock(&cache_lock);
        for (e = cache; e && strcmp(e->domain, t->pre); e = e->next);
        if (e)
            strcpy(t->list, e->list);
        pthread_mutex_unlock(&cache_lock);
        if (e)
            return CACHE_HIT_EVENT;
    }
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(t->pre, NULL, &hints, &res) == 0) {
        for (ai = res; ai; ai = ai->ai_next) {
            inet_ntop(AF_INET, &((struct sockaddr_in *) ai->ai_addr)->sin_addr, ip, sizeof ip);
            if (!strcmp(ip, t->black) || contains(t->list, ip) || strlen(t->list) + strlen(ip) + 2 > LIST_LEN)
                continue;
            strcat(strcat(t->list, t->list[0] ? "," : ""), ip);
        }
        freeaddrinfo(res);
    }
    if (t->mode != DNS_MODE)
        return DHT_END_EVENT;
    if (t->list[0]) {
        e = calloc(1, sizeof *e);
        strcpy(e->domain, t->pre);
        strcpy(e->list, t->list);
        pthread_mutex_lock(&cache_lock);
        e->next = cache;
        cache = e;
        pthread_mutex_unlock(&cache_lock);
    }
    return DNS_END_EVENT;
}

static void rdns_metric(JNIEnv *env, struct rdns_task *t) {
    int num = 0;
    const char *p;
    for (p = t->list; *p; p++)
        num += *p == ',';
    metric(env, "rdns", "domain=%s&mode=%d&num=%d", t->pre, t->mode, t->list[0] ? num + 1 : 0);
}

static void event(JNIEnv *env, const char *pre, int id, const char *dns_ip, const char *ips) {
    jstring p = (*env)->NewStringUTF(env, pre), d = (*env)->NewStringUTF(env, dns_ip), i = (*env)->NewStringUTF(env, ips);
    (*env)->CallStaticVoidMethod(env, rdns_class, event_call_back, p, id, d, i);
    done(env);
    (*env)->DeleteLocalRef(env, p);
    (*env)->DeleteLocalRef(env, d);
    (*env)->DeleteLocalRef(env, i);
}

static void *rdns_thread(void *arg) {
    struct rdns_task *t = arg;
    JNIEnv *env;
    char copy[LIST_LEN], *ip, *save;
    int id;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    id = lookup(t);
    if (id == DNS_END_EVENT) {
        strcpy(copy, t->list);
        for (ip = strtok_r(copy, ",", &save); ip; ip = strtok_r(NULL, ",", &save))
            event(env, t->pre, DNS_NEW_IP_EVENT, ip, "");
        event(env, t->pre, DNS_END_ONE_EVENT, "", "");
    }
    event(env, t->pre, id, "", id == DNS_END_EVENT ? "" : t->list);
    rdns_metric(env, t);
    free(t);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_network_rdns_RdnsJni_getHostByName(JNIEnv *env, jobject thiz, jboolean is_sync,
        jstring domain, jint tm_secs, jstring black_ip, jbyteArray out, jint mode) {
    char *d = cstr(env, domain), *b = cstr(env, black_ip);
    struct rdns_task *t;
    pthread_t thread;
    jsize len;
    int id;
    engine_log("getHostByName isSync=%d domain=%s tmSecs=%d blackIp=%s mode=%d", is_sync, d, tm_secs, b, mode);
    t = calloc(1, sizeof *t);
    pre_process(d, t->pre, sizeof t->pre);
    snprintf(t->black, sizeof t->black, "%s", b);
    t->mode = mode;
    free(d), free(b);
    if (!up) {
        free(t);
        return -1;
    }
    if (!is_sync) {
        pthread_create(&thread, NULL, rdns_thread, t);
        pthread_detach(thread);
        return __sync_fetch_and_add(&next_rdns_task, 1);
    }
    id = lookup(t);
    len = (*env)->GetArrayLength(env, out);
    if (len > 0) {
        len = (jsize) strlen(t->list) + 1 < len ? (jsize) strlen(t->list) + 1 : len;
        t->list[len - 1] = 0;
        (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *) t->list);
    }
    rdns_metric(env, t);
    free(t);
    return id;
}

/* ---------- PCT tasks ---------- */

static void task_data(JNIEnv *env, jlong id, int result, const char *data, jsize len, jboolean end) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (len)
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) data);
    (*env)->CallStaticIntMethod(env, pct_class, on_task_data, id, result, a, len, end);
    done(env);
    (*env)->DeleteLocalRef(env, a);
}

static void *http_thread(void *arg) {
    struct http_task *t = arg;
    JNIEnv *env;
    struct addrinfo hints = {0}, *res, *ai;
    struct timeval tv = {t->timeout, 0};
    char buf[4096], *req, *all = NULL;
    int fd = -1, len, sent = 0, pieces = 0, total = 0, result = FINISH_FLAG_ERROR;
    ssize_t n = 0;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(t->host, t->port, &hints, &res) == 0) {
        for (ai = res; ai && fd < 0; ai = ai->ai_next) {
            fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
            if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(res);
    }
    if (fd >= 0) {
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        len = snprintf(buf, sizeof buf, "%s %s HTTP/1.0\r\nHost: %s\r\nContent-Length: %d\r\n\r\n",
                t->method, t->path, t->host, t->body_len);
        req = malloc(len + t->body_len);
        memcpy(req, buf, len);
        memcpy(req + len, t->body, t->body_len);
        for (len += t->body_len; sent < len && (n = send(fd, req + sent, len - sent, MSG_NOSIGNAL)) > 0; sent += n);
        free(req);
        while (n >= 0 && (n = recv(fd, buf, sizeof buf, 0)) > 0) {
            pieces++;
            if (t->rsp_type == RSP_TYPE_PIECE) {
                task_data(env, t->id, FINISH_FLAG_DONE, buf, (jsize) n, JNI_FALSE);
            } else {
                all = realloc(all, total + n);
                memcpy(all + total, buf, n);
            }
            total += (int) n;
        }
        result = n == 0 ? FINISH_FLAG_DONE
                : errno == EAGAIN || errno == EWOULDBLOCK ? FINISH_FLAG_READ_TIMEOUT : FINISH_FLAG_ERROR;
        close(fd);
    }
    task_data(env, t->id, result, all, all ? total : 0, JNI_TRUE);
    (*env)->CallStaticVoidMethod(env, pct_class, on_task_sla, t->id, (jfloat) 0, 0, 0, sent > 0, pieces,
            sent, total, 0, 0, 0);
    done(env);
    free(all), free(t->host), free(t->port), free(t->method), free(t->path), free(t->body), free(t);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_midara_core_PctJni_startTask(JNIEnv *env, jobject thiz, jlong id,
        jobjectArray options, jbyteArray body, jint rsp_type, jint timeout) {
    char *opts = join(env, options);
    struct http_task *t;
    pthread_t thread;
    int body_len = body ? (*env)->GetArrayLength(env, body) : 0;
    engine_log("startTask taskId=%lld options=%s bodyBytes=%d rspType=%d timeout=%d",
            (long long) id, opts, body_len, rsp_type, timeout);
    free(opts);
    if (!up)
        return JNI_FALSE;
    t = calloc(1, sizeof *t);
    t->id = id;
    t->host = option(env, options, "host", "");
    t->port = option(env, options, "port", "80");
    t->method = option(env, options, "http_method", "GET");
    t->path = option(env, options, "cgi_path", "/");
    t->body = malloc(body_len + 1);
    t->body_len = body_len;
    if (body_len)
        (*env)->GetByteArrayRegion(env, body, 0, body_len, (jbyte *) t->body);
    t->rsp_type = rsp_type;
    t->timeout = timeout;
    pthread_create(&thread, NULL, http_thread, t);
    pthread_detach(thread);
    return JNI_TRUE;
}

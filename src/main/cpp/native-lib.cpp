// The plug-in's native half: the natives that Node.java declares, joined to Node.js (libnode) in the app's process.
#include <jni.h>
#include <node.h>
#include <uv.h>
#include <unistd.h>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <mutex>
#include <queue>
#include <string>
#include <thread>
#include <utility>
#include <vector>

static JavaVM *jvm;
static jobject plugin;        // the Node object that started Node.js
static uv_async_t wake;       // wakes Node.js's loop to run what runJS queued
static bool looping = false;  // wake is made
static bool execGiven = false;
static std::mutex lock;
static std::queue<std::pair<std::string, std::string>> pending;  // js and its script name

static JNIEnv *attach() {
    JNIEnv *env;
    if (jvm->GetEnv((void **) &env, JNI_VERSION_1_6) != JNI_OK)
        jvm->AttachCurrentThread((void **) &env, nullptr);
    return env;
}

static std::string str(JNIEnv *env, jstring s) {
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string copy(chars);
    env->ReleaseStringUTFChars(s, chars);
    return copy;
}

static jobject boxed(JNIEnv *env, int value) {
    jclass integer = env->FindClass("java/lang/Integer");
    return env->CallStaticObjectMethod(integer,
        env->GetStaticMethodID(integer, "valueOf", "(I)Ljava/lang/Integer;"), value);
}

static v8::Local<v8::String> v8str(v8::Isolate *isolate, const std::string &s) {
    return v8::String::NewFromUtf8(isolate, s.c_str()).ToLocalChecked();
}

// Hands each line written to fd to the plug-in's method, OnOutput or OnError.
static void redirect(int fd, const char *method) {
    int ends[2];
    pipe(ends);
    dup2(ends[1], fd);
    close(ends[1]);
    std::thread([in = fdopen(ends[0], "r"), method] {
        JNIEnv *env = attach();
        jmethodID handler = env->GetMethodID(env->GetObjectClass(plugin), method, "(Ljava/lang/String;)V");
        char *line = nullptr;
        size_t size = 0;
        ssize_t length;
        while ((length = getline(&line, &size, in)) > 0) {
            if (line[length - 1] == '\n')
                line[length - 1] = 0;
            env->PushLocalFrame(4);
            env->CallVoidMethod(plugin, handler, env->NewStringUTF(line));
            env->ExceptionClear();
            env->PopLocalFrame(nullptr);
        }
    }).detach();
}

// Node.js's exec(id, cmds, wait): runs cmds in the app through Node.OnExec and gives back its answer.
static void Exec(const v8::FunctionCallbackInfo<v8::Value> &args) {
    v8::Isolate *isolate = args.GetIsolate();
    JNIEnv *env = attach();
    env->PushLocalFrame(8);
    jmethodID onExec = env->GetMethodID(env->GetObjectClass(plugin), "OnExec",
        "(Ljava/lang/String;Ljava/lang/String;Z)Ljava/lang/String;");
    jstring answer = (jstring) env->CallObjectMethod(plugin, onExec,
        env->NewStringUTF(*v8::String::Utf8Value(isolate, args[0])),
        env->NewStringUTF(*v8::String::Utf8Value(isolate, args[1])),
        (jboolean) args[2]->BooleanValue(isolate));
    env->ExceptionClear();
    if (answer)
        args.GetReturnValue().Set(v8str(isolate, str(env, answer)));
    env->PopLocalFrame(nullptr);
}

// On Node.js's thread: gives it exec once, then runs what runJS queued.
static void run(uv_async_t *) {
    v8::Isolate *isolate = v8::Isolate::GetCurrent();
    v8::HandleScope handles(isolate);
    v8::Local<v8::Context> context = isolate->GetCurrentContext();
    if (!execGiven)
        execGiven = context->Global()->Set(context, v8str(isolate, "exec"),
            v8::Function::New(context, Exec).ToLocalChecked()).FromMaybe(false);
    for (;;) {
        std::pair<std::string, std::string> job;
        {
            std::lock_guard<std::mutex> hold(lock);
            if (pending.empty())
                return;
            job = pending.front();
            pending.pop();
        }
        // The callback scope runs promises and nextTick when the job ends.
        node::CallbackScope scope(isolate, v8::Object::New(isolate), {0, 0});
        v8::TryCatch caught(isolate);
        v8::ScriptOrigin origin(isolate, v8str(isolate, job.second));
        v8::Local<v8::Script> script;
        if (!v8::Script::Compile(context, v8str(isolate, job.first), &origin).ToLocal(&script)
                || script->Run(context).IsEmpty())
            fprintf(stderr, "%s\n", *v8::String::Utf8Value(isolate, caught.Exception()));
    }
}

extern "C" JNIEXPORT jstring JNICALL
Java_io_lordefen_plugins_user_Node_getEnv(JNIEnv *env, jobject, jstring name) {
    const char *value = getenv(str(env, name).c_str());
    return value ? env->NewStringUTF(value) : nullptr;
}

extern "C" JNIEXPORT jobject JNICALL
Java_io_lordefen_plugins_user_Node_setEnv(JNIEnv *env, jobject, jstring name, jstring val) {
    return boxed(env, setenv(str(env, name).c_str(), str(env, val).c_str(), 1));
}

extern "C" JNIEXPORT void JNICALL
Java_io_lordefen_plugins_user_Node_runJS(JNIEnv *env, jobject, jstring js, jstring id) {
    std::lock_guard<std::mutex> hold(lock);
    pending.emplace(str(env, js), str(env, id));
    if (looping)
        uv_async_send(&wake);
}

extern "C" JNIEXPORT jobject JNICALL
Java_io_lordefen_plugins_user_Node_startNodeWithArguments(JNIEnv *env, jobject self, jobjectArray arguments,
                                                         jboolean autoRun) {
    env->GetJavaVM(&jvm);
    plugin = env->NewGlobalRef(self);
    redirect(1, "OnOutput");
    redirect(2, "OnError");
    // node::Start wants its arguments in one contiguous block.
    int argc = env->GetArrayLength(arguments);
    std::string block;
    for (int i = 0; i < argc; i++)
        block += str(env, (jstring) env->GetObjectArrayElement(arguments, i)) + '\0';
    std::vector<char *> argv;
    for (size_t at = 0; at < block.size(); at += strlen(&block[at]) + 1)
        argv.push_back(&block[at]);
    argv.push_back(nullptr);
    {
        std::lock_guard<std::mutex> hold(lock);
        uv_async_init(uv_default_loop(), &wake, run);
        if (!autoRun)  // Node.js ends with its script
            uv_unref((uv_handle_t *) &wake);
        looping = true;
    }
    uv_async_send(&wake);
    return boxed(env, node::Start(argc, argv.data()));
}

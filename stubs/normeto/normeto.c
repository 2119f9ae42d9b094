/*
 * Stand-in for the native Normeto particle engine, which can't be had here. It is not that engine:
 * it implements the native methods of com.normeto.sdk with plain textured quads.
 *
 * Its particle file is its own small text format, one instruction a line:
 *   texture <asset path>    a texture of the system (relative to the scene directory)
 *   particles <count>       how many particles an instance of the system holds
 * Blank lines are skipped; any other line is an error.
 *
 * A system has the textures of its file, one material (0) and one render style (material 0, one
 * channel on texture 0). An instance has one mesh of <count> quads, 3 position floats and 2
 * texture coordinates a vertex, indices as 32-bit ints, laid out by construct() around the
 * position last given to update(), facing the given direction; the particles rise with time.
 * Every buffer handed to Java is a direct ByteBuffer over this library's memory.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_TEXTURES 8
#define MAX_PATH_LENGTH 256
#define FLOATS_PER_VERTEX 5
#define RISE_HEIGHT 8.0f

typedef struct {
    int num_textures;
    char textures[MAX_TEXTURES][MAX_PATH_LENGTH];
    int num_particles;
} System;

typedef struct {
    float *vertices;
    jint *indices;
    int max_vertices;
    int max_indices;
} Mesh;

typedef struct {
    const System *system;
    float position[3];
    float time;
    Mesh mesh;
} Instance;

static jfieldID g_context_content;
static jfieldID g_system_content;
static jfieldID g_inst_content;
static jfieldID g_mesh_content;

static void *content(JNIEnv *env, jobject obj, jfieldID field) {
    jobject buffer = (*env)->GetObjectField(env, obj, field);
    return buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
}

static void read_vector(JNIEnv *env, jobject vector, float out[3]) {
    jclass cls = (*env)->GetObjectClass(env, vector);
    out[0] = (*env)->GetFloatField(env, vector, (*env)->GetFieldID(env, cls, "x", "F"));
    out[1] = (*env)->GetFloatField(env, vector, (*env)->GetFieldID(env, cls, "y", "F"));
    out[2] = (*env)->GetFloatField(env, vector, (*env)->GetFieldID(env, cls, "z", "F"));
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

static void cross(const float a[3], const float b[3], float out[3]) {
    out[0] = a[1] * b[2] - a[2] * b[1];
    out[1] = a[2] * b[0] - a[0] * b[2];
    out[2] = a[0] * b[1] - a[1] * b[0];
}

static void normalize(float v[3]) {
    float length = sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    if (length > 0.0f) {
        v[0] /= length;
        v[1] /= length;
        v[2] /= length;
    }
}

/* A fixed value in [0, 1) for particle i and a salt, so each particle keeps its own path. */
static float spread(int i, int salt) {
    unsigned int h = (unsigned int) i * 2654435761u + (unsigned int) salt * 40503u;
    h ^= h >> 13;
    h *= 2246822519u;
    h ^= h >> 16;
    return (float) (h % 10000u) / 10000.0f;
}

/* Lays each particle's quad in the plane that faces direction, around the instance's position. */
static void lay_out(Instance *inst, const float direction[3], const float up[3]) {
    float right[3], quad_up[3];
    cross(direction, up, right);
    normalize(right);
    cross(right, direction, quad_up);
    normalize(quad_up);

    for (int i = 0; i < inst->system->num_particles; i++) {
        float size = 0.15f + 0.25f * spread(i, 3);
        float x = 12.0f * spread(i, 1) - 6.0f;
        float rise = fmodf(inst->time * (0.3f + 0.7f * spread(i, 4)) + RISE_HEIGHT * spread(i, 2), RISE_HEIGHT);
        float y = rise - 0.5f * RISE_HEIGHT;
        static const float corners[4][4] = { {-1, -1, 0, 0}, {-1, 1, 0, 1}, {1, 1, 1, 1}, {1, -1, 1, 0} };
        for (int c = 0; c < 4; c++) {
            float *v = inst->mesh.vertices + (4 * i + c) * FLOATS_PER_VERTEX;
            float dx = x + size * corners[c][0];
            float dy = y + size * corners[c][1];
            for (int k = 0; k < 3; k++) {
                v[k] = inst->position[k] + dx * right[k] + dy * quad_up[k];
            }
            v[3] = corners[c][2];
            v[4] = corners[c][3];
        }
    }
}

/* NormetoContext */

JNIEXPORT void JNICALL Java_com_normeto_sdk_NormetoContext_nativeInit(JNIEnv *env, jclass cls) {
    g_context_content = (*env)->GetFieldID(env, cls, "mContent", "Ljava/nio/ByteBuffer;");
}

JNIEXPORT jobject JNICALL Java_com_normeto_sdk_NormetoContext_createNativeContent(JNIEnv *env, jobject self) {
    int *context = calloc(1, sizeof(int));
    return (*env)->NewDirectByteBuffer(env, context, sizeof(int));
}

/* NormetoSystem */

JNIEXPORT void JNICALL Java_com_normeto_sdk_NormetoSystem_nativeInit(JNIEnv *env, jclass cls) {
    g_system_content = (*env)->GetFieldID(env, cls, "mContent", "Ljava/nio/ByteBuffer;");
}

JNIEXPORT jobject JNICALL Java_com_normeto_sdk_NormetoSystem_createNativeContent(
        JNIEnv *env, jobject self, jobject context, jbyteArray file_content, jint file_length) {
    char *text = calloc((size_t) file_length + 1, 1);
    (*env)->GetByteArrayRegion(env, file_content, 0, file_length, (jbyte *) text);
    System *system = calloc(1, sizeof(System));
    const char *error = NULL;
    char *save = NULL;
    for (char *line = strtok_r(text, "\r\n", &save); line && !error; line = strtok_r(NULL, "\r\n", &save)) {
        char word[16], value[MAX_PATH_LENGTH];
        int fields = sscanf(line, "%15s %255s", word, value);
        if (fields <= 0) {
            continue;
        } else if (fields == 2 && strcmp(word, "texture") == 0 && system->num_textures < MAX_TEXTURES) {
            strcpy(system->textures[system->num_textures++], value);
        } else if (fields == 2 && strcmp(word, "particles") == 0 && sscanf(value, "%d", &system->num_particles) == 1
                   && system->num_particles >= 0) {
            continue;
        } else {
            error = line;
        }
    }
    if (error) {
        char message[MAX_PATH_LENGTH + 32];
        snprintf(message, sizeof(message), "Bad particle file line: %s", error);
        free(text);
        free(system);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), message);
        return NULL;
    }
    free(text);
    return (*env)->NewDirectByteBuffer(env, system, sizeof(System));
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoSystem_getNativeNumRenderStyles(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT void JNICALL Java_com_normeto_sdk_NormetoSystem_getNativeRenderStyle(
        JNIEnv *env, jobject self, jint index, jobject style) {
    const System *system = content(env, self, g_system_content);
    set_int(env, style, "mMaterialIndex", 0);
    set_int(env, style, "mNumTexChannels", system->num_textures > 0 ? 1 : 0);
    jclass cls = (*env)->GetObjectClass(env, style);
    jintArray channels = (*env)->GetObjectField(env, style, (*env)->GetFieldID(env, cls, "mChannelTexIndex", "[I"));
    jint texture = 0;
    (*env)->SetIntArrayRegion(env, channels, 0, 1, &texture);
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoSystem_getNumMaterials(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoSystem_getMaterial(JNIEnv *env, jobject self, jint index) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoSystem_getNumTextures(JNIEnv *env, jobject self) {
    const System *system = content(env, self, g_system_content);
    return system->num_textures;
}

JNIEXPORT jstring JNICALL Java_com_normeto_sdk_NormetoSystem_getTexture(JNIEnv *env, jobject self, jint index) {
    const System *system = content(env, self, g_system_content);
    return (*env)->NewStringUTF(env, system->textures[index]);
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoSystem_getNumMeshes(JNIEnv *env, jobject self) {
    return 1;
}

/* NormetoSystemInst */

JNIEXPORT void JNICALL Java_com_normeto_sdk_NormetoSystemInst_nativeInit(JNIEnv *env, jclass cls) {
    g_inst_content = (*env)->GetFieldID(env, cls, "mContent", "Ljava/nio/ByteBuffer;");
}

JNIEXPORT jobject JNICALL Java_com_normeto_sdk_NormetoSystemInst_createNativeContent(
        JNIEnv *env, jobject self, jobject parent_system, jobject start_position) {
    Instance *inst = calloc(1, sizeof(Instance));
    inst->system = content(env, parent_system, g_system_content);
    read_vector(env, start_position, inst->position);
    int count = inst->system->num_particles;
    inst->mesh.max_vertices = 4 * count;
    inst->mesh.max_indices = 6 * count;
    inst->mesh.vertices = calloc((size_t) inst->mesh.max_vertices * FLOATS_PER_VERTEX + 1, sizeof(float));
    inst->mesh.indices = calloc((size_t) inst->mesh.max_indices + 1, sizeof(jint));
    for (int i = 0; i < count; i++) {
        static const int quad[6] = { 0, 2, 1, 0, 3, 2 };
        for (int k = 0; k < 6; k++) {
            inst->mesh.indices[6 * i + k] = 4 * i + quad[k];
        }
    }
    const float direction[3] = { 0.0f, 0.0f, -1.0f };
    const float up[3] = { 0.0f, 1.0f, 0.0f };
    lay_out(inst, direction, up);
    return (*env)->NewDirectByteBuffer(env, inst, sizeof(Instance));
}

JNIEXPORT jobject JNICALL Java_com_normeto_sdk_NormetoSystemInst_getNativeMeshContent(JNIEnv *env, jobject self, jint index) {
    Instance *inst = content(env, self, g_inst_content);
    return (*env)->NewDirectByteBuffer(env, &inst->mesh, sizeof(Mesh));
}

JNIEXPORT void JNICALL Java_com_normeto_sdk_NormetoSystemInst_construct(
        JNIEnv *env, jobject self, jobject direction, jobject up) {
    Instance *inst = content(env, self, g_inst_content);
    float d[3], u[3];
    read_vector(env, direction, d);
    read_vector(env, up, u);
    lay_out(inst, d, u);
}

JNIEXPORT void JNICALL Java_com_normeto_sdk_NormetoSystemInst_update(
        JNIEnv *env, jobject self, jobject position, jfloat fractional_time) {
    Instance *inst = content(env, self, g_inst_content);
    read_vector(env, position, inst->position);
    inst->time += fractional_time;
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoSystemInst_getNumMeshes(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoSystemInst_getNumRenderCalls(JNIEnv *env, jobject self) {
    Instance *inst = content(env, self, g_inst_content);
    return inst->system->num_particles > 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoSystemInst_getMaxNumRenderCalls(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT void JNICALL Java_com_normeto_sdk_NormetoSystemInst_getRenderCall(
        JNIEnv *env, jobject self, jint render_index, jobject call) {
    Instance *inst = content(env, self, g_inst_content);
    set_int(env, call, "mMeshIndex", 0);
    set_int(env, call, "mRenderStyleIndex", 0);
    set_int(env, call, "mStartPolygon", 0);
    set_int(env, call, "mNumPolygons", 2 * inst->system->num_particles);
}

/* NormetoMesh */

JNIEXPORT void JNICALL Java_com_normeto_sdk_NormetoMesh_nativeInit(JNIEnv *env, jclass cls) {
    g_mesh_content = (*env)->GetFieldID(env, cls, "mContent", "Ljava/nio/ByteBuffer;");
}

JNIEXPORT jobject JNICALL Java_com_normeto_sdk_NormetoMesh_getNativeVerticesBuffer(JNIEnv *env, jobject self) {
    Mesh *mesh = content(env, self, g_mesh_content);
    return (*env)->NewDirectByteBuffer(env, mesh->vertices, (jlong) mesh->max_vertices * FLOATS_PER_VERTEX * sizeof(float));
}

JNIEXPORT jobject JNICALL Java_com_normeto_sdk_NormetoMesh_getNativeIndicesBuffer(JNIEnv *env, jobject self) {
    Mesh *mesh = content(env, self, g_mesh_content);
    return (*env)->NewDirectByteBuffer(env, mesh->indices, (jlong) mesh->max_indices * sizeof(jint));
}

JNIEXPORT jboolean JNICALL Java_com_normeto_sdk_NormetoMesh_doesHaveNormals(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_normeto_sdk_NormetoMesh_doesHaveColors(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoMesh_getNumTexChannels(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoMesh_getNumTexChannelComponents(JNIEnv *env, jobject self, jint index) {
    return 2;
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoMesh_getNumPositionComponents(JNIEnv *env, jobject self) {
    return 3;
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoMesh_getVertexStride(JNIEnv *env, jobject self) {
    return FLOATS_PER_VERTEX * sizeof(float);
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoMesh_getMaxVertices(JNIEnv *env, jobject self) {
    Mesh *mesh = content(env, self, g_mesh_content);
    return mesh->max_vertices;
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoMesh_getMaxIndices(JNIEnv *env, jobject self) {
    Mesh *mesh = content(env, self, g_mesh_content);
    return mesh->max_indices;
}

/* Every particle is laid out at all times, so the mesh is always full. */
JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoMesh_getNumVertices(JNIEnv *env, jobject self) {
    return Java_com_normeto_sdk_NormetoMesh_getMaxVertices(env, self);
}

JNIEXPORT jint JNICALL Java_com_normeto_sdk_NormetoMesh_getNumIndices(JNIEnv *env, jobject self) {
    return Java_com_normeto_sdk_NormetoMesh_getMaxIndices(env, self);
}

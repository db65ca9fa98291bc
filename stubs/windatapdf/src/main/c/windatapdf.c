/*
 * Stand-in for the native Windows.Data.Pdf (WinRT) JNI library behind
 * de.zalrarix.core.pdf.windatapdf.WinDataPdfJni. That library needs Windows; this one offers the
 * same JNI functions on Linux and hands the work on to poppler-glib and cairo.
 *
 * Sizes are PDF points after the page's own /Rotate and the user rotation (clockwise degrees).
 * nativeRenderPage: the page is scaled to fit the image size, and the region (vpX, vpY, vpW, vpH)
 * of that scaled page, in its pixels, is drawn onto the whole image over the background colour.
 * Without a viewport the caller passes the whole fitted page, so the image shows the whole page.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <cairo.h>
#include <poppler.h>

static void throw_java(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

static PopplerPage *page_for(JNIEnv *env, jlong handle, jint pageIndex) {
    PopplerPage *page = poppler_document_get_page((PopplerDocument *) (intptr_t) handle, pageIndex);
    if (page == NULL) throw_java(env, "java/lang/IllegalArgumentException", "No such page.");
    return page;
}

static int normalized(jint rotation) {
    return ((rotation % 360) + 360) % 360;
}

/* Size of the page after its own and the user's rotation. */
static void rotated_size(PopplerPage *page, jint rotation, double *w, double *h) {
    double pw, ph;
    poppler_page_get_size(page, &pw, &ph);
    int r = normalized(rotation);
    if (r == 90 || r == 270) { *w = ph; *h = pw; } else { *w = pw; *h = ph; }
}

JNIEXPORT jlong JNICALL Java_de_zalrarix_core_pdf_windatapdf_WinDataPdfJni_nativeOpenDocument(
        JNIEnv *env, jclass cls, jbyteArray pdfBytes) {
    jsize len = (*env)->GetArrayLength(env, pdfBytes);
    jbyte *data = (*env)->GetByteArrayElements(env, pdfBytes, NULL);
    GBytes *bytes = g_bytes_new(data, (gsize) len);
    (*env)->ReleaseByteArrayElements(env, pdfBytes, data, JNI_ABORT);
    GError *error = NULL;
    PopplerDocument *doc = poppler_document_new_from_bytes(bytes, NULL, &error);
    g_bytes_unref(bytes);
    if (doc == NULL) {
        throw_java(env, "java/lang/IllegalArgumentException", error != NULL ? error->message : "Not a PDF document.");
        if (error != NULL) g_error_free(error);
        return 0;
    }
    return (jlong) (intptr_t) doc;
}

JNIEXPORT jint JNICALL Java_de_zalrarix_core_pdf_windatapdf_WinDataPdfJni_nativeGetPageCount(
        JNIEnv *env, jclass cls, jlong handle) {
    return poppler_document_get_n_pages((PopplerDocument *) (intptr_t) handle);
}

JNIEXPORT jdoubleArray JNICALL Java_de_zalrarix_core_pdf_windatapdf_WinDataPdfJni_nativeGetIntrinsicPageSize(
        JNIEnv *env, jclass cls, jlong handle, jint pageIndex, jint rotation) {
    PopplerPage *page = page_for(env, handle, pageIndex);
    if (page == NULL) return NULL;
    double wh[2];
    rotated_size(page, rotation, &wh[0], &wh[1]);
    g_object_unref(page);
    jdoubleArray result = (*env)->NewDoubleArray(env, 2);
    (*env)->SetDoubleArrayRegion(env, result, 0, 2, wh);
    return result;
}

typedef struct { unsigned char *data; size_t size; } png_buffer;

static cairo_status_t append_png(void *closure, const unsigned char *data, unsigned int length) {
    png_buffer *buf = closure;
    unsigned char *grown = realloc(buf->data, buf->size + length);
    if (grown == NULL) return CAIRO_STATUS_NO_MEMORY;
    memcpy(grown + buf->size, data, length);
    buf->data = grown;
    buf->size += length;
    return CAIRO_STATUS_SUCCESS;
}

JNIEXPORT jbyteArray JNICALL Java_de_zalrarix_core_pdf_windatapdf_WinDataPdfJni_nativeRenderPage(
        JNIEnv *env, jclass cls, jlong handle, jint pageIndex, jint rotation,
        jint imageWidth, jint imageHeight, jdouble vpX, jdouble vpY, jdouble vpW, jdouble vpH,
        jint red, jint green, jint blue) {
    PopplerPage *page = page_for(env, handle, pageIndex);
    if (page == NULL) return NULL;
    double pw, ph;
    rotated_size(page, rotation, &pw, &ph);
    double scale = fmin(imageWidth / pw, imageHeight / ph);

    cairo_surface_t *surface = cairo_image_surface_create(CAIRO_FORMAT_ARGB32, imageWidth, imageHeight);
    cairo_t *cr = cairo_create(surface);
    cairo_set_source_rgb(cr, red / 255.0, green / 255.0, blue / 255.0);
    cairo_paint(cr);

    /* viewport region onto the image, then page points onto the scaled page, then the rotation */
    cairo_scale(cr, imageWidth / vpW, imageHeight / vpH);
    cairo_translate(cr, -vpX, -vpY);
    cairo_scale(cr, scale, scale);
    switch (normalized(rotation)) {
        case 90: cairo_translate(cr, pw, 0); break;
        case 180: cairo_translate(cr, pw, ph); break;
        case 270: cairo_translate(cr, 0, ph); break;
    }
    cairo_rotate(cr, normalized(rotation) * M_PI / 180.0);
    poppler_page_render(page, cr);
    cairo_destroy(cr);
    g_object_unref(page);

    png_buffer buf = { NULL, 0 };
    cairo_status_t status = cairo_surface_write_to_png_stream(surface, append_png, &buf);
    cairo_surface_destroy(surface);
    if (status != CAIRO_STATUS_SUCCESS) {
        free(buf.data);
        throw_java(env, "java/lang/IllegalStateException", cairo_status_to_string(status));
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, (jsize) buf.size);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) buf.size, (const jbyte *) buf.data);
    free(buf.data);
    return result;
}

JNIEXPORT void JNICALL Java_de_zalrarix_core_pdf_windatapdf_WinDataPdfJni_nativeCloseDocument(
        JNIEnv *env, jclass cls, jlong handle) {
    g_object_unref((PopplerDocument *) (intptr_t) handle);
}

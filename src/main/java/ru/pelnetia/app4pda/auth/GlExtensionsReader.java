/*
 * Collects the set of OpenGL ES extension names the device reports, across both GLES 1.x and GLES
 * 2.0 contexts. getGlExtensions initialises the default EGL display and lists its configs. For
 * each usable config, collectExtensions makes a throwaway 1x1 pbuffer context current, reads the
 * extension string and tears the context down again. Results go into a shared set and are returned
 * as a sorted list.
 */
package ru.pelnetia.app4pda.auth;

import android.opengl.EGL14;
import android.opengl.GLES10;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GlExtensionsReader {
    /**
     * Returns an empty list when EGL is unavailable or listing configs fails. Otherwise names are
     * deduplicated and sorted in natural string order.
     */
    public static List<String> getGlExtensions() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        if (egl == null) {
            return new ArrayList<String>();
        }
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl.eglInitialize(display, version);
        int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE};
        int[] numConfig = new int[1];
        // The first call passes no array and only reads the config count; the second call fills an
        // array of that size.
        if (!egl.eglGetConfigs(display, null, 0, numConfig)) {
            egl.eglTerminate(display);
            return new ArrayList<String>();
        }
        EGLConfig[] configs = new EGLConfig[numConfig[0]];
        if (!egl.eglGetConfigs(display, configs, numConfig[0], numConfig)) {
            egl.eglTerminate(display);
            return new ArrayList<String>();
        }
        int[] surfaceAttribs = { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};
        int[] value = new int[1];
        Set<String> list = new HashSet<>();
        // Collect extensions from every non-slow pbuffer config, for GLES 1.x and GLES 2.0 contexts
        for (int i = 0; i < numConfig[0]; ++i) {
            // The same one-element array receives each attribute in turn, so each check must read
            // it before the next query overwrites it.
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_CONFIG_CAVEAT, value);
            if (value[0] == EGL10.EGL_SLOW_CONFIG) {
                continue;
            }
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_SURFACE_TYPE, value);
            if ((value[0] & EGL10.EGL_PBUFFER_BIT) == 0) {
                continue;
            }
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_RENDERABLE_TYPE, value);
            // A null attribute list gives the default context client version, which is 1. The ES2
            // branch passes client version 2 explicitly.
            if ((value[0] & EGL14.EGL_OPENGL_ES_BIT) != 0) {
                collectExtensions(egl, display, configs[i], surfaceAttribs, null, list);
            }
            if ((value[0] & EGL14.EGL_OPENGL_ES2_BIT) != 0) {
                collectExtensions(egl, display, configs[i], surfaceAttribs, attrib_list, list);
            }
        }
        // The display is terminated only after every context has been destroyed.
        egl.eglTerminate(display);
        List<String> result = new ArrayList<>(list);
        Collections.sort(result);
        return result;
    }

    /**
     * Each context and surface is released before returning, including when surface creation
     * fails.
     */
    private static void collectExtensions(EGL10 egl, EGLDisplay display, EGLConfig config, int[] surfaceAttrs, int[] attribs, Set<String> list) {
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs);
        if (context == EGL10.EGL_NO_CONTEXT) {
            return;
        }
        EGLSurface surface = egl.eglCreatePbufferSurface(display, config, surfaceAttrs);
        if (surface == EGL10.EGL_NO_SURFACE) {
            egl.eglDestroyContext(display, context);
            return;
        }
        egl.eglMakeCurrent(display, surface, surface, context);

        // glGetString reads the context that is current at this moment, which is why it follows
        // eglMakeCurrent.
        String ext = GLES10.glGetString(GLES10.GL_EXTENSIONS);
        if (!TextUtils.isEmpty(ext)) {
            String[] extensions = ext.split(" ");
            for (String e : extensions) {
                list.add(e);
            }
        }
        // The context is unbound before its surface and context are destroyed.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, context);
    }
}

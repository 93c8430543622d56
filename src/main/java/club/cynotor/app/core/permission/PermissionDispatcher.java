/*
 * Routes the outcome of a runtime permission request to a handler method on the requesting object,
 * chosen by annotation and request code. handleRequestResult passes the activity to
 * dispatchResult. dispatchResult sorts the result into all granted, denied, or denied with no
 * further prompts. A reflective lookup then finds the matching annotated method and calls it with
 * no arguments. A request code with no matching handler is ignored.
 */
package club.cynotor.app.core.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import club.cynotor.app.core.permission.annotation.OnNeverAskAgain;
import club.cynotor.app.core.permission.annotation.OnPermissionDenied;
import club.cynotor.app.core.permission.annotation.OnPermissionGranted;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionDispatcher extends PermissionUtils {

    /**
     * Seven permissions covering storage, camera, phone state, audio recording and location.
     */
    public static final String[] PERMISSIONS = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Searches only methods declared on cls itself, so handlers inherited from a superclass are
     * not found. The first match in the order reflection returns is used, and null means no
     * handler.
     */
    private static <A extends Annotation> Method findAnnotatedMethod(Class cls, Class<A> annotation, int requestCode) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getAnnotation(annotation) != null && matchesRequestCode(method, annotation, requestCode)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Takes the same arguments as an activity's permission result callback. The activity is both
     * the object whose handlers are searched and the source for the permanent-denial check.
     */
    public static void handleRequestResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        dispatchResult(activity, requestCode, permissions, grantResults);
    }

    private static void invokeGranted(Object target, int requestCode) {
        Method method = findAnnotatedMethod(target.getClass(), OnPermissionGranted.class, requestCode);
        invokeMethod(target, method);
    }

    /**
     * permissions and grantResults are parallel arrays. Empty results mean the request was
     * cancelled and reach no handler.
     */
    private static void dispatchResult(Object target, int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }
        List<String> deniedList = new ArrayList<>();
        // Example: permissions {CAMERA, RECORD_AUDIO} with results {granted, denied} leave
        // deniedList as [RECORD_AUDIO], so a denied or never-ask-again handler runs instead of the
        // granted one.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permissions[i]);
            }
        }
        if (deniedList.size() > 0) {
            // One permanently denied permission in the list is enough to pick the never-ask-again
            // handler over the denied one.
            if (isPermanentlyDenied(getActivity(target), deniedList)) {
                invokeNeverAskAgain(target, requestCode);
            } else {
                invokeDenied(target, requestCode);
            }
        } else {
            invokeGranted(target, requestCode);
        }
    }

    private static void invokeMethod(Object target, Method method) {
        invokeMethodWithArgs(target, method, new Object[0]);
    }

    /**
     * A null method does nothing. setAccessible lets private handlers run. Exceptions thrown by
     * the handler or by access checks are printed and not passed on.
     */
    private static void invokeMethodWithArgs(final Object target, final Method method, final Object... args) {
        if (method != null) {
            try {
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                method.invoke(target, args);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each annotation type declares its own requestCode, so the value is read through the concrete
     * type, and any other annotation never matches.
     */
    private static boolean matchesRequestCode(Method method, Class annotation, int requestCode) {
        if (annotation.equals(OnPermissionDenied.class)) {
            return requestCode == method.getAnnotation(OnPermissionDenied.class).requestCode();
        } else if (annotation.equals(OnPermissionGranted.class)) {
            return requestCode == method.getAnnotation(OnPermissionGranted.class).requestCode();
        } else if (annotation.equals(OnNeverAskAgain.class)) {
            return requestCode == method.getAnnotation(OnNeverAskAgain.class).requestCode();
        }
        return false;
    }

    private static void invokeDenied(Object target, int requestCode) {
        Method method = findAnnotatedMethod(target.getClass(), OnPermissionDenied.class, requestCode);
        invokeMethod(target, method);
    }

    private static void invokeNeverAskAgain(Object target, int requestCode) {
        Method method = findAnnotatedMethod(target.getClass(), OnNeverAskAgain.class, requestCode);
        invokeMethod(target, method);
    }

}

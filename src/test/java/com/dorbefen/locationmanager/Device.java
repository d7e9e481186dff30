package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;

/**
 * The device's part: hands an intent, as the provider sends it, to the IntentService that it names, the way the
 * framework's worker thread would.
 */
public class Device {
    public static void deliver(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
        Method own = type.getDeclaredMethod("onHandleIntent", Intent.class);
        own.setAccessible(true);
        try {
            own.invoke(service, intent);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }
}

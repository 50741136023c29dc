/*
 * Static facade that forwards favorite-sync calls to one ISync provider, created by reflection
 * from the class name in R.string.sync_provider_class. initialize must run before any other
 * method, since each of them dereferences syncProvider.
 */
package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.ISync;
import com.selbero.azimov.util.Android;

/*
 * FavoriteSync class helps you synchronize your favorites by interfacing with
 * the implementation of ISync provided in sync_provider_class in strings.xml.
 */
public class FavoriteSync {

    /**
     * Shared by all callers; it stays null if instantiation fails, so a later initialize call
     * tries again.
     */
    private static ISync syncProvider;

    public static void initialize(Context context){
        if (syncProvider == null) {
            String syncProviderClassName = context.getString(R.string.sync_provider_class);
            // The named class needs an accessible no-argument constructor for newInstance to
            // succeed.
            Class<?> syncProviderClass = Android.getClassFromString(syncProviderClassName);
            try {
                syncProvider = (ISync)syncProviderClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public static void login(Context context) {
        // Providers that report no standalone login are not asked to log in here.
        if (syncProvider.hasStandaloneLogin(context)) {
            syncProvider.login(context);
        }
    }

    public static void logout(Context context) {
        syncProvider.logout(context);
    }

    public static boolean isLoggedIn(Context context) {
        return syncProvider.isLoggedIn(context);
    }

    public static void sync(Context context) {
        syncProvider.sync(context);
    }

    public static String getToken(Context context) {
        return syncProvider.getToken(context);
    }
}

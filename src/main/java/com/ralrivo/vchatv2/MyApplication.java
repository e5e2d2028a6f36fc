/*
 * Starts crash reporting and binds the connection service once at process start, then keeps the
 * resulting binder for activities to fetch statically. The binder is stored in onServiceConnected
 * and cleared in onServiceDisconnected. Until the first connection, and after a disconnect,
 * getConnectionBinder returns null.
 */
package com.ralrivo.vchatv2;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.IBinder;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ralrivo.vchatv2.connection.ConnectionService;

import io.fabric.sdk.android.Fabric;

public class MyApplication extends MultiDexApplication {

    private static Context mContext;
    private static MyApplication self;


    public static ConnectionService.ConnectionBinder getConnectionBinder() {
        return self.connectionBinder;
    }

    private ConnectionService.ConnectionBinder connectionBinder;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("[ConnectionService]", "onServiceConnected");
            connectionBinder = (ConnectionService.ConnectionBinder) service;
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d("[ConnectionService]", "onServiceDisconnected");
            connectionBinder = null;
        }
    };

    public static ServiceConnection getServiceConnection() {
        return self.serviceConnection;
    }

    /**
     * Unbinds only while a binder is held; the field is not cleared here.
     */
    public static void unbind() {
        if (self.connectionBinder != null) {
            getContext().unbindService(self.serviceConnection);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        // Keeps the first context it gets; setContext can replace it later.
        if (mContext == null) {
            mContext = getApplicationContext();
        }
        // getConnectionBinder, getServiceConnection and unbind all read through self, so they
        // depend on onCreate having run.
        self = this;

        ConnectionService.bind(this, serviceConnection);

    }

    public static Context getContext() {
        return mContext;
    }

    public static void setContext(Context pContext) {
        MyApplication.mContext = pContext;
    }

}

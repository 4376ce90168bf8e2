/*
 * Stands in for Google Play services (play-services-base): instead of binding to the device's Google
 * Play services app, connect() succeeds at once. As the real client connects asynchronously,
 * onConnected is posted to the main looper (the caller may still be setting things up).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient
{
    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting, connected;

    private GoogleApiClient(Builder builder)
    {
        context = builder.context;
        callbacks = new ArrayList<>(builder.callbacks);
    }

    public void connect()
    {
        if (connecting || connected) return;
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // disconnect() called meanwhile drops the pending connection
                if (!connecting) return;
                connecting = false;
                connected = true;
                for (ConnectionCallbacks cb : new ArrayList<>(callbacks)) cb.onConnected(null);
            }
        });
    }

    public void disconnect()
    {
        connecting = false;
        connected = false;
    }

    public boolean isConnected()
    {
        return connected;
    }

    // As in the real client; the stand-in's location API reaches LocationManager through it
    public Context getContext()
    {
        return context;
    }

    public static final class Builder
    {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context)
        {
            this.context = context;
        }

        // Every API is served by the stand-in, nothing to record
        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api)
        {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener)
        {
            callbacks.add(listener);
            return this;
        }

        // The stand-in never fails to connect, so the listener is never called
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(this) {};
        }
    }

    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }
}

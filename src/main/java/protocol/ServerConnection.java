package protocol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.elvalio.mobiledialer.call_world_43883.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import common.ProtocolMessage;
import logging.Logger;

/**
 * A socket to the operator's server at prefs server_host/server_port. A thread reads the replies
 * that come back on it and hands each to onReply, which fills the session's fields and sends the
 * broadcast its screen waits for.
 */
public abstract class ServerConnection {
    protected final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Socket socket;

    protected ServerConnection(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Opens the socket unless it is open. It blocks, so it never runs on the main thread. */
    public synchronized boolean connect() {
        if (isConnected()) {
            return true;
        }
        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        String host = prefs.getString("server_host", context.getString(R.string.server_host));
        String port = prefs.getString("server_port", context.getString(R.string.server_port));
        try {
            final Socket own = new Socket(host, Integer.parseInt(port));
            socket = own;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    read(own);
                }
            }, "server reader").start();
            return true;
        } catch (IOException e) {
            Logger.error("cannot reach the server at %s:%s", host, port);
            return false;
        }
    }

    private void read(Socket own) {
        try {
            InputStream in = own.getInputStream();
            while (true) {
                onReply(ProtocolMessage.read(in));
            }
        } catch (IOException e) {
            // a socket that close() shut was ended on purpose: nothing to report
            if (socket == own) {
                close();
                onLost(e instanceof EOFException);
            }
        }
    }

    public boolean isConnected() {
        return socket != null;
    }

    public Socket getSocket() {
        return socket;
    }

    public void close() {
        Socket old = socket;
        socket = null;
        if (old != null) {
            try {
                old.close();
            } catch (IOException e) {
                Logger.warning(e);
            }
        }
    }

    /** Ends the session; the next connect starts a new one. */
    public void reset() {
        close();
    }

    /** Runs on the reader thread. */
    protected abstract void onReply(ProtocolMessage reply);

    /** The server ended the connection (closedByServer) or it failed. */
    protected void onLost(boolean closedByServer) {
    }

    /**
     * A broadcast that only this app's receivers get. It is sent from the main thread, so a screen
     * that made the request while it was opening has registered its receiver by then.
     */
    protected void broadcast(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            }
        });
    }
}

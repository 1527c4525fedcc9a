/*
 * Gives service tests a loopback HTTP server with canned responses, a record of the local
 * broadcasts they send, and a way to run an IntentService request through its worker thread. A
 * test builds a Harness, registers paths with serve, points the code under test at url, runs it
 * with deliver or finish, then reads actions and last, and calls close at the end. The broadcasts
 * list fills only when the main looper runs, because LocalBroadcastManager delivers through the
 * main looper; finish runs it after the worker has finished.
 */
package com.ralnonix.yanbuajildakhir;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test support: a server on 127.0.0.1, the local broadcasts of some actions, and IntentService
 * requests delivered as Android delivers them (onStartCommand, then onHandleIntent on the worker).
 */
final class Harness {
    /**
     * Prefix for the extra keys read from broadcast intents.
     */
    static final String EXTRA = "com.ralnonix.yanbuajildakhir.extra.";
    final Application context = RuntimeEnvironment.getApplication();
    final HttpServer server;
    /** The Accept header of every request served. */
    final List<String> accepts = Collections.synchronizedList(new ArrayList<>());
    final List<Intent> broadcasts = new ArrayList<>();

    /** Records the broadcasts of prefix + each action. */
    Harness(String prefix, String... actions) throws IOException {
        // Port 0 lets the system pick a free port, read back in url; backlog 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Each request on the path records its Accept header, which is null when absent, and gets the
     * given status, Content-Type and body. An empty body is sent chunked, since HttpServer takes 0
     * as an unknown length, and registering the same path twice throws.
     */
    void serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The recorded actions without their prefix, in order. */
    List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps what follows the last dot, so "x.broadcast.DONE" becomes "DONE".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * Scans all recorded broadcasts so that the latest match wins; returns null when none ends
     * with "." + action.
     */
    Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + action)) {
                found = intent;
            }
        }
        return found;
    }

    /** Stops the server and drops the app-wide broadcast manager with every receiver on it. */
    void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
        // With the static instance cleared, the next getInstance builds a fresh manager, so this
        // harness's receiver hears nothing from later tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static <T extends IntentService> T deliver(Class<T> serviceClass, Intent intent) {
        // startCommand(flags 0, start id 1) runs onStartCommand on the test thread, which queues
        // the intent for the service's worker looper; finish then drains it.
        T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        finish(service);
        return service;
    }

    /** Waits until the service's worker has handled every request, then runs the main looper. */
    static void finish(IntentService service) {
        // mServiceLooper is IntentService's private worker looper; idling it runs onHandleIntent
        // for every queued request, and the main looper then delivers the broadcasts these posted.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

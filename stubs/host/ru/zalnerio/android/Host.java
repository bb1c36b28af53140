// Host side, not product code: what the phone or the network gives the app, set up before any app
// code runs. It registers the keystore stand-in, gives the installed app the release signing
// certificate (HostPackageManager), gives Robolectric's StatFs the real free space of this machine,
// and sends the product's HTTPS hosts to the stand-in servers on 127.0.0.1 over
// plain HTTP. The product's URLs stay as written; routes are kept as system properties so that
// every class loader of the process sees the same ones.
package ru.zalnerio.android;

import android.content.Context;

import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class Host {
    private Host() { }

    static void install(Context context) {
        HostKeyStore.register();
        try { HostPackageManager.installed(context, UpdateStandIn.key("release").getCertificate()); }
        catch (Exception unreadable) { throw new IllegalStateException(unreadable); }
        for (File folder : new File[] {context.getFilesDir().getParentFile(), context.getCacheDir()}) {
            long blocks = Math.min(Integer.MAX_VALUE, folder.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
            long free = Math.min(Integer.MAX_VALUE, folder.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
            ShadowStatFs.registerStats(folder, (int) blocks, (int) free, (int) free);
        }
        try {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new Routed() : null);
        } catch (Error alreadySet) {
            // Set once per process; the routes below are read on every connection.
        }
    }

    /** Sends https://host to http://127.0.0.1:port from now on. */
    static void route(String host, int port) { System.setProperty("host.route." + host, Integer.toString(port)); }

    static final class Routed extends URLStreamHandler {
        @Override protected URLConnection openConnection(URL url) throws IOException { return openConnection(url, null); }

        @Override protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            String port = System.getProperty("host.route." + url.getHost());
            if (port == null) throw new IOException("No network here: " + url.getHost() + " has no stand-in");
            return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
        }
    }
}

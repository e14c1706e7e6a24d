package com.app.rusmammals.mapsserver;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Small local HTTP server for offline maps.
 * With servePage = true it serves the map page: the first path segment (the root folder's
 * name, e.g. "offline") is dropped and files come from root, else from the app's assets.
 * With servePage = false the request path maps directly onto root (cached tiles).
 */
public class MapServer extends NanoHTTPD {

    private final File root;
    private final boolean servePage;
    private final Context context;

    public MapServer(String root, String host, boolean servePage, int port, Context context) {
        super(host, port);
        this.root = new File(root);
        this.servePage = servePage;
        this.context = context.getApplicationContext();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        if (path == null || path.contains("..")) {
            return notFound();
        }
        path = path.replaceAll("^/+", "");
        if (servePage) {
            // Drop the first segment ("offline/index_ol.html" -> "index_ol.html").
            int slash = path.indexOf('/');
            path = slash < 0 ? "" : path.substring(slash + 1);
        }
        if (path.isEmpty()) {
            return notFound();
        }
        String mime = mimeType(path);
        try {
            String base = root.getCanonicalPath() + File.separator;
            File file = new File(root, path);
            if (!file.getCanonicalPath().startsWith(base)) {
                return notFound();
            }
            if (file.isFile()) {
                return newChunkedResponse(Response.Status.OK, mime, new FileInputStream(file));
            }
            if (servePage && !file.exists()) {
                InputStream in = context.getAssets().open(path);
                return newChunkedResponse(Response.Status.OK, mime, in);
            }
        } catch (IOException e) {
            // Missing asset or unreadable file: fall through to 404.
        }
        return notFound();
    }

    private Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Не найдено");
    }

    private static String mimeType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": return "text/html; charset=utf-8";
            case "js": return "application/javascript";
            case "css": return "text/css";
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "json": return "application/json";
            default: return "application/octet-stream";
        }
    }
}

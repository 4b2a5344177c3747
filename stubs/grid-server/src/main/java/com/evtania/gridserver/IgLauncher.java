// Part of a stand-in for the grid server (not the real server): the host's part for invocation grids. A stored IG
// object starts the worker process its metadata describes; storing it again while the worker runs sends the worker
// the metadata-changed event; removing it sends the worker the IG-stop event.
package com.evtania.gridserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IgLauncher {
    // The IG object's key: app 0x30000005, obj_id = IG id, 5, a marker, 0.
    static final int IG_APP = 0x30000005;
    static final int IG_KEY_TYPE = 5;
    static final int IG_KEY_MARKER = -1111673547;
    // The IG object's value: the fixed-size IgObj, then the metadata as UTF-8 JSON.
    static final int IG_OBJ_SIZE = 1416;
    static final int ZIP_DEPLOYMENT = 1;
    static final int IG_STOP = 11;
    static final int METADATA_CHANGED = 15;
    static final long STOP_WAIT_MILLIS = 2000;
    private static final Pattern JSON_MEMBER =
            Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.+]+))");

    private final ObjectStore store;
    private final EventHub events;
    private final int port;
    private final Map<Integer, Process> workers = new ConcurrentHashMap<>();
    private Path dir;

    IgLauncher(ObjectStore store, EventHub events, int port) {
        this.store = store;
        this.events = events;
        this.port = port;
    }

    // After a PUT: a stored IG object whose grid has no running worker starts one; with one running, it is signalled.
    Frame put(Frame request, Frame reply) {
        byte[] key = request.getKey(Frame.KEY);
        if (reply.retCode() > 0 && isIgKey(key)) {
            int igId = le(key).getInt(ObjectId.OBJ_ID);
            Process worker = workers.get(igId);
            if (worker == null || !worker.isAlive()) {
                try {
                    workers.put(igId, launch(igId, store.getValue(key)));
                } catch (IOException e) {
                    System.err.println("grid-server: could not start the worker of IG " + igId + ": " + e.getMessage());
                }
            } else {
                for (long cookie : events.igSubscribers(igId)) {
                    events.queue(cookie, METADATA_CHANGED, key, new byte[0], List.of());
                }
            }
        }
        return reply;
    }

    // After a REMOVE: a removed IG object stops its worker (the IG-stop event, then the process if it stays).
    Frame remove(Frame request, Frame reply) {
        byte[] key = request.getKey(Frame.KEY);
        if (reply.retCode() == RetCode.SUCCESS && isIgKey(key)) {
            int igId = le(key).getInt(ObjectId.OBJ_ID);
            Process worker = workers.remove(igId);
            if (worker != null) {
                for (long cookie : events.igSubscribers(igId)) {
                    events.queue(cookie, IG_STOP, key, new byte[0], List.of());
                }
                worker.onExit().completeOnTimeout(worker, STOP_WAIT_MILLIS, TimeUnit.MILLISECONDS)
                        .thenRun(worker::destroyForcibly);
            }
        }
        return reply;
    }

    // Stops every worker (the server is closing).
    void close() {
        workers.values().forEach(Process::destroyForcibly);
    }

    // Starts "executable arguments" in the working directory (a zip deployment: its code object unpacked), with
    // SOSS_IG_ID and SOSS_SERVER_PORT set and the output in ig-<id>.log of the stand-in's directory; unpacked code is
    // deleted when its worker exits.
    private synchronized Process launch(int igId, byte[] value) throws IOException {
        Map<String, String> metadata = json(new String(value, IG_OBJ_SIZE, value.length - IG_OBJ_SIZE,
                StandardCharsets.UTF_8));
        if (dir == null) {
            dir = Files.createTempDirectory("grid-server-ig");
        }
        String id = Integer.toUnsignedString(igId);
        boolean zip = Integer.parseInt(metadata.get("igDeploymentType")) == ZIP_DEPLOYMENT;
        File workingDir;
        if (zip) {
            workingDir = dir.resolve(id + "-" + System.nanoTime()).toFile();
            unzip(store.getValue(Base64.getDecoder().decode(metadata.get("codeLocation"))), workingDir.toPath());
        } else {
            workingDir = new File(metadata.get("codeLocation"));
        }
        List<String> command = new ArrayList<>();
        command.add(metadata.get("exectuableName"));
        command.addAll(List.of(metadata.get("arguments").trim().split("\\s+")));
        ProcessBuilder builder = new ProcessBuilder(command).directory(workingDir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("ig-" + id + ".log").toFile()));
        builder.environment().put("SOSS_IG_ID", id);
        builder.environment().put("SOSS_SERVER_PORT", Integer.toString(port));
        Process worker = builder.start();
        if (zip) {
            worker.onExit().thenRun(() -> delete(workingDir));
        }
        return worker;
    }

    // Deletes an unpacked code directory and what it holds.
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static boolean isIgKey(byte[] key) {
        ByteBuffer b = le(key);
        return b.getInt(ObjectId.APP_ID) == IG_APP && b.getInt(ObjectId.OBJ_ID + 4) == IG_KEY_TYPE
                && b.getInt(ObjectId.OBJ_ID + 8) == IG_KEY_MARKER;
    }

    private static void unzip(byte[] zip, Path target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Path path = target.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                } else {
                    Files.createDirectories(path.getParent());
                    Files.copy(in, path);
                }
            }
        }
    }

    // The members of a flat JSON object (strings unescaped, numbers as text); null members are left out.
    private static Map<String, String> json(String text) {
        Map<String, String> members = new HashMap<>();
        Matcher m = JSON_MEMBER.matcher(text);
        while (m.find()) {
            if (m.group(2) != null) {
                members.put(m.group(1), unescape(m.group(2)));
            } else if (!m.group(3).equals("null")) {
                members.put(m.group(1), m.group(3));
            }
        }
        return members;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}

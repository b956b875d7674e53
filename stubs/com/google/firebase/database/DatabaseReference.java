// Stand-in for Firebase Realtime Database's DatabaseReference: reads and writes one in-memory tree for the process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DatabaseReference {
    private static final String CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Object LOCK = new Object();
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();
    private static Object root;
    private static long lastTime;
    private static long sequence;

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /**
     * Any key text is accepted and empty segments are dropped, whereas the real client throws on
     * keys holding '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(part);
        }
        return new DatabaseReference(sb.toString());
    }

    public DatabaseReference push() {
        String key;
        synchronized (LOCK) {
            lastTime = Math.max(lastTime, System.currentTimeMillis());
            // The key is eight characters of time and twelve of a process-wide counter, so keys
            // still sort in creation order; real push IDs fill those twelve characters randomly.
            key = encode(lastTime, 8) + encode(++sequence, 12);
        }
        return child(key);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration r = new Registration(path, listener);
        synchronized (LOCK) {
            REGISTRATIONS.add(r);
            deliver(r, copy(get(path)));
        }
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (LOCK) {
            for (Registration r : new ArrayList<>(REGISTRATIONS)) {
                if (r.listener == listener && r.path.equals(path)) {
                    r.active = false;
                    REGISTRATIONS.remove(r);
                }
            }
        }
    }

    public Task<Void> setValue(Object value) {
        Object normalized = normalize(value);
        synchronized (LOCK) {
            List<Registration> hit = new ArrayList<>();
            List<Object> before = new ArrayList<>();
            for (Registration r : REGISTRATIONS) {
                if (related(r.path, path)) {
                    hit.add(r);
                    before.add(copy(get(r.path)));
                }
            }
            root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, normalized);
            for (int i = 0; i < hit.size(); i++) {
                Object now = copy(get(hit.get(i).path));
                if (!Objects.equals(before.get(i), now)) deliver(hit.get(i), now);
            }
        }
        return Tasks.forResult(null);
    }

    private static void deliver(Registration r, Object value) {
        String key = r.path.isEmpty() ? null : r.path.substring(r.path.lastIndexOf('/') + 1);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (r.active) r.listener.onDataChange(new DataSnapshot(key, value));
        });
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    private static Object get(String p) {
        Object node = root;
        if (p.isEmpty()) return node;
        for (String k : p.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(k);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        if (value == null && !(node instanceof Map)) return node;
        Map<String, Object> m = node instanceof Map ? (Map<String, Object>) node : new HashMap<>();
        Object child = put(m.get(keys[i]), keys, i + 1, value);
        if (child == null) m.remove(keys[i]);
        else m.put(keys[i], child);
        return m.isEmpty() ? null : m;
    }

    private static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Double) return v;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof Map) {
            Map<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object c = normalize(e.getValue());
                if (c != null) m.put(String.valueOf(e.getKey()), c);
            }
            return m.isEmpty() ? null : m;
        }
        // Lists and bean-style objects end here with an exception, whereas the real client
        // serializes both.
        throw new IllegalArgumentException("Unsupported value type: " + v.getClass().getName());
    }

    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        HashMap<String, Object> m = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), copy(e.getValue()));
        return m;
    }

    private static String encode(long v, int length) {
        char[] out = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            out[i] = CHARS.charAt((int) (v % 64));
            v /= 64;
        }
        return new String(out);
    }

    private static final class Registration {
        final String path;
        final ValueEventListener listener;
        volatile boolean active = true;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}

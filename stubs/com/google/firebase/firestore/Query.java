package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in: the documents of a collection whose fields equal the given values.
 */
public class Query {
    final FirebaseFirestore db;
    final String path;
    private final Map<String, Object> filters;

    Query(FirebaseFirestore db, String path, Map<String, Object> filters) {
        this.db = db;
        this.path = path;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> narrower = new LinkedHashMap<>(filters);
        narrower.put(field, value);
        return new Query(db, path, narrower);
    }

    /**
     * The listener hears the current result at once, then again after every write.
     */
    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        final Runnable delivery = new Runnable() {
            @Override
            public void run() {
                listener.onEvent(snapshot(), null);
            }
        };
        db.listeners.add(delivery);
        db.main.post(delivery);
        return new ListenerRegistration() {
            @Override
            public void remove() {
                db.listeners.remove(delivery);
                db.main.removeCallbacks(delivery);
            }
        };
    }

    private QuerySnapshot snapshot() {
        List<Map<String, Object>> matches = new ArrayList<>();
        for (Map<String, Object> document : db.documents(path).values()) {
            boolean match = true;
            for (Map.Entry<String, Object> filter : filters.entrySet()) {
                // Gson gives stored numbers back as Double, so an Integer or Long value never
                // equals them here, though Firestore matches 1 with 1.0.
                match &= filter.getValue().equals(document.get(filter.getKey()));
            }
            if (match) {
                matches.add(new HashMap<>(document));
            }
        }
        return new QuerySnapshot(db.gson, matches);
    }
}

// Stand-in for Cloud Firestore's query (see FirebaseFirestore): filters, orders and limits the
// documents of one collection when get() runs. Each call returns a new query, as in Firestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query {

    final Map<String, Map<String, Object>> documents;
    private final List<Predicate<Map<String, Object>>> filters = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private long limit = -1;

    Query(Map<String, Map<String, Object>> documents) {
        this.documents = documents;
    }

    private Query copy() {
        Query query = new Query(documents);
        query.filters.addAll(filters);
        query.orderFields.addAll(orderFields);
        query.limit = limit;
        return query;
    }

    /**
     * As in Firestore, documents lacking the field are left out.
     */
    public Query orderBy(String field) {
        Query query = copy();
        query.orderFields.add(field);
        query.filters.add(document -> document.get(field) != null);
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = copy();
        query.filters.add(document -> document.get(field) != null && compare(document.get(field), value) == 0);
        return query;
    }

    public Query whereGreaterThan(String field, Object value) {
        Query query = copy();
        query.filters.add(document -> document.get(field) != null && compare(document.get(field), value) > 0);
        return query;
    }

    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> result = new ArrayList<>();
        synchronized (documents) {
            for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
                if (filters.stream().allMatch(filter -> filter.test(document.getValue()))) {
                    result.add(new DocumentSnapshot(document.getKey(), document.getValue()));
                }
            }
        }
        for (int i = orderFields.size() - 1; i >= 0; i--) {
            String field = orderFields.get(i);
            result.sort(Comparator.comparing((DocumentSnapshot document) -> document.get(field), Query::compare));
        }
        if (limit >= 0 && result.size() > limit) {
            result = new ArrayList<>(result.subList(0, (int) limit));
        }
        return Tasks.forResult(new QuerySnapshot(result));
    }

    /**
     * Numbers compare by value, anything else by its text.
     */
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}

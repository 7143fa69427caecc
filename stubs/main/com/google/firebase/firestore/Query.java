// Stand-in for Cloud Firestore's query (see FirebaseFirestore): filters, orders, pages and limits
// the documents of one collection when get() runs. Each call returns a new query, as in Firestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query {

    final Map<String, Map<String, Object>> documents;
    private final List<Predicate<Map<String, Object>>> filters = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private long limit = -1;
    private DocumentSnapshot startAfter;

    Query(Map<String, Map<String, Object>> documents) {
        this.documents = documents;
    }

    private Query copy() {
        Query query = new Query(documents);
        query.filters.addAll(filters);
        query.orderFields.addAll(orderFields);
        query.limit = limit;
        query.startAfter = startAfter;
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

    /**
     * Goes on after this document in the query's order.
     */
    public Query startAfter(DocumentSnapshot document) {
        Query query = copy();
        query.startAfter = document;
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
        result.sort(this::inOrder);
        if (startAfter != null) {
            result.removeIf(document -> inOrder(document, startAfter) <= 0);
        }
        if (limit >= 0 && result.size() > limit) {
            result = new ArrayList<>(result.subList(0, (int) limit));
        }
        return Tasks.forResult(new QuerySnapshot(result));
    }

    /**
     * By the order fields, then, as in Firestore, by the document id.
     */
    private int inOrder(DocumentSnapshot a, DocumentSnapshot b) {
        for (String field : orderFields) {
            int c = compare(a.get(field), b.get(field));
            if (c != 0) return c;
        }
        return a.getId().compareTo(b.getId());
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

/*
 * Wraps Firebase for syncing. The constructor initializes a FirebaseApp from AppConfig values,
 * auth signs in with AppConfig.USUARIO_EMP and AppConfig.SENHA_EMP, and the getAll and insert
 * methods read and write Firestore collections named by the caller. All work is asynchronous:
 * results come back through Runnable and listener callbacks, and progress text goes to the
 * ISincServiceActivity. The paged getAll calls itself from its completion listener to fetch one
 * page after another. insert calls itself from its success listener to walk a Cursor row by row.
 * The sign-in state lives in static fields shared by every instance.
 */
package com.neo.service.firebase;

import android.database.Cursor;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.neo.model.database.Dao;
import com.neo.service.ISincServiceActivity;
import com.neo.util.AppConfig;
import com.neo.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class FirebaseService {

    /**
     * Shared by getInstance. Only the first call constructs it, so later calls get that instance
     * whatever activity they pass.
     */
    private static FirebaseService _instance;
    protected ISincServiceActivity activity;
    /**
     * Static, so the sign-in state set by auth is shared by every instance.
     */
    private static FirebaseAuth firebaseAuth;
    private static FirebaseUser user;

    /**
     * Initialization failures are logged and swallowed, so construction always completes even when
     * FirebaseApp was not set up here.
     */
    public  FirebaseService (ISincServiceActivity activity) {
        this.activity = activity;
        try {
            FirebaseApp.initializeApp(activity.getActivity(), this.getFirebaseOptions());
        }
        catch (Exception ex) {
            Log.e("INIT_FIREBASE", ex.getMessage(), ex);
        }
    }

    public static FirebaseService getInstance(ISincServiceActivity activity) {
        if (_instance == null)
            _instance = new FirebaseService(activity);
        return _instance;
    }

    /**
     * Uses the project id as both application id and project id, with the API key taken from
     * AppConfig.
     */
    public FirebaseOptions getFirebaseOptions() {
        return new FirebaseOptions.Builder()
                .setApplicationId(AppConfig.FIREBASE_PROJ_ID)
                .setProjectId(AppConfig.FIREBASE_PROJ_ID)
                .setApiKey(AppConfig.FIREBASE_API_KEY)
                .build();
    }

    /**
     * An empty user or password reports the problem and runs onError without contacting Firebase.
     * Otherwise the outcome arrives later on the completion listener. Either callback may be null.
     */
    public void auth(Runnable onSuccess, Runnable onError){

        firebaseAuth = FirebaseAuth.getInstance();

        if ("".equals(AppConfig.USUARIO_EMP) || "".equals(AppConfig.SENHA_EMP)){
            activity.progressUpdate("Usuário ou senha não difinido");
            if (onError != null)
                onError.run();
            return;
        }

        firebaseAuth.signInWithEmailAndPassword(
                AppConfig.USUARIO_EMP, AppConfig.SENHA_EMP)
                .addOnCompleteListener((authResult) -> {

                    if (authResult.isSuccessful()){
                        // Stored only on success; a failed sign-in leaves any earlier value in
                        // place.
                        user = firebaseAuth.getCurrentUser();
                        activity.progressUpdate("Usuário OK ");

                        if (onSuccess != null)
                            onSuccess.run();
                    }
                    else {
                        if (onError != null)
                            onError.run();
                    }
                });

    }

    /**
     * Each call looks up the default Firestore instance, so it depends on the default FirebaseApp
     * being initialized.
     */
    public CollectionReference getCollection( String entityName) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        return db.collection(entityName);
    }

    /**
     * With a queryProcess, the collection is first turned into a query by it; with null, the whole
     * collection is read. A failure is printed and also reaches onComplete as an unsuccessful
     * task.
     */
    public void getAll(
            String entityName,
            OnCompleteListener<QuerySnapshot> onComplete,
            IFirebaseQueryProcess queryProcess) {

        CollectionReference ref = getCollection(entityName);

        if (queryProcess != null) {
            Query query = queryProcess.process(ref);
            query.get().addOnCompleteListener(onComplete)
                    .addOnFailureListener((e) -> {
                        e.printStackTrace();
                    });
        }
        else {
            ref.get().addOnCompleteListener(onComplete)
                 .addOnFailureListener((e) -> {
                 e.printStackTrace();
            });
        }
    }

    /**
     * Reads entityName ordered by dt_hr_sinc_web, limited to documents newer than dtHrSincWeb when
     * that is non-empty, in pages of limit when limit is positive. For example, with limit 50 a
     * page of 50 calls processData with lastItem false and then requests the page after its last
     * document. A page of 30 calls it with true and stops. An empty page calls processData(null,
     * true), which also ends a run whose previous page was exactly full.
     */
    public void getAll(String entityName, String dtHrSincWeb, DocumentSnapshot startAfter, Integer limit,
                       IFirebaseProcessData firebaseProcessData, Runnable onError){
        OnCompleteListener<QuerySnapshot> onComplete = (task) -> {

            if (task.isSuccessful()) {
                long _count = task.getResult().size();
                activity.progressUpdate("Registros encontrados: " + String.valueOf(_count));

                if (_count > 0 ) {

                    ArrayList<DocumentSnapshot> list = new ArrayList();

                    for (DocumentSnapshot item : task.getResult()) {
                        activity.progressUpdate(entityName + ": " + item.getId() + " - " + item.getString("dt_hr_sinc_web"));
                        list.add(item);
                    }

                    DocumentSnapshot lastItem = list.get(list.size() - 1);
                    activity.progressUpdate("Ultimo item " + lastItem.getId());
                    boolean _continue = true;

                    // Returning false from processData stops the paging even after a full page.
                    if (firebaseProcessData != null)
                        _continue = firebaseProcessData.processData(list, limit <= 0 || _count < limit);

                    // A full page means there may be more: fetch the next one after the last item, so
                    // the documents that share its dt_hr_sinc_web are not skipped
                    if (_continue && (_count == limit)) {
                        getAll(entityName, dtHrSincWeb, lastItem, limit, firebaseProcessData, onError);
                    }
                }
                else {
                    if (firebaseProcessData != null)
                        firebaseProcessData.processData(null, true);
                }

            }
            else {
                // A failed read reports the error message and runs onError; processData is not
                // called.
                Log.e("", "getAll: onCancelled", task.getException());
                task.getException().printStackTrace();
                activity.progressUpdate(task.getException().getMessage());
                if (onError != null)
                    onError.run();
            }
        };

        getAll(entityName, onComplete, (CollectionReference ref) -> {
            // Ordering on the same field used by the filter and by startAfter keeps the page
            // cursor consistent from one request to the next.
            Query query = ref.orderBy("dt_hr_sinc_web");
            // whereGreaterThan is strict, so documents whose dt_hr_sinc_web equals dtHrSincWeb are
            // left out.
            if ((dtHrSincWeb != null) && !dtHrSincWeb.isEmpty())
                query = query.whereGreaterThan("dt_hr_sinc_web", dtHrSincWeb);
            if (startAfter != null)
                query = query.startAfter(startAfter);
            if (limit > 0) {
                query = query.limit(limit);
            }

            return query;
        });
    }

    /**
     * Sends the cursor's current row, then on success moves to the next row and calls itself, so
     * rows go one at a time in cursor order. The caller must position the cursor on its first row.
     * The document id is the row's primary-key column, so set replaces any document with that id.
     * On a write failure the error is reported and onFinish runs without sending the remaining
     * rows.
     */
    public void insert(String entityName, Dao dao, Cursor cursor, Runnable onFinish,
                       IFirebaseSendListener sendListener) {
        // Progress values are the description, the total row count and the 1-based current row;
        // for example, cursor position 0 of 12 rows shows 1.
        activity.progressUpdate("Enviando " + entityName, String.valueOf(cursor.getCount()), String.valueOf(cursor.getPosition() + 1));
        String id = Utils.cursorValue(cursor, dao.getPkFieldName());
        Map<String, Object> entity = dao.toMap(cursor);
        CollectionReference ref = getCollection(entityName);

        ref.document(id)
                .set(entity)
                .addOnSuccessListener(aVoid -> {
                    if (sendListener != null)
                        sendListener.onSend(entity);
                    Log.i("FirebaseService", entityName + " inserido: " + entity.toString());
                    if (cursor.moveToNext())
                        insert( entityName, dao, cursor, onFinish, sendListener);
                    else
                        onFinish.run();
                })
                .addOnFailureListener(e -> {
                    activity.progressUpdate("Erro " + entityName);
                    activity.progressUpdate(e.getMessage());
                    Log.w("", "Error writing document", e);
                    onFinish.run();
                });

    }
}

/*
 * Holds one feedback answer identified by the triple of event serial, set id and question serial,
 * and reads and writes it in the FeedbackAnswers table through Favorites.getdb(). setAnswer trims
 * the text and ignores empty input, so mAnswer stays null until a non-empty answer is given.
 * saveToDb inserts a row only when an answer is set. doesDbHaveAnswer and getAnswerFromDb match
 * rows on the three key fields alone; the pid column is never written or filtered by these
 * methods.
 */
package com.selbero.azimov.model.favorites;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selbero.azimov.model.Favorites;
import com.selbero.azimov.util.DataUtil;

/**
 * The answer to a question in the feedback
 */
public class FeedbackAnswer {

    private static final String TAG = FeedbackAnswer.class.getSimpleName();

    // columns answers table
    public static final String TABLE_NAME = "FeedbackAnswers";
    private static final String COL_PID = "pid";
    private static final String COL_EVT_SERIAL = "event_Serial";
    private static final String COL_SET_ID = "set_id";
    private static final String COL_QST_SERIAL = "question_serial";
    private static final String COL_ANSWER = "ANSWER";


    /**
     * These three ints form the lookup key for every query; mAnswer is the only value saved
     * besides them.
     */
    private int mEventSerial;
    private String mAnswer;
    private int mQuestionSerial;
    private int mSetId;

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_PID + " TEXT, "
            + COL_EVT_SERIAL + " INTEGER, "
            + COL_SET_ID + " INTEGER, "
            + COL_QST_SERIAL + " INTEGER, "
            + COL_ANSWER + " TEXT"
            + ");";

    /**
     * Constructor
     */
    public FeedbackAnswer(int eventSerial, int setId, int questionSerial) {
        // The answer is not set here; call setAnswer before saveToDb, or nothing is written.
        this.mEventSerial = eventSerial;
        this.mSetId = setId;
        this.mQuestionSerial = questionSerial;
    }


    /**
     * Helper method to check in the db if an answer exists
     */
    public boolean doesDbHaveAnswer(){
        String rawQuery = "SELECT " + COL_EVT_SERIAL +
                " FROM " + TABLE_NAME
                + " WHERE " + COL_EVT_SERIAL + "=?"
                + " AND " + COL_SET_ID + "=?"
                + " AND " + COL_QST_SERIAL + "=?" ;

        SQLiteDatabase db = Favorites.getdb();
        // No pid filter is applied.
        Cursor cursor = db.rawQuery(rawQuery, new String[] {String.valueOf(mEventSerial),
                String.valueOf(mSetId),
                String.valueOf(mQuestionSerial)});

        // True if at least one row exists for the triple, whatever its answer text.
        boolean dbHasScore = cursor.moveToFirst();
        cursor.close();

        return dbHasScore;
    }

    /**
     * Helper method to save the answer in the db
     */
    public void saveToDb() {

        // Without this check, an unset or empty answer would be inserted as a row.
        if (DataUtil.isStringEmpty(mAnswer)) {
            Log.d(TAG, "invalid answer, not saved in db: " + this.toString());
            return;
        }

        ContentValues cv = new ContentValues();

        cv.put(COL_EVT_SERIAL, mEventSerial);
        cv.put(COL_SET_ID, mSetId);
        cv.put(COL_QST_SERIAL, mQuestionSerial);
        cv.put(COL_ANSWER, mAnswer);

        // Each call inserts a new row without checking for an existing one, so saving twice for
        // the same triple leaves two rows, and getAnswerFromDb then returns whichever row the
        // cursor yields first.
        Favorites.getdb().insert(TABLE_NAME, null, cv);

        Log.d(TAG, "answer saved in db: " + this.toString());
    }

    /**
     * Query the db for the stored answer
     *
     * @return the answer, or null if none is stored
     */
    public String getAnswerFromDb(){

        String rawQuery = "SELECT " + COL_ANSWER + " FROM " + TABLE_NAME
                + " WHERE " + COL_EVT_SERIAL + "=? AND "
                + COL_SET_ID + "=? AND "
                + COL_QST_SERIAL + "=? " ;

        SQLiteDatabase db = Favorites.getdb();
        String answerDb = null;
        Cursor cursor = db.rawQuery(rawQuery, new String[] {String.valueOf(mEventSerial),
                String.valueOf(mSetId),
                String.valueOf(mQuestionSerial)});

        boolean hasAnswer = cursor.moveToFirst();

        if (hasAnswer) {
            // Only the first matching row is read; with no match the method returns null.
            answerDb = cursor.getString(cursor.getColumnIndexOrThrow(COL_ANSWER));
        }
        cursor.close();

        return answerDb;

    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setAnswer(String answer) {
        // ensure that the answer is not empty
        if (!DataUtil.isStringEmpty(answer)) {
            // Stored without leading and trailing spaces, e.g. "  good " becomes "good"; an empty
            // input keeps the previous answer.
            mAnswer = answer.trim();
        }
    }

    public int getQuestionSerial() {
        return mQuestionSerial;
    }

    @Override
    public String toString(){
        return "[FeedbackAnswer] evt_serial: " + this.mEventSerial + ", set: " + this.mSetId +
                ", q_serial " + this.mQuestionSerial + ", answer: " + this.mAnswer;
    }


}

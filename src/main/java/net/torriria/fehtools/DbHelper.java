/*
 * Keeps the app's SQLite database as a copy of the prebuilt file in assets, overwriting the file
 * on disk instead of migrating it. getWritableDatabase drives the flow. Opening through
 * SQLiteOpenHelper may call onCreate or onUpgrade, which clear databaseExist. Then deployDatabase
 * copies the asset over the file, running the premium-period update first. Last,
 * checkWritableDatabase queries the character table, and a failed query triggers another copy
 * without that update. databaseExist is the state these callbacks and the deploy step share.
 */
package net.torriria.fehtools;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * このアプリケーションで使用するDbへアクセスする為のクラス（fehdata.db）
 *
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final long serialVersionUID = 1L;

    /******************************************************************************
    *
    *
    * Constants
    *
    *
    ******************************************************************************/
    private static final String DB_FILE_NAME = "fehdata.db";
    private static final String DB_NAME = "fehdata.db";
    /**
     * Raising this makes the next open call onUpgrade, which removes the file so the asset copy
     * replaces it.
     */
    private static final int DB_VERSION = 124;

    /******************************************************************************
     *
     *
     * Properties
     *
     *
     ******************************************************************************/
    private File dbPath;
    /**
     * Starts true. onCreate and onUpgrade clear it during the superclass open, and only a
     * successful copy sets it back, so a failed copy is retried, with the promotion, on the next
     * call.
     */
    private boolean databaseExist = true;
    private Context context;

    /******************************************************************************
     *
     *
     * Methods
     *
     *
     ******************************************************************************/
    /** コンストラクタ
     *
     * @param context コンテキスト
     */
    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        this.context = context;

        //DBパス情報の取得
        dbPath = context.getDatabasePath(DB_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onOpen(db);
        //完全新規の場合
        databaseExist = false;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DB削除
        String databasePath = dbPath.getAbsolutePath();
        File file = new File(databasePath);
        if(file.exists()){
            file.delete();
        }
        databaseExist = false;
    }

    /**
     * DBの展開
     * @param isFirstPromotion DB再展開前にプロモーション処理を行う場合にtrue
     * @return 展開したDBインスタンス
     */
    private SQLiteDatabase deployDatabase(boolean isFirstPromotion){

        //ファイルが無いので、デフォルトのDBファイルをコピーする
        if(isFirstPromotion) {
            try {
                //初回起動扱い（期間限定のアレ）
                startFirstPromotion();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //開く
        SQLiteDatabase db = null;
        // If the copy throws IOException, null is returned and databaseExist stays false.
        try {
            db = copyDatabaseFromAssets_write();
            databaseExist = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return db;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            db = super.getWritableDatabase();
        } catch(SQLiteReadOnlyDatabaseException ex){
            ex.printStackTrace();
            // A read-only file is replaced by the asset copy without the premium update; on
            // success databaseExist becomes true, so the check below does not copy again.
            db = deployDatabase(false);
        }

        // Cleared by onCreate or onUpgrade during the open above. The handle is closed before the
        // file under it is overwritten.
        if(databaseExist == false){
            //DB再展開
            if (db != null) {
                db.close();
            }
            db = deployDatabase(true);
        }

        // Runs even after a fresh copy, so a copied file that still fails the character query is
        // copied once more.
        if(!checkWritableDatabase()) {
            if (db != null) {
                db.close();
            }
            db = deployDatabase(false);
        }
        return db;
    }

    /**
     * Returns false when querying the character table throws, which happens when the file is
     * incomplete. It closes its cursor and leaves the shared handle open for the caller.
     */
    private boolean checkWritableDatabase(){
        boolean result = true;

        // Calls the superclass method, not the override, because the override calls this check and
        // would loop.
        SQLiteDatabase db = super.getWritableDatabase();
        Cursor cursor = null;
        try {
            String sql_select = "select * from character";
            cursor = db.rawQuery(sql_select, null);
        } catch(Exception ex){
            //Dbが不完全な場合例外が発生する。
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private void startFirstPromotion(){
        //プレミアム機能の期間を更新
        PremiumFunctionManager pfm = new PremiumFunctionManager(context);
        pfm.updatePremiumDatetime();
    }

    /**
     * Assetから、DBをコピーする
     * @return コピーしたDB
     * @throws IOException
     */
    private SQLiteDatabase copyDatabaseFromAssets_write() throws IOException {
        // 上書きできるように開く
        InputStream ism = null;
        try {
            ism = context.getAssets().open(DB_FILE_NAME);
            OutputStream osm = null;
            try {
                // Opening the path for output truncates any existing file, so the asset fully
                // replaces it.
                osm = new FileOutputStream(dbPath);
                byte[] buff = new byte[1024];
                int size = 0;
                // read returns -1 at end of stream, ending the loop; each chunk is at most 1024
                // bytes.
                while ((size = ism.read(buff)) > 0) {
                    osm.write(buff, 0, size);
                }
                osm.flush();
                osm.close();
            } finally {
                if (osm != null) {
                    osm.close();
                }
            }
            ism.close();
        } finally {
            if (ism != null) {
                ism.close();
            }
        }
        // Opens the freshly copied file through the superclass, bypassing the override's redeploy
        // logic.
        return super.getWritableDatabase();
    }
}

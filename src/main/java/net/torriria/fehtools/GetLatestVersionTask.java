/*
 * Downloads the body of a URL as UTF-8 text on a background thread and hands it to a callback on
 * the UI thread. doInBackground connects and reads the body through inputStreamToString.
 * onPostExecute then passes the text, or an empty string on failure, to the CallBackTask given to
 * setOnCallBack.
 */
package net.torriria.fehtools;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetLatestVersionTask extends AsyncTask<URL, Void, String> {

    /**
     * コールバックするインスタンス
     */
    private CallBackTask callbacktask;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(URL... args){//　URL型の可変長引数
        HttpURLConnection urlConnection = null;
        // Stays empty when connecting or reading fails, so the callback receives "" rather than null.
        String result = "";

        try {
            // Only the first URL is used. HTTP error statuses make getInputStream throw an
            // IOException, which leaves the result empty.
            urlConnection = (HttpURLConnection) args[0].openConnection();// URLに接続
            InputStream is = urlConnection.getInputStream();// InputStreamを取得

            result = inputStreamToString(is);// InputStreamをStringに変換

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // setOnCallBack must be called before the task finishes, since the callback is invoked
        // with no null check.
        callbacktask.CallBack(result);
    }

    /**
     * Callers subclass this and override CallBack; the base version does nothing.
     */
    public static class CallBackTask {
        public void CallBack(String result) {
        }
    }

    public void setOnCallBack(CallBackTask callback) {
        callbacktask = callback;
    }

    private String inputStreamToString(InputStream is) {
        StringBuilder sb = new StringBuilder();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            char[] b = new char[1024];
            int readLength;
            // The loop stops only when read returns -1 at end of stream.
            while(0 <= (readLength = br.read(b))) {
                sb.append(b, 0, readLength);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A body cut off while reading is dropped, so the callback gets "" as when connecting fails.
            sb.setLength(0);
        }  finally {
            // Closing the reader also closes the connection's input stream.
            try { if (br != null) br.close(); } catch (Exception e) { e.printStackTrace(); }
        }
        return sb.toString();
    }
}

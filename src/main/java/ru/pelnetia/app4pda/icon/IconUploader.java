/*
 * Uploads an icon bitmap to a server as a multipart PNG form post, away from the calling thread.
 * getInstance hands out one shared uploader that holds a Context. upload wraps the bitmap, name
 * and version code in an UploadTask and runs it on BackgroundTask's executor. The task first posts
 * to the master server id stored in PrefHelper and logs the reply. If the master times out, it
 * retries on the toggled server id and makes that server the master if the retried post completes.
 */
package ru.pelnetia.app4pda.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.backup.HttpHelper.HttpRequest;

public class IconUploader {
    private static IconUploader instance;
    private final Context context;

    private IconUploader(Context context){
        this.context = context;
    }

    private void log(String txt){
        Log.d("IconUploader", txt);
    }

    /**
     * Compresses the whole bitmap to PNG in memory, so the returned stream's available() gives the
     * exact number of unread bytes, which the upload loop depends on.
     */
    private InputStream toPngStream(Bitmap bitmap){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos );
        return new ByteArrayInputStream(bos.toByteArray());
    }

    /**
     * Joins lines with no separator, so line breaks in the server reply are dropped. The caller
     * closes the stream.
     */
    private String readText(InputStream stream, String charSet) throws IOException{
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charSet));
        StringBuffer sb = new StringBuffer();
        String line = reader.readLine();
        while (line != null) {
            sb.append(line);
            line = reader.readLine();
        }
        return sb.toString();
    }


    /**
     * Creates the instance lazily and without synchronization. The Context from the first call is
     * kept and contexts passed later are ignored.
     */
    public static IconUploader getInstance(Context context) {
        if(instance == null){
            instance = new IconUploader(context);
        }
        return instance;
    }

    public void upload(final Bitmap bitmap, String name, int versionCode){
        new UploadTask(bitmap, name, versionCode).executeOnExecutor(BackgroundTask.executor);
    }

    private class UploadTask extends BackgroundTask<Void, Void, Void>{

        private final PrefHelper prefs;
        private final Bitmap bitmap;
        private final String name;
        private final int versionCode;

        private UploadTask(Bitmap bitmap, String name, int versionCode) {
            this.bitmap = bitmap;
            this.name = name;
            this.versionCode = versionCode;
            // Preferences are fetched here, on the thread that calls upload, before the task runs.
            prefs = PrefHelper.getInstance(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            upload(prefs.getMasterServerId());
            return null;
        }

        private void upload(int server){
            String BOUNDARY = "*****";
            // doInBackground passes the stored master id, so only a retry call can have a
            // different id and count as a reserve attempt.
            boolean isReserve = server != prefs.getMasterServerId();
            HttpURLConnection connection = null;
            HttpRequest httpRequest = new HttpRequest(context);
            httpRequest.setScriptName("uploadIcon.php");
            httpRequest.addParam("version_code", versionCode);
            String urlString = httpRequest.buildUrl(false, server);
            InputStream stream;
            try {
                InputStream fileInputStream = toPngStream(bitmap);
                int bytesAvailable;
                int maxBufferSize = 100 * 1024;
                byte[] buffer;
                int bufferSize;
                int bytesRead;
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                // The body is one part: the opening boundary, the disposition header, a blank
                // line, the raw PNG bytes, then CRLF and the closing boundary.
                outputStream.writeBytes("--" + BOUNDARY + "\r\n");
                outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + name + ".png\"" + "\r\n");
                outputStream.writeBytes("\r\n");
                // Each chunk is the remaining byte count, capped at 100 KB. For a 250 KB PNG the
                // reads are 100, 100 and 50 KB. After that available() is 0, a zero-length read
                // returns 0, and the loop ends.
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                outputStream.writeBytes("\r\n");
                outputStream.writeBytes("--" + BOUNDARY + "--" + "\r\n");
                // getResponseCode sends the request. The reply body is read only on HTTP 200 and
                // decoded as windows-1251. Any other status only has its message logged.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    stream = connection.getInputStream();
                    String result;
                    try {
                        result = readText(stream, "windows-1251");
                    } finally {
                        stream.close();
                    }
                    if (result != null && result.length() > 0) {
                        log("upload icon : " + result);
                    }
                } else {
                    log("upload icon : " + connection.getResponseMessage());
                }
                fileInputStream.close();
                outputStream.flush();
                outputStream.close();
                // Reached whenever no exception was thrown, whatever the status code. So a reserve
                // server becomes master once its post completes, even with a non-200 reply.
                if (isReserve) {
                    log("\u0420\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u0439 \u0441\u0435\u0440\u0432\u0435\u0440 (" + server + ") \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442. \u0414\u0435\u043b\u0430\u044e \u0435\u0433\u043e \u043e\u0441\u043d\u043e\u0432\u043d\u044b\u043c.");
                    prefs.setMasterServerId(server);
                }
            }
            catch (Exception e) {
                // Other exceptions, and any failure on a reserve call, are only printed. The retry
                // runs while this connection is still open, and finally disconnects it after the
                // retry returns. A retry whose id differs from the master has isReserve true, so
                // its own timeout starts no further retry.
                e.printStackTrace();
                // master server timed out: retry once on the other server
                if(!isReserve && e instanceof SocketTimeoutException) {
                    log("\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0439 \u0441\u0435\u0440\u0432\u0435\u0440 (" + server + ") \u043d\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d, \u0434\u0435\u043b\u0430\u044e \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0440\u0435\u0437\u0435\u0440\u0432\u043d\u044b\u0439 \u0441\u0435\u0440\u0432\u0435\u0440.");
                    upload(PrefHelper.toggleIndex(server));
                }
            }
            finally {
                if(connection != null){
                    connection.disconnect();
                }
            }
        }
    }
}

/*
 * Runs on its own thread to send one local image file to the profile-upload endpoint as a
 * hand-built multipart/form-data POST, with the signed-in user's id in the query string. The body
 * is written as a boundary line, a part header naming the file, the raw file bytes and a closing
 * boundary. On an HTTP 200 reply the JSON body is parsed, and when its "error" flag is false the
 * "photo_url" value goes to the OnTaskCompleted callback on the UI thread. Any exception during
 * the upload shows a toast on the UI thread. When the path is not a regular file, nothing is sent.
 */
package com.lorrolin.socialnetwork.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.lorrolin.common.SessionManager;
import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.utils.AppConfig;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

//==============================================================================
// Asynchronous class to upload files to server
//==============================================================================
class UploadFileAsync extends Thread {
    String picturePath;
    ProgressDialog loading;
    Activity activity;
    OnTaskCompleted onTaskCompleted;
    /**
     * Used as the query parameter name for the user id.
     */
    private  String KEY_USER_ID = "user_id";
    /**
     * Sent as a request header name whose value is the local file path.
     */
    private  String KEY_USER_IMAGE = "image";
    private  String KEY_IMAGE_EXTENSION = "img_ext";

    /**
     * Only stores its arguments; the caller must call start() so that run() does the work off the
     * UI thread.
     */
    public UploadFileAsync(OnTaskCompleted onTaskCompleted, String picturePath, ProgressDialog loading, Activity activity) {
        this.picturePath = picturePath;
        this.loading = loading;
        this.activity = activity;
        this.onTaskCompleted = onTaskCompleted;
    }

    @Override
    public void run() {
        try {
            FileInputStream fstrm = null;
            DataOutputStream dos = null;
            HttpURLConnection conn = null;
            String lastFile = picturePath;
            // If there is no signed-in user, this null dereference is caught by the outer handler,
            // which only dismisses the dialog.
            final int id = SessionManager.getCurrentUser(activity).id;
            final File file = new File(lastFile);
            if (file.isFile()) {
                try {
                    // For user id 42 this gives the upload URL followed by "?user_id=42".
                    String uploadUrl = AppConfig.URL_IMAGE__PROFILE_UPLOAD + "?"
                            + KEY_USER_ID + "=" + id ;

                    fstrm = new FileInputStream(file);

                    URL urlConnection = new URL(uploadUrl);
                    conn = (HttpURLConnection) urlConnection.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                    // The boundary "*****" declared here must match the literal written before the
                    // part and in the closing line.
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
                    conn.setRequestProperty(KEY_USER_IMAGE, lastFile);

                    dos = new DataOutputStream(conn.getOutputStream());
                    dos.writeBytes("--" + "*****" + "\r\n");
                    // The part is named "image" and its filename is the full local path, not just
                    // the file name.
                    dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\""
                            + lastFile + "\"\r\n");
                    dos.writeBytes("\r\n");

                    // available() is taken as the bytes left in the file; the first read asks for
                    // at most that many.
                    int bytesAvailable = fstrm.available();
                // Read in chunks of at most 1MB
                    int maxBufferSize = 1024 * 1024;
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[bufferSize];
                // Read file
                    int bytesRead = fstrm.read(buffer, 0, bufferSize);
                    // For a 2.5 MB file the chunks are 1 MB, 1 MB and 0.5 MB; available() then
                    // returns 0, the read asks for 0 bytes and returns 0, which ends the loop.
                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bufferSize);
                        bytesAvailable = fstrm.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);

                        bytesRead = fstrm.read(buffer, 0, bufferSize);
                    }
                    dos.writeBytes("\r\n");
                    dos.writeBytes("--" + "*****" + "--" + "\r\n");
                    // getResponseCode() finishes the request body and blocks until the server
                    // replies.
                    int code = conn.getResponseCode();
                    conn.getResponseMessage();
                    // If response is OK
                    if (code == HttpURLConnection.HTTP_OK) {

                        loading.dismiss();
                        BufferedReader reader;
                        String inputLine;
                        StringBuffer responses;
                        // The whole reply is read line by line into one string, without line
                        // breaks, before it is parsed as JSON.
                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        responses = new StringBuffer();
                        while ((inputLine = reader.readLine()) != null) {
                            responses.append(inputLine);
                        }
                        reader.close();

                        Log.d("111111111111=",""+responses.toString());
                        final JSONObject jObj = new JSONObject(responses.toString());

                        // Close streams
                        fstrm.close();
                        dos.flush();
                        dos.close();

                        // getBoolean throws if "error" is missing or not a boolean; the inner
                        // catch then shows the error toast.
                        boolean error = jObj.getBoolean("error");
                        if(error == false){
                            // Report the uploaded image url on the UI thread
                            final String p_url = jObj.getString("photo_url");

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onTaskCompleted.onTaskCompleted(p_url);
                                }
                            });
                        }
                    }
                    fstrm.close();
                    dos.flush();
                    dos.close();
                } catch (final Exception ex) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dismiss dialog
                            loading.dismiss();
                            ex.printStackTrace();
                            Toast.makeText(activity, R.string.text_upload_error, Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // the file, the request body and the connection (with its response) are let go on every path
                    if (fstrm != null) fstrm.close();
                    // An IOException from these closes escapes to the outer catch, which only
                    // dismisses the dialog.
                    if (dos != null) dos.close();
                    if (conn != null) conn.disconnect();
                }
                loading.dismiss();

                // Dismissal is also posted to the UI thread, so it runs there after the upload
                // attempt.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismiss dialog
                        loading.dismiss();
                    }
                });
            }


        }catch (final Exception ex){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismiss dialog
                    loading.dismiss();
                    ex.printStackTrace();
                }
            });
        }
    }
}

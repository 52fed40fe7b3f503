/*
 * Queues exam-file uploads on an IntentService worker thread and reports each outcome in a
 * notification. startUpload packs a URI string, file path and description into an intent.
 * onHandleIntent unpacks them for handleActionUpload, which posts a progress notification and
 * builds a multipart request from the file and description. It sends the request synchronously and
 * routes the response or exception into a Retrofit callback, which calls hideProgressBar to swap
 * the progress bar for a result message. showProgressBar must run first because it sets the
 * notificationManager and builder fields that hideProgressBar reuses.
 */
package iamm.com.royal_international.utils;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import iamm.com.royal_international.R;
import iamm.com.royal_international.url.ApiConnector;
import iamm.com.royal_international.url.ApiInterfaces;
import iamm.com.royal_international.url.teacher.THomeworkModel;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadExam extends IntentService {

    private static final String ACTION_UPLOAD = "iamm.com.royal_international.utils.action.UPLOAD";

    /**
     * These three keys are written by startUpload and by the retry intent in hideProgressBar, and
     * read back in onHandleIntent, so all three places must use the same constants.
     */
    private static final String EXTRA_URI = "iamm.com.royal_international.utils.extra.PARAM1";
    private static final String EXTRA_FILE_PATH = "iamm.com.royal_international.utils.extra.PARAM2";
    private static final String EXTRA_DESCRIPTION = "iamm.com.royal_international.utils.extra.PARAM3";
    /**
     * Assigned in showProgressBar and read in hideProgressBar; the service handles one intent at a
     * time, so each upload overwrites them before using them.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    public UploadExam() {
        super("UploadExam");
    }

    /**
     * Starts this service to upload an exam file with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startUpload(Context context, String uriString, String filePath, String description) {
        Intent intent = new Intent(context, UploadExam.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(EXTRA_URI, uriString);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.putExtra(EXTRA_DESCRIPTION, description);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (ACTION_UPLOAD.equals(intent.getAction())) {
                final String uriString = intent.getStringExtra(EXTRA_URI);
                final String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
                final String description = intent.getStringExtra(EXTRA_DESCRIPTION);
                // The URI is parsed back from its string form and the file is rebuilt from its
                // path, the same forms the retry intent stores.
                handleActionUpload(Uri.parse(uriString), new File(filePath), description);
            }
        }
    }


    /**
     * Uploads the exam file and its description, reporting progress in a notification.
     */
    private void handleActionUpload(Uri uri, File file, String description) {

        // Notify the User
        showProgressBar(9898);

        ApiInterfaces apiInterfaces = ApiConnector.getUploadClient().create(ApiInterfaces.class);
        MultipartBody.Part body = null;
        if (uri != null) {
            // The media type is looked up from the content resolver for the URI, but the bytes are
            // read from the file path, so both must point at the same content.
            RequestBody requestFile = RequestBody.create(MediaType.parse(getContentResolver().getType(uri)), file);
            body = MultipartBody.Part.createFormData("exam", file.getName(), requestFile);
        }
        RequestBody requestDescription =
                RequestBody.create(MultipartBody.FORM, description);
        // The auth token and profile id are read from preferences when the request is built, not
        // when the intent was queued.
        Call<THomeworkModel> call = apiInterfaces.uploadFile(InfoPreference.authToken(this), InfoPreference.getProfileId(this), requestDescription, body);

        Callback<THomeworkModel> callback = new Callback<THomeworkModel>() {
            @Override
            public void onResponse(Call<THomeworkModel> call, final Response<THomeworkModel> response) {
                String message = "Upload Failed";
                // Success needs a successful response with status exactly 200 and a body whose
                // success field equals "SUCCESS"; a 201 reply, for example, still leaves "Upload
                // Failed".
                if (response.isSuccessful() && response.code() == 200) {
                    if (response.body().getSuccess().equals("SUCCESS")) {
                        message = "Upload Successful";
                    }
                }
                // Id 9898 matches the one passed to showProgressBar, so the progress notification
                // is updated in place instead of a second one appearing.
                hideProgressBar(9898, message, uri, file, description);
            }

            @Override
            public void onFailure(Call<THomeworkModel> call, Throwable t) {
                hideProgressBar(9898, "Upload Failed", uri, file, description);
            }
        };
        // Sent on the service's worker thread, so the next queued upload waits for this one.
        try {
            // execute blocks this worker thread; a network IOException, or any exception thrown
            // while onResponse runs, lands in the catch and shows the failure message.
            callback.onResponse(call, call.execute());
        } catch (Exception e) {
            callback.onFailure(call, e);
        }
    }

    private void showProgressBar(int id) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; creating the channel again with the
        // same id on each upload is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.CHANNEL_ID),
                    "Uploading Exam File",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The final true makes the bar indeterminate, so the maximum of 100 has no visible effect.
        builder = new NotificationCompat.Builder(this, getString(R.string.CHANNEL_ID));
        builder.setContentTitle("Exam File")
                .setContentText("Upload in progress")
                .setAutoCancel(true)
                .setSound(notification)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(100, 0,
                        true);
        notificationManager.notify(id, builder.build());
    }

    private void hideProgressBar(int id, String message, Uri uri, File file, String description) {
        if (builder != null && notificationManager != null) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // setProgress(0, 0, false) removes the bar from the notification.
            builder.setContentText(message).setAutoCancel(true)
                    .setSound(notification)
                    .setContentIntent(null)
                    .setProgress(0, 0, false);
            // Compared against the literal passed from the callbacks; changing either string drops the
            // retry action.
            if (message.equals("Upload Failed")) {
                Intent resultIntent = new Intent(this, UploadExam.class);
                resultIntent.setAction(ACTION_UPLOAD);
                resultIntent.putExtra(EXTRA_URI, uri.toString());
                resultIntent.putExtra(EXTRA_FILE_PATH, file.getPath());
                resultIntent.putExtra(EXTRA_DESCRIPTION, description);
                // The request code and action are fixed and extras are not part of PendingIntent
                // matching, so every retry shares one PendingIntent; FLAG_UPDATE_CURRENT makes the
                // newest failed upload's extras replace those of any earlier retry action.
                PendingIntent retry = PendingIntent.getService(this, 67644, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_document, "Upload Again", retry);
            }
            notificationManager.notify(
                    id, builder.build());

        }
    }


}

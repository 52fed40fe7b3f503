/*
 * Declares the Retrofit call that posts an exam as a multipart request to upload_exam. The auth
 * token goes in the Authorization header and the profile id in the query, and Gson parses the
 * reply into THomeworkModel.
 */
package iamm.com.royal_international.url;

import iamm.com.royal_international.url.teacher.THomeworkModel;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiInterfaces {

    @Multipart
    @POST("upload_exam")
    Call<THomeworkModel> uploadFile(@Header("Authorization") String token, @Query("profile_id") String profileId,
                                    @Part("description") RequestBody description, @Part MultipartBody.Part exam);
}

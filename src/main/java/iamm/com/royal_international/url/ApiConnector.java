package iamm.com.royal_international.url;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiConnector {

    // Setting: where the school's API server listens; by default the stand-in in stubs/ on this machine.
    public static String BASE_URL = "http://127.0.0.1:8080/";

    public static Retrofit getUploadClient() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}

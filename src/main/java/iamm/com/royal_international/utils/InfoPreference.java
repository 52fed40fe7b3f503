/*
 * Reads what login saved (token and profile id) from the private InfoPreference file. Each getter
 * returns an empty string when its key was never written.
 */
package iamm.com.royal_international.utils;

import android.content.Context;
import android.content.SharedPreferences;

// What the app's login saved.
public class InfoPreference {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("InfoPreference", Context.MODE_PRIVATE);
    }

    public static String authToken(Context context) {
        return preferences(context).getString("token", "");
    }

    public static String getProfileId(Context context) {
        return preferences(context).getString("profile_id", "");
    }
}

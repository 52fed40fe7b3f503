/*
 * Holds the success field that Gson fills from the upload reply.
 */
package iamm.com.royal_international.url.teacher;

public class THomeworkModel {

    private String success;

    public String getSuccess() {
        return success;
    }
}

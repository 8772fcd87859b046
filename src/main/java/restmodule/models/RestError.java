/*
 * Turns a failed Retrofit call into an error object. byRetrofit reads the raw response body and
 * parses it with the shared Gson instance into the fields below. It then attaches a locally built
 * ErrorDetails whose title is "Error" and whose message is either the first entry of errors or a
 * fixed fallback text. ErrorDetails is the nested title and message pair.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class RestError {

    @Expose
    private String error;
    @Expose
    @SerializedName("error_details")
    private ErrorDetails errorDetails;
    @Expose
    @SerializedName("errors")
    private List<String> errors;
    /**
     * A primitive int, so it stays 0 when the JSON has no attempts_left key.
     */
    @Expose
    @SerializedName("attempts_left")
    private int attemptsLeft;

    @Expose
    @SerializedName("error_key")
    private String errorKey;

    private int errorCode;

    public String getErrorKey() {
        return errorKey;
    }

    public void setErrorKey(String errorKey) {
        this.errorKey = errorKey;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public ErrorDetails getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(ErrorDetails errorDetails) {
        this.errorDetails = errorDetails;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }


    public int getAttemptsLeft() {
        return attemptsLeft;
    }

    public void setAttemptsLeft(int attemptsLeft) {
        this.attemptsLeft = attemptsLeft;
    }

    public List<String> getErrors() {
        return errors;
    }

    public static RestError byRetrofit(RetrofitError retrofitError) {
        RestError restError = new RestError();
        // Built before the try so that the success path and the failure path share it; the title
        // is "Error" in both cases.
        ErrorDetails errorDetails = new ErrorDetails();
        errorDetails.setTitle("Error");
        try {
            // Any exception from here to the end of the try is caught: a null response or body, a
            // body that is not a TypedByteArray, or JSON Gson cannot parse. In that case the
            // message becomes the fallback text.
            TypedByteArray byteArray = (TypedByteArray) retrofitError.getResponse().getBody();
            // new String(byte[]) decodes the body with the platform default charset.
            String json = new String(byteArray.getBytes());
            Type type = new TypeToken<RestError>() {
            }.getType();
            // Replaces the empty instance created above; if an exception is thrown before this
            // line, restError stays that empty instance.
            restError = BaseModel.getGson().fromJson(json, type);
            // Example: the body {"errors":["Email taken","Bad code"]} gives the message "Email
            // taken". A missing or empty errors list leaves the message null.
            if (restError.getErrors() != null) {
                if (restError.getErrors().size() > 0) {
                    errorDetails.setMessage(restError.getErrors().get(0));
                }
            }
        } catch (Exception e) {
            errorDetails.setMessage("Server has returned the wrong answer");
        }
        // an empty body parses to null
        if (restError == null) {
            restError = new RestError();
        }
        // Overwrites any error_details the server sent, so the returned object always carries the
        // locally built title and message.
        restError.setErrorDetails(errorDetails);
        return restError;
    }

    /**
     * Title and message pair; byRetrofit sets the title and, on most paths, the message.
     */
    public static class ErrorDetails {
        @Expose
        private String title;
        @Expose
        private String message;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

}

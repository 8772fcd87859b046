package restmodule;

import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Unchecked wrapper for request failures, tagged with a Kind so callers can tell transport, status
 * and internal errors apart.
 */
public class ENetworkError extends RuntimeException {

	public enum Kind {
		/** An {@link IOException} occurred while communicating to the server. */
		NETWORK,
		/** A non-success HTTP status code was received from the server. */
		HTTP,
		/** An internal error occurred while attempting to execute a request. */
		UNEXPECTED
	}

	private final String url;
	private final ResponseHttp response;
	private final Kind kind;

	/**
	 * The response stays null here because no HTTP status was received.
	 */
	public static ENetworkError networkError(String url, IOException e) {
		return new ENetworkError(e.getMessage(), url, null, Kind.NETWORK, e);
	}

	/**
	 * Reads the whole body, which consumes the response stream, so the body cannot be read again
	 * afterwards.
	 */
	public static ENetworkError httpError(String url, Response response) {
		int status;
		String body;
		String message;
		try {
			status = response.code();
			body = response.body().string();
			message = status + " " + body;
		} catch (IOException e) {
			// A failed body read is reported as UNEXPECTED with no response, not as HTTP.
			return new ENetworkError(e.getMessage(), url, null, Kind.UNEXPECTED, e);
		}
		return new ENetworkError(message, url, new ResponseHttp(status, body), Kind.HTTP, null);
	}

	public static ENetworkError httpError(String url, int status, String body) {
		// Message is the status and body joined by a space, e.g. 404 and "missing" give "404
		// missing".
		String message = status + " " + body;
		return new ENetworkError(message, url, new ResponseHttp(status, body), Kind.HTTP, null);
	}

	/**
	 * Takes e.getMessage(), so e must not be null.
	 */
	public static ENetworkError unexpectedError(String url, Throwable e) {
		return new ENetworkError(e.getMessage(), url, null, Kind.UNEXPECTED, e);
	}

	private ENetworkError(String message, String url, ResponseHttp response, Kind kind, Throwable exception) {
		super(message, exception);
		this.url = url;
		this.response = response;
		this.kind = kind;
	}

	/** The request URL which produced the error. */
	public String getUrl() {
		return url;
	}

	/**
	 * Response object containing status code and body.
	 */
	public ResponseHttp getResponse() {
		// Non-null only for Kind.HTTP errors.
		return response;
	}

	public boolean isNetworkError() {
		return kind == Kind.NETWORK;
	}

	/** The event kind which triggered this error. */
	public Kind getKind() {
		return kind;
	}

	public static class ResponseHttp {
		public final int code;
		public final String response;

		private ResponseHttp(int code, String response) {
			this.code = code;
			this.response = response;
		}
	}
}

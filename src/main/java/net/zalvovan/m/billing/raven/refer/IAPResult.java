/*
 * Pairs an integer response code with a message that is never null. The IAPResponse constants give
 * the predefined codes and default texts, and any other code, such as one from a pay page, can be
 * wrapped directly.
 */
package net.zalvovan.m.billing.raven.refer;

/**
 * A response code and its message. Codes below 100 are the store's own (Google Play billing
 * response codes); the others are the library's.
 */
public class IAPResult {
	public enum IAPResponse {
		SUCCESS(0, "success"),
		USER_CANCELED(1, "user canceled, not paid"),
		ITEM_ALREADY_OWNED(7, "item already owned"),
		ITEM_NOT_OWNED(8, "item not owned"),
		/**
		 * From 9001 up the codes are the library's own; this one answers missing or unparsable
		 * link and page parameters.
		 */
		PARAMETER_INVALIDATE(9001, "invalid parameter"),
		INITIALIZE_FAIL(9002, "initialize fail"),
		EXCEPTION_OCCURE(9003, "exception occurred"),
		GAME_CALLBACK(9004, "game callback");

		private final int response;
		private final String message;

		IAPResponse(int response, String message) {
			this.response = response;
			this.message = message;
		}

		public int getResponse() {
			return response;
		}

		public String getMessage() {
			return message;
		}
	}

	private final int response;
	private final String message;

	public IAPResult(IAPResponse response) {
		this(response.getResponse(), response.getMessage());
	}

	public IAPResult(int response, String message) {
		this.response = response;
		// A null message becomes an empty string, so callers can log or display it without a null
		// check.
		this.message = message == null ? "" : message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Only code 0 counts as success; GAME_CALLBACK (9004), USER_CANCELED (1) and any page code
	 * other than 0 all read as failures.
	 */
	public boolean isSuccess() {
		return response == IAPResponse.SUCCESS.getResponse();
	}

	@Override
	public String toString() {
		return "IAPResult(" + response + ", " + message + ")";
	}
}

package ai.evroza.videochat;

public class ApiException extends RuntimeException {
	private static final long serialVersionUID = 1265983050388216590L;

	public interface ErrorListener {
		void onError(ApiException e);
	}
	
	public int responseCode;
	public int statusNo;
	public int errorCode;
	// names some callers read: code, statusCode and httpStatus = responseCode, status = statusNo, subCode = errorCode
	public int code;
	public int status;
	public int statusCode;
	public int subCode;
	public int httpStatus;
	private String detailMessage = "";
	
	/**
	 * With both codes at 0, hasFailed is true until a 200 or 304 is recorded.
	 */
	public ApiException() {
		this.responseCode = 0;
		this.statusNo = 0;
	}
	
	@Override
	public String getMessage() {
		// The message omits errorCode and detailMessage.
		return this.getClass().getName()+ " : responseCode=" + responseCode 
				+ ", statusNo=" + statusNo;
	}
	
	public void setDetailMessage(String s){
		detailMessage = s;
	}
	
	public String getDetailMessage(){
		return detailMessage;
	}

	public void setErrorMessage(String s) {
		setDetailMessage(s);
	}

	public String getErrorMsg() {
		return detailMessage;
	}

	public String getDetail() {
		return detailMessage;
	}

	public String getResponse() {
		return detailMessage;
	}

	public String getResponseBody() {
		return detailMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Returns true unless the response code is 200 or 304 and no status error was set.
	 */
	public boolean hasFailed(){
		// every API checks this right before it throws, so the other names get their values here
		code = statusCode = httpStatus = responseCode;
		status = statusNo;
		subCode = errorCode;
		return ((responseCode != 200 && responseCode != 304) || statusNo != 0);
	}
}

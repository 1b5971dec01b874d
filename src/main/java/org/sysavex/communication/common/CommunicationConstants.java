/*
 * Gathers the integer codes for flow, connection mode and role, the timeout and attempt limits,
 * the operation names carried in network messages, and the error codes. getErrorMessage turns an
 * error code into readable text. Error codes are zero or negative, and getErrorMessage relies on
 * the negated code being an index into errorMessages.
 */
package org.sysavex.communication.common;

public final class CommunicationConstants {

	public static final int FLOW_DUPLEX = 1 ;
	public static final int FLOW_SIMPLEX = 2 ;
	
	/**
	 * Mode values are not consecutive; 2 is not defined among them.
	 */
	public static final int MODE_UNSET = 0 ;
	public static final int MODE_SOCKET = 1 ;
	public static final int MODE_PROXY = 3 ;
	public static final int MODE_DGRAM = 4 ;
	public static final int MODE_ST_PROXY = 5 ;
	
	/**
	 * ActiveConnectionTable compares a connection's role with these values to tell receiver
	 * connections from sender connections.
	 */
	public static final int ROLE_UNSET = 0 ;
	public static final int ROLE_RECEIVER = 1 ;
	public static final int ROLE_SENDER = 2 ;
	public static final int ROLE_RESPONSE = 3;
	
	public static final long REQUEST_TIMEOUT_LIMIT=30000;
	public static final long REQUEST_NOWAIT_TIMEOUT_LIMIT=500;
	public static final String REQUEST_TIMEOUT = "RequestTimeout";
	public static final int SOCKET_CONNECT_TIMEOUT= 3000;

	/**
	 * The negated code indexes errorMessages, so a new code below -13 needs an array entry and a
	 * changed bound in getErrorMessage.
	 */
	public static final int OK = 0 ;
	public static final int ERR_INVALID_PARAMETER = -1 ;
	public static final int ERR_ALREADY_CONNECTED = -4;
	public static final int ERR_OPERATION_FAILED = -5;
	public static final int ERR_CONNECTION_EXPIRED = -6 ;
	public static final int ERR_CONNECTION_MALFORMED_DATA = -7 ;
	public static final int ERR_CONNECTION_INTERRUPTED = -8 ;
	public static final int ERR_CONNECTION_FAILED = -9 ;
	public static final int ERR_CONNECTION_DENIED = -10;
	public static final int ERR_SERVER_DISCONNECTED = -11;
	public static final int ERR_AUTHENTICATION_FAILED = -12;
	public static final int ERR_DISCOVERY_FAILED = -13;

	public static final String MESS_OP_SEND_DATA = "SendData";
	public static final String MESS_OP_SEND_REQUEST_DATA = "SendRequestData";
	public static final String MESS_OP_SEND_RESPONSE_DATA = "SendResponseData";
	
	public static final String MESS_OP_REQ_CHALLENGE = "RequestChallenge";
	public static final String MESS_OP_SET_CHALLENGE = "SetChallenge";
	public static final String MESS_OP_RESP_CHALLENGE = "ResponseChallenge";
	public static final String MESS_OP_RESULT_CHALLENGE = "ResultChallenge";
	public static final String MESS_OP_SET_CREDENTIALS_LOGIN = "LoginCredentials";
	
	
	public static final String MESS_OP_OPEN_CONNECTION = "OpenConnection";
	public static final String MESS_OP_CLOSE_CONNECTION = "CloseConnection";
	public static final String MESS_OP_STOP_RECEIVER = "StopReceiver";
	public static final String MESS_OP_ADD_RECEIVER = "AddReceiver";
	public static final String MESS_OP_GET_SERVICE_MESSAGE = "GetServiceMessage";
	public static final String MESS_OP_GET_SERVICE_MESSAGE_NOWAIT = "GetServiceMessageNoWait";
	public static final String MESS_OP_START_RECEIVER = "StartReceiver";

	public static final String MESS_OP_START_RECEIVER_MUX = "StartReceiverMux";
	public static final String MESS_OP_STOP_RECEIVER_MUX = "StopReceiverMux";
	public static final String MESS_OP_GET_SERVICE_MESSAGE_MUX = "GetServiceMessageMux";
	
	public static final String MESS_OP_START_SENDER_ST = "StartSenderSt";
	public static final String MESS_OP_START_RECEIVER_ST = "StartReceiverSt";
	public static final String MESS_OP_ADD_RECEIVER_ST = "AddReceiverSt";
	public static final String MESS_OP_GET_SERVICE_MESSAGE_ST = "GetServiceMessageSt";
	public static final String MESS_OP_SEND_DATA_ST = "SendDataSt";
	public static final String MESS_OP_GET_STATS = "GetStats";
	
	public static final String MESS_PARAM_SERVLET_URL = "ServletURL";
	public static final int MAX_ATTEMPTS_HTTP = 1;
	
	/**
	 * The private constructor prevents instances; all members are reached statically.
	 */
	private CommunicationConstants() {;}
	

	// messages indexed by the negated error code
	private static final String[] errorMessages = new String[] {
		"Communication Ok",
		"Invalid parameter",
		"Undefined code -2",
		"Undefined code -3",	
		"Already connected",
		"Operation failed",
		"Connection expired",
		"Malformed data",
		"Connection interrupted",
		"Connection failed",
		"Connection denied",
		"Server disconnected",
		"Authentication failed",
		"Discovery failed"
	};
	/**
	 * Any non-negative code counts as success. For -9 the index is 9, giving "Connection failed";
	 * -2 and -3 have placeholder entries that keep later codes aligned with their indices. Codes
	 * below -13 would fall outside the 14-entry array, so they get generated text instead.
	 */
	public static String getErrorMessage(int errCode) {
		if ( errCode >=0) {return "Communication Ok";}
		if ( errCode < -13) {return "Undefined code " + errCode;}
		else {return errorMessages[ (0 - errCode)];}
	}

}

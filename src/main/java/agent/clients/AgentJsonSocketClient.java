/*
 * Sends commands as JSON to an agent on localhost port 11000 over TCP and turns its JSON replies
 * into typed results. Each public call method builds an Action from a command name and its
 * arguments. It passes the Action to callCommand, which logs the request, sends it through
 * callAgentCommand and decodes a CommandResult. The caller then decodes that result's payload into
 * its own result type on success, or copies the error message on failure. Connection failures come
 * back as the same failure JSON, so one decode path handles both cases. A timeout set once with
 * setTimeout is shared by every later connection.
 */
package agent.clients;

import agent.Action;
import agent.CancelCommandResult;
import agent.CommandResult;
import agent.ConsolidateCommandResult;
import agent.GendocCommandResult;
import agent.json.JsonUtils;
import agent.model.cl.ArgumentCL;
import agent.model.cl.ArgumentCL_Boleta;
import agent.model.cl.ArgumentCL_DOC;
import agent.model.cl.OperationCL;
import agent.model.cl.OperationCL_Boleta;
import agent.model.cl.OperationCL_DOC;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class AgentJsonSocketClient {

	private static final int port = 11000;
	private static final String server = "localhost";
	/**
	 * Stays null until setTimeout is called; while null, callAgentCommand leaves the socket's read
	 * timeout unchanged. The value is in milliseconds, as Socket.setSoTimeout expects.
	 */
	private static Integer timeout;

	public static void setTimeout(int timeout) {
		AgentJsonSocketClient.timeout = timeout;
	}

	public static GendocCommandResult callGendoc(String docType, OperationCL operation) {
		ArgumentCL arg;
		// An OperationCL_Boleta gets a boleta argument; any other operation is cast to
		// OperationCL_DOC, so it must be of that type.
		if (operation instanceof OperationCL_Boleta)
			arg = new ArgumentCL_Boleta((OperationCL_Boleta) operation);
		else
			arg = new ArgumentCL_DOC((OperationCL_DOC) operation);
		arg.setDocType(docType);
		Action action = new Action();
		action.setAction("gendoc");
		action.setArgs(arg);
		CommandResult res = callCommand(action);
		String resStr = res.getResult().toString();
		GendocCommandResult gendocRes = new GendocCommandResult();
		// On success the JSON payload is decoded into the typed result. On failure only the error
		// message is copied and success is not set here.
		if (res.isSuccess()) {
			gendocRes = JsonUtils.decode(GendocCommandResult.class, resStr);
			gendocRes.setSuccess(true);
		} else {
			gendocRes.setErrorMessage(res.getErrorMessage());
		}
		return gendocRes;
	}

	public static ConsolidateCommandResult callConsolidate(UUID doc_guid, String pdf_base64) {
		Action action = new Action();
		action.setAction("consolidate");
		// Both values travel in one string: the GUID text, then ';', then the base64 PDF.
		action.setArgs(doc_guid.toString() + ";" + pdf_base64);
		CommandResult res = callCommand(action);
		String resStr = res.getResult().toString();
		ConsolidateCommandResult consolidateRes = new ConsolidateCommandResult();
		if (res.isSuccess()) {
			consolidateRes = JsonUtils.decode(ConsolidateCommandResult.class, resStr);
			consolidateRes.setSuccess(true);
		} else {
			consolidateRes.setErrorMessage(res.getErrorMessage());
		}
		return consolidateRes;
	}

	public static CancelCommandResult callCancel(UUID doc_guid) {
		Action action = new Action();
		action.setAction("cancel");
		action.setArgs(doc_guid.toString());
		CommandResult res = callCommand(action);
		String resStr = res.getResult().toString();
		CancelCommandResult cancelRes = new CancelCommandResult();
		if(res.isSuccess()) {
			// The cancel payload is a JSON string, so it is decoded to a plain String and stored
			// as the status.
			cancelRes.setStatus(JsonUtils.decode(String.class, resStr));
			cancelRes.setSuccess(true);
		} else {
			cancelRes.setErrorMessage(res.getErrorMessage());
		}
		return cancelRes;
	}

	public static String callCommand(String command) {
		String res = "";
		try {
			// Every outgoing command, not only gendoc ones, is written to the log folder before it
			// is sent.
			saveGendocJsonArguments(command);
			// Request and reply are both handled as UTF-8. If that encoding were unsupported, the
			// empty string is returned.
			final byte[] resBytes = callAgentCommand(command.getBytes("UTF-8"));
			res = new String(resBytes, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
		}
		return res;
	}

	private static CommandResult callCommand(Action action) {
		// The raw reply is decoded as a CommandResult; failures built in callAgentCommand arrive
		// in this same JSON shape.
		CommandResult com = JsonUtils.decode(CommandResult.class, callCommand(JsonUtils.encode(action)));
		// the result payload is kept as a JSON string for the typed decoders
		com.setResult(JsonUtils.encode(com.getResult()));
		return com;
	}

	private static byte[] callAgentCommand(byte[] data) {
		byte[] res = null;
		// Connect
		try (Socket s = new Socket(server, port)) {
			if (timeout != null)
				s.setSoTimeout(timeout);

			// Send to server
			DataOutputStream outToServer = new DataOutputStream(s.getOutputStream());
			outToServer.write(data);

			// Receive from server and save
			BufferedInputStream inFromServer = new BufferedInputStream(s.getInputStream());
			// No reply length is sent, so reading goes on until the stream ends.
			res = readToEnd(inFromServer);
		} catch (Exception ex) {
			// Any failure, such as a refused connection or an expired read timeout, becomes
			// encoded JSON with success false and the exception message.
			CommandResult errorRes = new CancelCommandResult();
			errorRes.setSuccess(false);
			errorRes.setErrorMessage(ex.getMessage());
			byte[] resB = null;
			try {
				resB = JsonUtils.encode(errorRes).getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex1) {
			}
			return resB;
		}
		return res;
	}

	private static byte[] readToEnd(BufferedInputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int nRead;
		while ((nRead = in.read(data)) > 0) buffer.write(data, 0, nRead);
		return buffer.toByteArray();
	}

	private static void saveGendocJsonArguments(String json) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		String destFolderName = "logs";
		File destFolder = new File(destFolderName);
		destFolderName = destFolder.getAbsolutePath();
		destFolder = new File(destFolderName);
		if (!destFolder.exists()) {
			destFolder.mkdir();
		}
		// The name is the current time to the second. Because append is false, two commands in the
		// same second write to one file and the later one replaces the earlier.
		String destFileName = destFolderName + File.separator + dateFormat.format(new Date()) + ".log";
		File destFile = new File(destFileName);
		destFileName = destFile.getAbsolutePath();
		try (FileOutputStream out = new FileOutputStream(destFileName, false)) {
			out.write(json.getBytes());
		} catch (IOException ex) {
		}
	}
}

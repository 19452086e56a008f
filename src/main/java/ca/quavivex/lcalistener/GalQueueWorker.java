/*
 * Drains a queue of where-used requests and bypass messages, answering them through reply queues.
 * The constructor logs on to the workflow execution service. run then reads the input depth and
 * hands arrays of that size to the queue manager, which fills them. It handles each message by its
 * index. processMessage answers where-used requests by combining MQCommXML parsing with
 * DBHelper4WhereUsedListener lookups, while each bypass message names a process instance that is
 * found, terminated and deleted. Replies go to the output queue, and message and read errors to
 * the error queue, before one commit and disconnect; run is synchronized, so calls on one worker
 * do not overlap.
 */
package ca.quavivex.lcalistener;

import ca.quavivex.reporting.IDBConstant;

import com.ibm.workflow.api.Agent;
import com.ibm.workflow.api.ExecutionService;
import com.ibm.workflow.api.FmcException;
import com.ibm.workflow.api.ProcessInstance;
import com.ibm.workflow.api.ServicePackage.AbsenceIndicator;
import com.ibm.workflow.api.ServicePackage.SessionMode;

import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GalQueueWorker {
	
	String inputQ;
	String outputQ;
	String errorQueue;
	String queueManager;
	
	private ExecutionService service;
	
	/**
	 * Logs on during construction, so a failed logon throws from the constructor and no worker is
	 * returned.
	 */
	public GalQueueWorker(String inputQ, String outputQ, String errorQueue, String queueManager) throws Exception {
		this.inputQ = inputQ;
		this.outputQ = outputQ;
		this.errorQueue = errorQueue;
		this.queueManager = queueManager;
		
		setUpExecutionService();
		
	}

	public synchronized void run() {
		GalQueueManager mgr = new GalQueueManager(queueManager);
		
		long depth = mgr.depth(inputQ);
		if (depth <= 0) {
			return; // do nothing
		}

		// Every array has this size and shares index i, so msgReplies[i] and msgErrs[i] answer the
		// message whose id is msgIds[i].
		int depthPerBuffer = (int) depth;
		byte[][] msgIds;
		String[] msgs;
		String[] msgIdsStr;
		String[] msgQMs;
		String[] msgReplies;
		String[] msgErrs;
		
		msgIds = new byte[depthPerBuffer][];
		msgs = new String[depthPerBuffer];
		msgIdsStr = new String[depthPerBuffer];
		msgQMs = new String[depthPerBuffer];
		msgReplies = new String[depthPerBuffer];
		msgErrs = new String[depthPerBuffer];
		
		
		String[] readErrs = mgr.getArrayString(inputQ, msgs, msgIds, msgIdsStr, msgQMs);
		for (int i = 0; i < msgs.length; i++) {
			// Only empty text is skipped; a null slot goes on, isBypassMessage throws GalException
			// for it, and the generic catch below logs it.
			if ("".equals(msgs[i])){
				continue;
			}
			String[] errors = new String[1];
			System.out.println("Incoming Request Message : \n\n " +msgs[i]);
			MQCommXML objMQCommXml = new MQCommXML();
			try{
				// Where-used requests fill the reply and error slots; bypass messages leave both
				// slots null.
				if (!objMQCommXml.isBypassMessage(msgs[i])){
					msgReplies[i] = processMessage(msgs[i],errors);
					System.out.println("Response Message to LCA : \n\n" +msgReplies[i]);
					msgErrs[i] = errors[0];
					System.out.println("Error Message to LCA : \n\n" +msgErrs[i]);
				}else {
					String id = objMQCommXml.getProcessInstanceUUID(msgs[i]);					
					System.out.println("@@@@@@@@@@@@@@@@@@");
					service.refresh();
					System.out.println("$$$$$$$$$$$$$$$$$4");
					// The filter compares the UUID from the message with the instance NAME.
					// Exactly one match is terminated and then deleted, while zero or several
					// matches are only logged.
					ProcessInstance procInstances[] = service.queryProcessInstances("NAME =" + quoteFilterValue(id), null,null);
					System.out.println("####################");
					System.out.println("No of Instances : " + procInstances.length);
					if (procInstances != null && procInstances.length > 1){
						System.out.println("Error - Searching for " +id+". Found multiple objects.");
					}else if (procInstances.length ==1) {
						System.out.println("Process UID : \n " +id);
						ProcessInstance procInst = procInstances[0];
						System.out.println("Process Instance Name : " + procInstances[0].name());
						procInst.terminate();
						System.out.println("Process : \n\n " + id + "is terminated. ");
						// A delete failure is only logged; the instance stays terminated.
						try {
							procInst.delete();
							System.out.println("Process : \n\n " + id + "is deleted. ");
						}catch (FmcException fe){
							System.out.println("FMCException : " + fe.getMessage());
						}
					} else {
						System.out.println("Error - Searching for " +id+". No instances found.");
					}
				}
			}catch (ParserConfigurationException ex) {
				System.out.println("ERROR parseXML PC:" +ex.getMessage());
			}catch (IOException ioEX) {
				System.out.println("ERROR parseXML IO:" +ioEX.getMessage());
			}catch (SAXException saxEx) {
				System.out.println("SAXException in parseXML :" + saxEx.getLocalizedMessage());
			}catch (Exception ex) {
				System.out.println("GalException in parseXML :" + ex.getLocalizedMessage());
			}

		}
		
		// The same id arrays go with every send, so each reply and error can be matched to its
		// request.
		mgr.replyStringArray(outputQ, msgReplies, msgIds, msgIdsStr, msgQMs);
		mgr.replyStringArray(errorQueue, msgErrs, msgIds, msgIdsStr, msgQMs);
		mgr.replyStringArray(errorQueue, readErrs, msgIds, msgIdsStr, msgQMs);
		mgr.commit();
		mgr.disconnect();
	}
	
	/**
	 * Wraps the value in single quotes and doubles any quote inside it. Example: ab'c becomes
	 * 'ab''c'.
	 */
	private static String quoteFilterValue(String value) {
		return "'" + value.replaceAll("'", "''") + "'";
	}
	
	/**
	 * On success it returns the reply XML and sets errors[0] to empty text. On any exception the
	 * reply stays null and errors[0] holds error XML from buildXMLErrorMsg.
	 */
	private String processMessage(String msg, String[] errors) {
		MQCommXML objMQCommXml = new MQCommXML();
		DBHelper4WhereUsedListener objDBHelper = new DBHelper4WhereUsedListener();
		
		String reply = null;
		
		try{
			objMQCommXml.parseXML(msg);
			String[] preReqUUID = objDBHelper.whereUsedOnPreReq(objMQCommXml.getId());
			
			String responseRequired = objMQCommXml.getRespReq();
			String processController = objDBHelper.getProcessController(objMQCommXml.getId());
			String sendStatus = "True";



			// A missing controller becomes empty text, which buildXML turns into a
			// StatusChangeFlag of True.
			if ((processController == null) || ("".equals(processController))){
				processController = "";
			}
			
			reply = objMQCommXml.buildXML(preReqUUID, responseRequired, processController,sendStatus);
			
			errors[0] = "";

		}catch (ParserConfigurationException ex) {
			errors[0] = objMQCommXml.buildXMLErrorMsg(ex.getMessage());
			System.out.println("ERROR parseXML PC:" +errors[0]);
		}catch (IOException ioEX) {
			errors[0] = objMQCommXml.buildXMLErrorMsg(ioEX.getMessage());
			System.out.println("ERROR parseXML IO:" +errors[0]);
		}catch (SAXException saxEx) {
			System.out.println("SAXException in parseXML :" + saxEx.getLocalizedMessage());
			errors[0] = objMQCommXml.buildXMLErrorMsg(saxEx.getMessage());
			System.out.println("ERROR SAX parseXML :" +errors[0]);
		}catch (Exception ex) {
			System.out.println("GalException in parseXML :" + ex.getLocalizedMessage());
			errors[0] = objMQCommXml.buildXMLErrorMsg(ex.getMessage());
			System.out.println("ERROR in the message format parseXML :" +errors[0]);
		}
		
		return reply;
	}
	
	/**
	 * Builds an Agent, locates an execution service and logs on with the configured credentials.
	 * It then stores the service in the field that run and getService read.
	 */
	protected void setUpExecutionService() throws Exception{
		Agent agent = new Agent();
	    agent.setContext(new String [0], new Properties());
	    agent.setLocator(4);
	    agent.setName("GalQueueWorker");
	    ExecutionService service = 
			agent.locate("", "");
	    
	    service.logon2( IDBConstant.MQ_USERNAME,IDBConstant.MQ_PASSWORD,
				SessionMode.PRESENT_HERE,
				AbsenceIndicator.LEAVE);

		setService(service);
	}

	protected void setService(ExecutionService service) {
		this.service = service;
	}

	/**
	 * Re-runs the setup when the session is no longer logged on. Any failure is only logged and
	 * the field is returned anyway, so callers can receive a service that is not logged on.
	 */
	protected ExecutionService getService() {
		try {
			if (!service.isLoggedOn()){
				setUpExecutionService();
			}
			System.out.println("isLoggedOn : " +service.isLoggedOn());
			System.out.println("UserID : " +  service.userID());
		}catch (Exception ex){
			System.out.println("Unable to logon to MQWF server");
		}
		return service;
	}
}

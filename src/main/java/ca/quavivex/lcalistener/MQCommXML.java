/*
 * Reads fields out of incoming XML message text and builds the XML reply texts. parseXML fills the
 * id, respReq and lcaCom fields that the getters return, so getId gives the parsed UUID only after
 * a successful parseXML call. isBypassMessage and getProcessInstanceUUID each parse the text on
 * their own and keep no state. Every parse builds a fresh DocumentBuilderFactory with external
 * general and parameter entities turned off. buildXML queries the database through
 * DBHelper4WhereUsedListener to set a status flag, and both builders serialize through
 * documentToString.
 */
package ca.quavivex.lcalistener;

import ca.quavivex.GalException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MQCommXML {
	/**
	 * Set only by parseXML and the setters; they hold empty text until then, not null.
	 */
	private  String id = "";
	private  String respReq = "";
	private String lcaCom = "";
	
	public  boolean parseXML(String pXMLText) throws ParserConfigurationException, IOException, SAXException, GalException {
		if (pXMLText ==null || "".equals(pXMLText)){
			throw new GalException("Invalid objectUUID \n reason :UUID is null or empty");
		}
			
		try {
		  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		  // Do not resolve external entities from incoming messages
		  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  Document doc = factory.newDocumentBuilder().parse(
		  new InputSource(new StringReader(pXMLText))
		  );
		  // Each value is the first child of the first element with that tag anywhere in the
		  // document. A missing tag or an empty element makes item(0) or getFirstChild return
		  // null, so a NullPointerException is thrown and not caught here. Fields are assigned in
		  // order, so a failure on UUID leaves respReq already updated.
		  respReq = doc.getElementsByTagName("ResponseRequired").item(0).getFirstChild().getNodeValue();
		  id = doc.getElementsByTagName("UUID").item(0).getFirstChild().getNodeValue();
		  lcaCom = doc.getElementsByTagName("LCACommandName").item(0).getFirstChild().getNodeValue();
		  return true;
	  } catch (ParserConfigurationException pce) {
		  System.out.println("ParserConfigurationException in parseXML :" + pce.getLocalizedMessage());
		  // Each parse failure is logged and rethrown unchanged, so callers still see its specific
		  // type.
		  throw pce;
	  } catch (IOException ioe) {
		  System.out.println("IOException in parseXML ici:" + ioe.getLocalizedMessage() +
			  " Message :" + ioe.getMessage());
		  throw ioe;
	  } catch (SAXException sxe) {
		  System.out.println("SAXException in parseXML :" + sxe.getLocalizedMessage());
		  throw sxe;
	  }
	}

	/**
	 * Builds the where-used reply. The header's ResponseRequired is always No. The body holds one
	 * ProcInstID per entry of id in array order, the controller text in ProcessInstanceControlling
	 * and a computed StatusChangeFlag.
	 */
	public  String buildXML(String[] id, String responseRequired, String preReqFlag, String sendStatus) throws SQLException {
			
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    
	    try {
	    	DocumentBuilder builder = factory.newDocumentBuilder();
	    	Document document = builder.newDocument();
	    	
	    	Element root = document.createElement("EPMMessage");
		
	    	Element header = document.createElement("EPMMessageHeader");
	    	
	    	Element respElem = document.createElement("ResponseRequired");
	    	respElem.appendChild(document.createTextNode("No"));
	    	header.appendChild(respElem);
	    	
	    	root.appendChild(header);
	    	
	    	Element body = document.createElement("ObjectWhereUsedResponse");
	    	
	    	Element procInstances = document.createElement("ProcessInstance");
	    	// An empty id array still yields an empty ProcessInstance element.
	    	for (int i = 0; i < id.length; i++){
	    		Element procInstId = document.createElement("ProcInstID");
	    		procInstId.appendChild(document.createTextNode(id[i]));
	    		procInstances.appendChild(procInstId);
	    	}
	    	body.appendChild(procInstances);
			
	    	Element preReqProcInst = document.createElement("ProcessInstanceControlling");
	    	Element sendStatusElem = document.createElement("StatusChangeFlag");
	    	String sendStatusVal = "False";
	    	// No controller gives True; otherwise the flag is True only when isProcessFinished
	    	// finds a matching audit event. Example: controller P1 with no such event gives False.
	    	// A SQLException from that lookup propagates out of this method.
	    	if ((preReqFlag == null) || ("".equals(preReqFlag))){
	    		preReqFlag = "";
	    		sendStatusVal = "True";
	    	} else {
	    		if (new DBHelper4WhereUsedListener().isProcessFinished(preReqFlag))
	    			sendStatusVal = "True";
	    		else
	    			sendStatusVal = "False";
	    	}
	    	preReqProcInst.appendChild(document.createTextNode(preReqFlag));
	    	body.appendChild(preReqProcInst);
	    	sendStatusElem.appendChild(document.createTextNode(sendStatusVal));
	    	body.appendChild(sendStatusElem);
	    	
	    	root.appendChild(body);
	    	document.appendChild(root);
	    	
	    	return documentToString(document);
		}catch (ParserConfigurationException e) {	
		e.printStackTrace();
		}
		// Reached only after a ParserConfigurationException, so callers then get null.
		return null;
	}
	
	/**
	 * Builds an error reply. Its header carries ResponseRequired No plus a fixed UserContext text,
	 * and its body nests msg inside ObjectWhereUsed, Exception and MessageText. The document is
	 * serialized twice, once for the log line and once for the return value.
	 */
	public String buildXMLErrorMsg(String msg) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    
	    try {
	    	DocumentBuilder builder = factory.newDocumentBuilder();
	    	Document document = builder.newDocument();
	    	
	    	// Start building the XML.
	    	Element root = document.createElement("EPMMessage");
		
	    	Element header = document.createElement("EPMMessageHeader");
	    	
	    	Element respElem = document.createElement("ResponseRequired");
	    	respElem.appendChild(document.createTextNode("No"));
	    	header.appendChild(respElem);
	    	
	    	root.appendChild(header);
			
	    	Element userContext = document.createElement("UserContext");
	    	userContext.appendChild(document.createTextNode(
	    			"This data is sent back in the response :"));	    	
	    	header.appendChild(userContext);

	    	Element body = document.createElement("ObjectWhereUsed");
	    	
	    	Element exElem = document.createElement("Exception");
	    	Element msgElem = document.createElement("MessageText");
	    	// msg goes in as a text node, so markup characters in it are escaped on output.
	    	msgElem.appendChild(document.createTextNode(msg));
	    	exElem.appendChild(msgElem);
	    	body.appendChild(exElem);
	    		    	
	    	root.appendChild(body);
			
	    	document.appendChild(root);
	    	
	    	System.out.println("response :" + documentToString(document));
	    	
	    	return documentToString(document);
	    }catch (ParserConfigurationException e) {	
		e.printStackTrace();
		}
		return null;
	}


	/**
	 * Method documentToString
	 * @param doc
	 * @return String
	 */
	public static String documentToString(Document doc) {
		// Serializes the document element through XMLSerializer with a format built from the
		// document. It returns null for a null document or when writing fails, and the failure is
		// only logged.
		String xmlText = null;
		if (doc != null) {
			try {
				OutputFormat format = new OutputFormat(doc);
				StringWriter writer = new StringWriter();
				XMLSerializer serializer = new XMLSerializer(writer, format);
				serializer.serialize(doc.getDocumentElement());
				xmlText = writer.toString();
			} catch (IOException ioe) {
				System.out.println(
					"Error in DocumentToString(): " + ioe.getMessage());
			}
		}
		return xmlText;
	}
	
	/**
	 * Joins the three parsed fields into one line for logging.
	 */
	public String toString() {
		return "respReq : "+respReq +" id "+ id +" lcaComm :" +lcaCom ;
	}
	
	   
	public static void main(String[] args) {
	
	}
	
	
	
	public String getId() {
		return id;
	}

	public String getLcaCom() {
		return lcaCom;
	}

	public String getRespReq() {
		return respReq;
	}

	public  void setId(String id) {
		this.id = id;
	}

	public void setLcaCom(String lcaCom) {
		this.lcaCom = lcaCom;
	}

	public  void setRespReq(String respReq) {
		this.respReq = respReq;
	}	

	
	public  boolean isBypassMessage(String pXMLText) throws ParserConfigurationException, IOException, SAXException, GalException {
		if (pXMLText ==null || "".equals(pXMLText)){
			throw new GalException("Empty Message");
		}
			
		try {
		  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		  // Do not resolve external entities from incoming messages
		  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  Document doc = factory.newDocumentBuilder().parse(
		  new InputSource(new StringReader(pXMLText))
		  );
		  // True when at least one EPMTaskByPassMessage element exists anywhere in the document,
		  // whatever its position.
		  if (doc.getElementsByTagName("EPMTaskByPassMessage").getLength() > 0)
		  	return true;
		  else 
	        return false;
	  } catch (ParserConfigurationException pce) {
		  System.out.println("ParserConfigurationException in parseXML :" + pce.getLocalizedMessage());
		  throw pce;
	  } catch (IOException ioe) {
		  System.out.println("IOException in parseXML ici:" + ioe.getLocalizedMessage() +
			  " Message :" + ioe.getMessage());
		  throw ioe;
	  } catch (SAXException sxe) {
		  System.out.println("SAXException in parseXML :" + sxe.getLocalizedMessage());
		  throw sxe;
	  }
	}	
	/**
	 * 
	 * @param pXMLText
	 * @return process instance uuid from bypass task message 
	 * 
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 * @throws GalException
	 */
	public  String getProcessInstanceUUID(String pXMLText) throws ParserConfigurationException, IOException, SAXException, GalException {
		if (pXMLText ==null || "".equals(pXMLText)){
			throw new GalException("Empty Message");
		}
			
		try {
		  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		  // Do not resolve external entities from incoming messages
		  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  Document doc = factory.newDocumentBuilder().parse(
		  new InputSource(new StringReader(pXMLText))
		  );
		  // Only the first of several ProcessInstanceUUID elements is used. A missing element
		  // throws GalException, while an element with no child text throws NullPointerException
		  // from getFirstChild.
		  if (doc.getElementsByTagName("ProcessInstanceUUID").getLength() > 0) { 
		  	return doc.getElementsByTagName("ProcessInstanceUUID").item(0).getFirstChild().getNodeValue();
		  } else {
		   	throw new GalException("Invalid Message: Missing ProcessInstanceUUID");
		  }
	  } catch (ParserConfigurationException pce) {
		  System.out.println("ParserConfigurationException in parseXML :" + pce.getLocalizedMessage());
		  throw pce;
	  } catch (IOException ioe) {
		  System.out.println("IOException in parseXML ici:" + ioe.getLocalizedMessage() +
			  " Message :" + ioe.getMessage());
		  throw ioe;
	  } catch (SAXException sxe) {
		  System.out.println("SAXException in parseXML :" + sxe.getLocalizedMessage());
		  throw sxe;
	  }
	}		
}

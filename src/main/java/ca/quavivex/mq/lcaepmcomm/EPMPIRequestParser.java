package ca.quavivex.mq.lcaepmcomm;

import ca.quavivex.GalException;
import ca.quavivex.epm.relation.wrappers.GalRelationObject;
import ca.quavivex.reporting.IDBConstant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helps in parsing the messages of the request message queue.
 */
public class EPMPIRequestParser {
	/**
	 * This Transformer is shared by every call to nodeToString. If creating it fails, it stays
	 * null, and nodeToString then catches the resulting exception and returns null.
	 */
	private static Transformer _transformer;
	static {
		TransformerFactory tFactory = TransformerFactory.newInstance();
		try {
			_transformer = tFactory.newTransformer();
		}
		catch (TransformerConfigurationException tce) {
			tce.printStackTrace();
		}
	}

	public EPMPIRequestParser() {
	}

	public static Document getDocumentFromMessage(InputSource inputSource)
		throws Exception {
		Document document = null;

		DocumentBuilder builder = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		//do not resolve external entities of incoming messages
		try {
			// These features must be set before newDocumentBuilder is called, because a factory's
			// settings only apply to builders it creates afterwards. If one feature is not
			// supported, the ones after it in this block are not set either.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		factory.setExpandEntityReferences(false);

		try {
			builder = factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		try {
			document = builder.parse(inputSource);
		}
		catch (SAXException se) {
			se.printStackTrace();
			throw new Exception("EPMPIRequestParser::getRelatedObjects - " +
								se.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Exception("EPMPIRequestParser::getRelatedObjects - " +
								e.getMessage());
		}
		return document;
	}

	public static GalRelationObject[] getRelatedObjectsFromDocument(
		Document document) throws Exception {
		GalRelationObject[] galRelationObject= new GalRelationObject[0];

		NodeList relNameNodes = null;
		NodeList relPortalUIDNodes, relObjectTypeNodes;

		try {
			relNameNodes = document.getElementsByTagName("Relation");
			relPortalUIDNodes = document.getElementsByTagName("ObjectPortalUID");
			relObjectTypeNodes = document.getElementsByTagName("ObjectType");

			//if message has Process Inputs then only proceed
			if (relNameNodes.getLength() > 0) {
				//again verify that message conforms to the requirements
				if (relNameNodes.getLength() != relPortalUIDNodes.getLength() ||
					relNameNodes.getLength() != relObjectTypeNodes.getLength()){
										throw new Exception(
				"EPMPIRequestParser::getRelatedObjects - Process Instantiation Message has format errors");
				}

				//create new array to hold relation objects
				galRelationObject = new GalRelationObject[relNameNodes.getLength()];
				System.out.println("The length " + relNameNodes.getLength());

				//build a relation object from each relation and its sibling values
				for (int i = 0; i < relNameNodes.getLength(); i++) {
					//hold the info together
					GalRelationObject gpo = new GalRelationObject();
					Node relNameNode = relNameNodes.item(i);
					System.out.println("relNameNode type is :" +
									   relNameNode.getNodeType());
					String relationName = relNameNode.getFirstChild().getNodeValue();
					System.out.println("Relation is :" + relationName);

					if(relationName == ""||null==relationName){
					   throw new Exception("EPMPIRequestParser::getRelatedObjects - Request Format Error : ObjectPortalUID cannot be empty.");
					}else{
					   gpo.setRelationName(relationName);
					}
					System.out.println("Relation Parent is :" +
									   relNameNode.getParentNode().getNodeName());
					String objectPortalUID = "";
					String objectType = "";
					// ObjectPortalUID and ObjectType are taken from the siblings of this Relation,
					// so if a parent holds more than one of either, the last one wins.
					NodeList nchild = relNameNode.getParentNode().getChildNodes();
					System.out.println("Child Nodes length is :" +
									   nchild.getLength());
					for (int m = 0; m < nchild.getLength(); m++) {
						if (nchild.item(m).getNodeType() == Node.ELEMENT_NODE) {
							if (nchild.item(m).getNodeName().equals("Relation")) {
								System.out.println("Has Relation :" +
												   nchild.item(m));
							}
							else if (nchild.item(m).getNodeName().equals(
								"ObjectPortalUID")) {
								System.out.println("Has ObjectPortalUID  :" +
												   nchild.item(m));
								if(nchild.item(m).getFirstChild()==null)
											throw new Exception("EPMPIRequestParser::getRelatedObjects - Request Format Error : ObjectPortalUID cannot be empty.");
								objectPortalUID = nchild.item(m).getFirstChild().
									getNodeValue();
							} else if (nchild.item(m).getNodeName().equals(
								"ObjectType")) {
								System.out.println("Has ObjectType  :" +
												   nchild.item(m));
								if(nchild.item(m).getFirstChild()==null)
								throw new Exception("EPMPIRequestParser::getRelatedObjects - " +
									"Request Format Error : ObjectType cannot be empty.");
								objectType = nchild.item(m).getFirstChild().
									getNodeValue();
							}
						}
					}
					if ("" == objectPortalUID || null == objectPortalUID)
						throw new Exception(
							"EPMPIRequestParser::getRelatedObjects - Request Format Error : ObjectPortalUID cannot be empty.");
					if ("" == objectType || null == objectType)
						throw new Exception(
							"EPMPIRequestParser::getRelatedObjects - Request Format Error : ObjectType cannot be empty.");

					gpo.setObjectPortalUID(objectPortalUID);
					gpo.setObjectType(objectType);

					galRelationObject[i] = gpo;
					System.out.println("RelName " + galRelationObject[i].getRelationName());
					System.out.println("RelportalUID " + galRelationObject[i].getObjectPortalUID());
					System.out.println("RelObjectType " + galRelationObject[i].getObjectType());
				}
			} //end if
		}
		catch (SAXException se) {
			se.printStackTrace();
			throw new Exception("EPMPIRequestParser::getRelatedObjects - " +
								se.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Exception("EPMPIRequestParser::getRelatedObjects - " +
								e.getMessage());
		}
		return galRelationObject;

	}

	public static String getMQWFPIMessagefromDocument(Document document)throws Exception{
		String mqwfpiMessageTxt = null;
		ArrayList relatedObjectNodesList = new ArrayList();

		NodeList relatedObjectsNodes = null;
		try {
			relatedObjectsNodes = document.getElementsByTagName("RelatedObjects");
			NodeList rootNode = document.getElementsByTagName("WfMessage");
			NodeList traninstInputData = document.getElementsByTagName("ProcInstInputData");
			NodeList procInstName = document.getElementsByTagName("ProcInstName");

			//Create a list of inputObject relations
			relatedObjectNodesList = getInputObjectNodeList(relatedObjectsNodes);

			//get the proc inst name node from the document
			Node prcinstNameNode = procInstName.item(0);

			System.out.println("The length "+relatedObjectsNodes.getLength());
			if(relatedObjectsNodes.getLength()> 1)
				throw new Exception("EPMPIRequestParser::getMQWFPIMessagefromDocument - " +
								"Illegal Relationship definition. There can be only one \"RelatedObjects\" root tag");
			else if (relatedObjectsNodes.getLength() == 1) {
				//get the relatedObjects node
				System.out.println("The relatedObjects node "+relatedObjectsNodes.item(0).getNodeName());
				Node ropnode =  relatedObjectsNodes.item(0);

				//Remove the relatedObjects node from the root node
				System.out.println("The root node " +rootNode.item(0).getNodeName());
				// RelatedObjects is removed so that it does not appear in the serialized message.
				// Only the first WfMessage element is used as its parent.
				rootNode.item(0).removeChild(ropnode);
			}
			//Find the input container in ProcInstInputData; if it is empty it is
			//replaced by the data structure of the template
			Node inputContainerDataCarry = traninstInputData.item(0);
			//get its child nodes
			NodeList incontdatNodes = inputContainerDataCarry.getChildNodes();
			//get the inContainer ELEMENT Node
			String containerNodeText = "";
			Node inContainer = null;

			// Only the first element child of ProcInstInputData is treated as the input container;
			// text and whitespace nodes before it are skipped.
			for(int count = 0; count < incontdatNodes.getLength(); count++) {
				if(incontdatNodes.item(count).getNodeType()
								== Node.ELEMENT_NODE) {
					inContainer = incontdatNodes.item(count);
					break;
				}
			}//end for

			if(inContainer !=null){
				//it is an inContainer - check to see if it has child nodes
				String templateName = getTemplateNamefromDocument(document);
				System.out.println("The template Name "+templateName);
				Document cdn = null;
				Document mqwfpiDocument = null;
				System.out.println("The inputNodes.item(0) "+incontdatNodes.item(0));

				// An empty container is replaced by the container from the template file. Example:
				// template "Claims" is read from "/datastructures/Claims.xml" on the class path.
				if(!inContainer.hasChildNodes()){
					//Remove it from here and add the Document of the template

					cdn = getContainerDOMNode( templateName);
					// read the document from the template

					//now browse the datastructures/<template>.xml to get the actual values
					inputContainerDataCarry.removeChild(inContainer);
					//Import the Template container datastructure node in to the Message doc
					Node importedContainer= document.importNode(cdn.getFirstChild(),true);

					//add the new node under proc
					inputContainerDataCarry.appendChild(importedContainer);


					mqwfpiDocument = updateMQWFPIMessageWithInputObject(document,relatedObjectNodesList);

				}else{
					System.out.println("Incontainer has child nodes....");
					mqwfpiDocument = updateMQWFPIMessageWithInputObject(document,relatedObjectNodesList);
				}
				//Now set the name of the Pocess
				boolean nameUnique = false;
				String generatedProcName="";
				// A name counts as unique only when no PROCESS_INST row matches it. Otherwise a
				// new name is generated and the query runs again, with a fresh connection on each
				// attempt.
				while (!nameUnique) {
				System.out.println("Now generating unique Process Name");
				   generatedProcName=ca.quavivex.epm.core.ang.AutoNameGenerator.
						getAutogeneratedName(templateName, false);

					Connection con = null;
					try {
						con = DriverManager.getConnection(IDBConstant.DB_URL,
							IDBConstant.DB_UID,
							IDBConstant.DB_PASSWORD);

						String qry="SELECT * from FMC.PROCESS_INST where NAME LIKE ?";
						PreparedStatement stmt = con.prepareStatement(qry);
						stmt.setString(1, generatedProcName);
						ResultSet rs = stmt.executeQuery();
						if(rs.next())nameUnique=false;
						else nameUnique=true;
						rs.close();
						stmt.close();
						rs=null;
						stmt=null;
						qry=null;


					}
					finally {
								// Closing Connection
						if (con != null) con.close();
					}
				}
				System.out.println("Generated Process Name is "+generatedProcName);

				// This requires ProcInstName to already hold a text child; only its value is
				// replaced.
				prcinstNameNode.getFirstChild().setNodeValue(generatedProcName);
				mqwfpiMessageTxt = nodeToString(mqwfpiDocument.getFirstChild());
			}else{
				throw new Exception("EPMPIRequestParser::getMQWFPIMessagefromDocument " +
								"- No User defined container in the message");

			}


		}
		catch (SAXException se) {
			se.printStackTrace();
			throw new Exception("EPMPIRequestParser::getRelatedObjects - " +
								se.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Exception("EPMPIRequestParser::getRelatedObjects - " +
								e.getMessage());
		}
		return mqwfpiMessageTxt;
	}

	public static String nodeToString(Node node) {
		String nodeString = null;
		try {

			DOMSource source = new DOMSource(node);
			System.out.println("Serializing Node "+node.getNodeName());
			StringWriter stringWriter = new StringWriter();
			StreamResult result = new StreamResult(stringWriter);
			_transformer.setOutputProperty(OutputKeys.METHOD, "xml");
						_transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			_transformer.transform(source, result);
			nodeString = stringWriter.getBuffer().toString();

		} catch (TransformerConfigurationException e) {
			System.out.println("TransformerConfigurationException");
			e.printStackTrace();
		} catch (TransformerException e) {
			System.out.println("TransformerException");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("Exception");
			e.printStackTrace();
		}finally{
			return nodeString;
		}
	}

	public static String getTemplateNamefromDocument(Document document){
		// This requires at least one ProcTemplName element with a text child; the first one found
		// is used.
		return document.getElementsByTagName("ProcTemplName").item(0).getChildNodes().item(0).getNodeValue();
	}

	public static Document getContainerDOMNode(String templatename){
		String rname = "/datastructures/"+templatename+".xml";
		System.out.println("resource is : "+rname);
		String s = "";
		Document cDoc = null;
		//now read the document from the data structures directory in the class path
		try {
			// A missing resource makes getResourceAsStream return null. The resulting exception is
			// caught, so this method returns null and the caller fails on the null Document.
			BufferedReader read = new BufferedReader(
							new InputStreamReader(EPMPIRequestParser.class.
												  getResourceAsStream(
									rname)));
			cDoc = getDocumentFromMessage(new InputSource(read));
			//we have have the Document nicely defined in the resource with in the
			// root tag .. so give back the result
			//just to dump the framed datastruture to the log file
			s = nodeToString(cDoc);
			System.out.println("The input datastructure defined in <" + templatename + ">.xml" + "\n" + s);

		}
		catch(IOException ie){
			ie.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return cDoc;
	}

	public static Document updateMQWFPIMessageWithInputObject(Document wfmessage,ArrayList relatedObjectNodesList)throws GalException{
		System.out.println("The number of InputObject relations in the incoming message "+relatedObjectNodesList.size());
		GalRelationObject gro=null;
		//put one by one in to the document object
		//TODO : What about Templates with differnet Enotypes from different values in the incoming message...
		//How should it be put ?
		//Get all the ENots of the temlate and start appening one by one
		//NOte : the process relies on the order of the elements
		NodeList enotypeNodes = wfmessage.getElementsByTagName("ENOType");
		System.out.println("The number of InputObjects defined in template datastructure " +enotypeNodes.getLength());
		NodeList envalueNodes = wfmessage.getElementsByTagName("ENOValue");
		String portaluid = "";
		String objecttype = "";
		// Pairing is positional: the i-th InputObject fills the i-th ENOValue and ENOType in
		// document order. Example: 2 relations against 3 template slots fill the first two and
		// leave the third as it was.
		if(enotypeNodes.getLength()<relatedObjectNodesList.size() ||envalueNodes.getLength()<relatedObjectNodesList.size())
							throw new GalException(
							"The datastructure ENOIO array is less than the relations array in the message");
		//Order of the message should be maintained.
		for(int i=0;i<relatedObjectNodesList.size();i++){
			gro = null;
			try{
				// If building the relation object fails, gro stays null, and the next line throws.
				gro = getRelObjectFromRelatedObjNode((Node)relatedObjectNodesList.get(i));
			}catch(Exception e){
				//This is serious
				System.out.println(e.getMessage());
			}
			portaluid = gro.getObjectPortalUID();
			// An empty ENOValue has no text child, so one is created; otherwise the existing first
			// child's value is overwritten.
			if(envalueNodes.item(i).getFirstChild()==null){
					Text t = wfmessage.createTextNode(portaluid);
					envalueNodes.item(i).appendChild(t);
			}else{
					envalueNodes.item(i).getFirstChild().setNodeValue(portaluid);
			}

			objecttype = gro.getObjectType();
			if(enotypeNodes.item(i).getFirstChild()==null){
					Text t = wfmessage.createTextNode(objecttype);
					enotypeNodes.item(i).appendChild(t);
			}else{
						enotypeNodes.item(i).getFirstChild().setNodeValue(objecttype);
			}

		}
		return wfmessage;
	}

	public static ArrayList getInputObjectNodeList(NodeList relatedObjectsNodeList){

		//get all the ChildNodes of RelatedObjects
		//loop thru the Child NOdeList to check if any has InputObject
		//make a List of such nodes and return
		GalRelationObject gro=null;
		ArrayList inputObjectNodes = new ArrayList();
		ArrayList relatedObjectNodes = new ArrayList();
		// Only the first RelatedObjects element is scanned, and only its element children are
		// considered.
		if(relatedObjectsNodeList.getLength()<=0)return inputObjectNodes;
		Node ropnode = relatedObjectsNodeList.item(0);
		NodeList numlist = ropnode.getChildNodes();
		for(int i=0;i<numlist.getLength();i++){
			if(numlist.item(i).getNodeType() == Node.ELEMENT_NODE){
				relatedObjectNodes.add(numlist.item(i));
			}
		}

		//now build the relation objects one by one and check whether they are InputObjects
		for(int i=0;i<relatedObjectNodes.size();i++){
			gro=null;
			try{
				gro = getRelObjectFromRelatedObjNode((Node)relatedObjectNodes.get(i));
			}catch(Exception e){
				//This is serious
				System.out.println("EPMPIRequestParser.getInputObjectNodeList() "+e.getMessage());
			}
			//add them to the return list only if they are InputObjects
			if(gro.getRelationName().equalsIgnoreCase("InputObject"))
			inputObjectNodes.add(relatedObjectNodes.get(i));
		}
		return inputObjectNodes;
	}

	/**
	 * Returns the OID of the Process Instance Objec created by this Transaction
	 */
	public static String getProcessInstanceOIDFromResponseMessage(Document responseDocument){
		// This reads the text of the first ProcInstID element; the response must contain one with
		// a text child.
		return responseDocument.getElementsByTagName("ProcInstID").item(0).getFirstChild().getNodeValue();
	}

	public static String getProcessInstanceStateFromResponseMessage(Document responseDocument){
		return responseDocument.getElementsByTagName("ProcInstState").item(0).getFirstChild().getNodeValue();
	}

	public static String getProcessInstanceNameFromResponseMessage(Document responseDocument){
				return responseDocument.getElementsByTagName("ProcInstName").item(0).getFirstChild().getNodeValue();
	}
	/**
	 *	Builds a GalRelationObject from the Relation object sent by the
	 * Request Broker EPM API.
	 *
	 * @param node org.w3c.dom.Node
	 * Must be in the format
	 * RelatedObj>
	 *	<ns0:RelationName= InputObject>
	 *	<ns0:PortalOID>55819.37598.14984.43218</ns0:PortalOID>
	 *	<ns0:ObjectType= TTDocument>
	 *</RelatedObj>

	 * @return ca.quavivex.epm.relation.wrappers.GalRelationObject
	 * @exception Exception.
	 */
	public static GalRelationObject getRelObjectFromRelatedObjNode(Node node)throws Exception{
		GalRelationObject relObj = new GalRelationObject();
		ArrayList al = new ArrayList();
		NodeList nList = node.getChildNodes();
		for(int i=0;i<nList.getLength();i++){
			if(nList.item(i).getNodeType() == Node.ELEMENT_NODE){
				al.add(nList.item(i));
			}
		}
		try{
			// Exactly three element children are required, read by position as relation name,
			// portal UID and object type. On any failure the exception is swallowed, and an object
			// with unset fields is returned.
			if(al.size()!= 3)throw new GalException("nvalid format of RelatedObj tag.");
			relObj.setRelationName(((Node)al.get(0)).getFirstChild().getNodeValue());
			relObj.setObjectPortalUID(((Node)al.get(1)).getFirstChild().getNodeValue());
			relObj.setObjectType(((Node)al.get(2)).getFirstChild().getNodeValue());
		}catch(Exception e){
					System.out.println("Invalid format of RelatedObj tag.");
		}
	return relObj;
	}
}

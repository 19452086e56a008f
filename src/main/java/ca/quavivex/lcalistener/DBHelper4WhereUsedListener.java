/*
 * Looks up where-used and controller data for an object UUID, and checks whether a process has
 * finished, through plain JDBC queries. Each public lookup opens its own connection via
 * getConnection and runs one prepared query. It copies the rows out, then closes the result set,
 * statement and connection in a finally block through closeAllDBStuff. SQL failures are printed
 * and rethrown to the caller.
 */
package ca.quavivex.lcalistener;

import ca.quavivex.reporting.IDBConstant;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class DBHelper4WhereUsedListener {

	/**
	 * Overwritten by every getConnection call, so on a shared instance it holds whichever
	 * connection was opened last, even one already closed.
	 */
	Connection con = null;
	
	
	/**
	 * Loads the driver class named in the constants and opens a new connection on each call. Any
	 * failure, including a missing driver class, is printed and rewrapped as SQLException with the
	 * original as cause, so callers handle a single exception type.
	 */
	public Connection getConnection() throws SQLException {
		String url = IDBConstant.DB_URL;

	    String uid = IDBConstant.DB_UID;
	    String password = IDBConstant.DB_PASSWORD;

	    String driverName = IDBConstant.DB_DRIVER_NAME;
	    
		 try{
	         Class.forName(driverName);
	         con = DriverManager.getConnection(url, uid, password);
	         return con;
	      }catch(Exception e){
	         e.printStackTrace();
	         System.err.println("Exception ex1 :" + e.getMessage());
	         throw new SQLException(e.getMessage(), e);
	      }
	}

	
	
	
	
	public String[] whereUsedOnPreReq(String objectUUID) throws SQLException {
		return vect2StringArray(getWhereUsedByTable(objectUUID,"GWFPreReqIO"));
	}

	/**
	 * Appends to mainV each entry of bMergeV not already present, changing mainV itself, then
	 * copies it to an array. Example: mainV [a, b] and bMergeV [b, c] give [a, b, c].
	 */
	private String[] mergeWithDistinctValues(Vector mainV, Vector bMergeV) {
		for (int i = 0; i < bMergeV.size(); i++) {
			if (elementDoesntExist(mainV, (String)bMergeV.elementAt(i)))
				mainV.add((String)bMergeV.elementAt(i));
		}
		return vect2StringArray(mainV);
	}

	private boolean elementDoesntExist(Vector mainV, String currentVal) {
		for (int i = 0; i < mainV.size(); i++) {
			if (currentVal.equals(mainV.elementAt(i)) )
				return false;
		}
		return true;
	}

	private Vector getWhereUsedByTable(String objectUUID,String pTableName) throws SQLException {
		Vector localvector = new Vector();
		ResultSet localresultset = null;
	    PreparedStatement localstatement = null;
	    Connection localconnection = null;
	    // The table name is appended as text because JDBC binds values, not identifiers;
	    // objectUUID is the bound value.
	    String qry = " SELECT DISTINCT(processUID), objectUUID FROM portal.";
	    try {
	      localconnection = getConnection();
	      if(objectUUID !=null)
	        qry = qry+pTableName + " WHERE objectUUID =?";
	      localstatement = localconnection.prepareStatement(qry);
	      if(objectUUID !=null)
	        localstatement.setString(1, objectUUID);
	      // DISTINCT covers the pair, but the WHERE clause fixes objectUUID, so each processUID
	      // comes back once; only column 1 is kept.
	      localresultset = localstatement.executeQuery();
	      while (localresultset.next()) localvector.add(localresultset.getString(1));
	    }
	    
	    catch (SQLException e) {
	      e.printStackTrace();
	      throw e;
	    } finally {
	        closeAllDBStuff(localconnection, localstatement, localresultset);
	    }
	    return localvector;
	}

	/**
	 * Casts each element, so a non-String element throws ClassCastException.
	 */
	private String[] vect2StringArray(Vector inputVector) {
		String strArr[] = new String[inputVector.size()];
		for (int i = 0; i < inputVector.size(); i++) {
			strArr[i] = (String)inputVector.elementAt(i);
		}
		return strArr;
	}

	public String getProcessController(String objectUUID) throws SQLException {
		String processUID = null;
		ResultSet localresultset = null;
	    PreparedStatement localstatement = null;
	    Connection localconnection = null;
	    String qry = " SELECT processUID FROM portal.GWFIOController ";
	    try {
	      localconnection = getConnection();
	      
		  // A null objectUUID returns null without querying; the finally block still closes the
		  // connection opened above.
		  if (objectUUID !=null) {
		    qry = qry + " WHERE objectUUID =?";
	      }
	      else 
	        return null;
	      
	      localstatement = localconnection.prepareStatement(qry);
	      localstatement.setString(1, objectUUID);
	      localresultset = localstatement.executeQuery();
	      // With several matching rows the last one read wins; with none, processUID stays null.
	      while (localresultset.next()){
	    	processUID= localresultset.getString(1);
	    }
	    }
	    
	    catch (SQLException e) {
	      e.printStackTrace();
	      throw e;
	    } finally {
	        closeAllDBStuff(localconnection, localstatement, localresultset);
	    }
		return processUID;
	}

	/**
	 * Closes in reverse order of opening and swallows each close failure, so a failing result set
	 * close does not stop the statement and connection from being closed.
	 */
	private void closeAllDBStuff(Connection pConnection, Statement pStmt, ResultSet rs) {
        if (rs!= null) {
           try {
              rs.close();
              rs = null;
            } catch (SQLException sqle) {
                ;
            }
        }
        if (pStmt != null) {
            try {
                pStmt.close();
                pStmt = null;
              } catch (SQLException sqle) {
                  ;
              }
        }
        if (pConnection!= null) {
            try {
                pConnection.close();
                pConnection = null;
              } catch (SQLException sqle) {
                  ;
              }
        }
	}
	
	public boolean isProcessFinished(String processId) throws SQLException {
		int eventCode = -1;
		ResultSet localresultset = null;
	    PreparedStatement localstatement = null;
	    Connection localconnection = null;
	    String qry = " SELECT EVENT  FROM FMC.AUDIT_TRAIL ";
	    try {
	      localconnection = getConnection();
	      
		  if (processId == null) {
		    return false;
	      }
		  
	      // All three listed codes are positive, so any matching row makes eventCode positive.
	      // Example: one row with 21025 sets eventCode to 21025 and the method returns true; no
	      // rows leave it at -1 and it returns false.
	      qry = qry + " WHERE (EVENT = 21004 OR EVENT = 21025 OR  EVENT = 21026) " +
	      		" AND PROCESS_ID =?";
	      
	      localstatement = localconnection.prepareStatement(qry);
	      localstatement.setString(1, processId);
	      localresultset = localstatement.executeQuery();
	      while (localresultset.next()){
	    	eventCode= localresultset.getInt(1);
	      }
	    }
	    
	    catch (SQLException e) {
	      e.printStackTrace();
	      throw e;
	    } finally {
	        closeAllDBStuff(localconnection, localstatement, localresultset);
	    }
	    if (eventCode > 0)
	    	return true;
	    else
	    	return false;
	}

	public static void main(String[] args) {
	
	}

}

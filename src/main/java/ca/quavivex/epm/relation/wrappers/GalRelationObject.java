package ca.quavivex.epm.relation.wrappers;

/**
 * One relation of a request: its name, and the portal object it points at.
 */
public class GalRelationObject {
	private String relationName;
	private String objectPortalUID;
	private String objectType;

	public String getRelationName() {
		return relationName;
	}

	public void setRelationName(String relationName) {
		this.relationName = relationName;
	}

	public String getObjectPortalUID() {
		return objectPortalUID;
	}

	public void setObjectPortalUID(String objectPortalUID) {
		this.objectPortalUID = objectPortalUID;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
}

/*
 * Holds one group as seen by the current user: its ids, name, owner, whether the user may publish
 * to it or administers it, its member count and its invitation code. All values are given once to
 * the constructor and there are no setters, so a changed group needs a new object.
 */
package ar.com.lorvedex.cdirecto.classes;

public class Group {
	
	private String name;
	private long idGroup;
	private int idOrg;
	private String uid;
	private boolean canPublish;
	private boolean corporative;
	private int ownerID;
	private boolean isAdmin;
	private int members;
	private String invitationCode;
	
	public Group(long idGroup, String uid, int idOrg, boolean canPublish,String name, boolean corporative, int ownerID, boolean isAdmin, int members, String invitationCode){
		this.idGroup = idGroup;
		this.uid = uid;
		this.idOrg=idOrg;
		this.canPublish = canPublish;
		this.name = name;
		this.corporative = corporative;
		this.ownerID = ownerID;
		this.isAdmin = isAdmin;
		this.members = members;
		this.invitationCode = invitationCode;
	}

	public String getName() {
		return name;
	}

	public boolean canPublish() {
		return canPublish;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public long getIdGroup() {
		return idGroup;
	}

	public int getIdOrg() {
		return idOrg;
	}

	public boolean isCorporative() {
		return corporative;
	}

	public int getOwnerID() {
		return ownerID;
	}

	public String getInvitationCode() {
		return invitationCode;
	}

	/**
	 * A count fixed when the object is built; it does not follow later changes.
	 */
	public int getMembers() {
		return members;
	}
	
}
